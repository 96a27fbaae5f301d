package com.obvotra.components.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvotra.components.R;
import com.obvotra.components.adapters.RelatedAdapter;
import com.obvotra.components.effects.BaseEffect;
import com.obvotra.components.network.EffectParser;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppIconResolver;
import com.obvotra.components.utils.AppUtils;

/**
 * Dialog to show related effects
 */
public class RelatedDialog extends Dialog {

    private LinearLayout gridContainer;
    private TextView noXmlDescription;
    private RelativeLayout progressLayout;

    private GridView gridView;
    private RelatedAdapter adapter;

    private String effectId;
    private int width;
    private Long ttl;

    private String appName;

    /**
     * Runnable to execute when xml loads
     */
    private Runnable xmlLoadedTask = new Runnable() {
        // Passed to the adapter as its loaded callback. It shows the grid first, then may switch
        // to the empty view or request another page.
        public void run() {
            AppUtils.logDebug("GOT_XML", "Entro");
            gridContainer.setVisibility(View.VISIBLE);
            noXmlDescription.setVisibility(View.GONE);
            progressLayout.setVisibility(View.GONE);

            // With no adapter, count stays -1 and end stays true, so the empty view is shown and
            // no page is requested.
            int count = -1;
            boolean end = true;

            if (adapter != null) {
                count = adapter.getCount();
                AppUtils.logDebug("RelatedDialog", "adapter.getCount(): " + adapter.getCount());
                end = adapter.isEndReached();
                adapter.notifyDataSetChanged();
            }

            // Zero or missing items override the grid shown above with the no-XML view.
            if (count <= 0) {
                noXmlTask.run();
            }

            // If the last 19 positions are already on screen after a page arrives, another page is
            // requested without waiting for a touch. It happens only while isEndReached() returned
            // false and at least one item exists.
            if (isNearEnd(count) && end == false && count > 0) {
                loadMore();
            }
        }
    };

