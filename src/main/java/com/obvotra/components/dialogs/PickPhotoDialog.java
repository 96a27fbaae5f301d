/*
 * Abstract dialog that lets the user get a photo from the gallery, the camera or the SocialPhotos
 * picker, then crops it, previews it and can save it to the public Pictures folder. Subclasses
 * supply the thumbnail URL, crop intent, mask URL, photo kind and the preview callbacks. The
 * buttons start activities on the owner activity, so that activity has to pass its results to
 * handleActivityResult and its permission results to handlePermissionResult. Each result handler
 * sets selectedPhotoUrl, refreshes the preview through refreshPreview and updateVisibility, and
 * usually starts a crop whose result leads to onReadyToContinue. Gallery content URIs are copied
 * in a DownloadPhotoTask while photoDownloading is true. The ProgressBackgroundInterface callbacks
 * drive a status row for a running ProgressBackgroundThread, and the static fields mode,
 * selectedImageUri and noPhotoSelected are shared by every instance.
 */
package com.obvotra.components.dialogs;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvotra.components.R;
import com.obvotra.components.activities.MainDrawerActivity;
import com.obvotra.components.activities.ProgressBackgroundThread;
import com.obvotra.components.community.CommunityUtils;
import com.obvotra.components.facebook.SocialPhotos;
import com.obvotra.components.files.FileSaveUtils;
import com.obvotra.components.images.GlideHelper;
import com.obvotra.components.images.ImageUtils;
import com.obvotra.components.utils.AnalyticsUtils;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;
import com.obvotra.components.utils.CacheManager;
import com.obvotra.components.utils.PermissionUtils;
import com.obvotra.components.views.GreyableButton;

import io.zentevan.opengl.ProgressBackgroundInterface;

import java.io.File;
import java.io.IOException;

/**
 * Subclasses must implement the preview, thumbnail, crop-intent, mask and photo-set callbacks.
 * Because the constructor runs initDialog, the abstract onLoaded is called before any subclass
 * field initializer has run.
 */
public abstract class PickPhotoDialog extends Dialog implements ProgressBackgroundInterface {


    /**
     * PREVIEW_MODE keeps the info icon visible in updateVisibility, and makes each progress
     * callback mark the preview as shown before it redraws the panels.
     */
    public enum PickMode {
        PREVIEW_MODE, DESCRIPTION_MODE
    }

    /**
     * Static, so one value is shared by all dialogs. It is assigned only here and in
     * setupPreviewToggle, so once any dialog switches to preview mode it stays in that mode for
     * the rest of the process.
     */
    public static PickMode mode = PickMode.DESCRIPTION_MODE;

    /**
     * Static URI of the latest pick: openCamera stores the camera output target here, and the
     * gallery, camera and crop result handlers overwrite it with the URI they receive.
     */
    public static Uri selectedImageUri;
    /**
     * Static flag read by setupButtons to decide whether the save button starts hidden. It is
     * cleared after a crop, camera or Facebook pick and set again after a save or a direct-path
     * gallery pick.
     */
    private static boolean noPhotoSelected = true;

    private GreyableButton saveButton;

    protected String effectId;

    public boolean photoDownloading = false;

    protected Button galleryButton, cameraButton, facebookButton;

    /**
     * Chooses which branch updateVisibility takes: when true the scroll view is shown and the
     * buttons and preview panel are hidden.
     */
    protected boolean previewShown = false; //preview shown

    /**
     * Set together with previewShown when a preview is requested. resumePreview consumes it once,
     * on the first progress callback after that.
     */
    protected boolean pendingPreview = false; //preview is disabled because of refilter

    /**
     * Read only by resumePreview: when true, the info icon is hidden as the pending preview
     * resumes.
     */
    protected boolean effectLocked = false; //load preview only if the effect is unlocked

    /**
     * Local file path of the current photo. An empty string means "none" or "failed", and it is
     * the only value for which updateVisibility shows the source buttons.
     */
    protected String selectedPhotoUrl;

    /**
     * Status row that onProgress, onDone and onError show and onCancel hides. A tap on it is
     * delegated to onVideoStatusClicked(true).
     */
    private View videoStatusView; //Video status when a refilter focused

    /**
     * Assigned only in initDialog. Both the description toast and the icon visibility read this
     * field, not the description argument of loadEffect.
     */
    private String effectDescription = null;

    /**
     * When non-null, the gallery, camera and Facebook actions are not run directly. Each is
     * handed, together with this runnable, to CommunityUtils.confirmExitRefilter.
     */
    private Runnable exitRefilter;

    /**
     * Accepts the request codes this dialog starts or handles: 0 gallery, 1 camera, 2 social
     * picker, 4 crop, and 5, which handleActivityResult treats as a gallery result without the
     * automatic crop. For example, 3 returns false.
     */
    public static boolean isValidRequestCode(int requestCode) {
        return requestCode == 0 || requestCode == 1 ||
                requestCode == 2 || requestCode == 4 ||
                requestCode == 5;
    }

    @Override
    public void onBackPressed() {
        AppUtils.logDebug("PickPhotoDialogAbs", "back pressed");
        // The dialog is also dismissed and the owner activity finished only when the owner is a
        // MainDrawerActivity whose current fragment is ready. super.onBackPressed runs afterwards
        // in every case, and for this cancelable dialog that cancels it.
        if (getOwnerActivity() instanceof MainDrawerActivity) {
            if (((MainDrawerActivity)getOwnerActivity()).isCurrentFragmentReady()) {
                AppUtils.logError("PickPhotoDialogAbs", "Starting from web BACK --> FINISH");
                dismiss();
                getOwnerActivity().finish();
            }
        }
        super.onBackPressed();
    }

    private void initDialog(Activity activity, String effid, String name, String description, String selected_photo_url,
            boolean preview, boolean locked) {

        // Hace transparente el dialogo
        getWindow().setBackgroundDrawable(new ColorDrawable(0));

        // requestFeature must come before setContentView, or Android throws. The transparent
        // background set just before it has to be in place before the layout is drawn.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pickphotodialog);
        // Below API 16 the content container gets an opaque color resource instead of the layout's
        // own background.
        if (AppConfig.sdkVersion < 16) {
            findViewById(R.id.LinearLayout02).setBackgroundColor(activity.getResources().getColor(R.color.pickphotodialog_content_without_transparency));
        }

        // Set this dialog activity
        setOwnerActivity(activity);

        // sets the selected photo URL
        selectedPhotoUrl = selected_photo_url;

        // sets the effect description
        effectDescription = description;

        AppUtils.logDebug("PickPhotoDialogAbs", "init selected_photo_url to " + selected_photo_url);

        // loads and effect function and info
        if (!(effid==null || effid.equals(""))) {
            this.effectId = effid;
            loadEffect(effid, name, description, preview, locked);
        } else {
            if (preview) {
                AppUtils.logDebug("PickPhotoDialogAbs", "preview: true");
                previewShown = true;
                pendingPreview = true;
                setupPreviewToggle();
            }
            hideHeader();
        }
        AppUtils.logDebug("PickPhotoDialogAbs", "preview: " + previewShown);
        AppUtils.logDebug("PickPhotoDialogAbs", "selected_photo_url: " + selected_photo_url + " effid: " + effectId);
        // These steps bind listeners to views of the inflated layout, so they must follow
        // setContentView. onLoaded comes last so that the subclass sees a fully wired dialog.
        setupVideoStatus();
        setupButtons();
        onLoaded();
    }

