/*
 * Robolectric tests of the browsing jobs, run against the local server that AppTestBase starts
 * once and shares across the whole run. Each test opens Main through the MainScreen helpers,
 * drives the drawer, home list, grids, menus and dialogs the way a user would, and checks both the
 * widgets and the server's request counts. Request counts are read as a baseline before an action
 * and compared after it, so earlier tests' traffic on the shared server does not matter. Paging
 * and paid state are changed only inside a test and put back afterwards.
 */
package io.zentevan.painnt;

import static io.zentevan.painnt.MainScreen.badge;
import static io.zentevan.painnt.MainScreen.dialogWith;
import static io.zentevan.painnt.MainScreen.drawerPosition;
import static io.zentevan.painnt.MainScreen.gridTitles;
import static io.zentevan.painnt.MainScreen.menu;
import static io.zentevan.painnt.MainScreen.openFromDrawer;
import static io.zentevan.painnt.MainScreen.openMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.StandInPlayStore;
import com.obvotra.components.adapters.HomeCategoriesAdapter.HomeCategory;
import com.obvotra.components.network.ServerConfig;

import io.zentevan.stubs.server.LocalServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 2-5 and 8: the drawer, home, category grids, search, other apps, tutorials, news and rating. */
public class BrowseJobsTest extends AppTestBase {

    /**
     * The server object is static and shared by every test, so a page size set by one test (job04
     * sets 5) would carry into the next; it is put back to 0 after each test.
     */
    @After
    public void defaultPaging() {
        server.setPageSize(0);
    }

