package io.zentevan.ipvm;

import android.content.Context;
import android.support.annotation.WorkerThread;

import com.obvotra.components.network.HttpUtils;
import com.obvotra.components.utils.AppUtils;

import io.zentevan.taskmanager.EffectTaskManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Start-up of the image engine, called by the main screen: an ml.lua in place before the first
 * effect, the apk's ml.lua installed when it is newer than the installed one, and (debug) the
 * server's current script.
 */
public class IpvmHelper {

    private static final String TAG = "IpvmHelper";

    /**
     * ml.lua as shipped in the apk's assets.
     */
    private static final String ASSET_LUA = "ml.lua";

    private IpvmHelper() {
    }

    /**
     * Makes sure an ml.lua is installed before any engine is set up: the previous one kept as
     * backup is restored, else the apk's copy is installed.
     */
    public static void initialize(Context context) {
        if (LuaUtils.getLuaVersion(context) > 0) {
            return;
        }
        File backup = AppUtils.getLuaBcpFile(context);
        if (backup != null && LuaUtils.readLuaVersion(backup) > 0 && LuaUtils.installLua(context, backup)) {
            AppUtils.logDebug(TAG, "Restored ml.lua from backup");
        } else {
            updateFromAssets(context);
        }
    }

    /**
     * Clears the engine's cached images and the results of earlier runs.
     */
    public static void prepare(Context context) {
        Ipvm.clearEffectCache();
        EffectTaskManager.clearCache(context);
    }

    /**
     * Copies the apk's ml.lua to files/ml.lua_asset and installs it when it is newer than the
     * installed ml.lua.
     */
    @WorkerThread
    public static void updateFromAssets(Context context) {
        File asset_copy = AppUtils.getLuaAssetFile(context);
        if (asset_copy == null) {
            return;
        }
        try (InputStream in = context.getAssets().open(ASSET_LUA);
             FileOutputStream out = new FileOutputStream(asset_copy)) {
            AppUtils.copyStream(in, out);
        } catch (IOException e) {
            AppUtils.logErrorWithThrowable(TAG, "Error copying ml.lua from assets", e);
            return;
        }
        int asset_version = LuaUtils.readLuaVersion(asset_copy);
        int installed_version = LuaUtils.getLuaVersion(context);
        AppUtils.logDebug(TAG, "ml.lua assets version " + asset_version + " installed " + installed_version);
        if (asset_version > installed_version) {
            LuaUtils.installLua(context, asset_copy);
        }
    }

    /**
     * Downloads the server's current ml.lua and installs it, whatever its version.
     *
     * @return true when it was downloaded and installed
     */
    @WorkerThread
    public static boolean downloadMlLuaOnline(Context context) {
        File download = new File(context.getCacheDir(), "ml.lua.download");
        boolean ok = HttpUtils.downloadFile(LuaUtils.getLuaUrl(context), download.getAbsolutePath(), false)
                && LuaUtils.installLua(context, download);
        download.delete();
        return ok;
    }
}
