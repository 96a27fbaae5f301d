/*
 * Shows a list of effects as cards in a RecyclerView, with a category string fixed at construction
 * that decides the card layout, the image size and which optional views each holder looks up.
 * onCreateViewHolder inflates and sizes a card through createGridHolder, and onBindViewHolder
 * fills it through bindViewHolder. Binding loads the thumbnail, shows upload progress or failure
 * for shared styles, and picks a click listener from the item's type or else the hosting
 * activity's type. It then sets the title, author, action button and corner badges. The activity
 * is held only weakly, by the adapter and by every listener it creates, and clear() empties the
 * list and drops the adapter's reference.
 */
package com.obvotra.components.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.SpannedString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvotra.components.R;
import com.obvotra.components.community.CommunityActivity;
import com.obvotra.components.community.CommunityAuth;
import com.obvotra.components.community.CommunityUtils;
import com.obvotra.components.activities.MainDrawerActivity;
import com.obvotra.components.effects.BaseEffect;
import com.obvotra.components.effects.SharedStyleEffect;
import com.obvotra.components.effects.TutorialItem;
import com.obvotra.components.fragments.OtherAppsFragment;
import com.obvotra.components.images.GlideHelper;
import com.obvotra.components.utils.AnalyticsUtils;
import com.obvotra.components.utils.AppUtils;
import com.obvotra.components.utils.FavoritesManager;
import com.obvotra.components.views.ProgressWheel;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Extends the raw RecyclerView.Adapter, so the two overrides cast holders to GridViewHolder
 * themselves; this works because every holder comes from createGridHolder.
 */
public class GridAdapter extends RecyclerView.Adapter {

    /**
     * Holds the caller's list object, not a copy, so clear() also empties the list the caller
     * passed in.
     */
    private List<BaseEffect> items;
    /**
     * Category key: "user_painnt" and "my_user_painnt" get the styles layout with author, progress
     * and failure views, "tutorials" gets wide rectangular images, and "community", "tutorials"
     * and "other_apps" never show the favourite corner.
     */
    private String category;
    private final WeakReference<Activity> activityRef;

