/*
 * Drives a grid screen of painting effects for one chosen category: it turns the category number
 * into a server base URL, a query string and a cache lifetime, turns each JSON entry into a
 * PaintingEffect or SharedStyleEffect, and decides what a tap does. Taps in category 100 go
 * through AppIconResolver and the EffectParser, whose callback re-enters onItemClicked with
 * isEffidParser set; other taps store the effect in the shared OptionsBox and open PreviewActivity
 * or a progress dialog. The subscription flag read in onCreate and onResume gates locked effects,
 * ads, menu items and the add-style button. Permission request codes and activity request codes
 * return through onRequestPermissionsResult and onActivityResult.
 */
package io.zentevan.painnt;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.obvotra.components.dialogs.AppCustomDialog;
import com.obvotra.components.dialogs.UndoBar;
import com.obvotra.components.community.CommunityUtils;
import com.obvotra.components.community.ProfileFragment;
import com.obvotra.components.effects.BaseEffect;
import com.obvotra.components.effects.PaintingEffect;
import com.obvotra.components.effects.SharedStyleEffect;
import com.obvotra.components.fragments.LazyMenuFragment;
import com.obvotra.components.images.GlideHelper;
import com.obvotra.components.images.PhotoUriDownloader;
import com.obvotra.components.network.EffectParser;
import com.obvotra.components.network.ServerConfig;
import com.obvotra.components.utils.ActivityHelpers;
import com.obvotra.components.utils.AdManager;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppIconResolver;
import com.obvotra.components.utils.AppIndexingUtils;
import com.obvotra.components.utils.AppUtils;
import com.obvotra.components.utils.FavoritesManager;
import com.obvotra.components.utils.PermissionUtils;

import io.zentevan.nnstyle.lua.NNManager;

import org.json.JSONObject;

