/*
 * Backs a list of community creation cards by holding an ordered list of creation ids, while the
 * creation and user objects themselves live in the static caches on CommunityUtils. Pages are
 * fetched on a background thread by loadPageTask under a private lock: fetchCreationIds downloads
 * one page, skips blocked owners, merges the results into the caches and returns only ids not yet
 * listed, and each id is then posted to the UI thread and appended. getView requests the next page
 * whenever the last row is bound, looks each id up in the creation cache and wires the card's
 * buttons, then hands the shared parts of the card to the static bindCreation. release() nulls the
 * activity, list and inflater, and the background task and callbacks check these before use.
 */
package com.obvotra.components.community;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvotra.components.R;
import com.obvotra.components.dialogs.AlertDialogs;
import com.obvotra.components.dialogs.RefilterDialog;
import com.obvotra.components.images.GlideHelper;
import com.obvotra.components.network.InternetUtils;
import com.obvotra.components.utils.AnalyticsUtils;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppIconResolver;
import com.obvotra.components.utils.AppUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/**
 * Adapter for the creation grids
 */
public class CreationListAdapter extends BaseAdapter {
	/** LOGTAG **/
	private static final String LOGTAG = "TabExploreAdapter";

	/**
	 * Serializes whole runs of loadPageTask. loadNextPage is synchronized on the adapter, but it
	 * only starts a thread, so overlapping page loads are ordered by this lock instead.
	 */
	private final Object lock = new Object();

	/**
	 * Used to save the creations for each page
	 */
	private List<Integer> creationIds;

	/**
	 * Used to inflate the creation view
	 */
	private  LayoutInflater inflater;

	/**
	 * Parent activity
	 */
	private Activity activity;

	/**
	 * Callback run after each creation is added
	 */
	private Runnable completionCallback = null;

	/**
	 * Message for no items
	 */
	private Runnable emptyAdapter = null;

	/**
	 * Message for error loading items
	 */
	private Runnable errorAdapter = null;

	/**
	 * URL for know the creations
	 */
	private String url;

	/**
	 * Dialog for refiltering a creation
	 */
	private RefilterDialog dialog;

	/**
	 * Mode for creation list, explore, follow, profile
	 */
	public  enum Mode{
		/**
		 * The mode decides the fetch's ttl and force flag, whether the follow button can appear,
		 * and whether refilter is allowed regardless of the creation's allowRefilter flag.
		 */
		mode_explore,
		mode_follow,
		mode_profile,
		mode_my_profile
	}

	/**
	 * Mode for creation list, explore, follow, profile
	 */
	private Mode mode = Mode.mode_explore;

	/**
	 * View for progress bar while the images are loading
	 */
	private View waitProgress;

	/**
	 * Current page shown in grid
	 */
	private int currentPage = 1;

	/**
	 * Flag to indicate if has more pages
	 */
	private boolean hasMore = true;

	/**
	 * Flag to control the loading of the first page
	 */
	private boolean loadingFirstPage = false;

	/**
	 * Flag for force to load new items
	 */
	private boolean refresh = false;

	/**
	 * Handler for like and unlike images
	 */
	private Handler likeHandler;

	/**
	 * Callback for profile
	 */
	private CommunityAuth.ProfileListener profileCallback;

	/**
	 * Flag set when creations of a blocked user were skipped
	 */
	private boolean blockAnyUser;

    /**
     * With a null activity nothing is set up and creationIds stays null, so the adapter reports
     * zero rows. Construction does not fetch; a caller must start the first load through
     * loadNextPage, startLoading or reload.
     */
    public CreationListAdapter(Activity activity, CommunityAuth.ProfileListener profileCallback, String call, Runnable empty,
                               Runnable error, Mode mode, View wait_progress, Handler like_handler, boolean refresh){
        if (activity != null) {
            this.activity = activity;
            this.inflater = LayoutInflater.from(activity);

            creationIds = new LinkedList<>();
            this.emptyAdapter = empty;
            this.errorAdapter = error;
            this.url = call;

            // While this is true, addCreationOnUi discards ids; loadPageTask clears it just before
            // posting the ids of an accepted page 1.
            loadingFirstPage = true;

            this.refresh = refresh;
            this.mode = mode;
            this.waitProgress = wait_progress;
            this.likeHandler = like_handler;

            this.profileCallback = profileCallback;
            // Done before any page is fetched, because fetchCreationIds drops creations whose
            // owner is in CommunityUtils.blockedUserIds.
            CommunityUtils.loadBlockedUsers(activity);

            // The spinner stays until getView binds a row, or until the error or empty callback
            // path hides it.
            if (wait_progress != null)
                wait_progress.setVisibility(View.VISIBLE);
        }
	}


    /**
     * Replaces only the activity; the list, inflater and url cleared by release() are not
     * restored.
     */
    public void setActivity(Activity activity){
        this.activity = activity;
    }


	@Override
	public int getCount() {
		// Zero both after release() and when the constructor received no activity.
		return creationIds !=null ? creationIds.size():0;
	}

	@Override
	public Object getItem(int i) {
		// Returns the boxed creation id, not the creation object; use the creation cache to get
		// the object.
		return getCreationId(i);
	}

	/**
	 * Obtain the id for one selected thumbnail
	 * @param position
	 * @return Id for one thumbnail
	 */
	public Integer getCreationId(int position) {
		// Requires 0 <= position < getCount() and an adapter that has not been released.
		return creationIds.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position is returned, so an item's id shifts when earlier rows are removed.
		return position;
	}