    /**
     * Finds a home row by its id, or fails the test with an AssertionError when no row has it.
     */
    static HomeCategory homeRow(Main main, String id) {
        ListView list = main.findViewById(R.id.home_listview_categories);
        // Starts after the header views, whose adapter positions hold no HomeCategory, so only
        // real rows are cast. Inside waitFor this throws rather than returning false, so a caller
        // can wait for a row's elements but not for the row itself to appear.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            HomeCategory row = (HomeCategory) list.getAdapter().getItem(i);
            if (row.id.equals(id)) {
                return row;
            }
        }
        throw new AssertionError("no home row " + id);
    }

    static List<String> titles(HomeCategory row) {
        List<String> titles = new ArrayList<>();
        row.elements.forEach(e -> titles.add(e.title));
        return titles;
    }

    /**
     * Checks that every drawer entry is present, that the counts next to entries follow the
     * server, and that entries switch the screen.
     */
    @Test
    public void job02_drawerListsTheEntriesWithTheServersCountsAndOpensThem() {
        Main main = openMain();
        for (String name : new String[]{"Home", "Community", "New", "Free today", "Favorites", "Classic", "Modern", "Sketch",
                "Mosaic", "Psychedelic", "Material", "Nature", "Faces", "Custom styles", "Shared styles", "Settings",
                "Tutorials", "Try our apps"}) {
            // The result is discarded; the call is there only to look each label up in the drawer.
            drawerPosition(main, name);
        }
        // Only the first count is waited for, since the counts arrive from the server after the
        // drawer is built; the others are then read at once.
        assertTrue(waitFor(() -> badge(main, "New").equals("12"), 5000));
        assertEquals("2", badge(main, "Free today"));
        assertEquals("2", badge(main, "Classic"));
        assertEquals("1", badge(main, "Faces"));
        // An entry with no count shows an empty badge.
        assertEquals("", badge(main, "Favorites"));

        openFromDrawer(main, "Modern");
        assertEquals("Modern", main.getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList("Pop Colours", "Cubist Lines"), gridTitles(main));
        openFromDrawer(main, "Home");
        assertTrue(main.currentFragment instanceof HomeFragment);
    }

    @Test
    public void job03_homeShowsFeaturedAndCategoryRowsFromTheServerAndPullRefreshesThem() {
        Main main = openMain();
        assertTrue(waitFor(() -> homeRow(main, "classic").elements.size() == 2, 5000));
        assertEquals(Arrays.asList("Oil Classic", "Old Master"), titles(homeRow(main, "classic")));
        assertEquals(Arrays.asList("Neon Dream", "Pop Colours", "Autumn Leaves", "Stained Glass"),
                titles(homeRow(main, "free")).subList(0, 4));
        List<String> shown = texts(main.findViewById(R.id.home_image_pager));
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Oil Classic", "Pop Colours", "Ink Wash", "Autumn Leaves")));
        ViewPager pager = main.findViewById(R.id.home_image_pager);
        assertEquals(4, pager.getAdapter().getCount());

        // Baselines of the featured and Classic-row requests, so the refresh below must cause
        // exactly one more of each.
        int featured = server.requestCount("GET /json/painnt/1?feature=true");
        int classic = server.requestCount("GET /json/painnt/1?cat=1&");
        ((SwipeRefreshLayout.OnRefreshListener) main.currentFragment).onRefresh();
        assertTrue(waitFor(() -> server.requestCount("GET /json/painnt/1?feature=true") == featured + 1, 6000));
        assertTrue(waitFor(() -> server.requestCount("GET /json/painnt/1?cat=1&") == classic + 1, 3000));
        assertTrue(waitFor(() -> homeRow(main, "classic").elements.size() == 2, 3000));
        assertEquals(4, ((ViewPager) main.findViewById(R.id.home_image_pager)).getAdapter().getCount());

        // A row's title opens its category.
        ListView rows = main.findViewById(R.id.home_listview_categories);
        // The list's second child on screen is expected to open New, a grid of twelve effects.
        rows.getChildAt(1).findViewById(R.id.category_layout).performClick();
        idle(500);
        assertEquals("New", main.getSupportActionBar().getTitle().toString());
        assertEquals(12, gridTitles(main).size());

        // A featured picture opens its effect (last: the screen then shows the preview).
        openFromDrawer(main, "Home");
        // Going back Home rebuilds the pager, so it is looked up again once it has its four
        // pictures.
        assertTrue(waitFor(() -> ((ViewPager) main.findViewById(R.id.home_image_pager)).getAdapter().getCount() == 4, 5000));
        pager = main.findViewById(R.id.home_image_pager);
        shadowOf(main).clearNextStartedActivities();
        // The pager keeps only some pages as children, so the child showing "Oil Classic" is
        // searched for rather than taken by index.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (texts(pager.getChildAt(i)).contains("Oil Classic")) {
                pager.getChildAt(i).findViewById(R.id.viewpager_image_imageview).performClick();
            }
        }
        assertEquals(PreviewActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        // The tapped picture's effect is handed to the preview through OptionsBox, expected with
        // item id "101".
        assertEquals("101", OptionsBox.getInstance(main).itemId);
    }

    @Test
    public void rule_gridWithTheServerGoneOffersRetryThatLoadsOnceItIsBack() {
        Main main = openMain();
        // A server started and stopped at once gives a URL where nothing answers, so the grid's
        // request fails without waiting on a real host.
        LocalServer gone = LocalServer.start();
        gone.stop();
        ServerConfig.putString(app, ServerConfig.KEY_SERVER, gone.url());
        openFromDrawer(main, "Mosaic");
        assertEquals(0, gridTitles(main).size());
        View retry = main.findViewById(R.id.refresh_layout);
        assertEquals(View.VISIBLE, retry.getVisibility());

        ServerConfig.putString(app, ServerConfig.KEY_SERVER, server.url());
        // With the real server set again, the retry view alone must load the grid and then hide
        // itself.
        retry.performClick();
        assertTrue(waitFor(() -> gridTitles(main).equals(Arrays.asList("Tile Mosaic")), 5000));
        assertEquals(View.GONE, retry.getVisibility());
    }

    @Test
    public void job04_gridLoadsPageAfterPageUntilTheEndAndRefreshes() {
        // Five effects per page: the twelve new ones span pages 1 to 3 (5, 5, 2), so page 4 is the
        // first that returns nothing.
        server.setPageSize(5);
        Main main = openMain();
        openFromDrawer(main, "New");
        assertEquals(Arrays.asList("Neon Dream", "Pop Colours", "Autumn Leaves", "Stained Glass", "Portrait Glow", "Ink Wash",
                "Tile Mosaic", "Cubist Lines", "Wood Grain", "Old Master", "Oil Classic", "Pencil Sketch"), gridTitles(main));
        // Page 4 came back empty: the end. A touch on the grid asks for no page 5.
        assertEquals(1, server.requestCount("GET /json/painnt/4?new=all"));
        GridView grid = main.findViewById(R.id.gridview_fml);
        long now = SystemClock.uptimeMillis();
        // A touch on the grid is what would ask for a further page; after the end it must ask for
        // none.
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        idle(500);
        assertEquals(0, server.requestCount("GET /json/painnt/5?new=all"));

        // The refresh reloads from page 1, counted against this baseline.
        int first = server.requestCount("GET /json/painnt/1?new=all");
        ((SwipeRefreshLayout.OnRefreshListener) main.currentFragment).onRefresh();
        assertTrue(waitFor(() -> server.requestCount("GET /json/painnt/1?new=all") == first + 1, 6000));
        assertEquals(12, gridTitles(main).size());
    }

    @Test
    public void job04_gridSizeMenuIsForSubscribersAndResizesTheGrid() {
        Main main = openMain();
        openFromDrawer(main, "Classic");
        assertFalse(menu(main).findItem(R.id.change_size).isVisible());

        StandInPlayStore.setPaidForTests(true);
        try {
            assertTrue(menu(main).performIdentifierAction(R.id.unlock_icon, 0));
            idle(300);
            // The unlock dialog's right button starts the purchase; the next dialog is then
            // dismissed before the menu is checked again.
            ShadowDialog.getLatestDialog().findViewById(R.id.button_right).performClick();
            idle(300);
            ShadowDialog.getLatestDialog().dismiss();
            openFromDrawer(main, "Classic");
            // The menu is rebuilt so the size item's visibility reflects the new paid state.
            main.invalidateOptionsMenu();
            idle(200);
            assertTrue(menu(main).findItem(R.id.change_size).isVisible());
            GridView grid = main.findViewById(R.id.gridview_fml);
            assertEquals(2, gridTitles(main).size());
            int before = grid.getColumnWidth();
            assertTrue(menu(main).performIdentifierAction(R.id.change_size, 0));
            // The size action stores 160 under "thumbSize" and the grid's columns become wider
            // while the same two effects stay.
            assertEquals(160, PreferenceManager.getDefaultSharedPreferences(main).getInt("thumbSize", 0));
            assertEquals(2, gridTitles(main).size());
            assertTrue(grid.getColumnWidth() > before);
        } finally {
            StandInPlayStore.setPaidForTests(false);
        }
    }

    /** Opens search from home's menu and submits query in its search field. */
    private static void search(Main main, String query) {
        SearchView field = (SearchView) menu(main).findItem(R.id.action_search).getActionView();
        // The true argument submits the query, as pressing search on the keyboard would.
        field.setQuery(query, true);
        idle(300);
    }

    @Test
    public void job05_searchMenuShowsTheServersResultsAndSaysWhenNothingIsFound() {
        Main main = openMain();
        menu(main).performIdentifierAction(R.id.action_search, 0);
        idle(500);
        search(main, "portrait");
        assertEquals(Arrays.asList("Oil Classic", "Portrait Glow"), gridTitles(main));
        // Every typed word is matched, as the app encodes them ('+' between words).
        search(main, "glass church");
        assertEquals(Arrays.asList("Stained Glass"), gridTitles(main));

        search(main, "zebra");
        assertEquals(0, gridTitles(main).size());
        // An empty result shows the favourites empty view with the search title instead of an
        // empty grid.
        assertEquals(View.VISIBLE, main.findViewById(R.id.favorites_empty).getVisibility());
        assertEquals(main.getString(R.string.search_empty_title),
                ((TextView) main.findViewById(R.id.favorites_empty_title)).getText().toString());
    }

    @Test
    public void job08_otherAppsAndTutorialsListsComeFromTheServer() {
        Main main = openMain();
        openFromDrawer(main, "Try our apps");
        ListView apps = main.findViewById(R.id.list_otherapps);
        assertTrue(waitFor(() -> apps.getAdapter().getCount() == 5, 5000));
        idle(300);
        assertTrue(texts(apps).containsAll(Arrays.asList("Paintle", "SuperPhoto")));
        // The server's list is expected to hold five apps, but not this app's own entry among the
        // visible texts.
        assertFalse(texts(apps).contains("Painnt"));
        // Baseline of the stats call for Paintle; tapping its row must open its store page and
        // send exactly one more.
        int stats = server.requestCount("GET /stats?from_app=painnt&from_platform=android&to_app=paintle");
        apps.getChildAt(0).performClick();
        assertEquals("market://details?id=com.paintle", nextStarted(main).getDataString());
        assertTrue(waitFor(() -> server.requestCount("GET /stats?from_app=painnt&from_platform=android&to_app=paintle") == stats + 1, 3000));

        openFromDrawer(main, "Tutorials");
        RecyclerView tutorials = main.findViewById(R.id.list_tutorial);
        assertTrue(waitFor(() -> tutorials.getAdapter().getItemCount() == 3, 5000));
        idle(300);
        assertTrue(texts(tutorials).containsAll(Arrays.asList("Apply your first style", "Create your own style")));
        assertFalse(texts(tutorials).contains("Colour effects"));
        shadowOf(main).clearNextStartedActivities();
        tutorials.getChildAt(0).performClick();
        // A tutorial row opens its page on the configured server, so the URL starts with the local
        // server's address.
        assertEquals(server.url() + "/tutorials/1", nextStarted(main).getDataString());
    }

    @Test
    public void job08_newsDialogShowsTheNewItemOnce() {
        openMain();
        idle(1000);
        Dialog news = dialogWith("New styles");
        // The title and the message must belong to the same dialog, and no welcome or update
        // dialog may be shown with it.
        assertTrue(news != null && dialogWith("Neon Dream and Pop Colours are free today.") == news);
        assertTrue(dialogWith("Welcome") == null && dialogWith("Update available") == null);
        // Clears the recorded dialogs so the next check sees only what the second launch shows.
        ShadowDialog.reset();
        openMain();
        idle(1000);
        assertNull(dialogWith("New styles"));
    }

    @Test
    public void job08_rateDialogComesAfterTwentyLaunchesAndFiveStarsGoToTheStoreOnce() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // 19 launches with the first launch six days back: this launch must not yet offer rating.
        prefs.edit().putLong("launch_count", 19).putLong("date_firstlaunch", System.currentTimeMillis() - 6 * 86_400_000L).commit();
        String rate = app.getString(R.string.rate_verb) + " " + app.getString(R.string.app_name) + "!";
        openMain();
        assertNull(dialogWith(rate));

        // At 20 launches the rating dialog appears; five stars and the right button send the user
        // to the app's store page.
        prefs.edit().putLong("launch_count", 20).commit();
        Main main = openMain();
        Dialog rater = dialogWith(rate);
        ((android.widget.RatingBar) rater.findViewById(R.id.app_rate_stars)).setRating(5);
        shadowOf(main).clearNextStartedActivities();
        rater.findViewById(R.id.button_right).performClick();
        assertEquals("market://details?id=io.zentevan.painnt", nextStarted(main).getDataString());
        // Rating with five stars sets "dont_show_again", which is why launch 21 below shows no
        // dialog.
        assertTrue(prefs.getBoolean("dont_show_again", false));
        ShadowDialog.reset();
        prefs.edit().putLong("launch_count", 21).commit();
        openMain();
        assertNull(dialogWith(rate));
    }
}
