/*
 * Sets up the app's services at startup, reacts to low-memory signals and hands out shared HTTP
 * clients. onCreate runs in a fixed order: server config first, then the Facebook SDK, the leak
 * watcher, analytics, a Volley queue, crash reporting and resource workarounds. Activities write
 * the static visibility flag and other code reads it. getHttpClient builds two OkHttp clients on
 * first use, one that follows redirects and one that does not, and keeps them in static fields.
 * Each client has its own in-memory cookie jar.
 */
package com.obvotra.components.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.multidex.MultiDexApplication;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import io.fabric.sdk.android.Fabric;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;
import com.obvotra.components.community.CommunityActivity;
import com.obvotra.components.files.MemoryUtils;
import com.obvotra.components.images.GlideHelper;
import com.obvotra.components.leakfixes.ZygoteResourceFix;
import com.obvotra.components.network.OkHttpStack;
import com.obvotra.components.network.ServerConfig;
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
     * Written by setVisible; read through isVisible.
     */
    private static boolean visible;

    /**
     * Built by getHttpClient on first request; each holds a separate cookie jar, so cookies set
     * through one client are never sent by the other.
     */
    private static OkHttpClient clientFollow;
    private static OkHttpClient clientNoFollow;

    /**
     * Stays null when leak watching is disabled in AppConfig, or when the process is the leak
     * analyzer's.
     */
    private RefWatcher refWatcher;

    /**
     * A helper method to get the leak watcher
     */
    public static RefWatcher getRefWatcher(Context context) {
        // The cast throws if the app's Application class is not this type; the result is null
        // whenever refWatcher was never assigned.
        ComponentsApplication application = (ComponentsApplication) context.getApplicationContext();
        return application.refWatcher;
    }

    /**
     * Subclasses may override to supply their own leak watcher; the default returns a static
     * shared instance.
     */
    protected RefWatcher createRefWatcher(){
        return RefWatcher.DISABLED;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The server URLs in AppConfig are built from the configured hosts before anything uses them.
        ServerConfig.refreshServerConfig(this);
        // SDK init failures of these two kinds are only logged, so startup continues without it.
        try {
            FacebookSdk.sdkInitialize(getApplicationContext());
        }
        catch (NullPointerException | VerifyError e) {
            AppUtils.printStackTrace(e);
        }

        // Runs even if sdkInitialize threw above.
        AppEventsLogger.activateApp(this);

        if (AppConfig.refWatcherEnabled){
            // When this returns true, onCreate ends here: no leak watcher, analytics, request
            // queue, crash reporting or resource workarounds are set up.
            if (LeakCanary.isInAnalyzerProcess(this))
                return; //we don't do anything here
            // Runs only when leak watching is enabled in AppConfig, so subclasses overriding
            // createRefWatcher have no effect otherwise.
            refWatcher = createRefWatcher();
        }
        //after that we can create the analytics utils as well
        AnalyticsUtils.initAnalytics(this);

        if (AppConfig.sdkVersion > 8 && getApplicationContext() != null) {
            // The queue sends requests through the shared redirect-following client, so they use
            // its timeouts and cookie jar.
            Volley.newRequestQueue(getApplicationContext(), new OkHttpStack(getHttpClient(true)));
        }

        // Crash reporting covers both Java crashes and native crashes.
        Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());

        // Apply the workarounds.
        ZygoteResourceFix.fixMResources(this);
        ZygoteResourceFix.fixSConfigurations(this);
    }

    /**
     * TrackedActivity sets this true in onResume and false in onPause; because the leaving
     * activity pauses before the next one resumes, switching between them ends with true.
     */
    public static void setVisible(boolean visible) {
        ComponentsApplication.visible = visible;
    }

    public static boolean isVisible() {
        return visible;
    }

    @Override
    public void onLowMemory() {
        // Logs memory stats and drops Glide's in-memory image cache before passing the call on.
        AppUtils.logError("MLApplication", "LOOOOOOOOOOOOWWWWWWWWWWWWWWWWW MEMORY!!!!!!!!!!!!!!!!!!!");
        MemoryUtils.logMemoryStats(getApplicationContext());
        GlideHelper.clearMemoryCache(getApplicationContext());
        super.onLowMemory();
    }

    @SuppressLint("NewApi")
    @Override
    public void onTrimMemory(int level) {
        // Glide trimming gets the raw level on every SDK version; the switch below only logs.
        MemoryUtils.logMemoryStats(getApplicationContext());
        GlideHelper.trimMemory(getApplicationContext(), level);
        AppUtils.logError("MLApplication", "TRIM MEMORY!!!!!!!!!!!!!!!!!!!");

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

            // super.onTrimMemory is reached only when sdkVersion is at least ICE_CREAM_SANDWICH.
            super.onTrimMemory(level);
        }
    }

    @Override
    public Class<?> getCommunityClass() {
        return CommunityActivity.class;
    }

    /**
     * Each flag value maps to its own cached client: the first call for true builds clientFollow,
     * and later calls for true return that same object.
     */
    public static OkHttpClient getHttpClient(boolean followRedirects){
        OkHttpClient res;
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

    /**
     * Timeouts are 30 s to connect and 90 s per read or write; the flag governs both plain and
     * HTTP-to-HTTPS redirects.
     */
    private static OkHttpClient createHttpClient(boolean followRedirects) {
        OkHttpClient.Builder client = new OkHttpClient.Builder();
        client.connectTimeout(30, TimeUnit.SECONDS);
        client.readTimeout(90, TimeUnit.SECONDS);
        client.writeTimeout(90, TimeUnit.SECONDS);
        client.followRedirects(followRedirects);
        client.followSslRedirects(followRedirects);

        client.cookieJar(new CookieJar() {
            // Entries live only in this in-memory map, keyed by the url's root: saving a cookie
            // replaces an earlier one of the same name, and nothing is ever removed.
            private final HashMap<HttpUrl, List<Cookie>> cookieStore = new HashMap<>();

            @Override
            public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                HttpUrl key = url.resolve("/");
                // Worked case: stored [a=1, b=2] plus incoming [b=3] gives [a=1, b=3]. Old cookies
                // are matched only by name, not by domain or path.
                List<Cookie> stored = new ArrayList<>();
                List<Cookie> old = cookieStore.get(key);
                if (old != null) {
                    for (Cookie oldCookie : old) {
                        boolean replaced = false;
                        for (Cookie newCookie : cookies) {
                            if (newCookie.name().equals(oldCookie.name())) {
                                replaced = true;
                            }
                        }
                        if (!replaced) {
                            stored.add(oldCookie);
                        }
                    }
                }
                stored.addAll(cookies);
                cookieStore.put(key, stored);
            }

            @Override
            public synchronized List<Cookie> loadForRequest(HttpUrl url) {
                List<Cookie> result = new ArrayList<Cookie>();
                // The list comes from the root key; Cookie.matches then filters it by domain, path
                // and secure flag. Without a stored list, an empty list is returned rather than
                // null.
                List<Cookie> cookies = cookieStore.get(url.resolve("/"));
                if (cookies != null) {
                    for (Cookie cookie : cookies) {
                        if (cookie.matches(url)) {
                            result.add(cookie);
                        }
                    }
                }
                return result;
            }
        });

        return client.build();
    }
}
