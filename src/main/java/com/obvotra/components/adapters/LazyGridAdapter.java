/*
 * Feeds an Android grid with effect items and loads the list page by page on background threads.
 * requestNextPage asks nextPageTask for a page number, using the requested, loaded and maximum
 * page counters, then runs a PageDownloader on a new thread. The downloader gets JSON from
 * CachedDownloader, or from local favorites or purchases, and turns each entry into a BaseEffect
 * through effectSource. It then waits on pageLock until the previous page has been handed over,
 * and appends its items on the UI thread. On page 1 it also counts how many leading effects come
 * before the effect id remembered in SharedPreferences and flags that many with the new corner.
 * getView inflates one of four layouts chosen by styleMode and thumbSize, caches the views in a
 * ViewHolder, and binds thumbnails, badges, progress and text.
 */
package com.obvotra.components.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvotra.components.R;
import com.obvotra.components.billing.PurchaseManager;
import com.obvotra.components.activities.MainDrawerActivity;
import com.obvotra.components.effects.BaseEffect;
import com.obvotra.components.effects.SharedStyleEffect;
import com.obvotra.components.fragments.LazyMenuFragment;
import com.obvotra.components.images.GlideHelper;
import com.obvotra.components.network.CachedDownloader;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;
import com.obvotra.components.utils.FavoritesManager;
import com.obvotra.components.views.ProgressWheel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter que controla el listado de efectos
 * Carga los efectos de a paginas, haciendo downloads de los json y extrayendo los datos
 * 
 * Tambien es el encargado de hacer el binding de los datos con las views que se van a mostrar
 * 
 */

public class LazyGridAdapter extends BaseAdapter {

	/**
	 * When true, getView shows marketIcon with the item's appIconRes, or hides it when that is 0;
	 * when false the icon view is left untouched.
	 */
	private boolean useAppIcon = false;
	/**
	 * Read only in PageDownloader's drawer branch, where with a source that is not ad-free it
	 * produces a debug log for entries whose tag lacks "free".
	 */
	private boolean newsFreeOpt = false;
	/**
	 * Once true, requestNextPage starts no more downloads until clear resets it. It is set when
	 * loadedPage reaches maxPage, and by the Favorites and Purchases sources after their single
	 * load, so it is written from worker threads.
	 */
	private boolean endReached = false;
	/**
	 * Starting value of each download's local news_flag; only when it is true does page 1 read the
	 * stored counts and run the new-corner counting.
	 */
	private boolean newsFlag = false;
	/**
	 * Selects layout and image loading: style mode forces 100, 360 picks the giant layout and
	 * large-thumb loading, 60 and 80 the square layout with no title text, and any other value the
	 * medium layout.
	 */
	private int thumbSize = 0;
	/**
	 * thumbSize converted by AppUtils.dpToPx and used directly as LayoutParams sizes; getView may
	 * lower it to the display width for size 360, and later rows and bindFrames then use the
	 * lowered value.
	 */
	private int thumbDp = 0;
	/**
	 * Highest page handed out in scroll mode; it can get six pages ahead of loadedPage before
	 * nextPageTask switches to retrying loadedPage + 1.
	 */
	private int requestedPage = 0;
	/**
	 * Last page whose items were handed to items; read and updated under pageLock, and each
	 * downloader waits until it equals its own page minus one.
	 */
	private int loadedPage = 0;

	/**
	 * Context for inflating, preferences, image loading and posting callbacks. While
	 * detachActivity has it set to null, downloads skip their callbacks and append on their own
	 * thread.
	 */
	private Activity activity = null;
	/**
	 * Stays null only when the constructor got a null activity or URL; otherwise it is extended by
	 * the downloader's append runnable.
	 */
	private List<BaseEffect> items = null;
	private LayoutInflater inflater = null;
	
	/**
	 * A network page URL is urlBase + page number + urlParams, so base "A", page 3 and params "B"
	 * give "A3B". A urlBase of "Favorites" or "Purchases" reads local JSON instead.
	 */
	private String urlBase = null;
	private String urlParams = null;
	
	/**
	 * noXmlCallback runs on the UI thread when a load yields nothing usable. gotXmlCallback runs
	 * after a page is processed, including an empty page after the first.
	 */
	private Runnable noXmlCallback  = null;
	private Runnable gotXmlCallback = null;
	
	/**
	 * Passed unboxed to CachedDownloader.fetch with every network page URL, so it must be non-null
	 * whenever urlBase is a real URL.
	 */
	private Long ttl = null;
	
	/**
	 * Exists only when the constructor ran fully; PageDownloader also calls invalidate on it when
	 * a response comes back null or empty.
	 */
	private CachedDownloader responseCache = null;
	
	/**
	 * Builds BaseEffect objects from JSON entries and answers the list-mode questions (favorites,
	 * drawer, ads, empty state) that steer counting and binding.
	 */
	private LazyMenuFragment effectSource = null;

    /**
     * Selects the style layout, the SharedStyleEffect progress/author/failed binding, and forces
     * thumbSize to 100.
     */
    private boolean styleMode = false;

	/**
	 * Throttle shared by both branches of nextPageTask: two blocked calls only increment it, and
	 * the third resets it to 0 and retries loadedPage + 1.
	 */
	private int retryCount = 0;
	/**
	 * 0 until a page after the first comes back empty; then it holds the last page with data. The
	 * smallest empty page wins: if empty page 5 arrives before empty page 4, maxPage becomes 4 and
	 * then 3.
	 */
	private int maxPage = 0;

	/**
	 * Single monitor shared by every PageDownloader, guarding the check-and-update of loadedPage
	 * that keeps pages appended in order.
	 */
	private final Object pageLock = new Object();
	
	@Override
	public Object getItem(int position) {
		// Delegates to getEffect, so it has the same bounds behaviour.
		return getEffect(position);
	}


