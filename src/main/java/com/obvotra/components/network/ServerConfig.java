package com.obvotra.components.network;

import android.content.Context;
import android.content.SharedPreferences;

import com.obvotra.components.R;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Server settings kept in SharedPreferences. Each host has its own key; a host that is not
 * stored follows the main server (KEY_SERVER), whose default is the string resource
 * server_url_default. Storing KEY_SERVER therefore points every host at one server.
 * The same preferences keep the other server-related values (e.g. "country_code_pref").
 */
public class ServerConfig {

    public static final String PREFS_NAME = "server_config";

    /** Main server: JSON lists, search, news, tutorials and CDN files unless set apart. */
    public static final String KEY_SERVER = "server_url";
    /** Community API host. */
    public static final String KEY_API_HOST = "api_host";
    /** JSON host (frames, counts, other apps, effect queries). */
    public static final String KEY_JSON_HOST = "json_host";
    /** CDN host (previews, frame pieces, effect resources). */
    public static final String KEY_CDN_HOST = "cdn_host";
    /** Notification registration host. */
    public static final String KEY_NOTIFICATION_HOST = "notification_host";
    /** Timeout of isServerAvailable, in milliseconds. */
    public static final String KEY_CHECK_TIMEOUT = "check_timeout_ms";

    private static final String[] HOST_KEYS = {KEY_SERVER, KEY_API_HOST, KEY_JSON_HOST,
            KEY_CDN_HOST, KEY_NOTIFICATION_HOST};

    private static final int DEFAULT_CHECK_TIMEOUT = 10000;

    /** Hosts read from the preferences, by key; cleared when a host is stored. */
    private static final Map<String, String> hosts = new HashMap<>();

    private static volatile int checkTimeout = DEFAULT_CHECK_TIMEOUT;

    private ServerConfig() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    ///////////////////////////// Preferences /////////////////////////////

    /**
     * Stored value of key, or "" when there is none or context is null.
     */
    public static String getString(Context context, String key) {
        if (context == null || key == null) {
            return "";
        }
        return prefs(context).getString(key, "");
    }

    /**
     * Same as getString.
     */
    public static String getPref(Context context, String key) {
        return getString(context, key);
    }

    /**
     * Stores value under key. Storing a host makes every URL built from it follow at once.
     */
    public static void putString(Context context, String key, String value) {
        if (context == null || key == null) {
            return;
        }
        prefs(context).edit().putString(key, value).commit();
        if (isHostKey(key)) {
            loadHosts(context);
            loadUrls(context);
            loadPaths(context);
        }
    }

    private static boolean isHostKey(String key) {
        for (String hostKey : HOST_KEYS) {
            if (hostKey.equals(key)) {
                return true;
            }
        }
        return false;
    }

    ///////////////////////////// Hosts /////////////////////////////

    /**
     * Host stored under key without a trailing '/', else the main server.
     */
    private static String getHost(Context context, String key) {
        synchronized (hosts) {
            String host = hosts.get(key);
            if (host == null) {
                host = readHost(context, key);
                hosts.put(key, host);
            }
            return host;
        }
    }

