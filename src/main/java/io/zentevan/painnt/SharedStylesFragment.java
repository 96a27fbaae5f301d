/*
 * Shows a user's shared styles as a horizontal, paged strip inside a header of the profile list.
 * setupListView builds the hidden header, creates the recycler with an empty list and page 1, and
 * starts the first load. Each load hands a page URL, the elements list and the adapter to
 * HomeCategoriesAdapter.CategoryLoadTask along with a callback. When that callback runs, it shows
 * or hides the strip depending on whether the adapter is empty, clears loading and advances page.
 * Scrolling right to the end starts the next page, and onRefresh swaps in a new list and adapter
 * and reloads from page 1.
 */
package io.zentevan.painnt;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obvotra.components.adapters.GridAdapter;
import com.obvotra.components.adapters.HomeCategoriesAdapter;
import com.obvotra.components.adapters.NPALinearLayoutManager;
import com.obvotra.components.community.CommunityUtils;
import com.obvotra.components.community.ProfileFragment;
import com.obvotra.components.effects.BaseEffect;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;
import com.obvotra.components.views.ProgressWheel;

import java.util.ArrayList;
import java.util.List;

public class SharedStylesFragment extends ProfileFragment {

    /**
     * Passed to the GridAdapter constructor and to each load task; a refresh replaces it with a
     * new list rather than emptying it.
     */
    private List<BaseEffect> elements;
    private GridAdapter adapter;

    private Runnable postExecuteRunnable;
    private TextView titleView;

    /**
     * Set at the start of every page load and cleared by postExecuteRunnable; while it is set, the
     * scroll listener starts no further load.
     */
    private boolean loading = false;
    /**
     * Counts refreshes; each load captures the value at its start, and its callback is dropped if
     * a refresh happened in between.
     */
    private int loadGeneration;
    private RecyclerView sharedStylesRecycler;
    /**
     * Profile whose styles are requested, fixed once in setupListView.
     */
    private int profileId2;
    /**
     * Next page to request; starts at 1 and is incremented after each load whose callback is not
     * dropped.
     */
    int page;
    private ViewGroup headerView2;
    private ProgressWheel progressWheel;
    /**
     * Scratch values the scroll listener writes for its end-of-list check.
     */
    int visibleItemCount, totalItemCount, firstVisibleItem;


    public static SharedStylesFragment newInstance() {
        return new SharedStylesFragment();
    }


    @Override
    public void onRefresh() {
        AppUtils.logDebug("TPFP", "onRefresh pnnt");

        // The new adapter wraps a new, empty elements list. page goes back to 1 before the
        // reload, which is started with refresh set to true.
        adapter.clear();
        elements = new ArrayList<BaseEffect>();
        // Makes the callbacks of loads still running stale, so they cannot advance page or change
        // visibility for the new adapter.
        loadGeneration++;

        adapter = new GridAdapter(getActivity(), "user_painnt", elements);
        sharedStylesRecycler.setAdapter(adapter);
        page = 1;
        setEmptyMessageVisible(true);
        super.onRefresh();
    }


    @Override
    public void setupListView(ListView listView) {

        AppUtils.logDebug("TPFP", "generateSharedStyleView");

        // Inflated against the list only for its layout parameters, then added as a header that
        // stays hidden until a load returns items.
        headerView2 = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.shared_styles_category, listView, false);

        progressWheel = (ProgressWheel) headerView2.findViewById(R.id.shared_style_progress);
        headerView2.setVisibility(View.GONE);

        listView.addHeaderView(headerView2);

        // A profileId of -1 falls back to userProfile.id when userProfile is set; otherwise -1
        // goes into the URL.
        profileId2 = profileId;

        if (profileId2 == -1 && userProfile != null) {
            profileId2 = userProfile.id;
        }

        AppUtils.logDebug("TPFP", "generateSharedStyleView: id " + profileId2);

        // Must run before the first load below, because it creates elements, adapter, page and
        // titleView, which the load and its callback use.
        createSharedStyleRecycler(headerView2);

