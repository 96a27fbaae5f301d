/*
 * Home screen fragment that gives its base class the URLs, counts, categories and premium flag it
 * needs, and handles content arriving from outside the app. The premium flag is cached from
 * UserItem in onCreate and again in every onResume. A link opened from the web goes through
 * startFromWeb into an EffectParser, whose callback builds the effect and hands it to
 * Main.onItemClicked. A photo arriving by notification or share is downloaded, stored in the
 * OptionsBox singleton and, when the refilter preference is set, saved as the refilter path with
 * the undo bar shown. refreshRunnable picks between reloading the home content and showing
 * favorites based on connectivity; handleIntent and activity result 50 both run it.
 */
package io.zentevan.painnt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.obvotra.components.adapters.HomeCategoriesAdapter;
import com.obvotra.components.dialogs.UndoBar;
import com.obvotra.components.effects.BaseEffect;
import com.obvotra.components.effects.PaintingEffect;
import com.obvotra.components.effects.SharedStyleEffect;
import com.obvotra.components.fragments.HomeFragmentAbs;
import com.obvotra.components.images.GlideHelper;
import com.obvotra.components.images.PhotoUriDownloader;
import com.obvotra.components.network.EffectParser;
import com.obvotra.components.network.InternetUtils;
import com.obvotra.components.network.ServerConfig;
import com.obvotra.components.utils.ActivityHelpers;
import com.obvotra.components.utils.AdManager;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppIndexingUtils;
import com.obvotra.components.utils.AppUtils;
import com.obvotra.components.utils.FavoritesManager;

import io.zentevan.nnstyle.lua.NNManager;

import java.util.List;

import org.json.JSONObject;

public class HomeFragment extends HomeFragmentAbs implements UndoBar.UndoListener {

	/**
	 * Created in onCreate and used by startFromWeb, so web loading only works after onCreate has
	 * run.
	 */
	protected EffectParser itemLoader;

  ///////////////////////Favorites
	private ActivityHelpers.OnAddFavoritesListener favoritesListener;
	/**
	 * The view returned by the base onCreateView, null until then. It is used to find the undo bar
	 * views and the refilter thumbnail.
	 */
	private View rootView2;
	// UndoBar
	private UndoBar undoBar;