    private static String readHost(Context context, String key) {
        String host = getString(context, key);
        if (host.equals("") && !key.equals(KEY_SERVER)) {
            host = getString(context, KEY_SERVER);
        }
        if (host.equals("")) {
            host = context.getString(R.string.server_url_default);
        }
        while (host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        return host;
    }

    public static String getServerUrl(Context context) {
        return getHost(context, KEY_SERVER);
    }

    public static String getApiHost(Context context) {
        return getHost(context, KEY_API_HOST);
    }

    public static String getJsonHost(Context context) {
        return getHost(context, KEY_JSON_HOST);
    }

    public static String getCdnHost(Context context) {
        return getHost(context, KEY_CDN_HOST);
    }

    /**
     * Same as getCdnHost.
     */
    public static String getCdnUrl(Context context) {
        return getCdnHost(context);
    }

    /**
     * Same as getCdnHost.
     */
    public static String getCdnServer(Context context) {
        return getCdnHost(context);
    }

    /**
     * Notification host, or null when it is not an http(s) address.
     */
    public static String getNotificationServer(Context context) {
        if (context == null) {
            return null;
        }
        String host = getHost(context, KEY_NOTIFICATION_HOST);
        if (!host.startsWith("http://") && !host.startsWith("https://")) {
            return null;
        }
        return host;
    }

    ///////////////////////////// Loading /////////////////////////////

    /**
     * Reads every group of settings again.
     */
    public static void refreshServerConfig(Context context) {
        if (context == null) {
            return;
        }
        loadHosts(context);
        loadUrls(context);
        loadPaths(context);
        loadFlags(context);
        loadTimeouts(context);
        loadCountries(context);
    }

    /**
     * Reads the hosts from the preferences again.
     */
    public static void loadHosts(Context context) {
        synchronized (hosts) {
            hosts.clear();
            for (String key : HOST_KEYS) {
                hosts.put(key, readHost(context, key));
            }
        }
        AppUtils.logDebug("ServerConfig", "hosts " + hosts);
    }

    /**
     * Builds the server list URLs of AppConfig on the JSON host.
     */
    public static void loadUrls(Context context) {
        String json = getJsonHost(context);
        AppConfig.COUNTS_URL = json + "/json/counts/";
        AppConfig.OTHER_APPS_URL = json + "/json/other_apps?app=";
    }

    /**
     * Builds the effect query URLs of AppConfig (query + effid + "?lang=") on the JSON host.
     */
    public static void loadPaths(Context context) {
        String json = getJsonHost(context);
        AppConfig.OTHER_APPS_THUMB = json + "/json/effect/";
        AppConfig.categoryName = json + "/json/effect/";
        AppConfig.FAVORITES_URL = json + "/json/effect/";
        AppConfig.favoriteSource = json + "/json/effect/";
        AppConfig.appType = json + "/json/effect/";
        AppConfig.offlineQueryUrl = json + "/json/offline_effect/";
        AppConfig.offlineAltQueryUrl = json + "/json/offline_effect_alt/";
    }

    /**
     * Marks a server as chosen when the main server has been stored.
     */
    public static void loadFlags(Context context) {
        if (!getString(context, KEY_SERVER).equals("")) {
            AppConfig.hasServer = true;
        }
    }

    /**
     * Reads the timeout of isServerAvailable.
     */
    public static void loadTimeouts(Context context) {
        checkTimeout = AppUtils.parseIntOrDefault(getString(context, KEY_CHECK_TIMEOUT), DEFAULT_CHECK_TIMEOUT);
    }

    /**
     * Drops a stored country that is not a two-letter code, so that it is fetched again.
     */
    public static void loadCountries(Context context) {
        String country = getString(context, "country_code_pref");
        if (!country.equals("") && !country.matches("[A-Za-z]{2}")) {
            prefs(context).edit().remove("country_code_pref").commit();
        }
    }

    /**
     * Records the render server chosen in ServerDialog. custom is true for every server but the
     * default one.
     */
    public static void configure(String serverName, String role, boolean custom) {
        AppUtils.logDebug("ServerConfig", "configure " + role + " " + serverName + " custom " + custom);
        AppConfig.selectedServer = serverName;
        AppConfig.hasServer = true;
    }

    /**
     * Called when the device is no longer registered for notifications: the notification host
     * is read again on the next registration.
     */
    public static void onUnregistered(Context context) {
        synchronized (hosts) {
            hosts.remove(KEY_NOTIFICATION_HOST);
        }
    }

    ///////////////////////////// Checks /////////////////////////////

    /**
     * True when the main server answers with any status below 500. Runs on the network: never
     * call it from the UI thread.
     */
    public static boolean isServerAvailable(Context context) {
        if (context == null || !InternetUtils.isNetworkAvailable(context)) {
            return false;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(getServerUrl(context) + "/").openConnection();
            connection.setConnectTimeout(checkTimeout);
            connection.setReadTimeout(checkTimeout);
            connection.setRequestMethod("HEAD");
            int code = connection.getResponseCode();
            return code > 0 && code < 500;
        } catch (IOException | RuntimeException e) {
            AppUtils.logError("ServerConfig", "server not available: " + e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
