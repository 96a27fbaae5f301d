/*
 * Shows the finished result of an image effect and offers what can be done with it next: saving,
 * sharing, printing, cropping for posting, community submission and HD re-rendering. onCreate
 * reads the unlock state and launch extras before the base activity is built, then wires a
 * floating button menu and two action lists whose item ids drive the click switches. Output paths
 * pass through Ipvm watermark and frame steps, on worker threads in startPrint and the crop
 * result, with results handed back through runOnUiThread. Effect-task callbacks copy each finished
 * file into the cache and pass control to the base class's result and retry tasks, while ad and
 * subscription state gate what is shown.
 */
package io.zentevan.painnt;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.android.gms.ads.AdView;
import com.obvotra.components.activities.DoneActivity;
import com.obvotra.components.adapters.NPALinearLayoutManager;
import com.obvotra.components.community.CommunityUtils;
import com.obvotra.components.community.NewCreationActivity;
import com.obvotra.components.community.RecyclerListeners;
import com.obvotra.components.dialogs.RelatedDialog;
import com.obvotra.components.files.FileSaveUtils;
import com.obvotra.components.images.ImageUtils;
import com.obvotra.components.images.byakugallery.BigTouchImageView;
import com.obvotra.components.utils.AdManager;
import com.obvotra.components.utils.AnalyticsUtils;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;
import com.obvotra.components.utils.MenuUtils;
import com.obvotra.components.utils.SendOrderToPrint;
import com.obvotra.components.views.FabGetBase;
import com.obvotra.components.views.TouchImageView;

import io.zentevan.ipvm.CropActivity;
import io.zentevan.ipvm.Ipvm;
import io.zentevan.ipvm.ProgressListener;
import io.zentevan.taskmanager.EffectTask;
import io.zentevan.taskmanager.OfflineEffect;
import io.zentevan.taskmanager.ParseCallback;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Implements the effect-task progress and parse callbacks as well as the base activity hooks; many
 * inherited fields such as processed, offlineEffect, imageUrl, pendingUrl, savedTemp, mImageFile,
 * handler and the result and retry tasks are set or read here.
 */
@SuppressLint("NewApi")
public class Done extends DoneActivity implements ProgressListener, ParseCallback {
    /**
     * Shared options object from OptionsBox.getInstance; onCreate may switch its alwaysHD flag off
     * and onSignedIn clears its photo path, and those changes stay on that shared object.
     */
    OptionsBox config;

    /**
     * Created on the first related-effects tap and reused afterwards; onPause dismisses it each
     * time the activity pauses.
     */
    private RelatedDialog shareDialog;
    /**
     * Read from the effectTaskManager extra and may be null; when set it supplies the crop source
     * path, the offline effect parameters and the result size checked in onParsed.
     */
    private EffectTaskManagerPnnt effectManager;
    private AdView adView;
    /**
     * True when the refilter_type preference holds any value; it decides whether the finish button
     * is shown and whether the submit button is retitled.
     */
    private boolean refilterMode;
    /**
     * Cached unlock state returned by isPremium(); refreshed in onCreate and again at the start of
     * every onResume.
     */
    private boolean fullVersion;
    /**
     * Evaluated while the object is constructed, when fullVersion is still false, so it starts as
     * true; readIntentExtras replaces it from the watermark extra whenever extras exist.
     */
    private boolean watermark = !isPremium();
    /**
     * Effect name and creator come from the launch extras and are forwarded to the locked dialog
     * and, for offline effects, to the creation screen.
     */
    private String effectName;
    private String effectCreator;
    /**
     * Passed unchanged to the locked-subscription dialog.
     */
    private String thumbMd;
    /**
     * Hidden at start unless the image is already processed in refilter mode; onImageReady shows
     * it later.
     */
    private Button finishButton;

    /**
     * Parcelable frame from the extras; a frame is applied only when it is non-null and its id is
     * above zero, and a non-null url also changes how the FAB is placed.
     */
    private Frame frame;

    /**
     * Path from the selected_photo extra, sent as original_image to the creation screen; null when
     * the extra is absent.
     */
    private String originalPhoto = null;

