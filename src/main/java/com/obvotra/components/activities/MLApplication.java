/*
 * Sets up process-wide services when the app starts: Facebook SDK and app-event logging, an
 * optional LeakCanary watcher, analytics, a Volley request queue backed by OkHttp, and the
 * LeakFixer hooks. The leak watcher built in onCreate is handed out through the static
 * getRefWatcher, which finds it via the application context. A static visibility flag is shared
 * through setVisible and isVisible. When memory runs low or the system asks for a trim, the
 * general and image caches are cut back. MultiDex is installed in attachBaseContext, which runs
 * before onCreate.
 */
package com.obvotra.components.activities;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import okhttp3.OkHttpClient;

import com.android.volley.toolbox.Volley;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;
import com.obvotra.components.cache.CacheTrimmer;
import com.obvotra.components.images.ImageCacheTrimmer;
import com.obvotra.components.leakfixes.LeakFixer;
import com.obvotra.components.network.HttpStackAdapter;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AnalyticsUtils;
import com.obvotra.components.utils.Logger;

public class MLApplication extends Application {


    /**
     * Assigned only in onCreate when leakCanaryEnabled is set, so it stays null otherwise and
     * getRefWatcher returns null.
     */
    private RefWatcher refWatcher;

    /**
     * @return the application's leak watcher, or null when disabled or without a context
     * @param context context
     */
    public static RefWatcher getRefWatcher (Context context) {
        // The application context is cast to MLApplication, so a context whose application is
        // another class throws ClassCastException here.
        if(AppConfig.leakCanaryEnabled && context!=null) {
            final MLApplication app = (MLApplication) context.getApplicationContext();
            return app.refWatcher;
        }
        return null;

    }

    @Override
    public void onCreate() {
        super.onCreate();

        // A NullPointerException or VerifyError from Facebook init is logged and swallowed, so
        // startup continues and activateApp still runs.
        try {
            FacebookSdk.sdkInitialize(getApplicationContext());

        } catch (NullPointerException | VerifyError e) {
            Logger.logException(e);
        }

        AppEventsLogger.activateApp(this);

        if (AppConfig.leakCanaryEnabled) {
            refWatcher = LeakCanary.install(this);
        }
        AnalyticsUtils.initAnalytics(this);
        // The queue is built only when sdkVersion is above 8 and an application context exists;
        // its HTTP stack is an OkHttpClient wrapped in HttpStackAdapter.
        if(AppConfig.sdkVersion > 8 && getApplicationContext()!=null) {
            Volley.newRequestQueue(getApplicationContext(), new HttpStackAdapter(new OkHttpClient()));
        }
        // LeakFixer.install runs before LeakFixer.register, both with this application.
        LeakFixer.install(this);

        LeakFixer.register(this);
    }

   /**
    * One process-wide flag with no per-instance state; it reads false until setVisible is first
    * called.
    */
   private static boolean visible;

    public static void setVisible(boolean b) {
        visible = b;
    }

    public static boolean isVisible() {
        return visible;
    }

    @Override
    public void onLowMemory() {
        Logger.log("MLApplication", "LOOOOOOOOOOOOWWWWWWWWWWWWWWWWW MEMORY!!!!!!!!!!!!!!!!!!!");
        // Both caches are cut before the base class handles the callback; the image cache is
        // cleared outright, not trimmed by level.
        CacheTrimmer.trim(getApplicationContext());
        ImageCacheTrimmer.clear(getApplicationContext());

        super.onLowMemory();

    }

    @Override
    @SuppressLint("NewApi")
    public void onTrimMemory(int level) {

        // The caches are trimmed at every level, and only ImageCacheTrimmer gets the level to
        // scale its trim.
        CacheTrimmer.trim(getApplicationContext());
        ImageCacheTrimmer.trim(getApplicationContext(), level);

        Logger.log("MLApplication", "TRIM MEMORY!!!!!!!!!!!!!!!!!!!");

        if (AppConfig.sdkVersion >= 14) {

            // The cases only log the level; they change no state.
            switch (level) {

                case TRIM_MEMORY_UI_HIDDEN:
                    Logger.log("MLApplication", "TRIM_MEMORY_UI_HIDDEN!!!!!!!!!!!!!!!!!!!");
                    break;

                case TRIM_MEMORY_BACKGROUND:
                    Logger.log("MLApplication", "TRIM_MEMORY_BACKGROUND!!!!!!!!!!!!!!!!!!!");
                    break;

                case TRIM_MEMORY_COMPLETE:
                    Logger.log("MLApplication", "TRIM_MEMORY_COMPLETE!!!!!!!!!!!!!!!!!!!");
                    break;

                case TRIM_MEMORY_MODERATE:
                    Logger.log("MLApplication", "TRIM_MEMORY_MODERATE!!!!!!!!!!!!!!!!!!!");
                    break;

                case TRIM_MEMORY_RUNNING_CRITICAL:
                    Logger.log("MLApplication", "TRIM_MEMORY_RUNNING_CRITICAL!!!!!!!!!!!!!!!!!!!");
                    break;

                case TRIM_MEMORY_RUNNING_LOW:
                    Logger.log("MLApplication", "TRIM_MEMORY_RUNNING_LOW!!!!!!!!!!!!!!!!!!!");
                    break;

                case TRIM_MEMORY_RUNNING_MODERATE:
                    Logger.log("MLApplication", "TRIM_MEMORY_RUNNING_MODERATE!!!!!!!!!!!!!!!!!!!");
                    break;
            }

            super.onTrimMemory(level);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex needs the base context, so it must follow super.attachBaseContext.
        MultiDex.install(this);
    }
}
