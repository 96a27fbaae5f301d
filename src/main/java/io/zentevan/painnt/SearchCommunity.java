/*
 * Search screen for the community content, built on the shared search activity. When the menu is
 * created it inflates an already expanded search action view, finds that view's inner button, text
 * field and plate, and styles the text field. It then passes these to the base class's
 * setupSearch, with a text-change listener bound to the pager's current fragment. The refresh hook
 * is left empty.
 */
package io.zentevan.painnt;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.obvotra.components.community.CommunityAuth;
import com.obvotra.components.community.CommunitySearchActivity;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;

public class SearchCommunity extends CommunitySearchActivity {


    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void refresh() {}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        AppUtils.logDebug("SearchCommunity", "onCreateOptionsMenu");
        MenuItem menuSearch;
        SearchView searchView;

        SearchView.SearchAutoComplete searchAutoComplete;
        android.view.View searchPlate;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.only_search_expanded, menu);

        menuSearch = menu.findItem(R.id.only_search_id);
        searchView = (SearchView) MenuItemCompat.getActionView(menuSearch);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // The searchable configuration registered for this activity's component is looked up, so a
        // submitted query comes back to this search activity.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(this.getComponentName()));
        AppUtils.logDebug("SearchCommunity", "searchView: " + searchView);

        ImageView searchButtonView = (ImageView)searchView.findViewById(R.id.search_button);
        AppUtils.logDebug("SearchCommunity", "searchButtonView: " + searchButtonView);

        searchAutoComplete = (SearchView.SearchAutoComplete) searchView
                .findViewById(R.id.search_src_text);
        AppUtils.logDebug("SearchCommunity", "searchAutoComplete: " + searchAutoComplete);
        searchPlate = searchView.findViewById(R.id.search_plate);
        AppUtils.logDebug("SearchCommunity", "searchPlate: " + searchPlate);

        OnSearchTextChangeListener ostcl = new OnSearchTextChangeListener
                ((CommunityAuth.SearchableFragment) getFragment(this.viewPager.getCurrentItem()), searchAutoComplete);

        // An empty hint leaves the text field blank until the user types.
        searchAutoComplete.setHint("");

        // From API 23 the colors are read with the theme-aware getColor overload, and older
        // versions use the single-argument form.
        if (AppConfig.sdkVersion >= 23) {
            searchAutoComplete.setTextColor(getResources().getColor(R.color.search_text_color,
                    null));
            searchAutoComplete.setHintTextColor(getResources().getColor(
                    R.color.search_hint_text_color, null));
        } else {
            searchAutoComplete.setTextColor(getResources().getColor(R.color.search_text_color));
            searchAutoComplete.setHintTextColor(getResources().getColor(
                    R.color.search_hint_text_color));
        }

        QueryTextListener queryTextListener = new QueryTextListener();

        setupSearch(menuSearch, searchView, searchButtonView,
                searchAutoComplete, searchPlate, queryTextListener, ostcl);
        
        // The view is expanded right away, so the search field is open as soon as the screen
        // appears.
        searchView.onActionViewExpanded();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                retValue = true;
                break;

            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }

        return retValue;
    }
}
