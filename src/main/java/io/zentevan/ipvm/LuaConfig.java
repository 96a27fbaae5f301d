package io.zentevan.ipvm;

import android.content.Context;

import com.obvotra.components.utils.AppUtils;

import java.io.File;

/**
 * The ml.lua files the engines load (the script library every effect script calls into), with
 * their versions. Ipvm and NNManager pick one of the three by AppConfig:
 * primary: files/ml.lua, installed from the apk or downloaded (LuaUtils, IpvmHelper); its version
 * is kept in the preference pref_current_mllua_version;
 * secondary: files/ml.lua_debug, the live script fetched for debugging;
 * default: files/ml.lua_asset, the copy shipped in the apk.
 * The version of the secondary and default files is read from their "-- version N" line.
 */
public class LuaConfig {

    private LuaConfig() {
    }

    public static String getPrimaryLuaPath(Context context) {
        return pathOf(AppUtils.getLuaFile(context));
    }

    /**
     * 0 when no ml.lua is installed.
     */
    public static int getPrimaryLuaVersion(Context context) {
        return LuaUtils.getLuaVersion(context);
    }

    public static String getSecondaryLuaPath(Context context) {
        return pathOf(AppUtils.getLuaDebugFile(context));
    }

    public static int getSecondaryLuaVersion(Context context) {
        return LuaUtils.getLuaDebugVersion(context);
    }

    public static String getDefaultLuaPath(Context context) {
        return pathOf(AppUtils.getLuaAssetFile(context));
    }

    public static int getDefaultLuaVersion(Context context) {
        return LuaUtils.readLuaVersion(AppUtils.getLuaAssetFile(context));
    }

    /**
     * "" without a context.
     */
    private static String pathOf(File file) {
        return file != null ? file.getAbsolutePath() : "";
    }
}
