/*
 * Main is the app's drawer activity for painting effects. onCreate builds the drawer rows from
 * three parallel static arrays and starts the subscription check. It also starts a background
 * thread that prepares the IPVM and NN assets, and only then calls super.onCreate. Tapping an
 * effect leads to a lock dialog, a not-shared toast, a training-progress dialog or the preview
 * screen. Long-press card dialogs are filled with NamedItem subclasses whose reset() carries out
 * each action, mostly by calling into the current MainLazyFragment or HomeFragment. Static helpers
 * post style-training and sharing changes through CommunityUtils.postForm while a progress dialog
 * is shown.
 */
package io.zentevan.painnt;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.obvotra.components.activities.MainDrawerActivity;
import com.obvotra.components.adapters.DrawerItem;
import com.obvotra.components.community.CommunityActivity;
import com.obvotra.components.community.CommunityUtils;
import com.obvotra.components.community.ProfileFragment;
import com.obvotra.components.dialogs.AppCustomDialog;
import com.obvotra.components.dialogs.CardDialog;
import com.obvotra.components.dialogs.DontShowAgainAlertBuilder;
import com.obvotra.components.dialogs.NamedItem;
import com.obvotra.components.dialogs.RelatedDialog;
import com.obvotra.components.effects.BaseEffect;
import com.obvotra.components.effects.PaintingEffect;
import com.obvotra.components.effects.SharedStyleEffect;
import com.obvotra.components.fragments.BaseFragment;
import com.obvotra.components.files.MemoryUtils;
import com.obvotra.components.network.NameValuePair;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppInviteUtils;
import com.obvotra.components.utils.AppUtils;
import com.obvotra.components.utils.FavoritesManager;