	/**
	 * constructor for the adapter
	 * @param a the activity that works as context
	 * @param e the LazyMenuFragment for this adapter
	 * @param i the thumb size to show
	 * @param t a timeout in ms for downloaded responses 
	 * @param u the base url used to get the effects
	 * @param g callback for when we get the XML
	 * @param n callback for there is no XML
	 * @param nw if the list has a new icon
	 * @param ai if the list shows an icon with the app
	 * @param nf if new tag with free users in mind
	 */
	public LazyGridAdapter(Activity a, LazyMenuFragment e, int i, Long t, String u, String up, Runnable g,Runnable n, boolean nw, boolean ai, boolean nf , boolean styleMode) {
		// With a null activity or URL no field is set: items stays null, getCount returns 0, and
		// any downloader returns at its first check.
		if (a != null && u != null) {
            inflater = (LayoutInflater)a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            this.activity = a;
            this.styleMode = styleMode;
            // In style mode the passed size i is ignored.
            if (this.styleMode) {
                this.thumbSize = 100;
            } else {
                this.thumbSize = i;
            }

            thumbDp = AppUtils.dpToPx(activity, thumbSize);
            useAppIcon = ai;
            newsFlag = nw;

            effectSource = e;
            ttl = t;

            gotXmlCallback = g;
            noXmlCallback = n;

            urlBase = u;
            urlParams = up;
            newsFreeOpt = nf;

            // The cache is built on the activity's base context rather than the activity itself.
            responseCache = new CachedDownloader(a.getBaseContext());
            items = new ArrayList<>();
		}
	}

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    public BaseEffect getEffect(int position) {
        // No bounds check here, so an index outside items throws, unlike getItemId.
        return items != null ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Out-of-range positions and a missing list give id 0 instead of throwing.
        return items != null && position >= 0 && position < items.size() ? items.get(position).effectId : 0;
    }

    /**
     * loads the image into the view and opens the large version of it when the view is clicked
     */
    private void bindThumbWithClick(final String urlImage, ImageView thumbImage, final ViewHolder viewHolder) {
        // The listener receives the row's main image, so tapping one of the small frame images
        // loads that frame's large version into the main image, not into the frame.
        GlideHelper.loadThumbForActivity(activity, urlImage, thumbImage, R.drawable.no_thumb);
        thumbImage.setOnClickListener(new ThumbClickListener(activity, viewHolder.image, urlImage));
    }

    /**
     * bind the thumbnail image of the grid item. For giant thumbs it also loads a larger image
     */
    private void bindThumb(String urlImage, ImageView thumbImage) {
        // String.replace changes every "md" in the URL, so for example ".../md_12.jpg" becomes
        // ".../lg_12.jpg"; any other "md" in the path changes too.
        if (thumbSize == 360) {
            AppUtils.logDebug("LazyAdapterGridAdvanced", "set image gen loading large thumb for " + urlImage);
            String urlImageLg = urlImage.replace("md", "lg");
            GlideHelper.loadLargeThumb(activity, urlImage, urlImageLg, thumbImage, R.drawable.no_thumb, true);
        } else {
            GlideHelper.loadSquareThumbForActivity(activity, urlImage, thumbImage, R.drawable.no_thumb, 260);
        }
    }

