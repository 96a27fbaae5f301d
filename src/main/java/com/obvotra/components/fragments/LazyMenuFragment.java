/*
 * Shows a paged grid of effect thumbnails and leaves the data source, item parsing and start-up
 * behaviour to subclasses through abstract hooks. A reload goes from updateScreen to
 * createAdapter, which builds a LazyGridAdapter with the noXmlRunnable and gotXmlRunnable
 * callbacks, and then to loadMore, which asks that adapter for its next page. When the page
 * arrives, the callback moves newAdapter into adapter, sets it on the grid, and may fetch more
 * pages until the screen is filled. A touch near the end of the grid, a pull to refresh and a
 * search submission all use the same path. The code also steps thumbnail sizes on a pinch and
 * saves them in shared preferences, and it builds banner ads. On the favorites list, a second
 * adapter reloads every 60 seconds and copies shared-style progress onto the items on screen.
 */
package com.obvotra.components.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.device.ads.AdLayout;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.android.gms.ads.AdView;
import com.obvotra.components.R;
import com.obvotra.components.activities.MainDrawerActivity;
import com.obvotra.components.activities.ProgressBackgroundThread;
import com.obvotra.components.adapters.DrawerItem;
import com.obvotra.components.adapters.LazyGridAdapter;
import com.obvotra.components.dialogs.AppCustomDialog;
import com.obvotra.components.effects.BannerEffect;
import com.obvotra.components.effects.BaseEffect;
import com.obvotra.components.effects.ColorEffect;
import com.obvotra.components.effects.PaintingEffect;
import com.obvotra.components.effects.SharedStyleEffect;
import com.obvotra.components.effects.SliderLoopItem;
import com.obvotra.components.effects.UserEffect;
import com.obvotra.components.network.InternetUtils;
import com.obvotra.components.network.ServerConfig;
import com.obvotra.components.utils.ActivityHelpers;
import com.obvotra.components.utils.AdManager;
import com.obvotra.components.utils.AnalyticsUtils;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppIndexingUtils;
import com.obvotra.components.utils.AppUtils;
import com.obvotra.components.utils.FavoritesManager;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONObject;

/**
 * Main menu
 */
