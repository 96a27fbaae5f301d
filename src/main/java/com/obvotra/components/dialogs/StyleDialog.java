package com.obvotra.components.dialogs;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.obvotra.components.R;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;

/**
 * Dialog for choosing a style model.
 */
public class StyleDialog {
    /**
     * Builds a single-choice list over a fixed set of model paths. OK stores the chosen path in
     * AppConfig.selectedModelPath, then runs r, then dismisses. Cancel only dismisses.
     */
    public static AppCustomDialog createDialog (Activity activity, final Runnable r) {
        final String[] styles = new String[]{"/sdcard/DCIM/Camera/mgans/Picasso.t7",
                "/sdcard/DCIM/Camera/mgans/Kandinsky_Complex.t7","/sdcard/DCIM/Camera/mgans/VG_Alpilles.t7"};
        // Must stay index-aligned with styles, since the same i maps a shown name to its path.
        final String[] styles_names = new String[]{"Picasso","Kandinsky_Complex", "VG_Alpilles"};

        String title = "Choose model chino";
        final RadioButton rb[] = new RadioButton[styles.length];
        final RadioGroup rg = new RadioGroup(activity); //create the RadioGroup

        for(int i=0; i<rb.length; i++){
            rb[i]  = new RadioButton(activity);
            rb[i].setText(styles_names[i]);
            rb[i].setTextColor(activity.getResources().getColor(R.color.white));
            rg.addView(rb[i]);
        }
        // Stays empty when AppConfig.selectedModelPath matches none of the paths, so no button starts
        // checked.
        String selected_style_name = "";
        for(int i=0; i<styles.length; i++){
            if (AppConfig.selectedModelPath.equals(styles[i])) {
                selected_style_name = styles_names[i];
            }
        }

        for(int i=0; i<styles.length; i++) {
            if (rb[i].getText().equals(selected_style_name)){
                ((RadioButton)rg. getChildAt(i)).setChecked(true);
            }
        }
        String r_text = "OK";
        String r2_text = "CANCEL";
        String r3_text = "";
        final AppCustomDialog dialog = new AppCustomDialog(activity,
                title, rg, r_text, r2_text, r3_text, LinearLayout.VERTICAL, null, 0);

        Runnable okAction = new Runnable() {
            @Override
            public void run() {
                // RadioGroup returns -1 when nothing is checked, so no path matches and
                // selectedModelPath keeps its old value.
                int id = rg.getCheckedRadioButtonId();
                int radioButtonCount = rg.getChildCount();

                for(int i =0 ; i<radioButtonCount; i++)
                {
                    RadioButton check = (RadioButton) rg.getChildAt(i);
                    if(check.isChecked() && check.getId() == id)
                    {
                        AppUtils.logDebug("StyleDialog", "Selected "+styles[i]);
                        AppConfig.selectedModelPath = styles[i];
                    }
                }

                // r runs before dismiss, and it runs even when no button was checked.
                r.run();
                if (dialog!=null) {
                    dialog.dismiss();
                }
            }
        };
        Runnable cancelAction = new Runnable() {
            @Override
            public void run() {
                if (dialog!=null) {
                    dialog.dismiss();
                }
            }
        };
        dialog.setRightAction(okAction);
        dialog.setCenterAction(cancelAction);

        return dialog;
    }


}