    protected void setupPreviewToggle() {
        // Writes the static mode, so all dialogs see preview mode from now on. The info icon
        // becomes a show/hide toggle for the preview.
        mode = PickMode.PREVIEW_MODE;
        findViewById(R.id.effect_description).setVisibility(View.VISIBLE);
        findViewById(R.id.effect_description).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.logDebug("PickPhotoDialogAbs", "ENTRO");
                // Hiding: updateVisibility(false) chooses the buttons or the preview panel from
                // selectedPhotoUrl, the icon is forced visible so the toggle stays reachable, and
                // then the subclass hides its preview. Showing takes the scroll-view branch
                // instead.
                if (previewShown) {
                    previewShown = false;
                    updateVisibility(false);
                    findViewById(R.id.effect_description).setVisibility(View.VISIBLE);
                    hidePreview();
                } else {
                    AppUtils.logDebug("PickPhotoDialogAbs", "ENTRO");
                    previewShown = true;
                    updateVisibility(true);
                    showPreview();
                }
            }
        });
    }

    protected abstract void showPreview();

    protected abstract void hidePreview();

    private void attachToProcess() {
        // Attach to background progress process
        ProgressBackgroundThread thread = ProgressBackgroundThread.getInstance();
        // If a background thread already exists, the owner activity is attached and the thread is
        // asked to check its status. Otherwise onCreateProcess(false) runs, which ends in onCancel
        // and hides the status row.
        if (thread!=null) {
            thread.attachActivity(getOwnerActivity());
            thread.checkStatus();
        } else {
            onCreateProcess(false);
        }
    }

    private void setupVideoStatus() {
        videoStatusView = findViewById(R.id.video_status_pickphoto);
        ImageView video_status_cancel_pickphoto = (ImageView)findViewById(R.id.cancel_video_status_pickphoto);

        videoStatusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onVideoStatusClicked(true);
            }
        });

        video_status_cancel_pickphoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProgressBackgroundThread thread = ProgressBackgroundThread.getInstance();
                // Cancels the running thread and clears the singleton, so the next attachToProcess
                // finds none and hides the status row.
                if (thread != null) {
                    thread.cancel();
                    ProgressBackgroundThread.setInstance(null);
                }
            }
        });
    }

    protected abstract void onVideoStatusClicked(boolean hideOriginal);

    @Override
    public void show() {
        AppUtils.logDebug("PickPhotoDialogAbs","effid " + effectId);
        // Only a dialog with a non-empty effectId refreshes its preview and attaches to a running
        // upload before being shown. Otherwise it is shown as is.
        if (effectId!=null && !effectId.equals("")) {
            refreshPreview();
            //Checks if there is an upload going on
            attachToProcess();
            //call the original show
            super.show();
        } else super.show();
    }

    /**
     * Posponed preview for refilter
     *
     * @param is_stopped
     */
    private void resumePreview(boolean is_stopped) {
        // If it is pending preview then set preview as true and refilter as false
        if (pendingPreview) {
            // Acts only while a preview is pending, so only the first progress callback after a
            // preview request changes state. For example, onCancel passes true: with an unlocked
            // effect updateVisibility(true) shows the icon, and with a locked effect false hides
            // it.
            previewShown = true;
            pendingPreview = false;

            // updates the view visibility
            updateVisibility(effectLocked?false:is_stopped);
        }
    }

    /**
     * Loads the effect original photo and create the preview on demand
     *
     * @param effid the effect code
     * @param effect_name the effect name
     * @param description the effect description
     * @param preview is proview mode
     */
    public void loadEffect(String effid, String effect_name, String description, boolean preview, boolean locked) {
        // if preview is required then show it with the refilter support
        if (preview) {
            // The preview flags are only raised here, never cleared. With preview false they keep
            // whatever values they had.
            AppUtils.logDebug("PickPhotoDialogAbs", "preview: true");
            previewShown = true;
            pendingPreview = true;
            effectLocked = locked;
        }

        // The subclass hook runs before the thumbnail and title are loaded.
        onBeforeLoad();

        // thumbnail
        String thumb_url = getThumbUrl(effid);

        // Loads thumbail
        ImageView small_thumb = (ImageView)findViewById(R.id.effect_thumb);
        // Loads the thumbnail from the subclass-provided URL, with no_thumb as the placeholder.
        GlideHelper.loadHighPriorityThumb(getContext(), thumb_url, small_thumb, R.drawable.no_thumb);

        // shows info icon if preview and descripton are provided
        if (preview)
            setupPreviewToggle();
        else
            setupDescriptionInfo();

        // effect name
        TextView title = (TextView)findViewById(R.id.effect_name);
        // The title comes from the effect_name argument. The description argument is not stored
        // here, so setupDescriptionInfo still uses the effectDescription field.
        title.setText(effect_name);
    }

    public abstract String getThumbUrl(String effectId);

    public abstract void onLoaded();

    public abstract void onBeforeLoad();

    private void setupDescriptionInfo() {
        // shows info icon if description is given
        if (effectDescription !=null && !effectDescription.equals("")) {
            findViewById(R.id.effect_description).setVisibility(View.VISIBLE);
            findViewById(R.id.effect_description).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.logDebug("PickPhotoDialogAbs", "ENTRO info");
                    Toast t = Toast.makeText(getOwnerActivity(), effectDescription, Toast.LENGTH_LONG);
                    t.setGravity(Gravity.CENTER, 0, 0);
                    t.show();
                }
            });
        } else {
            // otherwise it is hidden
            findViewById(R.id.effect_description).setVisibility(View.GONE);
        }
    }

    @SuppressLint("NewApi")
    protected void loadMask(String area) {
        // Load Area
        ImageView preview_area = (ImageView) findViewById(R.id.preview_mask);
        // Each branch sets roughly 40% opacity using the API the level allows. setImageAlpha takes
        // 0–255, so 100/255 ≈ 0.39. View.setAlpha takes 0–1, giving 0.4. The oldest branch uses
        // the 0–255 ImageView call.
        if (AppConfig.sdkVersion >= 16) {
            preview_area.setImageAlpha(100);
        } else if (AppConfig.sdkVersion >= 11) {
            preview_area.setAlpha(0.4f);
        } else {
            preview_area.setAlpha(100);
        }
        AppUtils.logDebug("PickPhotoDialogAbs", "load area " + area);
        // A null or empty area hides the mask layer. Otherwise the file at that path is loaded
        // over the photo.
        if (area != null && !area.equals("")) {
            preview_area.setVisibility(View.VISIBLE);
            GlideHelper.loadSmallImageFile(getContext(), new File(area), preview_area);
        } else {
            preview_area.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the photo to the preview area
     * @param photo
     */
    protected void loadPreviewPhoto(String photo) {
        ImageView preview_photo = (ImageView)findViewById(R.id.preview_photo);
        RelativeLayout preview_frame = (RelativeLayout) findViewById(R.id.preview_box);
        AppUtils.logDebug("PickPhotoDialogAbs", "load preview " + photo);
        // Three cases. With no photo, the placeholder is shown in a visible frame. While
        // downloading, the placeholder and spinner are shown, and the frame's visibility is left
        // as it is. Otherwise the spinner is hidden and the file is loaded.
        if (photo == null || photo.equals("")) {
            preview_frame.setVisibility(View.VISIBLE);
            GlideHelper.loadResourceThumb(getContext(), R.drawable.no_thumb, preview_photo);
        } else if (photoDownloading) {
            GlideHelper.loadResourceThumb(getContext(), R.drawable.no_thumb, preview_photo);
            findViewById(R.id.preview_progress).setVisibility(View.VISIBLE);
            AppUtils.logDebug("PickPhotoDialogAbs", "Downloading....");
        } else {
            findViewById(R.id.preview_progress).setVisibility(View.GONE);
            preview_frame.setVisibility(View.VISIBLE);
            GlideHelper.loadSmallImageFileHighPriority(getContext(), new File(photo), preview_photo);
        }
    }

    /**
     * Updates the visibility of the buttons and panels
     *
     * @param iconForPreview this updates the icon for preview and description when using this dialog
     *                       As preview
     */
    protected void updateVisibility(boolean iconForPreview) {
        // Each branch leaves exactly one of buttons_layout, pickphoto_scroll_view and
        // preview_panel visible. iconForPreview only matters when previewShown is true.
        AppUtils.logDebug("PickPhotoDialogAbs", "update " + selectedPhotoUrl + ", preview: " + previewShown);

        // If not preview shown
        if (!previewShown) {

            // If there is a decription or the mode is preview show the description icon
            if ((effectDescription!=null && !effectDescription.equals("")) || mode == PickMode.PREVIEW_MODE) {
                // The info icon is only ever shown in this branch, never hidden. Hiding happens in
                // the preview branch or in setupDescriptionInfo.
                findViewById(R.id.effect_description).setVisibility(View.VISIBLE);
            }

            // if a photo is selected or downloading show the preview of the photo or mask
            if (photoDownloading || selectedPhotoUrl==null || !selectedPhotoUrl.equals("")) {
                findViewById(R.id.buttons_layout).setVisibility(View.GONE);
                findViewById(R.id.pickphoto_scroll_view).setVisibility(View.GONE);
                findViewById(R.id.preview_panel).setVisibility(View.VISIBLE);
            } else { // else the url for the photo selected has been unset, show the options selection
                findViewById(R.id.buttons_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.pickphoto_scroll_view).setVisibility(View.GONE);
                findViewById(R.id.preview_panel).setVisibility(View.GONE);
            }

        } else {
            if (!iconForPreview) {
                findViewById(R.id.effect_description).setVisibility(View.GONE);
                AppUtils.logDebug("PickPhotoDialogAbs", "preview: Gone");
            } else {
                findViewById(R.id.effect_description).setVisibility(View.VISIBLE);
                AppUtils.logDebug("PickPhotoDialogAbs", "preview: Visible");
            }
            findViewById(R.id.buttons_layout).setVisibility(View.GONE);
            findViewById(R.id.preview_panel).setVisibility(View.GONE);
            findViewById(R.id.pickphoto_scroll_view).setVisibility(View.VISIBLE);

        }
    }

    protected void showButtonsPanel() {
        // Shows the source buttons again without clearing selectedPhotoUrl or touching the scroll
        // view. The preview thumbnail is reset to the placeholder.
        findViewById(R.id.buttons_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.preview_panel).setVisibility(View.GONE);
        ImageView photoView = (ImageView) findViewById(R.id.preview_photo);
        GlideHelper.loadResourceThumb(getContext(), R.drawable.no_thumb, photoView);
    }

    public PickPhotoDialog(Activity activity, Runnable runExitRefilter, int theme) {
        super(activity, theme);
        // The window is sized to its content. The gravity depends on the package name prefix:
        // centered for that prefix, at the bottom for any other.
        setCancelable(true);

        android.view.WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        if (getContext().getPackageName().startsWith("io.zentevan.painnt"))
            params.gravity = Gravity.CENTER;
        else
            params.gravity = Gravity.BOTTOM;

        // The attributes are applied before initDialog, so the window is sized and placed before
        // the layout is inflated.
        getWindow().setAttributes(params);

        // Stored before initDialog so the dialog is fully configured when onLoaded runs.
        // initDialog with "" for the photo path means the source buttons show on the first
        // updateVisibility.
        exitRefilter = runExitRefilter;
        initDialog(activity, null, "", "", "", false, false);
    }

    @TargetApi(16)
    public void handlePermissionResult(Activity activity, int requestCode, String permissions[], int[] grantResults) {
        AppUtils.logDebug("handleRequestPermission", "requestCode: " + requestCode + ", permissions: " + permissions.toString() + ", grantResults: " + grantResults.toString());
        for (String p: permissions) {
            AppUtils.logDebug("handleRequestPermission", "permission: " + p);
        }
        for (int g: grantResults) {
            AppUtils.logDebug("handleRequestPermission", "grantResult: " + g);
        }
        if (requestCode == 4) {
            // The rationale flag is true after an earlier plain denial and false after "don't ask
            // again". So a refusal with the flag set shows the rationale, and without it shows the
            // "rejected" message.
            boolean shouldAskPerm = ActivityCompat
                    .shouldShowRequestPermissionRationale(activity,
                            Manifest.permission.READ_EXTERNAL_STORAGE);
            boolean granted = PermissionUtils.isReadGranted((AppCompatActivity) getOwnerActivity(), requestCode, grantResults);
            if (granted) {
                openGallery();
            } else {
                if (shouldAskPerm) {
                    PermissionUtils.showReadRationale((AppCompatActivity) getOwnerActivity());
                } else {
                    PermissionUtils.showReadRejected((AppCompatActivity) getOwnerActivity());
                }
            }
        }

        if (requestCode == 2) {
            boolean shouldAskPerm = ActivityCompat
                    .shouldShowRequestPermissionRationale(activity,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
            boolean granted = PermissionUtils.isWriteGranted((AppCompatActivity) getOwnerActivity(), requestCode, grantResults);
            if (granted) {
                openCamera();
            } else {
                if (shouldAskPerm) {
                    PermissionUtils.showWriteRationale((AppCompatActivity) getOwnerActivity());
                } else {
                    PermissionUtils.showWriteRejected((AppCompatActivity) getOwnerActivity());
                }
            }
        }
    }

    private void setupButtons() {

        // open gallery for photos
        galleryButton = (Button)findViewById(R.id.gallery);
        galleryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The gallery needs read access. Without it a request is issued, and
                // handlePermissionResult opens the gallery once access arrives under code 4.
                if (PermissionUtils.hasReadStoragePermission(getOwnerActivity())) {
                    openGallery();
                } else {
                    PermissionUtils.requestReadStorage((AppCompatActivity) getOwnerActivity());
                }
            }
        });

        // open camera to take a photo
        cameraButton = (Button)findViewById(R.id.camera);
        cameraButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The camera is gated by write access, since the capture is written to a temporary
                // file. The grant is handled under code 2.
                if (PermissionUtils.hasWriteStoragePermission(getOwnerActivity())) {
                    openCamera();
                } else {
                    PermissionUtils.requestWriteStorage((AppCompatActivity) getOwnerActivity());
                }
            }
        });

        // open Facebook photo selector
        facebookButton = (Button)findViewById(R.id.facebook);
        facebookButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {

                        AppUtils.logDebug("PickPhotoDialogAbs", "ENTRO FB");

                        // The picker starts with request code 2. Its result goes through
                        // handleFacebookPhoto, which reads the "chosenPhoto" extra.
                        Intent myIntent = new Intent(getOwnerActivity(), SocialPhotos.class);
                        myIntent = customizeFacebookIntent(myIntent);

                        if (getOwnerActivity() != null)
                            getOwnerActivity().startActivityForResult(myIntent, 2);
                    }
                };

                if (exitRefilter != null)
                    CommunityUtils.confirmExitRefilter(getOwnerActivity(), runnable, exitRefilter);
                else runnable.run();
            }
        });

        // change photo to edit
        final RelativeLayout btnTapToChange = (RelativeLayout) findViewById(R.id.preview_box);
        // A tap on the preview frame and the re-choose button both return to the source buttons
        // without discarding the current photo path.
        btnTapToChange.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppUtils.logDebug("PickPhotoDialogAbs", "ENTRO taptochange");
                showButtonsPanel();
            }
        });

        // show photo selector
        final GreyableButton btnRechoose = (GreyableButton) findViewById(R.id.pick_rechoose);
        btnRechoose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            AppUtils.logDebug("PickPhotoDialogAbs", "ENTRO choose");
            showButtonsPanel();
            }
        });

        // crop selected photo
        final GreyableButton btnCrop = (GreyableButton) findViewById(R.id.pick_crop);;

        btnCrop.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Cropping with no extras means the crop result carries no goToNextActivity flag,
                // so onReadyToContinue is not triggered after it.
                startCrop(null);
            }
        });

        // Save button
        saveButton = (GreyableButton)findViewById(R.id.pick_save);
        // The save button starts hidden when no photo is selected or in refilter mode. The result
        // handlers change its visibility later.
        if (noPhotoSelected || CommunityUtils.isRefilterMode(getContext()))
            saveButton.setVisibility(View.GONE);
        else
            saveButton.setVisibility(View.VISIBLE);
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finishWithSavedPhoto();
            }
        });
    }

    /**
     * Hook that returns the intent unchanged. Subclasses can add extras to it or replace it before
     * the picker starts.
     */
    protected Intent customizeFacebookIntent(Intent myIntent) {
        return myIntent;
    }

    /**
     * Identity hook for the gallery pick intent. It runs after the action and MIME type are set,
     * so it can override them.
     */
    protected Intent customizeGalleryIntent(Intent intent) { return intent; }

    private void openGallery() {
        // The owner activity is checked inside the runnable because the runnable may run later,
        // after the refilter confirmation.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                // checks that the owner activity is not null
                if (getOwnerActivity() != null) {
                    AppUtils.logDebug("PickPhotoDialogAbs", "ENTRO AL BUTTOM GALLERY");
                    Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                    i.setType("image/*");

                    i = customizeGalleryIntent(i);

                    // if we have a gallery APP try to open it
                    try {
                        getOwnerActivity().startActivityForResult(i, 0);
                    } catch (ActivityNotFoundException | NullPointerException e1) {
                        // A missing gallery app or a missing owner activity at launch time ends
                        // here. Either way the user gets a "no gallery detected" toast.
                        AppUtils.logErrorWithThrowable("PickPhotoDialogAbs", "ERROR", e1);

                        // if we could not then show an error message
                        Toast.makeText(getContext(), getContext().getString(
                                R.string.select_error)
                                + " " + getContext().getString(R.string.no_gallery_detected),
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        };

        if (exitRefilter != null)
            CommunityUtils.confirmExitRefilter(getOwnerActivity(), runnable, exitRefilter);
        else runnable.run();
    }

    /**
     * Identity hook for the capture intent. It runs before EXTRA_OUTPUT is added, so the output
     * target always ends up on the intent when a URI was obtained.
     */
    protected Intent customizeCameraIntent(Intent intent) { return intent; }

    protected void openCamera() {
        // Opens the respective activity

        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                //checks we have activity
                if (getOwnerActivity() != null) {

                    // creates the temporary uri for the photo
                    try {
                        // The temporary URI is kept in the static field and sent as EXTRA_OUTPUT
                        // so the camera writes the full image there. handleCameraResult falls back
                        // to the same AppUtils call when the result has no URI.
                        selectedImageUri = AppUtils.getTempImageUri(getOwnerActivity());

                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                        intent = customizeCameraIntent(intent);

                        //Put the temp uri to the intent
                        if (selectedImageUri != null)
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, selectedImageUri);
                        //try to start the camera

                        AppUtils.logDebug("PickPhotoDialogAbs","CAMERA uri " + selectedImageUri + " intent " + intent);

                        // The capture result comes back with request code 1. Any exception from
                        // this block, including no camera app, only shows a short error toast.
                        getOwnerActivity().startActivityForResult(intent, 1);
                    } catch (Exception e) {

                        // assumes that the device has no camera
                        AppUtils.logErrorWithThrowable("PickPhotoDialogAbs", "CAMERA error accesing camera", e);
                        Toast.makeText(getOwnerActivity(), R.string.error_short, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };

        if (exitRefilter != null)
            CommunityUtils.confirmExitRefilter(getOwnerActivity(), runnable, exitRefilter);
        else runnable.run();
    }

    public String saveToGallery() {

        String abs_path = null;

        AppUtils.logDebug("PickPhotoDialogAbs", "ENTRO save");

        // While a download is running, nothing is saved and null is returned, so
        // finishWithSavedPhoto does nothing.
        if (photoDownloading)
            showDownloadingToast();
        else {

            AppUtils.logDebug("PickPhotoDialogAbs", "select_photo_url: " + selectedPhotoUrl);

            String appName = AppUtils.getAppName(getOwnerActivity().getPackageName());

            // Target folder is the public Pictures directory plus the app name. FileSaveUtils
            // chooses the .jpg file name in it.
            String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/" + appName;

            String fileName = FileSaveUtils.resolveFileName(getContext(), path, appName, "jpg");

            AppUtils.logDebug("PickPhotoDialogAbs", "path: " + path);
            AppUtils.logDebug("PickPhotoDialogAbs", "fileName: " + fileName);

            // Splits the current path at its last slash. For example, "/data/cache/img.jpg" gives
            // "/data/cache/" and "img.jpg". A path with no slash gives "" and the whole string.
            String cachepath = selectedPhotoUrl.substring(0, selectedPhotoUrl.lastIndexOf("/") + 1);
            String cachefileName = selectedPhotoUrl.substring(selectedPhotoUrl.lastIndexOf("/") + 1);

            AppUtils.logDebug("PickPhotoDialogAbs", "cachepath: "+ cachepath);
            AppUtils.logDebug("PickPhotoDialogAbs", "cachefileName: "+ cachefileName);

            boolean saved = FileSaveUtils.saveCachedFile(getContext(), cachepath, cachefileName, path, fileName, true);

            // Returns the full saved path only on success, otherwise null.
            if (saved)
                abs_path = path + "/" + fileName;

        }

        return abs_path;
    }

    public void finishWithSavedPhoto() {
        String abs_path = saveToGallery();
        AppUtils.logDebug("PickPhotoDialogAbs", "saved: " + abs_path);
        if (abs_path != null) {
            // The button is disabled and the flag set before the result is processed, so the same
            // photo cannot be saved twice in a row.
            saveButton.setEnabled(false);
            noPhotoSelected = true;
            Intent data = new Intent();
            data.setData(Uri.fromFile(new File(abs_path)));

            // The mask cache entry stored under the old path is stored again under the saved
            // file's path, keeping its id, mask path and kind, so the mask follows the photo.
            CacheManager.Mask m = CacheManager.getInstance(getContext()).getMask(selectedPhotoUrl);
            AppUtils.logDebug("PickPhotoDialogAbs", "Mask m: " + m);
            if (m != null) {
                CacheManager.getInstance(getContext()).putMask(m.id, abs_path, "", m.maskPath, m.kind);
            }
            handleGalleryResult(data);
        }
    }

    public void startCrop(Bundle extras) {
        AppUtils.logDebug("PickPhotoDialogAbs", "ENTRO CROP");

        //if the photo is downloading show the download toast
        if (isDownloading())
            showDownloadingToast();
        else {

            // Nothing happens without an owner activity or when the subclass returns no crop
            // intent.
            if (getOwnerActivity() != null) {
                // gets the crop activity intent
                Intent intent = createCropIntent();

                // If the intent is not null then look for how to define the crop
                if (intent != null) {

                    // adds the extras if given
                    if (extras != null)
                        intent.putExtras(extras);

                    // Extras are merged before the hook, and the data URI is set after it, so the
                    // selected file always replaces any data the hook set.
                    intent = customizeCropIntent(intent);

                    AppUtils.logDebug("PickPhotoDialogAbs", "CROP selected photo " + selectedPhotoUrl);

                    // send data to the crop activity to crop the slected photo
                    intent.setData(Uri.fromFile(new File(selectedPhotoUrl)));

                    // starts the dialog crop activity
                    getOwnerActivity().startActivityForResult(intent, 4);
                }
            }
        }
    }

    // creates the crop activity intent
    protected abstract Intent createCropIntent();

    // modifies the crop intent to launch
    public Intent customizeCropIntent(Intent intent) {
        return intent;
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        // Every panel preparation refreshes the preview, and returning true lets the panel be
        // shown.
        AppUtils.logDebug("PickPhotoDialogAbs", "PREPAREEEEEE DIALOGGGG!!!");
        refreshPreview();
        return true;
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        AppUtils.logDebug("PickPhotoDialogAbs", "pickphoto request code " + requestCode + " result " + resultCode + " data " + data);

        // True only for crop results, or for unknown codes while a download is running. Every
        // other path returns false.
        boolean result = false;

        // handles photo selection from activities
        if (resultCode == Activity.RESULT_OK || requestCode == 1) {
            AppUtils.logDebug("PickPhotoDialogAbs", "result ok");

            // Codes 0 and 5 both load the gallery pick, but only 0 goes on to crop or continue.
            // success is false for content URIs, because that download continues in
            // DownloadPhotoTask.
            if (requestCode == 0 || requestCode == 5) {

                // photo selected from gallery
                try {
                    boolean success = handleGalleryResult(data);

                    if (success) {
                        if (!AppUtils.isVideoFile(selectedPhotoUrl)) {
                            if (requestCode == 0) {
                                // requests for direct crop
                                if (data!=null && data.getBooleanExtra("cropPhoto", true)) {
                                    Bundle extras = new Bundle();
                                    extras.putBoolean("goToNextActivity", true);
                                    startCrop(extras);
                                } else {
                                    onReadyToContinue();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(getContext(),
                            getContext().getString(R.string.select_error), Toast.LENGTH_SHORT).show();
                    selectedPhotoUrl = "";
                    AppUtils.logError("PickPhotoDialogAbs", "Error setting selected_photo_url to " + selectedPhotoUrl);
                    AppUtils.printStackTrace(e);
                    dismiss();
                }

            } else if (requestCode == 1) {
                // photo obtained from camera
                try {
                    // A usable capture always goes to the crop with goToNextActivity set, so
                    // onReadyToContinue runs after a successful crop.
                    boolean success = handleCameraResult(data);
                    if (success) {
                        Bundle extras = new Bundle();
                        extras.putBoolean("goToNextActivity", true);
                        startCrop(extras);
                    }
                } catch (Exception e) {
                    Toast.makeText(getContext(), "Error!", Toast.LENGTH_SHORT).show();
                    AppUtils.printStackTrace(e);
                    dismiss();
                }

            } else if (requestCode == 2) {
                // photo obtained from Facebook
                boolean success = handleFacebookPhoto(data);
                if (success) {
                    Bundle extras = new Bundle();
                    extras.putBoolean("goToNextActivity", true);
                    startCrop(extras);
                }

            } else if (requestCode == 4) {
                // crop result
                boolean success = handleCropResult(data);

                // if there is next activity to open just do it
                if (success && data!=null && data.getBooleanExtra("goToNextActivity", false)) {
                    AppUtils.logDebug("PickPhotoDialogAbs", "ENTRO AL NEXT ACTIVITY");
                    onReadyToContinue();
                }
                result = true;

            } else {
                // start again the selection options
                AppUtils.logDebug("PickPhotoDialogAbs", "pickphoto going back from GO or Options ");

                if (getOwnerActivity() != null && getOwnerActivity() instanceof MainDrawerActivity) {
                    AppUtils.logDebug("PickPhotoDialogAbs", "Starting from web false from pickphoto ");
                    ((MainDrawerActivity) getOwnerActivity()).setStartingFromWeb(false);
                }

                if (!photoDownloading) {
                    refreshPreview();
                    onOtherResult(requestCode, resultCode, data);
                } else result = true;
            }
        } else {
            // Cancelled or failed results for every code except 1 only redraw the preview.
            refreshPreview(); //Calls refresh preview
            AppUtils.logDebug("PickPhotoDialogAbs", "end pickphoto handle result");
        }

        return result;
    }

    public abstract void onOtherResult(int requestCode, int resultCode, Intent data);


    private boolean handleCropResult(Intent data) {

        boolean success = false;

        if (data != null) {
            selectedImageUri = data.getData();

            AppUtils.logDebug("PickPhotoDialogAbs", "selected image "  + selectedImageUri);

            // A crop result without a data URI leaves the path and panels unchanged and returns
            // false.
            if (selectedImageUri == null) {
                AppUtils.logError("PickPhotoDialogAbs", "Error data uri null");
            } else {

                selectedPhotoUrl = AppUtils.getImagePath(getContext(), selectedImageUri);

                AppUtils.logDebug("PickPhotoDialogAbs", "selected selected_photo_url " + selectedPhotoUrl);

                // A video path is rejected: error toast, path cleared, and panels redrawn so the
                // source buttons show.
                if (!AppUtils.isVideoFile(selectedPhotoUrl)) {

                    onPhotoSelected(selectedPhotoUrl);
                    AnalyticsUtils.sendEvent(getContext(),
                            "photo", "pick_crop", selectedPhotoUrl);

                    refreshPreview();
                    updateVisibility(false);
                    // A successful crop makes the photo savable: the button is shown and enabled,
                    // and the shared flag is cleared.
                    saveButton.setVisibility(View.VISIBLE);
                    saveButton.setEnabled(true);
                    noPhotoSelected = false;

                    success = true;

                } else {
                    Toast.makeText(getContext(), R.string.select_error, Toast.LENGTH_LONG).show();
                    selectedPhotoUrl = "";
                    AppUtils.logDebug("PickPhotoDialogAbs", "error selected_photo_url to " + selectedPhotoUrl);
                    updateVisibility(false);
                }

            }
        } else {
            AppUtils.logError("PickPhotoDialogAbs", "Fb photo data null");
        }

        return success;
    }

    public abstract void onPhotoSelected(String selectedPhotoUrl);

    public abstract void onPhotoSet();

    private boolean handleCameraResult(Intent data) {

        boolean success = true;

        //Get the ImageUri
        AppUtils.logDebug("PickPhotoDialogAbs", "data " + data);
        // Reset first so a URI from an earlier pick cannot be reused. The URI from the result
        // wins, and the temporary URI is the fallback.
        selectedImageUri = null;
        if (data != null)
            selectedImageUri = data.getData();
        if (selectedImageUri == null) {

            selectedImageUri = AppUtils.getTempImageUri(getOwnerActivity());

        }

        AppUtils.logDebug("PickPhotoDialogAbs", "selectedImageUri " + selectedImageUri);
        //Check for the real path
        selectedPhotoUrl = AppUtils.getImagePath(getContext(), selectedImageUri);
        Point point = ImageUtils.getImageSize(selectedPhotoUrl);
        AppUtils.logDebug("PickPhotoDialogAbs", "camera selected selected_photo_url to " + selectedPhotoUrl);
        AppUtils.logDebug("PickPhotoDialogAbs", "getImageSize: " + point);
        // Only a decodable image counts. For example, a null size or (0, 0) returns false and no
        // crop starts, while (1024, 768) continues.
        if (point !=null && point.x>0 && point.y>0) {
            //Add this selection to analytics
            AnalyticsUtils.sendEvent(getContext(),
                    "photo", "pick_camera", selectedPhotoUrl);

            onPhotoSet();
            refreshPreview();
            if (saveButton != null) {
                saveButton.setVisibility(View.VISIBLE);
                saveButton.setEnabled(true);
            }
            noPhotoSelected = false;
            updateVisibility(false);
            // The shared image URI is cleared after a successful capture.
            AppUtils.setSharedImageUri(null);
        } else success = false;

        return success;
    }

    private boolean handleFacebookPhoto(Intent data) {

        boolean success = true;

        // Success depends only on the result intent being present. A missing "chosenPhoto" extra
        // still counts as success, with a null path.
        if (data != null) {
            selectedPhotoUrl = data.getStringExtra("chosenPhoto");

            AppUtils.logDebug("PickPhotoDialogAbs", "FB setting selected_photo_url to " + selectedPhotoUrl);

            onPhotoSet();
            refreshPreview();
            saveButton.setVisibility(View.VISIBLE);
            saveButton.setEnabled(true);
            noPhotoSelected = false;
            updateVisibility(false);
        } else {
            AppUtils.logError("PickPhotoDialogAbs", "Fb photo data null");
            success = false;
        }

        return success;
    }

    private boolean handleGalleryResult(Intent data) {

        boolean success = false;

        // Download flag, path and URI are all reset before the new result is read, so a failed
        // pick leaves no stale photo.
        photoDownloading = false;
        selectedPhotoUrl = "";
        selectedImageUri = null;

        if (data != null)
            selectedImageUri = data.getData();

        AppUtils.logDebug("PickPhotoDialogAbs", "selected image " + selectedImageUri);

        if (selectedImageUri == null) {
            AppUtils.logError("PickPhotoDialogAbs", "Error data null");
        } else {

            if (selectedImageUri.toString().startsWith("content://com.android.gallery3d.provider")) {
                // use the com.google provider, not the com.android.gallery3d provider
                selectedImageUri = Uri.parse(selectedImageUri.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"));
            }

            String imageUriString = selectedImageUri.toString();

            AppUtils.logDebug("PickPhotoDialogAbs", "imageUriString: " + imageUriString);

            // Content URIs are copied to a temporary file in the background. The temporary path is
            // assigned at once, so the preview and panels treat it as selected while the spinner
            // runs.
            if (imageUriString.startsWith("content://")) {

                findViewById(R.id.preview_progress).setVisibility(View.VISIBLE);

                // download photo to app

                String tempImagePath = ImageUtils.getTempImagePath(getContext());
                selectedPhotoUrl = tempImagePath;
                photoDownloading = true;

                DownloadPhotoTask downloadTask = new DownloadPhotoTask(selectedImageUri, tempImagePath);
                downloadTask.execute();

                AppUtils.logDebug("PickPhotoDialogAbs", "Downloading to " + selectedPhotoUrl + " from " + selectedImageUri);

            } else {
                // directly retrieve the path

                selectedPhotoUrl = AppUtils.getImagePath(getContext(), selectedImageUri);

                AppUtils.logDebug("PickPhotoDialogAbs", "gallery selected_photo_url to " + selectedPhotoUrl);

            }

            // For a content URI this checks the temporary path, not the source. A video path shows
            // the error toast and clears the selection.
            if (!AppUtils.isVideoFile(selectedPhotoUrl)) {

                AnalyticsUtils.sendEvent(getContext(),
                        "photo", "pick_gallery", selectedPhotoUrl);

                refreshPreview();
                updateVisibility(false);

                // Only a directly resolved path is reported as success, with the save button
                // hidden. A running download returns false, and DownloadPhotoTask starts the crop
                // when it finishes.
                if (!photoDownloading) {
                    saveButton.setVisibility(View.GONE);
                    noPhotoSelected = true;
                    success = true;
                } else {
                    saveButton.setVisibility(View.VISIBLE);
                    saveButton.setEnabled(true);
                    noPhotoSelected = false;
                }

            } else {

                Toast.makeText(getContext(), R.string.select_error, Toast.LENGTH_LONG).show();
                selectedPhotoUrl = "";
                AppUtils.logDebug("PickPhotoDialogAbs", "error selected_photo_url to " + selectedPhotoUrl);
                updateVisibility(false);
            }

        }

        return success;
    }

    public void refreshPreview() {

        //gets the photo kind
        if (getPhotoKind() == 0) {
            //Show the preview (The selected image since it is the kind photo)
            AppUtils.logDebug("PickPhotoDialogAbs", "KIND_PHOTO loading photo thumb");
            // Kind 0 previews the selected photo itself.
            loadPreviewPhoto(selectedPhotoUrl);
        } else if (getPhotoKind() == 1) {

            //gets the mask url
            String area_url = getMaskUrl();
            AppUtils.logDebug("PickPhotoDialogAbs", "area url: " + area_url);

            // load the respective thumbnail
            if (area_url != null) {
                AppUtils.logDebug("PickPhotoDialogAbs", "KIND_AREA loading photo mask");
                // Kind 1 previews the mask file in place of the photo when a mask URL exists, and
                // falls back to the photo otherwise. Any kind other than 0, 1 or 2 changes
                // nothing.
                loadPreviewPhoto(area_url);
            } else {
                AppUtils.logDebug("PickPhotoDialogAbs", "KIND_AREA loading photo, no mask");
                loadPreviewPhoto(selectedPhotoUrl);
            }
        } else if (getPhotoKind() == 2) {

            //Gets the mask url
            String mask_url = getMaskUrl();
            AppUtils.logDebug("PickPhotoDialogAbs", "photo url " + selectedPhotoUrl + " mask url: " + mask_url);

            //Show the mask loaded in the preview
            if (mask_url != null) {
                AppUtils.logDebug("PickPhotoDialogAbs", "KIND_PHOTO_WITH_MASK loading photo with mask");
                // Kind 2 draws the photo with the mask at about 40% opacity on top of it.
                showPhotoWithMask(selectedPhotoUrl, mask_url);
            } else {
                AppUtils.logDebug("PickPhotoDialogAbs", "KIND_PHOTO_WITH_MASK loading photo without mask");
                loadPreviewPhoto(selectedPhotoUrl);
                // Without a mask, any mask layer left from an earlier refresh is hidden.
                ImageView preview_area = (ImageView) findViewById(R.id.preview_mask);
                if (preview_area != null)
                    preview_area.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Selects the preview behavior in refreshPreview: 0, 1 and 2 are handled, and any other value
     * leaves the preview as it is.
     */
    protected abstract int getPhotoKind();

    // gets the mask url
    public abstract String getMaskUrl();

    /**
     * Loads photo and mask in the preview area
     * @param photo_url
     * @param area_url
     */
    private void showPhotoWithMask(String photo_url, String area_url) {
        // load the photo
        loadPreviewPhoto(photo_url);
        // load the mask
        loadMask(area_url);
    }

    /**
     * Implements next step after picking photo
     */
    protected void onReadyToContinue() {

    }

    // Whether the selected photo is still being downloaded
    public boolean isDownloading() {
        // The same flag startCrop checks before it launches the crop activity.
        return photoDownloading;
    }

    protected String convertToPng(String filename, Uri photoUri) {
        //Convert the downloaded to PNG
        if (filename != null) {
            try {
                //Create the png file
                File jpg_file = new File(filename);
                // Replaces ".jpg" in the name. For example, "/tmp/p.jpg" is copied to
                // "/tmp/p.png", and the .jpg file is then deleted.
                File png_file = new File(filename.replace(".jpg", ".png"));
                FileSaveUtils.copyFile(jpg_file, png_file);
                filename = png_file.getAbsolutePath();
                AppUtils.logDebug("PickPhotoDialogAbs", "Created PNG image uri " + photoUri + " filepath " + filename);

                //Delete the old file
                jpg_file.delete();
            } catch (IOException e1) {
                // If the copy fails, the path is returned unchanged, because the assignment comes
                // after the copy.
                AppUtils.logError("PickPhotoDialogAbs", "Error copying file " + filename);
            }
        }
        return filename;
    }

    /**
     * Hide the photo select title header
     */
    public void hideHeader() {
        // Called from initDialog when no effect id is given, and available to subclasses.
        findViewById(R.id.pickphoto_header).setVisibility(View.GONE);
    }

    protected void showDownloadingToast() {
        // Shown whenever save or crop is attempted during a download.
        Toast.makeText(getContext(), getContext().getString(R.string.downloading) + " "
                + getContext().getString(R.string.please_wait), Toast.LENGTH_SHORT).show();
    }

    protected void showSelectPhotoFirstToast() {
        Toast.makeText(getContext(), getContext().getString(R.string.select_photo_first), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onError(int code, String error) {
        // All view changes are posted to the UI thread, and nothing happens once the owner
        // activity is gone. In preview mode previewShown is set first, so updateVisibility shows
        // the scroll view.
        if (getOwnerActivity() != null)
            getOwnerActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    videoStatusView.setVisibility(View.VISIBLE);
                    findViewById(R.id.progress_video_status_pickphoto).setVisibility(View.GONE);
                    findViewById(R.id.ok_video_status_pickphoto).setBackgroundResource(R.drawable.delete);
                    findViewById(R.id.ok_video_status_pickphoto).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.text1_pickphoto)).setText(R.string.error_short);
                    if (mode == PickMode.PREVIEW_MODE) {
                        previewShown = true;
                    }
                    updateVisibility(false);
                    resumePreview(false);
                }
            });
    }

    /**
     * Creating or starting a process only hides the status row by running onCancel.
     */
    @Override
    public void onCreateProcess(boolean isRetry) {
        //hides the upload dialog
        onCancel();
    }

    @Override
    public void onStartProcess() {
        //hides the upload dialog
        onCancel();
    }

    @Override
    public void onUploaded(String conversionid, int jobstatus) {
        // An upload callback is shown as non-conversion progress, so the row reads "uploading".
        onProgress(false, jobstatus);
    }

    @Override
    public void onProgress(final boolean conversion, int progress) {

        if (getOwnerActivity() != null)
            getOwnerActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    videoStatusView.setVisibility(View.VISIBLE);
                    findViewById(R.id.progress_video_status_pickphoto).setVisibility(View.VISIBLE);
                    findViewById(R.id.ok_video_status_pickphoto).setVisibility(View.GONE);

                    // Conversion progress shows "processing", upload progress shows "uploading".
                    // The numeric progress value is not displayed.
                    if (conversion)
                        ((TextView) findViewById(R.id.text1_pickphoto)).setText(R.string.processing);
                    else
                        ((TextView) findViewById(R.id.text1_pickphoto)).setText(R.string.uploading_state);
                    if (mode == PickMode.PREVIEW_MODE) {
                        previewShown = true;
                    }

                    updateVisibility(false);
                    resumePreview(false);
                    AppUtils.logDebug("PickPhotoDialogAbs", "PROGRES");
                }
            });
    }

    @Override
    public void onDone(String conversionid, String original_media) {

        // if owner activity is not null
        if (getOwnerActivity() != null)
            getOwnerActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    videoStatusView.setVisibility(View.VISIBLE);
                    findViewById(R.id.progress_video_status_pickphoto).setVisibility(View.GONE);
                    // Done uses the "go" icon, while onError puts the delete icon on the same
                    // view.
                    findViewById(R.id.ok_video_status_pickphoto).setBackgroundResource(R.drawable.drawer_menu_go);
                    findViewById(R.id.ok_video_status_pickphoto).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.text1_pickphoto)).setText(R.string.done);
                    if (mode == PickMode.PREVIEW_MODE) {
                        previewShown = true;
                    }
                    updateVisibility(false);
                    resumePreview(false);
                    AppUtils.logDebug("PickPhotoDialogAbs", "DONE");
                }
            });
    }

    @Override
    public void onCancel() {
         // Trace with a pending preview in preview mode: previewShown becomes false, so
         // updateVisibility(true) shows the buttons or the photo panel. resumePreview(true) then
         // sets previewShown true and redraws with the scroll view visible.
         AppUtils.logDebug("PickPhotoDialogAbs", "CANCEL");
        if (getOwnerActivity() !=null)
            getOwnerActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //Hides the video status
                    videoStatusView.setVisibility(View.GONE);
                    //In preview mode the preview is marked as not shown
                    if (mode == PickMode.PREVIEW_MODE) {
                        previewShown = false;
                    }
                    updateVisibility(true);
                    resumePreview(true);

                    AppUtils.logDebug("PickPhotoDialogAbs", "onCreateProcess");
                }
            });
    }

    /**
     * Inner, non-static class, so it writes the dialog's photoDownloading and selectedPhotoUrl
     * fields and uses its views when it finishes.
     */
    public class DownloadPhotoTask extends AsyncTask<Void, Void, Void> {

        private String targetPath;
        private Uri sourceUri;

        public DownloadPhotoTask(Uri data, String tempImagePath) {
            sourceUri = data;
            targetPath = tempImagePath;
        }

        @Override
        protected Void doInBackground(Void... params) {

            AppUtils.logDebug("PickPhotoDialogAbs", "photo uri " + sourceUri.toString());

            //Downloads to the temp image
            boolean correct = ImageUtils.downloadToFile(getContext(), sourceUri.toString(), targetPath);

            //If the image was downloaded correctly then
            if (correct) {
                try {
                    //Get the mime type
                    String mimeType = getContext().getContentResolver().getType(sourceUri);
                    AppUtils.logDebug("PickPhotoDialogAbs", "photo uri mime type " + mimeType);
                    // Only an exact "image/png" MIME type renames the copy to .png. A null type or
                    // any other type keeps the original path.
                    if (mimeType != null && mimeType.equals("image/png")) {
                        //Convert the downloaded to PNG
                        targetPath = convertToPng(targetPath, sourceUri);
                    }
                    AppUtils.logDebug("PickPhotoDialogAbs", "Downloaded");
                } catch (NullPointerException e) {
                    AppUtils.printStackTrace(e);
                }
            } else {
                AppUtils.logError("PickPhotoDialogAbs", "Not downloaded");
                //Cancels the task
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onCancelled(Void result) {
            // A failed download resets the selection and shows an error toast. The spinner is
            // hidden only while the preview panel is visible.
            photoDownloading = false;
            selectedPhotoUrl = "";
            AppUtils.logDebug("PickPhotoDialogAbs", "oncancelled selected_photo_url to " + selectedPhotoUrl);
            Toast.makeText(getContext(),
                    getContext().getString(R.string.error_short), Toast.LENGTH_SHORT).show();
            AppUtils.logDebug("PickPhotoDialogAbs", "Canceled");
            if (findViewById(R.id.preview_panel).getVisibility() == View.VISIBLE)
                findViewById(R.id.preview_progress).setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(Void result) {

            findViewById(R.id.preview_progress).setVisibility(View.GONE);

            AppUtils.logDebug("PickPhotoDialogAbs", "Post");
            // targetPath may now end in .png. The selection is switched to it before the download
            // flag is cleared.
            selectedPhotoUrl = targetPath;
            AppUtils.logDebug("PickPhotoDialogAbs", "postexecute selected_photo_url to " + selectedPhotoUrl);

            photoDownloading = false;
            if (!AppUtils.isVideoFile(selectedPhotoUrl)) {
                // Starts the crop with no extras, so this path does not trigger onReadyToContinue
                // after cropping, and the "cropPhoto" extra is not consulted.
                startCrop(null);

            }
        }
    }
}
