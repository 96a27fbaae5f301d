/*
 * Gathers log lines in one static string and, in debug builds only, shows them in a dialog.
 * appendLog adds lines. showLog shows the text, lets a long press copy it to the clipboard, and
 * clears the log once it is shown, so the next dialog starts empty.
 */
package com.obvotra.components.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.obvotra.components.R;
import com.obvotra.components.utils.AppConfig;

public class LogDialog {

    // cadena para registrar logs
    private static String logText = "";

    /**
     * Does nothing unless AppConfig.debug is set and the activity is still alive.
     * Activity.isDestroyed exists only from API 17, so older devices rely on isFinishing alone.
     */
    @SuppressLint("NewApi")
	public static void showLog(String title, final Activity activity) {     // show log in a dialog
    	if(AppConfig.debug) {

    		if (activity != null && !activity.isFinishing() && (AppConfig.sdkVersion<Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed())) {
    			if (AppConfig.debug && activity != null) {
                    AlertDialog.Builder bld = new AlertDialog.Builder(activity, R.style.Theme_AlertDialogStyle);
    				if (!title.equals(""))
                        bld.setTitle(title);

    				final TextView showText = new TextView(activity);
                    showText.setText(logText);

                    showText.setOnLongClickListener(new View.OnLongClickListener ( ) {
                        @SuppressLint("NewApi")
						public boolean onLongClick (View v) {
                            // Gets a handle to the clipboard service.
                            if(AppConfig.sdkVersion>=Build.VERSION_CODES.HONEYCOMB) {
                                ClipboardManager clipboard = (ClipboardManager)
                                        activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                // Creates a new text clip to put on the clipboard
                                TextView t = (TextView) v;
                                // The clip's label is at most the first 15 characters; the clip
                                // itself holds the whole text.
                                ClipData clip = ClipData.newPlainText(t.getText().subSequence(0, Math.min(15, t.getText().length())), t.getText());

                                clipboard.setPrimaryClip(clip);
                                Toast.makeText(v.getContext(),"Text in clipboard",Toast.LENGTH_SHORT).show();
                            }
                            return true;
                        }
                    });

                    bld.setView(showText);

    				bld.setNeutralButton(activity.getString(R.string.ok_normal),null);
    				bld.create().show();
                    // The TextView already holds the text, so clearing here empties only what the
                    // next showLog displays.
                    clearLog();
    			}
    		}
    	}
    }

    public static void appendLog (String message) {

        // Each message becomes one line. The string keeps growing until showLog or clearLog resets
        // it.
        logText = logText + message + "\n";
    }

    public static void clearLog () {
        logText = "";
    }

}