public class MainLazyFragment extends LazyMenuFragment implements
        UndoBar.UndoListener {

    /**
     * Search action item and its widgets; onCreateOptionsMenu fills them, and resetData,
     * onVoiceSearch and resetState read them, each checking for null first.
     */
    private MenuItem searchMenuItem2;
    private SearchView searchView;
    private SearchView.SearchAutoComplete searchText;
    /**
     * Menu items that resetData and the search action hide while a search is open; all are null
     * until the options menu has been created.
     */
    private MenuItem favsMenuItem;
    private MenuItem changeSizeMenuItem;
    private MenuItem unlockMenuItem;

    private UndoBar undoBar;
    private CoordinatorLayout coordinatorLayout2;

    private AppLauncher photoChangeDialog;

    /**
     * Shared photo and effect state obtained through OptionsBox.getInstance; whichever of
     * onAttach, onCreate or onActivityCreated runs first sets it, and the item set here is what
     * PreviewActivity is opened against.
     */
    private OptionsBox photoState;

    /**
     * Carries the preview flag across the asynchronous EffectParser round trip: onItemClicked sets
     * it before resolving a search result, and the parser callback passes it back in as the
     * preview argument.
     */
    private boolean previewing = false;

    protected EffectParser effectParser;
    /**
     * Cached subscription state behind isAdFree; it is re-read in onCreate and onResume, so a
     * change made elsewhere shows up on the next resume.
     */
    private boolean subscribed = false;
    private boolean addStyleDialogHidden = false;

    private String imagePath = null;
    /**
     * Last known id of the user's own profile, sent with the new-style request; it keeps its old
     * value, 0 at first, when no own profile is loaded.
     */
    private int userId = 0;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @SuppressLint("NewApi")
    @Override
    public void onResume() {
        AppUtils.logDebug("FragmentMainLazy", "onResume");
        if (getActivity() != null) {
            subscribed = UserItem.isSubscribed((Context)getActivity());
            if (subscribed)
                showAdView();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        AppUtils.logDebug("FragmentMainLazy", "onPause");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        AppUtils.logDebug("FragmentMainLazy", "onDestroy");
        // Drops the reference so the destroyed fragment no longer holds the search action view.
        searchView = null;
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppUtils.logDebug("FragmentMainLazy", "onCreate");
        if (getActivity() != null) {
            subscribed = UserItem.isSubscribed((Context) getActivity());
        }
        photoState = OptionsBox.getInstance(getActivity());
        super.onCreate(savedInstanceState);
        effectParser = new EffectParser(getActivity()) {
            @Override
            public void onEffectLoaded(JSONObject json, View clicked_view) {

                // A parsed effect is built with askTT true; onItemClicked is then called with a
                // null view and isEffidParser true, which keeps it out of the category 100 branch
                // so the parser is not started again for the same item.
                BaseEffect effect = createItem(json, true);
                if (effect != null) {
                    AppIndexingUtils.recordView(getActivity(), effect.effectId, effect.title);
                    onItemClicked(null, effect, true, previewing);
                } else {
                    AppUtils.logError("FragmentMainLazy",
                            "LazyAdapterObject was Null: Failed to construct LazyAdapterObject");
                }
            }

            @Override
            public void onPrepare() {

            }
        };

        // Only category -1 reads from local storage, so only it needs the one-time refresh after
        // an app update.
        if(isOfflineMode()) {
            resetThumbnailsIfNeeded();
        }
    }

    // Refreshes the list once after the app version changed
    private void resetThumbnailsIfNeeded() {

        // Compares the stored version code with the running one; Integer.MIN_VALUE as the default
        // differs from any real version code, so the first run also refreshes. Example: stored 41,
        // running 42, so onRefresh runs and 42 is stored, and the next launch with 42 does
        // nothing. The value is written after onRefresh, so each version refreshes once.
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());

        int registeredVersion = prefs.getInt("RefreshVersionPreference", Integer.MIN_VALUE);
        int currentVersion = AppUtils.getVersionCode(getContext());

        if(registeredVersion != currentVersion) {
            AppUtils.logDebug("FragmentMainLazy", "App version changed.");
            onRefresh();
            prefs.edit().putInt("RefreshVersionPreference", currentVersion).apply();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppUtils.logDebug("FragmentMainLazy", "onCreateView");

        // The base class builds the layout and sets rootView, fabMenu, starFab and userStyleFab,
        // which the code below uses; the undo bar is wired to this fragment as its listener.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        undoBar = new UndoBar(v.findViewById(R.id.undobar),
                v.findViewById(R.id.undobar_button),
                v.findViewById(R.id.undobar_message), this);
        // In category -1 the fab menu offers save, restore and clear. Save and restore first check
        // write-storage permission; without it they request it with code 2 for save or 1 for
        // restore, and onRequestPermissionsResult maps those codes back to the same actions. Each
        // handler collapses the menu afterwards.
        if(isOfflineMode()) {
            fabMenu.setVisibility(View.VISIBLE);
            starFab.setVisibility(View.VISIBLE);

            (rootView.findViewById(R.id.fab_save)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (PermissionUtils.hasWriteStoragePermission(getContext())) {
                        AppUtils.logDebug("FragmentMainLazy", "permission already given, perform save");
                        resumeAnimation();
                    } else {
                        AppUtils.logDebug("FragmentMainLazy", "request permission to save");
                        PermissionUtils.requestWriteStorageWithCode((AppCompatActivity) getActivity(), 2);
                    }
                    fabMenu.collapse();
                }
            });
            (rootView.findViewById(R.id.fab_restore)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (PermissionUtils.hasWriteStoragePermission(getActivity())) {
                        AppUtils.logDebug("FragmentMainLazy", "permission already given, perform restore");
                        stopAnimation();
                    } else {
                        AppUtils.logDebug("FragmentMainLazy", "request permission to restore");
                        PermissionUtils.requestWriteStorageWithCode((AppCompatActivity) getActivity(), 1);
                    }
                    fabMenu.collapse();
                }
            });

            (rootView.findViewById(R.id.fab_clear)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FavoritesManager.showClearDialog(getActivity(), getCategoryName(), refreshLayoutRunnable, R.style.Theme_AlertDialogStyle);
                    fabMenu.collapse();
                }
            });
        }else if(isFavoritesList() && userStyleFab != null){
            userStyleFab.setVisibility(View.GONE);
            if (isAdFree()) {
                userStyleFab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The authentication check runs on a new thread, so it can block; the
                        // activity is fetched afterwards, and the intent is built on the UI thread
                        // only if login succeeded and the fragment is still attached. Request code
                        // 2222 brings a refresh in onActivityResult when the result is RESULT_OK.
                        new Thread(new Runnable(){
                            @Override
                            public void run() {
                                boolean isLoggedIn = CommunityUtils.ensureAuthenticated(getActivity(), 119, null);

                                final Activity activity = getActivity();
                                if (isLoggedIn && activity != null) {
                                    Runnable uiRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            if (ProfileFragment.ownProfile != null) {
                                                userId = ProfileFragment.ownProfile.id;
                                            }

                                            Intent i = new Intent(getContext(), NewStyleActivity.class);
                                            i.putExtra("mode_style", true);
                                            i.putExtra("user_id", userId);
                                            i.putExtra("image", imagePath);
                                            startActivityForResult(i, 2222);
                                        }
                                    };
                                    activity.runOnUiThread(uiRunnable);
                                }
                            }
                        }).start();
                    }
                });
                AppUtils.showViewWithAnimation(userStyleFab);
            }else{
                userStyleFab.setIcon(R.drawable.plus_icon_disable);
                userStyleFab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(getContext(), R.string.subscribed_users_only,
                                Toast.LENGTH_SHORT).show();
                    }
                });
                AppUtils.showViewWithAnimation(userStyleFab);
            }
        }
        coordinatorLayout2 = (CoordinatorLayout) rootView.findViewById(R.id.root);

        // Stored under the key "dontShowAddStyleDialog"; false unless that preference has been
        // saved.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        addStyleDialogHidden = prefs.getBoolean("dontShowAddStyleDialog", false);

        return v;
    }

    /**
     * Each of these four entry points hands the effect id to a static method of Main together with
     * this fragment.
     */
    public void startEffect(int effid) {
        Main.confirmCancelTraining(getActivity(),effid,this, null);
    }

    public void startEffectPreview(int effid) {
        Main.confirmRemoveTraining(getActivity(),effid,this, null);
    }

    public void startEffectShared(int effid, boolean share) {
        Main.shareStyle(getActivity(),effid, share, this);
    }

    public void startEffectFromGallery(int effid) {
        Main.requestTrainingStatus(getActivity(),effid,this, null);
    }

    @Override
    protected void onItemClicked(View clicked_view, final BaseEffect effect, boolean isEffidParser, boolean preview) {
        // Cleared first so a stale preview flag from an earlier tap cannot carry over. Locked
        // effects open only for subscribers or in preview; otherwise the host activity, when it
        // implements PairCallback, gets the effect's thumbnail URL and title.
        previewing = false;
        if(isAdFree() || !effect.locked || preview) {

            // Taps in category 100 are resolved through AppIconResolver with the EffectParser,
            // whose callback comes back here with isEffidParser true; any exception is only
            // logged.
            if (chosenCategory == 100 && !isEffidParser) {
                if (preview) {
                    previewing = true;
                }
                try {
                    AppIconResolver.resolve(effect.appIconRes, getActivity(), getCategoryName(), Integer.toString(effect.effectId),
                            effectParser, clicked_view);
                } catch (Exception e) {
                    AppUtils.printStackTrace(e);
                }
            } else {
                // The shared state is reset before the new effect is stored, and the cast requires
                // effect to be a PaintingEffect, which createItem always returns. A
                // SharedStyleEffect below 100 percent progress, for example 60, gets a progress
                // dialog instead of the preview; at 100 PreviewActivity opens.
                photoState.reset(getActivity());
                photoState.setItem((PaintingEffect) effect);
                if(effect instanceof SharedStyleEffect && ((SharedStyleEffect) effect).progress < 100){
                    AppCustomDialog dialog = AppCustomDialog.showProgressDialog(getActivity(), (SharedStyleEffect) effect);
                    setDialog(dialog);
                } else if (getActivity() != null) {
                    final Intent i = new Intent(getActivity(), PreviewActivity.class);
                    i.putExtra("unlocked", true);

                    // The shared-element transition needs API level JELLY_BEAN or later, a tapped
                    // view and an R.id.image inside it; in every other case the preview starts
                    // plainly. All paths use request code 50, which triggers runRefreshLayout in
                    // onActivityResult.
                    if (AppConfig.sdkInt >= android.os.Build.VERSION_CODES.JELLY_BEAN
                            && clicked_view != null) {
                        ImageView image = (ImageView) clicked_view
                                .findViewById(R.id.image);
                        AppUtils.logDebug("FragmentMainLazy",
                                "view image: " + image);
                        if (image != null) {
                            image.getDrawable();
                            AppUtils.logDebug("FragmentMainLazy",
                                    "view image.getdrawable: " + image.getDrawable());
                            startActivityWithTransition(getActivity(), i, 50, clicked_view);
                        } else {
                            startActivityForResult(i, 50);
                        }

                    } else {
                        startActivityForResult(i, 50);
                    }
                }
            }
        }else{
            if (getActivity() != null && getActivity() instanceof PairCallback) {
                ((PairCallback) getActivity()).onPairResult(effect.thumbnailUrl, effect.title);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        AppUtils.logDebug("FragmentMainLazy", "onCreateOptionsMenu");

        // Menu items are cached for resetData and onOptionsItemSelected; getActivity() is assumed
        // non-null here for the SearchManager lookup.
        inflater.inflate(R.menu.fml_menu, menu);

        changeSizeMenuItem = menu.findItem(R.id.change_size);
        unlockMenuItem = menu.findItem(R.id.unlock_icon);
        unlockMenuItem.setIcon(R.drawable.pnnt_gem);
        favsMenuItem = menu.findItem(R.id.menu_favs);

        searchMenuItem2 = menu.findItem(R.id.action_search);
        if (searchMenuItem2 != null) {
            searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem2);

        }
        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(
                Context.SEARCH_SERVICE);
        // Assumes current activity is the searchable activity

        if (searchView != null) {
            // The searchable info comes from the host activity's component, so search intents go
            // to that activity.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            AppUtils.logDebug("FragmentMainLazy", "searchView: " + searchView);

            ImageView searchButtonView = (ImageView) searchView.findViewById(R.id.search_button);

            searchText = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
            View searchplate = searchView.findViewById(R.id.search_plate);
            if(searchText != null){
                searchText.setHint("");
                // From API level M the colour lookup takes a theme argument (null here); older
                // levels use the single-argument form.
                if (AppConfig.sdkInt >= Build.VERSION_CODES.M) {
                    searchText.setTextColor(getResources().getColor(R.color.search_text_color, null));
                    searchText.setHintTextColor(getResources().getColor(R.color.search_hint_text_color, null));
                } else {
                    searchText.setTextColor(getResources().getColor(R.color.search_text_color));
                    searchText.setHintTextColor(getResources().getColor(R.color.search_hint_text_color));
                }
            }
            // The value 100 passed here matches the search branch in buildBaseUrl and
            // buildUrlParams.
            setupSearchView(searchView, searchButtonView, searchText, searchplate,
                    searchMenuItem2, 100);

        }

        // Applies menu item visibility for the current search and subscription state before the
        // base class finishes menu creation.
        resetData();

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AppUtils.logDebug("FragmentMainLazy", "onOptionsItemSelected");
        switch (item.getItemId()) {
            // The unlock item sends a null URL and title to the host's PairCallback, unlike a
            // locked-effect tap, which sends that effect's thumbnail URL and title.
            case R.id.unlock_icon:
                if (getActivity() != null && getActivity() instanceof PairCallback) {
                    ((PairCallback) getActivity()).onPairResult(null, null);
                }
                return true;
            case R.id.action_search:
                // Hides the other action items while the search view opens; resetData applies the
                // same rule when the search is already expanded or searchMode is set.
                if (changeSizeMenuItem != null) {
                    changeSizeMenuItem.setVisible(false);
                }
                if (unlockMenuItem != null) {
                    unlockMenuItem.setVisible(false);
                }
                if (favsMenuItem != null) {
                    favsMenuItem.setVisible(false);
                }
                return true;
            // Menu versions of the fab save and restore actions, using the same permission request
            // codes, 2 and 1.
            case R.id.save_favs:
                if (PermissionUtils.hasWriteStoragePermission(getContext())) {
                    AppUtils.logDebug("FragmentMainLazy", "permission already given, perform save");
                    resumeAnimation();
                } else {
                    AppUtils.logDebug("FragmentMainLazy", "request permission to save");
                    PermissionUtils.requestWriteStorageWithCode((AppCompatActivity) getActivity(), 2);
                }
                return true;

            case R.id.restore_favs:
                if (PermissionUtils.hasWriteStoragePermission(getActivity())) {
                    AppUtils.logDebug("FragmentMainLazy", "permission already given, perform restore");
                    stopAnimation();
                } else {
                    AppUtils.logDebug("FragmentMainLazy", "request permission to restore");
                    PermissionUtils.requestWriteStorageWithCode((AppCompatActivity) getActivity(), 1);
                }
                return true;

            case R.id.clear_favs:
                FavoritesManager.showClearDialog(getActivity(), getCategoryName(), refreshLayoutRunnable, R.style.Theme_AlertDialogStyle);
                return true;
            case R.id.change_size:
                cycleThumbSize(0);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Shows the FavoritesManager backup dialog for this category; refreshLayoutRunnable and
     * swipeRefresh are passed to it, and onRequestPermissionsResult reaches it through code 2.
     */
    private void resumeAnimation() {
        FavoritesManager.showBackupDialog(getActivity(), getCategoryName(), refreshLayoutRunnable, swipeRefresh, R.style.Theme_AlertDialogStyle);
    }

    /**
     * Shows the FavoritesManager restore dialog; onRequestPermissionsResult reaches it through
     * code 1.
     */
    private void stopAnimation() {
        FavoritesManager.showRestoreDialog(getActivity(), getCategoryName(), refreshLayoutRunnable, swipeRefresh, R.style.Theme_AlertDialogStyle);
    }

    //permission callback
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        AppUtils.logDebug("FragmentMainLazy", "requestCode: " + requestCode + ", permissions: " + permissions.toString() + ", grantResults: " + grantResults.toString());
        // When granted, code 1 leads to the restore dialog and code 2 to the backup dialog; any
        // other code does nothing. When denied, the rationale is shown with the same code so a
        // retry returns here, or, if the system will no longer show a rationale, a rejection
        // message is shown.
        if (PermissionUtils.checkGrantResults(grantResults)) {
            switch (requestCode) {
                case 1:
                    AppUtils.logDebug("FragmentMainLazy", "requestpermission perform restore");
                    stopAnimation();
                    break;
                case 2:
                    AppUtils.logDebug("FragmentMainLazy", "requestpermission perform save");
                    resumeAnimation();
                    break;
            }
        }else{
            boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (shouldShow) {
                //explain to the user why you need the permission and call again show permission request
                PermissionUtils.showWriteRationaleWithCode((AppCompatActivity) getActivity(), requestCode);
            }else{
                PermissionUtils.showWriteRejected((AppCompatActivity) getActivity());
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void resetData() {
        AppUtils.logDebug("FragmentMainLazy", "updateMenu");
        // While search is open, all three items are hidden. Otherwise change_size shows only for
        // subscribers outside categories 101 and 102, and unlock shows only for non-subscribers;
        // this branch does not change favsMenuItem.
        if (((searchMenuItem2 != null && searchMenuItem2.isActionViewExpanded()) || searchMode)) {
            if (changeSizeMenuItem != null) {
                changeSizeMenuItem.setVisible(false);
            }
            if (unlockMenuItem != null) {
                unlockMenuItem.setVisible(false);
            }
            if (favsMenuItem != null) {
                favsMenuItem.setVisible(false);
            }
        } else {
            if (changeSizeMenuItem != null) {
                changeSizeMenuItem.setVisible(!isFavoritesList() && !isUserStyleList() && isAdFree());
            }
            if (unlockMenuItem != null) {
                unlockMenuItem.setVisible(!isAdFree());
            }
        }
    }

    @Override
    protected Long getCacheTtl() {

        // Cache lifetime in milliseconds: 0 during a refresh forces a fresh fetch; category 102
        // keeps 60,000, category -3 keeps 3,600,000 and every other category 86,400,000.
        Long ttl;
        if(refreshing){
            ttl = 0L;
        }else if(chosenCategory == 102){
            ttl = 1000L * 60L; // 1 minute
        }else if(chosenCategory == -3){
            ttl = 1000L * 60L * 60L; // 1 hour
        } else {
            ttl = 1000L * 60L * 60L * 24L; // 24 hours
        }

        return ttl;
    }

    @Override
    protected String getUrlBase() {
        // Both URL parts are null while the fragment is detached, since building them needs a
        // Context.
        return (getActivity() != null) ? buildBaseUrl(getActivity(), chosenCategory, chosenSubcatQuery) : null;
    }

    @Override
    protected String getUrlParams() {
        return (getActivity() != null) ? buildUrlParams(getActivity(), chosenCategory, chosenSubcatQuery) : null;
    }

    /**
     * Static and needing only a Context, so the query string can be built without a fragment
     * instance. Example with language "en" and country "US": category 5 gives
     * "?cat=5&lang=en&country=US", adding "&debug=true" in debug builds. Categories 101 and 102
     * get only "&lang=en&country=US", with "&debug=1" when debugging; -1 gets an empty string.
     */
    public static String buildUrlParams(Context context, int chosenCat, String chosenSubcatQuery) {

        String url_params;

        String locale = "&lang=" + AppUtils.getLanguageCode(context);
        String country = "&country=" + AppUtils.getCountryCode(context);

        AppUtils.logDebug("FragmentMainLazy", "chosenCat " + chosenCat + " subcatquery " + chosenSubcatQuery);

        if (chosenCat == -3) {
            // New

            url_params = "?new=all" + locale + country;
            if (AppConfig.debug) {
                url_params += "&debug=true";
            }
        } else if (chosenCat == -4) {
            // Free today

            url_params = "?freetoday=true" + locale + country;
            if (AppConfig.debug) {
                url_params += "&debug=true";
            }
        } else if (chosenCat == 101 || chosenCat == 102) {
            url_params = locale + country;
            if (AppConfig.debug) {
                url_params += "&debug=1";
            }
        } else if (chosenCat == -1) {
            // favorites
            url_params = "";

        } else if (chosenCat == 100) {
            // Search
            String app = Main.appName;

            // Category 100 takes index 1 of the search URL pair for its parameters, while
            // buildBaseUrl takes index 0 of the same pair for its base.
            url_params = buildSearchUrls(context, chosenSubcatQuery, app)[1];
        } else {
            url_params = "?cat=" + Integer.toString(chosenCat) + locale + country;

            if (AppConfig.debug) {
                url_params += "&debug=true";
            }
        }

        return url_params;
    }

    public static String buildBaseUrl(Context context, int chosenCat, String chosenSubcatQuery) {
        String url_base;
        // Categories -3, -4 and the default share the same server path; debug builds switch to
        // port 4000 on the same host.
        if (chosenCat == -3 || chosenCat == -4) {
            url_base = ServerConfig.getServerUrl(context) + "/json/painnt/";
            if (AppConfig.debug) {
                // Debug server on port 4000
                url_base = ServerConfig.getServerUrl(context) + ":4000/json/painnt/";
            }
        } else if (chosenCat == 102) {

            // Uses the own profile id only when authenticated and the profile is loaded; otherwise
            // 0 is passed to userPainntUrl.
            int user_effid = 0;
            if (CommunityUtils.isAuthenticated(context))
                if (ProfileFragment.ownProfile != null) {
                    user_effid = ProfileFragment.ownProfile.id;
                }

            url_base = CommunityUtils
                    .userPainntUrl(context, user_effid);
        } else if (chosenCat == 101) {
            url_base = CommunityUtils.painntFeedUrl(context);
        } else if (chosenCat == -1) {
            // Category -1 gets a fixed marker instead of a server URL, matching its empty
            // parameter string and isOfflineMode.
            url_base = "Favorites";
        } else if (chosenCat == 100) {

            // Search
            String app = Main.appName;

            url_base = buildSearchUrls(context, chosenSubcatQuery, app)[0];
        } else {
            url_base = ServerConfig.getServerUrl(context) + "/json/painnt/";

            if (AppConfig.debug) {
                // Debug server on port 4000
                url_base = ServerConfig.getServerUrl(context) + ":4000/json/painnt/";
            }
        }
        return url_base;
    }

    @Override
    public BaseEffect createItem(JSONObject json, boolean askTT) {
        PaintingEffect effect;
            // optString never returns null, so an entry without a category falls through to
            // PaintingEffect.fromJson. A shared style that fails to parse or is canceled yields
            // null, which the EffectParser callback logs. When the host is Main, the numeric
            // category is looked up from the style's category name.
            if (json.optString("category").equals("user_painnt")) {
                SharedStyleEffect sharedEffect = SharedStyleEffect.fromJson2(getContext(), json, isAdFree());
                effect = sharedEffect;
                if (effect == null || sharedEffect.canceled) {
                    return null;
                }
                if(getActivity() != null && getActivity() instanceof Main) {
                    sharedEffect.category = ((Main) getActivity()).nameToId(sharedEffect.categoryName);
                }
            } else {
                effect = PaintingEffect.fromJson(getContext(), json, isAdFree());
            }
        return effect;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Gets the shared state here if onCreate has not done so yet; onActivityCreated repeats
        // the same check.
        if (photoState == null) {
            photoState = OptionsBox.getInstance(activity);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (photoState == null) {
            photoState = OptionsBox.getInstance(getActivity());
        }
    }

    @Override
    public void updateMenu(Menu menu, boolean updateAutomatically) {
    }

    private void clearPhotoState() {
        return;
    }

    @Override
    public boolean isAdFree() {
        return subscribed;
    }

    /**
     * The list-type tests below all compare chosenCategory: -1 is the offline list, 102 the one
     * isFavoritesList names, 101 the one isUserStyleList names, and 100 the one that turns on the
     * empty state.
     */
    @Override
    protected Boolean isOfflineMode() {
        return chosenCategory == -1;
    }

    @Override
    public Boolean isFavoritesList() {
        return chosenCategory == 102;
    }

    @Override
    public Boolean isUserStyleList() {
        return chosenCategory == 101;
    }

    @Override
    protected void onVoiceSearch(final String query) {

        // Runs on the grid's UI thread once posted. The action view is expanded first so the
        // search text field exists; focus is cleared only for a non-empty query. The query is then
        // appended to the field and submitted in category 100.
        gridView.post(new Runnable() {

            @Override
            public void run() {

                if (searchMenuItem2 != null) {
                    searchMenuItem2.expandActionView();
                }

                if (!query.equals("")) {
                    AppUtils.logDebug("FragmentMainLazy", "searchview expanded");
                    if (searchView != null) {
                        searchView.clearFocus();
                    }
                }
                if (searchText != null) {
                    searchText.append(query);
                }

                AppUtils.logDebug("FragmentMainLazy", "searchview query " + query);
                submitSearch(query, 100, searchText);
            }

        });
    }

    @Override
    protected void startFromWeb() {
        AppUtils.logDebug("FragmentMainLazy", "StartingFromWeb");
        // The effect id in the launching intent goes through the EffectParser, so its result
        // arrives in the parser's onEffectLoaded and then onItemClicked.
        AppUtils.loadEffectFromIntent(getActivity(), getActivity().getIntent(), getCategoryName(), effectParser);
    }

    @Override
    protected void startFromShare() {
        AppUtils.logDebug("FragmentMainLazy", "startingFromGallery");

        // A shared image comes from EXTRA_STREAM, with the intent's data URI as the fallback;
        // imageUri is final so the listener can read it.
        Uri image = getActivity().getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        if (image == null) {
            image = getActivity().getIntent().getData();
        }
        final Uri imageUri = image;

        ActivityHelpers.DownloadListener ondownload = new ActivityHelpers.DownloadListener() {

            @Override
            public void onDownloaded(String photo_local_url) {
                AppUtils.logDebug("FROMOUTSIDE", "imageUri " + String.valueOf(imageUri));
                if (imageUri != null) {

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                    // The "refilter" preference is a one-shot flag: it is cleared here and the
                    // downloaded path is kept under "refilter_path", with a thumbnail and an undo
                    // bar message shown.
                    Boolean changeUrlRefilter = prefs.getBoolean("refilter", false);
                    AppUtils.logDebug("REFILTER", "refilter: " + changeUrlRefilter);
                    if (changeUrlRefilter) {
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putString("refilter_path", photo_local_url);
                        edit.putBoolean("refilter", false);
                        edit.apply();
                        if (rootView != null) {
                            ImageView thumb = (ImageView) rootView.findViewById(R.id.thumb_undo);
                            GlideHelper.loadSignedImageWithPlaceholder(getContext(), photo_local_url, thumb, R.drawable.no_thumb);
                        }
                        if (undoBar != null)
                            undoBar.show(false, getString(R.string.refilter_state), null);
                    }
                    // The new photo path is stored first; the shared state is then reset and the
                    // stored face points are cleared.
                    photoState.setPhotoPath(photo_local_url);

                    clearPhotoState();
                    photoState.reset(getActivity());
                    NNManager.getInstance(getContext()).clearFacePoints();
                    AppUtils.logDebug("FROMOUTSIDE", "chosenPhoto " + photoState.photoPath);
                }
            }
        };
        new PhotoUriDownloader(getActivity(), imageUri, ondownload, null, true);
    }

    @Override
    protected void startDefault() {
    }

    @Override
    protected void onAdsReady() {
        // Skipped entirely for subscribers; for others it runs only when AdManager allows ads.
        if (!isAdFree())
            AdManager.runIfAdsAllowed(getContext(), new Runnable() {
                @Override
                public void run() {
                    AppUtils.logDebug("FragmentMainLazy", "SETS ADD IDS");
                    adIdGoogle = "";
                    adIdAmazon = "";
                    amazonKey = "";
                }
            });
    }

    @Override
    protected String getCategoryName() {
        return AppConfig.categoryName;
    }

    @Override
    public void onEffectLoaded(final Context context, final String effid) {
        // Starts the request through the shared EffectParser, so the loaded effect follows the
        // same callback path into onItemClicked.
        AppUtils.launchEffectRequest(context, getCategoryName(), effid, effectParser, null);
    }

    @Override
    public void resetState() {
        if (searchMenuItem2 != null) {
            // Collapsing the search action item takes the screen out of search mode.
            MenuItemCompat.collapseActionView(searchMenuItem2);
        }
    }

    @Override
    protected boolean usesNewsFeed() {
        return true;
    }

    @Override
    public void onError(int process, String message) {
        super.onError(process, message);
    }

    @Override
    public void onCreateProcess(boolean completed) {
        super.onCreateProcess(completed);
    }

    @Override
    public void onStartProcess() {
        super.onStartProcess();
    }

    @Override
    public void onUploaded(String jsonUrl, int globalState) {
        super.onUploaded(jsonUrl, globalState);
    }

    @Override
    public void onProgress(boolean uploading, int progress) {
        super.onProgress(uploading, progress);
    }

    @Override
    public void onDone(String r2, String url) {
        super.onDone(r2, url);
    }

    @Override
    public void onCancel() {
        super.onCancel();
    }

    @Override
    public void saveScrollState() {

        // Pauses the banner only for non-subscribers and only when ads are allowed; restoreState
        // resumes it under the same two conditions.
        if (!isAdFree()) {
            AdManager.runIfAdsAllowed(getContext(), new Runnable() {
                @Override
                public void run() {
                    AdManager.pauseBannerAd(adView);
                }
            });
        }
    }

    @Override
    public void restoreState() {
        if (!isAdFree()) {
            AdManager.runIfAdsAllowed(getContext(), new Runnable() {
                @Override
                public void run() {
                    AdManager.resumeBannerAd(adView);
                }
            });
        }
    }

    @Override
    public Boolean isEmptyStateActive() {
        return chosenCategory == 100;
    }

    @Override
    public void onUndo(Parcelable token) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        AppUtils.logDebug("FragmentMainLazy",
                "onActivityResult: requestCode: " + requestCode + ", resultCode: " + resultCode + ", data: " + data);

        // Requests owned by AppLauncher close the photo-change dialog if it is showing, then let
        // it handle the result; a NullPointerException or IllegalArgumentException along the way
        // is only logged.
        if(AppLauncher.handlesRequest(requestCode)){
            //from app launcher
            AppUtils.logDebug("FragmentMainLazy",
                    "onActivityResult: MANAGED");
            try {
                if (photoChangeDialog != null && photoChangeDialog.isShowing()) {
                    photoChangeDialog.dismiss();
                }
                boolean photo_change = photoChangeDialog.handleResult(requestCode, resultCode, data);
                AppUtils.logDebug("FragmentMainLazy",
                        "onActivityResult: photo_change: " + photo_change);

            }catch (NullPointerException | IllegalArgumentException e){
                AppUtils.printStackTrace(e);
            }

        }else {
        //from this activity

        switch (requestCode) {
            // Code 50, returning from PreviewActivity, always refreshes the layout; code 2222,
            // returning from NewStyleActivity, reloads only on RESULT_OK.
            case 50:
                AppUtils.logDebug("FragmentMainLazy", "onActivityResult: onRefresh");
                runRefreshLayout();
                break;
                case 2222:
                    if (resultCode == Activity.RESULT_OK) {
                        onRefresh();
                    }
                    break;
        }
        }
    }
}
