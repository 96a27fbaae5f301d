package com.obvotra.components.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvotra.components.R;
import com.obvotra.components.effects.BaseEffect;
import com.obvotra.components.fragments.LazyMenuFragment;
import com.obvotra.components.images.GlideHelper;
import com.obvotra.components.network.CachedDownloader;
import com.obvotra.components.network.ServerConfig;
import com.obvotra.components.utils.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid adapter of the effects related to one effect (RelatedDialog). Pages are fetched one at a
 * time from the server's related list of the effect, like LazyGridAdapter does for a category: an
 * empty page ends the list. Callbacks run on the UI thread: onLoaded after a page arrived (also the
 * empty last page), onEmpty when the first page has no effect or a page could not be read.
 */
public class RelatedAdapter extends BaseAdapter {

    private Activity activity;
    private final String effectId;
    private final String appName;
    private final Long ttl;
    private final boolean useAppIcon;
    private final Runnable noXmlCallback;
    private final Runnable gotXmlCallback;

    /** Side of a thumbnail in pixels, never wider than the grid. */
    private final int thumbPx;

    private final List<BaseEffect> items = new ArrayList<>();
    private final CachedDownloader responseCache;

    private int loadedPage = 0;
    private boolean loading = false;
    private boolean endReached = false;
    private boolean cancelled = false;

    /**
     * @param a activity the grid is shown in; the effects are parsed for its app
     * @param effid id of the effect whose related effects are listed
     * @param width width of the grid in pixels
     * @param thumb thumbnail size in dp
     * @param t time in ms a downloaded page stays cached
     * @param app_name tag of the app asking (its related list on the server)
     * @param use_app_icon shows the app icon on effects that belong to another app
     * @param onEmpty runs when there is nothing to show
     * @param onLoaded runs when a page has been loaded
     */
    public RelatedAdapter(Activity a, String effid, int width, int thumb, Long t, String app_name,
                          boolean use_app_icon, Runnable onEmpty, Runnable onLoaded) {
        activity = a;
        effectId = effid;
        appName = app_name;
        ttl = t;
        useAppIcon = use_app_icon;
        noXmlCallback = onEmpty;
        gotXmlCallback = onLoaded;
        thumbPx = Math.min(AppUtils.dpToPx(a, thumb), width);
        responseCache = new CachedDownloader(a.getApplicationContext());
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).effectId;
    }

    /**
     * True once the server returned an empty page, so there is nothing more to load.
     */
    public boolean isEndReached() {
        return endReached;
    }

    /**
     * Requests the next page on a background thread. Does nothing while a page is loading, after
     * the end of the list or after cancelLoad.
     */
    public synchronized void loadPage() {
        if (loading || endReached || cancelled || activity == null) {
            return;
        }
        loading = true;
        final int page = loadedPage + 1;
        final String url = ServerConfig.getServerUrl(activity) + "/json/related/" + appName + "/" + effectId
                + "?page=" + page + "&lang=" + AppUtils.getLanguageCode(activity) + "&platform=android";
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadPage(page, url);
            }
        }, "RelatedPageDownloader").start();
    }

    private void loadPage(int page, String url) {
        AppUtils.logDebug("RelatedAdapter", "url " + url);
        String json = responseCache.download(url, ttl);
        final List<BaseEffect> page_items = new ArrayList<>();
        boolean failed = json == null || json.equals("");
        if (!failed) {
            try {
                JSONObject response = AppUtils.parseJsonStrict(json);
                JSONArray data = response.getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    BaseEffect effect = LazyMenuFragment.createItemForApp(activity, data.getJSONObject(i), false);
                    if (effect != null) {
                        page_items.add(effect);
                    }
                }
            } catch (JSONException e) {
                AppUtils.printStackTrace(e);
                failed = true;
            }
        }
        if (failed) {
            responseCache.invalidate(url);
        }
        final boolean error = failed;
        final int received = page;
        Activity a = activity;
        if (a == null) {
            return;
        }
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loading = false;
                if (cancelled) {
                    return;
                }
                if (!error) {
                    loadedPage = received;
                    if (page_items.isEmpty()) {
                        endReached = true;
                    }
                    items.addAll(page_items);
                    notifyDataSetChanged();
                }
                // A failed later page keeps the effects already shown and waits for the next touch.
                Runnable callback = items.isEmpty() ? noXmlCallback : (error ? null : gotXmlCallback);
                if (callback != null) {
                    callback.run();
                }
            }
        });
    }

    /**
     * Stops delivering pages: a page still downloading is dropped and no callback runs.
     */
    public void cancelLoad() {
        cancelled = true;
        activity = null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(parent.getContext()).inflate(R.layout.related_grid_item, parent, false);
            row.setLayoutParams(new AbsListView.LayoutParams(thumbPx, AbsListView.LayoutParams.WRAP_CONTENT));
            View image = row.findViewById(R.id.related_item_image);
            image.getLayoutParams().width = thumbPx;
            image.getLayoutParams().height = thumbPx;
        }
        BaseEffect effect = items.get(position);

        ImageView image = row.findViewById(R.id.related_item_image);
        GlideHelper.loadThumbForContext(parent.getContext(), effect.thumbnailUrl, image, R.drawable.no_thumb);

        TextView name = row.findViewById(R.id.related_item_name);
        if (effect.title != null && !effect.title.equals("")) {
            name.setText(effect.title);
            name.setVisibility(View.VISIBLE);
        } else {
            name.setVisibility(View.GONE);
        }

        ImageView app_icon = row.findViewById(R.id.related_item_app_icon);
        if (useAppIcon && effect.appIconRes != 0) {
            app_icon.setImageResource(effect.appIconRes);
            app_icon.setVisibility(View.VISIBLE);
        } else {
            app_icon.setVisibility(View.GONE);
        }
        return row;
    }
}
