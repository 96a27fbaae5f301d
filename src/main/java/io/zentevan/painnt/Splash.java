/*
 * Chooses the first screen on launch and then lets the shared splash activity carry on. The target
 * is picked before super.onCreate: onboarding when the saved launch count is 0 or missing, and the
 * main screen otherwise. Crash reporting is started afterwards, and the splash itself is turned
 * off.
 */
package io.zentevan.painnt;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;
import com.obvotra.components.activities.SplashActivity;
import com.obvotra.components.utils.AppUtils;

import io.fabric.sdk.android.Fabric;

public class Splash extends SplashActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppUtils.logDebug("Splash", "getApplicationContext: " + getApplicationContext());
        if (getApplicationContext() != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this
                    .getApplicationContext());
            // start onboarding on first launch
            long launch_count = prefs.getLong("launch_count", 0);
            AppUtils.logDebug("Splash", "launch_count ONBOARDING: " + launch_count);
            if (launch_count == 0) {
                setTargetActivity(Onboarding.class);
            } else {
                setTargetActivity(Main.class);
            }
        } else {
            setTargetActivity(Main.class);
        }

        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
    }

    @Override
    public boolean shouldShowSplash() {
        return false;
    }
}