    /**
     * create the view using the LayoutInflater to map the view with the data in the adapter
     */
	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows keep the layout picked at creation; this is consistent because styleMode
		// and thumbSize do not change after the constructor.
		View rowView = convertView;
		ViewHolder viewHolder;
		if (rowView == null){

            // Tested before the size branches; since style mode forces thumbSize to 100, the 360,
            // 60 and 80 branches are only reached without it.
            if (styleMode) {
                rowView = inflater.inflate(R.layout.fbgrid_styles, null);

                View thumb_fl = rowView.findViewById(R.id.image_frame);
                AbsListView.LayoutParams paramsTFL = new AbsListView.LayoutParams(thumbDp, AbsListView.LayoutParams.WRAP_CONTENT);
                thumb_fl.setLayoutParams(paramsTFL);

                View thumb = rowView.findViewById(R.id.image);
                FrameLayout.LayoutParams paramsT = new FrameLayout.LayoutParams(thumbDp - 5, thumbDp - 5);
                thumb.setLayoutParams(paramsT);
            }
            else if (thumbSize == 360) {
                // Writes the field itself, so once lowered, every later row and the frame sizing
                // in bindFrames use the display width.
                int displayWidth = AppUtils.getDisplayWidth(activity.getWindowManager().getDefaultDisplay());
                AppUtils.logDebug("LazyAdapterGridAdvanced", "screenSize: " + displayWidth + ", mThumbdp: " + thumbDp);
                if (thumbDp > displayWidth) {
                    thumbDp = displayWidth;
                }
                rowView = inflater.inflate(R.layout.fbgrid_md_giant, null);

                View thumb_fl = rowView.findViewById(R.id.image_frame);
                AbsListView.LayoutParams paramsTFL = new AbsListView.LayoutParams(thumbDp, AbsListView.LayoutParams.WRAP_CONTENT);
                thumb_fl.setLayoutParams(paramsTFL);

                View thumb = rowView.findViewById(R.id.image);
                LinearLayout.LayoutParams paramsT = new LinearLayout.LayoutParams(thumbDp - 5, thumbDp - 5);
                thumb.setLayoutParams(paramsT);

            }
            else if (thumbSize == 60 || thumbSize == 80) {
                // Only here is the frame given a fixed height as well as width, making square
                // cells with no title binding.
                rowView = inflater.inflate(R.layout.fbgrid, null);

                View thumb_fl = rowView.findViewById(R.id.image_frame);
                AbsListView.LayoutParams paramsTFL = new AbsListView.LayoutParams(thumbDp, thumbDp);
                thumb_fl.setLayoutParams(paramsTFL);

                View thumb = rowView.findViewById(R.id.image);
                FrameLayout.LayoutParams paramsT = new FrameLayout.LayoutParams(thumbDp, thumbDp);
                thumb.setLayoutParams(paramsT);
            }
            else {
                // Every other size gets a frame thumbDp wide, with the image 5 pixels smaller in
                // each direction.
                rowView = inflater.inflate(R.layout.fbgrid_md, null);

                View thumb_fl = rowView.findViewById(R.id.image_frame);
                AbsListView.LayoutParams paramsTFL = new AbsListView.LayoutParams(thumbDp, AbsListView.LayoutParams.WRAP_CONTENT);
                thumb_fl.setLayoutParams(paramsTFL);

                View thumb = rowView.findViewById(R.id.image);
                LinearLayout.LayoutParams paramsT = new LinearLayout.LayoutParams(thumbDp - 5, thumbDp - 5);
                thumb.setLayoutParams(paramsT);
            }

            viewHolder = new ViewHolder();

			// Some of these views may be absent in a layout; the null checks on buttonCard and
			// description below let such layouts pass.
			viewHolder.name = (TextView)rowView.findViewById(R.id.effName);
            viewHolder.image = (ImageView)rowView.findViewById(R.id.image);

            viewHolder.buttonCard = (LinearLayout)rowView.findViewById(R.id.button_card);
			viewHolder.marketIcon = (ImageView)rowView.findViewById(R.id.icon_market);
			viewHolder.newCorner = (ImageView)rowView.findViewById(R.id.corner_new);
            viewHolder.favCorner = (ImageView)rowView.findViewById(R.id.corner_fav);

            viewHolder.description = (TextView)rowView.findViewById(R.id.effDescription);

            // Looked up only in style mode, so these fields stay null otherwise and are used only
            // under styleMode.
            if (styleMode) {
                viewHolder.styleProgress = (ProgressWheel)rowView.findViewById(R.id.style_progress);
                viewHolder.failedCorner = (FrameLayout)rowView.findViewById(R.id.failed_corner);

                viewHolder.author = (TextView)rowView.findViewById(R.id.effAutor);
            }

            // Frames are looked up only when isSuperPhotoApp holds, the same test bindDescription
            // uses before binding them, so they are never bound while null.
            if (isSuperPhotoApp()) {
            	bindFrames(rowView, viewHolder);
			}
            rowView.setTag(viewHolder);
		}
		else {
			viewHolder = (ViewHolder)rowView.getTag();
		}

		final BaseEffect rowItem = getEffect(position);

        if (viewHolder.buttonCard != null) {
            // The activity must be a MainDrawerActivity and must be attached, or this cast fails.
            View.OnClickListener listener = (View.OnClickListener) ((MainDrawerActivity)activity).createEffectDialog(
                    rowItem, effectSource.isFavoritesList().booleanValue());
            // The card button is shown only for items without an app icon whose dialog listener
            // exists; it is reset to GONE otherwise, because recycled rows keep their previous
            // state.
            if (rowItem.appIconRes == 0 && listener != null) {
                viewHolder.buttonCard.setVisibility(View.VISIBLE);
                viewHolder.buttonCard.setOnClickListener(listener);
            } else {
                viewHolder.buttonCard.setVisibility(View.GONE);
            }
        }

        // The description section exists only in the giant layout.
        if (thumbSize == 360) {
            bindDescription(rowItem, viewHolder);
        }

        AppUtils.logDebug("LazyAdapterGridAdvanced", "lao.thumbnail_url: " + rowItem.thumbnailUrl);
        bindThumb(rowItem.thumbnailUrl, viewHolder.image);

        if (styleMode) {
            if (rowItem instanceof SharedStyleEffect) {

                // The failed marker appears only in the favorites list; elsewhere it is hidden
                // even for failed styles.
                if (((SharedStyleEffect)rowItem).failed && effectSource.isFavoritesList()) {
                    viewHolder.failedCorner.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.failedCorner.setVisibility(View.GONE);
                }

                if (((SharedStyleEffect)rowItem).username != null && !((SharedStyleEffect)rowItem).username.equals("")) {
                    viewHolder.author.setText(((SharedStyleEffect)rowItem).username);
                    viewHolder.author.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.author.setVisibility(View.GONE);
                }

                // The wheel shows only for unfinished styles in the favorites list; progress 100
                // or more, or any other list, takes the else branch.
                if (((SharedStyleEffect)rowItem).progress < 100 && effectSource.isFavoritesList()) {
                    viewHolder.styleProgress.setVisibility(View.VISIBLE);
                    if (((SharedStyleEffect) rowItem).progress == 0 && !((SharedStyleEffect) rowItem).failed) {
                        viewHolder.styleProgress.spin();
                        viewHolder.image.setAlpha(1.0f);
                    }
                    else {
                        // Linear progress and alpha share one fraction: progress 40 gives a 0.4
                        // wheel and 0.4 alpha. A failed style at progress 0 lands here and gets
                        // alpha 0.
                        viewHolder.styleProgress.setLinearProgress(true);
                        viewHolder.styleProgress.setProgress(((SharedStyleEffect)rowItem).progress / 100.0f);
                        viewHolder.image.setAlpha(((SharedStyleEffect)rowItem).progress / 100.0f);
                    }

                } else {
                    // Alpha is restored because a recycled row may still carry the faded alpha of
                    // an unfinished style.
                    viewHolder.image.setAlpha(1.0f);
                    if (viewHolder.styleProgress != null) {
                        viewHolder.styleProgress.setVisibility(View.GONE);
                    }
                }
            }
        }