	// Reloads the content depending on connectivity and refreshes the favorites
	public Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			// Online, the home content is reloaded. Offline, the favorites section is removed when
			// empty and shown otherwise. The drawer is refreshed only while an attached activity
			// supplied the listener.
			if (InternetUtils.isNetworkAvailable(getContext())) {
				refreshHome();
			} else if (FavoritesManager.isFavsEmpty(getContext())) {
				removeFavorites();
			} else {
				addFavorites();
			}
			if (favoritesListener != null) {
				favoritesListener.refreshDrawerAdapter();
			}
		}
	};

	/**
	 * Fragments need a public no-argument constructor so the system can recreate them; this one
	 * only logs.
	 */
	public HomeFragment() {
    AppUtils.logDebug("HomeFragment", "new HomeFragment");
	}

  @Override
  public void onResume() {
    // Read before super.onResume so the base class works with the current value during its own
    // resume.
    premium = UserItem.isPremium(getContext());
    super.onResume();
  }

  /**
	 * Called when the fragment is created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

    // Also read here so isPremium is correct for onCreateView and anything else that runs before
    // the first resume.
    premium = UserItem.isPremium(getContext());

		//Create the item loader;
		itemLoader = new EffectParser(getActivity()){

			@Override
			public void onPrepare(){
			}

			@Override
			public void onEffectLoaded(JSONObject json, View clicked_view){
				// A null item is logged as an error. The loading indicator is hidden in both
				// cases, which ends the loading started in startFromWeb.
				BaseEffect item = buildItem(json, true);
				if (item != null){
					AppIndexingUtils.recordView(getActivity(), item.effectId, item.title);
					AppUtils.logDebug("HomeFragment", "Open lao item " + item.effectId + " " + item.title);
					// Requires the hosting activity to be Main.
					if (getActivity()!=null) {
            ((Main) getActivity()).onItemClicked(clicked_view, item, true, false);
          }
				}
				else{
					AppUtils.logError("HomeFragment", "LazyAdapterObject was Null: Failed to construct LazyAdapterObject");
				}

				hideLoading();
			}
		};

	}
	
	public BaseEffect buildItem(JSONObject json, boolean askTT){
    // The effect type comes from user_id. For example, {"user_id": 12} builds a SharedStyleEffect.
    // A missing user_id makes optInt return -1, and that, or an explicit -1, builds a
    // PaintingEffect.
    if (json.optInt("user_id", -1) != -1 ) {
      return SharedStyleEffect.fromJson2(getContext(), json, isPremium());
    } else {
      return PaintingEffect.fromJson(getContext(), json, isPremium());
    }
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The undo bar is built only when the base class produced a view.
		rootView2 = super.onCreateView(inflater, container, savedInstanceState);

		if (rootView2 != null) {
			undoBar = new UndoBar(rootView2.findViewById(R.id.undobar_home), null,
					rootView2.findViewById(R.id.undobar_message_home), this);
		}

		return rootView2;
	}

  @Override
  protected void onAdsReady() {
    // Premium users skip this block; for everyone else it runs only when AdManager allows ads.
    if (!isPremium()) {
      AdManager.runIfAdsAllowed(getContext(), new Runnable() {
        public void run() {
				AppUtils.logDebug("HomeFragment", "SETS ADD IDS");
				googleAdId = "";
				amazonAdId = "";
				amazonKey = "";
        }
      });
    }
  }

  @Override
  protected int getFeaturedCount() {
    return 20;
  }

  @Override
  protected String getThumbUrl(Context context, int effid, int number) {
    // For example, effid 42 and number 3 give the CDN base followed by
    // /cdn/images/painnt_previews/md_42_f3.jpg.
    return ServerConfig.getCdnUrl(context) + "/cdn/images/painnt_previews/md_" + effid + "_f" + number + ".jpg";
  }
	
	@Override
	public String getFeaturedUrl(Context context) {
		return ServerConfig.getServerUrl(context) + "/json/painnt/1?feature=true";
	}

	/**
	 * Handles an intent propagated to this fragment
	 */
	public void handleIntent(){
		if (refreshRunnable != null) {
			refreshRunnable.run();
		}

  }

	@Override
	public String getFreeTitle(Context context) {
		return context.getString(R.string.new_);
	}

	@Override
	protected String getFreeTodayDescription(Context context) {
		// build url
		String base = WebCategories.getBaseUrl(context, -4, "");
		// The literal 1 is concatenated between base and params, the same pattern getCategoryUrl
		// uses.
		String params = WebCategories.getUrlParams(context, -4, "");
		return base + 1 + params;
	}

	@Override
	protected String getFreeDescription(Context context) {
		// build url
		String base = WebCategories.getBaseUrl(context, -3, "");
		String params = WebCategories.getUrlParams(context, -3, "");
		return base + 1 + params;
	}

	@Override
	protected String getNonFreeDescription(Context context) {
		return "";
	}

	@Override
	protected void fillCategories(List<HomeCategoriesAdapter.HomeCategory> listCategories,
								  boolean refresh) {
		// Uses drawer names at indexes 5 to 14, so the array must hold at least 15 entries. Each
		// category's position is the offset plus that same index. Category ids 1 to 8 cover the
		// built-in styles, then 102 and 101 cover the two user categories. With no activity the
		// list is left unchanged.
		String[] groupNamesPNNT = Main.getDrawerNames(getContext(), Main.groupTitleIds);
		int offset = getPositionOffset();

		Activity activity = getActivity();
		if (activity != null) {
			listCategories.add(new HomeCategoriesAdapter.HomeCategory(activity, "classic",
					groupNamesPNNT[5], getCategoryUrl(1), offset + 5, 0, isPremium(), refresh));
			listCategories.add(new HomeCategoriesAdapter.HomeCategory(activity, "modern",
					groupNamesPNNT[6], getCategoryUrl(2), offset + 6, 0, isPremium(), refresh));
			listCategories.add(new HomeCategoriesAdapter.HomeCategory(activity, "sketch",
					groupNamesPNNT[7], getCategoryUrl(3), offset + 7, 0, isPremium(), refresh));
			listCategories.add(new HomeCategoriesAdapter.HomeCategory(activity, "mosaic",
					groupNamesPNNT[8], getCategoryUrl(4), offset + 8, 0, isPremium(), refresh));
			listCategories.add(new HomeCategoriesAdapter.HomeCategory(activity, "trippy",
					groupNamesPNNT[9], getCategoryUrl(5), offset + 9, 0, isPremium(), refresh));
			listCategories.add(new HomeCategoriesAdapter.HomeCategory(activity, "material",
					groupNamesPNNT[10], getCategoryUrl(6), offset + 10, 0, isPremium(), refresh));
			listCategories.add(new HomeCategoriesAdapter.HomeCategory(activity, "nature",
					groupNamesPNNT[11], getCategoryUrl(7), offset + 11, 0, isPremium(), refresh));
			listCategories.add(new HomeCategoriesAdapter.HomeCategory(activity, "faces",
					groupNamesPNNT[12], getCategoryUrl(8), offset + 12, 0, isPremium(), refresh));
			listCategories.add(new HomeCategoriesAdapter.HomeCategory(activity, "my_user_painnt",
					groupNamesPNNT[13], getCategoryUrl(102), offset + 13, 0, isPremium(), refresh));
			listCategories.add(new HomeCategoriesAdapter.HomeCategory(activity, "user_painnt",
					groupNamesPNNT[14], getCategoryUrl(101), offset + 14, 0, isPremium(), refresh));
		}
	}

	/**
	 * For example, getCategoryUrl(3) returns the base URL for category 3, then "1", then the
	 * parameters for category 3.
	 */
	public String getCategoryUrl(int chosenCat) {
		// build url
		String url_base = WebCategories.getBaseUrl(getContext(), chosenCat, "");
		String url_params = WebCategories.getUrlParams(getContext(), chosenCat, "");
		return url_base + 1 + url_params;
	}

  /**
   * This and the next three methods only pass the effect id and callback, with the current
   * activity, to Main's static helpers; all the behaviour lives there.
   */
  public void openEffect(int effid, Runnable run_ok){
    Main.confirmCancelTraining(getActivity(), effid, null, run_ok);
  }

  public void applyEffect(int effid, Runnable run_ok){
    Main.confirmRemoveTraining(getActivity(), effid, null, run_ok);
  }

  public void shareEffect(int effid, boolean share){
    Main.shareStyle(getActivity(), effid, share, null);
  }

  public void unlockEffect(int effid, Runnable run_ok){
    Main.requestTrainingStatus(getActivity(), effid, null, run_ok);
  }

  @Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// The activity must implement OnAddFavoritesListener. Debug builds fail at once with a
		// ClassCastException. Release builds log the error and keep a null listener, so
		// refreshRunnable skips the drawer refresh.
		if (getActivity() != null) {
			try {
				favoritesListener = (ActivityHelpers.OnAddFavoritesListener) getActivity();
			} catch (ClassCastException e) {
				// The activity doesn't implement the interface, throw exception
				if (AppConfig.DEBUG) {
					throw new ClassCastException(getActivity().toString()
							+ " must implement OnAddFavoritesListener");
				} else {
					AppUtils.logError("ClassCastException", getActivity().toString()
							+ " must implement OnAddFavoritesListener");
					AppUtils.printStackTrace(e);
				}
			}
		}
	}
	
	@Override
	public void onDetach(){
		super.onDetach();
		// Cleared so refreshRunnable never calls back into an activity this fragment has left.
		favoritesListener = null;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		//UPDATE ACTIONBAR ICONS FOR THE VARIOUS MENU OPTIONS
		menu.findItem(R.id.unlock_icon).setIcon(R.drawable.pnnt_gem);
    // The gem icon is shown on every menu build, premium or not.
    menu.findItem(R.id.unlock_icon).setVisible(true);
	}

  private boolean premium;

  @Override
  protected boolean isPremium() {
    return premium;
  }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case R.id.unlock_icon:
        // Calls onPairResult(null, null) only when the activity implements PairCallback. The tap
        // is reported as handled either way.
        if (getActivity() != null && getActivity() instanceof PairCallback) {
          ((PairCallback) getActivity()).onPairResult(null, null);
        }
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	//////////////////////////// Voice Recognition /////////////////////////////////////
	@Override
	protected void onVoiceSearch(String search_text){
		search(search_text);
	}
	
	///////////////////Acess Web images////////////////////////////////////////
	@Override
	protected void startFromWeb() {
		// Loading shown here is hidden in itemLoader's onEffectLoaded once the effect is built.
		showLoading();
		AppUtils.logDebug("HomeFragment", "StartingFromWeb");
		AppUtils.loadEffectFromIntent(getActivity(), getActivity().getIntent(),
			    getOtherAppsThumb(), itemLoader);
	}
	
	protected String getOtherAppsThumb(){
    return AppConfig.OTHER_APPS_THUMB;
	}
	
	///////////////////Acess Notification images////////////////////////////////////////
	@Override
	protected void onNotificationOpen() {
		AppUtils.logDebug("HomeFragment", "startingFromGallery");

		//Get the photo uri and download the image to display in the painter screens
		Uri img = getActivity().getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
		if (img == null){
			img = getActivity().getIntent().getData();
		}

		final Uri imageUri = img;

		AppUtils.logDebug("FROMOUTSIDE", "imageUri: "+imageUri);

		ActivityHelpers.DownloadListener ondownload = new ActivityHelpers.DownloadListener() {
			@Override
			public void onDownloaded(String photo_local_url) {
				AppUtils.logDebug("FROMOUTSIDE", "photo_local_url: "+photo_local_url);
				if (photo_local_url != null && getContext() != null) {
					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(getContext());

					// When the refilter flag is set, the downloaded path is saved as refilter_path
					// and the flag is cleared, so only the first download after setting it is
					// recorded. The thumbnail and the undo bar then show it.
					Boolean changeUrlRefilter = prefs.getBoolean("refilter", false);

					AppUtils.logDebug("REFILTER", "refilter: " + changeUrlRefilter);

					if (changeUrlRefilter) {
						SharedPreferences.Editor edit = prefs.edit();
						edit.putString("refilter_path", photo_local_url);
						edit.putBoolean("refilter", false);
						edit.apply();

						if (rootView2 != null) {
							ImageView thumb = (ImageView) rootView2.findViewById(R.id.thumb_undo_home);
							GlideHelper.loadSignedImageWithPlaceholder(getContext(),
									photo_local_url, thumb, R.drawable.no_thumb);
						}

						if (undoBar != null) {
							undoBar.show(false, getString(R.string.refilter_state), null);
						}
					}

					// setPhotoPath runs before reset, and reset leaves photoPath alone, so the new
					// photo survives while the item fields are cleared. Face points are cleared
					// because they belonged to the previous photo.
					OptionsBox options = OptionsBox.getInstance(getContext());
					options.setPhotoPath(photo_local_url);
					options.reset(getActivity());

					NNManager.getInstance(getContext()).clearFacePoints();

					AppUtils.logDebug("FROMOUTSIDE", "chosenPhoto " + options.photoPath);
				} else if (getContext() != null) {
					// A null path, meaning the download failed, only shows an error toast.
					Toast.makeText(getContext(), R.string.unexpected_error, Toast.LENGTH_SHORT)
							.show();
				}
			}
		};

		// The downloader is not kept; its result arrives only through ondownload.
		new PhotoUriDownloader(getActivity(), imageUri, ondownload, null, true);
  }

  @Override
  public void onUndo(Parcelable token) {

  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data){
    super.onActivityResult(requestCode, resultCode, data);
    AppUtils.logDebug("HomeFragment", "onActivityResult: requestCode: " + requestCode
            + ", resultCode: " + resultCode + ", data: " + data);
    // Code 50 reruns refreshRunnable through handleIntent, and 51 calls the base onRefresh. Other
    // codes are only logged.
    switch(requestCode){
      case 50:
        AppUtils.logDebug("HomeFragment", "onActivityResult: onRefresh");
        handleIntent();
        break;
      case 51:
        AppUtils.logDebug("HomeFragment", "onActivityResult: onRefresh");
        onRefresh();
        break;
    }
  }

}
