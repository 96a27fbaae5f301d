/*
 * Loads one JSON effect description off the main thread and hands it to a subclass. loadEffect
 * calls onPrepare on the calling thread, downloads the URL through CachedDownloader, and takes the
 * first element of the response's "data" array. Back on the main thread, a result goes to
 * onEffectLoaded with the view passed in. Without a result, only a toast appears, and only when
 * there is no network.
 */
package com.obvotra.components.network;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.obvotra.components.R;
import com.obvotra.components.utils.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class EffectParser {

    Context context;

    // 1 day cache
    protected final static Long CACHE_DURATION = 1000L * 60L * 60L * 24L;

    public EffectParser(Context context){
        this.context = context;
    }

    public void loadEffect(String get_effect_url, final View clicked_view){
        onPrepare();
        new AsyncTask<String, Void, JSONObject>(){
            @Override
            protected JSONObject doInBackground(String... get_asset_urls) {
                JSONObject json_object = null;

                AppUtils.logDebug("effidParser", "url "+get_asset_urls[0]);
                // The download blocks this worker thread; CACHE_DURATION (1000*60*60*24 =
                // 86,400,000 ms) is passed as the second argument.
                CachedDownloader cachedDownloader = new CachedDownloader(context);
                String url_result = cachedDownloader.download(get_asset_urls[0],CACHE_DURATION);

                AppUtils.logDebug("effidParser", "json "+url_result);

                if (url_result != null && !url_result.equals("")) {
                    //get the data from response string
                    try {
                        JSONObject jsonObj = new JSONObject(url_result);
                        JSONArray jsonArray = jsonObj.getJSONArray("data");
                        // Only index 0 is used; a missing "data" key or an empty array throws
                        // JSONException, which is logged and leaves the result null.
                        json_object = jsonArray.getJSONObject(0);

                    } catch (JSONException e) {
                        AppUtils.printStackTrace(e);
                    }
                }

                return json_object;
            }
            @Override
            protected void onPostExecute(JSONObject asset) {
                super.onPostExecute(asset);
                // On a failure while the network is up, nothing is shown and onEffectLoaded is not
                // called.
                if (asset==null){
                    if (!InternetUtils.isNetworkAvailable(context)) {
                        Toast.makeText(context, R.string.ready2, Toast.LENGTH_LONG).show();
                    }
                } else {
                    onEffectLoaded(asset, clicked_view);
                }
            }
        }.execute(get_effect_url);
    }

    public abstract void onPrepare();

    public abstract void onEffectLoaded(JSONObject result, View clicked_view);
}
