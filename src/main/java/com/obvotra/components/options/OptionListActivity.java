/*
 * Base screen that shows selectable options in an auto-fit grid and returns the chosen one to the
 * caller as an activity result. A subclass supplies the data through setItems or addItem, loads
 * pages in updateList and loadMore, and binds extra views per item. When the last cell is drawn
 * the adapter asks for the next page. Search from the action bar stores an encoded query and
 * reloads, and closing or clearing the search reloads the full list. Once the grid is laid out,
 * leftover width is split between a left inset and the column spacing so the columns sit centered.
 */
package com.obvotra.components.options;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.obvotra.components.R;
import com.obvotra.components.activities.TrackedActivity;
import com.obvotra.components.effects.MediaItem;
import com.obvotra.components.images.GlideHelper;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;
import com.obvotra.components.views.ProgressWheel;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;

/**
 * Show a list with options to the user, every time the user scroll the end of the list
 * another page of items is loaded
 */

public abstract class OptionListActivity extends TrackedActivity {

    /**
     * Parallel arrays: the entry at one index in each describes the same item, and names drives
     * the count.
     */
    private String[] itemNames;
    private String[] itemIds;
    private String[] itemUrls;
    private String[] itemImages;
    private boolean[] itemLocks;

    protected String searchQuery;

    protected String selectedId;

    /**
     * Set up in onCreateOptionsMenu and still null before the menu exists.
     */
    protected MenuItem searchMenuItem, unlockMenuItem;

    /**
     * True while a search result is shown, so clearing or collapsing the search knows to reload
     * the full list.
     */
    protected boolean searching = false;
    /**
     * Saved before pause and configuration changes, then reapplied with setSelection after layout.
     */
    private int firstVisiblePosition;
    private String listTitle;

    protected int loadingImageRes;
    protected int noThumbRes;
    private int itemLayout;

    private int imagePadding;
    private int optionListLayout;
    private int thumbWidth;
    private int thumbHeight;

    /**
     * 0 means "use thumbWidth"; onCreate fills it in that way, and computeLeftPadding divides by
     * it.
     */
    private int columnWidth;
    private GridView gridView;
    private OptionAdapter adapter;
    private SearchView searchView;

    private SearchView.SearchAutoComplete searchAutoComplete;

    public OptionListActivity() {
        itemNames = new String[0];
        itemIds = new String[0];
        itemUrls = new String[0];
        itemImages = new String[0];
        itemLocks = new boolean[0];
        listTitle = "";

        loadingImageRes = R.drawable.no_thumb2;
        noThumbRes = R.drawable.no_thumb;
        itemLayout = R.layout.name_image_object;
        optionListLayout = R.layout.option_list;
        imagePadding = 0;

        // Raw pixels by default; only setThumbSize converts its arguments from dp.
        thumbWidth = 130;
        thumbHeight = 130;

        columnWidth = 0;
    }

    public abstract void bindViewHolder(OptionAdapter.ViewHolder holder, MediaItem item);
    protected abstract void onViewHolderCreated(OptionAdapter.ViewHolder holder);

    public abstract String getListType();

    public abstract void loadMore();
    public abstract void updateList();

    protected abstract void onItemSelected(MediaItem selection);
    /**
     * Called just before the result is set, so extras the subclass adds to data are returned to
     * the caller.
     */
    protected abstract void onItemResult(MediaItem selection, int position, Intent data);

    public abstract boolean hasFullAccess();