		// Go to Market
		if(useAppIcon){
			// Non-zero appIconRes marks an item that is shown with its app icon, the same test
			// that hides the card button above.
			if(rowItem.appIconRes != 0){
				viewHolder.marketIcon.setImageResource(rowItem.appIconRes);
				viewHolder.marketIcon.setVisibility(View.VISIBLE);
			}
			else{
                viewHolder.marketIcon.setVisibility(View.GONE);
            }
		}

        // cornerNews is set on the first page's newest items by markNewItems in the downloader.
        if (rowItem.cornerNews) {
            viewHolder.newCorner.setVisibility(View.VISIBLE);
        } else {
            viewHolder.newCorner.setVisibility(View.GONE);
        }

        // Favorite state is read from FavoritesManager on every bind, using the effect id as a
        // string.
        if (FavoritesManager.isFavorite(Integer.toString(rowItem.effectId), activity)) {
            viewHolder.favCorner.setVisibility(View.VISIBLE);
        } else {
            viewHolder.favCorner.setVisibility(View.GONE);
        }

        // For sizes 60 and 80 the name view is never set, so it shows whatever the layout defines.
        if (thumbSize != 60 && thumbSize != 80) {
            if (rowItem.title != null && !rowItem.title.equals("")) {
                viewHolder.name.setText(rowItem.title);
                viewHolder.name.setVisibility(View.VISIBLE);
            } else {
                viewHolder.name.setVisibility(View.GONE);
            }
        }
        
