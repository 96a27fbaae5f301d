/*
 * Extends OfflineEffect with three fields that Gson fills from the train_version, script_lua_pre
 * and script_lua_post JSON keys.
 */
package io.zentevan.painnt;

import com.google.gson.annotations.SerializedName;

import io.zentevan.taskmanager.OfflineEffect;

import java.util.Map;

/**
 * Offline effect data with the additional pre and post Lua scripts, decoded with Gson.
 */

public class OfflineEffectPnnt extends OfflineEffect {

    /**
     * The constructor doesn't set it, so it only gets a value when Gson decodes train_version.
     */
    @SuppressWarnings("unused")
    @SerializedName("train_version")
    public int trainVersion;

    /**
     * Final, yet Gson can still assign it while decoding because it sets fields by reflection.
     */
    @SuppressWarnings("unused")
    @SerializedName("script_lua_pre")
    final public String script_lua_pre;
    @SuppressWarnings("unused")
    @SerializedName("script_lua_post")
    final public String script_lua_post;

    /**
     * Passes the shared effect data to OfflineEffect unchanged and stores only the two extra
     * scripts.
     */
    public OfflineEffectPnnt(String cv_ver, String lua_ver, String[] output_resolutions,
                             Map<String, String> resources, Map<String, String> resources_ssd,
                             Map<String, String> resources_sd, Map<String, String> resources_md,
                             Map<String, String> resources_hd, O_estimation o_estimation, Map<String, Source> sources,
                             String destinations, String script_lua, Group[] groups, Param[] params,
                             String script_lua_pre, String script_lua_post) {
        super(cv_ver, lua_ver, output_resolutions, resources, resources_ssd, resources_sd, resources_md, resources_hd,
                o_estimation, sources, destinations, script_lua, groups, params);
        this.script_lua_pre = script_lua_pre;
        this.script_lua_post = script_lua_post;
    }

}