    public abstract boolean isSearchEnabled();

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options_search, menu);

        searchMenuItem = menu.findItem(R.id.option_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);

        unlockMenuItem = menu.findItem(R.id.unlock_icon_options);

        // The unlock action is shown only to users without full access.
        if(!hasFullAccess()){
            unlockMenuItem.setVisible(true);
        }

        if (isSearchEnabled()) {
            searchAutoComplete = (SearchView.SearchAutoComplete)
                searchView.findViewById(R.id.search_src_text);
            ImageView searchButtonView = (ImageView)
                searchView.findViewById(R.id.search_button);
            View searchplate = searchView.findViewById(R.id.search_plate);
            searchAutoComplete.setHint("");
            // The getColor overload that takes a theme exists only from API 23; older devices use
            // the deprecated single-argument form.
            if(AppConfig.sdkVersion >= Build.VERSION_CODES.M){
                searchAutoComplete.setTextColor(getResources().getColor(R.color.search_text_color, null));
                searchAutoComplete.setHintTextColor(getResources().getColor(R.color.search_hint_text_color, null));
            }else{
                searchAutoComplete.setTextColor(getResources().getColor(R.color.search_text_color));
                searchAutoComplete.setHintTextColor(getResources().getColor(R.color.search_hint_text_color));
            }

            // Runs only when search is enabled, so every search listener is attached here.
            setupSearchView(searchView, searchButtonView, searchAutoComplete, searchplate, searchMenuItem);

            // Search support
            SearchManager mSearchManager = (SearchManager)
                    getSystemService(Context.SEARCH_SERVICE);
            // Binds the view to this activity's searchable configuration from the manifest.
            searchView.setSearchableInfo(mSearchManager.getSearchableInfo(
                    getComponentName()));
        } else {
            searchMenuItem.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    protected void setupSearchView(SearchView searchView,
                                   ImageView searchButtonView,
                                   SearchView.SearchAutoComplete searchAutoComplete,
                                   View searchplate,
                                   MenuItem menuSearch) {
        searchButtonView.setImageResource(R.drawable.drawer_menu_search);
        searchplate.setBackgroundResource(R.drawable.texfield_searchview_holo_light);

        //Fix cursor issue on search view
        try {
            @SuppressWarnings("rawtypes")
            Class mTextViewClass = (TextView.class);
            @SuppressWarnings("rawtypes")
            Field mCursorDrawableRes = mTextViewClass.getDeclaredField(
                    "mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(searchAutoComplete, 0);
        } catch (Exception e) {
            AppUtils.logDebug("OptionList", "Cursor not available");
        }

        // The listener holds this activity weakly, so the menu item does not keep it alive.
        MenuItemCompat.setOnActionExpandListener(menuSearch, new ActionExpandListener(this));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return submitQuery(query, searchAutoComplete);
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Clearing the text while a search is shown drops the search and reloads the full
                // list; any other change is left to the default handling.
                if (searching && query.equals("")) {
                    searching = false;
                    refreshAdapter();
                    updateList();

                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Marks a search as active, stores the query URL-encoded in searchQuery for the subclass,
     * hides the keyboard and reloads. An empty query returns false before the reload, but
     * searching has already been set to true.
     */
    public boolean submitQuery(String query, SearchView.SearchAutoComplete searchAutoComplete){
        try {
            searching = true;

            if (!query.equals("")) {
                // Nothing in this class reads searchQuery, so subclasses build their search
                // requests from this encoded form.
                searchQuery = URLEncoder.encode(query, "utf-8");
            } else {
                return false;
            }

            // hide keyboard after search
            InputMethodManager m = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            if (m != null) {
                m.hideSoftInputFromWindow(findViewById(android.R.id.content)
                        .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            if(searchAutoComplete != null) {
                searchAutoComplete.clearFocus();
            }
        } catch (UnsupportedEncodingException e) {
            AppUtils.printStackTrace(e);
        }

        // Reattaches the adapter, then asks the subclass to load the matching items.
        refreshAdapter();
        updateList();

        return true;
    }

    /**
     * Static, with a weak reference, so a listener held by the menu item does not pin the
     * activity.
     */
    public static class ActionExpandListener implements MenuItemCompat.OnActionExpandListener {
        WeakReference<OptionListActivity> activityRef = null;

        public ActionExpandListener(OptionListActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public boolean onMenuItemActionExpand(MenuItem arg0) {
            // Returning true lets the search view expand.
            return true;
        }

        @Override
        public boolean onMenuItemActionCollapse(MenuItem arg0) {
            OptionListActivity ol = activityRef.get();
            // Collapsing only reloads when a search was shown; otherwise the list is left alone.
            if (ol.searching) {
                ol.searching = false;
                ol.refreshAdapter();
                ol.updateList();
            }
            return true;
        }
    }

    /**
     * Set the loading resource for the image
     *
     * @param resource New resource id
     */
    public void setThumbResource(int resource) {
        loadingImageRes = resource;
    }

    /**
     * Sets thumb image size in option list
     *
     * @param w New thumb image width
     * @param h New thumb image height
     */
    protected void setThumbSize(int w, int h) {
        // A width of -1 is kept as is for both sides and the given height is ignored; any other
        // size is treated as dp, so 130 becomes 260 px on a 2x screen.
        if (w != -1) {
            thumbWidth = AppUtils.dpToPx(this, w);
            thumbHeight = AppUtils.dpToPx(this, h);
        } else {
            thumbWidth = w;
            thumbHeight = w;
        }
    }

    /**
     * Sets the items to be displayed to the user
     *
     * @param title List title
     * @param i List item ids
     * @param n List item names
     * @param url List item image URLs
     * @param lock List item locked values
     */
    protected void setItems(String title, String[] i, String[] n, String[] url,
                            boolean[] lock) {
        // The arrays are stored as given and a new adapter is built from them. Call this before
        // onCreate so the grid gets the adapter there; otherwise it is attached only by
        // refreshAdapter.
        listTitle = title;
        itemIds = i;
        itemNames = n;
        itemUrls = url;
        itemLocks = lock;

        adapter = new OptionAdapter(this, itemNames, itemUrls, itemIds, itemLocks);
    }

    /**
     * Adds one item to the adapter for display
     * @param name Item name
     * @param image Item image URL
     * @param id Item ID
     * @param locked Item lock value
     */
    protected void addItem(final String name, final String image, final String id, final boolean locked) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.addItem(name, image, id, locked);
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;
        // Handle item selection
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.unlock_icon_options) {
            // The unlock action reuses the locked-item path with a null selection, so
            // onItemSelected must accept null.
            onItemSelected(null);
        } else {
            returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }

    /**
     * Sets the layout and starts the options list
     *
     * @param savedInstanceState The saved instance state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.logDebug("OptionList", "optionListLayout: " + optionListLayout);

        // The layout field must be chosen before super.onCreate returns here.
        setContentView(optionListLayout);

        AppUtils.setActionBarTitle(this, listTitle, 0);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Nothing in this class changes columnWidth, so columns follow the thumb width that was
        // set before onCreate.
        if (columnWidth == 0) {
            columnWidth = thumbWidth;
        }

        selectedId = getIntent().getStringExtra("selected_id");
        // "None" stands for "nothing selected" when the caller passed no id.
        if (selectedId == null) {
            selectedId = "None";
        }

        gridView = (GridView) findViewById(R.id.gridview_optl);
        gridView.setColumnWidth(columnWidth);
        // AUTO_FIT with NO_STRETCH lets the column count follow the screen width while leaving the
        // extra width to computeLeftPadding.
        gridView.setNumColumns(GridView.AUTO_FIT);
        gridView.setStretchMode(GridView.NO_STRETCH);

        setListLeftPadding(R.id.gridview_optl);

        if (adapter != null) {
            gridView.setAdapter(adapter);
        }

        gridView.setSelection(firstVisiblePosition);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                final MediaItem selection = (MediaItem) adapter.getItem(position);
                // Locked items without full access go to the subclass, for example to offer a
                // purchase, and the screen stays open.
                if (selection.locked && !hasFullAccess()) {
                    onItemSelected(selection);
                } else {
                    AppUtils.logDebug("listoption", "selected " + selection.id + " "
                        + selection.name + " warning " + selection.featured);

                    Intent data = new Intent();
                    data.putExtra("selected_id", selection.id);
                    data.putExtra("selected_name", selection.name);

                    // The subclass may add extras before the intent is set as the OK result and
                    // the screen closes.
                    onItemResult(selection, position, data);
                    OptionListActivity.this.setResult(RESULT_OK, data);
                    OptionListActivity.this.finish();
                }
            }
        });

        // The first page is requested only after the grid and its click listener exist.
        updateList();
    }

    /**
     * Change the layout to show the items when the configuration changes
     *
     * @param newConfig Changed configuration
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        AppUtils.logDebug("onConfigurationChanged", "OptionList");
        // Read before super so the scroll position from the old layout is kept.
        firstVisiblePosition = gridView.getFirstVisiblePosition();
        AppUtils.logDebug("OptionList", "fvp: " + firstVisiblePosition);
        super.onConfigurationChanged(newConfig);

        Runnable setNewLeftPadding = new Runnable() {
            @Override
            public void run() {
                AppUtils.logDebug("OptionList", "fvp: " + firstVisiblePosition);
                AppUtils.logDebug("OptionList", "Column: " + columnWidth);

                gridView.setColumnWidth(columnWidth);
                setListLeftPadding(R.id.gridview_optl);
            }
        };

        // Posted so the width is recomputed after the view has been relaid out for the new
        // configuration.
        gridView.post(setNewLeftPadding);
    }

    /**
     * Save the position of the list before pause
     */
    @Override
    protected void onPause() {
        // Stored so the next padding pass, or onCreate of this same instance, can scroll back.
        firstVisiblePosition = gridView.getFirstVisiblePosition();
        super.onPause();
    }

    /**
     * Set left padding for the list depending in screen size and number of columns
     *
     * @param view_resource view resource to be got
     */
    @SuppressWarnings("deprecation")
    protected void setListLeftPadding(final int view_resource) {

        AppUtils.logDebug("OptionList", "setListLeftPadding");
        final View myView = findViewById(view_resource);

        // The padding needs the measured width, so it is computed in the next global layout pass
        // rather than right away.
        ViewTreeObserver vto = myView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressLint("NewApi")
            public void onGlobalLayout() {
                if (this != null) {
                    AppUtils.logDebug("setListLeftPadding", "ENTRO GET ACTIVITY ALIVE");
                    // The padding computation also sets the grid spacing and restores the scroll
                    // position.
                    int lrp = computeLeftPadding(view_resource);
                    AppUtils.logDebug("setListLeftPadding", "lrp:" + lrp);
                    gridView.setPadding(lrp, 0, 0, 0);
                }

                AppUtils.logDebug("OptionList", "entering onGlobalLayout!!");

                // The listener removes itself after one run, so each call of setListLeftPadding
                // gives one padding pass. removeOnGlobalLayoutListener exists from API 16; older
                // versions use the deprecated name.
                if (AppConfig.sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
                    ViewTreeObserver obs = vto;
                    // An observer that is no longer alive throws when used, so the view's current
                    // observer is fetched instead.
                    if (obs.isAlive()) {
                        obs.removeGlobalOnLayoutListener(this);
                    } else {
                        myView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                } else {
                    ViewTreeObserver obs = vto;
                    if (obs.isAlive()) {
                        obs.removeOnGlobalLayoutListener(this);
                    } else {
                        myView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            }
        });
    }

    /**
     * Compute the list left padding
     *
     * @param view_resource view resource to be got
     *
     * @return Left padding for the list
     */
    protected int computeLeftPadding(int view_resource) {
        AppUtils.logDebug("OptionList", "leftRealPadding");
        int left_real_padding = 0;
        int padding = 0;
        View res = findViewById(view_resource);
        int dw = res.getWidth();
        AppUtils.logDebug("setListLeftPadding", "dw: " + dw);

        int thumbCount = dw / columnWidth;
        int overSpace = (dw % columnWidth);

        // With one column or none there are no gaps, so half the spare width becomes the inset and
        // the loop is skipped; for width 400 and column 300 the inset is 50.
        if (thumbCount <= 1) {
            left_real_padding = overSpace / 2;
            padding = 0;
        } else {
            padding = overSpace / (thumbCount - 1);
            left_real_padding = (overSpace % (thumbCount - 1)) / 2;
        }
        boolean oneForOne = true;
        // For an even count the inset grows by one extra on every other step. Width 1000 and
        // column 240 give 4 columns, 40 spare, gap 13 and inset 0, which end at 8 and 8 after five
        // steps.
        while (padding > left_real_padding) {
            padding--;
            // dw / columnWidth is the same as thumbCount, so each step adds (thumbCount - 1) / 2,
            // which is 0 for two columns.
            left_real_padding += ((dw / columnWidth) - 1) / 2;
            if ((thumbCount%2 == 0) && oneForOne){
                left_real_padding++;
                oneForOne = false;
            } else {
                oneForOne = true;
            }
        }

        AppUtils.logDebug("padding", "left_padding: " + left_real_padding + " dw: " + dw + " padding: " + padding);

        gridView.setHorizontalSpacing(padding);
        gridView.setVerticalSpacing(padding/2);
        gridView.setSelection(firstVisiblePosition);
        gridView.invalidate();

        return left_real_padding;
    }

    /**
     * Reattaching the same adapter makes the grid redraw from its current items; before onCreate
     * has created the grid this does nothing.
     */
    public void refreshAdapter() {
        if (gridView != null) {
            gridView.setAdapter(adapter);
        }
    }

    /**
     * Data adapter for the GridView
     */
    public class OptionAdapter extends com.obvotra.components.options.OptionAdapter.ItemsAdapter {
        private List<MediaItem> items;
        private LayoutInflater inflater;

        /**
         * names sets the count, so the other arrays must be at least as long or the loop throws.
         */
        public OptionAdapter(Context context, String[] names, String[] images,
                             String[] ids, boolean[] lockeds) {
            inflater = LayoutInflater.from(context);
            items = new LinkedList<>();
            for (int i = 0; i < names.length; i++) {
                items.add(new MediaItem(names[i], images[i], ids[i], lockeds[i]));
            }
        }

        public void addItem(String name, String image, String id, boolean locked) {
            items.add(new MediaItem(name, image, id, locked));
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        /**
         * Positions double as ids, so ids are not stable when items change.
         */
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("NewApi")
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // Drawing the last cell triggers loadMore; this can happen again each time that cell
            // is redrawn, so loadMore must cope with repeated calls.
            if (position >= getCount()-1) {
                loadMore();
            }
            MediaItem selected = items.get(position);
            // New cells are built and tagged with a holder once; recycled cells reuse the holder
            // from their tag.
            if (convertView == null) {
                convertView = inflater.inflate(itemLayout, null);

                // Each cell is exactly one column wide, and the image is 5 px smaller than the
                // thumb on each axis and centered.
                LinearLayout.LayoutParams p_parent = new LinearLayout.LayoutParams(
                        columnWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
                convertView.findViewById(R.id.frame_parent).setLayoutParams(p_parent);

                FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
                        thumbWidth - 5, thumbHeight - 5);
                p.gravity = Gravity.CENTER;

                holder = new ViewHolder();
                holder.thumbImage = (ImageView) convertView.findViewById(R.id.image);
                holder.thumbImage.setLayoutParams(p);

                holder.textFrame = (RelativeLayout) convertView.findViewById(R.id.text_frame);

                holder.titleText = (TextView) convertView.findViewById(R.id.text);

                holder.progressWheel = (ProgressWheel) convertView.findViewById(R.id.progress_video);

                holder.warningImage = (ImageView) convertView.findViewById(R.id.warning);

                holder.lockImage = (ImageView) convertView.findViewById(R.id.lock);

                // Only the animation list shows the play icon and a video view, with no controls
                // and no click or focus, so taps reach the grid's item listener.
                if (getListType().equals("OptionListAnimation")) {

                    holder.playImage = (ImageView) convertView.findViewById(R.id.play);
                    holder.playImage.setVisibility(View.VISIBLE);

                    holder.videoView = (VideoView) convertView.findViewById(R.id.video_view);
                    holder.videoView.setLayoutParams(p);
                    holder.videoView.setVisibility(View.VISIBLE);

                    holder.videoView.setMediaController(null);
                    holder.videoView.setClickable(false);
                    holder.videoView.setFocusable(false);
                    holder.videoView.setFocusableInTouchMode(false);
                }

                // Called after the common views are found but before the holder is stored, so the
                // subclass can add its own views.
                onViewHolderCreated(holder);

                if (imagePadding != 0) {
                    holder.thumbImage.setPadding(imagePadding, imagePadding,
                        imagePadding, imagePadding);
                }

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // lock
            if (selected.locked && !hasFullAccess()) {
                holder.lockImage.setVisibility(View.VISIBLE);
            } else {
                holder.lockImage.setVisibility(View.INVISIBLE);
            }

            // warning
            if (holder.warningImage != null) {
                if (selected.featured) {
                    holder.warningImage.setVisibility(View.VISIBLE);
                } else {
                    holder.warningImage.setVisibility(View.GONE);
                }
            }

            holder.titleText.setText(selected.name);
            // Audio and area lists load no thumbnail; "None" as the image URL loads the no-thumb
            // placeholder instead.
            if (!getListType().equals("OptionListAudio") && !getListType().equals("OptionListAreas")) {
                if (selected.image.equals("None")) {
                    GlideHelper.loadResourceThumb(OptionListActivity.this,
                        noThumbRes, holder.thumbImage);
                } else {
                    GlideHelper.loadCroppedThumbForActivity(OptionListActivity.this,
                            selected.image, holder.thumbImage, loadingImageRes);
                }
            }

            // Runs last, so the subclass can override anything set above.
            bindViewHolder(holder, selected);
            return convertView;
        }
    }
}
