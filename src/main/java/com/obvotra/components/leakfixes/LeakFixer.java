package com.obvotra.components.leakfixes;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.obvotra.components.utils.AppUtils;

/**
 * Workarounds for platform leaks: the Zygote resource fixes (ZygoteResourceFix) and, for every
 * destroyed activity, dropping the running transitions that still hold its decor view.
 */
public class LeakFixer {

    /** The application whose activities are watched. */
    private static Application registeredApp;

    /**
     * Applies the Zygote resource fixes.
     */
    public static void install(Application app) {
        ZygoteResourceFix.fixMResources(app);
        ZygoteResourceFix.fixSConfigurations(app);
    }

    /**
     * Clears the transitions of each activity when it is destroyed. Registers once per
     * application.
     */
    public static synchronized void register(Application app) {
        if (app == null || app == registeredApp) {
            return;
        }
        registeredApp = app;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                AppUtils.clearTransitionsForActivity(activity);
            }
        });
    }
}