    /**
     * Runnable to execute when there is no xml
     */
    private Runnable noXmlTask = new Runnable() {
        public void run() {
            AppUtils.logDebug("NO_XML", "Entro");
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                AppUtils.logDebug("RelatedDialog", "Showing retry");
            }
            gridContainer.setVisibility(View.GONE);
            noXmlDescription.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.GONE);
        }
    };

    /**
     * Constructor
     * @param activity Activity dialog is in
     * @param effid Id of the effect
     * @param app_name The tag of the app
     */
    public RelatedDialog(Activity activity, String effid, String app_name) {
        // TTL of one day
        this(activity, effid, app_name, null, Long.valueOf(86400000L), null);
    }

    /**
     * Constructor
     * @param activity Activity dialog is in
     * @param effid Id of the effect
     * @param app_name The tag of the app
     * @param query Search query
     * @param effidParser Parser for search effects
     */
    public RelatedDialog(Activity activity, String effid, String app_name, String query, EffectParser effidParser) {
        // TTL of one day
        this(activity, effid, app_name, query, Long.valueOf(86400000L), effidParser);
    }

    /**
     * Constructor
     * @param activity Activity dialog is in
     * @param effid Id of the effect
     * @param app_name The tag of the app
     * @param query Search query
     * @param ttl TTL for dialog contents
     * @param effidParser Parser for search effects
     */
    public RelatedDialog(final Activity activity, String effid, final String app_name, final String query, Long ttl, final EffectParser effidParser) {
        super(activity);

        // Window features must be requested before setContentView, or Android throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
        setContentView(R.layout.related_dialog);
        // Both the adapter and the click handler read the activity back through
        // getOwnerActivity().
        setOwnerActivity(activity);

        // The shorter constructors pass 86400000 ms, which is 24 * 60 * 60 * 1000, one day.
        this.ttl = ttl;
        effectId = effid;
        appName = app_name;

        //Set dialog size
        width = Math.round(activity.getResources().getDimension(R.dimen.relatedEffects_width));
        int dialog_height = Math.round(activity.getResources().getDimension(R.dimen.relatedEffects_height));

        int gridview_padding = Math.round(activity.getResources().getDimension(R.dimen.relatedEffects_gridviewPadding));

        // This is the thumbnail size in pixels. The adapter receives the same 100 as a plain
        // number.
        int thumb_dp = AppUtils.dpToPx(activity, 100);
        AppUtils.logDebug("RelatedDialog", "dialog_size: "+width+", thumb_dp: "+thumb_dp);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, dialog_height);
        findViewById(R.id.root).setLayoutParams(params);

        // Remove gridview horizontal padding
        width = width - gridview_padding * 2;

        noXmlDescription = (TextView) findViewById(R.id.related_noXmlDescription);
        gridContainer = (LinearLayout) findViewById(R.id.gridview_container);
        progressLayout = (RelativeLayout) findViewById(R.id.progress);

        gridView = (GridView) findViewById(R.id.related_gridview);
        if (AppConfig.sdkVersion <= 10)
            gridView.setClipToPadding(true);
        else
            gridView.setClipToPadding(false);

        // A column is never wider than the grid. thumb_dp follows the cap so the padding
        // computation below uses the real column width.
        if (width > thumb_dp)
            gridView.setColumnWidth(thumb_dp);
        else {
            gridView.setColumnWidth(width);
            thumb_dp = width;
        }

        gridView.setNumColumns(GridView.AUTO_FIT);
        gridView.setStretchMode(GridView.NO_STRETCH);
        int[] lrp = AppUtils.computeThumbPadding(width, thumb_dp);

        // Top and bottom padding are half the left padding, capped at 20dp. Right padding is zero.
        // For example, lrp[0] = 30 gives 15.
        gridView.setPadding(lrp[0], Math.min(lrp[0]/2, AppUtils.dpToPx(activity,20)),
                0, Math.min(lrp[0]/2, AppUtils.dpToPx(activity,20)));
        gridView.setHorizontalSpacing(lrp[1]);
        gridView.setVerticalSpacing(lrp[1] / 2);

        gridView.invalidate();

        // This returns false so the grid still scrolls and delivers item clicks after the paging
        // check.
        gridView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int eventaction = event.getAction();
                switch (eventaction) {
                    case MotionEvent.ACTION_DOWN:
                        // check if the list is near its end
                        if (adapter != null && isNearEnd(adapter.getCount())) {
                            AppUtils.logDebug("RelatedDialog", "last page visible AdapterCount: "+gridView.getCount());
                            AppUtils.logDebug("RelatedDialog", "last page end: "+adapter.isEndReached());
                            if (!adapter.isEndReached()) {
                                // load next page when user touches the grid
                                loadMore();
                            }
                        }
                        break;
                    default:

                }
                return false;
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // get related Effect
                BaseEffect lao = (BaseEffect) adapter.getItem(position);
                try {
                    // The parser path is taken only with a non-empty query, a parser, and an
                    // effect from the same app, matched by icon resource (the app's effects carry
                    // icon 0). Only that path dismisses the dialog.
                    if (query != null && !query.equals("")
                            && effidParser != null &&
                            (lao.appIconRes == 0 || AppIconResolver.getAppIconRes(app_name) == lao.appIconRes)) {
                        AppIconResolver.resolve(
                                0,
                                getOwnerActivity(),
                                query,
                                Integer.toString(lao.effectId),
                                effidParser, null);
                        dismiss();
                    } else {
                        // show related effect; one of this app (icon 0) opens through its own link
                        AppIconResolver.openEffect(
                                lao.appIconRes != 0 ? lao.appIconRes : AppIconResolver.getAppIconRes(app_name),
                                getOwnerActivity(),
                                Integer.toString(lao.effectId),
                                null);
                    }
                } catch (Exception e) {
                    // Any failure while opening an effect closes the dialog.
                    AppUtils.printStackTrace(e);
                    dismiss();
                }
            }
        });

        // This creates the adapter and requests the first page. show() calls loadMore() again, so
        // each show requests another page.
        loadMore();
    }

    /**
     * Checks if the list is near its end
     * @param total Number of items in dialog
     * @return True if the last visible item is within the last 19 items
     */
    private Boolean isNearEnd(int total) {
        // For example, with total 50 this is true once the last visible position is 31 or more.
        // With total 0 the threshold is -19, so it is always true.
        return (gridView.getLastVisiblePosition() >= total - 1 - 18);
    }

    /**
     * Load next page of effects
     */
    private void loadMore() {
        // Only the first call shows the spinner and builds the adapter. Later calls just load the
        // next page.
        if (adapter == null){
            progressLayout.setVisibility(View.VISIBLE);
            gridContainer.setVisibility(View.GONE);
            noXmlDescription.setVisibility(View.GONE);
            setupAdapter();
        }
        adapter.loadPage();
    }

    @Override
    public void onDetachedFromWindow(){
        // Pending loads are cancelled and the adapter is dropped, so a later loadMore() builds a
        // fresh one.
        if(adapter != null){
            adapter.cancelLoad();
            adapter = null;
        }

        this.dismiss();
        super.onDetachedFromWindow();
    }

    /**
     * Setup adapter to show effects
     */
    private void setupAdapter() {
        if (adapter == null) {
            // The width passed here already has the grid padding removed.
            adapter = new RelatedAdapter(
                    getOwnerActivity(),
                    effectId,
                    width,
                    100,
                    ttl,
                    appName,
                    true,
                    noXmlTask,
                    xmlLoadedTask);
        }
        // This always holds here, because the adapter was created above if it was missing.
        if (adapter != null){
            gridView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
        AppUtils.logDebug("RelatedDialog", "related_adapter: " + adapter.toString());
    }

    /**
     * When showing, load contents
     */
    @Override
    public void show(){
        super.show();
        loadMore();
    }

}
