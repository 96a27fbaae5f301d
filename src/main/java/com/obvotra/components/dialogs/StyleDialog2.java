/*
 * Builds a style picker over three fixed model file paths, each shown under its short name, with
 * the button for AppConfig.selectedModelPath checked at start. OK writes the checked button's path
 * back to AppConfig.selectedModelPath, then runs the caller's runnable and dismisses, while cancel
 * only dismisses.
 */
package com.obvotra.components.dialogs;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.obvotra.components.R;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;

/**
 * A dialog to show a list of styles
 */
public class StyleDialog2 {

    /**
     * Create a dialog to choose a style
     * @param activity Current activity
     * @param runnable Task to execute when choice is made
     * @return An AppCustomDialog
     */
    static public AppCustomDialog createStyleDialog(final Activity activity, final Runnable runnable) {

        String title = "Choose model ruso";
        // styles and styles_names are parallel arrays, where index i of one labels index i of the
        // other, so both must keep the same length and order.
        String[] styles = new String[] {"/sdcard/DCIM/Camera/ulyanov/picasso_nn3.t7", "/sdcard/DCIM/Camera/ulyanov/starry.t7", "/sdcard/DCIM/Camera/ulyanov/pollock.t7"};
        String[] styles_names = new String[] {"Picasso", "Starry", "Pollock"};

        RadioButton[] rb = new RadioButton[styles.length];

        RadioGroup rg = new RadioGroup(activity);

        for(int i=0; i<rb.length; i++){
            rb[i] = new RadioButton(activity);
            rb[i].setText(styles_names[i]);
            rb[i].setTextColor(activity.getResources().getColor(
                    R.color.white));
            rg.addView(rb[i]);
        }

        String selected_style_name = "";
        // The current path is mapped to its name; selectedModelPath must be non-null for equals,
        // and a path outside the list leaves the name empty, so no button gets checked.
        for(int i=0; i<styles.length; i++){
            if(AppConfig.selectedModelPath.equals(styles[i]))
                selected_style_name = styles_names[i];
        }

        for(int i=0; i<styles.length; i++){
            if(rb[i].getText().equals(selected_style_name))
                ((RadioButton) rg.getChildAt(i)).setChecked(true);
        }

        String r_text = "OK", r2_text = "CANCEL", r3_text = "";

        final AppCustomDialog dialog = new AppCustomDialog(activity, title, rg, r_text, r2_text, r3_text, LinearLayout.VERTICAL, null, 0);

        final Runnable r = new Runnable() {

            @Override
            public void run() {
                int id = rg.getCheckedRadioButtonId();

                int count = rg.getChildCount();
                // With no button checked, id is -1, no path is written and the runnable still
                // runs, so the earlier model stays selected.
                for(int i=0; i<count; i++){
                    RadioButton check = (RadioButton)rg.getChildAt(i);
                    if(check.isChecked() && check.getId() == id){
                        AppUtils.logDebug("StyleDialog", "Selected "+styles[i]);
                        AppConfig.selectedModelPath = styles[i];
                    }
                }

                runnable.run();

                if(dialog!=null)
                    dialog.dismiss();
            }

        };

        Runnable r2 = new Runnable() {

            @Override
            public void run() {
                if(dialog!=null)
                    dialog.dismiss();
            }

        };


        dialog.setRightAction(r);
        dialog.setCenterAction(r2);

        return dialog;
    }
}