	/**
	 * Method for binding all the data on the separated views
	 * @param activity This is the activity for show contextual views
	 * @param creation This is the item data with all the info about the post
	 * @param mode_my_profile This indicate if the look is for all the users o for the profile of the owner
	 * @param refilter_back View where it show the previous item
	 * @param refilter_original_thumb Image thumb for the view above
	 * @param refilter_array This is the array of refilters
	 * @param refilter_array_thumbs Image thumbs for the above array
	 * @param refilter_number View where put the numbers of child items
	 * @param button_like Button for like this post
	 * @param likes_number Numbers of likes
	 * @param likes_people Text view for show the people that have like the post
	 * @param likes_layout View that opens the list of likes
	 * @param app_icon Icons of the app who the post was made
	 * @param created_with Text for write the app is made or to show
	 * @param hash_search Search button to do with the hashtag
	 * @param comments_layout Layout where is the comments
	 * @param comments_run Runs when the comments are clicked
     */
	public static  void bindCreation(final Activity activity, final CommunityAuth.CommunityItemParser creation, final boolean mode_my_profile,
							 View refilter_back, ImageView refilter_original_thumb, View refilter_array, LinearLayout refilter_array_thumbs,
							 TextView refilter_number, Button button_like, final TextView likes_number, TextView likes_people, View likes_layout,
							 ImageView app_icon, TextView created_with, Button hash_search, LinearLayout comments_layout, final Runnable comments_run)
	{
		// A null creation leaves every view untouched.
		if (creation != null)
		{
			// The owner comes from the user cache; when it is missing the title and comment lines
			// below are not built.
			final CommunityAuth.User selected_user = CommunityUtils.cachedUserOf(creation);

			// A null refilter_back skips the parent-link section entirely.
			if (refilter_back != null) {
				// A positive parentId marks this creation as a refilter of another one, so a link
				// back to the parent is shown.
				if (creation.parentId > 0) {
					refilter_back.setVisibility(View.VISIBLE);
					refilter_back.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (activity != null)
							{
								AppUtils.logDebug(LOGTAG, "image: " + creation.originalURL);

								AnalyticsUtils.sendEvent(activity, "community", "view", Integer.toString(creation.parentId));

								Intent i = new Intent(activity, CreationImageActivity.class);
								i.putExtra("creation_id", creation.parentId);
								i.putExtra("mode_my_profile", mode_my_profile);

								// Uses request code 109, the same as the image and view-original
								// clicks in getView, so the caller's result handling covers all
								// three.
								activity.startActivityForResult(i, 109);
							}
						}
					});

					// An empty url or the literal "None" counts as no thumbnail and shows the
					// no_thumb drawable.
					if (refilter_original_thumb != null && creation.images != null && creation.images.originalThumb != null) {
						if (creation.images.originalThumb.url != null && !creation.images.originalThumb.url.equals("") && !creation.images.originalThumb.url.equals("None"))
							GlideHelper.loadUrlWithPlaceholder(activity, creation.images.originalThumb.url, refilter_original_thumb, R.drawable.no_thumb);
						else
							GlideHelper.loadResourceThumb(activity, R.drawable.no_thumb, refilter_original_thumb);
					}
				}
				else
					refilter_back.setVisibility(View.GONE);
			}

			if (refilter_array != null) {
				// The activity is needed to create the thumbnail ImageViews; both a positive
				// refilterCount and a non-empty refilters list are required, and creation.images
				// is read without a null check here.
				if (activity != null && creation.refilterCount > 0 && creation.images.refilters.size() > 0) {
					refilter_array.setVisibility(View.VISIBLE);
					refilter_array_thumbs.setVisibility(View.VISIBLE);

					if (refilter_number != null) refilter_number.setText(Integer.toString(creation.refilterCount));

					refilter_array.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (activity != null) {
								Intent i = new Intent(activity, ExploreActivity.class);
								// Opens the explore screen on the listing of this creation's
								// refilters, using the server address from CommunityUtils.
								i.putExtra("url", CommunityUtils.creationRefiltersUrl(CommunityUtils.serverUrl(activity), creation.id));
								i.putExtra("title", activity.getString(R.string.creation_refilters));
								activity.startActivity(i);
							}
						}
					});

					// Rows are recycled, so thumbnails added for a previous creation are removed
					// before this creation's are added.
					refilter_array_thumbs.removeAllViews();

					for (CommunityAuth.Refilters.RefilterItem elem : creation.images.refilters)
					{
						ImageView iv = new ImageView(activity);
						// Each refilter thumbnail is a 20dp square with a 3dp left margin,
						// converted to pixels for the current screen.
						LinearLayout.LayoutParams ll_params = new LinearLayout.LayoutParams(AppUtils.dpToPx(activity, 20), AppUtils.dpToPx(activity, 20));
						ll_params.setMargins(AppUtils.dpToPx(activity, 3),0,0,0);
						iv.setLayoutParams(ll_params);

						if (elem != null && elem.url != null && !elem.url.equals("") && !elem.url.equals("None")) {
							GlideHelper.loadUrlWithPlaceholder(activity, elem.url, iv, R.drawable.no_thumb);
						}
						else {
							GlideHelper.loadResourceThumb(activity, R.drawable.no_thumb, iv);
						}

						refilter_array_thumbs.addView(iv);
					}
				}
				else
				{
					refilter_array.setVisibility(View.GONE);
					refilter_array_thumbs.setVisibility(View.GONE);
				}
			}

			// The filled drawable marks a creation the user has already liked.
			if (button_like != null) {
				if (creation.hasLiked)
					button_like.setBackgroundResource(R.drawable.like_fill);
				else
					button_like.setBackgroundResource(R.drawable.btn_like);
			}

			if (likes_number != null) {
				likes_number.setText(Integer.toString(creation.likes));
			}

			if (likes_people != null && likes_layout != null)
			{
				likes_people.setMovementMethod(LinkMovementMethod.getInstance());
				likes_people.setHighlightColor(Color.TRANSPARENT);

				// The like count picks the layout: 0 hides both views, 1 to 5 lists the likers
				// inline as linked text, and more than 5 shows a frame that opens
				// ListLikesActivity; for example 7 likes shows the frame.
				if (creation.likes == 0)
				{
					likes_layout.setVisibility(View.GONE);
					likes_people.setVisibility(View.GONE);
				}
				else if (creation.likes <= 5)
				{
					CharSequence chain = CommunityUtils.buildLikesText(activity, creation);

					likes_layout.setVisibility(View.GONE);
					likes_people.setVisibility(View.VISIBLE);
					likes_people.setText(chain);
				}else{
					likes_layout.setVisibility(View.VISIBLE);
					likes_layout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (activity != null)
							{
								Intent intent = new Intent(activity, ListLikesActivity.class);
								intent.putExtra("creation_id", creation.id);
								intent.putExtra("profile_server", creation.user.serverUrl);
								activity.startActivity(intent);
							}
						}
					});
					likes_people.setVisibility(View.GONE);
				}
			}

			// Stays 0 when no icon is known or the lookup throws, for example when creation.app is
			// null and toLowerCase fails; 0 hides the icon below.
			int icon = 0;

			try {
				icon = AppIconResolver.getIcon(creation.app.toLowerCase());
			} catch (Exception e1) {
				AppUtils.printStackTrace(e1);
			}

			if (app_icon != null) {
				if (icon > 0) {
					GlideHelper.loadResourceThumb(activity, icon, app_icon);
					app_icon.setVisibility(View.VISIBLE);
				}
				else {
					app_icon.setVisibility(View.GONE);
				}

				// The icon is also hidden when there is no hashtag and the creation's app is the
				// running one, judged by the package name "io.zentevan." plus the app name.
				if ( ( creation.hashtag == null || creation.hashtag.equals("") ) && ( activity == null || activity.getPackageName().equals("io.zentevan." + creation.app) ) ) app_icon.setVisibility(View.GONE);
			}

			// Tapping with no hashtag does nothing; otherwise whitespace is stripped, so a hashtag
			// "my tag" searches "mytag" and titles the screen "#mytag".
			hash_search.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if  (creation.hashtag == null || Objects.equals(creation.hashtag, "") || activity == null) return;

					String tag = creation.hashtag.replaceAll("\\s+","");

					Intent i = new Intent(activity, ExploreActivity.class);
					i.putExtra("url", CommunityUtils.searchCreationsUrl(CommunityUtils.serverUrl(activity), tag));
					i.putExtra("title", "#" + tag);
					activity.startActivity(i);
				}
			});

			AppUtils.logDebug(LOGTAG, "setCreatedWith efiid: " + creation.effectId);

			// hash_search is passed along as well, so setCreatedWith can change the search button
			// together with the text.
			if (created_with != null)
				CommunityUtils.setCreatedWith(activity, created_with, hash_search, creation.hashtag, creation.app, creation.effectId);

			if (comments_layout != null) {
				// Recycled rows may still hold the previous creation's comment views.
				comments_layout.removeAllViews();

				// Both listeners run the same comments_run: one for links inside the comment text,
				// one for the show-comments button.
				CommunityAuth.TextLinkListener commentsHyper_ocl = new CommunityAuth.TextLinkListener() {
					@Override
					public void onLinkClick(String text) {
						if (comments_run != null) comments_run.run();
					}
				};

				View.OnClickListener comments_ocl = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (comments_run != null) comments_run.run();
					}
				};

				// The title is rendered as the first line in the style of a comment, under the
				// owner's username, and needs the owner from the cache.
				if (activity != null && selected_user != null) {
					TextView title_tv = CommunityUtils.buildCommentView(activity, creation.title, selected_user.username, selected_user.id, commentsHyper_ocl, Color.TRANSPARENT);
					title_tv.setBackgroundResource(R.drawable.button_selector_grid);
					comments_layout.addView(title_tv);

					FrameLayout margin = new FrameLayout(activity);
					FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
					// A spacer with a 5px top and bottom margin separates the title from the
					// comments.
					lp.setMargins(0, 5, 0, 5);
					margin.setLayoutParams(lp);
					comments_layout.addView(margin);

					// With 5 or more comments the show-comments button comes before the comment
					// lines; at most five are shown, so 8 comments give the button plus the first
					// 5.
					if (creation.comments.size() >= 5)
						addShowCommentsButton(activity, comments_layout, comments_ocl);

					for (int i = 0; i < Math.min(5, creation.comments.size()); i++) {
						CommunityAuth.Comment comment = creation.comments.get(i);

						// Comments without a user are skipped, so fewer than five lines may
						// appear.
						if (comment.user != null)
						{
							TextView comment_tv = CommunityUtils.buildCommentView(activity, comment.text, comment.user.name, comment.user.id, commentsHyper_ocl, Color.TRANSPARENT);
							comment_tv.setBackgroundResource(R.drawable.button_selector_grid);
							comments_layout.addView(comment_tv);
						}
					}
				}
			}
		}
	}

	/**
	 * Builds the tappable "show comments" text and appends it to comments_layout; clicks go to
	 * comments_ocl.
	 */
	@SuppressLint("NewApi")
	private static void addShowCommentsButton(final Activity activity, LinearLayout comments_layout, View.OnClickListener comments_ocl)
	{
		TextView show_comments = new TextView(activity);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 10, 0, 10);

		show_comments.setLayoutParams(lp);

		show_comments.setText(activity.getString(R.string.show_comments));
		show_comments.setMaxLines(2);
		show_comments.setMinLines(1);
		show_comments.setGravity(Gravity.LEFT);
		show_comments.setTextSize(16);
		show_comments.setHighlightColor(Color.TRANSPARENT);
		show_comments.setScroller(null);
		show_comments.setEllipsize(null);
		show_comments.setHorizontallyScrolling(false);
		show_comments.setFocusable(false);
		show_comments.setFocusableInTouchMode(false);
		show_comments.setSingleLine(false);
		show_comments.setClickable(true);

		show_comments.setOnClickListener(comments_ocl);

		int default_color;

		// The two-argument getColor exists from API level 23; older versions use the one-argument
		// form.
		if (AppConfig.sdkVersion >= 23)
		{
			default_color = activity.getResources().getColor(R.color.grid_text_color_alpha, null);
		}
		else
		{
			default_color = activity.getResources().getColor(R.color.grid_text_color_alpha);
		}

		show_comments.setTextColor(default_color);

		show_comments.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Gives press feedback by switching to primary_color_dark on touch down and back
				// to the dimmed grid color on up or cancel.
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						int press_color;

						if(AppConfig.sdkVersion >= 23) {
							press_color = activity.getResources().getColor(R.color.primary_color_dark, null);
						}
						else {
							press_color = activity.getResources().getColor(R.color.primary_color_dark);
						}

						((TextView) view).setTextColor(press_color);
						break;
					}
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL: {
						int default_color;

						if (AppConfig.sdkVersion >= 23)
						{
							default_color = activity.getResources().getColor(R.color.grid_text_color_alpha, null);
						}
						else
						{
							default_color = activity.getResources().getColor(R.color.grid_text_color_alpha);
						}

						((TextView) view).setTextColor(default_color);
						break;
					}
				}
				// Returning false leaves the event unconsumed, so the click listener still fires.
				return false;
			}
		});

		comments_layout.addView(show_comments);
	}

	@SuppressLint("NewApi")
    @Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Binding the last row starts the next page load. For example, with 20 rows, binding
		// position 19 triggers it; repeated binds of that row start more threads, which the lock
		// and hasMore keep in order.
		if (position >= getCount() - 1) {
			// Current page is the last
			loadNextPage();
		}

		// A ViewHolder keeps references to children views to avoid unneccessary calls
		// to findViewById() on each row.
		ViewHolder holder;

		// When convertView is not null, we can reuse it directly, there is no need
		// to re-inflate it. We only inflate a new View when there is none to reuse.

		if (convertView == null) {
			holder = new ViewHolder();

			try {
				// Each view is found once here and stored in the holder, so recycled rows skip the
				// lookups.
				convertView = inflater.inflate(R.layout.creationlistview, parent, false);
				holder.cardView = (CardView) convertView.findViewById(R.id.creation_card_view);

				holder.buttonSide = (RelativeLayout) convertView.findViewById(R.id.creation_button_side);
				holder.createdWith = (TextView) convertView.findViewById(R.id.created_with);
				holder.appIcon = (ImageView) convertView.findViewById(R.id.app_icon);
				holder.username = (TextView) convertView.findViewById(R.id.creation_username);
				holder.likeNumber = (TextView) convertView.findViewById(R.id.creation_like_number);
				holder.likesPeople = (TextView) convertView.findViewById(R.id.likes_people);
				holder.timeText = (TextView) convertView.findViewById(R.id.time_text);

				// Now let's keep a reference to the image view
				holder.creationImage = (ImageView) convertView.findViewById(R.id.creation_image);

				holder.buttonComment = (Button) convertView.findViewById(R.id.button_comment);
				holder.hashSearch = (Button) convertView.findViewById(R.id.hash_search);
				holder.buttonLike = (Button) convertView.findViewById(R.id.button_like);
				holder.buttonShare = (Button) convertView.findViewById(R.id.button_share);
				holder.buttonOptions = (Button) convertView.findViewById(R.id.button_ops);

				holder.buttonRefilter = (Button) convertView.findViewById(R.id.button_refilter);
				holder.buttonViewOriginal = (Button) convertView.findViewById(R.id.button_view_original);
				holder.userAvatar = (ImageView) convertView.findViewById(R.id.user_avatar);

				holder.buttonFollow = (Button) convertView.findViewById(R.id.button_follow);

				holder.usernameLayout = (RelativeLayout) convertView.findViewById(R.id.creation_username_layout);
				holder.commentsLayout = (LinearLayout) convertView.findViewById(R.id.comments_layout);

				holder.likesFrame = (LinearLayout) convertView.findViewById(R.id.likes_frame);
				holder.refilterBack = (LinearLayout) convertView.findViewById(R.id.refilter_back);
				holder.refilterArray = (LinearLayout) convertView.findViewById(R.id.refilter_array);
				holder.refilterArrayThumbs = (LinearLayout) convertView.findViewById(R.id.refilter_array_thumbs);
				holder.refilterOriginalThumb = (ImageView) convertView.findViewById(R.id.refilter_original_thumb);

				holder.refilterNumber = (TextView) convertView.findViewById(R.id.refilter_number);
			} catch (OutOfMemoryError e1) {
				// When inflating runs out of memory, the screen is backed out, a toast is shown
				// and null is returned in place of a row.
				AppUtils.printStackTrace(e1);

				if (activity != null) {
					activity.onBackPressed();
					Toast.makeText(activity, R.string.many_open_windows, Toast.LENGTH_SHORT).show();
				}

				return null;
			}

			// The ViewHolder object is stored as a tag so we can recall it quickly
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Any bound row means data has arrived, so the initial spinner is hidden.
		if (activity != null)
			activity.runOnUiThread(hideProgressTask);

		// The shared caches may be null, so they are created before the lookup.
		if (CommunityUtils.creationCache == null) CommunityUtils.creationCache = new HashMap<>();
		if (CommunityUtils.userCache == null) CommunityUtils.userCache = new HashMap<>();

		// An id whose creation is missing from the cache, for example after a delete, yields null
		// and the card is hidden below.
		final CommunityAuth.CommunityItemParser selected = CommunityUtils.creationCache.get (creationIds.get(position));

		AppUtils.logDebug("like", "selected: " + selected);

		if (selected != null)
		{
			AppUtils.logDebug("like", "selected.title: " + selected.title);
			AppUtils.logDebug("like", "selected.hasLiked: " + selected.hasLiked);

			holder.cardView.setVisibility(View.VISIBLE);

			final CommunityAuth.User selected_user = CommunityUtils.userCache.get(selected.userId);

			AppUtils.logDebug("like", "position: " + position + ", object.get(position): " + creationIds.get(position));

			holder.usernameLayout.setVisibility(View.VISIBLE);

			// Without a cached owner the whole username area is hidden.
			if (selected_user != null) {
				holder.userAvatar.setVisibility(View.VISIBLE);
				// The default avatar is shown first and then replaced by loadProfileAvatar.
				GlideHelper.loadResourceThumb(activity, R.drawable.default_profile, holder.userAvatar);
				CommunityUtils.loadProfileAvatar(activity, selected_user.avatar, selected_user.name, holder.userAvatar, false);

				holder.username.setVisibility(View.VISIBLE);

				// Black is used when there is no activity to read the theme color from.
				int color = Color.BLACK;

				if (activity != null) {
					if (AppConfig.sdkVersion >= 23) {
						color = activity.getResources().getColor(R.color.primary_color_dark, null);
					} else {
						color = activity.getResources().getColor(R.color.primary_color_dark);
					}
				}

				SpannableString spannable_user = CommunityUtils.makeClickableSpan(selected_user.username, 0, selected_user.username.length(),
						true, false, new CommunityAuth.TextLinkListener() {
							@Override
							public void onLinkClick(String text) {
								CommunityUtils.openUserProfile(activity, selected_user.id, selected_user.username);
							}
						}, color);

				holder.username.setText(spannable_user);
				holder.username.setMovementMethod(LinkMovementMethod.getInstance());

				// For followed users and in both profile modes the follow button is hidden and the
				// creation time shown; a null time from timeAgo hides the time too.
				if (selected_user.following || mode.equals(Mode.mode_profile) || mode.equals(Mode.mode_my_profile)) {
					holder.buttonFollow.setVisibility(View.GONE);

					holder.timeText.setVisibility(View.VISIBLE);

					String date = CommunityUtils.timeAgo(activity, selected.createdAt);

					if (date != null)
						holder.timeText.setText(date);
					else
						holder.timeText.setVisibility(View.GONE);
				} else {
					// The same runnable is passed to followUser twice, so the grid is redrawn in
					// either outcome.
					final Runnable run = new Runnable() {
						@Override
						public void run() {
							notifyDataSetChanged();
						}
					};

					holder.timeText.setVisibility(View.GONE);
					holder.buttonFollow.setVisibility(View.VISIBLE);

					holder.buttonFollow.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							CommunityUtils.followUser(activity, selected_user.id, run, run);
						}
					});
				}
			} else {
				holder.usernameLayout.setVisibility(View.GONE);
			}

			// Missing, empty or "None" thumbnail urls show the placeholder; otherwise both the
			// thumb and large urls go to loadLargeThumb.
			if (selected.images.thumb.url == null || selected.images.thumb.url.equals("") || selected.images.thumb.url.equals("None")) {
				GlideHelper.loadResourceThumb(convertView.getContext(), R.drawable.no_thumb, holder.creationImage);
			} else {
				GlideHelper.loadLargeThumb(convertView.getContext(), selected.images.thumb.url, selected.images.large.url, holder.creationImage,
						R.drawable.no_thumb, true);
			}

			// The image and the card's button side are captured as the shared elements of the
			// transition to CreationImageActivity.
			final View im = holder.creationImage;
			final View bl = holder.buttonSide;

			holder.creationImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (activity != null)
					{
						AppUtils.logDebug(LOGTAG, "image: " + selected.images.full.url);
						AnalyticsUtils.sendEvent(activity, "community", "view", Integer.toString(selected.id));

						Intent i = new Intent(activity, CreationImageActivity.class);
						i.putExtra("creation_id", selected.id);
						i.putExtra("mode_my_profile", mode == Mode.mode_my_profile);
						i.putExtra("thumb", selected.images.thumb.url);

						CommunityUtils.startActivityWithTransition(activity, i, 109, im, activity.getString(R.string.thumbnails),
								bl, activity.getString(R.string.card));
					}
				}
			});

			// Refilter is disabled for videos (mp4 or 3gp) and, outside the owner's own profile,
			// for creations that do not allow it.
			if ((mode != Mode.mode_my_profile && !selected.allowRefilter) || (selected.format.equals("mp4") || selected.format.equals("3gp"))){
				holder.buttonRefilter.setEnabled(false);
			}else
			{
				holder.buttonRefilter.setEnabled(true);
			}

			holder.buttonRefilter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					if (activity != null) {
						// The same rule is checked again at click time; when it fails, a dialog
						// explains that refilter is disabled.
						if ( ( mode == Mode.mode_my_profile || selected.allowRefilter ) && !(selected.format.equals("mp4") || selected.format.equals("3gp")) ) {
							// Auth headers are fetched off the UI thread; when none come back,
							// nothing is shown.
							new Thread(new Runnable() {

								LinkedHashMap<String, String > auth_headers;

								@Override
								public void run() {
									final Activity act = activity;
									if (act == null) return;
									auth_headers = CommunityUtils.getAuthHeaders(act, null, null, -100, true, true);

									if (auth_headers != null) {
										act.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												// release() may have cleared the field while the
												// headers were fetched.
												if (activity == null) return;
												CommunityUtils.confirmExitRefilter(activity, new Runnable() {
													@Override
													public void run() {
														// The dialog is kept in the field so pause() and
														// release() can reach it, and closing it redraws the
														// grid.
														dialog = new RefilterDialog(activity, selected,
																R.style.PickPhotoDialogStyle);
														dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
															@Override
															public void onDismiss(DialogInterface dialog) {
																notifyDataSetChanged();
															}
														});
														dialog.show();
													}
												});
											}
										});
									}
								}
							}).start();
						} else {
							AlertDialogs.showWithLink(activity, R.style.Theme_AlertDialogStyle, "",
									activity.getString(R.string.refilter_disabled), true);
						}
					}
				}
			});

			// Recycled rows may carry another state, so the button is re-enabled for every bound
			// creation.
			holder.buttonViewOriginal.setEnabled(true);

			holder.buttonViewOriginal.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (activity != null)
					{
						AnalyticsUtils.sendEvent(activity, "community", "view_original", Integer.toString(selected.id));

						AppUtils.logDebug(LOGTAG, "image: " + selected.originalURL);
						Intent i = new Intent(activity, TouchImageViewActivity.class);
						i.putExtra("image", selected.originalURL);
						i.putExtra("image_filtered", selected.images.full.url);
						activity.startActivityForResult(i, 109);
					}
				}
			});

			// likeCreation is given likeHandler and a callback that redraws the grid.
			holder.buttonLike.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					CommunityUtils.likeCreation(activity, new Runnable() {
						@Override
						public void run() {
							notifyDataSetChanged();
						}
					}, selected.id, likeHandler);
				}
			});

			// Shared by the comment button and, through bindCreation, by the links in the title
			// and comments; closing the comment dialog redraws the grid.
			final Runnable comments_run = new Runnable() {
				@Override
				public void run() {
					CommunityUtils.openCommentDialog(activity, selected.id, new Runnable() {
						@Override
						public void run() {
							AppUtils.logDebug(LOGTAG, "dismiss CommentDialog run");
							notifyDataSetChanged();
						}
					});
				}
			};

			holder.buttonComment.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					comments_run.run();
				}
			});


			holder.buttonShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					CommunityUtils.shareCreation(activity, selected.link, Integer.toString(selected.id));
				}
			});

			if (activity != null)
			{
				// After a delete the creation is dropped from the cache, its owner's creationCount
				// is decremented and stored under both the owner id and the key -1, then the
				// profile is reloaded or, without a profile callback, the id is removed and the
				// grid redrawn.
				CommunityUtils.DeleteCreationItem item_delete = new CommunityUtils.DeleteCreationItem(activity,
						activity.getString(R.string.delete), selected.id, new Runnable() {
					@Override
					public void run() {
						CommunityUtils.creationCache.remove(Integer.valueOf(selected.id));

						CommunityAuth.User user = CommunityUtils.userCache.get(selected.userId);

						if (user != null) {
							user.creationCount--;

							CommunityUtils.userCache.put(selected.userId, user);
							CommunityUtils.userCache.put(-1, user);
						}

						if (profileCallback != null)
							profileCallback.reloadProfile(true);
						else {
							if (creationIds != null)
								creationIds.remove(Integer.valueOf(selected.id));

							notifyDataSetChanged();
						}
					}
				});

				// Stays null when the owner is not cached, and is passed to the options dialog
				// builder as null.
				CommunityUtils.BlockUserItem item_block_user = null;

				if (selected_user != null) {
					item_block_user = new CommunityUtils.BlockUserItem(activity,
							activity.getString(R.string.block_user), selected_user.id, new Runnable() {
						@Override
						public void run() {
							if (creationIds != null) {
								// Walk backwards so removals do not skip the next creation
								for (int i = getCount() - 1; i >= 0; i--) {
									// Each listed id is looked up in the cache to find creations
									// owned by the blocked user.
									CommunityAuth.CommunityItemParser creation = CommunityUtils.creationCache.get(creationIds.get(i));

									if (creation.userId == selected_user.id)
										removeCreation(Integer.valueOf(creation.id));
								}

								notifyDataSetChanged();
							}
						}
					});
				}

				String allow_refilter_name;

				// The menu label offers the opposite of the creation's current allowRefilter
				// state.
				if (selected.allowRefilter)
					allow_refilter_name = activity.getString(R.string.disallow_public_refilter);
				else
					allow_refilter_name = activity.getString(R.string.allow_public_refilter);

				CommunityUtils.ReportItem item_repport_innapropiate = new CommunityUtils.ReportItem(activity,
						activity.getString(R.string.report_inappropriate), selected.id);

				CommunityUtils.EulaItem item_review_license = new CommunityUtils.EulaItem(activity,
						activity.getString(R.string.review_license));

				CommunityUtils.AllowRefilterItem item_allow_refilter = new CommunityUtils.AllowRefilterItem(activity,
						allow_refilter_name, selected);

				// Zero is passed when the owner is not cached.
				int user_id = 0;

				if (selected_user != null) user_id = selected_user.id;

				View.OnClickListener ocl;

				// Videos get no allow-refilter menu item.
				if (!selected.format.equals("mp4") && !selected.format.equals("3gp"))
					ocl = (View.OnClickListener) CommunityUtils.buildCreationOptionsDialog(activity, item_delete, item_block_user, item_repport_innapropiate,
							item_review_license, item_allow_refilter, mode, user_id);
				else
					ocl = (View.OnClickListener) CommunityUtils.buildCreationOptionsDialog(activity, item_delete, item_block_user, item_repport_innapropiate,
							item_review_license, null, mode, user_id);

				holder.buttonOptions.setOnClickListener(ocl);
			}

			// The rest of the card is bound by the static binder, with mode_my_profile reduced to
			// a flag.
			bindCreation(activity, selected, mode == Mode.mode_my_profile, holder.refilterBack, holder.refilterOriginalThumb, holder.refilterArray, holder.refilterArrayThumbs,
					holder.refilterNumber, holder.buttonLike, holder.likeNumber, holder.likesPeople, holder.likesFrame, holder.appIcon, holder.createdWith, holder.hashSearch, holder.commentsLayout, comments_run);
		}
		else{
			// The row is kept but its card hidden, so a missing creation leaves no visible gap
			// content.
			holder.cardView.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Resets paging and loads page 1 without clearing the list; page 1 is accepted only while the
	 * list is empty, so with rows present that page is marked incorrect and nothing is added.
	 */
	public void reload(){
		currentPage = 1;
		hasMore = true;
		loadNextPage();
	}

	/**
	 * Passing null also clears a completion callback set by an earlier startLoading.
	 */
	public synchronized void loadNextPage(){
		startLoading(null);
	}

	/**
	 * The callback is stored in a single field, so a later call replaces it even for a load still
	 * running.
	 */
	public synchronized void startLoading(Runnable callback){
		completionCallback = callback;
		(new Thread(loadPageTask)).start();
	}

	/**
	 * Fetches the page in currentPage, appends its new ids through the UI thread, updates
	 * currentPage and hasMore, then posts the empty or error decision to the UI thread.
	 */
	private Runnable loadPageTask = new Runnable(){
		public void run(){
			synchronized (lock){
				boolean parse_error = false;
				boolean incorrect_page = false;

				// Paging stops once hasMore is false, and nothing is fetched after release() nulls
				// the list.
				if (hasMore && creationIds!= null) {
					int curr_page = currentPage;

					// Network and parsing happen here on the background thread; null means no
					// activity or an unparseable response.
					List<Integer> cl = fetchCreationIds(activity, curr_page);

					if (cl != null) {
						if (!cl.isEmpty()) {
							AppUtils.logDebug(LOGTAG, "creation list count:" + cl.size());

							// Page 1 is accepted only into an empty list and later pages only into
							// a non-empty one; for example, page 3 with 40 rows is accepted and
							// currentPage becomes 4, while page 1 with rows present sets
							// incorrect_page.
							if (creationIds != null && ((curr_page <= 1 || !creationIds.isEmpty()) && (curr_page != 1 || creationIds
									.isEmpty())) ) {
								if (curr_page == 1) loadingFirstPage = false;

								AppUtils.logDebug(LOGTAG, "getting page " + currentPage + ", new current_page: " + curr_page);
								currentPage = curr_page + 1;
								AppUtils.logDebug(LOGTAG, "getting page " + currentPage);

								for (Integer creationId : cl) {
									// Each id is posted separately, and each post redraws the grid
									// and runs the completion callback.
									addCreationOnUi(activity, creationId);
								}
							}
							else {
								incorrect_page = true;
							}
						} else {
							// The filtered page is empty when every creation was blocked or
							// already listed; skipped blocked owners move on to the next page,
							// otherwise paging ends.
							if (blockAnyUser)
								currentPage = curr_page + 1;
							else
								hasMore = false;
						}
					}
					else {
						// A parse failure stops paging and is reported by the UI-thread step below
						// if no rows exist.
						parse_error = true;
						hasMore = false;
					}
				}

				AppUtils.logDebug(LOGTAG, "activity: " + activity);

				final boolean parse_error_final = parse_error;
				final boolean incorrect_page_final = incorrect_page;

				// The activity is read once so release() cannot null it between the check and the
				// post.
				final Activity act = activity;
				if (act != null)
					act.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AppUtils.logDebug(LOGTAG, "block_any_user: " + blockAnyUser);

							AppUtils.logDebug(LOGTAG, "emptyAdapter: " + emptyAdapter);
							AppUtils.logDebug(LOGTAG, "errorAdapter: " + errorAdapter);

							// Posted after this page's addCreationOnUi runnables, so on the UI
							// thread the list already holds the new ids when isEmpty is checked.
							if ((parse_error_final && creationIds != null && creationIds.isEmpty() && errorAdapter != null) ||
									(!InternetUtils.isNetworkAvailable(activity) && creationIds != null && creationIds.isEmpty() && errorAdapter != null) ) {
								hideProgressTask.run();
								errorAdapter.run();
							} else if (!incorrect_page_final && creationIds != null && creationIds.isEmpty() && emptyAdapter != null) {
								if (!blockAnyUser) {
									hideProgressTask.run();
									emptyAdapter.run();
								}
								else
									loadNextPage();
							}
						}
					});
			}
		}
	};

	/**
	 * Touches a view, so it runs only on the UI thread, directly from getView's post or the load
	 * task's UI step.
	 */
	private Runnable hideProgressTask = new Runnable() {
		@Override
		public void run() {
			if (waitProgress != null)
				waitProgress.setVisibility(View.GONE);
		}
	};

	/**
	 * Appends one id on the UI thread, since the list backs the adapter; ids are dropped while
	 * loadingFirstPage is true or when there is no activity.
	 */
	private void addCreationOnUi(final Activity activity, final Integer creationId){
		if (activity != null)
			activity.runOnUiThread(new Runnable(){
				public void run(){
					if (!loadingFirstPage) {
						addCreation(creationId);
						notifyDataSetChanged();
						if (completionCallback !=null){
							completionCallback.run();
						}
					}
				}
			});
	}

	/**
	 * Does nothing after release() has nulled the list.
	 */
	public void addCreation(Integer creationObject){
		if (creationIds != null)
			creationIds.add(creationObject);
	}

	/**
	 * Takes Object so List.remove(Object) is always chosen and an Integer is never taken as an
	 * index.
	 */
	public void removeCreation(Object creationObject){
		if (creationIds != null)
			creationIds.remove(creationObject);
	}

	/**
	 * Returns the ids from one page that are not already listed, or null when there is no activity
	 * or the response does not parse; creations and owners are also written into the shared
	 * caches.
	 */
	private List<Integer> fetchCreationIds(Activity activity, int currentPage){
		if (activity == null) return null;

		if (CommunityUtils.creationCache == null) CommunityUtils.creationCache = new HashMap<>();
		if (CommunityUtils.userCache == null) CommunityUtils.userCache = new HashMap<>();

		// Reset per fetch, so it reflects only the page just fetched.
		blockAnyUser = false;

		Long ttl;

		// refresh forces NO_DELAY; otherwise explore and follow use ONE_HOUR and the two profile
		// modes TEN_MINUTES, passed as the ttl of fetchWithAccessToken.
		if (refresh)
			ttl = CommunityUtils.NO_DELAY;
		else if (!mode.equals(Mode.mode_profile) && !mode.equals(Mode.mode_my_profile))
			ttl = CommunityUtils.ONE_HOUR;
		else
			ttl = CommunityUtils.TEN_MINUTES;

		AppUtils.logDebug("getCreationList", "Xml Page: " + currentPage);

		// The per-page query is appended to the base url, one request per page.
		String url = this.url + CommunityUtils.pageQuery(currentPage);
		boolean force = false;

		// force is true only for mode_follow and mode_my_profile.
		if (mode.equals(Mode.mode_explore) || mode.equals(Mode.mode_profile))
			force = false;
		else
			force = true;

		AppUtils.logDebug("getCreationList", "Force: " + force);

		AppUtils.logDebug("UsersCreationsFragment", "TAB EXPLORE ADAPTER");
		String response = CommunityUtils.fetchWithAccessToken(activity, null, url, ttl, force);

		AppUtils.logDebug("getCreationList", "response explorer: " + response);

		if (mode.equals(Mode.mode_profile) || mode.equals(Mode.mode_my_profile)) {
			AppUtils.logDebug("getCreationList", "response profile explorer: " + response);
		}

		List<CommunityAuth.CommunityItemParser> creations = CommunityUtils.parseCreationList(response);

		AppUtils.logDebug("getCreationList", "parser creations: " + creations);

		List<Integer> list = new LinkedList<>();

		if (creations != null) {
			for (int i = 0; i < creations.size(); i++) {
				CommunityAuth.CommunityItemParser creation = creations.get(i);

				if (creation != null) {
					AppUtils.logDebug("getCreationList", "creation.title: " + creation.title);
					AppUtils.logDebug("getCreationList", "creation.id: " + creation.id);

					// Creations of blocked owners are left out of the result and only raise
					// blockAnyUser.
					boolean blocked_user = CommunityUtils.blockedUserIds != null && CommunityUtils.blockedUserIds.contains(creation.userId);

					if (blocked_user) {
						blockAnyUser = true;
					}
					else {
						AppUtils.logDebug("getCreationList", "refresh: " + refresh);

						// Without refresh an already cached creation object is kept, and the owner
						// is taken from the user cache or added to it.
						if (!refresh) {
							if (CommunityUtils.creationCache.containsKey(creation.id) && CommunityUtils.creationCache.get(creation.id) != null) {
								AppUtils.logDebug("getCreationList", "creation contain in all_creations");

								CommunityAuth.CommunityItemParser new_creation = CommunityUtils.creationCache.get(creation.id);

								if (CommunityUtils.userCache.containsKey(creation.userId))
									new_creation.user = CommunityUtils.userCache.get(creation.userId);
								else
									CommunityUtils.userCache.put(creation.userId, creation.user);

								// An id is kept when it is neither listed nor earlier in this
								// page; while the adapter is empty, the page's ids are taken
								// without that check.
								if (creationIds != null && (creationIds.isEmpty() || ( !creationIds.contains(new_creation.id) && (list.isEmpty() || !list.contains(new_creation.id)) ) ) )
									list.add(new_creation.id);
							} else {
								AppUtils.logDebug("getCreationList", "creation NOT contain in all_creations");

								if (CommunityUtils.userCache.containsKey(creation.userId))
									creation.user = CommunityUtils.userCache.get(creation.userId);
								else
									CommunityUtils.userCache.put(creation.userId, creation.user);

								if (creationIds != null && (creationIds.isEmpty() || ( !creationIds.contains(creation.id) && (list.isEmpty() || !list.contains(creation.id)) ) ) )
									list.add(creation.id);

								// New creations are cached only after the owner link was set
								// above.
								CommunityUtils.creationCache.put(creation.id, creation);
							}
						}
						else {
							// With refresh the server's creation and owner replace the cached
							// ones.
							CommunityUtils.creationCache.remove(Integer.valueOf(creation.id));
							CommunityUtils.creationCache.put(creation.id, creation);

							CommunityUtils.userCache.remove(Integer.valueOf(creation.userId));
							CommunityUtils.userCache.put(creation.userId, creation.user);

							// When the creation belongs to the own profile, the owner is also
							// stored under the key -1 and in ProfileFragment.ownProfile.
							if (ProfileFragment.ownProfile != null && ProfileFragment.ownProfile.id == creation.userId) {
								CommunityUtils.userCache.put(-1, creation.user);
								ProfileFragment.ownProfile = creation.user;
							}

							if (creationIds != null && ( creationIds.isEmpty() || ( !creationIds.contains(creation.id) && (list.isEmpty() || !list.contains(creation.id)) ) ) )
								list.add(creation.id);
						}
					}
				}
			}

			if (!creations.isEmpty())
			{
				CommunityAuth.CommunityItemParser creation = creations.get(0);
				if (creation != null)
					AppUtils.logDebug("getCreationList", "page: " + currentPage + ", filter_creations[0]: " + creation.effectId);
			}

			// May be empty, which the load task reads as the end of paging unless a blocked owner
			// was skipped.
			return list;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Holds each row's child views, stored as the row's tag so recycled rows skip findViewById.
	 */
	class ViewHolder {
		TextView createdWith;
		TextView username;
		TextView likeNumber;
		TextView likesPeople;
		TextView timeText;
		TextView refilterNumber;
		ImageView creationImage;
		ImageView userAvatar;
		Button buttonComment;
		Button buttonLike;
		Button buttonShare;
		Button buttonRefilter;
		Button buttonViewOriginal;
		Button hashSearch;
		Button buttonOptions;
		ImageView appIcon;
		ImageView refilterOriginalThumb;
		RelativeLayout usernameLayout;
		RelativeLayout buttonSide;
		LinearLayout commentsLayout;
		LinearLayout likesFrame;
		LinearLayout refilterBack;
		LinearLayout refilterArray;
		LinearLayout refilterArrayThumbs;
		Button buttonFollow;
		CardView cardView;
	}

	/**
	 * Forwards to the open refilter dialog's runPendingAllow, if a dialog was ever created.
	 */
	public void pause(){
	    if (dialog != null) dialog.runPendingAllow();
	}

	/**
	 * Clears the references used by loads and callbacks, so later page loads fetch nothing,
	 * getCount reports 0 and UI posts are skipped; the refilter dialog's handler is released too.
	 */
	public void release(){
		url = null;
		inflater = null;
		activity = null;
		creationIds = null;
		likeHandler = null;

		if (dialog != null)
			dialog.releaseHandler();
	}
}
