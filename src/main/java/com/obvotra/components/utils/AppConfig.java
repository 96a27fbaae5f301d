package com.obvotra.components.utils;

import android.os.Build;

/**
 * Build-wide settings read as static fields by the components and the apps. Server hosts are not
 * kept here but in {@link com.obvotra.components.network.ServerConfig} (a setting); the URL
 * fields in the "Server URLs" section are filled from it by ServerConfig.loadUrls(Context) and
 * loadPaths(Context) and hold only the path until then.
 */
public final class AppConfig {

    private AppConfig() {
    }

    // ---------------------------------------------------------------------------------------
    // Platform. The SDK level is read under four names; all hold the same value.
    // ---------------------------------------------------------------------------------------

    /** Build.VERSION.SDK_INT of the device. */
    public static final int sdkInt = Build.VERSION.SDK_INT;
    /** Same as sdkInt. */
    public static final int sdkVersion = sdkInt;
    /** Same as sdkInt. */
    public static final int SDK_VERSION = sdkInt;
    /** Same as sdkInt. */
    public static final int apiLevel = sdkInt;
    /** Manufacturer whose devices get the vendor store (AppUtils.isManufacturerStore). */
    public static final String manufacturer = "Amazon";
    /** Manufacturer sent as its own platform when listing other apps. */
    public static final String PLATFORM_MANUFACTURER = "Amazon";

    // ---------------------------------------------------------------------------------------
    // Debug flags (all off in a release build; DEBUG and DEBUG_OPTIONS are set by a hidden tap).
    // ---------------------------------------------------------------------------------------

    public static boolean debug = false;
    public static boolean DEBUG = false;
    public static boolean DEBUG_OPTIONS = false;
    public static boolean DEBUG_SERVER = false;
    public static boolean debugMode = false;
    /** Logs image sizes and decoding. */
    public static boolean debugImages = false;
    /** Logs memory use while rendering. */
    public static boolean memoryDebug = false;
    /** Splits log messages longer than 4000 characters. */
    public static boolean chunkLongLogs = false;
    /** Shows a toast with the effect id on a tap. */
    public static boolean showEffidToast = false;
    /** Shows server errors in a dialog. */
    public static boolean showErrors = false;
    /** Forces the rating dialog on each launch. */
    public static boolean forceRateDialog = false;
    /** Forces the news counter on the drawer. */
    public static boolean forceNewsCount = false;
    /** Watches destroyed fragments for leaks. */
    public static boolean WATCH_LEAKS = false;
    /** Rejects null URLs before loading images. */
    public static boolean validateUrls = true;

    // ---------------------------------------------------------------------------------------
    // Server selection (ServerDialog). The hosts themselves live in ServerConfig.
    // ---------------------------------------------------------------------------------------

    /** Talks to a local development server; stays false. */
    public static boolean useLocalServer = false;
    /** Whether a server was already chosen in ServerDialog. */
    public static boolean hasServer = false;
    /** Names of the render servers offered by ServerDialog; the first is the default. */
    public static String[] serverNames = {"default", "secondary"};
    /** Name of the render server chosen in ServerDialog. */
    public static String selectedServer = serverNames[0];

    // ---------------------------------------------------------------------------------------
    // Server URLs: paths here, made absolute with the configured host by ServerConfig.loadUrls/loadPaths.
    // ---------------------------------------------------------------------------------------

    /** Category counts, followed by the app name. */
    public static String COUNTS_URL = "/json/counts/";
    /** Other apps list, followed by the app key and query parameters. */
    public static String OTHER_APPS_URL = "/json/other_apps?app=";
    /** Effect query used for web links (query + effid + "?lang="). */
    public static String OTHER_APPS_THUMB = "/json/effect/";
    /** Effect query of the app's category. */
    public static String categoryName = "/json/effect/";
    /** Effect query used to refresh favourites. */
    public static String FAVORITES_URL = "/json/effect/";
    /** Effect query used when a favourite is added from the main screen. */
    public static String favoriteSource = "/json/effect/";
    /** Effect query used when a favourite is added from a profile. */
    public static String appType = "/json/effect/";
    /** Offline effect queries; these get "&offline=true". */
    public static String offlineQueryUrl = "/json/offline_effect/";
    public static String offlineAltQueryUrl = "/json/offline_effect_alt/";

    // ---------------------------------------------------------------------------------------
    // Store links and sister apps.
    // ---------------------------------------------------------------------------------------

    public static final String STORE_NAME = "Google Play";
    /** Store page prefix, followed by a package name. */
    public static final String MARKET_URL = "market://details?id=";
    public static final String marketPrefix = MARKET_URL;
    public static final String marketUrlPrefix = MARKET_URL;
    /** Store page of the full version. */
    public static final String marketUrl = MARKET_URL + "io.zentevan.painnt.full";
    public static final String URL_PHOTOMONTAGER = "http://www.app.example/photomontager";
    public static final String URL_SUPERPHOTO = "http://www.app.example/superphoto";
    public static final String URL_PHOTOFACER = "http://www.app.example/photofacer";
    public static final String URL_SUPERBANNER = "http://www.app.example/superbanner";
    public static final String URL_PIXANIMATOR = "http://www.app.example/pixanimator";
    public static final String URL_PAINTLE = "http://www.app.example/paintle";
    public static final String URL_PIXSLIDER = "http://www.app.example/pixslider";
    public static final String URL_PAINNT = "http://www.app.example/painnt";

    // ---------------------------------------------------------------------------------------
    // Analytics.
    // ---------------------------------------------------------------------------------------

    /** Turned off by AnalyticsUtils.initAnalytics when no tracker can be made. */
    public static boolean googleAnalyticsEnabled = true;
    public static boolean facebookAnalyticsEnabled = true;

    // ---------------------------------------------------------------------------------------
    // Application setup.
    // ---------------------------------------------------------------------------------------

    /** MLApplication installs the leak watcher (LeakCanary) and hands it out. */
    public static boolean leakCanaryEnabled = false;
    /** ComponentsApplication keeps a leak watcher (getRefWatcher), used when WATCH_LEAKS is set. */
    public static boolean refWatcherEnabled = false;
    /** Keeps the render cache on external storage. */
    public static boolean useExternalCache = false;

    // ---------------------------------------------------------------------------------------
    // Rendering and effects.
    // ---------------------------------------------------------------------------------------

    /** Tile size in pixels; -1 until MemoryUtils.loadTileSize sets it. */
    public static int tileSize = -1;
    /** Highest effect CV version this build can run. */
    public static int cvVersion = 3;
    /** Skips the CV version check. */
    public static boolean ignoreCvVersion = false;
    /** Highest trained model version this build can load. */
    public static int MAX_TRAINED_VERSION = 4;
    /** Model path chosen in TestActivity. */
    public static String selectedModelPath = "";
    /** Lua script set used by NNManager and Ipvm. */
    public static boolean usePrimaryLua = true;
    public static boolean useSecondaryLua = false;
    public static boolean useAlternateLua = false;
}