    	return rowView;
	}

    /**
     * Called once per new row, only when isSuperPhotoApp is true.
     */
    private void bindFrames(View rowView, ViewHolder viewHolder) {
        viewHolder.frameRose = (ImageView)rowView.findViewById(R.id.frame_rose);
        viewHolder.frameGirl = (ImageView)rowView.findViewById(R.id.frame_girl);
        viewHolder.frameCity = (ImageView)rowView.findViewById(R.id.frame_city);
        viewHolder.frameParrot = (ImageView)rowView.findViewById(R.id.frame_parrot);
        viewHolder.frameOldcar = (ImageView)rowView.findViewById(R.id.frame_oldcar);
        viewHolder.frameFruit = (ImageView)rowView.findViewById(R.id.frame_fruit);

        // The division by 6 is integer division before Math.round, so thumbDp 1000 gives 166
        // before the 3 dp margin is taken off.
        int defThumb = Math.round(thumbDp / 6);
        defThumb = defThumb - AppUtils.dpToPx(activity, 3);
        AppUtils.logDebug("LazyAdapterGridAdvanced", "defThumb_dp: " + defThumb);

        // One LayoutParams object is shared by all six frame views.
        LinearLayout.LayoutParams frame_params = new LinearLayout.LayoutParams(defThumb, defThumb);

        viewHolder.frameRose.setLayoutParams(frame_params);
        viewHolder.frameGirl.setLayoutParams(frame_params);
        viewHolder.frameCity.setLayoutParams(frame_params);
        viewHolder.frameParrot.setLayoutParams(frame_params);
        viewHolder.frameOldcar.setLayoutParams(frame_params);
        viewHolder.frameFruit.setLayoutParams(frame_params);
    }

    /**
     * checks if this app is the Super photo app showing giant thumbs
     */
    private boolean isSuperPhotoApp() {
        // True only for the two package names listed, and only when thumbSize is 360.
        String packageName = activity.getPackageName();
        return (packageName.equals("com.superphoto") || packageName.equals("com.superphotofull")) && thumbSize == 360;
    }

    /**
     * bind the description in the section at the bottom of the grid item
     * if there is no description it is hidden, keeping its space for Super Photo items without app icon
     * also shows the extra thumbs for Super Photo when the configuration is valid
     */
    private void bindDescription(BaseEffect rowItem, ViewHolder viewHolder){
        // For these rows INVISIBLE keeps the section's height so cards without an app icon line
        // up; other rows collapse it with GONE.
        if(viewHolder.description != null){
            if(rowItem.description != null && !rowItem.description.equals("")){
                viewHolder.description.setText(rowItem.description);
                viewHolder.description.setVisibility(View.VISIBLE);
            }
            else {
                if (isSuperPhotoApp() && rowItem.appIconRes == 0) {
                    viewHolder.description.setVisibility(View.INVISIBLE);
                }
                else {
                    viewHolder.description.setVisibility(View.GONE);
                }
            }
        }

        if (isSuperPhotoApp()) {
            // The frame URLs reuse the thumbnail's directory, a new "md_" + effectId name, and the
            // "_locked" marker when the thumbnail has one.
            String[] thumbArrSplit = rowItem.thumbnailUrl.split("/");
            String imgPath = "";
            String locked = "";
            if (rowItem.thumbnailUrl.contains("_locked")) {
                locked = "_locked";
            }

            // Joins every segment but the last, so "a/b/md_12_locked.jpg" gives "a/b/"; imgPath
            // then becomes "a/b/md_12".
            for (int i = 0; i < thumbArrSplit.length - 1; i++) {
                imgPath += thumbArrSplit[i] + "/";
            }

            imgPath += "md_" + rowItem.effectId;

            // Each frame gets a numbered suffix; with the example above frameRose loads
            // "a/b/md_12_6_locked.jpg".
            bindThumbWithClick(imgPath + "_6" + locked + ".jpg", viewHolder.frameRose, viewHolder);
            bindThumbWithClick(imgPath + "_1" + locked + ".jpg", viewHolder.frameGirl, viewHolder);
            bindThumbWithClick(imgPath + "_2" + locked + ".jpg", viewHolder.frameCity, viewHolder);
            bindThumbWithClick(imgPath + "_3" + locked + ".jpg", viewHolder.frameParrot, viewHolder);
            bindThumbWithClick(imgPath + "_4" + locked + ".jpg", viewHolder.frameOldcar, viewHolder);
            bindThumbWithClick(imgPath + "_5" + locked + ".jpg", viewHolder.frameFruit, viewHolder);
        }
    }
	
	/**
	 * Resets requestedPage, loadedPage, maxPage and endReached so loading starts again from page 1.
	 */
	public void clear() {
		// No change notification is sent here, and retryCount keeps its value.
		items.clear();
        requestedPage = 0;
        loadedPage = 0;
        maxPage = 0;
        setEndReached(false);
    }
	
	public boolean isEndReached() {
		return endReached;
	}
	
	private void setEndReached(boolean end) {
		endReached = end;
	}
	
	/**
	 * Returns null when no download should start, either because the end was reached or because
	 * the retry throttle is still counting.
	 */
	private PageDownloader nextPageTask() {
        PageDownloader downloader = null;

        // Bounded mode: with maxPage known, only loadedPage + 1 is ever fetched, and only on every
        // third call.
        if (maxPage != 0) { //get using max page from response
            if (loadedPage == maxPage) {
                setEndReached(true);
            } else {
                // With retryCount at 0 and 1 the call just counts; at 2 it resets and returns a
                // downloader.
                if (retryCount > 1) {
                    retryCount = 0;

                    downloader = new PageDownloader(loadedPage + 1);
                }
                else {
                    retryCount++;
                }
            }
        } else { //get using scroll
            // Scroll mode: pages are handed out ahead of loadedPage; with loadedPage 0, calls
            // request pages 1 to 6, and the seventh call hits the throttle.
            if (requestedPage - loadedPage > 5) {
                if (retryCount > 1) {
                    retryCount = 0;
                    downloader = new PageDownloader(loadedPage + 1);
                } else {
                    retryCount++;
                }
            } else {
                requestedPage++;
                downloader = new PageDownloader(requestedPage);
            }
        }

        return downloader;
    }
	
	/**
	 * Synchronized on the adapter so the page counters are advanced by one caller at a time. Each
	 * accepted call starts its own thread, and the result tells whether one was started.
	 */
	public synchronized boolean requestNextPage() {
		boolean s = false;
		if (!isEndReached()) {

            PageDownloader task = nextPageTask();
            if (task != null) {
                Thread thread = new Thread(null, task, "PageDownloader");
                thread.start();
                s = true;
            }

        }
		return s;
	}
	
	private class PageDownloader implements Runnable {

        /**
         * Points to the adapter's pageLock, so all downloaders coordinate on one monitor.
         */
        private final Object lock = pageLock;
        private int page;

        public PageDownloader(int p) {
            page = p;
        }

        @Override
        public synchronized void run() {
            // Lowers this worker thread's priority so parsing competes less with the UI thread.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            // Only true when the constructor skipped its setup.
            if (effectSource == null || items == null) {
                if (activity != null && noXmlCallback != null) {
                    activity.runOnUiThread(noXmlCallback);
                }
                return;
            }

            String url = "";

            String json = null;

            List<BaseEffect> listLazyAdapterObject = new ArrayList<BaseEffect>();
            int news_count = 0;
            // Local copies start each download fresh; the drawer and ads counting blocks below
            // share the same news_count and news_flag.
            boolean news_flag = newsFlag;
            int old_count = 0;
            int news_effid = -1;
            Long count_lastModified = 0L;
            int premium_old_count = 0;
            int premium_effid = -1;
            Long premium_count_lastModified = 0L;

            // Current date for time check when adding new corners
            Long current = System.currentTimeMillis();
            // One hour in milliseconds: countNewEffects passes it on to saveNewsPrefs, where a
            // stored count older than this is reset.
            Long ttl_newcorners_count = 3600000L;

            if (activity != null) {
                // Outside page 1 or without newsFlag the defaults remain, and countNewEffects does
                // nothing anyway, since it needs both conditions.
                if (news_flag && page == 1) {
                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
                    old_count = sharedPrefs.getInt("news_count", 0);
                    news_effid = sharedPrefs.getInt("news_effid", -1);

                    premium_old_count = sharedPrefs.getInt("premium_count", 0);
                    premium_effid = sharedPrefs.getInt("premium_effid", -1);

                    count_lastModified = sharedPrefs.getLong("count_lastModified", 0);
                    premium_count_lastModified = sharedPrefs.getLong("premium_count_lastModified", 0);
                }
            }

            // These Date objects only feed the debug logs below.
            Date datew = new Date(count_lastModified);
            Date datec = new Date(current);

            AppUtils.logDebug("LazyAdapterGridAdvanced", "last modified count: " + count_lastModified + ", current:" + current);
            AppUtils.logDebug("LazyAdapterGridAdvanced", "last modified count date: " + datew + ", current date:" + datec);
            AppUtils.logDebug("GET XML", "news_flag: " + news_flag
                    + ", news_count: " + news_count
                    + ", news_effid: " + news_effid
                    + ", count_lastModified: " + count_lastModified
                    + ", old_count: " + old_count);

            if (urlBase == null) {
                AppUtils.logDebug("LazyAdapterGridAdvanced", "mUrl null here");
                if (activity != null && noXmlCallback != null)
                    activity.runOnUiThread(noXmlCallback);
            } else {
                // Local sources come in one piece, so the list is marked complete and no further
                // page is requested.
                if (urlBase.equals("Favorites")) {
                    AppUtils.logDebug("LazyAdapterGridAdvanced", "favorites");
                    if (activity != null)
                        json = FavoritesManager.getFavsJsonString(activity);
                    setEndReached(true);
                }
                else if (urlBase.equals("Purchases")) {
                    AppUtils.logDebug("LazyAdapterGridAdvanced", "purchases");
                    if (activity != null)
                        json = PurchaseManager.getPurchasesJson(activity);
                    setEndReached(true);
                } else {
                    // Only network loads get a URL; for local sources url stays "".
                    url = urlBase + page + urlParams;
                    AppUtils.logDebug("LazyAdapterGridAdvanced", "url " + url);

                    if (responseCache != null) {
                        try {
                            // Running out of memory during the fetch is treated like an empty
                            // response.
                            json = responseCache.fetch(url, ttl.longValue());
                        }catch (OutOfMemoryError e){
                            AppUtils.printStackTrace(e);
                            json = null;
                        }
                    }
                }


                if (json == null || json.equals("")) {
                    AppUtils.logError("LazyAdapterGridAdvanced", "Response Null or Empty");
                    //We invalidate the download for the next time
                    if (responseCache != null) responseCache.invalidate(url);
                    if (activity != null && noXmlCallback != null)
                        activity.runOnUiThread(noXmlCallback);
                } else {

                    try {
                        AppUtils.logInfo("LazyAdapterGridAdvanced", "Response: " + json);

                        // The response must hold a "data" array; a missing key throws
                        // JSONException, which the catch below turns into noXmlCallback.
                        JSONObject jsonResponse = AppUtils.parseJsonStrict(json);
                        JSONArray jsonArray = jsonResponse.getJSONArray("data");

                        if (jsonArray.length() == 0) {
                            // An empty first page means the list has no data at all; an empty
                            // later page marks the end of the data.
                            if (page == 1) {
                                AppUtils.logError("LazyAdapterGridAdvanced", "jsonArray Empty");
                                if (activity != null && noXmlCallback != null)
                                    activity.runOnUiThread(noXmlCallback);
                                return;
                            }
                            else {
                                // The condition only ever lowers maxPage, so pages 4 and 5 both
                                // empty leave maxPage at 3 in either arrival order.
                                if (maxPage == 0 || page <= maxPage) {
                                    maxPage = page - 1;
                                }

                                if (activity != null && gotXmlCallback != null)
                                    activity.runOnUiThread(gotXmlCallback);

                                return;
                            }
                        }

                        for (int i = 0; i < jsonArray.length(); i++) {
                            try {
                                JSONObject object = jsonArray.getJSONObject(i);


                                int jsonEffid = 0;

                                // Only an "effid" value is parsed; entries with an "id" keep
                                // jsonEffid at 0 for the new-corner comparisons. A non-numeric
                                // effid throws NumberFormatException, and the entry is skipped.
                                String id = object.optString("id");

                                if (id.equals("")) {
                                    id = object.optString("effid");
                                    jsonEffid = Integer.parseInt(id);
                                }

                                // Entries with ulocation "u1" are neither counted nor added.
                                if (!object.optString("ulocation").equals("u1")) {


                                    // Counts entries ahead of the stored news_effid and clears the
                                    // local flag once that id is met.
                                    if (effectSource.isDrawerEnabled()) {
                                        String tag = object.optString("tag").toLowerCase(Locale.US);
                                        if (newsFreeOpt && !effectSource.isAdFree() && !tag.contains("free")) {
                                            AppUtils.logDebug("LazyAdapterGridAdvanced", jsonEffid + ", not free!");
                                        }

                                        news_count = countNewEffects(news_flag, page, news_count, news_effid, jsonEffid, old_count, ttl_newcorners_count.longValue(), count_lastModified.longValue(),
                                                "news_count", "news_effid", "count_lastModified", false);

                                        news_flag = keepNewsFlag(news_flag, news_effid, jsonEffid);
                                    }

                                    // Same counting against the premium keys; it writes into the
                                    // same news_count and news_flag as the drawer block.
                                    if (effectSource.shouldShowAds()
                                        && !effectSource.isEmptyStateActive()) {

                                        news_count = countNewEffects(news_flag, page, news_count, premium_effid, jsonEffid, premium_old_count, ttl_newcorners_count.longValue(), premium_count_lastModified.longValue(),
                                                "premium_count", "premium_effid", "premium_count_lastModified", true);

                                        news_flag = keepNewsFlag(news_flag, premium_effid, jsonEffid);
                                    }


                                    // The entry is re-read from the array; a null result is logged
                                    // and skipped, so the page may hold fewer items than entries.
                                    BaseEffect xmlEffect = effectSource.createItem(jsonArray.getJSONObject(i), false);
                                    if (xmlEffect != null) {
                                        try {
                                            listLazyAdapterObject.add(xmlEffect);
                                        }catch (OutOfMemoryError e){
                                            AppUtils.printStackTrace(e);
                                        }
                                    } else {
                                        AppUtils.logError("LazyAdapterGridAdvanced", "LazyAdapterObject was Null: Failed to construct LazyAdapterObject");
                                    }
                                }
                            }catch (OutOfMemoryError e){
                                AppUtils.printStackTrace(e);
                            }catch (NumberFormatException e) {
                                AppUtils.logError("LazyAdapterGridAdvanced", "Effid ERROR");
                                AppUtils.printStackTrace(e);
                            } catch (JSONException e) {
                                AppUtils.logError("LazyAdapterGridAdvanced", "JsonOBJECT ERROR");
                                AppUtils.printStackTrace(e);
                            }
                        }


                        // Only page 1 marks new corners, and the drawer keys take precedence over
                        // the premium keys when both modes apply.
                        if (effectSource.isDrawerEnabled() && page == 1 && !effectSource.isEmptyStateActive()) {
                            markNewItems(news_flag, 0, old_count, "news_count", 0L, listLazyAdapterObject, false);
                        } else if (effectSource.shouldShowAds() && page == 1 && !effectSource.isEmptyStateActive()) {
                            markNewItems(news_flag, 0, premium_old_count, "premium_count", 0L, listLazyAdapterObject, true);
                        }

                        // waits for the previous page to be added before adding this one
                        for (int i = 0; i < 5; i++) {
                            AppUtils.logDebug("GET XML", "waiting lock");
                            // Up to five rounds, each waiting at most about a second, for the
                            // previous page; if all pass, this page's items are dropped but
                            // gotXmlCallback still runs.
                            synchronized (lock) {
                                AppUtils.logDebug("GET XML", "last page " + loadedPage + " received page " + page);
                                // Appending only when this page directly follows loadedPage keeps
                                // pages in order even when threads finish out of order.
                                if (loadedPage == page - 1) {

                                    AppUtils.logDebug("LazyAdapterGridAdvanced", "bsize: " + listLazyAdapterObject.size());
                                    final List<BaseEffect> pageItems = listLazyAdapterObject;
                                    final Activity host = activity;
                                    // Runs on the UI thread. In the favorites list, ustyles_count
                                    // is raised to the adapter's count whenever that count is
                                    // larger, so it keeps the highest count seen.
                                    Runnable append = new Runnable() {
                                        @Override
                                        public void run() {
                                            for (int j = 0; j < pageItems.size(); j++) {
                                                items.add(pageItems.get(j));

                                                if (effectSource.isFavoritesList()) {
                                                    SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(host);
                                                    int ustyles_count = mPreferences.getInt("ustyles_count", 0);
                                                    if (ustyles_count < getCount()) {
                                                        AppUtils.logDebug("LazyAdapterGridAdvanced", "list.getCount: " + getCount());
                                                        mPreferences.edit().putInt("ustyles_count", getCount()).apply();
                                                    }
                                                }
                                            }
                                        }
                                    };
                                    // Runnables posted from worker threads run in posting order,
                                    // so pages appended under the lock reach items in page order.
                                    // Without a host, the append runs on this worker thread.
                                    if (host != null) {
                                        host.runOnUiThread(append);
                                    } else {
                                        append.run();
                                    }

                                    // Set before the UI thread has run append, so the next page
                                    // can post its own append right away, and it still runs after
                                    // this one.
                                    loadedPage = page;

                                    break;
                                } else if (page <= loadedPage) {
                                    AppUtils.logDebug("GET", "REPETIDO");
                                    break;
                                } else if (isEndReached()) {
                                    break;
                                } else {
                                    try {
                                        AppUtils.logDebug("GET XML", "sleep 1000");
                                        // Releases pageLock while waiting, so the download for the
                                        // previous page can take it and update loadedPage.
                                        lock.wait(1000);
                                    } catch (InterruptedException e) {
                                        AppUtils.printStackTrace(e);
                                    }
                                }
                            }
                        }

                        // Reached after a page was delivered, dropped as a duplicate, or given up
                        // on after the waits.
                        if (activity != null && gotXmlCallback != null)
                            activity.runOnUiThread(gotXmlCallback);

                    } catch (OutOfMemoryError e){
                        // Both failure paths report through the same no-data callback and skip
                        // gotXmlCallback.
                        if (activity != null && noXmlCallback != null)
                            activity.runOnUiThread(noXmlCallback);
                    } catch (Exception e) {
                        if (activity != null && noXmlCallback != null)
                            activity.runOnUiThread(noXmlCallback);
                    }
                }
            }

            return;


        }

        /**
         * On page 1 with no stored id, only the first counted entry acts; otherwise the flag stays
         * on until the entry with the stored id is met, which stops counting for the rest of the
         * page.
         */
        private boolean keepNewsFlag(boolean news_flag, int news_effid, int jsonEffid) {
            if (news_flag && page == 1 && !effectSource.isEmptyStateActive() && news_effid == -1) {

                news_flag = false;
            } else {
                if (news_effid == jsonEffid) {
                    news_flag = false;
                }
            }
            return news_flag;
        }

        /**
         * Runs only on page 1 with the flag on and no empty state, and returns the count so far
         * for the caller to carry.
         */
        private int countNewEffects(boolean news_flag, int page, int news_count, int news_effid, int jsonEffid, int old_count, long ttl_newcorners_count, long count_lastModified,
                                    String countKey1, String countKey2, String countKey3, boolean countPremium) {
            SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
            SharedPreferences.Editor mPrefsEditor = mPreferences.edit();

            if (news_flag && page == 1 && !effectSource.isEmptyStateActive()) {

                // With no stored id, this entry's id is saved as the reference, along with the
                // current count and time; with AppConfig.forceNewsCount that count is 3.
                if (news_effid == -1) {// first install

                    if (AppConfig.forceNewsCount){
                        news_count = 3;
                    }
                    if (mPrefsEditor != null) {
                        mPrefsEditor.putInt(countKey1, news_count);
                        mPrefsEditor.putInt(countKey2, jsonEffid);
                        mPrefsEditor.putLong(countKey3, System.currentTimeMillis());
                        mPrefsEditor.putBoolean("news_flag", false);
                        mPrefsEditor.apply();
                    }
                } else {
                    // Reaching the stored id fixes the count: with stored id 42 and entries 50,
                    // 47, 42, the count is 2 here and saveNewsPrefs decides whether to keep it.
                    if (news_effid == jsonEffid) {
                        saveNewsPrefs(news_count, old_count, ttl_newcorners_count, count_lastModified, mPrefsEditor, countPremium);
                    } else {
                        // Entries newer than the stored id add one each, up to 9.
                        if (news_count < 9) {//max 9 extra corner new counted
                            news_count++;
                        }
                    }
                }
            }
            return news_count;
        }

        /**
         * Called once per page-1 download; it reads the stored count after any reset and flags
         * that many leading items as new.
         */
        private boolean markNewItems(boolean news_flag, int news_count, int old_count, String prefKey, long count_lastModified,
                                     List<BaseEffect> listLazyAdapterObject, boolean countPremium) {
            SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
            SharedPreferences.Editor mPrefsEditor = mPreferences.edit();

            long ttl_newcorners_count = 0;

            // A flag still on means the stored id was not met on page 1. Passing count 0 with time
            // 0 and ttl 0 makes saveNewsPrefs take its expired branch, reset the id to -1 and
            // store count 0.
            if (news_flag) {
                saveNewsPrefs(news_count, old_count, ttl_newcorners_count, count_lastModified, mPrefsEditor, countPremium);
            }

            mPreferences = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());

            // SharedPreferences returns values already applied or committed by this process, so
            // the count just written by countNewEffects or saveNewsPrefs is read here.
            int howMany = mPreferences.getInt(prefKey, 0);

            AppUtils.logDebug("LazyAdapterGridAdvanced", "Preference " + prefKey + ": " + howMany);


            // The stored count must not exceed this page's item count; a larger value makes get
            // throw, and the catch in run turns that into noXmlCallback.
            for (int i = 0; i < howMany; i++) {
                BaseEffect lazyAdapterObjectAux2 = listLazyAdapterObject.get(i);
                lazyAdapterObjectAux2.setCornerNews(true);
                // Removing and reinserting the same object at index i leaves the list order
                // unchanged.
                listLazyAdapterObject.remove(i);
                listLazyAdapterObject.add(i, lazyAdapterObjectAux2);
            }

            mPrefsEditor.apply();
            return false;
        }
    }

	/**
	 * Holds the looked-up views of a row so rebinding avoids repeated findViewById calls; which
	 * fields are filled depends on layout and mode.
	 */
	private class ViewHolder {
		public TextView name;

        public ImageView image;
		
		public ImageView marketIcon;
		public ImageView newCorner;
        public ImageView favCorner;// fav

        public TextView description;

        public LinearLayout buttonCard;

        public ProgressWheel styleProgress;
        public FrameLayout failedCorner;
        public TextView author;



        /**
         * Filled only by bindFrames, otherwise null.
         */
        public ImageView frameRose;
        public ImageView frameGirl;
        public ImageView frameCity;
        public ImageView frameParrot;
        public ImageView frameOldcar;
        public ImageView frameFruit;
    }

	/**
	 * guarda las preferences para cuando tenemos new corners
	 */
	private void saveNewsPrefs(int news_count, int old_count, Long ttl_newcorners_count, Long count_lastModified, SharedPreferences.Editor mPrefsEditor, boolean news_free) {
		// Clears the stored news_flag and keeps the larger count with a new timestamp; when the
		// count did not grow, it resets the reference id only after the ttl expired.
		if (mPrefsEditor != null) {
			mPrefsEditor.putBoolean("news_flag", false);

			//– If current value counted is bigger than previous value counted then we show this numbers
			if (news_count > old_count) {
				// we replace the time stamp and count values
				AppUtils.logDebug("GET XML", "Agranda COUNT");

				// news_free selects the premium keys, so the regular and premium counters are
				// stored independently.
				if(news_free){
					mPrefsEditor.putLong("premium_count_lastModified", System.currentTimeMillis());
					mPrefsEditor.putInt("premium_count", news_count);
				}else{
					mPrefsEditor.putLong("count_lastModified", System.currentTimeMillis());
					mPrefsEditor.putInt("news_count", news_count);
				}
			} else {
				// – If the last time stamp saved plus the ttl is already past, the effid is reset
				if (count_lastModified + ttl_newcorners_count < System.currentTimeMillis()) {
					// Example: old count 3, new count 2, last change two hours ago with a one-hour
					// ttl, so the id becomes -1 and count 2 is stored with the current time.
					AppUtils.logDebug("LazyAdapterGridAdvanced", "Setea EN -1");
					if(news_free){
						mPrefsEditor.putInt("premium_effid", -1);
						mPrefsEditor.putLong("premium_count_lastModified", System.currentTimeMillis());// we replace the time stamp and count values
						mPrefsEditor.putInt("premium_count", news_count);
					}else{						
						mPrefsEditor.putInt("news_effid", -1);
						mPrefsEditor.putLong("count_lastModified", System.currentTimeMillis());// we replace the time stamp and count values
						mPrefsEditor.putInt("news_count", news_count);
					}
				} else {
					// elsewhere we do nothing
					AppUtils.logDebug("LazyAdapterGridAdvanced", "NO HACE NADAAAA");
				}

			}

			// commit writes synchronously on the calling worker thread, unlike the apply calls
			// elsewhere.
			mPrefsEditor.commit();
		}
		
		AppUtils.logDebug("GET XML", "news_count: " + news_count
				+ ", count_lastModified: " + count_lastModified);
	}

    /**
     * Holds the activity weakly so a listener kept by a recycled view does not pin the activity;
     * get may return null after it is collected.
     */
    private static class ThumbClickListener implements View.OnClickListener {

        private WeakReference<Activity> activityRef;
        private ImageView thumb;
        private String imageUrl;

        public ThumbClickListener(Activity activity, ImageView thumb, String imageUrl) {
            activityRef = new WeakReference<>(activity);
            this.thumb = thumb;
            this.imageUrl = imageUrl;
        }

        @Override
        public void onClick(View v) {
            AppUtils.logDebug("LazyAdapterGridAdvanced", "loading large thumb for " + imageUrl);
            // Like bindThumb, this replaces every "md" in the URL to build the large image URL.
            String urlImageLg = imageUrl.replace("md", "lg");
            GlideHelper.loadLargeThumb(activityRef.get(), imageUrl, urlImageLg, thumb, R.drawable.no_thumb, true);
        }
    }

    /**
     * While detached, downloads skip their callbacks, and getView must not run because it uses the
     * activity.
     */
    public void detachActivity() {
        activity = null;
    }

    /**
     * Rebinds to a new host so later downloads and getView use it.
     */
    public void attachActivity(Activity activity) {
        this.activity = activity;
    }

}