import io.zentevan.ipvm.IpvmHelper;
import io.zentevan.nnstyle.lua.NNManager;
import io.zentevan.taskmanager.OfflineEffect;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Main extends MainDrawerActivity implements PairCallback {

	/**
	 * Icons for the drawer rows. Index i here, in groupTitleIds and in categoryKeys describes the
	 * same row, and each array has 15 entries. The header rows at indexes 0 and 4 use 0 because
	 * they have no icon.
	 */
	private static final Integer[] drawerIconIds = {0, R.drawable.drawer_fire_element, R.drawable.drawer_gift, R.drawable.drawer_star,
                                                        0, R.drawable.drawer_classic, R.drawable.drawer_artistic, R.drawable.drawer_pencil,
                                                           R.drawable.drawer_mosaic,  R.drawable.drawer_trippy,    R.drawable.drawer_material,
                                                           R.drawable.drawer_nature,  R.drawable.drawer_face,      R.drawable.drawer_custom_style,   R.drawable.drawer_shared_style};
    /**
     * Title string ids in the same index order as drawerIconIds; onCreate and createFreeTodayItem
     * read them through getDrawerNames.
     */
    static final int[] groupTitleIds = {R.string.effects, R.string.new_, R.string.free_today, R.string.favorites,
                                        R.string.categories, R.string.classic, R.string.modern,
                                        R.string.sketch, R.string.mosaic, R.string.psychedelic,
                                        R.string.material, R.string.nature, R.string.faces, R.string.custom_styles, R.string.shared_styles };

    /**
     * Category key per drawer row. Both header rows use "no_count", the eight categories use "1"
     * to "8", and the user-style rows use "ustyles" and "user_painnt". getDrawerLabels returns
     * this array itself, not a copy.
     */
    private static String[] categoryKeys = new String[]{"no_count", "all", "freetoday", "favs", "no_count",
            "1", "2", "3", "4", "5", "6", "7", "8", "ustyles", "user_painnt"};

    /**
     * The app key used in search and effect URLs.
     */
    public static final String appName = "painnt";


	/**
	 * Created and asked to check subscriptions in onCreate. onActivityResult uses it for request
	 * 10101, onPairResult passes it to the locked dialog, and onDestroy resets it.
	 */
	private SubscriptionManager helper;

    /**
     * Stays null until onCreateOptionsMenu has run, so setDrawerOpenState can pass null to
     * changeMenuState before that.
     */
    private Menu optionsMenu;
	

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.empty_main, menu);
        optionsMenu = menu;
        return true;
    }
	
	
    @Override
    protected void setDrawerOpenState(boolean isOpen) {
	  // Change the items in the Actionbar
    	super.changeMenuState(optionsMenu, isOpen);
    }


    /**
     * -3 is the id of the "New" drawer row and of the free fragment built in createFreeFragment;
     * only that id gets the extra "cat_type" of -10 on top of the base arguments.
     */
    @Override
    public Bundle buildFragmentArgs(int group_position, int child_position) {
        Bundle args = super.buildFragmentArgs(group_position, child_position);
        if(group_position == -3) {
            args.putInt("cat_type", -10);
        }
        return args;
    }

    @Override
    public BaseFragment createCommunityFragment() {
        return new SharedStylesTab();
    }

    /**
     * Swaps fragments in the main content view
     */
    @Override
    public void openGroupChild(int group_position, int child_position) {
        this.groupPos = group_position;
        this.childPos = child_position;

        AppUtils.logDebug("Main", "groupPosition "+group_position+" childPosition "+child_position);

        // -1 is rejected here with the list size in the message; other out-of-range positions fail
        // in get().
        if(group_position == -1) {
            throw new IllegalArgumentException("Invalid position "+ group_position +" datalist size "+drawerEntries.size());
        }

        int id = drawerEntries.get(group_position).getId();
        BaseFragment currentFragment = new MainLazyFragment();

        AppUtils.logDebug("Main","selectItem: "+id+" pos "+child_position);

        Bundle args = buildFragmentArgs(id, child_position);
        currentFragment.setArguments(args);
        showFragment(currentFragment, group_position);
	}
	
  /**
   * The drawer list, the free-today flag and the subscription helper are all set before
   * super.onCreate runs at the end. The base class therefore already has them during its own
   * setup.
   */
  @Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {

        String[] group_names = getDrawerNames(this, groupTitleIds);

        List<DrawerItem> dataList = new ArrayList<DrawerItem>();

        // Log tag used by the base class.
        TAG = "painnt";

		// The helper is created before any isUnlocked() call in this method. checkSubscriptions
		// starts the subscription lookup.
		helper = new SubscriptionManager(this);
		helper.checkSubscriptions();


        AppUtils.logDebug("AppConstants", "Flavor armv7");

        //EFFECTS
        dataList.add(new DrawerItem(0));
        dataList.add(new DrawerItem(group_names[0].toUpperCase(Locale.getDefault()), "effects"));
        //New Entry
        dataList.add(new DrawerItem(group_names[1], drawerIconIds[1], -3, true, "free", categoryKeys[1]));
        //Free Today Entry
        if(!isUnlocked()) {
            dataList.add(createFreeTodayItem());
            freeTodayAdded = true;
        } else {
            freeTodayAdded = false;
        }
        //Favorites Entry
        dataList.add(new DrawerItem(group_names[3], drawerIconIds[3], -1, "favs", categoryKeys[3]));

        //CATEGORIES
        dataList.add(new DrawerItem(0));
        dataList.add(new DrawerItem(group_names[4].toUpperCase(Locale.getDefault()), "categories" ));

        // Category rows get ids 1 to 8, which is what buildFragmentArgs and idToPosition work
        // with. The user-style rows use 102 for the user's own styles and 101 for shared styles.
        dataList.add(new DrawerItem(group_names[5], drawerIconIds[5], 1, "classic", categoryKeys[5]));

        dataList.add(new DrawerItem(group_names[6], drawerIconIds[6], 2, "modern", categoryKeys[6]));

        dataList.add(new DrawerItem(group_names[7], drawerIconIds[7], 3, "sketch", categoryKeys[7]));

        dataList.add(new DrawerItem(group_names[8], drawerIconIds[8], 4, "mosaic", categoryKeys[8]));

        dataList.add(new DrawerItem(group_names[9], drawerIconIds[9], 5, "trippy", categoryKeys[9]));

        dataList.add(new DrawerItem(group_names[10], drawerIconIds[10], 6, "material", categoryKeys[10]));

        dataList.add(new DrawerItem(group_names[11], drawerIconIds[11], 7, "nature", categoryKeys[11]));

        dataList.add(new DrawerItem(group_names[12], drawerIconIds[12], 8, "faces", categoryKeys[12]));

        dataList.add(new DrawerItem(group_names[13], drawerIconIds[13], 102, "my_user_painnt", categoryKeys[13]));

        dataList.add(new DrawerItem(group_names[14], drawerIconIds[14], 101, "user_painnt", categoryKeys[14]));

		setDataList(dataList);

		// IPVM is initialised and prepared on the main thread before the asset thread starts.
		IpvmHelper.initialize(this);
		IpvmHelper.prepare(this);

        // Tile size is loaded for the "armv7" build flavour that is logged above.
        MemoryUtils.loadTileSize(this, "armv7");

		// Asset copying runs off the UI thread and nothing waits for it, so onCreate carries on at
		// once. Lua and model files may still be copying while the first fragment shows. The
		// ml.lua download is only tried when AppConfig.debugMode is set, and its result is only
		// logged.
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				IpvmHelper.updateFromAssets(Main.this);
				if (AppConfig.debugMode) {
					boolean s = IpvmHelper.downloadMlLuaOnline(Main.this);
					if (s) {
						AppUtils.logDebug("Main", "DEBUG Downloaded ml.lua online");
					} else {
						AppUtils.logDebug("Main", "DEBUG Failed to download ml.lua online");
					}
				}
                NNManager nn_manager = NNManager.getInstance(Main.this);
                nn_manager.copyLuasFromAssets();
                nn_manager.unzipSpShortFromAssets();
			}
		}, "thread_updade_from_assets");

		t.start();

		super.onCreate(savedInstanceState);

	}


	/**
	 * Once the base class reports its data ready, favourited user styles are checked again.
	 */
	@Override
	protected void onDataReady() {
		removeUnsharedFavorites();
	}

	/**
	 * This goes through favorites whose category is "user_painnt" and removes and counts those
	 * whose style reports it is not shared. An entry that fails to parse is logged and skipped,
	 * and a null style is ignored. With no favorites array nothing happens at all.
	 */
	private void removeUnsharedFavorites() {
		// Checks favorited user styles that are no longer shared
		JSONArray json_array = FavoritesManager.getFavsArray(this);
		if(json_array != null) {
            int removedFavsNotShared = 0;
			for(int i = 0; i < json_array.length(); i++) {
				try {
					JSONObject o1 = json_array.getJSONObject(i);
					String originalCategory = o1.optString("category");
					// Only favourites saved from the shared-styles category are rebuilt as
					// SharedStyleEffect; entries from other categories are left as they are.
					if(originalCategory.equals("user_painnt")) {
						SharedStyleEffect ss = SharedStyleEffect.fromJson2(this, o1, isUnlocked());
						if(ss != null) {
                            if(!ss.isShared()) {
                                FavoritesManager.removeFavorite(Integer.toString(ss.effectId), this);
                                AppUtils.logDebug("Main","Removed "+ss.effectId+" from favorites!");
                                removedFavsNotShared++;
                            }
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// The dialog, the drawer refresh and the HomeFragment reload only happen when at least
			// one favourite was removed, so a clean list stays silent.
			if(removedFavsNotShared > 0) {
				AppUtils.logDebug("Main","Removed "+removedFavsNotShared+" favorites");
				showFavoritesRemovedDialog(removedFavsNotShared);
                refreshDrawerAdapter();
				if(currentFragment instanceof HomeFragment) {
					((HomeFragment) currentFragment).handleIntent();
				}
			} else {
				AppUtils.logDebug("Main","All okay with shared favorites!");
			}
		}
	}

	/**
	 * Builds and shows an OK-only alert about removed favourites. The message includes the count
	 * only for languages whose code is found inside "es-en-it-pt". For example, "it" gets the
	 * numbered string and "de" the plain one.
	 */
	private void showFavoritesRemovedDialog(int removedFavsNotShared) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        String locale = AppUtils.getLanguageCode(this);
        String message;
        // The isEmpty check is needed because String.contains("") is true for any string. Without
        // it an empty language code would pick the numbered string.
        if(!locale.isEmpty() && "es-en-it-pt".contains(locale)) {
            message = getString(R.string.favorites_removed_not_shared_num, removedFavsNotShared);
        } else {
            message = getString(R.string.favorites_removed_not_shared);
        }

        dialog.setIcon(R.drawable.alert_icon).setTitle(getString(R.string.favorites)).setCancelable(true)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    // Empty on purpose: a positive button of an AlertDialog dismisses it by
                    // default, so OK just closes the dialog.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        AlertDialog a = dialog.create();
        a.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppUtils.logDebug("Main", "onActivityResult main; requestCode: " + requestCode + " ,resultCode: " + resultCode + " ,data: " + data);

		// Request 10101 goes to the subscription helper. Request 51 is used when StyleInfoActivity
		// is started from the card dialog and its result is dropped. Every other code, such as 50
		// from the preview or 116 from search, goes to the base class.
		if (requestCode == 10101) {
			helper.handleActivityResult(this, requestCode, resultCode, data);

		} else if (requestCode != 51) {
            super.onActivityResult( requestCode,  resultCode,  data);
        }
	}

    /**
     * Also used by the base class to add the row later. It uses index 2 of the parallel arrays and
     * id -4, as in onCreate.
     */
    @Override
    protected DrawerItem createFreeTodayItem() {
        String[] group_names = getDrawerNames(this, groupTitleIds);
        return new DrawerItem(group_names[2], drawerIconIds[2], -4, true,  "free_today", categoryKeys[2]);
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Runs after super.onDestroy, so the helper is still usable while the base class tears
		// down.
		helper.reset();
	}


    @Override
    public void onItemClicked(View clicked_view, BaseEffect lao, boolean isEffidParser, boolean preview) {
        // For a locked effect without a subscription, the lock dialog opens with the effect's
        // thumbnail and title, and nothing else happens.
        if (!isUnlocked() && lao.locked) {
            onPairResult(lao.thumbnailUrl, lao.title);
        } else {

            // The OptionsBox singleton is reset and handed the effect before any branch below. The
            // cast means only PaintingEffect instances are accepted.
            OptionsBox ob = OptionsBox.getInstance(this);
            ob.reset(this);
            ob.setItem((PaintingEffect) lao);

            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext());
            // A saved thumbSize of 360 is rewritten to 280 and any other value is kept. The
            // default of 100 only applies when nothing is stored yet.
            if (prefs.getInt("thumbSize", 100) == 360) {

                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("thumbSize", 280);
                editor.commit();
            }

            // Shared styles with shared == 0 get the toast unless they belong to the signed-in
            // user. With no profile loaded, ownProfile is null and every unshared style gets the
            // toast.
            if (lao instanceof SharedStyleEffect && ((SharedStyleEffect) lao).shared == 0 &&
                    (ProfileFragment.ownProfile == null ||
                     ProfileFragment.ownProfile != null && ((SharedStyleEffect)lao).userId != ProfileFragment.ownProfile.id)) {
                showNotSharedToast();

            } else if(lao instanceof SharedStyleEffect &&
                    ((SharedStyleEffect) lao).progress < 100) {

                AppCustomDialog us_dialog = AppCustomDialog.showProgressDialog(this, (SharedStyleEffect) lao);
                if(currentFragment != null && currentFragment instanceof MainLazyFragment) {
                    ((MainLazyFragment) currentFragment).setDialog(us_dialog);

                } else if(currentFragment != null && currentFragment instanceof HomeFragment) {
                    ((HomeFragment) currentFragment).setDialog(us_dialog);
                }

            } else {
                // The preview uses request code 50 in both paths. The shared-element transition
                // needs API 16 or higher and a view to animate from; UseEffectAction passes null
                // and so always takes the plain path.
                Intent i = new Intent(this, PreviewActivity.class);
                i.putExtra("unlocked", true);
                if (AppConfig.apiLevel >= 16 && clicked_view != null) {
                    MainLazyFragment.startActivityWithTransition(this, i, 50, clicked_view);
                } else {
                    startActivityForResult(i, 50);
                }
            }
        }
    }

    /**
     * Builds the card dialog for an effect, or returns null for anything that is not a
     * PaintingEffect. The list always starts with "use effect". The user's own styles then get
     * description, cancel (while progress < 100) or share/unshare plus remove, and retry if
     * failed. Other users' styles get description, share, favourite (only when the profile is
     * known and not the owner) and browse category. Every shared style ends with its author's
     * profile entry. Plain effects get description, share, related, favourite and browse category.
     */
    @Override
    public Dialog createEffectDialog(BaseEffect lao, boolean isUserStyle) {
        List<NamedItem> list_item_card;
        CardDialog d1 = null;

        if(lao instanceof PaintingEffect) {

            list_item_card = new ArrayList<NamedItem>();
            list_item_card.add(new UseEffectAction(this, getString(R.string.use_effect), lao));
            
            if(lao instanceof SharedStyleEffect) {
                SharedStyleEffect lao_ss = (SharedStyleEffect)lao;
                list_item_card.add(new StyleInfoAction(this, getString(R.string.description), lao_ss));
                if(isUserStyle) {
                    if(lao_ss.progress < 100) {
                        list_item_card.add(new CancelTrainingAction(this, getString(R.string.cancel), lao_ss));
                    } else {
                        // The label follows the current shared flag: 0 offers "share", anything
                        // else offers "unshare". ShareStyleAction flips both the label and the
                        // flag after it runs.
                        if(lao_ss.shared == 0) {
                            list_item_card.add(new ShareStyleAction(this, getString(R.string.share_this_style), lao_ss));
                        } else {
                            list_item_card.add(new ShareStyleAction(this, getString(R.string.unshare_this_style), lao_ss));
                        }

                        list_item_card.add(new RemoveStyleAction(this, getString(R.string.remove), lao_ss));

                    }
                    if(lao_ss.failed) {
                        list_item_card.add(new RetryTrainingAction(this, getString(R.string.retry), lao_ss));
                    }
                } else {

                    list_item_card.add(new ShareEffectAction(this, getString(R.string.share_this_effect), lao));

                    // With no profile loaded, ownProfile is null and no favourite entry is offered
                    // for other users' styles.
                    if (ProfileFragment.ownProfile != null && lao_ss.userId != ProfileFragment.ownProfile.id) {
                        if (FavoritesManager.isFavorite(Integer.toString(lao.effectId), this)) {
                            list_item_card.add(new FavoriteAction(this, getString(R.string.remove_favorite), lao));
                        } else {
                            list_item_card.add(new FavoriteAction(this, getString(R.string.add_favorite), lao));
                        }
                    }

                    // The label is the localized "browse category" text followed by the category
                    // name that idToName looks up from the effect's category id.
                    String category_local = getString(R.string.browse_category)+" "+idToName(((PaintingEffect) lao).category);
                    list_item_card.add(new BrowseCategoryAction(this, category_local, lao));
                    
                }

                String by = getString(R.string.by);
                list_item_card.add(new OpenProfileAction(this, by+" "+lao_ss.username, lao_ss));

            } else {
                list_item_card.add(new EffectInfoAction(this, getString(R.string.description), (PaintingEffect)lao));
                list_item_card.add(new ShareEffectAction(this, getString(R.string.share_this_effect), lao));
                list_item_card.add(new RelatedEffectsAction(this, getString(R.string.related_effects), lao));

                if (FavoritesManager.isFavorite(Integer.toString(lao.effectId), this)) {
                    list_item_card.add(new FavoriteAction(this, getString(R.string.remove_favorite), lao));
                } else {
                    list_item_card.add(new FavoriteAction(this, getString(R.string.add_favorite), lao));
                }
                String category_local = getString(R.string.browse_category)+" "+idToName(((PaintingEffect) lao).category);
                list_item_card.add(new BrowseCategoryAction(this, category_local, lao));
            }

            d1 = new CardDialog(this, list_item_card);
        }

        return d1;
    }

    /**
     * Card action that re-enters the activity's onItemClicked with no view. Locked checks and
     * preview routing are therefore the same as for a normal tap, but without a transition.
     */
    static class UseEffectAction extends NamedItem {

        /**
         * Held weakly so a card item that outlives the activity does not keep it in memory. If the
         * activity is gone, neither branch runs and only the log line executes.
         */
        private WeakReference<Activity> activityRef;
        private BaseEffect effect;

        UseEffectAction(Activity activity, String name, BaseEffect lao) {
            super(name);
            activityRef = new WeakReference<Activity>(activity);
            this.effect = lao;
        }

        @Override
        public void reset() {
            Activity activity = activityRef.get();
            if(activity instanceof MainDrawerActivity) {
                ((MainDrawerActivity) activity).onItemClicked(null, effect, false, false);
            } else if (activity instanceof CommunityActivity) {
                ((CommunityActivity) activity).onItemClicked(null, effect, false, false);
            }
            AppUtils.logDebug("", "perform action Use effect");
        }
    }

    /**
     * Opens StyleInfoActivity for a shared style, passing its lock, share, owner, description,
     * tags, size and weight as extras. OptionsBox is primed with the same style first. Request 51
     * makes onActivityResult drop the result.
     */
    static class StyleInfoAction extends NamedItem {

        private WeakReference<Activity> activityRef;
        private SharedStyleEffect style;

        StyleInfoAction(Activity activity, String name, SharedStyleEffect lao) {
            super(name);
            activityRef = new WeakReference<Activity>(activity);
            this.style = lao;
        }

        @Override
        public void reset() {

            new EditText(activityRef.get());
            AlertDialog.Builder alert = new AlertDialog.Builder(activityRef.get());

            alert.setTitle(R.string.description);

            OptionsBox ob = OptionsBox.getInstance(activityRef.get());
            ob.reset(activityRef.get());
            ob.setItem(style);

            Intent i = new Intent(activityRef.get(), StyleInfoActivity.class);
            i.putExtra("finish", false);
            i.putExtra("locked", style.locked);
            i.putExtra("shared", style.shared);
            i.putExtra("effid", ""+style.effectId);
            i.putExtra("user_id", style.userId);
            i.putExtra("description", style.description2);
            i.putExtra("tags", style.styleTags);
            i.putExtra("username", style.username);
            i.putExtra("effname", style.title);
            i.putExtra("image", style.thumbnailUrl);
            i.putExtra("size", style.size);
            i.putExtra("weight", style.weight);

            // activityRef.get() is read again for each use, so the activity must still exist when
            // this runs.
            activityRef.get().startActivityForResult(i, 51);
        }
    }

    /**
     * Inner class, so it can call Main's protected idToPosition. It clears the current fragment's
     * state and then opens the drawer position of the effect's category at child 0.
     */
    class BrowseCategoryAction extends NamedItem {

        private WeakReference<Main> mainRef;
        private BaseEffect effect;

        BrowseCategoryAction(Main main, String name, BaseEffect lao) {
            super(name);
            mainRef = new WeakReference<Main>(main);
            this.effect = lao;
        }

        @Override
        public void reset() {
            Main main = mainRef.get();
            main.currentFragment.resetState();
            AppUtils.logDebug("","perform action Category!!!");
            main.openGroupChild(main.idToPosition(((PaintingEffect)effect).category),0);
        }
    }

    /**
     * Toggles the effect's favourite state and flips this item's label so the same card entry
     * offers the reverse next time. Removing takes effect, shows a toast and refreshes at once.
     * Adding does the label, toast and refresh in the callback given to addFavorite.
     */
    class FavoriteAction extends NamedItem {

        private WeakReference<Main> mainRef;
        private BaseEffect effect;

        FavoriteAction(Main main, String name, BaseEffect lao) {
            super(name);
            mainRef = new WeakReference<Main>(main);
            this.effect = lao;
        }

        @Override
        public void reset() {
            final Main main = mainRef.get();

            AppUtils.logDebug("","perform action Favorites!!!");
            if (FavoritesManager.isFavorite(Integer.toString(effect.effectId), main)) {
                FavoritesManager.removeFavorite(Integer.toString(effect.effectId), main);
                Toast.makeText(main, main.getString(R.string.removed), Toast.LENGTH_SHORT).show();
                this.setName(main.getString(R.string.add_favorite));

                // Refresh depends on the fragment type. A MainLazyFragment reruns its refresh
                // layout, a HomeFragment reloads through handleIntent, and other fragments are
                // left alone.
                Fragment f = mainRef.get().currentFragment;

                if(f instanceof MainLazyFragment) {
                    ((MainLazyFragment) f).runRefreshLayout();
                }else if (f instanceof HomeFragment) {
                    ((HomeFragment) f).handleIntent();
                }

                // The offline copy moves from the favourites store to the cache so removing a
                // favourite does not delete it.
                OfflineEffect.moveEffectFromFavsToCache(
                        mainRef.get().getApplicationContext(),
                        Integer.toString(effect.effectId));

            } else {
                FavoritesManager.addFavorite(Integer.toString(effect.effectId), main, AppConfig.favoriteSource, new Runnable() {

                    @Override
                    public void run() {
                        Fragment f = mainRef.get().currentFragment;

                        if(f instanceof MainLazyFragment) {
                            ((MainLazyFragment) f).runRefreshLayout();
                        }else if (f instanceof HomeFragment){
                            ((HomeFragment) f).handleIntent();
                        } else if (f instanceof ProfileFragment) {
                            ((ProfileFragment) f).reset();
                        }
                        FavoriteAction.this.setName(main.getString(R.string.remove_favorite));
                        Toast.makeText(main, main.getString(R.string.added), Toast.LENGTH_SHORT).show();
                    }
                });

                // Runs right after addFavorite returns, not inside its callback, so the offline
                // copy moves to favourites before the add is confirmed.
                OfflineEffect.moveEffectFromCacheToFavs(
                        mainRef.get().getApplicationContext(),
                        Integer.toString(effect.effectId));
            }
        }
    }


    /**
     * Opens a RelatedDialog for the effect under app key "painnt". The category name and loader
     * come from whichever of MainLazyFragment or HomeFragment is current; with any other fragment
     * no dialog opens.
     */
    class RelatedEffectsAction extends NamedItem {

        private WeakReference<Main> mainRef;
        private BaseEffect effect;

        RelatedEffectsAction(Main main, String name, BaseEffect lao) {
            super(name);
            mainRef = new WeakReference<Main>(main);
            this.effect = lao;
        }

        @Override
        public void reset() {
            final Main main = mainRef.get();
            if("painnt".equals("EXAMPLECORP")) {
                throw new IllegalArgumentException("You didn't set the constant APP in Main!!");
            }
            if(main.currentFragment != null && main.currentFragment instanceof MainLazyFragment) {

                MainLazyFragment f = ((MainLazyFragment) main.currentFragment);
                new RelatedDialog(main, Integer.toString(effect.effectId), "painnt", f.getCategoryName(), f.effectParser).show();
            } else if (main.currentFragment != null && main.currentFragment instanceof HomeFragment) {
                HomeFragment f = ((HomeFragment) main.currentFragment);
                new RelatedDialog(main, Integer.toString(effect.effectId), "painnt", f.getOtherAppsThumb(), f.itemLoader).show();
            }
            AppUtils.logDebug("","perform action related!!!");
        }
    }

    /**
     * Sends an app invite whose deep link is built from the "painnt" key and the effect id, with
     * the effect's thumbnail URL as its image.
     */
    class ShareEffectAction extends NamedItem {

        private WeakReference<Activity> activityRef;
        private BaseEffect effect;

        ShareEffectAction(Activity activity, String name, BaseEffect lao) {
            super(name);
            activityRef = new WeakReference<Activity>(activity);
            this.effect = lao;
        }

        @Override
        public void reset() {
            Activity activity = activityRef.get();
            AppInviteUtils.sendInviteWithDeepLink(activity, effect.title, activity.getString(R.string.text_share_effect),
                    Uri.parse(AppUtils.buildEffectUri("painnt", Integer.toString(effect.effectId))),
                    Uri.parse(effect.thumbnailUrl));
        }
    }

    /**
     * For a locked user who does not own the style, the lock dialog is shown instead. Otherwise
     * the call depends on the fragment: startEffectPreview for a MainLazyFragment, or applyEffect
     * for a HomeFragment, followed by opening the "my_user_painnt" category. Nothing happens if
     * the activity or its fragment is gone.
     */
    class RemoveStyleAction extends NamedItem {

        private WeakReference<Main> mainRef;
        private SharedStyleEffect style;

        RemoveStyleAction(Main activity, String name, SharedStyleEffect lao) {
            super(name);
            mainRef = new WeakReference<Main>(activity);
            this.style = lao;
        }

        @Override
        public void reset() {

            final Main activity = mainRef.get();
            // The null checks cover both a collected activity and the time before any fragment is
            // shown.
            if(activity != null && activity.currentFragment != null) {

                if(!activity.isUnlocked() &&
                        (ProfileFragment.ownProfile == null || ProfileFragment.ownProfile.id != style.userId)) {
                    activity.onPairResult(style.thumbnailUrl, style.title);
                } else if (activity.currentFragment instanceof MainLazyFragment) {
                    ((MainLazyFragment) activity.currentFragment).startEffectPreview(style.effectId);

                } else if (activity.currentFragment instanceof HomeFragment) {
                    Runnable run_ok = new Runnable() {
                        @Override
                        public void run() {
                            ((HomeFragment) activity.currentFragment).openCategory("my_user_painnt");
                        }
                    };
                    ((HomeFragment) activity.currentFragment).applyEffect(style.effectId, run_ok);
                }

                AppUtils.logDebug("", "cancel training style");
            }
        }
    }

    /**
     * Same lock check as RemoveStyleAction. It then calls startEffect on a MainLazyFragment, or
     * openEffect on a HomeFragment followed by opening the "my_user_painnt" category.
     */
    class CancelTrainingAction extends NamedItem {

        private WeakReference<Main> mainRef;
        private SharedStyleEffect style;

        CancelTrainingAction(Main activity, String name, SharedStyleEffect lao) {
            super(name);
            mainRef = new WeakReference<Main>(activity);
            this.style = lao;
        }

        @Override
        public void reset() {

            final Main activity = mainRef.get();
            if(activity != null && activity.currentFragment != null) {

                if(!activity.isUnlocked() &&
                        (ProfileFragment.ownProfile == null || ProfileFragment.ownProfile.id != style.userId)) {
                    activity.onPairResult(style.thumbnailUrl, style.title);
                } else if (activity.currentFragment instanceof MainLazyFragment) {
                    ((MainLazyFragment) activity.currentFragment).startEffect(style.effectId);

                } else if (activity.currentFragment instanceof HomeFragment) {
                    Runnable run_ok = new Runnable() {
                        @Override
                        public void run() {
                            ((HomeFragment) activity.currentFragment).openCategory("my_user_painnt");
                        }
                    };
                    ((HomeFragment) activity.currentFragment).openEffect(style.effectId, run_ok);
                }

                AppUtils.logDebug("", "cancel training style");
            }
        }
    }


    /**
     * Unlike the share, remove and cancel actions, this one has no lock check. It calls
     * startEffectFromGallery, or unlockEffect followed by opening "my_user_painnt", depending on
     * the fragment.
     */
    class RetryTrainingAction extends NamedItem {

        private WeakReference<Main> mainRef;
        private BaseEffect effect;

        RetryTrainingAction(Main activity, String name, BaseEffect lao) {
            super(name);
            mainRef = new WeakReference<Main>(activity);
            this.effect = lao;
        }

        @Override
        public void reset() {
            final Main activity = mainRef.get();
            if(activity != null && activity.currentFragment != null) {
                if (activity.currentFragment instanceof MainLazyFragment) {
                    ((MainLazyFragment) activity.currentFragment).startEffectFromGallery(effect.effectId);

                } else if (activity.currentFragment instanceof HomeFragment) {
                    Runnable run_ok = new Runnable() {
                        @Override
                        public void run() {
                            ((HomeFragment) activity.currentFragment).openCategory("my_user_painnt");
                        }
                    };
                    ((HomeFragment) activity.currentFragment).unlockEffect(effect.effectId, run_ok);
                }
                AppUtils.logDebug("", "retry training style");
            }
        }
    }

    /**
     * Opens the style author's profile by user id and name through CommunityUtils.
     */
    static class OpenProfileAction extends NamedItem {

        private WeakReference<Activity> activityRef;
        private SharedStyleEffect style;

        OpenProfileAction(Activity activity, String name, SharedStyleEffect lao) {
            super(name);
            activityRef = new WeakReference<Activity>(activity);
            this.style = lao;
        }

        @Override
        public void reset() {
            CommunityUtils.openUserProfile(activityRef.get(), style.userId, style.username);
        }
    }

    /**
     * Asks the fragment to share the style when shared == 0 and to unshare it otherwise. It then
     * flips the local flag and label. For example, shared 0 sends true, the label becomes
     * "unshare" and shared becomes 1. If the activity or fragment is missing, or the fragment is
     * of another type, neither flag nor label changes.
     */
    static class ShareStyleAction extends NamedItem {

        private WeakReference<Main> activityRef;
        private SharedStyleEffect style;

        ShareStyleAction(Main activity, String name, SharedStyleEffect lao) {
            super(name);
            activityRef = new WeakReference<Main>(activity);
            this.style = lao;
        }

        @Override
        public void reset() {
            Main activity = activityRef.get();

            if(activity != null && activity.currentFragment != null) {

                // Non-owners without a subscription get the lock dialog and the flag stays as it
                // is.
                if (!activity.isUnlocked() &&
                        (ProfileFragment.ownProfile == null || ProfileFragment.ownProfile.id != style.userId)) {
                    activity.onPairResult(style.thumbnailUrl, style.title);
                } else if (activity.currentFragment instanceof MainLazyFragment) {

                    ((MainLazyFragment) activity.currentFragment).startEffectShared(style.effectId, style.shared == 0);

                    if (style.shared == 0) {
                        setName(activity.getString(R.string.unshare_this_style));
                        style.shared = 1;
                    } else {
                        setName(activity.getString(R.string.share_this_style));
                        style.shared = 0;
                    }


                } else if (activity.currentFragment instanceof HomeFragment) {
                    ((HomeFragment) activity.currentFragment).shareEffect(style.effectId, style.shared == 0);

                    if (style.shared == 0) {
                        setName(activity.getString(R.string.unshare_this_style));
                        style.shared = 1;
                    } else {
                        setName(activity.getString(R.string.share_this_style));
                        style.shared = 0;
                    }
                }
            }
        }
    }

    /**
     * Same screen as StyleInfoAction but for a plain effect. There is no owner, so user_id is 0
     * and username, size and weight are empty. The result is also dropped through request 51.
     */
    class EffectInfoAction extends NamedItem {

        private WeakReference<Activity> activityRef;
        private PaintingEffect effect;

        EffectInfoAction(Activity activity, String name, PaintingEffect lao) {
            super(name);
            activityRef = new WeakReference<Activity>(activity);
            this.effect = lao;
        }

        @Override
        public void reset() {

            OptionsBox ob = OptionsBox.getInstance(activityRef.get());
            ob.reset(activityRef.get());
            ob.setItem(effect);

            Intent i = new Intent(activityRef.get(), StyleInfoActivity.class);
            i.putExtra("finish", false);
            i.putExtra("effid", ""+effect.effectId);
            i.putExtra("user_id", 0);
            i.putExtra("description", effect.description);
            i.putExtra("tags", effect.styleTags);
            i.putExtra("username", "");
            i.putExtra("effname", effect.title);
            i.putExtra("image", effect.thumbnailUrl);
            i.putExtra("size", "");
            i.putExtra("weight", "");

            activityRef.get().startActivityForResult(i, 51);
        }
    }

    /**
     * Position -3 makes buildFragmentArgs add "cat_type" -10, matching the "New" drawer row.
     */
    @Override
    protected BaseFragment createFreeFragment() {
        BaseFragment freeFragment = new MainLazyFragment();
        Bundle args = buildFragmentArgs(-3, 0);
        freeFragment.setArguments(args);
        return freeFragment;
    }

    @Override
    protected BaseFragment createHomeFragment() {
        return new HomeFragment();
    }

    @Override
    protected String[] getDrawerLabels() {
        return categoryKeys;
    }

	/**
	 * Clears the chosen photo path and sets the chosen index to -1 in the shared OptionsBox.
	 */
	@Override
	public void onReadyAbstract() {
		OptionsBox ob = OptionsBox.getInstance(this);
        ob.photoPath = "";
        ob.chosenIndex = -1;
		
	}

    /**
     * Left empty because onCreate already starts subscriptions, IPVM and the NN asset thread.
     */
    @Override
    protected void initAppServices() {
        // Painnt starts its services (subscriptions, IPVM and the NN assets) in onCreate.
    }

    /**
     * Request 116 is not handled here, so onActivityResult forwards its result to the base class.
     */
    @Override
    public void openSearch() {
        Intent intent = new Intent(this, SearchCommunity.class);
        startActivityForResult(intent, 116);
    }

    @Override
    protected void onRefreshRequested() {
        markNeedsRefresh();
    }

    @Override
    protected boolean isHDEnabled() {
        return false;
    }

    @Override
    protected boolean showWatermark() {
        return false;
    }

    @Override
    protected boolean hasAppSubscription() {
        return true;
    }

    /**
     * Unlock state is recomputed from SubscriptionManager on every call rather than cached.
     * onCreate, the click handlers and the card actions can therefore see a change as soon as it
     * happens.
     */
    @Override
	protected boolean isUnlocked() {
		return SubscriptionManager.refreshUnlockState(this);
	}

    public void showNotSharedToast() {
        Toast.makeText(this, R.string.not_shared, Toast.LENGTH_SHORT).show();
    }

    /**
     * Missing values are filled in before the locked dialog opens. A null thumbnail becomes the
     * gem drawable id written as a decimal string, and a null name becomes the "unlock everything"
     * text.
     */
    @Override
    public void onPairResult(String thumb, String name) {
        if(thumb == null) {
            thumb = Integer.toString(R.drawable.gem_color);
        }
        if(name == null) {
            name = getString(R.string.unlock_everything);
        }
        SubscriptionDialogs.showLockedDialog(this, helper, thumb, name, isUnlocked());
    }


    /**
     * Asks for confirmation with the cancel texts. Only the positive button runs
     * cancelStyleTraining, and the keep-training button has no action.
     */
    protected static void confirmCancelTraining(final Activity activity, final int effid,
                                                final SwipeRefreshLayout.OnRefreshListener listener,
                                                final Runnable run_ok) {
        if(activity != null) {

            DontShowAgainAlertBuilder alertDialogBuilder = new DontShowAgainAlertBuilder(activity, R.style.Theme_AlertDialogStyle);

            Runnable positive_run = new Runnable() {
                @Override
                public void run() {
                    cancelStyleTraining(activity, effid, listener, run_ok);
                }
            };

            alertDialogBuilder.setTitleAndButtons(R.string.cancel_title, R.string.cancel_style,
                    R.string.cancel, positive_run,
                    R.string.keep_training, null,
                    null, false);

            alertDialogBuilder.show();
        }
    }


    /**
     * Same server request as confirmCancelTraining (cancel=1 for the id), only with the remove
     * title, message and button texts.
     */
    protected static void confirmRemoveTraining(final Activity activity, final int effid,
                                                final SwipeRefreshLayout.OnRefreshListener listener,
                                                final Runnable run_ok) {
        if(activity != null) {

            DontShowAgainAlertBuilder alertDialogBuilder = new DontShowAgainAlertBuilder(activity, R.style.Theme_AlertDialogStyle);

            Runnable positive_run = new Runnable() {
                @Override
                public void run() {
                    cancelStyleTraining(activity, effid, listener, run_ok);
                }
            };

            alertDialogBuilder.setTitleAndButtons(R.string.remove_title, R.string.remove_style,
                    R.string.remove, positive_run,
                    R.string.cancel, null,
                    null, false);

            alertDialogBuilder.show();
        }
    }

    /**
     * Posts the style id with cancel=1. When the post completes, the locally stored
     * "ustyles_count" goes down by one, but never below zero: 3 becomes 2 and 0 stays 0. The
     * caller's runnable runs after that.
     */
    private static void cancelStyleTraining(final Activity activity, int effid, final SwipeRefreshLayout.OnRefreshListener listener, final Runnable run) {
        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new NameValuePair("id", "" + effid));
        /* Cancel flag to remove style */
        parameters.add(new NameValuePair("cancel", "1"));

        Runnable run_ok = new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                SharedPreferences.Editor edit = prefs.edit();
                int ustyles = prefs.getInt("ustyles_count", 0);
                if (ustyles > 0) {
                    edit.putInt("ustyles_count", ustyles - 1);
                }
                // apply() writes the preference in the background, so run sees the new value in
                // memory even before it is saved.
                edit.apply();

                if (run != null) {
                    run.run();
                }
            }
        };
        showProgressAndRun(activity, parameters, listener, run_ok);
    }


    /**
     * Posts the style id with failed and progress both set to 0. run and the listener are passed
     * on unchanged.
     */
    protected static void requestTrainingStatus(final Activity activity, int effid,
                                                final SwipeRefreshLayout.OnRefreshListener listener,
                                                final Runnable run) {
        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new NameValuePair("id", "" + effid));
        parameters.add(new NameValuePair("failed", "0"));
        parameters.add(new NameValuePair("progress", "0"));

        showProgressAndRun(activity, parameters, listener, run);
    }


    /**
     * Shows a "done" message with an OK button that has no action.
     */
    private static void showTrainingDoneDialog(Context context) {
        DontShowAgainAlertBuilder alertDialogBuilder = new DontShowAgainAlertBuilder(
                context,
                R.style.Theme_AlertDialogStyle);
        alertDialogBuilder.setMessageWithPositive(R.string.done, R.string.ok2, null);
        alertDialogBuilder.show();
    }

    /*
    * Toggles "share" option of a shared style effect.
     */
    protected static void shareStyle(final Activity activity, int effid, final boolean share,
                                     final SwipeRefreshLayout.OnRefreshListener listener) {

        // The done dialog appears only after a share, not after an unshare, and only once the post
        // has completed.
        Runnable run = new Runnable() {
            @Override
            public void run() {
                if (share) {
                    showTrainingDoneDialog(activity);
                }
            }
        };

        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        parameters.add(new NameValuePair("id", "" + effid));
        // The server receives "shared" as "1" or "0"; the id is sent as a decimal string.
        if (share) {
            parameters.add(new NameValuePair("shared", "1"));
        } else {
            parameters.add(new NameValuePair("shared", "0"));
        }

        showProgressAndRun(activity, parameters, listener, run);
    }
    
    /**
     * Each call keeps its own progress dialog, and its completion dismisses that dialog.
     */
    protected static void showProgressAndRun(final Activity activity, List<NameValuePair> parameters,
    		final SwipeRefreshLayout.OnRefreshListener listener,final Runnable run) {
        final ProgressDialog progressDialog = new ProgressDialog(activity, R.style.Theme_ProgressDialogStyle);
	      progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	      progressDialog.setMessage(activity.getString(R.string.loading));
	      // If the window token is no longer valid, the BadTokenException is swallowed and the
	      // request is still posted without a visible dialog.
	      try {
	        progressDialog.show();
	      } catch (WindowManager.BadTokenException e) {
	      }

        for (NameValuePair f1 : parameters) {
        }

        // Runs when the post completes: first the dialog is dismissed if showing, then the
        // caller's runnable, then the refresh listener. The listener therefore reloads after any
        // local change made by run, such as the ustyles_count decrement. Dismiss errors are logged
        // so run and the listener still execute.
        Runnable run_ok = new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (IllegalArgumentException | WindowManager.BadTokenException e) {
                    AppUtils.logErrorWithThrowable("", "Error dismissing dialog", e);
                }

                if (run != null) {
                    run.run();
                }

                if(listener != null) {
                    listener.onRefresh();
                }
            }
        };
        // The dialog is also handed to postForm along with the completion runnable.
        CommunityUtils.postForm(activity, CommunityUtils.updatePainntUrl(activity), parameters, run_ok, progressDialog);
    }

    /**
     * The community screen this app opens is ProfileActivityPainnt.
     */
    @Override
    public Class<?> getCommunityClass() {
        return ProfileActivityPainnt.class;
    }


}
