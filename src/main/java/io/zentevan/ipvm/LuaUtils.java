package io.zentevan.ipvm;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.annotation.WorkerThread;

import com.obvotra.components.files.FileSaveUtils;
import com.obvotra.components.network.HttpUtils;
import com.obvotra.components.network.ServerConfig;
import com.obvotra.components.utils.AppUtils;
import com.obvotra.components.utils.MenuUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Versions of the installed ml.lua files, and their update: an effect names the ml.lua version it
 * needs (lua_ver), and ensureLuaVersion installs a newer one from the apk or the server when the
 * installed one is older. A file states its version in a "-- version N" line near its top.
 */
public class LuaUtils {

    private static final String TAG = "LuaUtils";

    /**
     * The preference MenuUtils.saveLuaVersion writes.
     */
    private static final String PREF_LUA_VERSION = "pref_current_mllua_version";

    private static final Pattern VERSION_LINE = Pattern.compile("^--\\s*version\\s*[:=]?\\s*(\\d+)",
            Pattern.CASE_INSENSITIVE);

    private LuaUtils() {
    }

    /**
     * Server address of the current ml.lua.
     */
    static String getLuaUrl(Context context) {
        return ServerConfig.getCdnHost(context) + "/cdn/lua/ml.lua";
    }

    /**
     * Server address of the live script used for debugging.
     */
    static String getLuaDebugUrl(Context context) {
        return ServerConfig.getCdnHost(context) + "/cdn/lua/ml_debug.lua";
    }

    /**
     * Version of the installed files/ml.lua, 0 when there is none.
     */
    public static int getLuaVersion(Context context) {
        File lua = AppUtils.getLuaFile(context);
        if (lua == null || !lua.exists() || lua.length() <= 0) {
            return 0;
        }
        int version = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .getInt(PREF_LUA_VERSION, 0);
        return version > 0 ? version : readLuaVersion(lua);
    }

    /**
     * Version of the debug script files/ml.lua_debug, 0 when there is none.
     */
    public static int getLuaDebugVersion(Context context) {
        return readLuaVersion(AppUtils.getLuaDebugFile(context));
    }

    /**
     * Makes sure the installed ml.lua has at least the needed version: the apk's copy is tried
     * first, then the server's. Blocks while downloading.
     *
     * @return true when the installed version is now high enough
     */
    @WorkerThread
    public static boolean ensureLuaVersion(Context context, int version_needed) {
        if (context == null) {
            return false;
        }
        if (getLuaVersion(context) >= version_needed) {
            return true;
        }
        IpvmHelper.updateFromAssets(context);
        if (getLuaVersion(context) >= version_needed) {
            return true;
        }
        File download = new File(context.getCacheDir(), "ml.lua.download");
        if (HttpUtils.downloadFile(getLuaUrl(context), download.getAbsolutePath(), false)
                && readLuaVersion(download) >= version_needed) {
            installLua(context, download);
        } else {
            AppUtils.logError(TAG, "No ml.lua of version " + version_needed + " on the server");
        }
        download.delete();
        return getLuaVersion(context) >= version_needed;
    }

    /**
     * Fetches the debug script when none is there yet.
     */
    @WorkerThread
    public static void ensureLuaDebug(Context context) {
        if (context != null && getLuaDebugVersion(context) == 0) {
            File debug_lua = AppUtils.getLuaDebugFile(context);
            boolean ok = HttpUtils.downloadFile(getLuaDebugUrl(context), debug_lua.getAbsolutePath(), false);
            AppUtils.logDebug(TAG, "Debug ml.lua downloaded " + ok + " version " + getLuaDebugVersion(context));
        }
    }

    /**
     * Installs a script as files/ml.lua when the engine accepts it, keeping the previous one as
     * files/ml.lua.bcp, and records its version.
     *
     * @return false when the script was refused or could not be copied
     */
    @WorkerThread
    static boolean installLua(Context context, File candidate) {
        if (!Ipvm.validateLua(candidate.getAbsolutePath())) {
            AppUtils.logError(TAG, "Refused ml.lua " + candidate);
            return false;
        }
        File lua = AppUtils.getLuaFile(context);
        try {
            if (lua.exists() && lua.length() > 0) {
                FileSaveUtils.copyFile(lua, AppUtils.getLuaBcpFile(context));
            }
            FileSaveUtils.copyFile(candidate, lua);
        } catch (IOException e) {
            AppUtils.logErrorWithThrowable(TAG, "Error installing ml.lua", e);
            return false;
        }
        int version = readLuaVersion(lua);
        MenuUtils.saveLuaVersion(context, version);
        AppUtils.logDebug(TAG, "Installed ml.lua version " + version);
        return true;
    }

    /**
     * Reads the "-- version N" line among the first lines of a script.
     *
     * @return the version, 0 for a missing file or one without a version line
     */
    public static int readLuaVersion(File lua) {
        if (lua == null || !lua.exists()) {
            return 0;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(lua))) {
            String line;
            int count = 0;
            while ((line = reader.readLine()) != null && count++ < 20) {
                Matcher m = VERSION_LINE.matcher(line.trim());
                if (m.find()) {
                    return Integer.parseInt(m.group(1));
                }
            }
        } catch (IOException | NumberFormatException e) {
            AppUtils.logError(TAG, "Error reading version of " + lua + ": " + e);
        }
        return 0;
    }
}