    /**
     * Posted through runOnUiThread from onParsed, since a Toast has to be shown from the main
     * thread.
     */
    private Runnable bigImageToast = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(Done.this, R.string.big_image_please_wait, Toast.LENGTH_LONG).show();
        }
    };
    /**
     * Expandable menu bound in shareFile; collapsed and hidden by setupButtons, made visible and
     * expanded by saveImageFile.
     */
    private FloatingActionsMenu fabMenu;
    /**
     * Main FAB that toggles the menu and also anchors the material sheet.
     */
    private FabGetBase fabParent;

    /**
     * Adapters for the share list and the other-apps list; each click handler maps a position to a
     * ShareItem id through its own adapter.
     */
    private DoneAdapter shareAdapter;
    private DoneAdapter otherAdapter;

    /**
     * Built in onCreate before anything else uses it; it feeds the locked dialog and handles
     * request 10101 results.
     */
    private SubscriptionManager shareHelper;

    /**
     * Fills the base class ad unit fields; the secondary and banner ids are left as empty strings.
     */
    @Override
    public void setupAds() {
        adIdMain = "ca-app-pub-0000000000000000/0000000001";
        adIdSecondary = "";
        adIdOffer = "ca-app-pub-0000000000000000/0000000002";
        interstitialAdId = "ca-app-pub-0000000000000000/0000000002";
        adIdBanner = "";
    }

    /**
     * The material sheet gives the FAB back (showFab) and is nulled before the adapters and
     * downloader are released, then the base class is destroyed last.
     */
    @Override
    public void onDestroy(){
        if(materialSheet != null) {
            materialSheet.showFab();
            materialSheet = null;
        }
        if (shareAdapter != null) {
            shareAdapter.release();
        }
        if (otherAdapter != null) {
            otherAdapter.release();
        }
        if (imageDownloader != null) {
            imageDownloader.release();
        }
        super.onDestroy();
    }

    /**
     * When watermarking is on, writes a watermarked copy of the input into a new cache file and
     * returns that path whatever applyWatermark does; otherwise the input path comes back
     * unchanged.
     */
    @Override
    protected String resolveImageUrl(String imageUrl) {
        String image_url = imageUrl;
        if (watermark) {
            String cachepath_save = ImageUtils.getCacheFolder(this);
            String cachefileName_save = FileSaveUtils.getFileName(this, cachepath_save, getAppName(), "jpg");
            image_url = cachepath_save + "/" + cachefileName_save;
            AppUtils.logDebug("DoneActivity", "image_url: " + image_url);
            Ipvm.applyWatermark(this, imageUrl, AppUtils.getWatermarkPath(this), image_url);
            // The input file is deleted right after the watermark call, so callers may use only
            // the returned path from here on.
            File temp = new File(imageUrl);
            AppUtils.logDebug("DoneActivity", "deleted: " + temp.getAbsolutePath());
            temp.delete();
        }
        return image_url;
    }

    /**
     * Adds the frame when one with a positive id is set, writing into a freshly named cache file;
     * with no frame the input path is returned untouched.
     */
    @Override
    protected String normalizeUrl(String imageUrl) {
        String image_url = imageUrl;
        if (frame != null && frame.id > 0) {
            String cachepath_save = ImageUtils.getCacheFolder(this);
            String cachefileName_save = FileSaveUtils.getFileName(this, cachepath_save, getAppName(), "jpg");
            image_url = cachepath_save + "/" + cachefileName_save;
            AppUtils.logDebug("DoneActivity", "image_url: " + image_url);
            // The eight piece files are named from the frame id plus a fixed suffix, so id 7
            // resolves 7_tl.png, 7_tm.png and so on through 7_br.png.
            boolean ok = Ipvm.applyFrame(
                    this,
                    imageUrl,
                    image_url,
                    EffectTaskManagerPnnt.getFramePath(this, frame.id + "_tl.png"),
                    EffectTaskManagerPnnt.getFramePath(this, frame.id + "_tm.png"),
                    EffectTaskManagerPnnt.getFramePath(this, frame.id + "_tr.png"),
                    EffectTaskManagerPnnt.getFramePath(this, frame.id + "_ml.png"),
                    EffectTaskManagerPnnt.getFramePath(this, frame.id + "_mr.png"),
                    EffectTaskManagerPnnt.getFramePath(this, frame.id + "_bl.png"),
                    EffectTaskManagerPnnt.getFramePath(this, frame.id + "_bm.png"),
                    EffectTaskManagerPnnt.getFramePath(this, frame.id + "_br.png")
            );
            // On success the input is deleted and the framed copy returned; on failure the
            // destination is deleted instead and the input path returned, so exactly one of the
            // two files is kept.
            File temp = new File(ok ? imageUrl : image_url);
            AppUtils.logDebug("DoneActivity", "deleted: " + temp.getAbsolutePath());
            temp.delete();
            image_url = ok ? image_url : imageUrl;
        }
        return image_url;
    }


    /**
     * Opens the locked dialog with the current unlock state, the thumbnail reference and the
     * effect name.
     */
    @Override
    protected void startSubscription(){
        SubscriptionDialogs.showLockedDialog(this, shareHelper, thumbMd, effectName, isPremium());
    }

    //CREATE ORDER
    @Override
    protected void startPrint(){
        // Does nothing until processed is set. The source is pendingUrl for offline effects when
        // it is non-empty, else getImagePath(), and imageUrl for online effects.
        if (processed) {
            String image = "";
            if (offlineEffect) {
                if (pendingUrl != null && !pendingUrl.equals(""))
                    image = pendingUrl;
                else
                    image = getImagePath();
            } else {
                image = imageUrl;
            }
            final String image_src = image;
            // The dialog is shown on the UI thread before the worker starts and is dismissed from
            // runOnUiThread only if it is still showing.
            final ProgressDialog progress = new ProgressDialog(this, R.style.Theme_AlertDialogStyle);
            progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progress.setMessage(getString(R.string.processing));
            progress.show();

            // The framed copy goes to the results folder, not the cache, under a name chosen now
            // on the UI thread.
            String cachepath_save = EffectTask.getResultsFolder(this);
            String cachefileName_save = FileSaveUtils.getFileName(this, cachepath_save, getAppName(), "jpg");
            final String image_dest = cachepath_save + "/" + cachefileName_save;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    String image_thread = image_src;

                    // Framing runs off the UI thread; on failure image_thread keeps the unframed
                    // source, and no file is deleted here.
                    if (frame != null && frame.id > 0) {
                        boolean ok = Ipvm.applyFrame(
                                Done.this,
                                image_src,
                                image_dest,
                                EffectTaskManagerPnnt.getFramePath(Done.this, frame.id + "_tl.png"),
                                EffectTaskManagerPnnt.getFramePath(Done.this, frame.id + "_tm.png"),
                                EffectTaskManagerPnnt.getFramePath(Done.this, frame.id + "_tr.png"),
                                EffectTaskManagerPnnt.getFramePath(Done.this, frame.id + "_ml.png"),
                                EffectTaskManagerPnnt.getFramePath(Done.this, frame.id + "_mr.png"),
                                EffectTaskManagerPnnt.getFramePath(Done.this, frame.id + "_bl.png"),
                                EffectTaskManagerPnnt.getFramePath(Done.this, frame.id + "_bm.png"),
                                EffectTaskManagerPnnt.getFramePath(Done.this, frame.id + "_br.png")
                        );
                        image_thread = ok ? image_dest : image_thread;
                    }
                    final String image_final = image_thread;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progress.isShowing()) {
                                progress.dismiss();
                            }
                            AnalyticsUtils.sendEvent(Done.this, "image", "order_print", "");

                            Intent order_intent = new Intent(Done.this, SendOrderToPrint.class);
                            // Offline results add upload = true; the selected work is either the
                            // framed copy or the unchanged source, along with the effect id.
                            if (offlineEffect) {
                                order_intent.putExtra("upload", true);
                            }
                            order_intent.putExtra("effid", effectId);
                            order_intent.putExtra("selected_work", image_final);
                            startActivity(order_intent);

                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Refreshes the unlock state before super.onResume, so isPremium() calls made during the base
     * resume see the current value rather than the one read in onCreate.
     */
    @Override
    protected void onResume() {
        //check billing
        fullVersion = SubscriptionManager.refreshUnlockState(this);

        super.onResume();
    }

    /**
     * Runs only after processing. The auth headers are fetched on a worker thread; when they come
     * back null nothing further happens, otherwise the creation screen is opened from the UI
     * thread.
     */
    @Override
    protected void onSignedIn(){
        if (processed) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    LinkedHashMap<String, String> headers = CommunityUtils.getAuthHeaders(Done.this, null, null, -100, true, true);
                    if (headers != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Clears the stored photo path in the shared options before
                                // leaving for the creation screen.
                                config.setPhotoPath("");

                                Intent featured_intent = new Intent(Done.this, NewCreationActivity.class);
                                // Offline effects send the local image path with the effect id,
                                // name and creator; online effects send the server URL and the
                                // effect id. Both start the screen with request code 118.
                                if (offlineEffect) {
                                    featured_intent.putExtra("upload", true);
                                    featured_intent.putExtra("image", getImagePath());
                                    featured_intent.putExtra("original_image", originalPhoto);
                                    featured_intent.putExtra("effid", effectId);
                                    featured_intent.putExtra("effect_creator", effectCreator);
                                    featured_intent.putExtra("original_creation_by", "");
                                    featured_intent.putExtra("effname", effectName);
                                } else {
                                    AppUtils.logDebug("DoneActivity", "image_url: " + imageUrl);
                                    featured_intent.putExtra("image", imageUrl);
                                    featured_intent.putExtra("original_image", originalPhoto);
                                    featured_intent.putExtra("effid", effectId);
                                }
                                startActivityForResult(featured_intent, 118);
                            }
                        });
                    }
                }
            }).start();
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        // Options, subscription helper, unlock state, app name and intent extras are all prepared
        // before super.onCreate, so the fields set here are already in place while the base class
        // creates itself.
        config = OptionsBox.getInstance(this);

        shareHelper = new SubscriptionManager(this);
        //check billing
        fullVersion = SubscriptionManager.refreshUnlockState(this);

        setAppName("Painnt");

        // Must come after refreshUnlockState, because the watermark default it falls back on is
        // !isPremium().
        readIntentExtras();

        super.onCreate(savedInstanceState);

        finishButton = (Button) findViewById(R.id.button_finish_refilter);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtils.sendEvent(Done.this, "refilter", "refilter_finish_button_press", effectId);
                onSignedIn();
            }
        });

        // Caps zoom on the plain touch image view when the layout contains one.
        TouchImageView tv = (TouchImageView) findViewById(R.id.finished_image);
        if (tv != null){
            tv.setMaxZoom(3);
        }

        refilterMode = PreferenceManager.getDefaultSharedPreferences(this).getString("refilter_type", null) != null;
        AppUtils.logDebug("DoneActivity", "refilter_mode: " + refilterMode);

        // Refilter mode alone is not enough; the button also waits for processed, and onImageReady
        // shows it later when only processed was missing.
        finishButton.setVisibility((processed && refilterMode) ? View.VISIBLE : View.GONE);

        // Binds the FAB and menu listeners; it needs the inflated layout because it looks every
        // view up by id.
        shareFile();

        RecyclerView recv = (RecyclerView) findViewById(R.id.recycler_share);
        recv.setHasFixedSize(true);
        NPALinearLayoutManager layoutManager = new NPALinearLayoutManager(this);
        recv.setLayoutManager(layoutManager);
        recv.scrollToPosition(recv.getChildCount() - 1);
        // Share list clicks: the position becomes a ShareItem id, falling back to the raw position
        // when no adapter exists yet, and any open sheet is closed before the action runs.
        recv.addOnItemTouchListener(new RecyclerListeners.ItemClickListener(this, new RecyclerListeners.ItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                AppUtils.logDebug("DoneActivity", "recycler onClick position: " + position);
                int id = position;
                if (shareAdapter != null) {
                    DoneAdapter.ShareItem item = (DoneAdapter.ShareItem) shareAdapter.getItem(position);
                    id = item.itemId;
                }

                closeSheetIfOpen();
                // Ids match those set in getCreationList: 1 wallpaper, 2 related effects, 3 print,
                // 4 submit through onSignedIn, 5 crop for posting, 6 share, 11 open the other-apps
                // sheet.
                switch (id) {
                    case 1:
                        if (processed) {
                            // Uses the processed image path and reports success or failure with a
                            // short toast.
                            boolean ok = MenuUtils.setWallpaper(Done.this, getImagePath());
                            if (ok) {
                                AnalyticsUtils.sendEvent(Done.this, "image", "set_wallpaper", "");
                                Toast.makeText(Done.this, getString(R.string.wallpaper_set), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(Done.this, getString(R.string.wallpaper_error), Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;
                    case 2:
                        if (shareDialog == null) {
                            shareDialog = new RelatedDialog(Done.this, effectId, "painnt");
                        }
                        shareDialog.show();
                        break;
                    case 3:
                        startPrint();
                        break;
                    case 4:
                        onSignedIn();
                        break;
                    // Crop works on a copy in a fresh cache file: the effect manager's preview
                    // path when a manager exists, otherwise pendingUrl.
                    case 5:
                        try {
                            Intent intent = new Intent(Done.this, CropActivity.class);

                            AppUtils.logDebug("DoneActivity", "CROP selected photo " + getImagePath());

                            String cachepath_save = ImageUtils.getCacheFolder(Done.this);
                            String cachefileName_save = FileSaveUtils.getFileName(Done.this, cachepath_save, getAppName(), "jpg");
                            String image_dest = cachepath_save + "/" + cachefileName_save;

                            if (effectManager != null) {
                                AppUtils.logDebug("DoneActivity", "CROP lastValidResultWithoutWatermark: " + effectManager.getPreviewPath());
                                try {
                                    FileSaveUtils.copyFile(new File(effectManager.getPreviewPath()), new File(image_dest));
                                    intent.setData(Uri.fromFile(new File(image_dest)));
                                } catch (Exception e) {
                                    AppUtils.logError("DoneActivity", "Error copying " + effectManager.getPreviewPath() + " to " + image_dest);
                                    // A failed copy breaks out of the switch, so the crop screen
                                    // is not started.
                                    break;
                                }

                            } else {
                                AppUtils.logDebug("DoneActivity", "CROP preview_file_ww: " + pendingUrl);
                                try {
                                    FileSaveUtils.copyFile(new File(pendingUrl), new File(image_dest));
                                    intent.setData(Uri.fromFile(new File(image_dest)));
                                } catch (Exception e) {
                                    AppUtils.logError("DoneActivity", "Error copying " + pendingUrl + " to " + image_dest);
                                    break;
                                }
                            }

                            // Requests a 1:1 crop with request code 1000; onActivityResult then
                            // watermarks, frames and posts the cropped image.
                            intent.putExtra("aspectX", 1);
                            intent.putExtra("aspectY", 1);
                            intent.putExtra("clipboard", true);
                            startActivityForResult(intent, 1000);


                        } catch (NullPointerException e) {
                            // A null source path makes new File throw NullPointerException, which
                            // lands here and is only logged.
                            AppUtils.printStackTrace(e);
                        }
                        break;
                    case 6:
                        shareImage(AppUtils.getShareProviderAuthority(Done.this));
                        break;
                    case 11:
                        // Colors come from the two-argument getColor on API 23 and later and from
                        // the older one-argument form before that.
                        int sheetColor, fabColor;

                        if (AppConfig.SDK_VERSION >= 23) {
                            sheetColor = getResources().getColor(R.color.sheet_done_color, null);
                            fabColor = getResources().getColor(R.color.fab_done_color, null);
                        } else {
                            sheetColor = getResources().getColor(R.color.sheet_done_color);
                            fabColor = getResources().getColor(R.color.fab_done_color);
                        }
                        View root = findViewById(R.id.done_coord_layout);
                        View sheetView = findViewById(R.id.fab_sheet_other_done);
                        View overlay = findViewById(R.id.dim_overlay_done);
                        // Opens the sheet holding the second list, anchored on the main FAB.
                        showMaterialSheet(root, sheetView, overlay, fabParent, sheetColor, fabColor);
                        break;
                    default:
                }
            }
        }));
        // The adapter is attached after the click listener is in place and loads its items
        // straight away.
        shareAdapter = new DoneAdapter(this, true);

        recv.setAdapter(shareAdapter);
        recv.invalidate();
        recv.scrollToPosition(recv.getChildCount() - 1);
        shareAdapter.loadItems();


        RecyclerView recv_other = (RecyclerView) findViewById(R.id.recycler_other);
        recv_other.setHasFixedSize(true);
        NPALinearLayoutManager layoutManager2 = new NPALinearLayoutManager(this);
        recv_other.setLayoutManager(layoutManager2);
        // Other-apps list: ids 7 to 10 each hand the processed image to another app through
        // MenuUtils, but only once savedTemp or saved is true; otherwise an error is logged and
        // shown in a toast.
        recv_other.addOnItemTouchListener(new RecyclerListeners.ItemClickListener(this, new RecyclerListeners.ItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                AppUtils.logDebug("DoneActivity", "recycler onClick position: " + position);
                int id = position;
                if (otherAdapter != null) {
                    DoneAdapter.ShareItem item = (DoneAdapter.ShareItem) otherAdapter.getItem(position);
                    id = item.itemId;
                }

                closeSheetIfOpen();
                switch (id) {
                    case 7:
                        if (processed) {
                            if (savedTemp || saved) {
                                MenuUtils.shareToPaintle(Done.this, getImagePath(), AppUtils.getShareProviderAuthority(Done.this), false);
                            } else {
                                AppUtils.logError("save", "ERROR COLLAGE in saving " + getImagePath());
                                Toast.makeText(Done.this, "ERROR COLLAGE in sending " + getImagePath(), Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;
                    case 8:
                        if (processed) {
                            if (savedTemp || saved) {
                                MenuUtils.shareToSuperBanner(Done.this, getImagePath(), AppUtils.getShareProviderAuthority(Done.this), false);
                            } else {
                                AppUtils.logError("save", "ERROR TEXT in saving " + getImagePath());
                                Toast.makeText(Done.this, "ERROR TEXT in sending " + getImagePath(), Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;
                    case 9:
                        if (processed) {
                            if (savedTemp || saved) {
                                MenuUtils.shareToSuperPhoto(Done.this, getImagePath(), AppUtils.getShareProviderAuthority(Done.this), false);
                            } else {
                                AppUtils.logError("save", "ERROR in saving " + getImagePath());
                                Toast.makeText(Done.this, "ERROR in saving " + getImagePath(), Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;
                    case 10:
                        if (processed) {
                            if (savedTemp || saved) {
                                MenuUtils.shareToPainnt(Done.this, getImagePath(), AppUtils.getShareProviderAuthority(Done.this), false);
                            } else {
                                AppUtils.logError("save", "ERROR in saving " + getImagePath());
                                Toast.makeText(Done.this, "ERROR in saving " + getImagePath(), Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;
                    default:
                }
            }
        }));
        otherAdapter = new DoneAdapter(this, false);

        recv_other.setAdapter(otherAdapter);
        recv_other.invalidate();
        recv_other.scrollToPosition(recv.getChildCount() - 1);
        otherAdapter.loadItems();

        // A touch-down on the result image collapses the menu; returning false lets the image view
        // still receive the gesture.
        this.getImageView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                final int action = motionEvent.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    setupButtons();
                }
                return false;
            }
        });

        // Moves the FAB above the ads and the image, then shows it
        Runnable run = new Runnable() {
            @Override
            public void run() {
                View ads = findViewById(R.id.ad_done);
                View fab_menu = findViewById(R.id.fab_plus_share);
                View fab = findViewById(R.id.fab_parent);
                View root = findViewById(R.id.done_coord_layout);

                // If any of the four views is missing, nothing is moved and the FAB is not shown
                // by this runnable.
                if (fab_menu != null && fab != null && root != null && ads != null) {
                    int ads_height = ads.getHeight();
                    int root_height = root.getHeight();
                    int image_height = getImageView().getImageHeight();
                    int fab_height = fab.getHeight() + AppUtils.dpToPx(Done.this, 16);
                    // space_height is the free band beside the image. Example: root 1600, image
                    // 1000, ads 100 gives (1600 - 1000 - 100) / 2 = 250; a 112 px FAB plus 32 px
                    // for 16 dp gives fab_height 144, so the overlap is 144 - 250 = -106, meaning
                    // none.
                    int space_height = (int) ((root_height - image_height - ads_height) / 2.0f);
                    int fabHeight_overlay = fab_height - space_height;

                    int root_width = root.getWidth();
                    int image_width = getImageView().getImageWidth();
                    int fab_width = fab.getWidth() + AppUtils.dpToPx(Done.this, 16);
                    // space_width is the side gap: root 1080 and image 1000 give 40, so a
                    // fab_width of 144 overlaps by 104.
                    int space_width = (int) ((root_width - image_width) / 2.0f);
                    int fabWidth_overlay = fab_width - space_width;

                    AppUtils.logDebug("MarginRunnable", "ads.getHeight(): " + ads_height);
                    AppUtils.logDebug("MarginRunnable", "getBigTouchImageView().getHeight(): " + image_height);
                    AppUtils.logDebug("MarginRunnable", "root_height: " + root_height);
                    AppUtils.logDebug("MarginRunnable", "fab.getHeight: " + fab.getHeight());
                    AppUtils.logDebug("MarginRunnable", "fab_height: " + fab_height);
                    AppUtils.logDebug("MarginRunnable", "space_height: " + space_height);
                    AppUtils.logDebug("MarginRunnable", "fabHeight_overlay : " + fabHeight_overlay);
                    AppUtils.logDebug("MarginRunnable", "getBigTouchImageView().getWidth: " + image_width);
                    AppUtils.logDebug("MarginRunnable", "root_width: " + root_width);
                    AppUtils.logDebug("MarginRunnable", "fab.getWidth: " + fab.getWidth());
                    AppUtils.logDebug("MarginRunnable", "fab_width: " + fab_width);
                    AppUtils.logDebug("MarginRunnable", "space_width: " + space_width);
                    AppUtils.logDebug("MarginRunnable", "fabWidth_overlay : " + fabWidth_overlay);
                    AppUtils.logDebug("MarginRunnable", "watermark : " + watermark);
                    AppUtils.logDebug("MarginRunnable", "final : " + (watermark && fabHeight_overlay > fab_height / 2 && fabWidth_overlay > 0));

                    // The default placement only lifts the FAB above the ads. The raised placement
                    // applies when there is no frame url, the watermark is on, the vertical
                    // overlap exceeds half of fab_height and there is some horizontal overlap.
                    if ((frame != null && frame.url != null) || !(watermark && fabHeight_overlay > fab_height / 2 && fabWidth_overlay > 0)) {
                        // With zero ad height nothing is changed and the layout's own margins
                        // stay.
                        if (ads_height > 0) {
                            RelativeLayout.LayoutParams lp_menu = (RelativeLayout.LayoutParams) fab_menu.getLayoutParams();
                            lp_menu.setMargins(0, 0, AppUtils.dpToPx(Done.this, 16), ads_height);
                            fab_menu.setLayoutParams(lp_menu);
                            fab_menu.invalidate();

                            CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
                            lp.setMargins(0, 0, AppUtils.dpToPx(Done.this, 16), ads_height);
                            fab.setLayoutParams(lp);
                            fab.invalidate();
                        }
                    } else {
                        RelativeLayout.LayoutParams lp_menu = (RelativeLayout.LayoutParams) fab_menu.getLayoutParams();
                        // Raised bottom margin is fab_height minus half the FAB plus half the ads;
                        // with fab_height 144, FAB 112 and ads 100 that is 144 - 56 + 50 = 138 px.
                        lp_menu.setMargins(0, 0, AppUtils.dpToPx(Done.this, 16), fab_height - fab.getHeight() / 2 + ads_height / 2);
                        fab_menu.setLayoutParams(lp_menu);
                        fab_menu.invalidate();

                        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
                        lp.setMargins(0, 0, AppUtils.dpToPx(Done.this, 16), fab_height - fab.getHeight() / 2 + ads_height / 2);
                        fab.setLayoutParams(lp);
                        fab.invalidate();
                    }
                    // The FAB is revealed with the pop-up animation only after its margins are
                    // set, so it never appears at the old spot.
                    fab.clearAnimation();
                    fab.setVisibility(View.VISIBLE);
                    Animation animation = AnimationUtils.loadAnimation(Done.this, R.anim.pop_up);
                    fab.startAnimation(animation);
                }
            }
        };
        // Delayed 800 ms so the views have been laid out and getHeight() and getWidth() return
        // measured sizes instead of zero.
        new Handler().postDelayed(run, 800);

        // Non-premium users always have HD forced off in the shared options.
        if (!isPremium()) config.alwaysHD = false;


        if (config.alwaysHD) {
            AppUtils.logDebug("tag", "el hd is enabled");
        }
    }

    /**
     * Relaunches the rendering screen with every original extra plus overrides: full HD quality,
     * the current result as last preview, the effect id and the offer flags. mImageFile must
     * already be set.
     */
    @Override
    protected void startHd() {

        Intent intent = new Intent(this, ProgressGrid.class);
        if (getIntent() != null && getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        intent.putExtra("quality", "fhd");
        intent.putExtra("last_preview_image", mImageFile.getAbsolutePath());
        intent.putExtra("effid", effectId);
        intent.putExtra("not_offers", true);
        intent.putExtra("offer_purchase", true);

        startActivity(intent);
    }

    /**
     * Called whenever the image is touched or a menu action fires. The menu is hidden 100 ms after
     * the collapse() call.
     */
    private void setupButtons() {
        // Hiding waits 100 ms after collapse(), so the collapse starts while the menu is still
        // visible.
        if (fabMenu != null) {
            fabMenu.collapse();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fabMenu.setVisibility(View.GONE);
                }
            }, 100);
        }
    }

    /**
     * Saves nothing. It only makes the menu visible and calls expand() 100 ms later.
     */
    private void saveImageFile() {
        if (fabMenu != null) {
            fabMenu.setVisibility(View.VISIBLE);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fabMenu.expand();
                }
            }, 100);
        }
    }

    /**
     * Looks up the FAB views again and rebinds every listener. It runs from onCreate and again
     * each time the sheet's onSheetHidden() callback releases the sheet.
     */
    private void shareFile() {
        // Clears any click listener on the menu itself so only its buttons react.
        fabMenu = (FloatingActionsMenu) findViewById(R.id.fab_plus_share);
        if (fabMenu != null) {
            fabMenu.setOnClickListener(null);
        }
        fabParent = (FabGetBase) findViewById(R.id.fab_parent);
        if (fabParent != null) {
            fabParent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.logDebug("FAM", "FAB onClick");
                    AppUtils.logDebug("FAM", "FAB fav_fam.isExpanded(): " + fabMenu.isExpanded());
                    // isExpanded() decides which way the FAB click toggles the menu.
                    if (fabMenu.isExpanded()) {
                        setupButtons();
                    } else {
                        saveImageFile();
                    }
                }
            });
        }

        // In refilter mode the submit button gets the finish title but keeps the same onSignedIn
        // action.
        if (refilterMode) {
            FloatingActionButton fabSubmitCommunity = (FloatingActionButton) findViewById(R.id.fab_submit_community);
            fabSubmitCommunity.setTitle(getString(R.string.refilter_finish));
        }
        // Each menu button runs its action and then collapses the menu.
        findViewById(R.id.fab_submit_community).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSignedIn();
                setupButtons();
            }
        });

        findViewById(R.id.fab_save_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveToGallery();
                setupButtons();
            }
        });

        // Share collapses the menu first and opens the share sheet 100 ms later.
        findViewById(R.id.fab_share_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setupButtons();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int sheetColor, fabColor;

                        if (AppConfig.SDK_VERSION >= 23) {
                            sheetColor = getResources().getColor(R.color.sheet_done_color, null);
                            fabColor = getResources().getColor(R.color.fab_done_color, null);
                        } else {
                            sheetColor = getResources().getColor(R.color.sheet_done_color);
                            fabColor = getResources().getColor(R.color.fab_done_color);
                        }
                        View root = findViewById(R.id.done_coord_layout);
                        View sheetView = findViewById(R.id.fab_sheet_share_done);
                        View overlay = findViewById(R.id.dim_overlay_done);
                        showMaterialSheet(root, sheetView, overlay, fabParent, sheetColor, fabColor);
                    }
                }, 100);
            }
        });

    }


    //-------------------- Material Sheet Navigation ------------------------

    private com.gordonwong.materialsheetfab.MaterialSheetFab materialSheet;


    /**
     * Closes the Material Sheet if opened.
     *
     * @return true if Sheet was open, false otherwise.
     */
    private boolean closeSheetIfOpen() {
        // Clears the FAB animation before hideSheet() so the sheet's closing animation is not
        // fighting a running one.
        if (materialSheet != null && materialSheet.isSheetVisible()) {
            if (fabParent != null) {
                fabParent.clearAnimation();
            }
            materialSheet.hideSheet();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Makes the sheet and overlay visible and builds a new sheet object around the given FAB on
     * every call; nothing happens if the sheet, FAB or overlay view is missing.
     */
    private void showMaterialSheet(final View root, final View sheet, final View overlay, final FabGetBase fab, int sheetColor, int fabColor) {
        if (sheet != null && fab != null && overlay != null) {
            sheet.setVisibility(View.VISIBLE);
            overlay.setVisibility(View.VISIBLE);

            // Initialize material sheet FAB
            materialSheet = new com.gordonwong.materialsheetfab.MaterialSheetFab<>(
                    fab, sheet, overlay,
                    sheetColor, fabColor);

            // Set material sheet event listener
            materialSheet.setEventListener(new com.gordonwong.materialsheetfab.MaterialSheetFabEventListener() {
                @Override
                public void onShowSheet() {
                    // onShowSheet() also hides the FAB menu so it does not show over the sheet.
                    super.onShowSheet();
                    fabMenu.setVisibility(View.GONE);
                }

                @Override
                public void onSheetShown() {
                    super.onSheetShown();

                    // Once shown, both lists inside the sheet are scrolled to their last laid-out
                    // child.
                    RecyclerView recv_share = (RecyclerView) sheet.findViewById(R.id.recycler_share);
                    if (recv_share != null) {
                        recv_share.scrollToPosition(recv_share.getChildCount() - 1);
                    }

                    RecyclerView recv_other = (RecyclerView) sheet.findViewById(R.id.recycler_other);
                    if (recv_other != null) {
                        recv_other.scrollToPosition(recv_other.getChildCount() - 1);
                    }
                }

                @Override
                public void onHideSheet() {
                    super.onHideSheet();
                }

                @Override
                public void onSheetHidden() {
                    super.onSheetHidden();
                    // The onSheetHidden() callback hides the sheet and overlay, shows the FAB
                    // again, releases the sheet object and rebinds the FAB listeners. The next
                    // open therefore starts from a fresh sheet.
                    if (sheet != null) {
                        sheet.setVisibility(View.GONE);
                    }
                    if (overlay != null) {
                        overlay.setVisibility(View.GONE);
                    }
                    if (materialSheet != null) {
                        materialSheet.showFab();
                        materialSheet = null;
                    }
                    shareFile();
                }
            });

            // Show material sheet
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The click that opens the sheet runs 100 ms later, after clearing any
                    // animation still running on the FAB.
                    fab.clearAnimation();
                    fab.performClick();
                }
            }, 100);
        }
    }


    /**
     * Left empty, so nothing is uploaded from this screen.
     */
    @Override
    public void startServerUpload(){}

    /**
     * Does nothing without extras, leaving every field at its default, including the watermark
     * value set at construction.
     */
    private void readIntentExtras(){
        Bundle bundle = getIntent().getExtras();
        if(bundle!=null){
            offlineEffect = bundle.getBoolean("offline_effect", false);

            originalPhoto = bundle.getString("selected_photo", null);

            // A missing watermark extra means on for non-premium users and off for premium ones.
            watermark = bundle.getBoolean("watermark", isPremium() ? false : true);

            frame = bundle.getParcelable("frame");

            thumbMd = bundle.getString("thumb_md");

            effectName = bundle.getString("effect_name");
            effectCreator = bundle.getString("effect_creator");

            AppUtils.logDebug("DoneActivity", "selected_photo: " + originalPhoto);
            AppUtils.logDebug("DoneActivity", "offline_effect: " + offlineEffect);
            AppUtils.logDebug("DoneActivity", "watermark: " + watermark);
            AppUtils.logDebug("DoneActivity", "frame: " + frame);
            if (frame != null) {
                AppUtils.logDebug("DoneActivity", "frame.id: " + frame.id);
                AppUtils.logDebug("DoneActivity", "frame.name: " + frame.name);
                AppUtils.logDebug("DoneActivity", "frame.url: " + frame.url);
            }

            // Stays null when the extra is absent; the crop action then falls back to pendingUrl.
            effectManager = bundle.getParcelable("effectTaskManager");

            // imageUrl, the preview file and pendingUrl come from three separate extras; only the
            // preview file is copied here.
            imageUrl = bundle.getString("output_link");

            AppUtils.logDebug("DoneActivity", "getIntentOption image_url: "+imageUrl);

            String preview_file = bundle.getString("output_file");

            AppUtils.logDebug("DoneActivity", "preview_file "+preview_file);

            pendingUrl = bundle.getString("output_file_ww");

            // The preview is copied into a new cache file named by the inherited cachePath and
            // cacheFileName; savedTemp is set only when the copy succeeds.
            if (preview_file != null) {
                cachePath = ImageUtils.getCacheFolder(this);
                cacheFileName = FileSaveUtils.getFileName(this, cachePath, getAppName(), "jpg");
                try {
                    FileSaveUtils.copyFile(new File(preview_file), new File(cachePath, cacheFileName));
                    AppUtils.logDebug("DoneActivity", "cachefilename " + cachePath + "/" + cacheFileName);
                    savedTemp = true;
                } catch (IOException e) {
                    AppUtils.logErrorWithThrowable("DoneActivity", "IOexception copying " + preview_file + " to " + cachePath + "/" + cacheFileName, e);
                }
            }
        }
    }

    /**
     * Copies any parameters held by the effect manager onto the parsed effect, hands it over with
     * setOfflineEffect and only then calls canStart(). effectManager must be set; a null effect
     * only logs an error and nothing starts.
     */
    @Override
    public void onParsed(OfflineEffect oe) {
        if(oe!=null){
            AppUtils.logDebug("DoneActivity", "parsed oe correctly "+oe);
            Map<String,String> params = effectManager.params;
            if(params!=null && params.size()>0) oe.replaceValues(params);
            // Images larger than 2500 (from getResultSize) get a "please wait" toast before
            // processing starts.
            if(effectManager.getResultSize()>2500) runOnUiThread(bigImageToast);
            effectManager.setOfflineEffect(oe);
            effectManager.canStart();
        }
        else{
            AppUtils.logError("DoneActivity","failed oe parsing!!");
        }
    }

    /**
     * The unlock icon with the gem drawable appears only for non-premium users and the go item is
     * always hidden; onImageReady rebuilds this menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.go, menu);
        if(!isPremium()){
            menu.findItem(R.id.unlock_icon).setVisible(true);
            menu.findItem(R.id.unlock_icon).setIcon(R.drawable.pnnt_gem);
        }
        menu.findItem(R.id.menu_go).setVisible(false);

        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Home goes back and the unlock icon opens the locked dialog; true is returned for every item.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        AppUtils.logDebug("DoneActivity","item selected "+ item.getTitle());
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.unlock_icon:
                startSubscription();
                break;
            default:
        }
        return true;
    }

    // The result arrives already rendered by ProgressGrid, so there is no progress view here: the
    // action bar title ("processing" / "nice work") set by the base class tells the state.
    @Override protected void showProgress(){}

    @Override protected void hideProgress(){}

    @Override
    public TextView getRetryButton(){
        return (TextView) findViewById(R.id.retry);
    }
    @Override
    public TextView getCancelButton(){
        return (TextView) findViewById(R.id.cancel);
    }

    /**
     * Always null, so reportProgress never updates a bar.
     */
    @Override
    public ProgressBar getProgressBar(){
        return null;
    }

    @Override
    protected BigTouchImageView getImageView(){
        return ((BigTouchImageView) findViewById(R.id.big_finished_image));
    }

    /**
     * Returns the cached flag without querying billing itself.
     */
    @Override
    public boolean isPremium()
    {
        AppUtils.logDebug("DoneActivity", "isFull:" + fullVersion);
        return fullVersion;
    }

    /**
     * Only non-premium users get a banner, and only when AdManager allows ads; adView is stored
     * only on the non-manufacturer path, for later pause, resume and detach.
     */
    @Override
    public void showAds()
    {
        if (!isPremium()) {
            AdManager.runIfAdsAllowed(this, new Runnable() {
                @Override
                public void run() {
                    if(!AppUtils.isDeviceManufacturer()){
                        adView = AdManager.loadBannerAd(Done.this, R.id.fr, R.id.ad_done, adIdMain);
                    }
                    else {
                        AdManager.createAmazonBanner(Done.this, R.id.fr, R.id.ad_done, adIdSecondary);
                    }
                }
            });
        }
    }

    /**
     * Detaches the stored banner for non-premium users under the same ad check.
     */
    @Override
    public void releaseResources(){
        if (!isPremium()) {
            AdManager.runIfAdsAllowed(this, new Runnable() {
                @Override
                public void run() {
                    AdManager.detachAdView(Done.this, R.id.ad_done, adView);
                }
            });
        }
    }


    @Override
    protected void onImageReady(){
        if(finishButton!= null && refilterMode) {
            finishButton.setVisibility(View.VISIBLE);
        }

        // Rebuilds the options menu so the unlock icon matches the current state.
        supportInvalidateOptionsMenu();
    }

    @Override
    protected void onPause() {
        // Dismisses the related-effects dialog on every pause; it returns only on another tap.
        if(shareDialog!=null) shareDialog.dismiss();
        super.onPause();
    }

    /**
     * Banner pause and resume apply only to non-premium users and act on the stored adView.
     */
    @Override
    public void pauseWork() {
        if (!isPremium()) {
            AdManager.runIfAdsAllowed(this, new Runnable() {
                @Override
                public void run() {
                    AdManager.pauseBannerAd(adView);
                }
            });
        }
    }

    @Override
    public void resumeWork() {
        if (!isPremium()) {
            AdManager.runIfAdsAllowed(this, new Runnable() {
                @Override
                public void run() {
                    AdManager.resumeBannerAd(adView);
                }
            });
        }

    }

    /**
     * No extra state is kept across recreation; onCreate reads the launch extras again instead.
     */
    @Override
    protected void saveExtraState(Bundle outState){}

    @Override
    protected void restoreExtraState(Bundle savedInstanceState){}

    /**
     * Converts the 0 to 1 fraction to a percent, e.g. 0.427 rounds to 43; with no bar only the
     * debug log of native heap allocated over total, in MB, runs.
     */
    @Override
    public void reportProgress(float progress) {
        if(getProgressBar() != null){
            AppUtils.logDebug("DoneActivity", "update progress common_task_id progress " + Math.round(progress * 100) + " max " + getProgressBar().getMax());
            getProgressBar().setProgress(Math.round(progress * 100));
        }
        if(AppConfig.DEBUG) {
            AppUtils.logDebug("DoneActivity", "Memory after step: " + ((float) Debug.getNativeHeapAllocatedSize() / 1024 / 1024) + "MB/" + ((float) Debug.getNativeHeapSize() / 1024 / 1024) + "MB");
        }
    }

    /**
     * Treats this callback as a canceled task and runs the base retry task.
     */
    @Override
    public void onStart2(){
        AppUtils.logDebug("DoneActivity", "Canceled task");
        retryTask.run();
    }

    /**
     * Shows the error code in a short toast, then runs the retry task.
     */
    @Override
    public void reportCode(int errorCode) {
        AppUtils.logDebug("DoneActivity", "ERROR common_task_id " + errorCode);
        Toast.makeText(this, getString(R.string.error_short) + " " + errorCode, Toast.LENGTH_SHORT).show();
        retryTask.run();
    }

    @Override
    public void reportBitmap(Bitmap result) {
        AppUtils.logDebug("DoneActivity", "Finished bitmap " + result);
    }

    @Override
    public void reportPath(String output_image_path) {
        AppUtils.logDebug("DoneActivity", "Finished photo " + output_image_path);

        // Each result is copied to a new cache file name, and mImageFile points at that copy.
        cachePath = ImageUtils.getCacheFolder(this);
        cacheFileName = FileSaveUtils.getFileName(this, cachePath, getAppName(), "jpg");
        String tmp_result = new File(cachePath, cacheFileName).getAbsolutePath();
        AppUtils.logDebug("DoneActivity", "cache image path " + tmp_result);

        // mImageFile points at the new name before the copy; a successful copy marks savedTemp and
        // runs the result task, a failed one runs the retry task.
        mImageFile = new File(tmp_result);
        try {
            FileSaveUtils.copyFile(new File(output_image_path), mImageFile);
            savedTemp = true;
            showResultTask.run();
        } catch (IOException e) {
            AppUtils.logError("DoneActivity", "Error copying " + output_image_path + " to " + tmp_result);
            retryTask.run();
        }
    }

    @Override
    public void reportTask(long finished_at, long duration) {
    }

    @Override
    public void onComplete() {
        AppUtils.logDebug("DoneActivity", "Downloads started.");
    }

    @Override
    public void reportDouble(double total_time) {
    }

    @Override
    public void reportFlag(boolean all_ok) {
        AppUtils.logDebug("DoneActivity", "Downloads finished. all_ok=" + all_ok);
    }

    @Override
    public void onCancel2() {
    }

    /**
     * super runs first. An OK crop result for 1000 is post-processed on a worker thread; request
     * 10101 goes to the subscription helper on the non-OK branch.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if(requestCode == 1000) {
                if (data != null) {
                    final Uri uri = data.getData();
                    if (uri != null) {
                        final ProgressDialog progress = new ProgressDialog(this, R.style.Theme_AlertDialogStyle);
                        progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        progress.setMessage(getString(R.string.processing));
                        progress.show();

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The crop URI is turned into a file path and given a .jpg
                                // extension before any editing.
                                String crop_image_path = AppUtils.getImagePath(Done.this, uri);
                                crop_image_path = AppUtils.appendJpgExtension(crop_image_path);

                                AppUtils.logDebug("DoneActivity", "crop_image_path: " + crop_image_path);

                                // Watermark and then frame both write over the same file in place,
                                // so the frame step reads the watermarked version.
                                if (watermark) {
                                    String watermark = AppUtils.getWatermarkPath(Done.this);
                                    Ipvm.applyWatermark(Done.this, crop_image_path, watermark, crop_image_path);
                                }

                                if (frame != null && frame.id > 0) {
                                    Ipvm.applyFrame(
                                            Done.this,
                                            crop_image_path,
                                            crop_image_path,
                                            EffectTaskManagerPnnt.getFramePath(Done.this, frame.id + "_tl.png"),
                                            EffectTaskManagerPnnt.getFramePath(Done.this, frame.id + "_tm.png"),
                                            EffectTaskManagerPnnt.getFramePath(Done.this, frame.id + "_tr.png"),
                                            EffectTaskManagerPnnt.getFramePath(Done.this, frame.id + "_ml.png"),
                                            EffectTaskManagerPnnt.getFramePath(Done.this, frame.id + "_mr.png"),
                                            EffectTaskManagerPnnt.getFramePath(Done.this, frame.id + "_bl.png"),
                                            EffectTaskManagerPnnt.getFramePath(Done.this, frame.id + "_bm.png"),
                                            EffectTaskManagerPnnt.getFramePath(Done.this, frame.id + "_br.png")
                                    );
                                }
                                final String image_path = crop_image_path;

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Back on the UI thread the share is recorded, the dialog
                                        // closed and the image handed to the Instagram share
                                        // helper when the path is non-empty.
                                        AnalyticsUtils.sendEvent(Done.this, "image", "instagram", effectId);
                                        recordAction("share");
                                        if (progress != null && progress.isShowing()) {
                                            progress.dismiss();
                                        }
                                        if(image_path != null && !image_path.equals("")){
                                            MenuUtils.shareToInstagram(Done.this, image_path, AppUtils.getShareProviderAuthority(Done.this), false, false);
                                        }
                                    }
                                });

                            }
                        }).start();
                    }
                }
            }
        } else {
            if (requestCode == 10101) {
                shareHelper.handleActivityResult(this, requestCode, resultCode, data);
            }
        }
    }

    /**
     * Single-page adapter for the two action lists: isShare picks which item set the first page
     * returns, and bindHolder renders each ShareItem's icon, title and background.
     */
    private class DoneAdapter extends com.obvotra.components.community.PagedRecyclerAdapter {
        private LayoutInflater inflater;
        private boolean isShare;

        public DoneAdapter(Activity activity, boolean isShare) {
            // No data sources are passed to the base adapter; items come only from
            // getCreationList.
            super(activity, null, null);
            if(activity != null) {
                inflater = LayoutInflater.from(activity);
            }

            this.isShare = isShare;
        }

        @Override
        public void release() {
            // Drops the inflater reference before the base release.
            inflater = null;
            super.release();
        }

        /**
         * Only page 1 has items, so any later page returns an empty list. Share set: 11, then 1
         * unless isDeviceManufacturer(), then 2, 3, 5 and 6; other set: 7 to 10. These ids are the
         * keys switched on in onCreate.
         */
        @Override
        protected List<Object> getCreationList(int currentPage) {
            AppUtils.logDebug("DoneAdapter", "getCreationList currentPage: " + currentPage);
            List<Object> list_item = new LinkedList<Object>();
            if (currentPage == 1) {
                if (isShare) {
                    list_item.add(new DoneAdapter.ShareItem(11, R.drawable.zentevan_icon, getString(R.string.other_apps)));

                    if(!AppUtils.isDeviceManufacturer()){
                        list_item.add(new DoneAdapter.ShareItem(1, R.drawable.drawer_menu_wallpaper, getString(R.string.wallpaper)));
                    }

                    list_item.add(new DoneAdapter.ShareItem(2, R.drawable.drawer_related, getString(R.string.related_effects)));
                    list_item.add(new DoneAdapter.ShareItem(3, R.drawable.drawer_order, getString(R.string.order_print)));
                    list_item.add(new DoneAdapter.ShareItem(5, R.drawable.drawer_instagram, getString(R.string.post_instagram)));
                    list_item.add(new DoneAdapter.ShareItem(6, R.drawable.share, getString(R.string.share)));

                } else {
                    list_item.add(new DoneAdapter.ShareItem(7, R.drawable.icon_ptl, getString(R.string.share_collage)));
                    list_item.add(new DoneAdapter.ShareItem(8, R.drawable.icon_sb, getString(R.string.share_text)));
                    list_item.add(new DoneAdapter.ShareItem(9, R.drawable.icon_sp, getString(R.string.share_effect)));
                    list_item.add(new DoneAdapter.ShareItem(10, R.drawable.icon_pnnt, getString(R.string.use_in_other)));
                }
            }
            return list_item;
        }

        /**
         * itemId links a row to its click action; iconRes and title are what the row displays.
         */
        public class ShareItem {
            int itemId;
            int iconRes;
            String title;

            public ShareItem(int itemId, int iconRes, String title) {
                this.itemId = itemId;
                this.iconRes = iconRes;
                this.title = title;
            }
        }

        /**
         * The view references are filled in by createHolder, not by this constructor.
         */
        public class ItemHolder extends RecyclerView.ViewHolder {
            ImageView icon;
            TextView titleView;
            View rootView;

            public ItemHolder(View itemView) {
                super(itemView);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((ItemHolder) holder, position);
        }

        /**
         * Needs the inflater, so it must not run after release().
         */
        public ItemHolder createHolder(ViewGroup parent, int viewType) {
            AppUtils.logDebug("DoneAdapter", "onCreateViewHolder");
            View v = inflater.inflate(R.layout.recycler_done, parent, false);
            ItemHolder vh = new ItemHolder(v);
            vh.icon = (ImageView) v.findViewById(R.id.image);
            vh.titleView = (TextView) v.findViewById(R.id.company);
            vh.rootView = v.findViewById(R.id.root);
            return vh;
        }

        public void bindHolder(ItemHolder holder, int position) {
            AppUtils.logDebug("DoneAdapter", "onBindViewHolder position: " + position);
            DoneAdapter.ShareItem item = (DoneAdapter.ShareItem) getItem(position);

            if(item != null) {
                // Falls back to the play drawable if decoding the icon runs out of memory.
                try {
                    holder.icon.setImageResource(item.iconRes);
                } catch (OutOfMemoryError e) {
                    AppUtils.printStackTrace(e);
                    holder.icon.setImageResource(R.drawable.play);
                }
                holder.titleView.setText(item.title);

                // Ids 6 and 10 get the colored background; every other item gets the plain one.
                if (item.itemId != 6 && item.itemId != 10) {
                    holder.rootView.setBackgroundResource(R.drawable.recycle_bg);
                } else {
                    holder.rootView.setBackgroundResource(R.drawable.recycle_bg_colored);
                }
            }
        }
    }
}
