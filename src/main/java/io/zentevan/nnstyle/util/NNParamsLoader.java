/*
 * Parses an effect's JSON text into NNParams on a new background thread and hands the result to
 * the callback on the activity's UI thread. The caller gets no return value: success shows only as
 * the callback firing, and failure shows only in the error log.
 */
package io.zentevan.nnstyle.util;

import android.app.Activity;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.obvotra.components.utils.AppUtils;

/**
 * Asynchronous json params loader.
 */

public class NNParamsLoader {

    /**
     * Parse the nn json on a background thread.
     * Callback on UI thread.
     */
    static public void parseParamsAsync(
            final Activity activity,
            final String jsonString,
            final NNParamsCallback callback) {

        new Thread(new Runnable() {
            public void run() {

                AppUtils.logDebug("NNParamsParser", "nn params json string " + jsonString);

                // IDENTITY naming uses Java field names unchanged as JSON keys wherever no
                // SerializedName is given, so Nn3.modelPath maps to the key modelPath.
                GsonBuilder gsonBuilder = new GsonBuilder()
                        .setFieldNamingPolicy(FieldNamingPolicy.IDENTITY);

                Gson gson = gsonBuilder.create();

                // An empty, null or malformed json string yields null. Then only an error is
                // logged and the callback never fires.
                NNParams parsed = null;
                try {
                    parsed = gson.fromJson(jsonString, NNParams.class);
                } catch (JsonParseException e) {
                    AppUtils.logError("NNParamsParser", "nn params json parse error: " + e.getMessage());
                }
                // Copied into a final local so the UI-thread Runnable below can capture it.
                final NNParams nn_params = parsed;
                if (nn_params == null) {
                    AppUtils.logError("NNParamsParser", "nn_params error!");
                } else {
                    // This pretty-printed copy serves only the debug log.
                    String nice_json = new GsonBuilder().setPrettyPrinting().create().toJson(nn_params, NNParams.class);

                    AppUtils.logDebug("NNParamsParser", "nn params " + nn_params);
                    AppUtils.logDebug("NNParamsParser", "nn deserialized " + nice_json);

                    // With a null activity the parsed params are dropped and the callback is never
                    // called.
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                callback.onParamsLoaded(nn_params);
                            }
                        });
                    }
                }
            }
        }).start();
    }
}
