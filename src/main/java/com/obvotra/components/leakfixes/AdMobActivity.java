/*
 * An activity that closes itself as soon as it is created, so starting it only runs its create and
 * destroy callbacks, each with a debug log. The constructor keeps the first instance ever
 * constructed in a static field that getInstance returns, and launch starts the activity from a
 * caller's activity.
 */
package com.obvotra.components.leakfixes;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.obvotra.components.activities.TrackedActivity;
import com.obvotra.components.utils.AppUtils;

public final class AdMobActivity extends TrackedActivity {

    private static AdMobActivity instance;

    // Constructor
    public AdMobActivity() {
        // Only the first constructed instance is kept; later instances leave the field unchanged.
        if (instance == null) {
            instance = this;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.logDebug("AdMobLeakFix", "in onCreate - AdMobActivity leak fix admob");
        finish();
    }

    public  static AdMobActivity getInstance(){
        return instance;
    }

    public static void launch(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(activity.getApplicationContext(), AdMobActivity.class));
            activity.startActivity(intent);
            AppUtils.logDebug("AdMobLeakFix", "in startAdMobActivity leak fix admob");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppUtils.logDebug("AdMobLeakFix", "in onDestroy - AdMobActivity leak fix admob");
    }

}
