package com.obvotra.components.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.obvotra.components.utils.AppUtils;

/**
 * A start screen that only forwards: it shows a progress wheel over a plain colour and then starts
 * the next activity, the way SplashActivity starts its target (setNextActivity hands on to
 * setTargetActivity). Subclasses call the setters before super.onCreate.
 */
public class BaseStartActivity extends SplashActivity {

    private boolean forwardIntent = false;
    private boolean finishOnStart = true;
    private int backgroundColor = Color.TRANSPARENT;
    private int wheelSize = 48;

    /**
     * @param next the activity started next
     * @param forwardIntent whether the next activity gets this one's extras and data
     * @param finishOnStart whether this screen closes once the next one is started
     */
    public void setNextActivity(Class<?> next, boolean forwardIntent, boolean finishOnStart) {
        setTargetActivity(next);
        this.forwardIntent = forwardIntent;
        this.finishOnStart = finishOnStart;
    }

    /**
     * The screen's colour (ARGB) while it forwards.
     */
    public void setColor(int color) {
        backgroundColor = color;
    }

    /**
     * The size of the progress wheel, in dp.
     */
    public void setSize(int size) {
        wheelSize = size;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(backgroundColor);
        int px = AppUtils.dpToPx(this, wheelSize);
        root.addView(new ProgressBar(this), new FrameLayout.LayoutParams(px, px, Gravity.CENTER));
        setContentView(root);
    }

    @Override
    public boolean shouldShowSplash() {
        return false;
    }

    @Override
    protected void startTargetActivity() {
        if (targetActivity != null) {
            Intent next = new Intent(this, targetActivity);
            Intent received = getIntent();
            if (forwardIntent && received != null) {
                if (received.getExtras() != null) {
                    next.putExtras(received.getExtras());
                }
                next.setData(received.getData());
            }
            startActivity(next);
            if (finishOnStart) {
                finish();
            }
        }
    }
}
