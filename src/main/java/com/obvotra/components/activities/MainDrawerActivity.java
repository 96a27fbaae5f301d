/*
 * Runs the app's main screen: a navigation drawer built on an expandable list, with one fragment
 * at a time swapped into the main content area. A subclass supplies the category list through
 * setDataList, which also inserts fixed home, community, settings, tutorials and other-apps
 * entries into the static drawerEntries list; that list must be set before onCreate reaches
 * setupDrawer, and the static lookups such as idToName read it too. Drawer clicks, startup intents
 * and restored state all go through the subclass's openGroupChild, and showFragment picks the
 * fragment from the negative entry id. The currentFragment field then receives forwarded activity
 * results, permission results, back presses and progress events, while the drawer header shows the
 * signed-in community profile or a login prompt.
 */
package com.obvotra.components.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvotra.components.R;
import com.obvotra.components.adapters.DrawerItem;
import com.obvotra.components.adapters.ExpandableDrawerAdapter;
import com.obvotra.components.adapters.HomeCategoriesAdapter;
import com.obvotra.components.base.BaseActivity;
import com.obvotra.components.community.CommunityAuth;
import com.obvotra.components.community.CommunityUtils;
import com.obvotra.components.community.ProfileFragment;
import com.obvotra.components.dialogs.AppRater;
import com.obvotra.components.dialogs.CardDialog;
import com.obvotra.components.dialogs.NewsManager;
import com.obvotra.components.effects.BaseEffect;
import com.obvotra.components.files.MemoryUtils;
import com.obvotra.components.fragments.BaseFragment;
import com.obvotra.components.fragments.HomeFragment;
import com.obvotra.components.fragments.HomeFragmentAbs;
import com.obvotra.components.fragments.OtherAppsFragment;
import com.obvotra.components.fragments.TutorialFragment;
import com.obvotra.components.images.GlideHelper;
import com.obvotra.components.images.ImageUtils;
import com.obvotra.components.leakfixes.AdMobActivity;
import com.obvotra.components.leakfixes.LeakFixes;
import com.obvotra.components.network.CachedDownloader;
import com.obvotra.components.network.InternetUtils;
import com.obvotra.components.network.ServerConfig;
import com.obvotra.components.notifications.FcmMessageService;
import com.obvotra.components.notifications.NotificationRegistration;
import com.obvotra.components.utils.AnalyticsUtils;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppIndexingUtils;
import com.obvotra.components.utils.AppInviteUtils;
import com.obvotra.components.utils.AppUtils;
import com.obvotra.components.utils.ActivityHelpers;
import com.obvotra.components.utils.FavoritesManager;

import io.zentevan.opengl.ProgressBackgroundInterface;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used as main activity, displays a drawer with all the categories as
 * subcategories
 *
 */