    /**
     * Card width in pixels, chosen once in the constructor and shared by every holder created
     * later.
     */
    private final int itemWidth;

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns holders built by
        // createGridHolder.
        bindViewHolder((GridViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, int i) {
        return createGridHolder(viewGroup, i);
    }

    /**
     * Also true when the list is null, because getItemCount returns 0 in that case.
     */
    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    public GridAdapter(final Activity activity, String id, final List<BaseEffect> elements) {
        super();

        // Tablets get 160dp cards and other devices 100dp, converted to pixels for the layout
        // params below.
        if (AppUtils.isTablet(activity)) {
            itemWidth = AppUtils.dpToPx(activity, 160);
        } else {
            itemWidth = AppUtils.dpToPx(activity, 100);
        }

        items = elements;
        category = id;
        activityRef = new WeakReference<>(activity);
    }

    public GridViewHolder createGridHolder(final ViewGroup parent, int viewType){
        View v;

        // In each branch the LayoutParams type matches the image's parent in that layout:
        // FrameLayout here, LinearLayout in fbgrid_md.
        if (category.equals("user_painnt") || category.equals("my_user_painnt")) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fbgrid_styles, parent, false);
            // The frame is itemWidth wide with wrapping height, and the image is a square 5px
            // smaller; for example an itemWidth of 200px gives a 195x195 image.
            v.findViewById(R.id.image_frame).setLayoutParams(
                    new AbsListView.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            v.findViewById(R.id.image).setLayoutParams(
                    new FrameLayout.LayoutParams(itemWidth - 5, itemWidth - 5));
        } else {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fbgrid_md, parent, false);

            // Tutorials ignore itemWidth and use a 2:1 rectangle, 280x140dp on tablets and
            // 160x80dp otherwise, each side of the image reduced by 5px.
            if (!category.equals("tutorials")) {
                v.findViewById(R.id.image_frame).setLayoutParams(
                        new AbsListView.LayoutParams(
                                itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
                v.findViewById(R.id.image).setLayoutParams(
                        new LinearLayout.LayoutParams(itemWidth - 5, itemWidth - 5));
            } else if (AppUtils.isTablet(parent.getContext())) {
                v.findViewById(R.id.image_frame).setLayoutParams(
                        new AbsListView.LayoutParams(
                                AppUtils.dpToPx(parent.getContext(), 280), ViewGroup.LayoutParams.WRAP_CONTENT));
                v.findViewById(R.id.image).setLayoutParams(
                        new LinearLayout.LayoutParams(AppUtils.dpToPx(parent.getContext(), 280) - 5,
                                AppUtils.dpToPx(parent.getContext(), 140) - 5));
            } else {
                v.findViewById(R.id.image_frame).setLayoutParams(
                        new AbsListView.LayoutParams(
                                AppUtils.dpToPx(parent.getContext(), 160), ViewGroup.LayoutParams.WRAP_CONTENT));
                v.findViewById(R.id.image).setLayoutParams(
                        new LinearLayout.LayoutParams(AppUtils.dpToPx(parent.getContext(), 160) - 5,
                                AppUtils.dpToPx(parent.getContext(), 80) - 5));
            }
        }

        // The holder receives the category so it looks up the author, progress and failure views
        // only for the two style categories.
        GridViewHolder holder = new GridViewHolder(category, v);
        // FIT_CENTER is set once per holder, so binding never needs to reset the scale type.
        holder.thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
        holder.thumbnail.invalidate();
        return holder;
    }

    public void bindViewHolder(final GridViewHolder holder, int position) {
        // Only IndexOutOfBoundsException is caught; it is logged and the rest of the binding is
        // skipped, leaving the holder in whatever state it had reached.
        try {

            // getItem returns null past the end of the list or when the list is null, and then
            // nothing in the holder is changed.
            final BaseEffect item = getItem(position);

            if (item != null) {

                AppUtils.logDebug("SimpleLazyAdapter", "simpleLazyAdapterThumb: " + item.thumbnailUrl);

                // The no_thumb drawable is passed as the fallback image for the thumbnail.
                GlideHelper.loadThumbForContext(holder.thumbnail.getContext(), item.thumbnailUrl, holder.thumbnail,
                        R.drawable.no_thumb);

                // A shared style below 100 is still being processed: the thumbnail fades in with
                // progress, e.g. progress 40 gives alpha 0.4.
                if (item instanceof SharedStyleEffect
                        && ((SharedStyleEffect) item).progress < 100) {

                    if (holder.progress != null) {
                        holder.thumbnail.setAlpha(((SharedStyleEffect) item).progress/100f);
                        holder.progress.setVisibility(View.VISIBLE);

                        // The wheel spins indeterminately only while the item has not failed and
                        // progress is 0 or less; a failed item or any positive progress shows a
                        // linear bar at progress/100 instead.
                        if (!((SharedStyleEffect) item).failed && ((SharedStyleEffect) item).progress <= 0) {
                            holder.progress.spin();
                        } else {
                            holder.progress.setLinearProgress(true);
                            holder.progress.setProgress(((SharedStyleEffect) item).progress/100f);
                        }
                    }

                } else {
                    // Resetting is needed because holders are recycled; a holder last bound to a
                    // pending style would otherwise keep its faded thumbnail and visible wheel.
                    holder.thumbnail.setAlpha(1f);
                    if (holder.progress != null) {
                        holder.progress.setVisibility(View.GONE);
                    }
                }

                // failedFrame exists only in the styles layout, so other categories skip this
                // step.
                if (holder.failedFrame != null) {
                    if (item instanceof SharedStyleEffect && ((SharedStyleEffect) item).failed) {
                        holder.failedFrame.setVisibility(View.VISIBLE);
                    } else {
                        holder.failedFrame.setVisibility(View.GONE);
                    }
                }

                // Item type is checked before activity type, so the three special item kinds get
                // their own listeners whatever the host is; if nothing matches, the card keeps the
                // listener it had before.
                if (item instanceof CommunityAuth.CommunityItemParser) {
                    holder.card.setOnClickListener(new CreationClickListener(activityRef.get(), (CommunityAuth.CommunityItemParser) item));
                } else if (item instanceof OtherAppsFragment.OtherApp) {
                    holder.card.setOnClickListener(new OtherAppClickListener(activityRef.get(), (OtherAppsFragment.OtherApp) item));
                } else if (item instanceof TutorialItem) {
                    holder.card.setOnClickListener(new TutorialClickListener(activityRef.get(), (TutorialItem) item));
                } else if (activityRef.get() instanceof MainDrawerActivity){
                    holder.card.setOnClickListener(new ActivityItemClickListener((MainDrawerActivity) activityRef.get(), item));
                } else if (activityRef.get() instanceof CommunityActivity) {
                    holder.card.setOnClickListener(new CommunityItemClickListener((CommunityActivity) activityRef.get(), item));
                }

                // Other apps get a branded card from applyAppCard instead of a text title; for an
                // unknown app name that method changes nothing.
                if (item instanceof OtherAppsFragment.OtherApp) {
                    AppUtils.logDebug("SimpleLazyAdapter", "appname: " + item.title);

                    applyAppCard(activityRef.get(), holder.card, holder.appLogo,
                            item.title, holder.title, holder.titleFrame);

                } else if (item.title != null && !(item.title.equals(""))) {

                    // The author is shown only when the holder has an author view, the item is a
                    // shared style with a non-empty username and the activity is still alive;
                    // otherwise INVISIBLE keeps its space in the layout.
                    if(holder.author != null && item instanceof SharedStyleEffect
                            && ((SharedStyleEffect) item).username != null
                            && !((SharedStyleEffect) item).username.equals("") && activityRef.get() != null) {
                        holder.author.setText(((SharedStyleEffect) item).username);
                        holder.author.setVisibility(View.VISIBLE);
                    } else if (holder.author != null) {
                        holder.author.setVisibility(View.INVISIBLE);
                    }

                    AppUtils.logDebug("SimpleLazyAdapter", "lao set text " + item.title);

                    // The title goes through the same builder used for community comment text,
                    // starting from an empty chain.
                    SpannedString  commentChain = new SpannedString("");
                    holder.title.setText(CommunityUtils.buildCommentText(activityRef.get(), commentChain, item.title, null));

                    holder.title.setVisibility(View.VISIBLE);
                    // The logo is hidden and the frame background restored because a recycled
                    // holder may last have been an app card, which hides the title and makes the
                    // frame transparent.
                    holder.appLogo.setVisibility(View.INVISIBLE);
                    holder.titleFrame.setBackgroundColor(holder.titleFrame.getResources().getColor(R.color.grid_text_bg));

                } else {
                    // With no title, the text views and logo are hidden but the frame keeps the
                    // normal grid background.
                    if(holder.author != null)
                        holder.author.setVisibility(View.INVISIBLE);
                    holder.title.setVisibility(View.INVISIBLE);
                    holder.appLogo.setVisibility(View.INVISIBLE);
                    holder.titleFrame.setBackgroundColor(holder.titleFrame.getResources().getColor(R.color.grid_text_bg));
                }

                // Items that received their own card listener above leave click null and so get no
                // button; a MainDrawerActivity host builds the dialog with a flag that is true
                // only for "my_user_painnt".
                if (holder.buttonCard != null) {
                    View.OnClickListener click = null;

                    if (item instanceof CommunityAuth.CommunityItemParser) {
                        //already done
                    } else if (item instanceof OtherAppsFragment.OtherApp) {
                        //already done
                    } else if (item instanceof TutorialItem) {
                        //already done
                    } else if (activityRef.get() instanceof MainDrawerActivity){
                        click = (View.OnClickListener) ((MainDrawerActivity) activityRef.get()).createEffectDialog(
                                item, category.equals("my_user_painnt"));
                    } else if (activityRef.get() instanceof CommunityActivity) {
                        click = (View.OnClickListener) ((CommunityActivity) activityRef.get()).createEffectDialog(item);
                    }

                    // The button appears only when buttonType is 0 and a listener was produced;
                    // every other case hides it, which also clears state left by recycling.
                    if(item.buttonType == 0 && click != null) {
                        holder.buttonCard.setVisibility(View.VISIBLE);
                        holder.buttonCard.setOnClickListener(click);
                    } else {
                        holder.buttonCard.setVisibility(View.GONE);
                    }
                }

                // Both corner badges are set on every bind, so a recycled holder never keeps a
                // badge from its previous item.
                if (item.cornerNews) {
                    holder.newCorner.setVisibility(View.VISIBLE);
                } else {
                    holder.newCorner.setVisibility(View.GONE);
                }

                AppUtils.logDebug("SimpleLazyAdapter", "simple lao id " + category);

                // Favourites are looked up by the effect id as a string, e.g. id 42 is checked as
                // "42", and the badge is suppressed in the community, tutorials and other_apps
                // lists even for favourites.
                if (FavoritesManager.isFavorite(Integer.toString(item.effectId), activityRef.get())
                        && !category.equals("community") && !category.equals("tutorials") && !category.equals("other_apps")) {
                    holder.favCorner.setVisibility(View.VISIBLE);
                } else {
                    holder.favCorner.setVisibility(View.GONE);
                }

            }
        } catch (IndexOutOfBoundsException e) {
            AppUtils.printStackTrace(e);
        }
    }

    /**
     * Maps a known app name, compared ignoring case, to a logo URL and a card colour; an unknown
     * name returns before any view is touched.
     */
    private void applyAppCard(Context context, CardView card, ImageView appLogo,
                              String appname, View title, View titleFrame) {
        String appUrl;
        int cardColorRes;
        if (appname.equalsIgnoreCase("superphoto")) {
            appUrl = "http://apps.example/assets/superphoto.png";
            cardColorRes = R.color.sp_color;
        } else if (appname.equalsIgnoreCase("photomontager")) {
            appUrl = "http://apps.example/assets/photomontager.png";
            cardColorRes = R.color.pm_color;
        } else if (appname.equalsIgnoreCase("photofacer")) {
            appUrl = "http://apps.example/assets/photofacer.png";
            cardColorRes = R.color.pf_color;
        } else if (appname.equalsIgnoreCase("superbanner")) {
            appUrl = "http://apps.example/assets/superbanner.png";
            cardColorRes = R.color.sb_color;
        } else if (appname.equalsIgnoreCase("paintle")) {
            appUrl = "http://apps.example/assets/paintle.png";
            cardColorRes = R.color.ptl_color;
        } else if (appname.equalsIgnoreCase("pixanimator")) {
            appUrl = "http://apps.example/assets/pixanimator.png";
            cardColorRes = R.color.pa_color;
        } else if (appname.equalsIgnoreCase("pixslider")) {
            appUrl = "http://apps.example/assets/pixslider_text.png";
            cardColorRes = R.color.ps_color;
        } else if (appname.equalsIgnoreCase("supervideo")) {
            appUrl = "http://apps.example/assets/supervideo.png";
            cardColorRes = R.color.sv_color;
        } else if (appname.equalsIgnoreCase("painnt")) {
            appUrl = "http://apps.example/assets/painnt.png";
            cardColorRes = R.color.pnnt_color;
        } else {
            return;
        }
        // The card takes the app colour and the logo replaces the title over a transparent frame,
        // so the colour shows through.
        card.setCardBackgroundColor(context.getResources().getColor(cardColorRes));
        title.setVisibility(View.GONE);
        appLogo.setVisibility(View.VISIBLE);
        titleFrame.setVisibility(View.VISIBLE);
        titleFrame.setBackgroundColor(context.getResources().getColor(R.color.transparent));

        // no_thumb_transparent is the placeholder shown while the logo loads.
        GlideHelper.loadUrlWithPlaceholder(context, appUrl, appLogo, R.drawable.no_thumb_transparent);
    }

    /**
     * After this, later binds see an empty list and a null activity; listeners created earlier
     * keep their own weak references and are not affected.
     */
    public void clear() {
        if (items != null)
            items.clear();

        if (activityRef != null)
            activityRef.clear();
    }

    @Override
    public long getItemId(int position) {
        // Returns the effect id for a valid position and 0 past the end of the list or when the
        // list is null.
        return items != null && position < getItemCount() ? items.get(position).effectId : 0;
    }

    public BaseEffect getItem(int position) {
        return items != null && position < getItemCount() ? items.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * Caches the card's subviews so binding does not search the view tree each time; the fields
     * not found for a category stay null.
     */
    public static class GridViewHolder extends RecyclerView.ViewHolder {

        public ImageView thumbnail;
        public TextView title;
        public TextView author;
        public CardView card;
        public View titleFrame;
        public ProgressWheel progress;
        /**
         * failedCornerView and failedFrame are looked up from the same failed_corner id, one typed
         * as View and one as FrameLayout.
         */
        public View failedCornerView;
        public String id;
        public ImageView appLogo;
        public ImageView newCorner, favCorner;
        public FrameLayout failedFrame;
        public LinearLayout buttonCard;

        /**
         * The common views are looked up for every category; the four style-only fields are filled
         * only for the two user style categories, and bindViewHolder checks them for null.
         */
        public GridViewHolder(String id, View view) {
            super(view);

            this.title = (TextView) view.findViewById(R.id.effName);
            this.thumbnail = (ImageView) view.findViewById(R.id.image);
            this.card = (CardView) view.findViewById(R.id.card);
            this.newCorner = (ImageView) view.findViewById(R.id.corner_new);
            this.favCorner = (ImageView) view.findViewById(R.id.corner_fav);
            this.buttonCard = (LinearLayout) view.findViewById(R.id.button_card);
            this.appLogo = (ImageView) view.findViewById(R.id.app_logo_otherapps);
            this.titleFrame = view.findViewById(R.id.effName_frame);

            this.id = id;

            if (id.equals("user_painnt") || id.equals("my_user_painnt")) {
                author = (TextView) view.findViewById(R.id.effAutor);
                failedCornerView = view.findViewById(R.id.failed_corner);
                progress = (ProgressWheel) view.findViewById(R.id.style_progress);
                failedFrame = (FrameLayout) view.findViewById(R.id.failed_corner);
            }
        }

    }

    /**
     * On click, sends a market analytics event with the app title and hands the item to
     * OtherAppsFragment.openMarket.
     */
    public static class OtherAppClickListener implements View.OnClickListener{

        WeakReference<Activity> activityRef;
        OtherAppsFragment.OtherApp item;

        public OtherAppClickListener(Activity activity, OtherAppsFragment.OtherApp elem) {
            this.activityRef = new WeakReference<Activity>(activity);
            this.item = elem;
        }

        @Override
        public void onClick(View v) {
            AppUtils.logDebug("SimpleLazyAdapter", "OtherApp in category clicked: " + item.title);
            AnalyticsUtils.sendEvent(activityRef.get(), "market", "go_market", item.title);

            OtherAppsFragment.openMarket(activityRef.get(), item);
        }
    }

    /**
     * On click, builds a community intent for the creation's id, parses it into an event and opens
     * the creation with the card's image view and thumbnail URL.
     */
    public static class CreationClickListener implements View.OnClickListener{

        WeakReference<Activity> activityRef;
        CommunityAuth.CommunityItemParser item;

        public CreationClickListener(Activity activity, CommunityAuth.CommunityItemParser elem) {
            this.activityRef = new WeakReference<Activity>(activity);
            this.item = elem;
        }

        @Override
        public void onClick(View v) {
            AppUtils.logDebug("SimpleLazyAdapter", "Creation in category clicked: " + item.id + " " + item.title);
            AnalyticsUtils.sendEvent(activityRef.get(), "community", "view", Integer.toString(item.id));


            Activity a = activityRef.get();

            // instanceof is false for null, so if the activity has been collected the click does
            // nothing beyond the logging and analytics above.
            if(a instanceof CommunityAuth.CommunityEventListener) {

                Intent intent = new Intent();
                // Builds the app's community URI with a like parameter. For example, creation id 42
                // ends the URI with "like=42". The startCreation extra marks it as a request to
                // open the creation.
                intent.setData(Uri.parse(AppUtils.buildCommunityUri(AppUtils.getAppNameLower(a.getPackageName())) + "like="
                        + item.id));
                intent.putExtra("startCreation", true);
                // The intent built here is parsed the same way as any incoming community intent,
                // so a null event means it was not recognised and the creation is not opened.
                CommunityAuth.CommunityEvent notifCommunity = AppUtils.parseCommunityIntent(intent);
                AppUtils.logDebug("SimpleLazyAdapter", "adapter notifCommunity: " + notifCommunity);
                if (notifCommunity != null) {

                    AppUtils.logDebug("SimpleLazyAdapter", "thumbnail_url: " + item.thumbnailUrl);

                    // The card's own image view and its thumbnail URL are passed along with the
                    // thumbnails string resource.
                    CommunityUtils.openCreation(
                            a,
                            notifCommunity,
                            v.findViewById(R.id.image),
                            a.getString(R.string.thumbnails),
                            item.thumbnailUrl
                    );
                }
            }
        }
    }

    /**
     * Opens the tutorial's followUrl with ACTION_VIEW; the analytics event is sent even when the
     * activity is gone, but the intent is started only while it is alive.
     */
    public static class TutorialClickListener implements View.OnClickListener{

        WeakReference<Activity> activityRef;
        TutorialItem item;

        public TutorialClickListener(Activity activity, TutorialItem elem) {
            this.activityRef = new WeakReference<Activity>(activity);
            this.item = elem;
        }

        @Override
        public void onClick(View v) {
            AnalyticsUtils.sendEvent(activityRef.get(), "tutorial", "go_tutorial", item.title);

            if (activityRef.get() != null) {
                Intent i = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(item.followUrl)
                );
                activityRef.get().startActivity(i);
            }
        }
    }

    /**
     * Sends an item view event and forwards the click, with the item and both flags false, to the
     * main drawer activity's onItemClicked.
     */
    public static class ActivityItemClickListener implements View.OnClickListener{

        WeakReference<MainDrawerActivity> activityRef;
        BaseEffect item;

        public ActivityItemClickListener(MainDrawerActivity activity, BaseEffect elem) {
            this.activityRef = new WeakReference<>(activity);
            this.item = elem;
        }

        @Override
        public void onClick(View v) {
            AppUtils.logDebug("SimpleLazyAdapter", "Item in category clicked: " + item.effectId + " " + item.title);
            AnalyticsUtils.sendEvent(activityRef.get(), "item", "view", Integer.toString(item.effectId));

            activityRef.get().onItemClicked(v, item, false, false);
        }
    }

    /**
     * Same forwarding as ActivityItemClickListener, but to a CommunityActivity host, used when the
     * card's item is not one of the special kinds.
     */
    public static class CommunityItemClickListener implements View.OnClickListener{

        WeakReference<CommunityActivity> activityRef;
        BaseEffect item;

        public CommunityItemClickListener(CommunityActivity activity, BaseEffect elem) {
            this.activityRef = new WeakReference<>(activity);
            this.item = elem;
        }

        @Override
        public void onClick(View v) {
            AppUtils.logDebug("SimpleLazyAdapter", "Item in category clicked: " + item.effectId + " " + item.title);
            AnalyticsUtils.sendEvent(activityRef.get(), "item", "view", Integer.toString(item.effectId));

            activityRef.get().onItemClicked(v, item, false, false);
        }
    }
}
