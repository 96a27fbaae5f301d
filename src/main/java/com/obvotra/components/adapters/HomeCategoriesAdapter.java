/*
 * Shows a vertical list of home categories, each row a title plus a horizontal RecyclerView strip
 * of items. Each HomeCategory owns its item list and GridAdapter and starts a CategoryLoadTask as
 * soon as it is built. The task fetches JSON in the background from favourites, purchases or a
 * cached download, and parses it into a private list. On the main thread it then moves the items
 * into the category's list and notifies its adapter. getView only attaches that adapter to the
 * recycled row, so rows fill in as loads finish, and a static counter caps how many loads share
 * the thread pool.
 */
package com.obvotra.components.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obvotra.components.R;
import com.obvotra.components.billing.PurchaseManager;
import com.obvotra.components.community.CommunityUtils;
import com.obvotra.components.community.CommunityItemParser;
import com.obvotra.components.dialogs.AppCustomDialog;
import com.obvotra.components.effects.BaseEffect;
import com.obvotra.components.effects.SharedStyleEffect;
import com.obvotra.components.effects.TutorialItem;
import com.obvotra.components.fragments.HomeFragmentAbs;
import com.obvotra.components.fragments.LazyMenuFragment;
import com.obvotra.components.fragments.OtherAppsFragment;
import com.obvotra.components.network.CachedDownloader;
import com.obvotra.components.utils.ActivityHelpers;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;
import com.obvotra.components.utils.FavoritesManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeCategoriesAdapter extends BaseAdapter {

    // number of load tasks started on the thread pool executor
    private static int activeLoads = 0;

    private final LayoutInflater inflater;
    private final CategoryClickListener clickListener;

    /**
     * The caller's list, held by reference, so clearCategories empties it as well.
     */
    private List<HomeCategory> categories;
    /**
     * Told whether pull-to-refresh may be enabled, based on the scroll state of the horizontal
     * strips.
     */
    private ActivityHelpers.SwipeEnableListener swipeListener;

    /**
     * Keeps references only and loads nothing here, since each HomeCategory starts its own load
     * when constructed.
     */
    public HomeCategoriesAdapter(Activity context, List<HomeCategory> cats, CategoryClickListener mCallback, ActivityHelpers.SwipeEnableListener enableSwipelistener) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        categories = cats;
        clickListener = mCallback;
        swipeListener = enableSwipelistener;
    }

    /**
     * Empties the shared list before dropping it, so the caller's list ends empty too. Afterwards
     * getCount returns 0 and every position lookup returns null or 0.
     */
    public void clearCategories() {
        if (categories != null)
            categories.clear();
        categories = null;
    }

    @Override
    public int getCount() {
        return categories != null ? categories.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return categories != null && position >= 0 && position < getCount() ? categories.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the hashCode of the category id string, so two categories with the same id
        // get the same item id. Out-of-range positions give 0.
        return categories != null && position >= 0 && position < getCount() ? categories.get(position).id.hashCode() : 0;
    }

    /**
     * Same bounds check as getItem: returns null for an out-of-range position or after
     * clearCategories.
     */
    public String getCategoryId(int position) {
        return categories != null && position >= 0 && position < getCount() ? categories.get(position).id : null;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View vi = convertView;
        CategoryViewHolder holder ;
        // A row is inflated only when there is nothing to recycle. The holder caches its views and
        // the horizontal layout manager, and setHasFixedSize tells the strip that item changes
        // don't change its own size.
        if(convertView == null){
            holder = new CategoryViewHolder();
            vi = inflater.inflate(R.layout.home_category, null);
            holder.title = (TextView) vi.findViewById(R.id.category_name);
            holder.more = (TextView) vi.findViewById(R.id.category_more);
            holder.layout = vi.findViewById(R.id.category_layout);

            RecyclerView.LayoutManager layoutManager = new NPALinearLayoutManager(vi.getContext(),LinearLayoutManager.HORIZONTAL, false);

            holder.recyclerView = (RecyclerView) vi.findViewById(R.id.category_listview);
            holder.recyclerView.setHasFixedSize(true);
            holder.recyclerView.setLayoutManager(layoutManager);

            vi.setTag(holder);
        } else {
            // Recycled rows reuse the holder built for them, so only per-position data is bound
            // below.
            holder = (CategoryViewHolder) vi.getTag();
        }

        // add events for each element
        final HomeCategory cat = (HomeCategory)getItem(position);
        // getItem returns null for an out-of-range position or a cleared adapter, and then the
        // recycled row keeps whatever it showed before.
        if (cat != null) {
            holder.title.setText(cat.title);

            // A header tap reports the category's own position pair, not the adapter position, to
            // the listener.
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.logDebug("HomeCategoriesAdapter", "cat.position: " + cat.position + " , cat.child_position: " + cat.childPosition);

                    clickListener.onCategoryChildClick(cat.position, cat.childPosition);
                }

            });

            AppUtils.logDebug("HomeCategoriesAdapter", "setting " + cat.elements.size() + " elements to simple adapter in cat " + cat.title);

                // Binds the category's own GridAdapter, which its load task fills and notifies.
                // The strip therefore updates whenever that load finishes, even if that happens
                // after binding.
                holder.recyclerView.setAdapter(cat.adapter);

                // Pull-to-refresh is enabled only while the strip is idle, so a horizontal drag or
                // fling doesn't also trigger a vertical refresh.
                holder.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        swipeListener.setRefreshEnabled(newState == RecyclerView.SCROLL_STATE_IDLE);
                    }
                });
        }

        return vi;

    }

    /**
     * One category row's data: its identity, the list its strip shows and the GridAdapter over
     * that list. It also holds a temporary list and adapter that are used only during
     * refreshWithCallback.
     */
    public static class HomeCategory {
        public final int position;
        public final int childPosition;
        /**
         * Filled only by CategoryLoadTask.onLoadFinished on the main thread. adapter wraps this
         * same list object, so assigning a new list here would leave the adapter on the old one.
         */
        public List<BaseEffect> elements;
        public final String title;
        public final String id;

        /**
         * Temporary list for refreshWithCallback, created there and cleared when its callback
         * runs.
         */
        public List<BaseEffect> innerElements;

        private GridAdapter adapter, innerAdapter;

        /**
         * Refresh flag given at construction and reused by reload. When true, the load passes a
         * cache TTL of 0.
         */
        private boolean refresh;

        public final String jsonUrl;

        public boolean isFull;

        /**
         * Two categories are equal when both id and title match; positions, URL and items are
         * ignored.
         */
        @Override
        public boolean equals(Object obj) {
            boolean result = false;
            if(obj instanceof HomeCategory) {
                HomeCategory other = (HomeCategory) obj;
                if(this.id.equals(other.id) && this.title.equals(other.title))
                    result = true;
            }
            return result;
        }

        /**
         * Builds the list and its adapter first and then starts loading at once, so a category
         * fills itself without further calls.
         */
        public HomeCategory(Activity context, String _id, String name, String json_url, int pos, int child_pos, boolean isFull, boolean refresh) {
            id = _id;
            title = name;
            jsonUrl = json_url;
            position = pos;
            childPosition = child_pos;
            elements = new ArrayList<>();
            adapter = new GridAdapter(context, id, elements);
            this.refresh = refresh;
            this.isFull = isFull;

            startLoad(context, id, jsonUrl, elements, adapter, isFull, refresh, null);
        }

        /**
         * Loads fresh data into a separate list and adapter with refresh forced on. It then copies
         * only sharing state onto the shown items instead of replacing them. run_internal runs on
         * the UI thread after that load finishes, so the listener sees the fresh data. Nothing
         * happens when context is null.
         */
        public void refreshWithCallback(final Activity context, final HomeFragmentAbs.PostExecuteListener run, final AppCustomDialog us_dialog) {
            if (context != null) {
                final Runnable run_internal = new Runnable() {
                        @Override
                        public void run() {

                            // Stays false unless a fetched SharedStyleEffect that matched a shown
                            // item has progress under 100. The listener receives its negation.
                            boolean style_in_progress = false;

                            // With an empty shown list nothing is synced or cleared, and the
                            // listener is told the work is finished.
                            if (adapter != null && !adapter.isEmpty()) {
                                AppUtils.logDebug("ADAPTER DEBUG", "tmp_adapter getCount " + (innerAdapter != null ? innerAdapter.getItemCount() : 0));

                                if (innerAdapter != null) {
                                    for (int i = 0; i < innerAdapter.getItemCount(); i++) {
                                        BaseEffect refItem = innerAdapter.getItem(i);
                                        if (refItem != null) {
                                            if (refItem instanceof SharedStyleEffect) {

                                                BaseEffect origItem = null;
                                                // Looks for the shown item with the same effect id
                                                // in a window of five slots starting at the same
                                                // index. For example, fetched item 3 is compared
                                                // with shown items 3 to 7, and items that moved
                                                // further are not synced.
                                                for (int j = i; j < i+5; j++) {
                                                    if (adapter.getItemId(j) == refItem.effectId) {
                                                        origItem = adapter.getItem(j);
                                                        break;
                                                    }
                                                }

                                                // Copies progress, status and owner fields onto the
                                                // shown object, so the strip reflects them while its
                                                // list stays the same.
                                                if (origItem != null && origItem instanceof SharedStyleEffect) {
                                                    if (((SharedStyleEffect) refItem).progress < 100)
                                                        style_in_progress = true;

                                                    ((SharedStyleEffect) origItem).progress = ((SharedStyleEffect) refItem).progress;
                                                    ((SharedStyleEffect) origItem).failed = ((SharedStyleEffect) refItem).failed;
                                                    ((SharedStyleEffect) origItem).shared = ((SharedStyleEffect) refItem).shared;
                                                    ((SharedStyleEffect) origItem).canceled = ((SharedStyleEffect) refItem).canceled;
                                                    ((SharedStyleEffect) origItem).categoryName = ((SharedStyleEffect) refItem).categoryName;
                                                    ((SharedStyleEffect) origItem).userId = ((SharedStyleEffect) refItem).userId;
                                                    ((SharedStyleEffect) origItem).username = ((SharedStyleEffect) refItem).username;
                                                }

                                                // An open dialog for this effect gets the fresh
                                                // progress even when no shown item matched.
                                                if (us_dialog != null && us_dialog.effectId == refItem.effectId) {
                                                    us_dialog.showProgress(context, (SharedStyleEffect) refItem);
                                                }
                                            }
                                        }
                                    }
                                }

                                // clear tmp array
                                innerElements.clear();
                                // The temporary data is dropped once synced, so only the shown
                                // adapter remains tied to the row.
                                if (innerAdapter != null)
                                    innerAdapter.clear();
                                innerAdapter = null;

                                // Redraws the strip with the copied fields.
                                notifyAdapterChanged();
                            }

                            // Passes true when no matched style is still in progress.
                            if (run != null)
                                run.onFinished(!style_in_progress);
                        }
                    };

                // A fresh list and adapter for this refresh. They are never attached to a view and
                // only hold the fetched items for the sync.
                innerElements = new ArrayList<>();
                innerAdapter = new GridAdapter(context, id, innerElements);

                // refresh is forced to true so the download is made with a TTL of 0.
                startLoad(context, id, jsonUrl, innerElements, innerAdapter, isFull, true, run_internal);
            }
        }

        /**
         * Reloads using the refresh flag from construction. The isFull argument applies to this
         * load only and is not stored.
         */
        public void reload(Activity context, boolean isFull) {
            startLoad(context, id, jsonUrl, elements, adapter, isFull, refresh, null);
        }

        /**
         * Same as reload but with an explicit refresh flag, which is also not stored.
         */
        public void reloadWithRefresh(Activity context, boolean isFull, boolean refresh) {
            startLoad(context, id, jsonUrl, elements, adapter, isFull, refresh, null);
        }

        /**
         * Clears the target list first, then starts a CategoryLoadTask with replace set. Up to 9
         * tasks run on the thread pool and are counted in activeLoads. Further ones go through
         * execute(), which on these API levels runs tasks one at a time. With a null context
         * nothing happens; below API 11 the list is cleared but no task starts.
         */
        private static void startLoad(Activity context, String id, String url, List<BaseEffect> elements, GridAdapter adapter, boolean isFull, boolean refresh, Runnable run_post_execute) {
            if (context != null) {
                elements.clear();
                if (AppConfig.sdkVersion >= 11) {
                    if (activeLoads < 9) {
                        activeLoads++;
                        CategoryLoadTask task = new CategoryLoadTask(
                                context, id,
                                url,
                                isFull, elements, adapter, refresh, run_post_execute
                        );
                        // Marks the task as counted, so onLoadFinished lowers activeLoads again.
                        task.pooled = true;
                        task.replace = true;
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        CategoryLoadTask task = new CategoryLoadTask(
                                context, id,
                                url,
                                isFull, elements, adapter, refresh, run_post_execute
                        );
                        // Not marked pooled, so finishing this task leaves activeLoads unchanged.
                        task.replace = true;
                        task.execute();
                    }
                }
            }
        }

        //notify to the adapter a change of its data
        public void notifyAdapterChanged() {
            // Like any adapter notify, this is meant to be called on the main thread.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Fetches a category's JSON in the background and parses it into a private list. On the main
     * thread it moves the parsed items into the shared list and notifies the adapter, so the
     * shared list is not touched from the background thread.
     */
    public static class CategoryLoadTask extends AsyncTask<Void, Void, Void> {

        private final List<BaseEffect> elements;
        /**
         * Filled only in doInBackground and kept apart from elements, so the adapter's list
         * changes only on the main thread.
         */
        private final List<BaseEffect> parsed = new ArrayList<>();
        private boolean pooled;
        // Set by startLoad, whose load replaces the row's items. Other callers (the paged
        // SharedStylesFragment strip) append each page to the items already shown.
        private boolean replace;
        private final GridAdapter adapter;
        private final String categoryId;
        /**
         * Weak so that a pending load doesn't keep a finished activity alive. Lookups made after
         * the activity is collected get null.
         */
        private final WeakReference<Activity> activityRef;
        private boolean isFull, refresh;
        private final String url;
        /**
         * Posted to the UI thread after the items are added. It is skipped if the activity is
         * gone.
         */
        private Runnable postExecuteAction;

        public CategoryLoadTask(final Activity context, final String id_, final String url_, boolean isFull_,
                                final List<BaseEffect> elements_, final GridAdapter adapter_, boolean refresh_, Runnable run_post_execute) {

            activityRef = new WeakReference<>(context);
            elements = elements_;
            adapter = adapter_;
            categoryId = id_;
            url = url_;
            isFull = isFull_;
            refresh = refresh_;
            postExecuteAction = run_post_execute;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            String r = null;
            // favs and purchased are read from local stores instead of from url.
            if (categoryId.equals("favs")) {
                r = FavoritesManager.getFavsJsonString(activityRef.get());
            } else if (categoryId.equals("purchased")) {
                r = PurchaseManager.getPurchasedJsonString(activityRef.get());
            } else {
                // cache time to live in milliseconds
                long ttl = 86400000L;
                // 86400000 ms is 24 hours. refresh passes a TTL of 0 and clears the flag on this
                // task, and short-cache categories use one hour (3600000 ms).
                if (refresh) {
                    ttl = 0L;
                    refresh = false;
                } else if (usesShortCache(categoryId)) {
                    ttl = 3600000L;
                }
                // Featured community creations are fetched through CommunityUtils with an access
                // token instead of the plain cached downloader.
                if (url.contains("/featured/creations")) {
                    r = CommunityUtils.fetchWithAccessToken(activityRef.get(), url, null,ttl, false);
                } else {
                    try {
                        CachedDownloader downloader = new CachedDownloader(activityRef.get());
                        r = downloader.download(url, ttl);
                    } catch (OutOfMemoryError | NullPointerException e) {
                        r = null;
                    }
                }

            }
            // Logging the whole response can itself run out of memory on a large payload. That
            // error is caught so parsing still goes ahead.
            try {
                AppUtils.logInfo("HomeCategoriesAdapter", "id: " + categoryId + ", cat elements response " + r);
            } catch (OutOfMemoryError e) {
                AppUtils.logError("HomeCategoriesAdapter", "OOM");
            }
            AppUtils.logDebug("HomeCategoriesAdapter", "id: " + categoryId + ", url: " + url);
            // A null response leaves parsed empty, so a replacing load ends with an empty row.
            if (r != null) {
                try {
                    JSONObject json = AppUtils.parseJsonStrict(r);
                    JSONArray jsonElements;
                    // community responses list their items under creations, and every other
                    // category uses data.
                    if (categoryId.equals("community")) {
                        jsonElements = json.getJSONArray("creations");
                    } else {
                        jsonElements = json.getJSONArray("data");
                    }
                    // A bad or oversized element is logged and skipped while the rest still load.
                    // A malformed top-level response leaves parsed empty.
                    for (int i = 0; i < jsonElements.length(); i++) {
                        try {
                            JSONObject json_lao = jsonElements.getJSONObject(i);
                            BaseEffect lao = parseElement(categoryId, json_lao);
                            if (lao != null)
                                parsed.add(lao);
                        } catch (OutOfMemoryError ex) {
                            AppUtils.logError("HomeCategoriesAdapter", "OOM parsing element json " + i + " on " + r);
                        } catch (JSONException ex) {
                            AppUtils.logError("HomeCategoriesAdapter", "Error parsing element json " + i + " on " + r);
                        }
                    }
                } catch (OutOfMemoryError ex) {
                    AppUtils.logError("HomeCategoriesAdapter", "OOM parsing category url response json " + r);
                } catch (JSONException ex) {
                    AppUtils.logError("HomeCategoriesAdapter", "Error parsing category url response json " + r);
                }

            } else {
                AppUtils.logError("HomeCategoriesAdapter", "ERROR response is null url: " + url + " id:" + categoryId);
            }

            return null;

        }

        /**
         * free_today, free and community get the one-hour cache instead of 24 hours.
         */
        private boolean usesShortCache(String category_id) {
            return (category_id.equals("free_today") || category_id.equals("free") ||category_id.equals("community"));
        }

        /**
         * Picks a parser by category id, and any other id is parsed as an app item with the task's
         * isFull flag. Returns null on out-of-memory or when the parser yields nothing, and the
         * caller skips null.
         */
        private BaseEffect parseElement(String category_id, JSONObject json) {
            BaseEffect lao = null;
            AppUtils.logInfo("HomeCategoriesAdapter", "parse lao json " + json.toString() + " id " + category_id);
            try {
                switch (category_id) {
                    case "other_apps":
                        lao = OtherAppsFragment.parseOtherApp(activityRef.get(), json);
                        break;
                    case "community":
                        lao = CommunityItemParser.parse(json);
                        break;
                    case "tutorials":
                        lao = TutorialItem.fromJson(json);
                        break;
                    default:
                        lao = LazyMenuFragment.createItemForApp(activityRef.get(), json, isFull);
                        break;
                }
            } catch (OutOfMemoryError ex) {
                AppUtils.logError("HomeCategoriesAdapter", "OutOfMemoryError parsing lao " + ex);
            }
            AppUtils.logInfo("HomeCategoriesAdapter", "parsed lao " + lao);
            return lao;
        }

        /**
         * Delegates to onLoadFinished, which subclasses can override to change how results are
         * applied.
         */
        @Override
        protected void onPostExecute(Void result) {
            onLoadFinished(result);
        }

        /**
         * Runs on the main thread after doInBackground. For example, a replacing load with 12
         * parsed items leaves exactly those 12, while a non-replacing one with 12 already shown
         * ends with 24.
         */
        protected void onLoadFinished(Void result) {
            super.onPostExecute(result);

            // Decremented only for tasks started on the thread pool executor.
            if (pooled)
                activeLoads--;
            if (replace)
                elements.clear();
            elements.addAll(parsed);
            // toString walks the list, and a concurrent change is caught so logging can't abort
            // the update.
            try {
                AppUtils.logDebug("HomeCategoriesAdapter", "elements: " + elements.toString());
            } catch (ConcurrentModificationException ex) {
                AppUtils.printStackTrace(ex);
            }

            // The shared list is filled on the main thread above. The view shows the new items only
            // after this notify.
            adapter.notifyDataSetChanged();

            //execute function after Adding elements to adapter
            if (postExecuteAction != null && activityRef.get() != null) {
                // runOnUiThread runs the action at once, because onPostExecute is already on the
                // UI thread.
                activityRef.get().runOnUiThread(postExecuteAction);
            }
        }
    }

    /**
     * Receives the category's stored position and childPosition when its header is tapped.
     */
    public interface CategoryClickListener {
        void onCategoryChildClick(int groupPosition, int childPosition);
    }

    /**
     * Caches a row's views on its tag, so recycled rows skip findViewById.
     */
    private class CategoryViewHolder{
        public TextView title;
        public TextView more;
        public RecyclerView recyclerView;
        public View layout;
    }
}
