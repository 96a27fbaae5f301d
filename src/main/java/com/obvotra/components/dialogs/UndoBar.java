package com.obvotra.components.dialogs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.TextView;

import com.obvotra.components.R;
import com.obvotra.components.utils.AppConfig;

/**
 * Wraps a banner (fading in and out) which contains a message with an action (undo)
 * When clicking on the action, we call the listener given at the UndoBar construction.
 */
public class UndoBar {

    /**
     * onUndo receives the token given to the last show call. It may be null.
     */
    public interface UndoListener {
        public abstract void onUndo(Parcelable token);
    }

    private View undoBarView;
    private TextView messageView;

    private Parcelable undoToken;
    private CharSequence undoMessage;
    private UndoListener undoListener;

    /** Handler used to delay the hide of the undoBar */
    private Handler handler = new Handler();

    /**
     * This is assigned only on SDK 16 and above. Every use sits behind the same check, so it stays
     * null below that.
     */
    @SuppressLint("NewApi")
    private ViewPropertyAnimator animator;

    /**
     * Runnable to hide the undo bar
     */
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide(false);
        }
    };

    /**
     * Constructor
     * @param undoBarView View of the bar
     * @param undoButton Button that hides the bar and triggers the undo
     * @param undoMessage View showing the message
     * @param undoListener Listener object to get action
     */
    @SuppressLint("NewApi")
    public UndoBar(View undoBarView, View undoButton, View undoMessage, UndoListener undoListener) {
        this.undoBarView = undoBarView;
        if (AppConfig.sdkVersion >= 16)
            animator = this.undoBarView.animate();
        this.undoListener = undoListener;
        this.messageView = (TextView) undoMessage;
        if (undoButton != null)
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // During a fade-out the token is cleared only when the animation ends, so
                // undoToken is still set when passed to the listener.
                hide(false);
                undoListener.onUndo(undoToken);
            }
        });
        // The bar starts hidden without animation.
        hide(true);
    }

    /**
     * Shows the undo bar, hiding it after the default delay.
     * @param token A parcelable about the undoBar state
     * @param message Message to be displayed
     */
    @SuppressLint("NewApi")
    public void show(boolean immediate, CharSequence message, Parcelable token) {
        showWithDelay(immediate, message, token,
                        this.undoBarView.getResources().getInteger(R.integer.undobar_hide_delay));
    }

    /**
     * Show UndoBar
     * @param keepInstance Show immediately instead of fading in.
     * @param message Message to be displayed.
     * @param token Token passed to the listener on undo.
     * @param delayMillis Interval in which the undoBar disappears.
     */
    public void showWithDelay(boolean keepInstance, CharSequence message,
                                     Parcelable token, int delayMillis) {
        undoToken = token;
        undoMessage = message;

        messageView.setText(undoMessage);

        // A new show restarts the timer. For example, show at 0 ms with a 3000 ms delay, then show
        // again at 2000 ms, hides at 5000 ms. The Handler runs hideRunnable on the looper of the
        // thread that built this object.
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, delayMillis);

        undoBarView.setVisibility(View.VISIBLE);
        if (AppConfig.sdkVersion >= 16) {
            if (keepInstance) {
                animator.setListener(null);
                animator.cancel();
                undoBarView.setAlpha(1);
            } else {
                // Cancelling stops a running fade-out. The listener is cleared first, because
                // cancel() runs the fade-out's end callback, which would hide the bar and clear
                // the new token.
                animator.setListener(null);
                animator.cancel();
                animator.alpha(1).
                    setDuration(undoBarView.getResources().getInteger(android.R.integer.config_shortAnimTime)).
                    setListener(null);
            }
        }
    }

    /**
     * Hide the undo
     * @param keepInstance Hide immediately instead of fading out.
     */
    @SuppressLint("NewApi")
    public void hide(boolean keepInstance) {
        // This drops any scheduled hide, so an explicit hide does not trigger a second one later.
        handler.removeCallbacks(hideRunnable);
        if (AppConfig.sdkVersion >= 16) {
            if (keepInstance) {
                // An immediate hide clears the message and token now. A fade clears them only when
                // the animation ends.
                undoBarView.setVisibility(View.GONE);
                undoBarView.setAlpha(0);
                undoMessage = null;
                undoToken = null;
            } else {
                animator.cancel();
                animator.alpha(0).
                        setDuration(undoBarView.getResources().getInteger(android.R.integer.config_shortAnimTime)).
                        setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                undoBarView.setVisibility(View.GONE);
                                undoMessage = null;
                                undoToken = null;
                            }
                        });
            }
        } else {
            // Below SDK 16 the bar is only set to GONE. The message and token are kept until the
            // next show replaces them.
            undoBarView.setVisibility(View.GONE);
        }
    }
}