public abstract class LazyMenuFragment extends BaseFragment
        implements  SwipeRefreshLayout.OnRefreshListener {

    /**
     * Display name of the chosen subcategory. onCreate turns a missing argument into an empty
     * string, and submitSearch sets it to the raw search text.
     */
    protected String chosenSubcatName = "";
    /**
     * Query for the chosen subcategory. During a search it holds the URL-encoded search text, and
     * the value from before the search is kept in the static previousQuery so that closing the
     * search can restore it.
     */
    protected String chosenSubcatQuery = "";

    /** Flag used to indicate whether the content is being refreshed */
    protected Boolean refreshing = false;

    /** chosen category */
    protected int chosenCategory = 0;
    /** position of the chosen subcategory */
    protected int chosenSubcatPosition = 0;

    /** category type */
    protected int categoryType;

    /** grid view where the thumbnails will be placed */
    protected GridView gridView;
    /** swype to refresh layout **/
    protected SwipeRefreshLayout swipeRefresh;

    /** view shown when the list has no contents */
    protected RelativeLayout emptyLayout;

    /** adapter for the grid view and lists */
    protected LazyGridAdapter adapter;
    /**
     * Adapter built by updateScreen that is still loading its first page. gotXmlRunnable or
     * noXmlRunnable move it into adapter through assignAdapter, and refreshAdapterView always sets
     * it back to null afterwards.
     */
    protected LazyGridAdapter newAdapter;

    /** layout for loading more with swype to refresh setups **/
    protected View refreshButtonLayout;

    /**
     * Status bar for the background video process. onProgress, onDone, onError and onCancel show
     * or hide it, always on the UI thread.
     */
    protected RelativeLayout videoStatusLayout;
    protected CoordinatorLayout coordinatorLayout;
    protected ImageView cancelVideoStatusView;

    /**
     * First visible grid position, saved before rotation, thumbnail size changes and pause.
     * computeColumnPadding and applyThumbSize pass it to setSelection so the grid scrolls back to
     * the same item.
     */
    protected int firstVisiblePosition;

    /**
     * Thumbnail size in dp, read from and saved to the "thumbSize" preference. cycleThumbSize
     * moves it only among 60, 80, 100, 160, 280 and 360.
     */
    protected int thumbSize;

    /** category thumb style*/
    protected int thumbImageStyle;

    /** width of the display, used to limit the column width */
    protected int columnWidth;

    /** flag used to determine whether the activity is being run for the first time*/
    protected boolean started;
    /** layout to show the banner ad **/
    protected LinearLayout adContainer;

    /**
     * Banner built by showAds when AppUtils.isDeviceManufacturer() is false. showAdView later
     * passes it to AdManager.detachAdView.
     */
    protected AdView adView;
    /**
     * Banner built by showAds when AppUtils.isDeviceManufacturer() is true, after the app key has
     * been registered.
     */
    protected AdLayout adLayout;

    /** google and amazon keys to show banner ads **/
    protected String adIdGoogle,adIdAmazon,amazonKey;

    /**
     * Last visible grid position, recorded in onPause together with firstVisiblePosition.
     */
    protected int lastVisiblePosition;

    /**
     * Set from the "search_mode" argument. onCreateView then runs onVoiceSearch with searchQuery.
     * Collapsing the search view clears the flag and opens drawer group 1, child 0.
     */
    protected boolean searchMode;
    /**
     * Menu item that holds the search view. While its action view is expanded, releaseActivity
     * closes the search instead of passing the back handling on to the base class.
     */
    protected MenuItem searchMenuItem;

    private String searchQuery;

    /** category id used for the search results */
    private static int searchRequestCode;

    /** the id for the item that was selected previously */
    protected static int previousCategory;

    /** the query that was selected previously */
    protected static String previousQuery;

    /**
     * Floating action menu. The star button toggles it, and every touch-down on the grid collapses
     * it.
     */
    protected FloatingActionsMenu fabMenu;
    protected FloatingActionButton starFab;
    protected FloatingActionButton userStyleFab;

    /** handler for getting callback for the favorites fragment */

    protected ActivityHelpers.OnAddFavoritesListener favoritesListener;

    /** View representing the root of the layout */
    protected View rootView;

    /** Values used in pinch detector**/
    private ScaleGestureDetector scaleDetector;
    /**
     * Running product of the scale factors within one pinch, reset to 1 on each ACTION_DOWN. For
     * example, two steps of 1.15 give about 1.32, which passes the 1.3 zoom-in threshold in
     * PinchZoomListener.
     */
    private float zoomScale = 1;
    /**
     * Limits each pinch to one thumbnail size step; it is cleared only on the next ACTION_DOWN.
     */
    private boolean zoomInProgress = false;
    /** Loading Dialog is needed when no connection is detected **/
    protected AppCustomDialog loadingDialog;


    /**
     * Starts intent for a result with a shared-element transition. The shared image is the
     * thumbnail image in v, or the pager image if the thumbnail is missing, and the transition is
     * named by the thumbnails string. With no view or no image, the intent starts without options;
     * a null activity does nothing.
     */
    @TargetApi(16)
    public static void startActivityWithTransition(Activity activity,Intent intent,int requestcode,View v){
        if (activity != null) {
            if (v != null) {
                ImageView sharedView = (ImageView) v.findViewById(R.id.image);
                if (sharedView == null){
                    sharedView = (ImageView) v.findViewById(R.id.viewpager_image_imageview);
                }

                if (sharedView != null) {
                    ActivityOptionsCompat activityOptions =
                            ActivityOptionsCompat.makeSceneTransitionAnimation(activity,sharedView,
                                    activity.getString(R.string.thumbnails));

                    activity.startActivityForResult(intent, requestcode, activityOptions.toBundle());
                    // Returning here keeps the plain start below from launching a second activity.
                    return;
                }
            }
            activity.startActivityForResult(intent,requestcode);
        }
    }

    /**
     * Handle changes on the grid view layout when changing from landscape to portrait and viceversa
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // On a configuration change this stops the auto-refresh timer and records the scroll
        // position. It then rebuilds the ads after 250 ms, and after 300 ms it compares the grid
        // width with the old width to adjust thumbnail size, column width and padding.
        AppUtils.logDebug("onConfigurationChanged", "LazyMenuAbs");
        // Cancels any pending 60-second auto-refresh. The end of this method restarts it only for
        // the favorites list.
        this.stopAnimation();
        firstVisiblePosition = gridView.getFirstVisiblePosition();
        AppUtils.logDebug("LazyMenuAbs", "fvp: " + firstVisiblePosition);
        if(!this.isAdFree()) {
            AdManager.runIfAdsAllowed(getContext(), new Runnable() {
                @Override
                public void run() {
                    // The rebuild is posted 250 ms later on the ad container. The inner
                    // runOnUiThread is skipped when the fragment no longer has an activity by
                    // then.
                    rootView.findViewById(R.id.ad_fml)
                            .postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                showAdView();
                                                showAds();
                                            }
                                        });
                                    }
                                }
                            }, 250L);
                }
            });
        }

        // Grid width read before super applies the new configuration. reduceThumbSize compares it
        // with the width 300 ms later, so nothing is relaid out when the width did not change.
        final int width_size = rootView.findViewById(R.id.gridview_fml).getWidth();

        super.onConfigurationChanged(newConfig);
        // Clamps the column width to the thumbnail size in pixels, or to the display width when
        // the display is narrower. For example, if dpToPx gives 480 for the thumbnail size and the
        // display is 1080 px wide, columns become 480 px; on a 400 px display they become 400 px.
        final Runnable setNewLeftPadding = new Runnable() {
        	@Override
        	public void run() {
        		AppUtils.logDebug("LazyMenuAbs", "fvp: " + firstVisiblePosition);
        		if(getActivity()!=null && isAdded()) {
                    columnWidth = AppUtils.getDisplayWidth(getActivity().getWindowManager().getDefaultDisplay());
                    if (columnWidth > AppUtils.dpToPx(getActivity(), thumbSize)) {
                        gridView.setColumnWidth(AppUtils.dpToPx(getActivity(), thumbSize));
                        AppUtils.logDebug("setColumnWidth", "Column: " + AppUtils.dpToPx(getActivity(), thumbSize));
                    } else {
                        gridView.setColumnWidth(columnWidth);
                        AppUtils.logDebug("setColumnWidth", "Column: " + columnWidth);
                    }
                }

                setGlobalListLeftPadding(R.id.gridview_fml);
            }
        };

        final Runnable reduceThumbSize = new Runnable() {
            @Override
            public void run() {
                int width_size_new = rootView.findViewById(R.id.gridview_fml).getWidth();
                AppUtils.logDebug("LazyMenuAbs", "width_size_new: " + width_size_new);
                // While the new width cannot hold two thumbnails, this shrinks the size one step
                // at a time. For example, with dpToPx(280) = 560 and a width of 1000, 1000 < 1120
                // steps down to 160; then if dpToPx(160) = 320, 1000 >= 640 ends the loop.
                if (width_size != width_size_new) {
                    boolean skip = true;
                    while (width_size_new < AppUtils.dpToPx(getActivity(), thumbSize) * 2) {
                        skip = false;
                        int previousThumbSize = thumbSize;
                        cycleThumbSize(1);
                        // At the smallest size, cycleThumbSize(1) leaves thumbSize unchanged, so
                        // this break is the only thing that ends the loop there.
                        if (thumbSize == previousThumbSize) {
                            break;
                        }
                    }

                    // skip stays true only when no size step happened. In that case the column
                    // width is recomputed here; after a step, applyThumbSize has already set it.
                    if (skip) {
                        setNewLeftPadding.run();
                    }
                    setListLeftPadding(R.id.gridview_fml);
                }
            }
        };
        // The 300 ms delay lets the width read in reduceThumbSize reflect the layout after the
        // change.
        gridView.postDelayed(reduceThumbSize,300);

        // The timer runs only on the favorites list, matching the check in onResume.
        if (this.isFavoritesList()) {
            this.resumeAnimation();
        }
    }

    /**
     * Hands the new activity to an existing adapter. The host must implement
     * OnAddFavoritesListener; otherwise attaching fails with a ClassCastException that names the
     * activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if(adapter != null){
            adapter.attachActivity(activity);
        }
        try {
            this.favoritesListener = (ActivityHelpers.OnAddFavoritesListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnAddFavoritesListener");
        }
    }


    /**
     * Detaches the adapter from the activity and drops the favorites listener, so neither keeps a
     * reference to a host that is going away.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if(adapter != null){
            adapter.detachActivity();
        }
        this.favoritesListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.logDebug("onCreate", "LazyMenuAbs");
        scaleDetector = new ScaleGestureDetector(getActivity().getBaseContext(), new PinchZoomListener());
        if (getActivity() == null) {
            AppUtils.logError("LazyMenuAbs", "ERROR getActivity == null setCacheDir failed");
        }
        // Thumbnail size and image style come from the default shared preferences; the size goes
        // through AppUtils.getThumbSize.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        thumbSize = AppUtils.getThumbSize(getActivity(),prefs,"thumbSize");
        thumbImageStyle = prefs.getInt("thumbImage",0);

        setHasOptionsMenu(true);

        // Without arguments every field keeps its declared default, so the category is 0 and
        // categoryType is 0.
        Bundle b = this.getArguments();
        if (b != null) {
            AppUtils.logDebug("LazyMenuAbs", "I have bundle " + b);
            chosenCategory = b.getInt("chosenCat");
            started= b.getBoolean("started",false);
            // When the key is missing the default is -30, which makes both isDrawerEnabled and
            // shouldShowAds return false.
            categoryType = b.getInt("cat_type", -30);
            chosenSubcatPosition = b.getInt("chosenSubcatPosition");

            chosenSubcatQuery = b.getString("chosenSubcatQuery");

            // Null strings are turned into empty ones, so later string operations on these fields
            // do not meet null.
            if(chosenSubcatQuery == null){chosenSubcatQuery="";}
            chosenSubcatName = b.getString("chosenSubcatName");
            if(chosenSubcatName == null){chosenSubcatName="";}

            searchMode = b.getBoolean("search_mode", false);
            searchQuery = b.getString("search_query");


            // The effect id and selected photo are only logged here.
            int effid = b.getInt("effid");
            if (effid != 0) {
                AppUtils.logDebug("LazyMenuAbs", "Selected effect " + effid);
                String selected_photo = b.getString("selected_photo");
                if (selected_photo != null) {
                    AppUtils.logDebug("LazyMenuAbs", "Selected photo " + selected_photo);

                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
        AppUtils.logDebug("LazyMenuAbs", "onCreateView");
        rootView = inflater.inflate(
                R.layout.fragment_mainlazy, container, false);

        adContainer = (LinearLayout)rootView.findViewById(R.id.ad_fml);


        videoStatusLayout = (RelativeLayout)rootView.findViewById(R.id.video_status_fml);
        cancelVideoStatusView = (ImageView)rootView.findViewById(R.id.cancel_video_status);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        // The fragment itself is the refresh listener; onRefresh reloads 2 seconds after the pull.
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.refresh_color,
                R.color.refresh_color_2, R.color.refresh_color_3,
                R.color.refresh_color_4);


        refreshButtonLayout = rootView.findViewById(R.id.refresh_layout);
        refreshButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.logDebug("LazyMenuAbs","REFRESH BUTTON");
                // refreshRunnable runs on a new thread and sends every view change back through
                // runOnUiThread.
                new Thread(refreshRunnable).start();
            }
        });

        coordinatorLayout = (CoordinatorLayout) rootView.findViewById(R.id.done_coord_layout);

        fabMenu = (FloatingActionsMenu) rootView.findViewById(R.id.fab_plus_favorite);
        starFab = (FloatingActionButton) rootView.findViewById(R.id.fab_star);
        starFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fabMenu.isExpanded()) {
                    fabMenu.collapse();
                } else {
                    fabMenu.expand();
                }
            }
        });
        userStyleFab = (FloatingActionButton) rootView.findViewById(R.id.fab_user_style);

        gridView = (GridView) rootView.findViewById(R.id.gridview_fml);
        emptyLayout = (RelativeLayout) rootView.findViewById(R.id.favorites_empty);

        // Only on the first run, marked by the "started" argument, does the launch intent choose
        // the start. A view action starts from the web, a gallery intent from a share, and a
        // search intent runs a voice search with the "query" extra; anything else uses the default
        // start.
        if(started){
            if(AppUtils.isViewAction(getActivity().getIntent())){
                AppUtils.logDebug("LazyMenuAbs", "Starting from web ---> true");
                setStartingFromWeb(true);
                startFromWeb();
            }else if(AppUtils.isGalleryIntent(getActivity().getIntent())) {
                startFromShare();
            }else if(AppUtils.isSearchIntent(getActivity().getIntent())){
                String query = getActivity().getIntent().getStringExtra("query");
                AppUtils.logDebug("LazyMenuAbs", "Enter Voice Search with query: " + query);
                onVoiceSearch(query);
            }else{
                startDefault();
            }
        }
        if(searchMode) {
            onVoiceSearch(searchQuery);
        }

        // In offline mode with no favorites the empty layout replaces the grid. Online, the grid
        // is always visible.
        if (this.isOfflineMode()) {
            if(FavoritesManager.isFavsEmpty(getActivity())) {
                emptyLayout.setVisibility(View.VISIBLE);
                gridView.setVisibility(View.GONE);
            }
        } else {
            gridView.setVisibility(View.VISIBLE);
        }

        // Padding clips content only up to API 10. Later versions draw items into the padding area
        // while scrolling.
        if (AppConfig.sdkVersion <= Build.VERSION_CODES.GINGERBREAD_MR1){
            gridView.setClipToPadding(true);
        } else {
            gridView.setClipToPadding(false);
        }

        // The column width starts at the display width and is clamped to the thumbnail size in
        // pixels, as in onConfigurationChanged and applyThumbSize.
        columnWidth = AppUtils.getDisplayWidth(getActivity().getWindowManager().getDefaultDisplay());

        if (columnWidth > AppUtils.dpToPx(getActivity(), thumbSize)) {
            gridView.setColumnWidth(AppUtils.dpToPx(getActivity(), thumbSize));
        } else {
            gridView.setColumnWidth(columnWidth);
        }

        // -1 is GridView.AUTO_FIT, so the column count follows from the column width. NO_STRETCH
        // keeps columns at that width, and the spare width is split by setGlobalListLeftPadding.
        gridView.setNumColumns(-1);
        gridView.setStretchMode(GridView.NO_STRETCH);

        setGlobalListLeftPadding(R.id.gridview_fml);

        gridView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int eventaction = event.getAction();

                // Every touch goes through the pinch detector first. Its result decides whether
                // the swipe-refresh layout may intercept the touch, so a pinch is not taken for a
                // pull.
                boolean scaleEvent = scaleDetector.onTouchEvent(event);
                swipeRefresh.requestDisallowInterceptTouchEvent(scaleEvent);

                switch (eventaction) {
                case MotionEvent.ACTION_DOWN:
                    if (fabMenu != null) {
                        fabMenu.collapse();
                    }

                    if (adapter != null) {
                        // When a touch-down starts near the end of the list, the next page is
                        // requested. If the adapter has already reached its end, the refresh
                        // spinner is stopped instead.
                        if (isNearEnd(adapter.getCount())) { // last page
                            AppUtils.logDebug("LazyMenuAbs",
                                    "last page visible AdapterCount: "
                                            + gridView.getCount());
                            AppUtils.logDebug(
                                    "LazyMenuAbs",
                                    "last page end: "
                                            + adapter.isEndReached());
                            if (!adapter.isEndReached()) {
                                loadMore(adapter, false, true, true);
                            }else{
                                swipeRefresh.setRefreshing(false);
                                refreshing = false;
                            }
                        }
                    }
                    // Each new touch starts a new pinch, so one pinch again allows one size step.
                    zoomScale = 1;
                    zoomInProgress = false;
                    break;
                }
                // Returning false leaves the event to the grid, so scrolling and item clicks still
                // work.
                return false;
            }
        });
        /*
         * On Click event for Single Grid Item
         */
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                AppUtils.logDebug("LazyMenuAbs", "onItemClick");
                // The clicked effect is recorded for app indexing and analytics under its effect
                // id, then handed to the subclass with both flags false. A toast with the id
                // appears only when AppConfig.showEffidToast is set.
                BaseEffect lao = adapter.getEffect(position);
                if (AppConfig.showEffidToast) {
                    AppUtils.logDebug("LazyMenuAbs", "Effid selected " + lao.effectId);
                    Toast.makeText(getActivity(), "Effid "
                            + lao.effectId, Toast.LENGTH_SHORT).show();
                }

                AppIndexingUtils.recordView(getActivity(), lao.effectId, lao.title);
                AnalyticsUtils.sendEvent(getContext(), "item", "view", Integer.toString(lao.effectId));

                onItemClicked(v, lao, false, false);
            }
        });
        /* Load ads only if the app is not ad free */
        if(!this.isAdFree()) {
            // Once AdManager allows ads, onAdsReady runs before showAds. Any exception from
            // building the banner is logged, so view creation carries on.
            AdManager.runIfAdsAllowed(getContext(), new Runnable() {
                @Override
                public void run() {
                    LazyMenuFragment.this.onAdsReady();

                    try {
                        showAds();
                    } catch (Exception e) {
                        AppUtils.printStackTrace(e);
                    }
                }
            });
        }

        // A fresh adapter is built and loaded only when there is no adapter yet or it holds no
        // items.
        if(adapter == null || adapter.isEmpty()) {
            this.updateScreen();
        }
        /* LAYOUT VIEW IS RETURNED */
        return rootView;
    }

    /**
     * Styles the search view and wires its expand and query listeners. SEARCH is the category id
     * that marks search results in chosenCategory.
     */
    protected void setupSearchView(SearchView searchView, ImageView searchButtonView, SearchView.SearchAutoComplete searchAutoComplete, View searchplate, MenuItem menuSearch, int SEARCH) {
        AppUtils.logDebug("LazyMenuAbs", "searchview setup");
        searchButtonView.setImageResource(R.drawable.drawer_menu_search);


        searchplate.setBackgroundResource(R.drawable.texfield_searchview_holo_light);

        // Reflection sets TextView's private mCursorDrawableRes to 0 on the search text field. If
        // the field cannot be reached, the default cursor stays and only a debug line is logged.
        try {
            Field mCursorDrawableRes =
                    TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(searchAutoComplete,
                    0);
        } catch (Exception e) {
            AppUtils.logDebug("LazyMenuAbs", "Cursor not available");
        }

        MenuItemCompat.setOnActionExpandListener(menuSearch, new SearchExpandListener(this, SEARCH));

        searchView.setOnQueryTextListener(new SearchQueryListener(this, SEARCH,searchAutoComplete));

    }

    /**
     * Keeps the fragment through a weak reference, so the menu item does not keep it alive.
     * Expanding locks the host drawer; collapsing unlocks it and restores the list shown before
     * the search.
     */
    public static class SearchExpandListener implements MenuItemCompat.OnActionExpandListener {
        WeakReference<LazyMenuFragment> fragmentRef = null;

        int searchRequest;

        public SearchExpandListener(LazyMenuFragment l, int s) {
            fragmentRef = new WeakReference<LazyMenuFragment>(l);
            searchRequest = s;
        }

        /**
         * Locks the drawer while the search field is open. Returning true lets the action view
         * expand.
         */
        @Override
        public boolean onMenuItemActionExpand(
                MenuItem arg0) {
            Activity main = fragmentRef.get().getActivity();
            if(main!=null && main instanceof MainDrawerActivity){
                ((MainDrawerActivity) main).lockDrawer(fragmentRef.get().getActivity());
            }
            return true;
        }

        @Override
        public boolean onMenuItemActionCollapse(final MenuItem arg0) {
            final LazyMenuFragment lma = fragmentRef.get();
            Activity main = lma.getActivity();
            if (main!=null && main instanceof MainDrawerActivity) {
                ((MainDrawerActivity) main).unlockDrawer();
            }

            // Only when search results are on screen: the saved category and query come back, the
            // empty layout is shown for offline mode with no favorites, and the grid reloads.
            if (lma.chosenCategory == searchRequest) {

                lma.hideRefresh();


                lma.chosenCategory = previousCategory;
                lma.chosenSubcatQuery = previousQuery;

                if (lma.isOfflineMode() && FavoritesManager.isFavsEmpty(lma.getActivity())) {
                    lma.emptyLayout.setVisibility(View.VISIBLE);
                    lma.gridView.setVisibility(View.GONE);
                }

                lma.updateScreen();
            }

            // A search opened from the "search_mode" argument ends here. The flag is cleared and
            // the drawer opens group 1, child 0.
            if(fragmentRef.get().searchMode && main instanceof MainDrawerActivity){
                fragmentRef.get().searchMode = false;
                ((MainDrawerActivity) main).openGroupChild(1, 0);
            }

            (new Handler()).postDelayed(new Runnable() {
                public void run() {
                    // Runs 10 ms after the collapse, after the reload above has started. Returning
                    // true below lets the action view collapse.
                    lma.resetData();
                }
            }, 10);

            return true;
        }
    }

    /**
     * Its constructor writes the static searchRequestCode, so the code from the most recently
     * built listener applies to every instance.
     */
    public static class SearchQueryListener implements SearchView.OnQueryTextListener {
        private WeakReference<LazyMenuFragment> fragmentRef;
        SearchView.SearchAutoComplete searchAutoComplete;

        public SearchQueryListener(LazyMenuFragment fragment, int search, SearchView.SearchAutoComplete sac) {
            fragmentRef = new WeakReference<LazyMenuFragment>(fragment);
            searchRequestCode = search;
            searchAutoComplete = sac;
        }

        @Override
        public boolean onQueryTextSubmit(String arg0) {
            // A fragment that has already been collected gives false, so the search view treats
            // the submission as unhandled.
            if (fragmentRef.get()!=null) {
                AnalyticsUtils.sendEvent(fragmentRef.get().getContext(), "item", "search", arg0);
                return fragmentRef.get().submitSearch(arg0, searchRequestCode, searchAutoComplete);
            }
            return false;
        }

        @Override
        public boolean onQueryTextChange(String arg0) {

            LazyMenuFragment fragment = fragmentRef.get();

            // Clearing the text while results are shown restores the earlier list, as collapsing
            // does, and returns true; otherwise the change is left to the search view.
            if (fragment.chosenCategory == searchRequestCode && arg0.equals("")) {
                fragment.hideRefresh();

                fragment.chosenCategory = previousCategory;
                fragment.chosenSubcatQuery = previousQuery;
                if (fragment.isOfflineMode() && FavoritesManager.isFavsEmpty(fragment.getActivity())) {
                    fragment.emptyLayout.setVisibility(View.VISIBLE);
                    fragment.gridView.setVisibility(View.GONE);
                }

                fragment.updateScreen();
                return true;
            }
            return false;
        }
    }


    /**
     * Switches to search results. The first submission saves the current category and query in the
     * static previous fields. Later submissions while already in search keep the saved values, so
     * closing still goes back to the list from before the search.
     */
    public boolean submitSearch(String query,int SEARCH ,SearchView.SearchAutoComplete searchAutoComplete) {
        try {


            if (chosenCategory != SEARCH) {
                previousCategory = chosenCategory;
                previousQuery = chosenSubcatQuery;
                chosenCategory = SEARCH;
            }

            // An empty query returns false, but chosenCategory has already been set to SEARCH
            // above.
            if (query.equals("")) {
                return false;

            }

            // The query goes URL-encoded into chosenSubcatQuery for the request and unchanged into
            // chosenSubcatName for display. For example, "red car" becomes "red+car".
            chosenSubcatQuery = URLEncoder.encode(query, "utf-8");
            chosenSubcatName = query;

            // Hides the keyboard and clears focus from the field, so the results are not covered.
            InputMethodManager inputManager = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                inputManager.hideSoftInputFromWindow(
                        rootView.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }

            if (searchAutoComplete != null) {
                searchAutoComplete.clearFocus();
            }
        } catch (UnsupportedEncodingException e) {
            AppUtils.printStackTrace(e);
        }
        // Shows the grid in place of the empty layout and starts a full reload with the new query.
        emptyLayout.setVisibility(View.GONE);
        gridView.setVisibility(View.VISIBLE);

        updateScreen();

        return true;
    }

    /**
     * Ends the app-indexing view begun by the item clicks.
     */
    @Override
    public void onStop() {
        AppIndexingUtils.recordViewEnd(this.getActivity());
        super.onStop();
    }

    /**
     * Moves the size one step along 60, 80, 100, 160, 280 and 360. Action 0 steps up and wraps
     * from 360 to 60; 1 steps down and stops at 60; 2 steps up and stops at 360; any other action
     * does nothing. It starts from the saved preference rather than the field. For example, 100
     * with action 1 gives 80.
     */
    protected void cycleThumbSize(int action) {
        boolean dont_change = false;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        thumbSize = prefs.getInt("thumbSize",100);

        // Sizes below 60 become -1, which falls into each else branch and resets to 60. Any other
        // unlisted size also resets to 60.
        if (thumbSize < 60) thumbSize = -1;

        switch (action) {
            case 0:

                if (thumbSize == 60) {
                    thumbSize = 80;
                } else if (thumbSize == 80){
                    thumbSize = 100;
                }else if (thumbSize == 100){
                    thumbSize = 160;
                }else if (thumbSize == 160){
                    thumbSize = 280;
                }else if (thumbSize == 280){
                    thumbSize = 360;
                }else if (thumbSize == 360){
                    thumbSize = 60;
                }else {
                    thumbSize = 60;
                }
                break;

            case 1:

                if (thumbSize == 60) {
                    dont_change = true;
                } else if (thumbSize == 80){
                    thumbSize = 60;
                }else if (thumbSize == 100){
                    thumbSize = 80;
                }else if (thumbSize == 160){
                    thumbSize = 100;
                }else if (thumbSize == 280){
                    thumbSize = 160;
                }else if (thumbSize == 360){
                    thumbSize = 280;
                }else {
                    thumbSize = 60;
                }
                break;

            case 2:

                if (thumbSize == 60) {
                    thumbSize = 80;
                } else if (thumbSize == 80){
                    thumbSize = 100;
                }else if (thumbSize == 100){
                    thumbSize = 160;
                }else if (thumbSize == 160){
                    thumbSize = 280;
                }else if (thumbSize == 280){
                    thumbSize = 360;
                }else if (thumbSize == 360){
                    dont_change = true;
                }else {
                    thumbSize = 60;
                }
                break;

            default:
                return;
		}

        // At the end of the range nothing is saved, relaid out or reloaded.
        if (dont_change == false) {
            applyThumbSize(thumbSize, action);
        }
    }

    /**
     * Saves the size, clamps the column width again, pads the grid again and, unless action is -1,
     * reloads the grid. For any action other than 0, the first visible position is restored after
     * the reload starts.
     */
    protected void applyThumbSize(int thumbSize, int action) {
        this.thumbSize = thumbSize;

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getActivity().getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("thumbSize", thumbSize);
        editor.apply();

        // Taken before the reload, so setSelection below and in computeColumnPadding return to the
        // same item.
        firstVisiblePosition = gridView.getFirstVisiblePosition();

        AppUtils.logDebug("ScaledGesture", "fvp: " + firstVisiblePosition);

        if (columnWidth > AppUtils.dpToPx(getActivity(), thumbSize)) {
            gridView.setColumnWidth(AppUtils.dpToPx(getActivity(), thumbSize));
        } else {
            gridView.setColumnWidth(columnWidth);
        }

        setGlobalListLeftPadding(R.id.gridview_fml);

        // -1 only stores the size without reloading the grid
        if (action != -1) {
            updateScreen();

            final Runnable setSelection = new Runnable() {
				@Override
				public void run() {
                    gridView.setSelection(firstVisiblePosition);
                    AppUtils.logDebug("ScaledGesture", "set fvp: " + firstVisiblePosition);
				}
            };
            // Action 0 cycles with wrap-around and does not restore the position; actions 1 and 2
            // from pinching do.
            if (action != 0) {
                gridView.post(setSelection);
            }
        }
    }

    /**
     * Turns a pinch into at most one size step. The scale must reach 1.3 or more to grow
     * thumbnails (action 2) or 0.8 or less to shrink them (action 1); values in between change
     * nothing.
     */
    private class PinchZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            zoomScale *= detector.getScaleFactor();

            if(!zoomInProgress) {
                if (zoomScale >= 1.3f) {
                    // zoom in
                    cycleThumbSize(2);
                    zoomInProgress = true;
                } else if (zoomScale <= 0.8f) {
                    // zoom out
                    cycleThumbSize(1);
                    zoomInProgress = true;
                }
            }

            return true;
        }
    }

    /**
     * Left padding is pad[0] from computeColumnPadding. Top padding is half of that, capped at 20
     * dp; right and bottom are 0. For example, a left padding of 50 px gives a top of 25 px unless
     * dpToPx(20) is smaller.
     */
    public void setListLeftPadding(int view_resource){
        if (getActivity() != null) {
            AppUtils.logDebug("setListLeftPadding", "ENTRO GET ACTIVITY ALIVE");
            int lrp = computeColumnPadding(view_resource);
            AppUtils.logDebug("setListLeftPadding", "lrp:" + lrp + ", lrp/2: " + Math.min((lrp / 2), AppUtils.dpToPx(getActivity(), 20)));
            gridView.setPadding(lrp, Math.min((lrp / 2), AppUtils.dpToPx(getActivity(), 20)), 0, 0);
        }
    }

    /**
     * Runs setListLeftPadding at the next global layout, when the view has its measured width,
     * then removes the listener so it runs once. Before API 16 the older removal method is used.
     * If the saved observer is no longer alive, the view's current observer is used.
     */
    protected void setGlobalListLeftPadding(final int view_resource){
        AppUtils.logDebug("LazyMenuAbs", "setGlobalListLeftPadding");
        final View myView = rootView.findViewById(view_resource);
        final ViewTreeObserver vto = myView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            @SuppressLint("NewApi")
            public void onGlobalLayout() {
                setListLeftPadding(view_resource);
                AppUtils.logDebug("LazyMenuAbs", "entering onGlobalLayout!!");
                if(AppConfig.sdkVersion<16){
                    if(vto.isAlive()){
                        vto.removeGlobalOnLayoutListener(this);
                    }else{
                        myView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }else{
                    if(vto.isAlive()){
                        vto.removeOnGlobalLayoutListener(this);
                    }else{
                        myView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            }
        });
    }

    /**
     * Splits the spare width with AppUtils.computeThumbPadding. pad[0] is returned as the left
     * padding, pad[1] becomes the horizontal spacing and half of it the vertical spacing. The grid
     * then scrolls back to firstVisiblePosition.
     */
    protected int computeColumnPadding(int view_resource) {
        int dw = rootView.findViewById(view_resource).getWidth();
        AppUtils.logDebug("LazyMenuAbs", "dw: " + dw);
        int pad[] = AppUtils.computeThumbPadding(dw, AppUtils.dpToPx(getActivity(), thumbSize));

        gridView.setHorizontalSpacing(pad[1]);
        gridView.setVerticalSpacing(pad[1] / 2);
        gridView.setSelection(firstVisiblePosition);
        gridView.invalidate();

        return pad[0];
    }

    /**
     * True once the last visible position is within 18 items of the end. For example, with 60
     * items it becomes true when position 41 (60 - 1 - 18) is visible.
     */
    public Boolean isNearEnd(int total) {
        final int LOAD_POSITION = 18;
        return gridView.getLastVisiblePosition() >= total - 1 - LOAD_POSITION;
    }

    /**
     * Builds one banner into adContainer: the Amazon library's banner when
     * AppUtils.isDeviceManufacturer() is true (registering the app key first), and the Google one
     * otherwise. An empty id throws IllegalArgumentException inside the runnable, where the catch
     * logs it, so no banner is built.
     */
    public void showAds() throws IllegalArgumentException{
        AppUtils.logDebug("LazyMenuAbs", "SHOW ADD FIRST STAGE");
        if (!isAdFree()){
            AdManager.runIfAdsAllowed(getContext(), new Runnable() {
                @Override
                public void run() {
                    try {
                        AppUtils.logDebug("LazyMenuAbs","SHOW ADD SECOND STAGE");
                        if (AppUtils.isDeviceManufacturer()) {
                            if (amazonKey.equals("") || adIdAmazon.equals("")) {
                                throw new IllegalArgumentException("AMAZON_KEY or AD_ID_AMAZON is empty");
                            } else {
                                AdManager.registerAmazonApp(getActivity(), amazonKey);

                                adLayout = AdManager.createAmazonBanner(getActivity(), gridView, adContainer, adIdAmazon);

                                AppUtils.logDebug("LazyMenuAbs", "Entro en showads");
                            }
                        }else{
                            if (adIdGoogle.equals("")) {
                                throw new IllegalArgumentException("AD_ID_GOOGLE is empty");
                            } else{
                                adView = AdManager.loadBannerAd(getActivity(), gridView, adContainer, adIdGoogle);
                                AppUtils.logDebug("LazyMenuAbs", "Entro en showads");
                            }
                        }
                    }catch (Exception e) {
                        AppUtils.printStackTrace(e);
                    }
                }
            });
        }
    }

    /**
     * Passes adView and the ad container id to AdManager.detachAdView, only when ads are allowed.
     * onConfigurationChanged and onDestroy call it.
     */
    protected void showAdView(){
        AdManager.runIfAdsAllowed(getContext(), new Runnable() {
            @Override
            public void run() {
                AdManager.detachAdView(getActivity(), R.id.ad_fml, adView);
            }
        });
    }

    /**
     * The refresh button is hidden when there are items, in offline mode, or when the empty state
     * is active; the empty state shows the search-empty texts. Online with no items, the button is
     * shown.
     */
    protected void showRefresh() {
        if(rootView!=null) {
            AppUtils.logDebug("LazyMenuAbs", "showRefresh");
            if ((adapter != null && !adapter.isEmpty()) || this.isOfflineMode() || this.isEmptyStateActive()) {
                refreshButtonLayout.setVisibility(View.GONE);

                if(this.isEmptyStateActive()){
                    rootView.findViewById(R.id.favorites_empty).setVisibility(View.VISIBLE);
                    ((TextView)rootView.findViewById(R.id.favorites_empty_title)).setText(R.string.search_empty_title);
                    ((TextView)rootView.findViewById(R.id.favorites_empty_description)).setText(R.string.search_empty_description);
                }

            } else {
                AppUtils.logDebug("showRefresh", "fragment");
                refreshButtonLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Hides the refresh button and, for the empty state, hides the empty layout and puts back the
     * favorites texts that showRefresh replaced.
     */
    protected void hideRefresh() {

        AppUtils.logDebug("LazyMenuAbs","hideRefresh");

        refreshButtonLayout.setVisibility(View.GONE);

        if (this.isEmptyStateActive()){
            rootView.findViewById(R.id.favorites_empty).setVisibility(View.GONE);
            ((TextView)rootView.findViewById(R.id.favorites_empty_title)).setText(R.string.no_fav1);
            ((TextView)rootView.findViewById(R.id.favorites_empty_description)).setText(R.string.empty_favs);
        }

    }

    /**
     * Public entry to refreshLayoutRunnable.
     */
    public void runRefreshLayout(){
        if(refreshLayoutRunnable != null){
            refreshLayoutRunnable.run();
        }
    }

    /**
     * Runs in onCreateView once ads are allowed, just before showAds reads adIdGoogle, adIdAmazon
     * and amazonKey.
     */
    protected abstract void onAdsReady();

    /**
     * Sets adapter and clears grid view
     */
    protected void updateScreen() {
        // The current adapter stays on the grid until a callback of the new adapter replaces it.
        AppUtils.logDebug("LazyMenuAbs", "updateScreen");
        resetData();
        // applyThumbSize is called with action -1 here, so it does not call updateScreen again.
        resetThumbnailsIfNeeded();
        newAdapter = createAdapter(thumbSize, false, noXmlRunnable, gotXmlRunnable);
        loadMore(newAdapter, true, true, true);
    }

    /**
     * The favorites and user-style lists always use size 100. The size is saved without a reload.
     */
    private void resetThumbnailsIfNeeded() {
        boolean isFavoritesOrUserStyles = this.isFavoritesList() || this.isUserStyleList();
        if(isFavoritesOrUserStyles) {
            applyThumbSize(100, -1);
        }
    }


    /**
     * Runs on the thread started by the refresh button. A failed server check shows the server
     * error dialog, the grid reloads in every case, and without network the no-internet dialog is
     * also shown. A NullPointerException is caught and logged.
     */
    protected Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if(getActivity() != null) {
                    boolean ok = ServerConfig.isServerAvailable(getActivity());
                    if (!ok) {
                        getActivity().runOnUiThread(hideLoadingRunnable);
                    }
                    getActivity().runOnUiThread(updateScreenRunnable);

                    if (!InternetUtils.isNetworkAvailable(getActivity())) {
                        getActivity().runOnUiThread(loadAdRunnable);
                    }
                }
            }catch (NullPointerException e){
                AppUtils.printStackTrace(e);
            }
        }
    };

    /**
     * Shows the server error dialog while the fragment still has an activity.
     */
    protected Runnable hideLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            if (getActivity()!=null) {
                InternetUtils.showServerErrorDialog(getActivity());
            }
        }
    };

    /**
     * Adapter callback for a load that brings nothing. It stops the spinner and installs
     * newAdapter if there is one. On the favorites list it shows the empty user-style texts.
     * Elsewhere it shows the refresh button, then hides it again when the current adapter still
     * has items.
     */
    private Runnable noXmlRunnable = new Runnable() {

        @Override
        public void run() {
            AppUtils.logDebug("LazyMenuAbs", "NO_XML");
            swipeRefresh.setRefreshing(false);
            refreshing = false;
            // assignAdapter gives false when newAdapter is null, and then the grid keeps its
            // adapter.
            boolean setAdapter = assignAdapter(newAdapter);
            refreshAdapterView(setAdapter);
            if (LazyMenuFragment.this.isFavoritesList()){
                emptyLayout.setVisibility(View.VISIBLE);
                gridView.setVisibility(View.GONE);
                ((TextView)rootView.findViewById(R.id.favorites_empty_title)).setText(R.string.empty_userstyle_title);
                ((TextView)rootView.findViewById(R.id.favorites_empty_description)).setText(R.string.empty_userstyle);
            }else {
                showRefresh();

                if (adapter != null && !adapter.isEmpty()) {
                    hideRefresh();
                    adapter.notifyDataSetChanged();
                }


            }

        }
    };

    /**
     * Adapter callback for a loaded page. assignAdapter gives false for later pages of the same
     * adapter, because newAdapter has already been cleared, so the grid's adapter is set only
     * after a fresh updateScreen.
     */
    private Runnable gotXmlRunnable = new Runnable() {

        @Override
        public void run() {
            AppUtils.logDebug("LazyMenuAbs", "GOT_XML");

            // These defaults make a missing adapter count as empty and finished, which sends it to
            // noXmlRunnable.
            int aux_gcadcnt = -1;
            boolean aux_gcbf = true;

            boolean setAdapter = assignAdapter(newAdapter);

            if (adapter != null) {
                aux_gcadcnt = adapter.getCount();
                AppUtils.logDebug("LazyMenuAbs",
                        "adapter.getCount(): "
                                + adapter.getCount());
                aux_gcbf = adapter.isEndReached();
                adapter.notifyDataSetChanged();
            }

            // No items goes to the same handling as a failed load.
            if (aux_gcadcnt <= 0) {
                noXmlRunnable.run();
            } else {
                hideRefresh();

                // While the last page is still in view, more pages remain and the list is online,
                // the next page is fetched at once, so a short first page fills the screen.
                if (isNearEnd(aux_gcadcnt) && !aux_gcbf && !LazyMenuFragment.this.isOfflineMode()) {
                    refreshAdapterView(setAdapter);
                    loadMore(adapter, false, true, true);
                } else {
                    AppUtils.logDebug("LazyMenuAbs", "GOT_XML swype_refresh_false");
                    swipeRefresh.setRefreshing(false);
                    refreshing = false;
                    refreshAdapterView(setAdapter);
                }
            }
        }
    };

    /**
     * Starts the spinner only when it is not already running.
     */
    protected Runnable showRefreshRunnable = new Runnable() {
        public void run() {
            AppUtils.logDebug("LazyMenuAbs", "updateGridInProgress");
            if(!swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(true);
            }
        }
    };

    /**
     * Shows the no-internet dialog and keeps it in loadingDialog, so onPause can dismiss it.
     */
    protected Runnable loadAdRunnable = new Runnable() {
        public void run() {
            if (getActivity()!=null) {
                loadingDialog = InternetUtils.showNoInternetDialog(getActivity());
            }
        }
    };

    /**
     * In offline mode it shows the empty layout when there are no favorites, or else reloads. In
     * every mode it then notifies the adapter, requests a layout pass and asks the host to refresh
     * its drawer adapter.
     */
    public Runnable refreshLayoutRunnable = new Runnable(){
        public void run() {
            if (LazyMenuFragment.this.isOfflineMode() ) {
                if (FavoritesManager.isFavsEmpty(getActivity())) {
                    emptyLayout.setVisibility(View.VISIBLE);
                    gridView.setVisibility(View.GONE);
                    swipeRefresh.setRefreshing(false);
                    refreshing = false;
                } else {
                    emptyLayout.setVisibility(View.GONE);
                    gridView.setVisibility(View.VISIBLE);
                    updateScreen();
                }
            }

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            gridView.requestLayout();

            if (favoritesListener != null) {
                favoritesListener.refreshDrawerAdapter();
            }
        }
    };

    /**
     * Reload entry that runOnUiThread and FavoritesManager.refreshFavorites can take as a
     * Runnable.
     */
    public Runnable updateScreenRunnable = new Runnable(){
        public void run() {
            updateScreen();
        }
    };

    /**
     * Registers the dialog that autoRefreshGotXmlRunnable updates with progress for a matching
     * effect id.
     */
    public void setDialog(AppCustomDialog dialog) {
        this.shownDialog = dialog;
    }

    /**
     * Updated only while it is showing and its effectId matches a reloaded shared-style item.
     */
    private AppCustomDialog shownDialog = null;

    /**
     * Ends an auto-refresh cycle. It empties and drops the pending adapter and cancels the next
     * 60-second run that animationRunnable has already posted.
     */
    private Runnable autoRefreshNoXmlRunnable = new Runnable() {
        public void run() {
            AppUtils.logDebug("LazyMenuAbs", "autoRefreshNoXML");
            if(pendingAdapter != null) {
                pendingAdapter.clear();
            }
            pendingAdapter = null;
            stopAnimation();
        }
    };

    /**
     * Copies progress and status fields of shared-style items from the reloaded pendingAdapter
     * onto the matching items of the shown adapter, and updates an open dialog for the same
     * effect. The grid is then redrawn without changing its adapter. The timer stops when no style
     * is below 100, or when nothing is shown.
     */
    private Runnable autoRefreshGotXmlRunnable = new Runnable() {

        @Override
        public void run() {
            AppUtils.logDebug("LazyMenuAbs", "autoRefreshGoTXML");
            AppUtils.logDebug("autoRefreshGoTXML","adapter: "+adapter);
            if (adapter!=null && !adapter.isEmpty()) {
                BaseEffect autoRef_lao = null;
                BaseEffect orig_lao = null;
                boolean style_in_progress = false;
                for(int i=0; i<pendingAdapter.getCount(); i++) {
                    autoRef_lao = pendingAdapter.getEffect(i);
                    orig_lao = null;
                    if (autoRef_lao!=null && autoRef_lao instanceof SharedStyleEffect) {
                        // Each pending item is matched against every current item by effect id,
                        // so an item that has moved keeps receiving its progress.
                        for(int j=0; j < adapter.getCount(); j++) {
                            AppUtils.logDebug("LazyMenuAbs", "lao.effid: " + autoRef_lao.effectId + ", j=" + j);
                            if (adapter.getItemId(j) == autoRef_lao.effectId) {
                                orig_lao = adapter.getEffect(j);
                                break;
                            }
                        }

                        if (orig_lao!=null && orig_lao instanceof SharedStyleEffect) {
                            // A single style below 100 keeps the 60-second cycle going.
                            if (((SharedStyleEffect) autoRef_lao).progress<100) {
                                style_in_progress = true;
                            }
                            ((SharedStyleEffect) orig_lao).progress = ((SharedStyleEffect) autoRef_lao).progress;
                            ((SharedStyleEffect) orig_lao).failed = ((SharedStyleEffect) autoRef_lao).failed;
                            ((SharedStyleEffect) orig_lao).shared = ((SharedStyleEffect) autoRef_lao).shared;
                            ((SharedStyleEffect) orig_lao).canceled = ((SharedStyleEffect) autoRef_lao).canceled;
                            ((SharedStyleEffect) orig_lao).categoryName = ((SharedStyleEffect) autoRef_lao).categoryName;
                            ((SharedStyleEffect) orig_lao).userId = ((SharedStyleEffect) autoRef_lao).userId;
                            ((SharedStyleEffect) orig_lao).username = ((SharedStyleEffect) autoRef_lao).username;
                        }
                        if (shownDialog != null && shownDialog.effectId == autoRef_lao.effectId && shownDialog.isShowing()) {
                            shownDialog.showProgress(getActivity(), (SharedStyleEffect) autoRef_lao);
                        }
                    }
                }

                // false keeps the grid's current adapter; only the changed fields are redrawn.
                refreshAdapterView(false);
                gridView.invalidate();
                if (!style_in_progress) {
                    autoRefreshNoXmlRunnable.run();
                }
            }else{
                autoRefreshNoXmlRunnable.run();
            }
            // The pending adapter is dropped on every path, so each cycle builds a new one.
            if(pendingAdapter != null) {
                pendingAdapter.clear();
            }
            pendingAdapter = null;
        }
    };

    /**
     * Second adapter used only by the auto-refresh cycle. It is never set on the grid.
     */
    private LazyGridAdapter pendingAdapter;

    /**
     * Every 60 seconds: builds an adapter over the same URLs, with the news flag taken from
     * started or refreshing. It loads the first page without touching the spinner or the shown
     * adapter, then posts the next run.
     */
    private Runnable animationRunnable = new Runnable() {
        public void run() {
            pendingAdapter = createAdapter(thumbSize, started || refreshing, autoRefreshNoXmlRunnable, autoRefreshGotXmlRunnable);
            loadMore(pendingAdapter, false, false, false);
            resumeAnimation();
        }
    };

    /**
     * Created with the fragment, so its runnables run on the looper of the thread that built the
     * fragment.
     */
    private Handler animationHandler = new Handler();

    /**
     * Each call posts one more run 60 seconds ahead and does not replace an earlier post. onResume
     * and onConfigurationChanged call stopAnimation before it.
     */
    private void resumeAnimation() {
        AppUtils.logDebug("LazyMenuAbs","resume animation pager");
        if(animationHandler != null) {
            animationHandler.postDelayed(animationRunnable, 60000);
        }
    }

    /**
     * Removes every pending post of animationRunnable.
     */
    private void stopAnimation() {
        if(animationHandler != null) {
            AppUtils.logDebug("LazyMenuAbs", "stop animation pager");
            animationHandler.removeCallbacks(animationRunnable);
        }
    }

    /**
     * Chooses the offline behaviour: favorites-based refresh in onRefresh, the empty layout when
     * there are no favorites, and no eager paging in gotXmlRunnable.
     */
    protected abstract Boolean isOfflineMode();

    public abstract boolean isAdFree();
    protected abstract boolean usesNewsFeed();
    protected abstract Long getCacheTtl();

    protected abstract void onItemClicked(View view, BaseEffect lao, boolean secondChance, boolean fromNewEffects);

    protected abstract void startFromWeb();
    protected abstract void startFromShare();
    protected abstract void startDefault();
    protected abstract void onVoiceSearch(String query);

    protected abstract String getCategoryName();
    /**
     * A null from getUrlBase or getUrlParams makes createAdapter return null, which loadMore
     * treats as a finished load.
     */
    protected abstract String getUrlBase();
    protected abstract String getUrlParams();

    /**
     * Returns null, with an error logged, when any callback or URL part is null. The last argument
     * tells the adapter whether the list is favorites or user styles.
     */
    protected LazyGridAdapter createAdapter(int thumb_size, boolean news_flag, Runnable noXml, Runnable gotXml) {
        AppUtils.logDebug("LazyMenuAbs", "clearAdapter");
        LazyGridAdapter lazyAdapter = null;

        String url_base = getUrlBase();
        String url_params = getUrlParams();
        Long ttl = getCacheTtl();
        AppUtils.logDebug("LazyMenuAbs", "ttl: " + ttl);
        if (gotXml == null || noXml == null || url_base == null || url_params == null) {
            AppUtils.logError("LazyMenuAbs", "Adapter has not been created");
        } else {
            lazyAdapter = new LazyGridAdapter(
                    getActivity(),
                    this,
                    thumb_size,
                    ttl,
                    url_base,
                    url_params,
                    gotXml,
                    noXml,
                    news_flag, true, usesNewsFeed(),
                    isFavoritesList() || isUserStyleList());
        }

        return lazyAdapter;
    }

    /**
     * A null argument leaves adapter unchanged and gives false, which callers pass on as "do not
     * set the adapter on the grid".
     */
    public boolean assignAdapter(LazyGridAdapter adapter_param) {
        boolean assigned = false;

        if (adapter_param != null) {
            adapter = adapter_param;
            assigned = true;
        }

        return assigned;
    }

    /**
     * Sets the adapter on the grid only when asked, and always clears newAdapter. A later page for
     * the same adapter therefore has nothing new to assign.
     */
    public void refreshAdapterView(boolean setAdapter) {
        if (adapter != null) {
            if (setAdapter) {
                gridView.setAdapter(adapter);
            }
            adapter.notifyDataSetChanged();
        }

        newAdapter = null;
    }

    /**
     * Brings the next page of thumbnails
     */
    protected synchronized void loadMore(final LazyGridAdapter adapter_param, final boolean setAdapter, final boolean updateAdapter, final boolean showSwypeLayout) {
        // Synchronized so that calls from touches, callbacks and the timer do not overlap. It
        // shows the spinner if asked. An adapter already at its end is only redrawn, after being
        // adopted when updateAdapter is set. Otherwise the next page is requested, and a refused
        // request stops the spinner.
        AppUtils.logDebug("LazyMenuAbs", "bringMore");

        if (getActivity() != null && showSwypeLayout) {
            getActivity().runOnUiThread(showRefreshRunnable);
        }

        if (adapter_param != null) {
            if (adapter_param.isEndReached()) {
                AppUtils.logDebug("LazyMenuAbs", "bringMore swype_refresh_false");
                swipeRefresh.setRefreshing(false);
                refreshing = false;
                if(updateAdapter) {
                    assignAdapter(adapter_param);
                }
                if (updateAdapter || setAdapter){
                    refreshAdapterView(setAdapter);
                }else{
                    adapter_param.notifyDataSetChanged();
                }

            } else {

                if (!adapter_param.requestNextPage()) {
                    swipeRefresh.setRefreshing(false);
                    refreshing = false;
                }
            }
        } else {
            AppUtils.logDebug("LazyMenuAbs", "bringMore swype_refresh_false");
            swipeRefresh.setRefreshing(false);
            refreshing = false;
        }
    }

    /**
     * Returns the search URL in two parts. [0] is the server URL plus
     * "/json/search/<tag>/<query>?page=", and [1] holds the parameters starting with "&lang=". For
     * example, tag "photos", query "cat" and language "en" give ".../json/search/photos/cat?page="
     * and "&lang=en&platform=android&offline=true". The tag compared below leaves out
     * offline=true, and debug mode adds port 4004 and "&debug=true".
     */
    public static String[] buildSearchUrls(Context context, String query, String category_tag){
        String search_urls[] = new String[2];
        String lang = AppUtils.getLanguageCode(context);
        String search_url_base = ServerConfig.getServerUrl(context) + "/json/search/" + category_tag +"/";

        if (category_tag.equals("supervideo")) {
            search_urls[1] = "&lang=" + lang + "&platform=android";
        } else {
            search_urls[1] = "&lang=" + lang + "&platform=android&offline=true";
        }
        if(AppConfig.debugMode){
            search_url_base = ServerConfig.getServerUrl(context) + ":4004/json/search/" + category_tag +"/";
            search_urls[1] = search_urls[1] + "&debug=true";
        }

        search_urls[0] = search_url_base + query +"?page=";
        AppUtils.logDebug("LazyMenuAbs", "search_url: " + search_urls[0] + search_urls[1]);

        return search_urls;
    }

    public abstract Boolean isFavoritesList();
    public abstract Boolean isUserStyleList();
    public abstract Boolean isEmptyStateActive();

    public abstract void resetData();

    /**
     * True only when categoryType is -10.
     */
    @Override
    public boolean isDrawerEnabled(){
        return (categoryType==-10);
    }

    /**
     * True only when categoryType is -20.
     */
    @Override
    public boolean shouldShowAds(){
        return (categoryType==-20);
    }

    /**
     * Builds one grid item from a JSON object.
     */
    public abstract BaseEffect createItem(JSONObject jsonObj, boolean isJson);

    /**
     * Runs 2 seconds after the pull. Offline lists refresh their favorites through
     * FavoritesManager and reload through updateScreenRunnable. Online lists show the grid and
     * reload with refreshing set; a load callback clears the flag.
     */
    @Override
    public void onRefresh() {

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                if(getActivity()!=null) {
                    if (isOfflineMode()) {
                        FavoritesManager.refreshFavorites(getActivity(), getCategoryName(), updateScreenRunnable);
                    } else {
                        gridView.setVisibility(View.VISIBLE);
                        emptyLayout.setVisibility(View.GONE);
                        refreshing = true;
                        updateScreen();
                    }
                }
            }
        }, 2000);
    }

    /**
     * Called first in onResume, before the background process is reconnected.
     */
    public abstract void restoreState();

    /**
     * Restores subclass state and reconnects the running background process, asking it for its
     * status. When no process exists, onCreateProcess(false) hides the status bar. The 60-second
     * timer then restarts, for the favorites list only.
     */
    @Override
    public void onResume() {
        AppUtils.logDebug("LazyMenuAbs", "onResume");
        restoreState();

        ProgressBackgroundThread thread = ProgressBackgroundThread.getInstance();

        if (thread != null) {
            thread.attachActivity(getActivity());
            thread.checkStatus();
        } else {
            onCreateProcess(false);
        }


        this.stopAnimation();
        if (this.isFavoritesList()) {
            resumeAnimation();
        }

        AppUtils.logDebug("LazyMenuAbs",
                "Resume: list = " + gridView + ", firstVisiblePos: "
                        + firstVisiblePosition);

        super.onResume();
    }

    /**
     * Called in onPause before the grid positions are read.
     */
    public abstract void saveScrollState();

    /**
     * Records both scroll positions, detaches the background process from the activity, dismisses
     * any no-internet dialog and stops the auto-refresh timer.
     */
    @Override
    public void onPause() {
        AppUtils.logDebug("LazyMenuAbs", "onPause");
        saveScrollState();
        firstVisiblePosition = gridView.getFirstVisiblePosition();
        lastVisiblePosition = gridView.getLastVisiblePosition();

        super.onPause();

        ProgressBackgroundThread thread = ProgressBackgroundThread.getInstance();
        if (thread != null &&  thread.getActivity() != null) {
            thread.attachActivity(null);
        }

        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }

        this.stopAnimation();
    }

    /**
     * Detaches the background process and the ad view, stops refresh callbacks, ends the indexing
     * view and empties the adapter before the base teardown.
     */
    @Override
    public void onDestroy() {
        AppUtils.logDebug("LazyMenuAbs", "onDestroy");
        ProgressBackgroundThread thread = ProgressBackgroundThread.getInstance();
        if (thread != null &&  thread.getActivity() != null) {
            thread.attachActivity(null);
        }

        AppUtils.logDebug("onDestroy", "LazyMenuAbs");

        try {
            showAdView();
        } catch (Throwable e) {
            AppUtils.printStackTrace(e);
        }


        if (swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(null);
        }

        AppIndexingUtils.recordViewEnd(this.getActivity());

        if (adapter != null) {
            adapter.clear();
            adapter = null;
        }

        super.onDestroy();
    }

    /**
     * Turns grid interaction on or off. Before the view exists the call does nothing.
     */
    @Override
    public void setOptionsEnabled(boolean isEnabled){
        if (gridView != null) {
            gridView.setEnabled(isEnabled);
        }

    }

    /**
     * Both process-start callbacks hide the status bar through onCancel.
     */
    @Override
    public void onCreateProcess(boolean is_retry_creation) {
        onCancel();
    }

    @Override
    public void onStartProcess() {
        onCancel();
    }

    /**
     * Shows the status bar with the delete icon and the short error text, and hides the progress
     * indicator.
     */
    @Override
    public void onError(int code, String message) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    videoStatusLayout.setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.progress_video_status).setVisibility(View.GONE);
                    rootView.findViewById(R.id.ok_video_status).setBackgroundResource(R.drawable.delete);
                    rootView.findViewById(R.id.ok_video_status).setVisibility(View.VISIBLE);
                    ((TextView)rootView.findViewById(R.id.text1)).setText(R.string.error_short);
                }
            });
        }
    }

    @Override
    public void onUploaded(String video_url, int progress) {
        onProgress(false, progress);
    }

    /**
     * Shows the status bar with its progress indicator: the processing text while processing, the
     * uploading text otherwise. The progress value itself is not displayed.
     */
    @Override
    public void onProgress(final boolean isProcessingOrUploading, int progress) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isProcessingOrUploading) {
                        ((TextView)rootView.findViewById(R.id.text1)).setText(R.string.processing);
                    } else {
                        ((TextView)rootView.findViewById(R.id.text1)).setText(R.string.uploading_state);
                    }
                    videoStatusLayout.setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.progress_video_status).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.ok_video_status).setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Hides the status bar on the UI thread while the fragment has an activity.
     */
    @Override
    public void onCancel() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    videoStatusLayout.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Shows the status bar with the go icon and the done text in place of the progress indicator.
     */
    @Override
    public void onDone(String video_url, String root_url) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    videoStatusLayout.setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.progress_video_status).setVisibility(View.GONE);
                    rootView.findViewById(R.id.ok_video_status).setBackgroundResource(R.drawable.drawer_menu_go);
                    rootView.findViewById(R.id.ok_video_status).setVisibility(View.VISIBLE);
                    ((TextView)rootView.findViewById(R.id.text1)).setText(R.string.done);
                }
            });
        }
    }

    /**
     * Back handling. While the empty state is active or the search view is expanded, it closes the
     * search and reports the back press as handled; otherwise the base class decides.
     */
    @Override
    public boolean releaseActivity(List<DrawerItem> drawerList) {
        AppUtils.logDebug("LazyMenuAbs", "searchMode " + searchMode);
        boolean handled;
        if(this.isEmptyStateActive() || ( searchMenuItem != null && MenuItemCompat.isActionViewExpanded(searchMenuItem))){
            closeSearch();

            handled = true;
        }else{
            handled = super.releaseActivity(drawerList);
        }

        return handled;
    }

    /**
     * Leaves the search: collapses the search view, whose collapse listener brings back the list
     * shown before the search.
     */
    public void closeSearch() {
        // When the search view is not expanded, for example with the empty state alone, resetState
        // runs instead.
        if (searchMenuItem != null && MenuItemCompat.isActionViewExpanded(searchMenuItem)) {
            MenuItemCompat.collapseActionView(searchMenuItem);
        } else {
            resetState();
        }
    }

    /**
     * Chooses the item parser by the prefix of the lowercased app name taken from the package. A
     * null activity or an unmatched prefix gives null. In the last branch, items whose category is
     * the user category become SharedStyleEffect. Such an item is dropped when canceled and
     * otherwise gets a numeric category from MainDrawerActivity.nameToId; all other items there
     * become PaintingEffect.
     */
    public static BaseEffect createItemForApp(Activity activity, JSONObject jsonobj, boolean isFull){
        BaseEffect lao = null;
        if (activity != null) {
            final String APP_NAME = AppUtils.getAppNameLower(activity.getPackageName());
            if (APP_NAME.startsWith("superphoto")) {
                lao = ColorEffect.fromJson(activity, jsonobj, isFull);

            }else if (APP_NAME.startsWith("superbanner")) {
                lao = BannerEffect.fromJson(activity, jsonobj, isFull, 100);

            }  else if (APP_NAME.startsWith("pixslider")) {
                lao = SliderLoopItem.fromJson(activity, jsonobj);

            } else if (APP_NAME.startsWith("photomontager")) {
                lao = UserEffect.fromJson(activity, jsonobj, true, isFull, 100);

            } else if (APP_NAME.startsWith("painnt")){
                String cat = jsonobj.optString("category");
                if(cat.equals("user_painnt")) {
                    lao = SharedStyleEffect.fromJson2(activity, jsonobj, isFull);
                    AppUtils.logDebug("LazyMenuAbs","id: " + lao.effectId + "canceled: " + ((SharedStyleEffect) lao).canceled);
                    if(((SharedStyleEffect)lao).canceled){
                        lao = null;
                    }else if (activity instanceof MainDrawerActivity){
                        MainDrawerActivity mda = (MainDrawerActivity) activity;
                        ((SharedStyleEffect)lao).category = mda.nameToId(((SharedStyleEffect)lao).categoryName);
                    }
                }else{
                    lao = PaintingEffect.fromJson(activity, jsonobj, isFull);
                }
            }
        }
        return lao;
    }
}
