/*
 * Shows a list of tutorials fetched as JSON from the app's server, one card per entry, and opens
 * an entry's link with a view intent when its card is tapped. onCreateView and
 * onConfigurationChanged each build a TutorialAdapter, whose constructor starts an AsyncTask for
 * page 1 of the tutorials URL. The task downloads with a one-day cache lifetime, turns each "data"
 * entry into a TutorialItem and swaps in the adapter's list on the UI thread. onDestroy releases
 * whatever adapter the RecyclerView holds at that time.
 */
package com.obvotra.components.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvotra.components.R;
import com.obvotra.components.adapters.NPALinearLayoutManager;
import com.obvotra.components.effects.TutorialItem;
import com.obvotra.components.images.GlideHelper;
import com.obvotra.components.network.CachedDownloader;
import com.obvotra.components.network.ServerConfig;
import com.obvotra.components.utils.AnalyticsUtils;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TutorialFragment extends BaseFragment{
	
    /**
     * Log tag shared by the fragment and its load task.
     */
    private static final String TAG="TutorialFragment";

    private RecyclerView recyclerView;

    private TutorialAdapter adapter;

    public static TutorialFragment newInstance() {
        return new TutorialFragment();
    }

    @Override
    public void onConfigurationChanged(Configuration conf) {
        super.onConfigurationChanged(conf);

        AppUtils.logDebug(TAG, "onConfig " + conf.orientation);

        // A new adapter starts a fresh load task for page 1.
        adapter = new TutorialAdapter(getActivity(), conf.orientation);

        recyclerView.setAdapter(adapter);
        recyclerView.invalidate();
    }

    @Override
    public void onDestroy() {
        // super runs first, so BaseFragment's leak watching happens before the adapter is
        // released.
        super.onDestroy();

        // Releases the adapter attached to the view, which after a configuration change is the
        // newest one.
        if (recyclerView.getAdapter()!=null){
            ((TutorialAdapter)recyclerView.getAdapter()).release();
        }
        recyclerView = null;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's XML layout params are not resolved against
        // the container.
        View rootView = inflater.inflate(R.layout.tutorial_fragment, null);

        AppUtils.logDebug(TAG, "onCreateView");

        // Same row entrance as the other-apps list: a 250 ms fade plus a 200 ms slide down from
        // one row height above.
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

        // Each row starts half the animation's duration after the one before it.
        LayoutAnimationController controller =
                new LayoutAnimationController(set, 0.5f);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.list_tutorial);

        // A RecyclerView shows nothing until it has a layout manager. This one lays the cards out
        // in a vertical list.
        LinearLayoutManager layoutManager = new NPALinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        adapter = new TutorialAdapter(getActivity(),getResources().getConfiguration().orientation);

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutAnimation(controller);

        return rootView;
    }

    /**
     * With package_name "com.example.foo", page 1 and language "en", this gives the server URL
     * followed by "/json/tutorials/1?lang=en&app=foo&platform=android".
     */
    public static String buildTutorialUrl(Activity activity, int page) {
        String current_app = activity.getString(R.string.package_name);
        current_app = current_app.substring(current_app.lastIndexOf('.') + 1);

        String lang = AppUtils.getLanguageCode(activity);

        String debug = "";

        if (AppConfig.DEBUG_SERVER) {
            // Inserted directly after getServerUrl's result, so it acts as a port only when that
            // URL ends at its host.
            debug = ":4000";
        }

        return ServerConfig.getServerUrl(activity) + debug + "/json/tutorials/" + page + "?lang=" + lang + "&app=" + current_app + "&platform=" + "android";
    }

    private static class TutorialAdapter extends RecyclerView.Adapter{

        /**
         * Held weakly so the pending load task does not keep the activity alive. release clears it
         * and then drops it.
         */
        private WeakReference<Activity> activityRef;

        /**
         * Starts empty, so getItemCount returns 0 until the load task delivers. The task then
         * replaces the list as a whole.
         */
        List<TutorialItem> tutorials = new LinkedList<>();

        private class TutorialLoadTask extends AsyncTask<String, Integer, List<TutorialItem>> {

            @Override
            protected List<TutorialItem> doInBackground(String... layoutParams) {
                return fetchTutorials(layoutParams);
            }

            /**
             * Runs on the UI thread, so the list swap and the notify call happen on the thread
             * that owns the RecyclerView.
             */
            protected void onPostExecute(List<TutorialItem> otherapps) {
                onTutorialsLoaded(otherapps);
            }

            protected void onProgressUpdate(Integer... progress) {
                onProgressPublished(progress);
            }

            /**
             * Fetches tutorials at url
             *
             * @param mParams the params
             */
            protected List<TutorialItem> fetchTutorials(String... mParams) {
                // Returned empty when the activity is gone, when the download gives null or an
                // empty string, or when the top-level JSON fails to parse.
                List<TutorialItem> tutorials = new LinkedList<>();

                // Cache lifetime in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000, which is one
                // day.
                Long ttl = 86400000L;

                // The field is copied to a local so its value stays fixed if release nulls the
                // field meanwhile. A collected activity skips the download.
                WeakReference<Activity> ref = activityRef;
                Activity activity = ref != null ? ref.get() : null;
                if (activity!=null) {

                    CachedDownloader cd = new CachedDownloader(activity);

                    String response = cd.download(mParams[0],ttl);

                    if (response != null && !response.equals("")) {
                        try {
                            AppUtils.logDebug(TAG, "beggining parsing");
                            JSONObject json = AppUtils.parseJsonStrict(response);
                            // Expects an object with a "data" array. A missing key throws
                            // JSONException, caught below, and the list stays empty.
                            JSONArray theapps = json.getJSONArray("data");

                            for (int i = 0; i < theapps.length();i++){
                                // Thanks to the inner try, a malformed entry is logged and skipped
                                // while the others still load.
                                try{
                                    JSONObject app = theapps.getJSONObject(i);

                                    TutorialItem tut = TutorialItem.fromJson(app);
                                    // An entry for which fromJson returns null is left out.
                                    if (tut!=null){
                                        tutorials.add(tut);
                                    }
                                }catch(JSONException ee){
                                    AppUtils.logError("json", "JSON ERROR");
                                    AppUtils.printStackTrace(ee);
                                }
                            }

                        } catch (JSONException e) {
                            AppUtils.logError(TAG, "JSONException");
                            AppUtils.printStackTrace(e);
                        }
                    }
                }

                return tutorials;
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
             * @param tut result of task
             */
            protected void onTutorialsLoaded(List<TutorialItem> tut) {

                // Replaces the whole list, so whichever task finishes last decides what is shown.
                TutorialAdapter.this.tutorials = tut;

                notifyDataSetChanged();
            }
        }

        /**
         * Construction starts the download of page 1 right away. No later page is requested
         * anywhere in this class.
         */
        public TutorialAdapter(Activity activity, int orientation) {
            this.activityRef = new WeakReference<>(activity);

            String url = buildTutorialUrl(activity,1);

            TutorialAdapter.TutorialLoadTask tutorialLoadTask = new TutorialAdapter.TutorialLoadTask();

            tutorialLoadTask.execute(url);
        }

        public void release(){
            tutorials.clear();
            activityRef.clear();

            tutorials = null;
            activityRef = null;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            //get the view from XML and inflate
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cat_tutorial, parent, false);

            TutorialViewHolder holder = new TutorialViewHolder(v);
            // FIT_CENTER scales each thumbnail to fit inside the image view while keeping its
            // aspect ratio.
            holder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            holder.imageView.invalidate();

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((TutorialViewHolder) holder, position);
        }

        /**
         * Binding is skipped once release has nulled the list. A position past the end of the list
         * is caught and logged, and the holder keeps whatever it showed before.
         */
        public void bindHolder(TutorialViewHolder holder, final int list_position) {
            try{
                if (tutorials!=null){
                    TutorialItem tut = tutorials.get(list_position);

                    // Read on every bind, because the adapter holds the activity only weakly.
                    Activity activity = activityRef.get();

                    GlideHelper.loadThumbForContext(activity, tut.thumbnailUrl, holder.imageView, R.drawable.no_thumb);

                    holder.nameView.setText(tut.title);
                    holder.descriptionView.setText(tut.description);

                    // The listener goes on the card view, not the whole row. It looks up the item
                    // at click time, using the position captured at bind.
                    holder.cardView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TutorialFragment.openTutorial(activityRef.get(), tutorials.get(list_position));
                        }
                    });
                }
            }catch(IndexOutOfBoundsException ee){
                AppUtils.printStackTrace(ee);
            }
        }

        @Override
        public int getItemCount() {
            return tutorials.size();

        }

    }

    /**
     * A failure in the analytics call, the URL parse or startActivity, including no app that can
     * handle the intent, is only logged.
     */
    public static void openTutorial(Activity activity, TutorialItem tut) {
        Intent tutorialLaunch = new Intent(Intent.ACTION_VIEW);
        try {
            AnalyticsUtils.sendEvent(activity, "tutorial", "go_tutorial", tut.title);
            Uri url = Uri.parse(tut.followUrl);
            tutorialLaunch.setData(url);
            activity.startActivity(tutorialLaunch);
        } catch (Exception e) {
            AppUtils.logError("tutorial", "Error launching tutorial");
        }
    }

    /**
     * Holds the row's views, found once per inflated card so binding skips the lookups. cardView
     * is the view with id cat_normal inside the row, and bindHolder sets the click listener on it.
     */
    public static class TutorialViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        ImageView imageView;
        TextView descriptionView;
        View cardView;

        public TutorialViewHolder(View itemView) {
            super(itemView);

            nameView = (TextView) itemView.findViewById(R.id.appnameTutorial);
            imageView = (ImageView) itemView.findViewById(R.id.imageTutorial);
            descriptionView = (TextView) itemView.findViewById(R.id.descriptionTutorial);
            cardView =  itemView.findViewById(R.id.cat_normal);

        }
    }

}
