/*
 * Turns an effect JSON string into an OfflineEffect with Gson and delivers it to a ParseCallback
 * on the activity's UI thread. parse reads field names exactly as they appear and uses a custom
 * deserializer for each OfflineEffect.Param. It then asks handleOnline whether the result can run
 * offline; if not, the callback receives null instead. parseAsync runs the same steps on a new
 * thread. The callback is invoked only when an activity is supplied.
 */
package io.zentevan.taskmanager;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.obvotra.components.utils.AppUtils;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * Parser for Lua offline effects
 */
public class OfflineEffectParser {

    private static final String CLASS = "OfflineParser";

    /**
     * Get the effect class
     *
     * @return effect class
     */
    public Class<? extends OfflineEffect> getEffectClass() {
        // parse deserializes into whatever class this method returns, so a subclass can override
        // it to parse into a subclass of OfflineEffect.
        return OfflineEffect.class;
    }

    public void parseAsync(final Activity activity, final String jsonString, final ParseCallback callback) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                // The JSON work runs on this thread, while parse still posts its result to the UI
                // thread.
                parse(activity, jsonString, callback);
            }
        })).start();
    }

    public void parse(final Activity activity, final String jsonString, final ParseCallback callback) {
        AppUtils.logDebug(CLASS, "json string " + jsonString);

        final GsonBuilder gsonBuilder = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.IDENTITY);

        // Params go through ParamDeserializer; all other fields use Gson's default reflection.
        gsonBuilder.registerTypeAdapter(OfflineEffect.Param.class, new ParamDeserializer());

        final Gson gson = gsonBuilder.create();

        OfflineEffect parsedEffect = null;
        try {
            // A malformed string leaves parsedEffect null, and the fallback check then treats that
            // null as needing the online path.
            parsedEffect = gson.fromJson(jsonString, getEffectClass());
        } catch (JsonParseException e) {
            AppUtils.logError(CLASS, "JsonParseException: " + e);
        }
        final OfflineEffect offlineEffect = parsedEffect;

        if (offlineEffect != null) {
            AppUtils.logDebug(CLASS, "oe.lua_ver:" + offlineEffect.lua_ver);
            AppUtils.logDebug(CLASS, "oe.cv_ver:" + offlineEffect.cv_ver);
            AppUtils.logDebug(CLASS, "oe.script_lua:" + offlineEffect.script_lua);
        }
        // When handleOnline has already posted null to the callback, parsing stops here so the
        // callback is not called twice.
        if (handleOnline(activity, offlineEffect, callback)) {
            return;
        }

        try {
            // Pretty printing is only for the debug log. The OutOfMemoryError catch keeps a very
            // large effect from stopping the delivery below.
            final Gson niceGson = new GsonBuilder()
                    .setPrettyPrinting()
                    .create();
            final String nice_json = niceGson.toJson(offlineEffect, OfflineEffect.class);


            AppUtils.logDebug(CLASS, "offline effect " + offlineEffect);
            AppUtils.logDebug(CLASS, "deserialized " + nice_json);

        } catch (OutOfMemoryError error) { //Ignore this. It's only for logging.
            AppUtils.printStackTrace(error);
        }

        // Without an activity there is no UI thread to post to, so the parsed effect is not
        // delivered.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onParsed(offlineEffect);
                }
            });
        }

    }

    protected boolean handleOnline(final Activity activity, final OfflineEffect offlineEffect, final ParseCallback callback) {
        // Returns true only when a fallback is needed and an activity exists to post the null
        // result to. With no activity it returns false, and parse carries on.
        if (needsOnlineFallback(activity, offlineEffect)) {
            AppUtils.logDebug(CLASS, "specificSetup Online");
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            callback.onParsed(null);
                        } catch (IllegalArgumentException e) {
                            AppUtils.logError(CLASS, "IllegalArgumentException: " + e);
                        }
                    }
                });
                return true;
            }
        }

        return false;
    }

    private boolean needsOnlineFallback(Context context, OfflineEffect offlineEffect) {
        boolean fallback = false;
        // Falls back when parsing failed or when either version string is null or empty. For
        // example, lua_ver "1" with an empty cv_ver falls back.
        if (offlineEffect == null || (offlineEffect.lua_ver == null || offlineEffect.lua_ver.equals(""))
                || (offlineEffect.cv_ver == null || offlineEffect.cv_ver.equals(""))) {
            fallback = true;
        } else {
            // Only for apps whose package name starts with this prefix does an effect without a
            // Lua script also fall back.
            if (context != null && context.getPackageName().startsWith("com.superphoto") &&
                    (offlineEffect.script_lua == null || offlineEffect.script_lua.equals(""))) {
                fallback = true;
            }
        }
        return fallback;
    }

    private class ParamDeserializer implements JsonDeserializer<OfflineEffect.Param> {

        @Override
        public OfflineEffect.Param deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return parseParam(json, typeOfT, context);
        }

        public OfflineEffect.Param parseParam(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // The "type" value is read directly and decides which form of range is built. cv_ver
            // is optional and stays null when the key is absent.
            final JsonObject param = json.getAsJsonObject();
            final String type = param.get("type").getAsString();
            final JsonElement cv_ver_je = param.get("cv_ver");
            Log.d(CLASS, "deserialize: cv_ver " + param.get("cv_ver"));
            String cv_ver = null;
            if (cv_ver_je != null) {
                cv_ver = cv_ver_je.getAsString();
            }
            Log.d(CLASS, "deserialize: cv_ver parsed " + cv_ver);
            // The remaining fields go back through the Gson context, so absent keys come back as
            // null.
            final String paramId = context.deserialize(param.get("paramId"), String.class);
            final String name = context.deserialize(param.get("name"), String.class);
            final String description = context.deserialize(param.get("description"), String.class);
            final Type mapStrings = new TypeToken<Map<String, String>>() {
            }.getType();
            final Map<String, String> values = context.deserialize(param.get("values"), mapStrings);
            final String display = context.deserialize(param.get("display"), String.class);
            final String gesture = context.deserialize(param.get("gesture"), String.class);
            OfflineEffect.Param paramObj;
            // For type "enum" the range is read as a RangeEnum. Any other type that has a range
            // reads it as a Range. With no range at all, a Range of five empty strings is used so
            // the param still gets one.
            if (type.equals("enum")) {
                AppUtils.logDebug(CLASS, "parsing range enum " + param.get("range"));
                final OfflineEffect.Param.RangeEnum rangeEnum = context.deserialize(param.get("range"), OfflineEffect.Param.RangeEnum.class);
                AppUtils.logDebug(CLASS, "rangeenum " + rangeEnum.toString());
                paramObj = new OfflineEffect.Param(paramId, name, type, cv_ver, description, values, display, gesture, rangeEnum, false);
            } else if (param.get("range") != null) {
                AppUtils.logDebug(CLASS, "parsing range " + param.get("range"));
                final OfflineEffect.Param.Range range = context.deserialize(param.get("range"), OfflineEffect.Param.Range.class);
                AppUtils.logDebug(CLASS, "range " + range.toString());
                paramObj = new OfflineEffect.Param(paramId, name, type, cv_ver, description, values, display, gesture, range, false);
            } else {
                paramObj = new OfflineEffect.Param(paramId, name, type, cv_ver, description, values, display, gesture, new OfflineEffect.Param.Range("", "", "", "", ""), false);
            }
            return paramObj;
        }

    }
}
