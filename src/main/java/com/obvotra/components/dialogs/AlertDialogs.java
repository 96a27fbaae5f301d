/*
 * Builds and shows simple alert dialogs with one OK button. show hands construction to create and
 * then displays the result. showWithLink builds its own padded layout with the message and a
 * tappable "more info" link that opens a web page through an ACTION_VIEW intent. Both paths catch
 * and log a WindowManager.BadTokenException from show, so a dialog requested for a window that is
 * gone is dropped instead of crashing the caller.
 */
package com.obvotra.components.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvotra.components.R;
import com.obvotra.components.community.CommunityAuth;
import com.obvotra.components.community.CommunityUtils;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;

public class AlertDialogs {

    /**
     * Does nothing when context is null. A null or empty title or message is left out of the
     * dialog.
     */
    public static void show(final int theme, final String title, final String message,
                            final Context context, final boolean set_cancelable) {
        if (context != null) {
            Dialog d = create( theme, title, message, context, set_cancelable);
            if (d != null) {
                try {
                    // The window manager throws BadTokenException when the context's window can no
                    // longer host a dialog, typically after its activity has finished; the error
                    // is logged and the dialog is not shown.
                    d.show();
                } catch (WindowManager.BadTokenException e) {
                    AppUtils.logError("AlertDialog", "BadTokenException: " + e);
                }
            }
        }

    }

    /**
     * Returns null when context is null, so callers must check before showing. The returned dialog
     * has not been shown yet.
     */
    public static Dialog create(final int theme, final String title, final String message,
                               final Context context, final boolean set_cancelable) {
        AlertDialog alert = null;
        if (context != null) {
            AlertDialog.Builder bld = null;
            // A theme of 0 means no explicit style, so the builder uses its default dialog theme
            // for the context.
            if (theme != 0) {
                bld = new AlertDialog.Builder(context, theme);
            } else {
                bld = new AlertDialog.Builder(context);
            }
            // Null and "" both count as absent, so passing "" gives a dialog with no title or
            // message area.
            if (title != null && !title.equals(""))
                bld.setTitle(title);
            if (message != null && !message.equals(""))
                bld.setMessage(message);
            bld.setCancelable(set_cancelable);
            // With a null listener the button only closes the dialog, which AlertDialog buttons do
            // by default.
            bld.setPositiveButton(context.getString(R.string.ok2), null);
            AppUtils.logDebug("AlertDialog", "Showing alert dialog: " + message);
            alert = bld.create();
            alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        return alert;
    }

    /**
     * Unlike create, this needs a non-null title; an empty title is skipped. The message goes into
     * a custom view rather than setMessage, so it can sit above the link in one padded column.
     */
    public static void showWithLink(final Activity activity, final int theme, final String title, final String message,
                               final boolean set_cancelable) {
        if (activity != null) {
            AlertDialog.Builder bld = null;

            if (theme != 0) {
                bld = new AlertDialog.Builder(activity, theme);
            } else {
                bld = new AlertDialog.Builder(activity);
            }
            if (!title.equals(""))
                bld.setTitle(title);

            LinearLayout linear_layout = new LinearLayout(activity);
            linear_layout.setOrientation(LinearLayout.VERTICAL);
            linear_layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            linear_layout.setPadding(AppUtils.dpToPx(activity, 20),AppUtils.dpToPx(activity, 20),
                    AppUtils.dpToPx(activity, 20), AppUtils.dpToPx(activity, 20));

            TextView text = new TextView(activity);
            text.setText(message);
            text.setTextColor(Color.WHITE);
            text.setTextSize(16);

            TextView more_info = new TextView(activity);
            LinearLayout.LayoutParams layout_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layout_params.setMargins(0,AppUtils.dpToPx(activity, 10),0,0);
            more_info.setLayoutParams(layout_params);

            String more_information = activity.getString(R.string.more_info);

            int color;
            // The getColor overload that takes a theme exists only from API 23, so older devices
            // use the deprecated one-argument form.
            if (AppConfig.sdkVersion > 22) {
                color = activity.getResources().getColor(R.color.bg_color, null);
            } else {
                color = activity.getResources().getColor(R.color.bg_color);
            }

            // The clickable span covers the whole "more info" string and is drawn in bg_color. A
            // click on it starts a browser view of a fixed web address.
            SpannableString spannable_chain = CommunityUtils.makeClickableSpan(
                    more_information, 0, more_information.length(), true, true,
                    new CommunityAuth.TextLinkListener() {
                        @Override
                        public void onLinkClick(String text) {
                            Intent i = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://bit.ly/28PPRSf"));
                            activity.startActivity(i);
                        }
                    }, color
            );

            more_info.setText(spannable_chain);
            // Without LinkMovementMethod the TextView does not pass taps to the clickable span, so
            // the link would never fire.
            more_info.setMovementMethod(LinkMovementMethod.getInstance());
            // A transparent highlight stops the link's background from flashing a selection color
            // when it is tapped.
            more_info.setHighlightColor(Color.TRANSPARENT);

            linear_layout.addView(text);
            linear_layout.addView(more_info);

            bld.setView(linear_layout);

            bld.setCancelable(set_cancelable);
            bld.setPositiveButton(activity.getString(R.string.ok2), null);
            AppUtils.logDebug("AlertDialog", "Showing alert dialog: " + message);
            AlertDialog alert = bld.create();
            alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
            try {
                alert.show();
            } catch (WindowManager.BadTokenException e) {
                AppUtils.logError("AlertDialog", "BadTokenException: " + e);
            }
        }

    }
}
