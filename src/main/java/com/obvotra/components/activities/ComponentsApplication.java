package com.obvotra.components.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.multidex.MultiDexApplication;

import b.l;
import b.m;
import b.t;
import b.x;

import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.facebook.n;
import com.obvotra.components.community.CommunityActivity;
import com.obvotra.components.files.MemoryUtils;
import com.obvotra.components.images.GlideHelper;
import com.obvotra.components.leakfixes.ZygoteResourceFix;
import com.obvotra.components.network.OkHttpStack;
import com.obvotra.components.utils.AnalyticsUtils;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ComponentsApplication extends MultiDexApplication
                                   implements CommunityClassProvider {

    /**
     * Written only through setVisible from TrackedActivity's onResume and onPause; it holds the
     * value from the most recent callback.
     */
    private static boolean visible;

    /**
     * One client per redirect setting, each built on first use and then shared process-wide, each
     * with its own cookie map.
     */
    private static x clientFollow;
    private static x clientNoFollow;

    private com.b.a.b_2 cache;

    /**
     * A helper method to get the cache manager
     */
    public static com.b.a.b_2 getCache(Context context) {
        ComponentsApplication application = (ComponentsApplication) context.getApplicationContext();
        return application.cache;
    }

    /**
     * Subclasses may override to supply their own cache; the default returns a static shared
     * instance.
     */
    protected com.b.a.b_2 createCache(){
        return com.b.a.b_2.a;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // These failures are logged and swallowed so the rest of startup still runs.
        try {
            n.a(getApplicationContext());
        }
        catch (NullPointerException | VerifyError e) {
            AppUtils.printStackTrace(e);
        }

        com.facebook.a.g.a(this);

        if (AppConfig.cacheEnabled){
            // When this returns true, onCreate ends here: no cache, analytics, request queue,
            // crash reporting or resource workarounds are set up.
            if (com.b.a.a_2.a(this))
                return; //we don't do anything here
            cache = createCache();
        }
        //after that we can create the analytics utils as well
        AnalyticsUtils.initAnalytics(this);

        // Uses the redirect-following shared client; the created queue is not kept.
        if (AppConfig.sdkVersion > 8 && getApplicationContext() != null) {
            Volley.newRequestQueue(getApplicationContext(), new OkHttpStack(getHttpClient(true)));
        }

        io.a.a.a.c_2.a(this, new Crashlytics(), new CrashlyticsNdk());

        // Apply the workarounds.
        ZygoteResourceFix.fixMResources(this);
        ZygoteResourceFix.fixSConfigurations(this);
    }

    public static void setVisible(boolean visible) {
        ComponentsApplication.visible = visible;
    }

    public static boolean isVisible() {
        return visible;
    }

    @Override
    public void onLowMemory() {
        AppUtils.logError("MLApplication", "LOOOOOOOOOOOOWWWWWWWWWWWWWWWWW MEMORY!!!!!!!!!!!!!!!!!!!");
        MemoryUtils.logMemoryStats(getApplicationContext());
        GlideHelper.clearMemoryCache(getApplicationContext());
        super.onLowMemory();
    }

    @SuppressLint("NewApi")
    @Override
    public void onTrimMemory(int level) {
        MemoryUtils.logMemoryStats(getApplicationContext());
        GlideHelper.trimMemory(getApplicationContext(), level);
        AppUtils.logError("MLApplication", "TRIM MEMORY!!!!!!!!!!!!!!!!!!!");

        // super.onTrimMemory is reached only from this API level up; below it the level is only
        // logged and passed to Glide.
        if (AppConfig.sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

            switch(level) {
                case TRIM_MEMORY_RUNNING_CRITICAL:
                    AppUtils.logError("MLApplication", "TRIM_MEMORY_RUNNING_CRITICAL!!!!!!!!!!!!!!!!!!!");
                    break;
                case TRIM_MEMORY_RUNNING_LOW:
                    AppUtils.logError("MLApplication", "TRIM_MEMORY_RUNNING_LOW!!!!!!!!!!!!!!!!!!!");
                    break;
                case TRIM_MEMORY_RUNNING_MODERATE:
                    AppUtils.logError("MLApplication", "TRIM_MEMORY_RUNNING_MODERATE!!!!!!!!!!!!!!!!!!!");
                    break;
                case TRIM_MEMORY_BACKGROUND:
                    AppUtils.logError("MLApplication", "TRIM_MEMORY_BACKGROUND!!!!!!!!!!!!!!!!!!!");
                    break;

                case TRIM_MEMORY_COMPLETE:
                    AppUtils.logError("MLApplication", "TRIM_MEMORY_COMPLETE!!!!!!!!!!!!!!!!!!!");
                    break;
                case TRIM_MEMORY_MODERATE:
                    AppUtils.logError("MLApplication", "TRIM_MEMORY_MODERATE!!!!!!!!!!!!!!!!!!!");
                    break;

                case TRIM_MEMORY_UI_HIDDEN:
                    AppUtils.logError("MLApplication", "TRIM_MEMORY_UI_HIDDEN!!!!!!!!!!!!!!!!!!!");
                    break;
            }

            super.onTrimMemory(level);
        }
    }

    @Override
    public Class<?> getCommunityClass() {
        return CommunityActivity.class;
    }

    public static x getHttpClient(boolean followRedirects){
        // For a given flag every call returns the same instance once it has been built.
        x res;
        if (followRedirects) {
            if (clientFollow == null) {
                clientFollow = createHttpClient(followRedirects);
            }
            res = clientFollow;
        }
        else {
            if (clientNoFollow == null) {
                clientNoFollow = createHttpClient(followRedirects);
            }
            res = clientNoFollow;
        }
        return res;
    }

    private static x createHttpClient(boolean followRedirects) {
        x.a_2 client = new x.a_2();
        client.a(30, TimeUnit.SECONDS);
        client.b(90, TimeUnit.SECONDS);
        client.c(90, TimeUnit.SECONDS);
        client.a(followRedirects);
        client.b(followRedirects);

        client.a(new m() {
            // Entries live only in this in-memory map: saving again for an equal url replaces the
            // earlier list, and nothing is ever removed.
            private final HashMap<t, List<l>> cookieStore = new HashMap<>();

            @Override
            public void a(t url, List<l> cookies) {
                cookieStore.put(url, cookies);
            }

            @Override
            public List<l> a(t url) {
                // A url with nothing saved yields a new empty list, never null.
                List<l> cookies = cookieStore.get(url);
                return cookies != null ? cookies : new ArrayList<l>();
            }
        });

        return client.a();
    }
}
