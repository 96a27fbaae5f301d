/*
 * A launcher screen that can show a splash layout and then starts a chosen activity and closes
 * itself. The subclass decides through shouldShowSplash whether the layout is shown, and sets
 * targetActivity. The launch is counted for the rater, and a posted runnable starts the target
 * after 10 ms, or after 1000 ms when the splash is drawn. If the layout fails to load, the target
 * starts at once.
 */
package com.obvotra.components.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.obvotra.components.R;
import com.obvotra.components.dialogs.AppRater;
import com.obvotra.components.utils.AppUtils;

/**
 * The main splash activity
 */

public abstract class SplashActivity extends TrackedActivity {

    //the delay between the time the splash shows up and the activity starts
    int splashDelay = 10;
    //the target activity that will be started after the splash
    public Class<?> targetActivity = null;

    /**
     * Created in onCreate on the main thread, so the delayed start runs there.
     */
    Handler handler;
    Runnable delayedStart;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (shouldShowSplash()) {
            try {
                setContentView(R.layout.splash);

                View v = findViewById(R.id.splash);
                if (v != null)
                    v.setDrawingCacheEnabled(false);
                // The longer wait applies only once the splash layout has loaded.
                splashDelay = 1000;
            }
            catch (NoSuchFieldError e) {
                AppUtils.logError("Splash", "resource not found!");
                startTargetActivity();
                finish();
                return;
            }
            catch (Exception e) {
                AppUtils.logError("Splash", "resource problem!");
                startTargetActivity();
                finish();
                return;
            }
            catch (OutOfMemoryError e) {
                AppUtils.logError("Splash", "Out of memory!!!!");
                startTargetActivity();
                finish();
                return;
            }
        }

        AppRater.incrementLaunchCount(this);
        handler = new Handler();

        delayedStart = new Runnable() {
            @Override
            public void run() {
                startTargetActivity();
            }
        };

        handler.postDelayed(delayedStart, splashDelay);
    }

    protected void startTargetActivity() {
        // With no target set, nothing happens and the splash stays open.
        if (targetActivity != null) {
            startActivity(new Intent(this, targetActivity));
            //finish when the activity starts
            finish();
        }
    }

    public void setTargetActivity(Class<?> targetActivity) {
        this.targetActivity = targetActivity;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the pending start keeps a destroyed splash from launching the target later;
        // clearing targetActivity turns any late call into a no-op.
        if (handler != null)
            handler.removeCallbacks(delayedStart);
        handler = null;
        targetActivity = null;
    }

    public abstract boolean shouldShowSplash();

}
