package com.obvotra.components.activities;

import android.support.v7.app.AppCompatActivity;

import com.obvotra.components.utils.AppUtils;

/**
 * Base activity that reports to the application whether one of its activities is visible.
 */

public class TrackedActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        AppUtils.logDebug("MLActivity","visible name:"+getLocalClassName());
        // A single static flag serves every subclass, so whichever activity's lifecycle callback
        // ran last decides what isVisible reports.
        ComponentsApplication.setVisible(true);
        super.onResume();
    }

    @Override
    protected void onPause() {
        AppUtils.logDebug("MLActivity","invisible name:"+getLocalClassName());
        ComponentsApplication.setVisible(false);
        super.onPause();
    }

}
