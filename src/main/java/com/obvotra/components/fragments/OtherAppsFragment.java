/*
 * Shows a list of other apps, fetched as JSON from a URL built from the current app's package
 * name, screen width, manufacturer and language. onCreateView and onConfigurationChanged each
 * create an OtherAppsAdapter. Its constructor picks a row layout for the orientation and starts an
 * AsyncTask, which downloads with a one-day cache lifetime, keeps each entry that parseOtherApp
 * accepts, and swaps in the adapter's list on the UI thread. Tapping a row calls openMarket, which
 * requests the entry's stats URL on its own thread and opens its follow URL with a view intent.
 * onDestroy releases the adapter.
 */
package com.obvotra.components.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvotra.components.R;
import com.obvotra.components.effects.BaseEffect;
import com.obvotra.components.images.GlideHelper;
import com.obvotra.components.network.CachedDownloader;
import com.obvotra.components.network.HttpUtils;
import com.obvotra.components.utils.AnalyticsUtils;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment showing other apps
 */
public class OtherAppsFragment extends BaseFragment {
	
    /**
     * Log tag for the debug lines in this file.
     */
    private static final String TAG="OTHERAPPS";

    private ListView listView;

    /**
     * Replaced by a fresh adapter on each configuration change, and each one starts its own
     * download task. onDestroy releases whichever adapter is held here at that time.
     */
    private OtherAppsAdapter adapter;

    public static OtherAppsFragment newInstance() {
        return new OtherAppsFragment();
    }

    @Override
    public void onDestroy() {
        // super runs first, so BaseFragment hands this fragment to the leak watcher before the
        // adapter and list view are let go.
        super.onDestroy();

        if (adapter!=null){
            adapter.release();
        }
        listView = null;
    }

    @Override
    public void onConfigurationChanged(Configuration conf) {
        super.onConfigurationChanged(conf);

        AppUtils.logDebug(TAG, "onCONFIG " + conf.orientation);

        // A new adapter is needed because the row layout is chosen only in the adapter's
        // constructor, from the orientation. Building it also starts another load task for the
        // same URL.
        adapter = new OtherAppsAdapter(getActivity(),conf.orientation);

        listView.setAdapter(adapter);
        listView.invalidate();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's XML layout params are not resolved against
        // the container.
        View rootView = inflater.inflate(R.layout.otherapps_fragment,null);

        AppUtils.logDebug(TAG, "onCRATEVIEW");

        // Passing true makes both child animations share the set's interpolator. Each row fades in
        // over 250 ms while sliding over 200 ms from one full row height above its place.
        AnimationSet set = new AnimationSet(true);

        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(250);
        set.addAnimation(animation);
		
        animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f
        );
        animation.setDuration(200);
        set.addAnimation(animation);

        // The 0.5 delay starts each row's animation half the animation's duration after the
        // previous row's, so the rows cascade in one after another.
        LayoutAnimationController controller =
                new LayoutAnimationController(set, 0.5f);

        listView = (ListView) rootView.findViewById(R.id.list_otherapps);

        adapter = new OtherAppsAdapter(getActivity(),getResources().getConfiguration().orientation);

        listView.setAdapter(adapter);
        listView.setLayoutAnimation(controller);
        // A zero divider height removes the gap between rows.
        listView.setDividerHeight(0);
        listView.setSmoothScrollbarEnabled(true);