@SuppressWarnings("JavadocReference")
public abstract class MainDrawerActivity extends BaseActivity implements
        CommunityClassProvider, HomeCategoriesAdapter.CategoryClickListener,
        CardDialog.CardHost, CommunityAuth.CommunityEventListener,
        ActivityHelpers.OnAddFavoritesListener, ProgressBackgroundInterface {

    public static String TAG = "ZENTEVAN";

    /**
     * Static entries of the drawer, used for navigation across the instance
     */
    protected static List<DrawerItem> drawerEntries;

    /**
     * Size of dataList
     */
    protected static int dataListSize;

    /**
     * Saved in onSaveInstanceState and read back in setupDrawer to reopen the same entry after
     * recreation; apart from that restore, nothing in this class assigns them, so their values
     * come from subclasses.
     */
    protected int groupPos;
    protected int childPos;

    /**
     * While true, the drawer is treated as permanently closed: unlockDrawer leaves the lock mode
     * alone, the toggle is not registered as a drawer listener, closing calls are skipped and back
     * presses go straight to the fragment.
     */
    private static boolean drawerLocked = false;

    /**
     * Records whether updateFreeTodayEntry has inserted the free-today item, so the item is added
     * or removed only once per unlock-state change.
     */
    public boolean freeTodayAdded;

    /**
     * Icons (drawable IDs) of all the main entries
     */
    static final Integer[] drawerStringIds = {
            0,
            R.drawable.drawer_home,
            R.drawable.drawer_community,
            R.drawable.drawer_settings,
            R.drawable.drawer_tutorial,
            R.drawable.drawer_android
    };

    /**
     * Titles (string IDs) of all the main entries
     */
    static final int[] drawerTitleIds = {
            R.string.main,
            R.string.home,
            R.string.community,
            R.string.settings,
            R.string.tutorials,
            R.string.try_our_apps,
    };

    /**
     * Serves both as the tag of the home fragment and as the back stack entry name, so
     * showHomeFragment can find the home fragment again with findFragmentByTag.
     */
    final String HOME_TRANSACTION = "Home";

    private DrawerLayout drawerLayout;
    private ExpandableListView drawerList;
    private ActionBarDrawerToggle drawerToggle;
    private ExpandableDrawerAdapter drawerAdapter;
    private View headerView;
    private CharSequence screenTitle;
    private Dialog cardDialog;
    /**
     * Counts taps on drawer groups that are not openable categories; the twentieth tap sets the
     * debug flags, and later taps do nothing more because the test is for equality.
     */
    private int secretTapCount = 0;
    /**
     * Set just before the single retry in refreshDrawerHeader so that a second profile-loading
     * failure stops instead of scheduling another retry.
     */
    private boolean headerRetrying = false;

    /**
     * True from onCreate until showFragment first commits a non-home transaction; while set,
     * buildFragmentArgs adds started=true, and showFragment uses plain replace instead of the back
     * stack path.
     */
    private boolean launchedFlag = false;

    @Deprecated
    protected boolean titleVisible = false;

    /**
     * Set by markNeedsRefresh; onPostCreate and onConfigurationChanged then re-enable the options
     * of the current fragment.
     */
    private boolean needsRefresh = false;

    /**
     * The fragment now shown in main_content; the progress and community callbacks near the end
     * dereference it without a null check, so they rely on a fragment having been shown first.
     */
    public BaseFragment currentFragment;

    /**
     * Set in onCreate when a saved state exists; showFragment then avoids pushing a new back stack
     * entry over the restored fragment.
     */
    boolean restoringState = false;

    /**
     * True between onSaveInstanceState and the next onResume, onRestoreInstanceState, onCreate or
     * onActivityResult; while true, showFragment does nothing and back does not finish, because
     * fragment commits after the state is saved raise IllegalStateException.
     */
    boolean savingState = false;

    /**
     * Drawer position of the group last shown; compared with homeIndex to decide whether back
     * should return home.
     */
    private int currentGroup;
    // indexes of the different main entries
    int placeholderIndex = 0;
    /**
     * Positions at which setDataList inserts the fixed entries; settingsIndex, tutorialsIndex and
     * otherAppsIndex index only the title and icon arrays, because those entries are appended at
     * the end of the list rather than placed at these positions.
     */
    int homeIndex = 1;
    int communityIndex = 2;
    private int settingsIndex = 3;
    private int tutorialsIndex = 4;
    private int otherAppsIndex = 5;

    /**
     * Posted one second after setupDrawer on an ordinary launch; it reads the stored launch count,
     * then tells ImageUtils the app was launched and fills the drawer header.
     */
    Runnable launchRunnable = new Runnable() {
        @Override
        public void run() {
            if (getApplicationContext() != null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                long launch_count = prefs.getLong("launch_count", 0);
                AppUtils.logDebug("Main", "launch_count TRAINING_DRAWER: " + launch_count);
                if (launch_count >= 0 && launch_count < 0) {
                    openDrawer();
                    return;
                }
            }
            ImageUtils.onAppLaunched(MainDrawerActivity.this);
            refreshDrawerHeader();
        }
    };

    /**
     * The drawer state is read before super and the toggle reconfigure anything, so the subclass
     * receives the state as the user saw it; the drawers are then closed after the layout is
     * configured again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        boolean drawerOpen = drawerLayout.isDrawerOpen(drawerList);
        AppUtils.logDebug("drawerOpen", "drawerOpen: " + drawerOpen);
        setDrawerOpenState(drawerOpen);
        // The dialog registered through onCardShown is dismissed on every configuration change;
        // the field keeps the reference, so later changes dismiss it again.
        if (cardDialog != null) {
            cardDialog.dismiss();
        }
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggls
        drawerToggle.onConfigurationChanged(newConfig);
        AppUtils.configureDrawer(drawerLayout, MainDrawerActivity.this);
        drawerLayout.closeDrawers();

        // Same re-enable step as in onPostCreate, so a pending refresh survives rotation.
        if (needsRefresh && currentFragment != null)
            currentFragment.setOptionsEnabled(true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        AppUtils.logDebug("Main", "onPrepareOptionsMenu");
        // A locked drawer is always reported as closed, whatever the layout says.
        if (!drawerLocked) {
            boolean drawerOpen = drawerLayout.isDrawerOpen(drawerList);
            setDrawerOpenState(drawerOpen);
        } else {
            setDrawerOpenState(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The fragment's items are shown only while the drawer is closed, because the menu is updated
     * with the inverse of isOpen; nothing happens without both a menu and a fragment.
     */
    protected void changeMenuState(Menu mainMenu, boolean isOpen) {
        AppUtils.logDebug("changeMenu", "Entro " + isOpen);
        if (mainMenu != null && currentFragment != null) {
            currentFragment.updateMenu(mainMenu, !isOpen);
        }
    }

    /**
     * Called from menu preparation, configuration changes and the toggle callbacks, each time with
     * the current drawer state.
     */
    protected abstract void setDrawerOpenState(boolean open);

    public abstract void onReadyAbstract();

    public abstract void onItemClicked(View anchor, BaseEffect effect, boolean isFavoriteEnabled, boolean clearTaskWhenStart);

    public abstract Dialog createEffectDialog(BaseEffect item_aux, boolean show_favorite);

    /**
     * Single entry point for navigation: drawer clicks, startup intents, restored state and
     * category clicks all call it with a drawer position and a child index.
     */
    public abstract void openGroupChild(int groupPosition, int childPosition);

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the data list for this activity
     *
     * @param dataList used as data list.
     * @throws IllegalArgumentException
     */
    protected void setDataList(List<DrawerItem> dataList)
            throws IllegalArgumentException {
        // Keeps the fixed drawer entries, which showFragment and the index fields depend on.
        setDataList(dataList, true);
    }

    /**
     * Sets the data list for this activity
     *
     * @param dataList          used as data list.
     * @param addExtraElements, if true the home, community, settings, tutorials and other apps entries are added
     * @throws IllegalArgumentException
     */
    protected void setDataList(List<DrawerItem> dataList, boolean addExtraElements)
            throws IllegalArgumentException {
        // A null list is rejected before any static state changes, so a failed call leaves the
        // previous entries in place.
        if (dataList == null) {
            throw new IllegalArgumentException("dataList == null");
        }

        // The caller's list is stored by reference and then modified. Example: five categories in
        // gives twelve entries: 0 placeholder, 1 home, 2 community, 3 to 7 the categories, 8 the
        // entry built from 0, 9 settings, 10 tutorials, 11 other apps, and dataListSize becomes
        // 12.
        drawerEntries = dataList;

        // add the main entries that are common to all project if the data list is not null
        if (addExtraElements) {
            String[] DRAWER_NAMES = getDrawerNames(this, drawerTitleIds);
            // The three inserts must run in this order, because each one shifts the later entries;
            // home and community end up exactly at homeIndex and communityIndex.
            drawerEntries.add(placeholderIndex, new DrawerItem());
            // The negative ids given here are the values that showFragment switches on, and the
            // string ids are what the index getters look up.
            drawerEntries.add(homeIndex, new DrawerItem(DRAWER_NAMES[homeIndex], drawerStringIds[homeIndex], -1001, "home", "no_count"));
            drawerEntries.add(communityIndex, new DrawerItem(DRAWER_NAMES[communityIndex], drawerStringIds[communityIndex], -1002, "community", "community"));
            drawerEntries.add(new DrawerItem(0));

            // These three are appended after the categories, so their positions depend on the list
            // length; getNotificationsGroup counts back from the end to reach them.
            drawerEntries.add(new DrawerItem(DRAWER_NAMES[settingsIndex], drawerStringIds[settingsIndex], -1006, "settings", "no_count"));
            drawerEntries.add(new DrawerItem(DRAWER_NAMES[tutorialsIndex], drawerStringIds[tutorialsIndex], -1005, "tutorials", "no_count"));
            drawerEntries.add(new DrawerItem(DRAWER_NAMES[otherAppsIndex], drawerStringIds[otherAppsIndex], -1004, "other_apps", "no_count"));
        }

        // Use the size of the data list
        dataListSize = drawerEntries.size();
    }

    @Override
    public void setTitle(CharSequence title) {
        // A null title becomes empty, and an empty title shows the logo instead of text;
        // showFragment and showHomeFragment pass an empty string for the home entry.
        screenTitle = (title == null) ? "" : title;
        if (screenTitle.equals("")) {
            AppUtils.setActionBarLogo(this, R.drawable.logo, false);
        } else {
            AppUtils.setActionBarTitle(this, screenTitle.toString(), 0);
        }
    }

    /**
     * Locks the drawer for a fragment
     */
    public void lockDrawer(Context ctx) {
        // The context argument is not read, and drawerLocked is left as it is, so a later
        // unlockDrawer can undo this.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Unlocks the drawer to appear on sliding
     */
    public void unlockDrawer() {
        if (!drawerLocked) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    /**
     * Creates the drawer
     *
     * @param savedInstanceState saved state of the MainActivity
     */
    private void setupDrawer(final Bundle savedInstanceState) {
        // Must run after setContentView, since it looks up the drawer views, and after
        // setDataList, since the adapter and the first openGroupChild read drawerEntries.
        screenTitle = getTitle();
        AppUtils.logDebug("Main", "title: " + screenTitle);

        // From API 21 the drawer is set up together with the content view; older versions use the
        // simpler setup.
        if (AppConfig.SDK_VERSION >= 21) {
            AppUtils.setupDrawerWithContent(this, findViewById(R.id.main_content));
        } else {
            AppUtils.setupDrawerSimple(this);
        }

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ExpandableListView) findViewById(R.id.left_drawer);

        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
                GravityCompat.START);

        // The header is inflated without a parent and added to the list before setAdapter, the
        // order ExpandableListView needs for header views.
        headerView = getLayoutInflater().inflate(R.layout.header_drawer, null);
        drawerList.addHeaderView(headerView);

        // Below API 16 the list is made non-focusable and given an opaque background.
        if (AppConfig.SDK_VERSION < 16) {
            drawerList.setFocusable(false);
            drawerList.setBackgroundColor(getResources().getColor(R.color.drawer_color_without_transparency));
        }


        String[] drawerLabels = getDrawerLabels();

        drawerAdapter = new ExpandableDrawerAdapter(this, R.layout.custom_drawer_item, drawerEntries, drawerLabels);

        drawerList.setAdapter((ExpandableListAdapter) drawerAdapter);

        // Set the click listener for the drawer
        drawerList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

                // Returning true tells ExpandableListView the click is handled, so it does not
                // expand or collapse the group; false leaves the default toggling in place.
                boolean final_result = false;

                // Only entries with no title that are neither divider nor space are treated as
                // openable categories; every other group tap counts toward the debug sequence.
                if (drawerEntries.get(groupPosition).getTitle() == null &&
                        !drawerEntries.get(groupPosition).isDivider() &&
                        !drawerEntries.get(groupPosition).isSpace()) {

                    // A group without children opens directly as child 0 after resetting the
                    // current fragment; a group with children is only marked checked and left for
                    // the list to expand.
                    if (drawerEntries.get(groupPosition).getChildren() == null) {
                        if (currentFragment != null) {
                            currentFragment.resetState();
                        }
                        openGroupChild(groupPosition, 0);
                        final_result = true;
                    } else {
                        drawerList.setItemChecked(groupPosition, true);
                    }

                } else {
                    secretTapCount += 1;

                    // Enable the debug modes
                    if (secretTapCount == 20) {
                        AppConfig.DEBUG = true;
                        AppConfig.DEBUG_OPTIONS = true;
                        AnalyticsUtils.sendEvent(MainDrawerActivity.this, "drawer", "debug", "found");
                    }
                }

                return final_result;
            }
        });
        // Set the click listener for the drawer
        drawerList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {

                // The current fragment is reset before switching, just as on a group click without
                // children.
                if (currentFragment != null) {
                    currentFragment.resetState();
                }
                return onChildSelected(groupPosition, childPosition);
            }
        });

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        drawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                drawerLayout,         /* DrawerLayout object */
                null,  /* nav drawer image to replace 'Up' caret */
                R.string.drawer_open,  /* "open drawer" description for accessibility */
                R.string.drawer_close  /* "close drawer" description for accessibility */
        ) {
            // The adapter is refreshed on close so that counts changed while the drawer was open
            // are shown next time.
            public void onDrawerClosed(View view) {
                AppUtils.logDebug("Main", "DRAWER CLOSE");
                setDrawerOpenState(false);
                drawerAdapter.notifyDataSetChanged();
            }

            // Each opening logs an event, rebuilds the menu, adds or removes the free-today item
            // according to the unlock state, and reloads the header profile.
            public void onDrawerOpened(View drawerView) {
                AnalyticsUtils.sendEvent(MainDrawerActivity.this, "drawer", "open", "click");
                setDrawerOpenState(true);
                supportInvalidateOptionsMenu();
                drawerAdapter.notifyDataSetChanged();
                updateFreeTodayEntry();
                refreshDrawerHeader();
            }
        };
        // With a locked drawer, neither the Up button nor the toggle listener is installed.
        if (!drawerLocked) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
            }
            drawerLayout.addDrawerListener(drawerToggle);
        }

        // get the current fragment
        if (savedInstanceState == null) {
            // On a fresh start the intent decides the first screen: the notifications entry, the
            // community entry, or home.
            if (AppUtils.isNotificationPrefsIntent(getIntent())) {
                AppUtils.logDebug("Main", "Enter Notifications");
                openGroupChild(getNotificationsGroup(), 0);
            } else if (AppUtils.isCommunityIntent(getIntent())) {
                AppUtils.logDebug("Main", "Enter Community");
                openGroupChild(communityIndex, 0);
            } else {
                AppUtils.logDebug("Main", "Enter Home");
                openGroupChild(homeIndex, 0);
            }
        } else {
            // On recreation the saved positions are reopened, defaulting to child 0 of the home
            // group when the keys are missing.
            childPos = savedInstanceState.getInt("childPos", 0);

            groupPos = savedInstanceState.getInt("groupPos", homeIndex);

            openGroupChild(groupPos, childPos);
            AppUtils.logDebug("Main", "restore instance child " + childPos + " group " + groupPos);
        }

        // For search, community, gallery, view or notification intents the header is filled at
        // once; otherwise launchRunnable does that after 1000 ms.
        if (AppUtils.isSearchIntent(getIntent()) || AppUtils.isCommunityIntent(getIntent()) ||
                AppUtils.isGalleryIntent(getIntent()) ||
                AppUtils.isViewAction(getIntent()) ||
                AppUtils.isNotificationPrefsIntent(getIntent())) {
            refreshDrawerHeader();
        } else {
            new Handler().postDelayed(launchRunnable, 1000);
        }

        // notify current user changes; may fail if the community database cannot be opened
        try {
            // A community database that cannot be opened is logged, and setup continues without
            // the authentication refresh.
            notifyAuthentication();
        } catch (SQLiteCantOpenDatabaseException sqCantOpenExc) {
            AppUtils.logErrorWithThrowable("Main", "Error notify auth",
                    sqCantOpenExc);
        }
    }

    /**
     * Returns true only for category groups, for which it opens the child, sets the child's title,
     * logs the child's count key, marks the child and expands its group; other groups return false
     * without doing anything.
     */
    public boolean onChildSelected(int groupPosition, int childPosition) {
        boolean final_result = false;
        AppUtils.logDebug("Main", "dataList.get(groupPosition).getTitle(): " + drawerEntries.get(groupPosition).getTitle());

        if (drawerEntries.get(groupPosition).getTitle() == null &&
                !drawerEntries.get(groupPosition).isDivider() &&
                !drawerEntries.get(groupPosition).isSpace()) {
            openGroupChild(groupPosition, childPosition);
            setTitle(drawerEntries.get(groupPosition).getChildren().get(childPosition).getTitle());
            AnalyticsUtils.sendEvent(MainDrawerActivity.this, "drawer", "category_select", drawerEntries.get(groupPosition).getChildren().get(childPosition).getCountKey());
            // The checked position is the child index plus 100, so child 2 marks position 102.
            drawerList.setItemChecked(childPosition + 100, true);
            drawerList.expandGroup(groupPosition);
            final_result = true;
        }
        return final_result;
    }

    /**
     * Opens the drawer
     */
    protected void openDrawer() {
        // Opens the list's drawer even when the lock mode is closed, since it calls the layout
        // directly.
        drawerLayout.openDrawer(drawerList);
    }

    /**
     * Converts a category ID to the corresponding position in the data list
     *
     * @param id id of the category
     * @return the position of the category
     */
    @SuppressWarnings("WeakerAccess")
    public int idToPosition(int id) {
        // Linear scan over the first dataListSize entries; an unknown id returns 0, the
        // placeholder position.
        int i, result = 0;
        for (i = 0; i < dataListSize; i++) {
            if (id == drawerEntries.get(i).getId()) {
                AppUtils.logDebug("Main", "convertIDtoPOS " + i);
                return i;
            }
        }
        AppUtils.logDebug("Main", "convertIDtoPOS " + result);
        return result;
    }

    /**
     * Matches on the entry's string id and returns its numeric id; with no match it returns the id
     * of entry 0. The name must not be null, since equals is called on it.
     */
    public int nameToId(String name) {
        int i, result = 0;
        for (i = 0; i < dataListSize; i++) {
            if (name.equals(drawerEntries.get(i).getStringId())) {
                AppUtils.logDebug("Main", "convertIDtoPOS " + i);
                result = drawerEntries.get(i).getId();
                return result;
            }
        }
        AppUtils.logDebug("Main", "convertIDtoPOS " + result);
        result = drawerEntries.get(0).getId();
        return result;
    }

    /**
     * Converts a category id to the corresponding name in the data list
     *
     * @param id id of the category
     * @return the name of the category
     */
    public static String idToName(int id) {
        // Static, so it works without an instance but only after setDataList has filled the shared
        // list; an unknown id yields the name of entry 0.
        String result;
        AppUtils.logDebug("Main", "category id to name " + id);
        int i;
        for (i = 0; i < dataListSize; i++) {
            if (id == drawerEntries.get(i).getId()) {
                result = drawerEntries.get(i).getName();
                return result;
            }
        }
        result = drawerEntries.get(0).getName();
        return result;
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {

        // Besides the steps below, three background threads are started here: category counts,
        // server configuration loading and cache trimming, none of which waits for the others.
        super.onCreate(savedInstanceState);
        savingState = false;
        currentGroup = homeIndex;
        // A saved state whose DontInit flag is true skips initData and only marks a refresh.
        boolean dontInit = false;
        if (savedInstanceState != null) {
            restoringState = true;
            dontInit = savedInstanceState.getBoolean("DontInit");
        }

        setContentView(R.layout.main);

        // Old favorite preferences are migrated before the favorites update below reads them.
        FavoritesManager.migrateOldPreferences(this);

        if (AppInviteUtils.isInviteSupported(getPackageName())) {
            AppInviteUtils.fetchInvitation(this);
        }

        LeakFixes.init(getApplication());

        // The ad activity is launched only for locked apps and only when no instance of it already
        // exists.
        if (!isUnlocked() && AdMobActivity.getInstance() == null) {
            AdMobActivity.launch(this);
        }

        (new Thread(this.fetchCountsRunnable)).start();
        (new Thread(this.parseCountsRunnable)).start();

        (new Thread(this.registerRunnable)).start();

        // onDataReady runs when the favorites update finishes; subclasses override it to react.
        FavoritesManager.updateFavoritesIfNeeded(this, AppConfig.FAVORITES_URL, new Runnable() {
            @Override
            public void run() {
                onDataReady();
            }
        });

        AppIndexingUtils.getApiClient(this);

        HomeFragment.initHomeFragment(this);

        // Notification channels exist only from API 26, so they are created only there.
        if (AppConfig.SDK_VERSION >= 26) {
            FcmMessageService.createNotificationChannels(this);
        }

        // Set before setupDrawer so that the first fragment it opens gets started=true in its
        // arguments.
        launchedFlag = true;
        titleVisible = true;
        setupDrawer(savedInstanceState);

        if (!dontInit) {
            initData();
        } else {
            markNeedsRefresh();
        }
    }

    /**
     * Performs the necessary services to register the app
     */
    protected void initData() {
        // On manufacturer builds no services, rating prompt, news or push registration are
        // started; only a refresh is marked.
        if (AppUtils.isDeviceManufacturer()) {
            markNeedsRefresh();
        } else {
            initAppServices();
            registerApp();
            NewsManager nm = new NewsManager();
            nm.fetchNews(this);
            // Push registration is attempted only with a network, and a failed Firebase
            // initialization is logged instead of ending the activity.
            if (InternetUtils.isNetworkAvailable(this)) {
                try {
                    NotificationRegistration.registerIfNeeded(this);
                    AppUtils.logDebug("Notifications", NotificationRegistration.getAppInDeviceId(this));
                } catch (IllegalStateException ise) {
                    AppUtils.logErrorWithThrowable("Main", "ERROR in firebase initialization", ise);
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Syncs the toggle indicator with the drawer state restored by the framework.
        drawerToggle.syncState();
        if (needsRefresh && currentFragment != null)
            currentFragment.setOptionsEnabled(true);
        super.onPostCreate(savedInstanceState);
    }

    // Called when the favorites update has finished
    protected void onDataReady() {
    }

    /**
     * Opens the correct fragment for the chosen category.
     * <p></p>
     * The current main entries are:<br>
     * I. -1001 Home <br>
     * II. -1002 Community <br>
     * III. -1004 Other apps <br>
     * IV. -1005 Tutorials <br>
     * V. -1006 Settings <br>
     * <p></p>
     *
     * @param groupPosition selected category.
     */
    protected void showFragment(BaseFragment cFragment, int groupPosition) {
        // Does nothing while state is saved, because committing a transaction then would raise
        // IllegalStateException.
        if (!savingState) {

            // cFragment may be null, as when onActivityResult shows the community entry; each
            // non-home case below replaces it, and the home case lets showHomeFragment set it.
            currentFragment = cFragment;
            currentGroup = groupPosition;

            AppUtils.logDebug("Ultimate Transaction", "groupPosition: " + groupPosition + ", dataListSize: " + dataListSize);
            // The entry id, not the position, chooses the fragment, so positions can move as long
            // as ids stay unique.
            final int id = drawerEntries.get(groupPosition).getId();
            AnalyticsUtils.sendEvent(this, "drawer", "select", drawerEntries.get(groupPosition).getStringId());
            AppUtils.logDebug("Ultimate Transaction", "groupPosition: " + groupPosition + " id " + id + ", dataListSize: " + dataListSize);

            FragmentManager frgManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = frgManager.beginTransaction();
            String fragment_tag = null;
            // The action bar keeps 40 elevation except on the community screen, which sets 0.
            float elevation = 40;

            switch (id) {

                // Home commits its own tagged transaction in showHomeFragment, and the non-null
                // tag skips the commit block below.
                case -1001:
                    fragment_tag = HOME_TRANSACTION;
                    showHomeFragment();
                    titleVisible = false;
                    break;

                case -1002:
                    AppUtils.logDebug("Main", "community started: " + launchedFlag);
                    currentFragment = createCommunityFragment();
                    Bundle args = buildFragmentArgs(id, 0);
                    currentFragment.setArguments(args);
                    titleVisible = false;
                    elevation = 0;
                    break;

                case -1005:
                    currentFragment = TutorialFragment.newInstance();
                    args = buildFragmentArgs(id, 0);
                    currentFragment.setArguments(args);
                    break;

                case -1004:
                    AnalyticsUtils.sendEvent(this, "market", "try_our_apps", "");
                    currentFragment = OtherAppsFragment.newInstance();
                    args = buildFragmentArgs(id, 0);
                    currentFragment.setArguments(args);
                    break;

                // This entry shows a HomeFragment with flags describing what the app offers, each
                // taken from the overridable methods and package-name checks.
                case -1006:
                    currentFragment = new HomeFragment();
                    args = buildFragmentArgs(id, 0);
                    args.putBoolean("full", isUnlocked());
                    args.putBoolean("appSubscription", hasAppSubscription());
                    args.putBoolean("show_watermark", showWatermark());
                    args.putBoolean("tileSize", isPainntApp());
                    args.putBoolean("HD", isHDEnabled());
                    args.putBoolean("OfflineMode", isOfflineModeApp());
                    args.putBoolean("selectImageFormat", isSelectImageFormatApp());
                    currentFragment.setArguments(args);
                    break;
            }

            AppUtils.logDebug("ultimateTransaction", "getSupportActionBar");
            if (getSupportActionBar() != null) {
                AppUtils.logDebug("ultimateTransaction", "Entro getSupportActionBar elevation: " + elevation);
                getSupportActionBar().setElevation(elevation);
            }

            // Highlight the selected item, close the drawer
            for (int i = 0; i < dataListSize; i++) {
                // Every other group is collapsed so that only the selected one can stay expanded.
                if (i != groupPosition)
                    drawerList.collapseGroup(i);
            }
            drawerList.setItemChecked(groupPosition, true);
            // Home shows the logo through the empty title; other entries show their drawer name.
            if (id == -1001) {
                setTitle("");
            } else {
                setTitle(drawerEntries.get(groupPosition).getName());
            }
            if (!drawerLocked) {
                drawerLayout.closeDrawers();
            }

            AppUtils.logDebug("Main", "fragment_tag: " + fragment_tag);

            if (fragment_tag == null) {

                Fragment fragment_id = frgManager.
                        findFragmentById(R.id.main_content);
                if (AppConfig.DEBUG && fragment_id != null && currentFragment != null) {
                    AppUtils.logDebug("Main", "fragment_id.getClass().getName(): " + fragment_id.getClass().getName());
                    AppUtils.logDebug("Main", "currentFragment.getClass().getName(): " + currentFragment.getClass().getName());
                }
                // Pushes a back stack entry only for a user switch away from a HomeFragment class
                // with an empty back stack. Example: home to tutorials is pushed under
                // HOME_TRANSACTION, then tutorials to settings finds one entry and uses plain
                // replace, so back returns straight home.
                if (!launchedFlag
                        && !restoringState
                        && fragment_id != null && fragment_id.getClass().getName().contains("HomeFragment")
                        && !fragment_id.getClass().getName().equals(currentFragment.getClass().getName())
                        && frgManager.getBackStackEntryCount() == 0) {
                    try {
                        fragmentTransaction.replace(
                                R.id.main_content, currentFragment);

                        fragmentTransaction.addToBackStack(HOME_TRANSACTION);
                        fragmentTransaction.commit();
                    } catch (IllegalStateException ise) {
                        AppUtils.printStackTrace(ise);
                    }
                } else {
                    // Outside community and notification intents the fragment's arguments are
                    // marked not started; this relies on every case above having set arguments.
                    if (!AppUtils.isCommunityIntent(getIntent()) && !AppUtils.isNotificationPrefsIntent(getIntent())) {
                        Bundle bundle = currentFragment.getArguments();
                        bundle.putBoolean("started", false);
                        currentFragment.setArguments(bundle);
                    }

                    fragmentTransaction.replace(
                            R.id.main_content, currentFragment).commit();


                }
                // Cleared after the first non-home commit, so later fragments no longer get
                // started=true.
                launchedFlag = false;
            }
        } else {
            // A transaction skipped because state was saved is only logged; the selection is not
            // retried.
            AppUtils.logError("Main", "not restore");
        }
    }

    public BaseFragment createCommunityFragment() {
        // Overridable so that an app can supply its own community fragment.
        return new CommunityUtils();
    }

    private boolean isPainntApp() {
        // Package name prefix check whose result is passed as the tileSize argument.
        return getPackageName().startsWith("io.zentevan.painnt");
    }

    private boolean isOfflineModeApp() {
        // The prefixes listed here turn on the OfflineMode argument of the settings screen.
        return getPackageName().startsWith("com.photomontager") ||
                getPackageName().startsWith("com.photofacer") ||
                getPackageName().startsWith("com.obvotra.pixanimator") ||
                getPackageName().startsWith("com.superbanner");
    }

    private boolean isSelectImageFormatApp() {
        // The prefixes listed here turn on the selectImageFormat argument.
        return getPackageName().startsWith("com.photomontager") ||
                getPackageName().startsWith("com.photofacer") ||
                getPackageName().startsWith("com.paintle") ||
                getPackageName().startsWith("com.superbanner");
    }

    protected abstract boolean isUnlocked();

    protected abstract BaseFragment createHomeFragment();

    protected abstract DrawerItem createFreeTodayItem();

    protected abstract BaseFragment createFreeFragment();

    protected abstract String[] getDrawerLabels();

    /**
     * Resolves each resource id to its string; a null context gives empty strings, and an index
     * error on one element blanks only that element.
     */
    public static String[] getDrawerNames(Context ctx, int[] CATS) {
        // Retrieve the strings
        String[] result = new String[CATS.length];
        for (int i = 0; i < CATS.length; i++) {
            try {
                if (ctx != null) {
                    result[i] = ctx.getString(CATS[i]);
                } else {
                    result[i] = "";
                }
            } catch (IndexOutOfBoundsException iob) {
                AppUtils.logErrorWithThrowable("Main", "Internal out of bounds", iob);
                result[i] = "";
            }
        }
        return result;
    }

    protected abstract void initAppServices();

    protected void registerApp() {
        // Only the rating prompt is handled here; the drawer names are passed in as the app name
        // and package name strings.
        AppRater appr = new AppRater();
        appr.rateIfDue(this, getString(R.string.app_name), getString(R.string.package_name));

    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        AppUtils.logDebug("main", "MainActivity request code " + requestCode + " result "
                + resultCode + " data " + data + " currentFragment " + currentFragment);
        // Results arrive before onResume, so the save flag is cleared here to let showFragment run
        // for the community flows below.
        savingState = false;
        if (resultCode == RESULT_OK) {
            // Code 101 checks the authentication code: on success the header and login state
            // refresh and the fragment is told or home reloads; on denial only a community
            // fragment is told. It returns early, skipping the generic forwarding.
            if (requestCode == 101) {

                CommunityUtils.verifyAuthenticationCode(this, new Runnable() {
                    @Override
                    public void run() {
                        refreshDrawerHeader();
                        notifyAuthentication();
                        if (currentFragment != null) {
                            if (currentFragment instanceof CommunityUtils) {
                                ((CommunityUtils) currentFragment).onAuthenticationAccepted(resultCode, data);
                            } else if (currentFragment instanceof HomeFragmentAbs) {
                                ((HomeFragmentAbs) currentFragment).refreshHome();
                            }
                        }
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        if (currentFragment != null) {
                            if (currentFragment instanceof CommunityUtils) {
                                ((CommunityUtils) currentFragment).onAuthenticationDenied();
                            }
                        }

                    }
                }, data);

                super.onActivityResult(requestCode, resultCode, data);
                return;

            } else if (requestCode == 117) {
                // Code 117 shows the community entry if it is not already current; with a tab
                // extra of 0 or more, the data becomes the activity intent and the 115 branch runs
                // with it.
                AppUtils.logDebug("Main", "CHANGE_COMMUNITY");

                if (currentFragment == null || !(currentFragment instanceof CommunityUtils)) {
                    showFragment(null, communityIndex);
                }
                AppUtils.logDebug("Main", "data.getIntExtra(\"tab\", -1): " + (data != null ? data.getIntExtra("tab", -1) : -1));
                // Without a usable tab extra, only the base class sees the result and nothing is
                // forwarded to the fragment.
                if (data == null || data.getIntExtra("tab", -1) < 0) {
                    super.onActivityResult(requestCode, resultCode, data);
                    return;
                }
                setIntent(data);
                onActivityResult(115, resultCode, data);
            } else if (requestCode == 115) {
                // Code 115 selects the tab after 300 ms and refreshes it after 600 ms, leaving
                // time for a fragment switch. Example: the header click sends 117 with tab 4,
                // community is shown, and 300 ms later tab 4 is selected.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (currentFragment != null) {
                            if (data != null
                                    && data.getIntExtra("tab", -1) >= 0 && data.getIntExtra("tab", -1) <= 4) {
                                if (currentFragment instanceof CommunityUtils) {
                                    ((CommunityUtils) currentFragment).selectTab(data.getIntExtra("tab", -1));
                                    ((CommunityUtils) currentFragment).changeTab(data.getIntExtra("tab", -1));
                                } else {
                                    // If the current fragment is not community yet, it goes back
                                    // through 117 with result -1, the value of RESULT_OK, which
                                    // shows community and schedules this branch again.
                                    onActivityResult(117, -1,
                                            new Intent().putExtra("tab", data.getIntExtra("tab", -1)));
                                }
                            }
                        }
                    }
                }, 300);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (data != null && data.getBooleanExtra("refresh", false)) {
                            if (currentFragment != null) {
                                if (currentFragment instanceof CommunityUtils) {
                                    ((CommunityUtils) currentFragment).refreshCurrentTab();
                                }
                            }
                        }
                    }
                }, 600);

                // With no data, the activity's own intent is passed to the base class instead.
                if (data == null) {
                    super.onActivityResult(requestCode, resultCode, this.getIntent());
                } else {
                    super.onActivityResult(requestCode, resultCode, data);
                }
                return;
            }

        }

        // Every other result refreshes the header and goes to the current fragment; the base class
        // gets it only if it was not cancelled.
        refreshDrawerHeader();


        if (currentFragment != null) {
            currentFragment.onActivityResult(requestCode, resultCode, data);
        }
        if (resultCode != RESULT_CANCELED) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The fragment is given the permission result before the base activity.
        if (currentFragment != null) {
            currentFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        AppUtils.logDebug("Main", "onRestoreInstanceState");
        // Clearing the flag here lets fragment changes resume right after a restore.
        savingState = false;

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AppUtils.logDebug("Main", "onSaveInstanceState");
        AppUtils.logDebug("Main", "save instance child " + childPos + " group " + groupPos);

        // Only the drawer positions are saved; setupDrawer reopens them through openGroupChild.
        outState.putInt("childPos", childPos);
        outState.putInt("groupPos", groupPos);

        // From here on showFragment and back navigation stop committing transactions until the
        // next resume or result.
        savingState = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resuming makes transactions legal again.
        savingState = false;
    }

    /**
     * Lookup and removal use probe items built with an empty first argument, so they rely on
     * DrawerItem's equality matching those probes to list entries. If no "free" entry exists,
     * indexOf gives -1 and the free-today item is inserted at position 0.
     */
    private void updateFreeTodayEntry() {
        if (isUnlocked() && freeTodayAdded) {
            drawerEntries.remove(new DrawerItem("", "free_today"));
            freeTodayAdded = false;
            dataListSize = drawerEntries.size();
        }
        if (!isUnlocked() && !freeTodayAdded) {
            int free_pos = drawerEntries.indexOf(new DrawerItem("", "free"));
            drawerEntries.add(free_pos + 1, createFreeTodayItem());
            freeTodayAdded = true;
            dataListSize = drawerEntries.size();
        }
    }

    /**
     * Runs on its own thread from onCreate: loads each section of server configuration, then
     * starts a country lookup when no country code is stored.
     */
    private final Runnable parseCountsRunnable = new Runnable() {
        @Override
        public void run() {
            ServerConfig.loadUrls(MainDrawerActivity.this);
            ServerConfig.loadPaths(MainDrawerActivity.this);
            ServerConfig.loadFlags(MainDrawerActivity.this);
            ServerConfig.loadTimeouts(MainDrawerActivity.this);
            ServerConfig.loadHosts(MainDrawerActivity.this);
            ServerConfig.loadCountries(MainDrawerActivity.this);
            String country_code = ServerConfig.getPref(MainDrawerActivity.this, "country_code_pref");
            if (country_code == null || country_code.equals("")) {
                AppUtils.fetchCountryAsync(MainDrawerActivity.this);

            }
        }
    };

    /**
     * Runs on its own thread from onCreate; the download and parsing happen off the UI thread.
     */
    private final Runnable fetchCountsRunnable = new Runnable() {
        @Override
        public void run() {
            fetchCategoryCounts(MainDrawerActivity.this);
        }
    };

    /**
     * Runs on its own thread from onCreate and only trims the memory cache.
     */
    private final Runnable registerRunnable = new Runnable() {
        @Override
        public void run() {
            MemoryUtils.trimCache(getApplicationContext());
        }
    };

    @Override
    public void onBackPressed() {
        AppUtils.logDebug("Main", "back pressed");
        // With the drawer open, back only closes it; otherwise the fragment, then the home rule,
        // then finishing are tried in that order.
        if (drawerLocked || !drawerLayout.isDrawerOpen(drawerList)) {
            AppUtils.logDebug("Main", "back pressed2");

            if (currentFragment != null) {
                AppUtils.logDebug("Main", "currentFragment " + currentFragment);
                // A fragment that returns true has handled back itself, and nothing else happens.
                boolean b = currentFragment.releaseActivity(drawerEntries);
                if (b) {
                    AppUtils.logDebug("Main", "b " + b);
                    return;
                }
                AppUtils.logDebug("Main", "getHomeWithBack() " + allowHomeWithBack() + " home? " + isHomeGroup());
                // From any non-home group, back shows home instead of leaving, unless state is
                // saved or a subclass disables it.
                if (!savingState && allowHomeWithBack() && !isHomeGroup()) {
                    AppUtils.logDebug("Main", "to home!");
                    showHomeFragment();
                    return;
                }
            }
            // Leaving is skipped while state is saved, and no transition is started.
            if (!savingState)
                supportFinishAfterTransition();

        } else {
            drawerLayout.closeDrawers();
        }

    }

    /**
     * Whether to allow moving to home with the back button.
     */
    protected boolean allowHomeWithBack() {
        // Subclasses return false to make back leave the activity from any screen.
        return true;
    }

    /**
     * The effect is handed over in a posted task, which runs after showHomeFragment has returned
     * and set currentFragment to the home fragment.
     */
    public void showEffect(final String effid) {
        AppUtils.logDebug("Main", "performParserHomeFragment effid: " + effid);

        showHomeFragment();

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                currentFragment.onEffectLoaded(getApplicationContext(), effid);
            }
        });
    }

    public void showHomeFragment() {
        AppUtils.logDebug("Main", "beginHomeTransaction IN");
        FragmentManager frgManager = MainDrawerActivity.this.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = frgManager.beginTransaction();
        AppUtils.logDebug("Main", "frgManager.getBackStackEntryCount(): " + frgManager.getBackStackEntryCount());

        Fragment fragment = frgManager.findFragmentByTag(HOME_TRANSACTION);
        // The tagged home fragment is reused only when a back stack exists; otherwise a new one is
        // created and tagged for later reuse.
        if (frgManager.getBackStackEntryCount() > 0 && fragment != null) {
            fragmentTransaction.replace(R.id.main_content, fragment).commit();
            currentFragment = ((BaseFragment) fragment);
        } else {

            currentFragment = createHomeFragment();

            // Arguments are set only on a fragment not yet added, since the support library
            // rejects argument changes on a fragment whose state is already saved.
            if (!currentFragment.isAdded()) {
                currentFragment.setArguments(buildFragmentArgs(-1001, 0));
            }

            fragmentTransaction.replace(R.id.main_content, currentFragment, HOME_TRANSACTION).commit();
        }

        currentGroup = homeIndex;
        drawerList.setItemChecked(currentGroup, true);
        // The logo replaces the title while the home slot still holds the home entry's id.
        if (drawerEntries.get(homeIndex).getId() == -1001) {
            setTitle("");
        } else {
            setTitle(drawerEntries.get(currentGroup).getName());
        }

        if (!drawerLocked) {
            drawerLayout.closeDrawer(drawerList);
        }

        AppUtils.logDebug("Main", "beginHomeTransaction EXIT");
    }

    private boolean isHomeGroup() {
        return currentGroup == homeIndex;
    }

    @Override
    public void onCardShown(Dialog card_dialog) {
        cardDialog = card_dialog;
    }

    public void markNeedsRefresh() {
        // The runnable runs at once on the calling thread, so the flag is set before this method
        // returns.
        new Runnable() {
            @Override
            public void run() {
                needsRefresh = true;
            }
        }.run();
    }

    protected boolean isHDEnabled() {
        // By default HD follows the unlock state; subclasses can override this.
        return isUnlocked();
    }

    protected boolean showWatermark() {
        return true;
    }

    protected boolean hasAppSubscription() { return false; }

    @Override
    public void refreshDrawerAdapter() {
        // Favorite counts are refreshed before the adapter is notified, so the redraw shows the
        // new numbers.
        drawerAdapter.refreshFavoriteCounts(drawerList);
        drawerAdapter.notifyDataSetChanged();
        drawerList.invalidate();
    }

    protected Bundle buildFragmentArgs(int groupPosition, int childPosition) {

        Bundle args = new Bundle();
        // Callers in this class pass the entry id, such as -1001, so chosenCat holds that id.
        args.putInt("chosenCat", groupPosition);
        if (launchedFlag) {
            args.putBoolean("started", true);
        }

        return args;
    }

    private int getNotificationsGroup() {
        // Counts back from the end of the list: with the twelve-entry example from setDataList
        // this gives 9, the settings entry, as long as nothing has been appended after it.
        return drawerEntries.size() - 3;
    }

    @Override
    public void onError(int code, String message) {
        // The event callbacks from here down forward to the current fragment unchanged.
        currentFragment.onError(code, message);
    }

    @Override
    public void onCreateProcess(boolean isRetryCreation) {
        currentFragment.onCreateProcess(isRetryCreation);
    }

    @Override
    public void onStartProcess() {
        currentFragment.onStartProcess();
    }

    @Override
    public void onUploaded(String videoUrl, int progress) {
        currentFragment.onUploaded(videoUrl, progress);
    }

    @Override
    public void onProgress(boolean isProcessingOrUploading, int progress) {
        currentFragment.onProgress(isProcessingOrUploading, progress);
    }

    @Override
    public void onDone(String videoUrl, String rootUrl) {
        currentFragment.onDone(videoUrl, rootUrl);
    }

    @Override
    public void onCancel() {
        currentFragment.onCancel();
    }

    @Deprecated
    public boolean isCurrentFragmentReady() {
        // True only when a fragment exists and reports that it was started from the web.
        return currentFragment != null && currentFragment.getStartingFromWeb();
    }

    @Deprecated
    public void setStartingFromWeb(boolean isStartingFromWeb) {
        if (currentFragment != null)
            currentFragment.setStartingFromWeb(isStartingFromWeb);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Transition state kept for this activity is cleared after the base teardown.
        AppUtils.clearTransitionsForActivity(this);
    }

    /**
     * Runs on a background thread; the app name is appended to the counts URL, and each data
     * element with id "free" and count "12" becomes the int preference free_count=12. A count that
     * is not an integer throws an exception caught outside the loop, so the edits are never
     * applied and nothing is saved.
     */
    private void fetchCategoryCounts(Context ctx) {
        // get category counts from the server
        if (ctx != null) {
            CachedDownloader cd = new CachedDownloader(ctx);
            String  url_counts = AppUtils.getAppName(getPackageName());
            String countparsed = cd.fetchText(AppConfig.COUNTS_URL + url_counts, 0);

            AppUtils.logDebug("Main", "count parser response: " + countparsed);
            if (countparsed != null && !countparsed.equals("")) {
                try {

                    // parse the countsjson
                    JSONObject countsjson = AppUtils.parseJsonStrict(countparsed);
                    JSONArray countsdata = countsjson.getJSONArray("data");
                    if (countsdata == null) {
                        AppUtils.logError("Main", "Error getting data xml");
                    } else {

                        // save counts in shared prefs
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());

                        SharedPreferences.Editor editor = pref.edit();

                        for (int i = 0; i < countsdata.length(); i++) {
                            try {
                                String categoryname = AppUtils.getStringOrDefault(countsdata.getJSONObject(i), "id", "");
                                String categorycount = AppUtils.getStringOrDefault(countsdata.getJSONObject(i), "count", "");
                                // Elements without an id are skipped, while an empty count still
                                // reaches parseInt.
                                if (!categoryname.equals("")) {
                                    editor.putInt(categoryname + "_count", Integer.parseInt(categorycount));
                                    AppUtils.logDebug("Main", "count " + categoryname + ": " + categorycount);
                                }
                            } catch (JSONException e) {
                                AppUtils.printStackTrace(e);
                            }
                        }
                        editor.apply();
                    }

                } catch (Exception e) {
                    AppUtils.printStackTrace(e);
                }
            }
        }
    }

    @Override
    public void onCategoryChildClick(int groupPosition, int childPosition) {
        openGroupChild(groupPosition, childPosition);
    }

    public int getFreeIndex() {
        // Each index getter returns -1 when no entry with that string id is present.
        return drawerEntries.indexOf(new DrawerItem("", "free"));
    }

    public int getFreeTodayIndex() {
        return drawerEntries.indexOf(new DrawerItem("", "free_today"));
    }

    public int getNonFreeIndex() {
        AppUtils.logDebug("Main", "EQUALS datalist " + drawerEntries);
        return drawerEntries.indexOf(new DrawerItem("", "nonfree"));
    }

    public int getFavsIndex() {
        return drawerEntries.indexOf(new DrawerItem("", "favs"));
    }

    public int getCommunityIndex() {
        return drawerEntries.indexOf(new DrawerItem("", "community"));
    }

    public int getOtherAppsIndex() {
        return drawerEntries.indexOf(new DrawerItem("", "other_apps"));
    }


    public int getTutorialsIndex() {
        return drawerEntries.indexOf(new DrawerItem("", "tutorials"));
    }

    public void search(String query) {
        // The free fragment must come with arguments, which get search mode and the query added
        // before it is shown at the free entry's position.
        BaseFragment mapsFragment = createFreeFragment();
        Bundle b = mapsFragment.getArguments();
        b.putBoolean("search_mode", true);
        b.putString("search_query", query);
        mapsFragment.setArguments(b);
        showFragment(mapsFragment, getFreeIndex());

    }

    public void notifyAuthentication() {
        AppUtils.logDebug("Main", "notifyAuthentication: isDrawerLocked: " + drawerLocked +
                ", mDrawerLayout.isDrawerOpen(mDrawerList): " + drawerLayout.isDrawerOpen(drawerList));
        // The header, list and layout are redrawn before the profile state is known.
        headerView.invalidate();
        drawerList.invalidate();
        drawerLayout.invalidate();

        // When signed in, the profile is loaded; after it loads, a new thread fetches the activity
        // feed and stores the new-activity count. When signed out, the creation and user caches
        // are cleared.
        if (CommunityUtils.isAuthenticated(this)) {
            ProfileFragment.getInstanceProfile(this, false, new Runnable() {
                @Override
                public void run() {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            saveActivityCount(getActivityNews());
                        }
                    }).start();
                }
            }, null, CommunityUtils.ONE_HOUR);
        } else {
            // clean caches
            if (CommunityUtils.creationCache != null) {
                CommunityUtils.creationCache.clear();
            }
            if (CommunityUtils.userCache != null) {
                CommunityUtils.userCache.clear();
            }
        }

    }

    /**
     * Lets fragments send results through the activity's own routing, including the community
     * request codes.
     */
    @Override
    public void delegateOnActivityResult(int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data);
    }

    public void refreshDrawerHeader() {
        if (headerView != null) {
            // When signed in, the avatar and username are filled once the profile loads, and
            // tapping the header opens community tab 4 through the 117 branch and closes the
            // drawer.
            if (CommunityUtils.isAuthenticated(this)) {
                ProfileFragment.getInstanceProfile(this, false, new Runnable() {
                    @Override
                    public void run() {
                        headerRetrying = false;
                        if (ProfileFragment.ownProfile != null) {
                            String url = CommunityUtils.profileImageUrl(ProfileFragment.ownProfile.avatar, ProfileFragment.ownProfile.id);
                            CommunityUtils.loadProfileAvatar(MainDrawerActivity.this, url,
                                ProfileFragment.ownProfile.avatarVersion, (ImageView) headerView.findViewById(R.id.header_profile_pic), true);
                            ((TextView) headerView.findViewById(R.id.header_username)).setText(ProfileFragment.ownProfile.username);
                            headerView.findViewById(R.id.header_top).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    onActivityResult(117, Activity.RESULT_OK, new Intent().putExtra("tab", 4));
                                    if (!drawerLocked) {
                                        drawerLayout.closeDrawers();
                                    }
                                }
                            });
                        }
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        // When loading the profile fails, the token is checked again off the UI
                        // thread after 2 seconds. The header is refreshed only if that check
                        // succeeds, and a failure of that second attempt is not tried again.
                        if (headerRetrying) {
                            headerRetrying = false;
                            return;
                        }
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The token check runs on a background thread; only a
                                        // success triggers the one retry on the UI thread.
                                        if (!CommunityUtils.ensureAuthenticated(MainDrawerActivity.this, -100, null)) {
                                            AppUtils.logDebug("refreshDrawerLogin", "checkToken false");
                                        } else {
                                            //refresh drawer
                                            AppUtils.logDebug("refreshDrawerLogin", "refresco el token, nuevo intento de refresh drawer");
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    headerRetrying = true;
                                                    refreshDrawerHeader();
                                                }
                                            });

                                        }
                                    }
                                }).start();

                            }
                        }, 2 * 1000);

                    }
                }, CommunityUtils.ONE_HOUR);
            } else { // not authenticated
                // When signed out, the header shows the default picture and the login text, and
                // tapping it shows a no-internet dialog or requests an access code.
                GlideHelper.loadUrlWithPlaceholder(this, null, ((ImageView) headerView.findViewById(R.id.header_profile_pic)), R.drawable.default_profile);
                ((TextView) headerView.findViewById(R.id.header_username)).setText(R.string.facebook_login);
                headerView.findViewById(R.id.header_top).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Runnable runNotInternet = new Runnable() {
                            @Override
                            public void run() {
                                InternetUtils.showNoInternetDialog(MainDrawerActivity.this);

                            }
                        };

                        if (!InternetUtils.isNetworkAvailable(MainDrawerActivity.this)) {
                            runOnUiThread(runNotInternet);
                        } else {
                            AppUtils.logDebug("checkToken", "sin token");
                            CommunityUtils.requestAccessCode(MainDrawerActivity.this, -100, null);

                        }
                    }
                });
            }
        }
    }

    /**
     * Counts the leading dates newer than last_new_activity, stopping at the first one that is
     * not, so the list is expected newest first. Example: stored T and dates T+2h, T+1h, T-1h,
     * T+3h give 2. When nothing is stored yet (0), no count is written.
     */
    private void saveActivityCount(List<String> listDate) {
        AppUtils.logDebug("ActivityNews", "checkActivityNews");

        if (listDate != null && listDate.size() > 0) {
            SharedPreferences prefs1 = PreferenceManager.getDefaultSharedPreferences(MainDrawerActivity.this);
            SharedPreferences.Editor edit = prefs1.edit();
            long lastNewActivity = prefs1.getLong("last_new_activity", 0);
            int counter = 0;
            if (lastNewActivity != 0) {
                AppUtils.logDebug("ActivityCount", "adapter.getItemCount(): " + listDate.size());

                for (int i = 0; i < listDate.size(); i++) {
                    String itemDate = listDate.get(i);
                    TimeZone tz = TimeZone.getTimeZone("UTC");
                    // Dates are read in UTC with the pattern below; a date that does not parse
                    // counts as NO_DELAY instead.
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    df.setTimeZone(tz);

                    long created;
                    try {
                        created = df.parse(itemDate).getTime();
                    } catch (ParseException e) {
                        created = CommunityUtils.NO_DELAY;
                        e.printStackTrace();
                    }
                    if (created <= lastNewActivity) {
                        break;
                    }
                    counter++;
                }
                edit.putInt("activity_count", counter);
                edit.apply();

            }
        }
    }


    /**
     * Returns the created_at strings of feed entries that pass the filters below, or null when
     * there is no response, success is false, or anything fails while parsing.
     */
    private List<String> getActivityNews() {
        SharedPreferences blPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String block_u = blPref.getString("block_users", "");
        String[] valuesU;
        try {
            // Blocked user ids are a comma-separated preference; the default empty string splits
            // into one empty piece, which is added as 0.
            valuesU = block_u.split(",");
        } catch (NullPointerException e) {
            AppUtils.printStackTrace(e);
            valuesU = new String[0];

        }
        AppUtils.logDebug("Main", "BLOCK_USER block_u: " + block_u);
        AppUtils.logDebug("Main", "BLOCK_USER block_user_list: " + valuesU.toString());

        List<Integer> base_list_user = new ArrayList<>();
        try {
            for (int u = 0; u < valuesU.length; u++) {

                // Empty pieces become 0 and pieces that are not numbers are skipped. Example:
                // "12,,x,7" gives 12, 0 and 7.
                Integer chosenId = 0;
                try {
                    if (!valuesU[u].isEmpty()) {
                        chosenId = Integer.parseInt(valuesU[u]);
                    }

                } catch (NumberFormatException nfe) {
                    AppUtils.printStackTrace(nfe);
                    continue;
                }
                base_list_user.add(chosenId);
            }
        } catch (OutOfMemoryError e) {
            AppUtils.printStackTrace(e);
        }

        AppUtils.logDebug("ActivityNews", "getActivityNews");
        Long ttl = CommunityUtils.NO_DELAY;
        String activity_server_url;
        String prefix_url;
        String query;

        AppUtils.logDebug("UsersCreationsFragment", "TAB ACTIVITY FRAGMENT");
        prefix_url = (CommunityUtils.activityUrl(CommunityUtils.serverUrl(this)));
        // Only the first page is requested, so the count covers at most that page.
        query = CommunityUtils.pageQuery(1) + "&with_refilter=true";
        activity_server_url = prefix_url + query;

        String response = CommunityUtils.fetchWithAccessToken(this, null, activity_server_url, ttl, true);

        //Get community activity count
        AppUtils.logDebug("Main", "response activity: " + response);

        if (response != null) {
            try {
                JSONObject json = AppUtils.parseJsonStrict(response);
                AppUtils.logDebug("Main", "json: " + json);
                boolean success = json.getBoolean("success");
                if (success) {
                    JSONArray activities = json.getJSONArray("activities");
                    AppUtils.logDebug("Main", "activities: " + activities);
                    List<String> list_act = new LinkedList<>();
                    for (int i = 0; i < activities.length(); i++) {
                        JSONObject j = activities.getJSONObject(i);
                        int ownerId = j.optInt("owner_id");
                        int recipientOwnerId = j.optInt("recipient_owner_id");
                        int recipientId = j.optInt("recipient_id");
                        String createdAt = j.optString("created_at");
                        String ownerType = j.optString("owner_type");
                        String trackableType = j.optString("trackable_type");
                        // get throws when trackable or owner is missing, which aborts the whole
                        // parse and returns null.
                        Object trackableItem = j.get("trackable");
                        Object ownerItem = j.get("owner");

                        // Together with the next test: a Follower entry must have the own profile
                        // as recipient_id, and any other entry type must have it as
                        // recipient_owner_id.
                        if (((ProfileFragment.ownProfile != null) && (ProfileFragment.ownProfile.id == recipientOwnerId)) || (trackableType.equals("Follower"))) {
                            if (((ProfileFragment.ownProfile != null) && (ProfileFragment.ownProfile.id == recipientId)) || (!trackableType.equals("Follower"))) {
                                Object trackable = null;
                                // Only Like, Comment, Follower and Creation trackables are parsed;
                                // other types leave trackable null, so those entries are dropped.
                                if (trackableType.equals("Like")) {
                                    trackable = CommunityUtils.parseResponse(CommunityAuth.Like.class, trackableItem.toString());
                                    AppUtils.logDebug("Main", "trackable: " + trackable);
                                } else if (trackableType.equals("Comment")) {
                                    trackable = CommunityUtils.parseResponse(CommunityAuth.Comment.class, trackableItem.toString());
                                    AppUtils.logDebug("Main", "trackable: " + trackable);
                                } else if (trackableType.equals("Follower")) {
                                    trackable = CommunityUtils.parseResponse(CommunityAuth.Follower.class, trackableItem.toString());
                                    AppUtils.logDebug("Main", "trackable: " + trackable);
                                } else if (trackableType.equals("Creation")) {
                                    trackable = CommunityUtils.parseResponse(CommunityAuth.CommunityItemParser.class, trackableItem.toString());
                                    AppUtils.logDebug("Main", "trackable: " + trackable);
                                }

                                Object owner = null;
                                if (ownerType.equals("User")) {
                                    owner = CommunityUtils.parseResponse(CommunityAuth.User.class, ownerItem.toString());
                                    AppUtils.logDebug("Main", "owner: " + owner);
                                }

                                // An entry counts only when a User owner and its trackable both
                                // parsed and the owner is not in the blocked list.
                                if ((owner != null) && (trackable != null) && (ownerType.equals("User")) && !base_list_user.contains(ownerId)) {
                                    list_act.add(createdAt);
                                }
                            }
                        }

                    }
                    return list_act;
                } //success


            } catch (Exception | OutOfMemoryError e) {
                AppUtils.printStackTrace(e);
                return null;
            } //parse
        } //response != null
        return null;
    }
}
