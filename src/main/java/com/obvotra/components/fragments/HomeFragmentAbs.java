/*
 * Abstract home screen fragment that shows a pull-to-refresh list of category rows. The list is
 * headed by a featured image pager that advances by itself, and non-premium users also get a
 * banner ad. onCreateView builds the pager and the categories, handles the launching intent 300 ms
 * later and loads ads; onRefresh rebuilds the pager header and the categories after a 2 s delay.
 * FeaturedLoadTask downloads the featured JSON through a cache on a background thread. It gives
 * each item a thumbnail index from a seeded shuffle whose seed changes at most once a day, and
 * passes the list to updatePager on the UI thread. One Handler runs both the 5 s page-advance loop
 * and the one-minute auto-refresh loop, which the lifecycle callbacks cancel and post again.
 */
package com.obvotra.components.fragments;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amazon.device.ads.AdLayout;
import com.google.android.gms.ads.AdView;
import com.obvotra.components.R;
import com.obvotra.components.activities.MainDrawerActivity;
import com.obvotra.components.adapters.HomeCategoriesAdapter;
import com.obvotra.components.adapters.HomeCategoriesAdapter.HomeCategory;
import com.obvotra.components.adapters.ImagePagerAdapter;
import com.obvotra.components.community.CommunityUtils;
import com.obvotra.components.dialogs.AppCustomDialog;
import com.obvotra.components.dialogs.LoadingDialog;
import com.obvotra.components.effects.BaseEffect;
import com.obvotra.components.network.CachedDownloader;
import com.obvotra.components.utils.ActivityHelpers;
import com.obvotra.components.utils.AdManager;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;
import com.obvotra.components.utils.FavoritesManager;
import com.obvotra.components.views.MarginMultiViewPager;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclasses supply the URLs, texts, premium status and launch handling through the abstract
 * hooks. The fragment is also the swipe-enable listener, so the pager can switch pull-to-refresh
 * off while a page is being dragged.
 */