        // Handed, wrapped in a generation check, to every load task; page is advanced here so that
        // the next scroll load asks for the following page.
        postExecuteRunnable = new Runnable() {
            @Override
            public void run() {
                AppUtils.logDebug("TPFP", "run: updateElements finished page " + page);
                if (!adapter.isEmpty()) {
                    headerView2.setVisibility(View.VISIBLE);
                    sharedStylesRecycler.setVisibility(View.VISIBLE);
                    titleView.setVisibility(View.VISIBLE);
                    adapter.notifyDataSetChanged();
                    AppUtils.logDebug("TPFP", "run: light up shared styles!!");
                }
                else {
                    headerView2.setVisibility(View.GONE);
                    sharedStylesRecycler.setVisibility(View.GONE);
                    titleView.setVisibility(View.GONE);
                }
                adapter.notifyDataSetChanged();
                loading = false;
                progressWheel.setVisibility(View.GONE);
                page++;
            }
        };

        // Starts the first load with refresh false; the progressWheel found above must already
        // exist because this call shows it.
        setEmptyMessageVisible(false);
    }




    private static final String TAG = "TPFP";

    private void createSharedStyleRecycler (View view) {
        // Horizontal layout, which is why the scroll listener checks dx rather than dy.
        final LinearLayoutManager layoutManager = new NPALinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);

        sharedStylesRecycler = (RecyclerView) view.findViewById(R.id.user_shared_styles);

        sharedStylesRecycler.setHasFixedSize(true);
        sharedStylesRecycler.setLayoutManager(layoutManager);

        AppUtils.logDebug(TAG, "updateElements createSharedStyleRecycler cleared elements");
        elements = new ArrayList<BaseEffect>();
        page = 1;

        titleView = (TextView) view.findViewById(R.id.shared_style_title);

        adapter = new GridAdapter(getActivity(), "user_painnt", elements);
        sharedStylesRecycler.setAdapter(adapter);

        sharedStylesRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dx > 0) // scrolled forward horizontally
                {
                   visibleItemCount = layoutManager.getChildCount();
                    totalItemCount = layoutManager.getItemCount();
                    firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                    AppUtils.logDebug(TAG, "onScrolled: " + visibleItemCount + " " + totalItemCount + " " + firstVisibleItem);

                    // Loads the next page once the visible positions reach the item count. For
                    // example, 4 visible from position 6 with 10 items gives 10 >= 10.
                    if (!loading && (visibleItemCount + firstVisibleItem) >= totalItemCount) {
                        setEmptyMessageVisible(false);
                    }
                }
            }
        });

    }


    /**
     * Starts loading the current page: marks loading, shows the wheel and captures loadGeneration,
     * so postExecuteRunnable runs only if no refresh has happened since.
     */
    private void setEmptyMessageVisible(boolean refresh) {
        loading = true;
        progressWheel.setVisibility(View.VISIBLE);
        final int generation = loadGeneration;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (generation == loadGeneration) postExecuteRunnable.run();
            }
        };
        // The elements and adapter fields are read at call time, so a load started after a refresh
        // fills the new ones.
        updateElements(getActivity(), "user_painnt", buildPageUrl(profileId2, page), elements, adapter, hideCreationsRefresh(), refresh, runnable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unhooks the adapter from the recycler when the fragment is destroyed; the null check
        // covers a fragment whose list was never set up.
        if (sharedStylesRecycler != null)
            sharedStylesRecycler.setAdapter(null);
    }

    /**
     * The page number is appended directly after the user's base URL, followed by the shared list
     * parameters and sharedOnly=true.
     */
    private String buildPageUrl (int profileId, int page) {
        final String url_base = CommunityUtils.userPainntUrl(getContext(), profileId);
        String url_params = MainLazyFragment.buildUrlParams(getContext(), 101, "");
        return url_base  + page + url_params + "&sharedOnly=true";
    }

    /**
     * Starts a task only when an activity is attached and AppConfig.sdkVersion is at least 11;
     * otherwise nothing is loaded.
     */
    private void updateElements(Activity activity, String id, String url, List<BaseEffect> elements, GridAdapter adapter, boolean isFull, boolean refresh, Runnable runnable) {
        if (activity != null) {
            AppUtils.logDebug(TAG, "updateElements: url " + url + " elements size " + elements.size());
            if (AppConfig.sdkVersion >= 11)
                new HomeCategoriesAdapter.CategoryLoadTask(activity, id, url, isFull, elements, adapter, refresh, runnable).execute();
        }
    }

    @Override
    public void notifyCreationsChanged() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Passed to the load task as its isFull flag; true when UserItem reports the full version.
     */
    private boolean hideCreationsRefresh() {
        return UserItem.isFullVersion((Context) getActivity());
    }
}
