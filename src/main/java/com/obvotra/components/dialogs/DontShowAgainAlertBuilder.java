/*
 * Extends the support AlertDialog builder so callers pass resource ids and Runnables instead of
 * click listeners, with an optional "skip" check box. buildButtons turns each positive resource id
 * into a title or button; each button click runs its Runnable and then cancels the dialog.
 * Cancelling fires the cancel listener, which runs cancel_run and, when the box is ticked,
 * dontShowAgain_run. show creates the dialog and catches window errors, returning null in that
 * case.
 */
package com.obvotra.components.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import com.obvotra.components.R;
import com.obvotra.components.utils.AppUtils;

public class DontShowAgainAlertBuilder extends AlertDialog.Builder {

    /**
     * Set only when the check box view is inflated; the cancel listener reads it when the dialog
     * is cancelled.
     */
    CheckBox checkBox;

    public DontShowAgainAlertBuilder(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    public void setMessageWithPositive(int message_res, int positive_res, Runnable positive_run) {
        // Message and one positive button, with no title and no check box, and cancelable; no
        // cancel listener is installed because both callbacks are null.
        setAllOptions(0, message_res, positive_res, positive_run, 0, null, 0, null, null, null, false, true);
    }

    public void setTitleAndButtons(int title_res, int message_res, int positive_res, Runnable positive_run, int negative_res, Runnable negative_run, Runnable dontShowAgain_run, boolean isDontShowAgain) {
        // Cancelable, with no neutral button and no cancel callback.
        setAllOptions(title_res, message_res, positive_res, positive_run, negative_res, negative_run, 0, null, null, dontShowAgain_run, isDontShowAgain, true);
    }

    public void setAllOptions(int title_res, int message_res, int positive_res, final Runnable positive_run, int negative_res, final Runnable negative_run, int neutral_res, final Runnable neutral_run, final Runnable cancel_run, final Runnable dontShowAgain_run, final boolean isDontShowAgain, boolean cancelable) {
        buildButtons(title_res, positive_res, positive_run, negative_res, negative_run, neutral_res, neutral_run, cancel_run, dontShowAgain_run, isDontShowAgain, cancelable);
        // Resource ids of 0 or less mean "not set", here and in buildButtons.
        if (message_res > 0) {
            setMessage(message_res);
        }
    }

    private void buildButtons(int title_res, int positive_res, final Runnable positive_run, int negative_res, final Runnable negative_run, int neutral_res, final Runnable neutral_run, final Runnable cancel_run, final Runnable dontShowAgain_run, final boolean isDontShowAgain, boolean cancelable) {
        if (isDontShowAgain) {
            LayoutInflater adbInflater = LayoutInflater.from(getContext());
            View dsaLayout = adbInflater.inflate(R.layout.checkbox, null);
            checkBox = dsaLayout.findViewById(R.id.skip);
            // The check box layout becomes the dialog's custom view, shown below the message.
            setView(dsaLayout);
        }
        if (title_res > 0) {
            setTitle(title_res);
        }
        if (positive_res > 0) {
            setPositiveButton(positive_res, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int ids) {
                    if (positive_run != null) {
                        positive_run.run();
                    }
                    // Uses cancel rather than dismiss, so the cancel listener also runs after
                    // every button click. A positive click with the box ticked runs positive_run,
                    // then cancel_run, then dontShowAgain_run.
                    dialog.cancel();
                }
            });
        }
        if (negative_res > 0) {
            setNegativeButton(negative_res, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (negative_run != null) {
                        negative_run.run();
                    }
                    dialog.cancel();
                }
            });
        }
        if (neutral_res > 0) {
            setNeutralButton(neutral_res, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (neutral_run != null) {
                                neutral_run.run();
                            }
                            dialog.cancel();
                        }
                    }
            );
        }
        // Without either callback no cancel listener is set, so the check box state is never read.
        if (cancel_run != null || dontShowAgain_run != null) {
            setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (cancel_run != null) {
                        cancel_run.run();
                    }
                    if (checkBox != null && checkBox.isChecked() && dontShowAgain_run != null) {
                        dontShowAgain_run.run();
                    }
                }
            });
        }
        setCancelable(cancelable);
    }

    @Override
    public AlertDialog show() {
        AlertDialog dialog = create();
        // Requested on the created dialog before it is shown, because window features must be
        // requested before its content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        try {
            dialog.show();
        } catch (IllegalArgumentException | WindowManager.BadTokenException e) {
            AppUtils.printStackTrace(e);
            dialog = null;
        }
        return dialog;
    }
}