public abstract class HomeFragmentAbs extends BaseFragment implements
        SwipeRefreshLayout.OnRefreshListener, ActivityHelpers.SwipeEnableListener {

    static final String TAG = "HomeFragmentAbs";

    /**
     * Taken from the "started" argument; handleIntent acts on the activity's intent only when this
     * is true.
     */
    protected boolean started;

    private SwipeRefreshLayout swipeRefresh;
    protected ListView listView;
    /**
     * Kept so that onRefresh can inflate a fresh pager header after onCreateView has returned.
     */
    private LayoutInflater inflater;
    protected View rootView;
    protected AdView adView;
    protected AdLayout amazonAdLayout;
    /**
     * loadAds calls equals on these, and an empty value for the chosen network is logged as an
     * IllegalArgumentException, so no banner is created. onCreateView calls onAdsReady just before
     * loadAds, which gives a subclass the chance to set them.
     */
    protected String googleAdId, amazonKey, amazonAdId;

    /**
     * The pager lives inside pagerHeader, which buildCategories adds as the list's header view, so
     * it scrolls together with the category rows.
     */
    private MarginMultiViewPager featuredPager;
    private View pagerHeader;
    private LinearLayout adContainer;

    /**
     * Kept apart from the list so addFavorites can put the same instance back at index 0 after
     * removeFavorites has taken it out.
     */
    private HomeCategory favoritesCategory;
    private MenuItem changeSizeItem, unlockItem;

    private LoadingDialog loadingDialog;

    /**
     * Replaced in buildCategories, where this list is handed to the adapter; later adds and
     * removes on it are followed by notifyDataSetChanged.
     */
    protected List<HomeCategory> categories = new ArrayList<>();
    private HomeCategoriesAdapter categoryAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.logDebug(TAG, "onCreate");
        setHasOptionsMenu(true);

        // Of the arguments, only "started" changes behaviour; "effid" and "selected_photo" are
        // only logged.
        final Bundle b = getArguments();

        if (b != null) {
            AppUtils.logDebug(TAG, "I have bundle " + b);
            started = b.getBoolean("started", false);
        }

        if (b != null) {
            final int effid = b.getInt("effid");

            // getInt returns 0 for a missing key, so 0 here means no effect was passed.
            if (effid != 0) {
                AppUtils.logDebug(TAG, "Selected effect " + effid);
                final String selectedPhoto = b.getString("selected_photo");

                if (selectedPhoto != null)
                    AppUtils.logDebug(TAG, "Selected photo " + selectedPhoto);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        this.inflater = inflater;

        rootView = inflater.inflate(R.layout.home_fragment, null);

        listView = (ListView) rootView.findViewById(R.id.home_listview_categories);
        // Inflated against listView with attachToRoot false, so it gets list layout params without
        // being added; buildCategories adds it as the header.
        pagerHeader = inflater.inflate(R.layout.viewpager_home_header, listView, false);
        adContainer = (LinearLayout) rootView.findViewById(R.id.ad_home);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.home_swipedown_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(
                R.color.refresh_color,
                R.color.refresh_color_2,
                R.color.refresh_color_3,
                R.color.refresh_color_4);

        loadPager(false);
        buildCategories(false);

        // handleIntent runs 300 ms after the view is created; it checks getActivity itself because
        // the fragment may be detached by then.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                handleIntent();
            }
        }, 300);

        // For non-premium users, onAdsReady runs before loadAds inside the ads-allowed check, and
        // any exception is only logged so the view is still returned.
        if (!isPremium())
            AdManager.runIfAdsAllowed(getContext(), new Runnable() {
                @Override
                public void run() {
                    onAdsReady();
                    try {
                        loadAds();
                    } catch (Exception e) {
                        AppUtils.printStackTrace(e);
                    }
                }
            });
        return rootView;
    }

    /**
     * The intent checks run in order (view action, gallery, search), and only the first match is
     * handled. The search action is cleared afterwards so the same intent does not run the voice
     * query a second time.
     */
    private void handleIntent() {
        if (started && getActivity() != null) {
            if (AppUtils.isViewAction(getActivity().getIntent())) {
                AppUtils.logDebug(TAG, "Starting from web ---> true");
                setStartingFromWeb(true);
                startFromWeb();
            } else if (AppUtils.isGalleryIntent(getActivity().getIntent())) {
                onNotificationOpen();
            } else if (AppUtils.isSearchIntent(getActivity().getIntent())) {
                final String query = getActivity().getIntent().getStringExtra(SearchManager.QUERY);
                AppUtils.logDebug(TAG, "Enter Voice Search with query: " + query);
                onVoiceSearch(query);
                getActivity().getIntent().setAction(null);
            }
        }
    }

    /**
     * Each call creates a new dialog, and only the latest one is kept for hideLoading to dismiss.
     */
    public void showLoading() {
        loadingDialog = new LoadingDialog(getActivity(),
                R.style.Theme_ProgressDialogStyle,
                R.string.loading_effect);
        loadingDialog.show();
    }

    public void hideLoading() {
        // The field is nulled after dismissal, so a second hideLoading call does nothing.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * The manufacturer check chooses between an Amazon banner, which needs both the key and the ad
     * id, and a Google banner, which needs googleAdId. A missing value throws inside the try, and
     * the throw is only logged.
     */
    public void loadAds() {
        if (!isPremium()) {
            AdManager.runIfAdsAllowed(getContext(), new Runnable() {
                @Override
                public void run() {
                    try {
                        if (AppUtils.isDeviceManufacturer()) {
                            if (amazonKey.equals("") || amazonAdId.equals("")) {
                                throw new IllegalArgumentException("AMAZON_KEY or AD_ID_AMAZON is empty");
                            }
                            AdManager.registerAmazonApp(getActivity(), amazonKey);
                            amazonAdLayout = AdManager.createAmazonBanner(getActivity(), listView, adContainer, amazonAdId);
                        } else {
                            if (googleAdId.equals("")) {
                                throw new IllegalArgumentException("AD_ID_GOOGLE is empty");
                            }
                            adView = AdManager.loadBannerAd(getActivity(), listView, adContainer, googleAdId);
                        }
                    } catch (Exception e) {
                        AppUtils.printStackTrace(e);
                    }
                }
            });
        }
    }

    /**
     * The rebuild runs 2 s after the swipe. The old header is removed and a new one inflated
     * because buildCategories adds pagerHeader to the list again.
     */
    @Override
    public void onRefresh() {
        AppUtils.logDebug(TAG, "onRefresh");
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // remove view of Pager -- it will be added again
                listView.removeHeaderView(pagerHeader);
                // create it again for `refresh`
                pagerHeader = inflater.inflate(R.layout.viewpager_home_header, listView, false);
                loadPager(true);
                //update categories
                buildCategories(true);
                // The spinner stops once the categories are rebuilt, while the featured download
                // started by loadPager may still be in progress.
                swipeRefresh.setRefreshing(false);
            }
        }, 2000);
    }

    public void refreshHome() {
        onRefresh();
    }

    /**
     * Passing 0 means no saved page, so updatePager centres the pager unless refresh is true.
     */
    private void loadPager(boolean refresh) {
        setupPager(refresh, 0);
    }

    /**
     * An existing pager has its animation stopped and its adapter released before it is replaced.
     * new_current_item carries the page to restore, as onConfigurationChanged does, and the
     * featured items arrive later through FeaturedLoadTask and updatePager.
     */
    private void setupPager(boolean refresh, int new_current_item) {

        if (featuredPager != null) {
            stopAnimation();
            ImagePagerAdapter i_adapter = (ImagePagerAdapter) featuredPager.getAdapter();
            if (i_adapter != null) {
                i_adapter.release();
            }
            featuredPager = null;
        }

        AppUtils.logDebug(TAG, "header: " + pagerHeader.toString());
        featuredPager = (MarginMultiViewPager) pagerHeader.findViewById(R.id.home_image_pager);

        // An empty adapter gives the pager something to show until the download finishes.
        featuredPager.setAdapter(new ImagePagerAdapter(getContext(), new ArrayList<ImagePagerAdapter.PagerItem>(), resumeAnimationTask, stopAnimationTask));

        int marginPixels = AppUtils.dpToPx(getContext(), 10);
        featuredPager.setPageMargin(marginPixels);

        AppUtils.logDebug(TAG, "setMatchChildWidth: " +  ((ImagePagerAdapter) featuredPager.getAdapter()).getImageViewId());
        featuredPager.setMatchChildWidth(((ImagePagerAdapter) featuredPager.getAdapter()).getImageViewId());
        featuredPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
        featuredPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {}

            // Pull-to-refresh is allowed only while the pager is idle, so a horizontal page drag
            // is not taken as a pull-down.
            @Override
            public void onPageScrollStateChanged(int state) {
                setRefreshEnabled(state == ViewPager.SCROLL_STATE_IDLE);
            }
        });

        // The empty String array passes no parameters; loadFeatured does not read them.
        new FeaturedLoadTask(this, refresh, new_current_item).execute(new String[0]);
    }

    @Override
    public void setRefreshEnabled(boolean enable) {
        swipeRefresh.setEnabled(enable);
    }

    /**
     * A null list (download failed or fragment gone), or a missing pager, removes the header so no
     * empty strip is shown. For a non-empty list with refresh false and item 0, the middle page is
     * chosen: 7 items gives item 3. An empty non-null list keeps the header with an empty adapter.
     */
    private void updatePager(List<ImagePagerAdapter.PagerItem> list_elements, int new_current_item, boolean refresh) {

        if (list_elements != null && featuredPager != null) {
            featuredPager.setAdapter(new ImagePagerAdapter(getContext(), list_elements, resumeAnimationTask, stopAnimationTask));
            if (list_elements.size() > 0) {
                AppUtils.logDebug(TAG, "new_current_item: " + new_current_item + ", refresh: " + refresh);
                if (refresh || new_current_item != 0) {
                    featuredPager.setCurrentItem(new_current_item);
                } else {
                    featuredPager.setCurrentItem(list_elements.size() / 2);
                }
            }
        } else if (listView != null && pagerHeader != null) {
            listView.removeHeaderView(pagerHeader);
        }
    }

    /**
     * Matching is by id, and every category with that id is reloaded with refresh, since the loop
     * does not stop at the first match.
     */
    public void openCategory(String category) {
        for (int i = 0; i < categories.size(); i++)
            if (categories.get(i).id.equals(category)) {
                AppUtils.logDebug(TAG, "ENCONTRO CATEGORY");
                (categories.get(i)).reloadWithRefresh(getActivity(), isPremium(), true);
            }
    }

    /**
     * The cast holds because buildCategories adds a header before setAdapter, which wraps the
     * adapter in a HeaderViewListAdapter. categories must hold at least one entry. Favourites are
     * inserted at the top only if absent, then always reloaded, and the other rows are told their
     * adapters changed.
     */
    protected void addFavorites() {
        HeaderViewListAdapter adapterwrap = (HeaderViewListAdapter) listView.getAdapter();
        BaseAdapter adapter = (BaseAdapter) adapterwrap.getWrappedAdapter();

        if (!categories.get(0).id.equals("favs")) {
            AppUtils.logDebug(TAG, "list favorites added! " + favoritesCategory);

            categories.add(0, favoritesCategory);
            adapter.notifyDataSetChanged();
        }

        favoritesCategory.reload(getActivity(), isPremium());
        for (HomeCategory h : categories) {
            if (h != favoritesCategory) {
                h.notifyAdapterChanged();
            }
        }
    }

    /**
     * Every lookup is null-checked, so this is harmless before the list exists. Only the first
     * "favs" row is removed, and favoritesCategory stays in its field for addFavorites.
     */
    protected void removeFavorites() {
        BaseAdapter adapter = null;
        if (listView != null) {
            HeaderViewListAdapter adapterwrap = ((HeaderViewListAdapter)listView.getAdapter());
            if (adapterwrap != null)
                adapter = ((BaseAdapter) adapterwrap.getWrappedAdapter());
        }

        if (adapter != null && categories != null) {
            for (int i = 0; i < categories.size(); i++) {
                HomeCategory h = categories.get(i);
                if (h.id.equals("favs")) {
                    AppUtils.logDebug(TAG, "list favorites removed! " + favoritesCategory);
                    categories.remove(i);
                    adapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    /**
     * Returns 5 for non-premium users and 4 for premium users.
     */
    public int getPositionOffset() {
        int offset;
        if (isPremium()) {
            offset = -1;
        }
        else {
            offset = 0;
        }
        return 5 + offset;
    }

    /**
     * Row order is favs, free, free_today (non-premium only), nonfree (only when its index is not
     * -1), community, other_apps, tutorials. fillCategories then lets the subclass change the list
     * before it is bound. Without an activity the list stays empty and no header or adapter is
     * set.
     */
    private void buildCategories(boolean refresh) {

        final MainDrawerActivity a = (MainDrawerActivity) getActivity();
        categories = new ArrayList<>();

        if (a != null) {
            favoritesCategory = new HomeCategory(a, "favs",
                    a.getString(R.string.favorites), "favs", a.getFavsIndex(), 0, isPremium(), refresh);
            categories.add(favoritesCategory);

            categories.add(new HomeCategory(a, "free", getFreeTitle(getContext()), getFreeDescription(getContext()), a.getFreeIndex(), 0, isPremium(), refresh));

            if (!isPremium()) {
                categories.add(new HomeCategory(a, "free_today", getFreeTodayTitle(getContext()), getFreeTodayDescription(getContext()), a.getFreeTodayIndex(), 0, isPremium(), refresh));
                // freeTodayAdded on the activity records whether this row exists;
                // updateFreeTodayCategory compares it with the premium status on resume.
                a.freeTodayAdded = true;
            } else {
                a.freeTodayAdded = false;
            }

            if (a.getNonFreeIndex() != -1)
                categories.add(new HomeCategory(a, "nonfree", getPremiumTitle(getContext()), getNonFreeDescription(getContext()), a.getNonFreeIndex(), 0, isPremium(), refresh));

            categories.add(new HomeCategory(a, "community",
                    getContext().getString(R.string.community), getCommunityThumb(), a.getCommunityIndex(), 0, isPremium(), refresh));

            categories.add(new HomeCategory(a, "other_apps",
                    getContext().getString(R.string.try_our_apps), getOtherAppsThumb(), a.getOtherAppsIndex(), 0, isPremium(), refresh));

            categories.add(new HomeCategory(a, "tutorials",
                    getContext().getString(R.string.tutorials), getTutorialsThumb(getActivity()), a.getTutorialsIndex(), 0, isPremium(), refresh));
        }

        fillCategories(categories, refresh);

        listView = (ListView) rootView.findViewById(R.id.home_listview_categories);

        if (listView != null && a != null) {
            // The header is added before setAdapter, so getAdapter later returns the
            // HeaderViewListAdapter that addFavorites and removeFavorites cast to.
            listView.addHeaderView(pagerHeader);
            categoryAdapter = new HomeCategoriesAdapter(getActivity(), categories, (MainDrawerActivity) getActivity(), this);
            listView.setAdapter(categoryAdapter);
        }

        // With no saved favourites the row is built and then removed at once, while
        // favoritesCategory stays available for addFavorites.
        if (FavoritesManager.isFavsEmpty(getContext())) {
            removeFavorites();
        }
    }

    /**
     * These titles are public and non-final, so a subclass can override them; buildCategories and
     * the free_today helpers call them.
     */
    public String getPremiumTitle(Context context) {
        return context.getString(R.string.premium);
    }

    public String getFreeTitle(Context context) {
        return context.getString(R.string.free);
    }

    public String getFreeTodayTitle(Context context) {
        return context.getString(R.string.free_today);
    }

    /**
     * The fixed rows use URLs as thumbnails: tutorial 1, the apps list and the community featured
     * creations.
     */
    private String getTutorialsThumb(Activity a) {
        return TutorialFragment.buildTutorialUrl(a, 1);
    }

    private String getOtherAppsThumb() {
        return OtherAppsFragment.buildAppsUrl(getActivity());
    }

    private String getCommunityThumb() {
        return CommunityUtils.featuredCreationsUrl(getContext());
    }

    /**
     * change_size is always hidden, and unlock is shown only to non-premium users. The search
     * view's inner appcompat views are restyled, and the private TextView cursor field is set by
     * reflection. If that fails, for example because the field does not exist, the error is only
     * logged and the default cursor stays.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        AppUtils.logDebug(TAG, "onCreateOptionsMenu");

        inflater.inflate(R.menu.fml_menu, menu);

        changeSizeItem = menu.findItem(R.id.change_size);
        unlockItem = menu.findItem(R.id.unlock_icon);

        changeSizeItem.setVisible(false);

        if (!isPremium())
            unlockItem.setVisible(true);

        final MenuItem menuSearch = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menuSearch);
        AppUtils.logDebug(TAG, "searchView: " + searchView);

        if (searchView != null) {
            ImageView search_button_view = (ImageView) searchView
                    .findViewById(android.support.v7.appcompat.R.id.search_button);
            SearchView.SearchAutoComplete search_autocomplete = (SearchView.SearchAutoComplete) searchView
                    .findViewById(android.support.v7.appcompat.R.id.search_src_text);
            View searchplate = searchView
                    .findViewById(android.support.v7.appcompat.R.id.search_plate);

            AppUtils.logDebug(TAG, "searchview setup");

            search_autocomplete.setHint("");

            // getColor(int, Theme) exists from API 23; older devices use the single-argument form.
            if (AppConfig.sdkVersion >= 23) {
                search_autocomplete.setTextColor(getResources().getColor(R.color.search_text_color, null));
                search_autocomplete.setHintTextColor(getResources().getColor(R.color.search_hint_text_color, null));
            } else {
                search_autocomplete.setTextColor(getResources().getColor(R.color.search_text_color));
                search_autocomplete.setHintTextColor(getResources().getColor(R.color.search_hint_text_color));
            }
            search_button_view.setImageResource(R.drawable.drawer_menu_search);
            searchplate.setBackgroundResource(R.drawable.texfield_searchview_holo_light);

            try {
                final Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
                mCursorDrawableRes.setAccessible(true);
                mCursorDrawableRes.set(search_autocomplete, 0);
            } catch (final Exception e) {
                AppUtils.logDebug(TAG, "Cursor not available");
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Choosing search hides both other items and starts an empty-query search in the activity; the
     * item is still passed on to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            if (changeSizeItem != null) {
                changeSizeItem.setVisible(false);
            }

            if (unlockItem != null)
                unlockItem.setVisible(false);
            search("");
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Assumes the host activity is a MainDrawerActivity.
     */
    public void search(String query) {
        MainDrawerActivity MainActivity = (MainDrawerActivity)getActivity();
        MainActivity.search(query);
    }

    /**
     * Both runnables are handed to every ImagePagerAdapter so the adapter can start and stop the
     * auto-advance loop.
     */
    private Runnable resumeAnimationTask = new Runnable() {
        @Override
        public void run() {
            resumeAnimation();
        }
    };

    private Runnable stopAnimationTask = new Runnable() {
        @Override
        public void run() {
            stopAnimation();
        }
    };

    /**
     * Both handler loops are stopped so no page advance or auto-refresh runs while the fragment is
     * paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopAnimation();
        cancelAutoRefresh();
    }

    /**
     * The current page is saved and both loops stopped before the pager is rebuilt with refresh
     * true, which downloads with ttl 0. The ad reload is posted 250 ms later, and the loops are
     * then restarted.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        int currentViewPagerItem = 0;

        if (featuredPager != null) {
            stopAnimation();
            currentViewPagerItem = featuredPager.getCurrentItem();
        }
        cancelAutoRefresh();

        super.onConfigurationChanged(newConfig);
        if (!isPremium()) {
            AdManager.runIfAdsAllowed(getContext(), new Runnable() {
                @Override
                public void run() {
                    // View.findViewById also matches the view itself, so this posts on adContainer
                    // when its id is ad_home.
                    adContainer.findViewById(R.id.ad_home).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showAdView();
                                        loadAds();
                                    }
                                });
                            }
                        }
                    }, 250);
                }
            });
        }

        AppUtils.logDebug(TAG, "onConfChanges refresh: true");
        setupPager(true, currentViewPagerItem);

        resumeAnimationTask.run();
        scheduleAutoRefresh();
    }

    protected void showAdView() {
        AdManager.runIfAdsAllowed(getContext(), new Runnable() {
            @Override
            public void run() {
                AdManager.detachAdView(getActivity(), R.id.ad_home, adView);
            }
        });
    }

    /**
     * Cancelling before scheduling leaves a single pending auto-refresh run however many resumes
     * happen.
     */
    @Override
    public void onResume() {
        super.onResume();
        resumeAnimation();
        updateFreeTodayCategory();
        cancelAutoRefresh();
        scheduleAutoRefresh();
    }

    /**
     * Brings the free_today row in line with a premium status that may have changed while the
     * fragment was away, using the activity's flag.
     */
    private void updateFreeTodayCategory() {
        MainDrawerActivity a = (MainDrawerActivity) getActivity();

        if (a != null) {
            if (isPremium() && a.freeTodayAdded)
                removeFreeTodayCategory();

            if (!isPremium() && !a.freeTodayAdded)
                addFreeTodayCategory();
        }
    }

    /**
     * indexOf uses HomeCategory.equals to find the probe "free" row. If none matches, indexOf
     * returns -1 and the row goes in at index 0; with free at 1 it goes in at 2.
     */
    private void addFreeTodayCategory() {
        final MainDrawerActivity a = (MainDrawerActivity) getActivity();
        if (a != null) {
            int free_pos = categories.indexOf(new HomeCategory(null, "free", getFreeTitle(getContext()), "", 0, 0, false, false));
            categories.add(free_pos + 1, createFreeTodayCategory(a));
            categoryAdapter.notifyDataSetChanged();
            a.freeTodayAdded = true;
        }
    }

    private HomeCategory createFreeTodayCategory(MainDrawerActivity a) {
        return new HomeCategory(a, "free_today", getFreeTodayTitle(getContext()), getFreeTodayDescription(getContext()), a.getFreeTodayIndex(), 0, isPremium(), false);
    }

    /**
     * remove also matches through HomeCategory.equals and drops only the first equal row.
     */
    private void removeFreeTodayCategory() {
        final MainDrawerActivity a = (MainDrawerActivity) getActivity();
        if (a != null) {
            categories.remove(new HomeCategory(a, "free_today", getFreeTodayTitle(getContext()), "", 0, 0, false, false));
            categoryAdapter.notifyDataSetChanged();
            a.freeTodayAdded = false;
        }
    }

    //-----------------------------------------------------------------------const & utils-------------------------------------------------------------------

    protected abstract String getFreeTodayDescription(Context context);

    /**
     * This text fills the free row's description in buildCategories.
     */
    protected abstract String getFreeDescription(Context context);

    protected abstract String getNonFreeDescription(Context context);

    /**
     * The download appends "&lang=" and "&country=", so this URL must already contain a query
     * string.
     */
    protected abstract String getFeaturedUrl(Context context);

    protected abstract boolean isPremium();

    protected abstract void startFromWeb();
    /**
     * Called after the built-in rows exist and before the adapter is bound, with the same refresh
     * flag.
     */
    protected abstract void fillCategories(List<HomeCategory> categories, boolean refresh);

    protected abstract void onAdsReady();

    protected abstract void onVoiceSearch(String query);

    protected abstract void onNotificationOpen();

    /**
     * Defines the thumbnail indices 1..n that are shuffled; 0 or less skips the shuffle, and every
     * item then gets index 0.
     */
    protected abstract int getFeaturedCount();

    /**
     * imageNumber is the shuffled index chosen by pickIndex for the item's position, not the
     * shuffle seed.
     */
    protected abstract String getThumbUrl(Context context, int effect, int imageNumber);

    //-----------------------------------------------------------Loading featured-------------------------------------------------------------

    private static class FeaturedLoadTask extends AsyncTask {

        /**
         * A weak reference means a pending download does not keep a destroyed fragment reachable;
         * each step checks get() for null.
         */
        private WeakReference<HomeFragmentAbs> homeRef;
        private boolean refresh;
        private int newCurrentItem;
        private static final Long CACHE_TTL_MS = 432000000L; // 5 days in milliseconds

        /**
         * The shuffle seed and the time it last changed, stored in default shared preferences.
         */
        private SharedPreferences prefs;
        private long imageTimestamp;
        private int imageNumber;

        public FeaturedLoadTask(HomeFragmentAbs home, boolean refresh, int new_current_item) {
            this(home, refresh);
            this.newCurrentItem = new_current_item;
            AppUtils.logDebug(TAG, "DownloadFeaturedElements refresh: " + this.refresh);
        }

        /**
         * With no stored timestamp the default is the current time, so equality below marks a
         * first run and resets the seed to 0. Without a context, prefs stays null.
         */
        public FeaturedLoadTask(HomeFragmentAbs home, boolean refresh) {
            homeRef = new WeakReference<>(home);
            this.refresh = refresh;

            long current_time = System.currentTimeMillis();

            if (home.getContext() != null) {
                prefs = PreferenceManager.getDefaultSharedPreferences(home.getContext().getApplicationContext());
                imageNumber = prefs.getInt("featured_image_number", 0);
                imageTimestamp = prefs.getLong("featured_image_timestamp", current_time);
                AppUtils.logDebug("RANDOM", "featured_image_timestamp: " + imageTimestamp + ", currentTime: " + current_time + ", featured_image_number: " + imageNumber);
            } else {
                imageTimestamp = current_time;
            }

            //if restarted the default (first) time, reset
            if (imageTimestamp == current_time) {
                imageNumber = 0;
            }
        }

        /**
         * Builds the list 1..n and shuffles it with a seed that changes only on a first run or
         * after a day, so every load within a day gets the same order. It returns null when the
         * count is 0 or less or the fragment is gone.
         */
        private List<Integer> pickShuffledIndices(Context c) {
            final HomeFragmentAbs home = homeRef.get();
            List<Integer> numbers = null;

            if (c != null && home != null && home.getFeaturedCount() > 0) {
                numbers = new ArrayList<>(home.getFeaturedCount());
                for (int i = 1; i <= home.getFeaturedCount(); i++)
                    numbers.add(i);

                long currentTime = System.currentTimeMillis();
                AppUtils.logDebug("RANDOM", "currentTime: " + currentTime);

                // pick a new shuffle seed on the first run or once a day has passed
                if (imageNumber == 0 || imageTimestamp + (24 * 60 * 60 * 1000) < currentTime) {
                    imageNumber ++;
                    AppUtils.logDebug("RANDOM", "CHANGE featured_image_timestamp: " + currentTime + " featured_image_number: " + imageNumber);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("featured_image_number", imageNumber);
                    editor.putLong("featured_image_timestamp",  currentTime);
                    editor.apply();
                }
                // java.util.Random with the same seed always gives the same sequence, so the same
                // seed always gives the same permutation.
                Random r = new Random(imageNumber);
                Collections.shuffle(numbers, r);
            }
            return numbers;
        }

        /**
         * Positions wrap around the list: for [3, 1, 2] and position 4, 4 % 3 = 1 picks 1. A null
         * list gives 0.
         */
        private int pickIndex(List<Integer> nums, int position) {
            if (nums == null || position < 0) {
                return 0;
            }
            return nums.get(position % nums.size());
        }

        /**
         * Runs on the background thread. A cleared reference is caught as a NullPointerException,
         * and refresh forces ttl 0 so the cache is bypassed. A null response returns null, which
         * makes updatePager remove the header. Items with effid 0 or no created effect are
         * skipped, and a parse failure keeps the items collected before it.
         */
        protected List<ImagePagerAdapter.PagerItem> loadFeatured(String... params) {

            Context c = null;
            HomeFragmentAbs home = null;
            List<ImagePagerAdapter.PagerItem> elements =
                    new ArrayList<>();

            try {
                c = homeRef.get().getContext();
                home = homeRef.get();
            } catch (NullPointerException e) {
                AppUtils.logError(TAG, "Error, context null");
            }

            if (c != null && home != null) {

                final String locale = AppUtils.getLanguageCode(c);
                final String country = AppUtils.getCountryCode(c);

                long ttl;
                if (refresh) {
                    ttl = 0L;
                }
                else {
                    ttl = CACHE_TTL_MS;
                }

                String response = null;
                try {
                    response = new CachedDownloader(c).download(home.getFeaturedUrl(c) + "&lang=" + locale + "&country=" + country, ttl);
                    AppUtils.logDebug(TAG, "Features JSON response: " + response);
                } catch (OutOfMemoryError e) {
                    AppUtils.printStackTrace(e);
                }

                if (response == null) {
                    return null;
                }

                final List<Integer> nums = pickShuffledIndices(c);

                try {
                    final JSONObject json = AppUtils.parseJson(response);
                    if (json != null) {
                        final JSONArray data = json.getJSONArray("data");

                        for (int i = 0; i < data.length(); i++) {
                            final JSONObject effect = data.getJSONObject(i);
                            final int effid = AppUtils.parseIntOrDefault(effect.getString("effid"), 0);
                            final String name = effect.getString("title");
                            final String thumb_url = home.getThumbUrl(c, effid, pickIndex(nums, i));
                            final BaseEffect lao = LazyMenuFragment.createItemForApp(home.getActivity(), effect, false);

                            AppUtils.logDebug(TAG, "name " + name + " url " + thumb_url);
                            if (effid != 0 && lao != null) {
                                lao.thumbnailUrl = thumb_url;
                                elements.add(new ImagePagerAdapter.PagerItem(name, effid, thumb_url, lao));
                            }
                        }
                    }

                } catch (Exception e) {
                    AppUtils.logDebug(TAG, "Failed to parse JSON " + response);
                }
            } else {
                // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so
                // showFeatured is not reached.
                cancel(true);
                elements = null;
            }

            return elements;
        }

        /**
         * Runs on the UI thread through onPostExecute and updates the pager only if the fragment
         * is still reachable.
         */
        protected void showFeatured(List<ImagePagerAdapter.PagerItem> list_elements) {
            super.onPostExecute(list_elements);

            if (homeRef.get() != null) {
                homeRef.get().updatePager(list_elements, newCurrentItem, refresh);
            }
            refresh = false;
        }

        @Override
        protected void onPostExecute(Object o) {
            showFeatured((List<ImagePagerAdapter.PagerItem>) o);
        }

        /**
         * execute(new String[0]) passes that array itself as the varargs array, so the String[]
         * cast holds.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return loadFeatured((String [])params);
        }
    }

    //-----------------------------------------------------------pager animation & auto refresh-------------------------------------------------------------


    private Handler animationHandler = new Handler();
    /**
     * Advances one page with wrap-around, so with 5 pages, page 4 goes to 0. It then posts itself
     * again through resumeAnimation, and the loop ends on stopAnimation or an empty adapter.
     */
    private Runnable animationTask = new Runnable() {
        @Override
        public void run() {
            if (featuredPager != null && featuredPager.getAdapter().getCount() > 0) {
                featuredPager.setCurrentItem((featuredPager.getCurrentItem() + 1) % featuredPager.getAdapter().getCount(), true);
                AppUtils.logDebug(TAG, "animate page " + featuredPager.getCurrentItem() + " to "
                                + (featuredPager.getCurrentItem() + 1) % featuredPager.getAdapter().getCount());
                resumeAnimationTask.run();
            }
        }
    };

    /**
     * stop true ends the auto-refresh loop after the refresh finishes.
     */
    public interface PostExecuteListener {
        void onFinished(boolean stop);
    }

    /**
     * Passed to refreshWithCallback on each auto-refresh and set through setDialog.
     */
    private AppCustomDialog dialog = null;
    /**
     * Searches the adapter for the category id as written. If the adapter yields no category, the
     * loop is cancelled and returns without posting again. Otherwise the refresh starts, the next
     * run is posted a minute later, and the callback can remove that run when it reports stop.
     * With no adapter yet, it only posts again.
     */
    private Runnable autoRefreshTask = new Runnable() {
        @Override
        public void run() {
            AppUtils.logDebug(TAG, "autoRefreshing Home");

            if (categoryAdapter != null) {
                int position = -1;
                for (int i = 0; i < categoryAdapter.getCount(); i++) {
                    if (categoryAdapter.getCategoryId(i).equals("my_user_painnt")) {
                        position = i;
                        break;
                    }
                }
                HomeCategory homeCategory = ((HomeCategory) categoryAdapter.getItem(position));

                if (homeCategory == null) {
                    cancelAutoRefresh();
                    return;
                }

                PostExecuteListener run_post_execute = new PostExecuteListener() {
                    @Override
                    public void onFinished(boolean stop) {
                        if (listView != null) {
                            listView.invalidate();
                        }
                        if (stop)
                            cancelAutoRefresh();
                    }
                };

                homeCategory.refreshWithCallback(getActivity(), run_post_execute, dialog);
            }

            scheduleAutoRefresh();
        }
    };


    public void setDialog(AppCustomDialog dialog) {this.dialog = dialog;}

    /**
     * Each call adds one post. removeCallbacks drops every pending post of that runnable, so one
     * stopAnimation ends them all.
     */
    private void resumeAnimation() {
        AppUtils.logDebug(TAG, "resume animation pager");
        if (animationHandler != null) {
            animationHandler.postDelayed(animationTask, 5 * 1000);
        }
    }

    private void stopAnimation() {
        if (animationHandler != null) {
            AppUtils.logDebug(TAG, "stop animation pager");
            animationHandler.removeCallbacks(animationTask);
        }
    }

    /**
     * 1 * 60 * 1000 is 60,000 ms. It uses the same handler as the animation but a different
     * runnable, so each loop can be cancelled on its own.
     */
    private void scheduleAutoRefresh() {
        // Schedule the auto-refresh task to run in one minute
        AppUtils.logDebug(TAG, "resume animation pager");
        if (animationHandler != null) {
            animationHandler.postDelayed(autoRefreshTask, 1 * 60 * 1000);
        }
    }

    private void cancelAutoRefresh() {
        if (animationHandler != null) {
            AppUtils.logDebug(TAG, "stop animation pager");
            animationHandler.removeCallbacks(autoRefreshTask);
        }
    }

    /**
     * Clears the categories held by the adapter created in buildCategories.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        categoryAdapter.clearCategories();
    }
}
