/*
 * Community search screen: a ViewPager holds one results page, driven by a search field that the
 * subclass builds in its menu. Pages are recorded in an array as the adapter instantiates them, so
 * getFragment can hand the current page to the listeners. QueryTextListener searches a submitted
 * query at once, while OnSearchTextChangeListener searches typed text only after a pause.
 * setupSearch relies on viewPager, so it must run after onCreate. A card dialog reported through
 * onCardShown is dismissed in onDestroy.
 */
package com.obvotra.components.community;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.obvotra.components.R;
import com.obvotra.components.activities.TrackedActivity;
import com.obvotra.components.dialogs.CardDialog;

/**
 * Search of the community: pages of results (the creations that match the query) under a search
 * field that the subclass puts in its menu and hands to setupSearch.
 */
public abstract class CommunitySearchActivity extends TrackedActivity implements CardDialog.CardHost {

    /** Wait after the last typed character before searching. */
    private static final long TYPING_DELAY = 600L;

    protected ViewPager viewPager;

    /**
     * Its length is the page count returned by getCount; an entry stays null until the adapter has
     * instantiated that page.
     */
    private final Fragment[] pages = new Fragment[1];

    private Dialog cardDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community_search);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        viewPager = (ViewPager) findViewById(R.id.community_search_pager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return new ExploreActivity.CreationsFragment();
            }

            // Overriding instantiateItem, rather than recording pages in getItem, also catches
            // fragments that the fragment manager restored after recreation, for which getItem is
            // not called.
            @Override
            public Object instantiateItem(android.view.ViewGroup container, int position) {
                Fragment page = (Fragment) super.instantiateItem(container, position);
                pages[position] = page;
                return page;
            }

            @Override
            public int getCount() {
                return pages.length;
            }
        });
    }

    /**
     * Reloads the screen's content; the results follow the search field instead.
     */
    public abstract void refresh();

    /**
     * The result page at position.
     */
    public Fragment getFragment(int position) {
        // A page not yet created is built now, and finishUpdate commits the adapter's pending
        // transaction so the fragment is added before it is returned; a position past the array's
        // length throws.
        if (pages[position] == null) {
            viewPager.getAdapter().instantiateItem(viewPager, position);
            viewPager.getAdapter().finishUpdate(viewPager);
        }
        return pages[position];
    }

    /**
     * Wires the search field: a submitted query goes to queryListener, typing to textListener.
     */
    public void setupSearch(MenuItem menuSearch, SearchView searchView, ImageView searchButton, SearchView.SearchAutoComplete searchText,
                            View searchPlate, QueryTextListener queryListener, OnSearchTextChangeListener textListener) {
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(queryListener);
        searchText.addTextChangedListener(textListener);
        if (searchButton != null) {
            searchButton.setVisibility(View.GONE);
        }
        if (searchPlate != null) {
            searchPlate.setBackgroundResource(0);
        }
    }

    /**
     * A submitted query is searched on the current page at once.
     */
    public class QueryTextListener implements SearchView.OnQueryTextListener {

        @Override
        public boolean onQueryTextSubmit(String query) {
            Fragment page = getFragment(viewPager.getCurrentItem());
            if (page instanceof CommunityAuth.SearchableFragment) {
                ((CommunityAuth.SearchableFragment) page).search(query);
            }
            CommunityUtils.hideKeyboard(CommunitySearchActivity.this);
            // Returning true marks the submit as handled, so the SearchView does nothing more with
            // it.
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Typing is left to the SearchView here; OnSearchTextChangeListener does the delayed
            // search.
            return false;
        }
    }

    /**
     * Searches the typed text on fragment once the user stops typing.
     */
    public static class OnSearchTextChangeListener implements TextWatcher {

        private final CommunityAuth.SearchableFragment fragment;
        private final SearchView.SearchAutoComplete searchText;
        /**
         * The handler uses the constructing thread's Looper, so the listener must be built on a
         * thread that has one, normally the UI thread.
         */
        private final Handler handler = new Handler();
        private final Runnable searchRunnable = new Runnable() {
            @Override
            public void run() {
                // The text is read when the runnable fires, not when it was posted, so the latest
                // input is searched.
                fragment.search(searchText.getText().toString());
            }
        };

        public OnSearchTextChangeListener(CommunityAuth.SearchableFragment fragment, SearchView.SearchAutoComplete searchText) {
            this.fragment = fragment;
            this.searchText = searchText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Each edit cancels the search still waiting, so only the last one runs: typing "cat"
            // quickly posts three times, but one search runs, 600 ms after the "t". Blank text
            // cancels without posting, so clearing the field sends no search.
            handler.removeCallbacks(searchRunnable);
            if (s.toString().trim().length() > 0) {
                handler.postDelayed(searchRunnable, TYPING_DELAY);
            }
        }
    }

    @Override
    public void onCardShown(Dialog card) {
        cardDialog = card;
    }

    @Override
    protected void onDestroy() {
        if (cardDialog != null) {
            cardDialog.dismiss();
        }
        super.onDestroy();
    }
}
