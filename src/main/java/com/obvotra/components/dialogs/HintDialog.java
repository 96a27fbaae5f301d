/*
 * Shows hints that the user can switch off. showHint reads a per-hint flag from the "hinter"
 * preferences. If it is unset, it shows a dialog from createHintDialog with two message
 * paragraphs, an OK action that only closes the dialog, and a "don't show again" action that
 * stores the flag under the hint's key.
 */
package com.obvotra.components.dialogs;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvotra.components.R;
import com.obvotra.components.utils.AppUtils;

public class HintDialog {

    /**
     * Creates a hint dialog
     * @param index // unique index to identify the corresponding hint dialog
     */
    public static AppCustomDialog createHintDialog (Activity activity, final SharedPreferences.Editor editor, final String index, String title, String msg, String msg2) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setGravity(Gravity.CENTER);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView tv = new TextView(activity);
        tv.setText(msg);
        tv.setTextSize(16);
        tv.setPadding(AppUtils.dpToPx(activity,4), AppUtils.dpToPx(activity,5),
                AppUtils.dpToPx(activity,4),AppUtils.dpToPx(activity,5));
        layout.addView(tv);

        TextView tv2 = new TextView(activity);
        tv2.setText(msg2);
        tv2.setTextSize(16);
        tv2.setPadding(AppUtils.dpToPx(activity,4), AppUtils.dpToPx(activity,5),
                AppUtils.dpToPx(activity,4),AppUtils.dpToPx(activity,5));
        layout.addView(tv2);

        String r_text = activity.getString(R.string.ok);
        String r2_text = activity.getString(R.string.dont_show_again);
        String r3_text = "";
        // The third button label is empty.
        final AppCustomDialog dialog = new AppCustomDialog(activity, title, layout, r_text, r2_text, r3_text, LinearLayout.VERTICAL, null, 0);

        Runnable okAction = new Runnable() {
            @Override
            public void run() {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        };

        // Stores true under the hint's key, which showHint reads the next time so it can skip the
        // dialog. commit writes it synchronously before the dialog closes.
        Runnable dontShowAgainAction = new Runnable() {
            @Override
            public void run() {
                // With a null editor the button still closes the dialog, but nothing is stored, so
                // the hint appears again next time.
                if (editor != null) {
                    editor.putBoolean(index, true); // do not show this dialog next time again
                    editor.commit();
                }
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        };

        dialog.setRightAction(okAction);
        dialog.setCenterAction(dontShowAgainAction);

        return dialog;
    }


    /**
     * Shows the hint unless the user chose not to see it again
     * @param index // unique index to identify the corresponding hint dialog
     */
    public static void showHint(Activity activity, String index, String title, String msg, String msg2) {
        // Mode 0 is private mode. All hints share this one file, each under its own index key.
        SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences(
                "hinter", 0);
        // The default is false, so a hint that was never dismissed for good is shown.
        boolean never_show_hint = prefs.getBoolean(index, false);
        if (!never_show_hint) {
            SharedPreferences.Editor editor = prefs.edit();

            AppCustomDialog dialog = createHintDialog(activity, editor, index, title, msg, msg2);

            dialog.show();
            // show returns without waiting for a button, so this commit runs first. The flag
            // itself is written by the don't-show action's own commit.
            editor.commit();
        }
    }

}
