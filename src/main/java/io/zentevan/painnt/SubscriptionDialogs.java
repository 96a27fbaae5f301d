/*
 * Builds and shows the subscription dialog in two modes chosen by isFull. showLockedDialog turns
 * the mode into body text and hands it to buildUnlockDialog. For a current subscriber it reads the
 * stored type, start time and renewal state from default SharedPreferences and formats them;
 * otherwise it lists the full-version benefits. buildUnlockDialog assembles the body views and
 * picks the thumbnail, title and button labels. It then wires the buttons either to
 * SubscriptionManager purchases or to the market page, and shows the dialog. Prices come from
 * static fields on SubscriptionManager, with fixed fallbacks when they are null.
 */
package io.zentevan.painnt;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvotra.components.community.CommunityAuth;
import com.obvotra.components.community.CommunityUtils;
import com.obvotra.components.dialogs.AppCustomDialog;
import com.obvotra.components.utils.AnalyticsUtils;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SubscriptionDialogs {

    /**
     * Entry point for both modes. thumb_url and effid_name are passed through unchanged, though in
     * the subscriber mode buildUnlockDialog replaces the thumbnail and ignores the name.
     */
    public static void showLockedDialog(final Activity activity, final SubscriptionManager subscription, final String thumb_url,
                                        final String effid_name, boolean isFull) {
        if (isFull) {
            //Test SharedPrefernces if is Subscriber or Not
            String subscribed_type = SubscriptionManager.getActiveUnlock();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

            // Each key is the active unlock id plus a suffix, so one id yields three keys ending
            // in State, Time and AutoRenewing. If getActiveUnlock returns null, the concatenation
            // produces keys such as "nullState". Missing keys default to state 0, time 0 and not
            // renewing.
            int state_subscription = prefs.getInt(subscribed_type + "State", 0);
            long start_subscription = prefs.getLong(subscribed_type + "Time", 0);
            boolean renew_subscription = prefs.getBoolean(subscribed_type + "AutoRenewing", false);

            AppUtils.logDebug("showLockedDialog", "state_subscription: " + state_subscription);
            AppUtils.logDebug("showLockedDialog", "start_subscription: " + start_subscription);
            AppUtils.logDebug("showLockedDialog", "renew_subscription: " + renew_subscription);

            String description = "";
            String type_string = "";
            // Matched by substring: year first, then month, then week. An id containing both
            // "year" and "month" is therefore labelled yearly. An unmatched id only logs an error
            // and leaves the type text empty, as does a null id.
            if (subscribed_type != null) {
                if (subscribed_type.contains("year") || subscribed_type.contains("Year") ) {
                    type_string = activity.getResources().getString(R.string.yearly);
                } else if (subscribed_type.contains("month") || subscribed_type.contains("Month")) {
                    type_string = activity.getResources().getString(R.string.monthly);
                } else if (subscribed_type.contains("week") || subscribed_type.contains("Week")) {
                    type_string = activity.getResources().getString(R.string.weekly);
                }  else {
                    AppUtils.logError("showLockedDialog", "BAD TYPE SUBSCRIPTION");
                }
            }
            String state_string = "";
            // State 2 takes priority; otherwise state 1 or a non-renewing subscription both read
            // as canceled. With all defaults (state 0, not renewing) the label is canceled. Only a
            // state other than 1 or 2 combined with auto-renew on shows subscribed.
            if (state_subscription == 2) {
                state_string =  activity.getResources().getString(R.string.refunded);
            } else if (state_subscription == 1 || !renew_subscription) {
                state_string =  activity.getResources().getString(R.string.canceled);
            } else {
                state_string =  activity.getResources().getString(R.string.subscribed);
            }

            String type_title =  activity.getResources().getString(R.string.type) + ":";
            String started_title =  activity.getResources().getString(R.string.started) + ":";
            String state_title =  activity.getResources().getString(R.string.state) + ":";
            String description_payload = "\n\n";

            // Uses the default locale's date-time style. A stored time of 0 renders as the epoch
            // instant in the device time zone.
            final DateFormat format = SimpleDateFormat.getDateTimeInstance();
            String date_string = format.format(new Date(start_subscription));

            // Yields three blocks, each followed by a blank line, e.g. "Type: Yearly\n\nStarted:
            // <date>\n\nState: Subscribed\n\n" with localized titles. toString turns the joined
            // result into a plain String.
            description = TextUtils.concat(type_title, " ", type_string, description_payload, started_title, " ", date_string, description_payload, state_title, " ", state_string, description_payload).toString();

            // getFullVersion is null here, so the first text view is hidden and the whole summary
            // goes into the second view.
            buildUnlockDialog(activity, subscription, thumb_url, effid_name, R.color.white, null, description, isFull);
        } else {
            // Non-subscribers get three bullet lines separated by blank lines. buildUnlockDialog
            // later appends the policy link below them.
            buildUnlockDialog(activity, subscription, thumb_url, effid_name, R.color.white, null,
                    "* " + activity.getString(R.string.get_full_version_numeffects) + "\n\n* "
                            + activity.getString(R.string.get_full_version_user_styles) + "\n\n* "
                            + activity.getString(R.string.get_full_version_HD), isFull);
        }
    }

    private static void buildUnlockDialog(final Activity a, final SubscriptionManager subscription, String thumb_url, String effid_name,
                                          int title_background_color, String getFullVersion, String getFullVersion2, boolean isFull) {

        // A null activity ends the call without showing anything or sending analytics.
        if (a == null) {
            return;
        }

        // The unlock_dialog event is sent only in the purchase mode, once per call, before any
        // view is built.
        if (!isFull) {
            AnalyticsUtils.sendEvent(a, "market",
                    "unlock_dialog",
                    AppUtils.getAppNameLower(a.getPackageName()));
        }

        LinearLayout content = new LinearLayout(a);
        content.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The subscriber summary is left-aligned; the purchase text is centered.
        if (isFull) {
            content.setGravity(Gravity.LEFT);
        } else {
            content.setGravity(Gravity.CENTER);
        }
        content.setOrientation(LinearLayout.VERTICAL);

        TextView tv = new TextView(a);
        tv.setTextSize(14);
        tv.setPadding(AppUtils.dpToPx(a,4), AppUtils.dpToPx(a,5), AppUtils.dpToPx(a,4), AppUtils.dpToPx(a,5));

        TextView tv2 = new TextView(a);
        tv2.setTextSize(14);
        // Only this second view gets 20dp bottom padding; both views use 5dp on top.
        tv2.setPadding(AppUtils.dpToPx(a,4), AppUtils.dpToPx(a,5), AppUtils.dpToPx(a,4), AppUtils.dpToPx(a,20));

        if (isFull) {
            tv.setGravity(Gravity.LEFT);
            tv2.setGravity(Gravity.LEFT);
        }

        int text_color;

        // The two-argument getColor with a theme exists only from API 23 (M), so older versions
        // use the one-argument form.
        if (AppConfig.sdkVersion >= android.os.Build.VERSION_CODES.M) {
            text_color = a.getResources().getColor(R.color.grid_text_color, null);
        } else {
            text_color = a.getResources().getColor(R.color.grid_text_color);
        }
        // A null string sets GONE, so the view takes no space in the vertical layout.
        if (getFullVersion != null) {
            tv.setText(getFullVersion);
            tv.setTextColor(text_color);
        } else {
            tv.setVisibility(View.GONE);
        }

        if (getFullVersion2 != null) {
            if (!isFull) {
                // The policy message is appended after a blank line, and the span runs from the
                // end of that prefix to the end of the text, so only the policy message is
                // clickable. For example, a 10-character body gives a 12-character prefix, so the
                // span starts at 12.
                final String getFullVersion2_jump = getFullVersion2 + "\n\n";
                final String getFullVersion2_learnMore = getFullVersion2_jump + a.getResources().getString(R.string.policy_msg2);
                int hyperlink_color;

                if (AppConfig.sdkVersion >= android.os.Build.VERSION_CODES.M) {
                    hyperlink_color = a.getResources().getColor(R.color.accent_color, null);
                } else {
                    hyperlink_color = a.getResources().getColor(R.color.accent_color);
                }


                String lang = AppUtils.getLanguageCode(a);

                SpannableString spannable_learnMore = CommunityUtils.makeClickableSpan(getFullVersion2_learnMore,
                        getFullVersion2_jump.length(),
                        getFullVersion2_learnMore.length(),
                        false,
                        false,
                        new CommunityAuth.TextLinkListener() {
                            @Override
                            public void onLinkClick(String text) {
                                // The device language code is sent as a query parameter. A
                                // SecurityException from startActivity is printed and otherwise
                                // ignored.
                                Intent i = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("http://studio.example/android-subscription?lang=" + lang));
                                try {
                                    a.startActivity(i);
                                } catch (SecurityException e) {
                                    AppUtils.printStackTrace(e);
                                }
                            }
                        },
                        hyperlink_color
                );

                tv2.setText(spannable_learnMore);
                tv2.setClickable(true);
                tv2.setFocusable(true);
                // LinkMovementMethod is what delivers taps to the clickable span; without it the
                // link text renders but does not respond.
                tv2.setMovementMethod(LinkMovementMethod.getInstance());
                tv2.setHighlightColor(Color.TRANSPARENT); //prevent TextView change background when highlight
            } else {
                tv2.setText(getFullVersion2);
                tv2.setTextColor(text_color);
            }
        } else {
            tv2.setVisibility(View.GONE);
        }



        content.addView(tv);
        content.addView(tv2);

        // The thumbnail is passed as a string holding a drawable resource id. Subscriber mode
        // always uses gem_color. Purchase mode keeps the caller's value unless it is null or
        // empty, and then picks one of two drawables based on AppUtils.isDeviceManufacturer.
        if (isFull) {
            thumb_url = Integer.toString(R.drawable.gem_color);
        } else if (thumb_url == null || thumb_url.equals("")) {
            if (AppUtils.isDeviceManufacturer()) {
                thumb_url = Integer.toString(R.drawable.amazonandroid);
            } else {
                thumb_url = Integer.toString(R.drawable.playandroid);
            }
        }

        String title;

        // Purchase mode uses the caller's effect name as the title, falling back to a generic
        // string when the name is null or empty.
        if (!isFull) {
            if (effid_name == null || effid_name.equals("")) {
                title = a.getString(R.string.get_full_version_short);
            } else {
                title = effid_name;
            }
        } else {
            title = a.getString(R.string.suscribed);
        }

        String r2_text = null, r_text = null, r3_text = null;
        // Labels map to buttons below: r_text is the right button (yearly), r2_text the center
        // (monthly) and r3_text the left (weekly). Each price falls back to a fixed US dollar
        // label when SubscriptionManager has not set it. The yearly label adds a second line with
        // the discount text.
        if (!isFull) {
            if (SubscriptionManager.weekPrice != null) {
                r3_text = a.getString(R.string.weekly) + " " + SubscriptionManager.weekPrice;
            } else {
                r3_text = a.getString(R.string.weekly) + " US$ 0.99";
            }
            if (SubscriptionManager.monthPrice != null) {
                r2_text = a.getString(R.string.monthly) + " " + SubscriptionManager.monthPrice;
            } else {
                r2_text = a.getString(R.string.monthly) + " US$ 1.99";
            }
            if (SubscriptionManager.yearPrice != null) {
                r_text = a.getString(R.string.yearly) + " " + SubscriptionManager.yearPrice + "\n 80% " + a.getString(R.string.discount);
            } else {
                r_text = a.getString(R.string.yearly) +  " US$ 9.99" + "\n 80% " + a.getString(R.string.discount);
            }
        } else {
            // Subscriber mode sets only the left label; the right and center labels stay null.
            r3_text = a.getString(R.string.more_info2);
        }

        final AppCustomDialog dialog = new AppCustomDialog(a, title,
                        content,
                        r_text,
                        r2_text,
                        r3_text,
                        R.layout.app_custom_buttons_full_dialog,
                        1,
                        thumb_url,
                        R.drawable.pnnt_gem);

        // title_background_color is a color resource id, so setBackgroundResource applies it to
        // both the title frame and the root.
        dialog.findViewById(R.id.titledialog_frame).setBackgroundResource(title_background_color);
        dialog.findViewById(R.id.root).setBackgroundResource(title_background_color);
        TextView dialog_title = (TextView) dialog.findViewById(R.id.title_dialog);
        dialog_title.setTextColor(Color.BLACK);
        // A shadow color of 0 is fully transparent, so this shadow layer draws nothing visible
        // behind the black title.
        dialog_title.setShadowLayer(1, 1, 1, 0);

        if (!isFull) {
            // Each purchase action first starts the matching SubscriptionManager flow and then
            // dismisses the dialog if it is still showing.
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    subscription.buyYear(a);
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            };
            Runnable r2 = new Runnable() {
                @Override
                public void run() {
                    subscription.buyMonth(a);
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            };
            Runnable r3 = new Runnable() {
                @Override
                public void run() {
                    subscription.buyWeek(a);
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            };
            dialog.setRightAction(r);
            dialog.setCenterAction(r2);
            dialog.setLeftAction(r3);
        } else {
            Runnable r3 = new Runnable() {
                @Override
                public void run() {
                    // The dismiss sits inside the try after startActivity. If launching the market
                    // throws, the error is logged and the dialog stays open.
                    try {
                        AnalyticsUtils.sendEvent(a, "market",
                                "get_full_version",
                                AppUtils.getAppNameLower(a.getPackageName()));
                        Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
                        marketLaunch.setData(Uri.parse(AppConfig.marketUrl));
                        a.startActivity(marketLaunch);
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    } catch (Exception e) {
                        AppUtils.logError("market", "Error launching market app full");
                    }
                }
            };
            dialog.setLeftAction(r3);
        }

        // Fires on back press or other cancellation allowed by setCancelable(true), not on the
        // dismiss() calls made by the button actions. As a result, cancel_full_version counts only
        // dialogs closed without choosing a button.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                AnalyticsUtils.sendEvent(a, "market",
                        "cancel_full_version",
                        AppUtils.getAppNameLower(a.getPackageName()));
            }
        });

        dialog.setCancelable(true);
        dialog.show();
    }
}
