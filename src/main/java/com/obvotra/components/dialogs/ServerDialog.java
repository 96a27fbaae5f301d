/*
 * Builds the server-choice dialog: one radio button per entry of AppConfig.serverNames, with the
 * current choice preselected, wrapped in an AppCustomDialog. The right (OK) action passes the
 * checked server to ServerConfig.configure and then runs the caller's runnable, while the center
 * (cancel) action only dismisses. The dialog is returned to the caller without being shown.
 */
package com.obvotra.components.dialogs;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.obvotra.components.R;
import com.obvotra.components.network.ServerConfig;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;

/**
 * A dialog to show a list of servers
 */
public class ServerDialog {

    /**
     * Create a dialog to change server
     * @param activity Activity requesting the change
     * @param runnable Runnable to run on dialog finish
     * @return A custom dialog
     */
    static public AppCustomDialog createServerDialog(final Activity activity, final Runnable runnable) {

        String title = activity.getString(R.string.choose_server);
        RadioButton[] rb = new RadioButton[AppConfig.serverNames.length];

        RadioGroup rg = new RadioGroup(activity);

        for(int i=0; i<rb.length; i++){
            rb[i] = new RadioButton(activity);
            rb[i].setText(AppConfig.serverNames[i]);
            rb[i].setTextColor(activity.getResources().getColor(
                    R.color.white));
            rg.addView(rb[i]);
        }

        // With no server chosen yet, the first name becomes both the checked button and
        // AppConfig.selectedServer, so serverNames needs at least one entry here.
        if(AppConfig.hasServer==false){
            ((RadioButton) rg.getChildAt(0)).setChecked(true);
            AppConfig.selectedServer=AppConfig.serverNames[0];
        }
        else{
            // Otherwise the button whose label equals selectedServer is checked; if no label
            // matches, nothing is checked and pressing OK will show the toast.
            for(int i=0; i<rb.length; i++){
                if(rb[i].getText().equals(AppConfig.selectedServer))
                    ((RadioButton) rg.getChildAt(i)).setChecked(true);
            }
        }

        String r_text = activity.getString(R.string.ok), r2_text = activity.getString(R.string.cancel), r3_text = "";

        final AppCustomDialog dialog = new AppCustomDialog(activity, title, rg, r_text, r2_text, r3_text, LinearLayout.VERTICAL, null, 0);

        final Runnable r = new Runnable() {

            @Override
            public void run() {
                int id=rg.getCheckedRadioButtonId();

                // -1 means no button is checked; the toast is shown, the caller's runnable is
                // skipped, and the dialog is still dismissed below.
                if(id==-1)
                    Toast.makeText(activity, R.string.select_server_first, Toast.LENGTH_LONG).show();
                else {
                    int count = rg.getChildCount();
                    for (int i = 0; i < count; i++) {
                        RadioButton check = (RadioButton) rg.getChildAt(i);
                        AppUtils.logDebug("ServerDialog", i+" checked "+check.isChecked()+" getid "+check.getId()+" id "+id);
                        if (check.isChecked() && check.getId() == id ) {
                            AppUtils.logDebug("ServerDialog", AppConfig.serverNames[i]);
                            // The third argument is false only for the first server: picking index
                            // 0 gives configure(serverNames[0], "RENDER", false), while index 2
                            // gives configure(serverNames[2], "RENDER", true).
                            ServerConfig.configure(AppConfig.serverNames[i], "RENDER", i > 0);
                        }
                    }

                    runnable.run();
                }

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

        // Only the right and center buttons get actions here.
        dialog.setRightAction(r);
        dialog.setCenterAction(r2);

        return dialog;
    }

}