        return rootView;
    }

    /**
     * The adapter for the list of other apps
     * Also generates the views for each item in list
     */
    private static class OtherAppsAdapter extends BaseAdapter {

        /**
         * Chosen once in the constructor. getView compares it with a recycled row's root id to
         * decide whether that row can be reused.
         */
        private int layoutRes;

        private LayoutInflater inflater;

        /**
         * Held weakly so a pending load task does not keep the activity alive. release clears it
         * and then drops it.
         */
        private WeakReference<Activity> activityRef;

        /**
         * Last segment of the package_name string, so "com.example.foo" becomes "foo".
         * loadPackageName sets it.
         */
        private String packageName;

        /**
         * Starts empty, so getCount returns 0 until the load task delivers. The task then replaces
         * the whole list instead of adding to it.
         */
        List<OtherApp> otherApps = new LinkedList<>();

        private class OtherAppsLoadTask extends AsyncTask<String, Integer, List<OtherApp>> {
            @Override
            protected List<OtherApp> doInBackground(String... layoutParams) {
                return fetchOtherApps(layoutParams);
            }

            /**
             * Runs on the UI thread after the download, so the list swap and the notify call
             * happen on the thread that owns the ListView.
             */
            protected void onPostExecute(List<OtherApp> otherapps) {
                onAppsLoaded(otherapps);
            }

            protected void onProgressUpdate(Integer... progress) {
                onProgressPublished(progress);
            }

            /**
             * Downloads the list of other apps (cached for a day)
             * and parses it, skipping the current app
             *
             * @param mParams the params, the first one is the url
             */
            protected List<OtherApp> fetchOtherApps(String... mParams) {
                // Returned empty when the activity is gone, when the download gives null or an
                // empty string, or when the top-level JSON fails to parse. The list then shows no
                // rows.
                List<OtherApp> otherapps = new LinkedList<>();

                // Cache lifetime in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000, which is one
                // day.
                Long ttl = 86400000L;


                // The field is copied to a local so its value stays fixed even if release nulls
                // the field meanwhile. A collected activity skips the download entirely.
                WeakReference<Activity> ref = activityRef;
                Activity activity = ref != null ? ref.get() : null;
                if (activity != null) {

                    CachedDownloader cd = new CachedDownloader(activity);

                    String response = cd.download(mParams[0],ttl);

                    if (response != null && !response.equals("")) {
                        try {
                            AppUtils.logDebug("OtherApps", "beggining parsing");
                            JSONObject json = AppUtils.parseJsonStrict(response);
                            // Expects an object with a "data" array. A missing key throws
                            // JSONException, which the outer handler catches, and the list stays
                            // empty.
                            JSONArray theapps = json.getJSONArray("data");

                            for (int i = 0; i < theapps.length();i++){
                                // Thanks to the inner try, a malformed entry is logged and skipped
                                // while the remaining entries still load.
                                try{
                                    JSONObject app = theapps.getJSONObject(i);

                                    // parseOtherApp returns null for the current app and for an
                                    // entry that lacks a required field, and such entries are left
                                    // out.
                                    OtherApp otherApp = parseOtherApp(activity, app);
                                    if (otherApp!=null){
                                        otherapps.add(otherApp);
                                    }
                                }catch(JSONException ee){
                                    AppUtils.logError("json", "JSON ERROR");
                                    AppUtils.printStackTrace(ee);
                                }
                            }

                        } catch (JSONException e) {
                            AppUtils.logError("OtherApps", "JSONException");
                            AppUtils.printStackTrace(e);
                        }
                    }
                }

                return otherapps;
            }

            /**
             * While task is in progress
             *
             * @param progress progress of task
             */
            protected void onProgressPublished(Integer... progress) {

            }

            /**
             * When task is finished
             *
             * @param otherapps result of task
             */
            protected void onAppsLoaded(List<OtherApp> otherapps) {

                // Replaces the whole list, so whichever task finishes last decides what the
                // adapter shows.
                OtherAppsAdapter.this.otherApps = otherapps;

                notifyDataSetChanged();
            }
        }

        /**
         * Building the adapter starts the network load at once, so every construction sends its
         * own request.
         */
        public OtherAppsAdapter(Activity activity, int orientation) {
            this.activityRef = new WeakReference<>(activity);
            inflater = LayoutInflater.from(activity);
            // The landscape row layout is used only on tablets held in landscape. Phones keep the
            // normal row in both orientations.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE && AppUtils.isTablet(activity)) {
                layoutRes = R.layout.cat_other_app_land;
            } else {
                layoutRes = R.layout.cat_other_app;
            }
            loadPackageName(activity);

            String url = buildAppsUrl(activity);

            OtherAppsLoadTask otherAppsLoadTask = new OtherAppsLoadTask();

            otherAppsLoadTask.execute(url);
        }

        private void release(){
            activityRef.clear();
            otherApps.clear();

            activityRef = null;
            otherApps = null;
            inflater = null;
        }

        private void loadPackageName(Context context){
            packageName = context.getString(R.string.package_name);
            // Keeps the text after the last dot. With no dot, lastIndexOf gives -1, the substring
            // starts at 0, and the whole string is kept.
            packageName = packageName.substring(packageName.lastIndexOf('.') + 1);
        }

        @Override
        public int getCount() {
            return otherApps.size();
        }
        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the OtherApp. The click handler reads otherApps
            // directly instead.
            return position;
        }
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Generates the views for each item in the list.
         * Checks if there's a view to reuse
         * Sets the name, the description and the thumbnail
         * of the app
         *
         * @param list_position position in the list
         * @param view view for the element list_position
         * @param parent the parent view of view
         * @return the item view
         */
        @Override
        public View getView(final int list_position, View view, ViewGroup parent) {
            // The check below ties root id cat_normal to the normal layout and cat_land to the
            // landscape one. A recycled row with any other root id is reused as it is.
            OtherAppsViewHolder holder;
            //if there is no view to reuse or it has the other orientation's layout
            if (view == null||(view.getId() == R.id.cat_normal && layoutRes == R.layout.cat_other_app_land)||
                    (view.getId() == R.id.cat_land && layoutRes == R.layout.cat_other_app))
            {
                //get the view from XML and inflate
                AppUtils.logDebug(TAG, "INFLATE");

                // Inflating against parent without attaching gives the row the list's layout
                // params and leaves adding it to the ListView.
                view = inflater.inflate(layoutRes, parent, false);
                holder = new OtherAppsViewHolder();

                holder.nameView = (TextView) view.findViewById(R.id.appnameOtherApps);
                holder.imageView = (ImageView) view.findViewById(R.id.imageOtherApps);
                holder.descriptionView = (TextView) view.findViewById(R.id.descriptionOtherApps);
                view.setTag(holder);

            } else {
                //otherwise get the existing view and reuse
                holder = (OtherAppsViewHolder) view.getTag();
            }

            //get the associated app
            OtherApp app = otherApps.get(list_position);

            holder.nameView.setText(app.title);

            holder.descriptionView.setText(app.description);

            // Read on every bind, because the adapter holds the activity only weakly.
            Activity activity = activityRef.get();
            GlideHelper.loadThumbForContext(activity, app.thumbnailUrl, holder.imageView, R.drawable.no_thumb);
            // A new listener is set on every bind, so a recycled row opens the app at its current
            // position, not the one it was first built for.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMarket(activityRef.get(), otherApps.get(list_position));
                }
            });

            return view;
        }

        class OtherAppsViewHolder{
            TextView nameView;
            ImageView imageView;
            TextView descriptionView;
        }

    }

    /**
     * Returns null when context is null, when app, image_url, follow_url or stats_url is missing,
     * or when the entry names the current app. description is optional and becomes an empty string
     * when absent. The current-app test lowercases the entry's name and checks whether the
     * package's last segment starts with it, so an entry "Foo" is dropped for a package ending in
     * "foobar".
     */
    public static OtherApp parseOtherApp(Context context, JSONObject json){


        if (context==null){
            return null;
        }

        String current_app = context.getString(R.string.package_name);
        current_app = current_app.substring(current_app.lastIndexOf('.') + 1);

        try{
            String app_name = json.getString("app");
            String icon_url = json.getString("image_url");
            String follow_url = json.getString("follow_url");
            String stats_url = json.getString("stats_url");
            String description = json.optString("description");

            if (!current_app.startsWith(app_name.toLowerCase(Locale.US))) {
                return new OtherApp(app_name,icon_url,follow_url,stats_url,description);
            }
        }catch(JSONException e){
            AppUtils.logError("CustomFragment", "Exception in read app info " + json);
        }

        return null;
    }

    /**
     * The stats URL is requested on its own thread whether or not the launch succeeds. A failure
     * in the analytics call, the URL parse or startActivity, including no app that can handle the
     * intent, is only logged.
     */
    public static void openMarket(Activity activity, OtherApp app) {
        Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
        new Thread(new UrlOpenRunnable(app.statsUrl)).start();
        try {
            AnalyticsUtils.sendEvent(activity, "market", "go_market", app.title);
            Uri url = Uri.parse(app.followUrl);
            marketLaunch.setData(url);
            activity.startActivity(marketLaunch);
        } catch (Exception e) {
            AppUtils.logError("market", "Error launching market app otherapps");
        }
    }

    /**
     * Appends the package's last segment to OTHER_APPS_URL, then platform, lang and, on wide
     * screens, device. For example, a 720-pixel-wide screen whose manufacturer does not match
     * gives "...foo&platform=android&lang=en&device=tablet".
     */
    public static String buildAppsUrl(Activity activity) {
        String current_app = activity.getString(R.string.package_name);
        current_app = current_app.substring(current_app.lastIndexOf('.') + 1);
        String theurl = AppConfig.OTHER_APPS_URL + current_app;
        String imageSize = "";

        Display display = activity.getWindowManager().getDefaultDisplay();
        int width = AppUtils.getDisplayWidth(display);
        // Widths above 700 pixels ask for tablet images. A width of exactly 700 does not.
        if (width > 700) {
            imageSize = "&device=tablet";
        }

        Locale system_locale = Locale.getDefault();

        String manufacturer = Build.MANUFACTURER;
        String language = AppUtils.getLanguageCode(activity);
        // Only a manufacturer equal to AppConfig.PLATFORM_MANUFACTURER is sent as itself,
        // lowercased in the default locale. Every other device reports "android".
        if (manufacturer.equals(AppConfig.PLATFORM_MANUFACTURER)) {
            theurl += "&platform=" + manufacturer.toLowerCase(system_locale) + "&lang=" + language + imageSize;
        }
        else {
            theurl += "&platform=" + "android" + "&lang=" + language + imageSize;
        }

        return theurl;
    }

    /**
     * Sends a request whose response is ignored. openMarket runs it on a new thread so the UI
     * thread does not wait for the network.
     */
    private static class UrlOpenRunnable implements Runnable {
        String url;

        public UrlOpenRunnable(String url) {
            this.url = url;
        }

        public void run() {
            HttpUtils.get(this.url);
        }
    }

    /**
     * Uses BaseEffect to carry the title, description and thumbnail URL that getView reads, and
     * adds the two URLs that openMarket needs.
     */
    public static class OtherApp extends BaseEffect{

        String followUrl;
        String statsUrl;

        public OtherApp(String name, String thumb_url,String follow, String stat, String description){
            // The zeros and false flags fill BaseEffect fields that nothing in this file reads.
            super(0,0,name,description,thumb_url,false,false);

            this.followUrl = follow;
            this.statsUrl = stat;
        }

    }

}
