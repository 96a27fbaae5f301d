/*
 * Bottom-anchored dialog for one community creation that offers to reuse its original image or the
 * finished image. Tapping a thumbnail downloads the full image to a fixed cache file, stores
 * refilter settings in the default preferences and reopens the app on that file. The creation's
 * owner also sees a switch that sends the allow-refilter setting to the server. Switch requests go
 * through a static pending runnable and flag shared by all instances: enabling waits 3 s so that
 * switching off in time cancels it, and runPendingAllow sends a waiting request at once.
 */
package com.obvotra.components.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;

import com.obvotra.components.R;
import com.obvotra.components.community.CommunityAuth;
import com.obvotra.components.community.CommunityUtils;
import com.obvotra.components.community.ProfileFragment;
import com.obvotra.components.images.FileLoadListener;
import com.obvotra.components.images.GlideHelper;
import com.obvotra.components.images.ImageUtils;
import com.obvotra.components.images.SizeListener;
import com.obvotra.components.network.NameValuePair;
import com.obvotra.components.network.ProgressListener;
import com.obvotra.components.utils.ActivityHelpers;
import com.obvotra.components.utils.AnalyticsUtils;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;
import com.obvotra.components.utils.ImageDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RefilterDialog extends Dialog {
    /**
     * Bound to the looper of the thread that builds the dialog, so posted switch requests run
     * there. runPendingAllow and switch changes use it, so releaseHandler should only be called
     * once neither can happen again.
     */
    private Handler handler = new Handler();
    /**
     * Static, so it is shared across instances; holds the switch request that has been posted but
     * has not run yet.
     */
    private static Runnable pendingAllowRun;
    /**
     * False only while an enable request is waiting out its delay; it is set back to true when
     * that request runs or is cancelled.
     */
    private static boolean allowRunDone = true;

    private ImageView originalThumb;
    private ImageView creationThumb;

    private Switch allowSwitch;
    /**
     * Set by onImageSaved to the downloaded file's path and read in onComplete to decide whether
     * to open the app.
     */
    private String imagePath;

    /**
     * The window wraps its content and sits at the bottom of the screen. With a null creation no
     * content view is set.
     */
    public RefilterDialog(final Activity activity, final CommunityAuth.CommunityItemParser creation, int themeResId) {
        super(activity, themeResId);
        setCancelable(true);

        final WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.BOTTOM;
        getWindow().setAttributes(params);

        this.setOwnerActivity(activity);
        if (creation != null) {
            setupViews(creation);
        }
    }

    /**
     * requestFeature must come before setContentView; Android throws if a window feature is
     * requested after content is added.
     */
    private void setupViews(final CommunityAuth.CommunityItemParser creation) {
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.refilter_dialog);

        this.allowSwitch = (Switch) this.findViewById(R.id.switch_refilter);

        originalThumb = (ImageView) this.findViewById(R.id.original_thumb);
        creationThumb = (ImageView) this.findViewById(R.id.creation_thumb);

        bindCreation(creation);

        ImageView more_info = (ImageView) this.findViewById(R.id.more_information);
        more_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens an external information page through the owner activity.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://bit.ly/28PPRSf"));
                getOwnerActivity().startActivity(i);
            }
        });
    }

    /**
     * Removes the delayed callback and posts it again without delay, so a waiting enable request
     * is sent now instead of after the rest of its 3 s.
     */
    public void runPendingAllow() {
        if (pendingAllowRun != null) {
            handler.removeCallbacks(pendingAllowRun);
            handler.post(pendingAllowRun);
        }
    }

    public void releaseHandler() {
        handler = null;
    }

    void bindCreation(final CommunityAuth.CommunityItemParser creation) {
        // The switch is shown only when the signed-in profile's id equals the creation's userId;
        // with no own profile it is hidden.
        if (ProfileFragment.ownProfile != null && ProfileFragment.ownProfile.id == creation.userId) {
            findViewById(R.id.refilter_dialog_allow_option).setVisibility(View.VISIBLE);

            AppUtils.logDebug("RefilterDialog", "creation.allowRefilter: " + creation.allowRefilter);
            if (creation.allowRefilter == true)
                this.allowSwitch.setChecked(true);
            else this.allowSwitch.setChecked(false);

            this.allowSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                    // The local object and the creation cache change at once, even when the server
                    // request is later cancelled.
                    creation.allowRefilter = isChecked;
                    CommunityUtils.creationCache.put(creation.id, creation);

                    // When run, clears the pending state and then sends the form on a new thread,
                    // because Android forbids network calls on the main thread.
                    Runnable allowRun = new Runnable() {
                        @Override
                        public void run() {
                            // These are reset on the handler thread when the request starts.
                            // From then on, turning the switch off sends its own request.
                            pendingAllowRun = null;
                            allowRunDone = true;
                            Thread t = new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    List<NameValuePair> params = new ArrayList<>();
                                    // For example, switching on sends
                                    // creation[allow_refilter]=true.
                                    params.add(new NameValuePair("creation[allow_refilter]", Boolean.toString(isChecked)));

                                    String server;

                                    // A config flag selects a local development server; otherwise
                                    // the request goes to the creation owner's server.
                                    if (AppConfig.useLocalServer)
                                        server = "http://192.168.0.28:4002";
                                    else
                                        server = creation.user.serverUrl;

                                    // A null callback is passed, so the result of the request is
                                    // not acted on.
                                    CommunityUtils.postForm(getOwnerActivity(), CommunityUtils.updateCreationUrl(server, creation.id), params, (Runnable) null);
                                }
                            });
                            t.start();
                        }
                    };

                    // Enabling is sent after a delay so that switching it off again in time cancels the request
                    if (isChecked == false) {
                        // Worked cases: on, then off within 3 s, cancels the waiting request and
                        // nothing is sent. On, then waiting past 3 s, sends true; a later off
                        // finds allowRunDone true and posts false at once.
                        if (allowRunDone == false) {
                            AppUtils.logDebug("allow refilter", "remove callback");
                            handler.removeCallbacks(pendingAllowRun);
                            pendingAllowRun = null;
                            allowRunDone = true;
                        } else {
                            AppUtils.logDebug("allow refilter", "post allow false");
                            pendingAllowRun = allowRun;
                            handler.post(pendingAllowRun);
                        }
                    } else {
                        AppUtils.logDebug("allow refilter", "post allow");
                        pendingAllowRun = allowRun;
                        allowRunDone = false;
                        // 3000 ms is the window during which switching off cancels the enable.
                        handler.postDelayed(pendingAllowRun, 3000);
                    }
                }
            });


        } else {
            findViewById(R.id.refilter_dialog_allow_option).setVisibility(View.GONE);
        }

        AppUtils.logDebug("RefilterDialog", "creation.effid: " + creation.effectId);
        AppUtils.logDebug("RefilterDialog", "creation.originalURL: " + creation.originalURL);

        // An originalURL containing the literal text "(null)" counts as absent, and the original
        // thumbnail is hidden.
        if (creation.originalURL != null && !creation.originalURL.contains("(null)")) {
            originalThumb.setVisibility(View.VISIBLE);
            // Loads the original thumbnail URL when the whole chain is present; otherwise shows
            // the no_thumb placeholder.
            if ((creation.images != null) && (creation.images.originalThumb != null) && (creation.images.originalThumb.url != null))
                GlideHelper.downloadAndLoadImage(
                        getContext(),
                        creation.images.originalThumb.url,
                        new FileLoadListener(){
                            @Override
                            public void onFileLoaded(File file) {
                            }
                        },
                        null,
                        new SizeListener() {
                            @Override
                            public void onSizeChanged(int w, int h) {
                                originalThumb.measure(w, h);
                            }
                        },
                        originalThumb);
            else
                GlideHelper.loadResourceThumb(
                        getContext(),
                        R.drawable.no_thumb,
                        originalThumb);

            // Downloads originalURL into refilter_src.jpg in the cache directory. onImageSaved
            // records the path, and onComplete writes the preferences and opens the app on that
            // file.
            originalThumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new ImageDownloader.ImageDownloadTask(
                            getContext(),
                            null,
                            new ProgressListener() {
                                // Created lazily on the first progress callback, so it stays null
                                // if no progress is reported; onComplete checks for that.
                                ProgressDialog progressDialog;

                                @Override
                                public void onComplete() {
                                    try {
                                        if (progressDialog != null)
                                            progressDialog.dismiss();

                                        AnalyticsUtils.sendEvent(getContext(), "refilter", "refilter_started", Integer.toString(creation.id));

                                        AppUtils.logDebug("RefilterDialog", "path: " + imagePath);
                                        if (imagePath != null) {
                                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                                            SharedPreferences.Editor editor = prefs.edit();

                                            // "original" marks this flow, as against "filter" in
                                            // the creation flow. commit writes synchronously, so
                                            // the values are stored before openApp runs.
                                            editor.putString("refilter_type", "original");
                                            editor.putString("refilter_original", creation.originalURL);
                                            editor.putBoolean("refilter", true);
                                            editor.putInt("refilter_id", creation.id);
                                            editor.commit();

                                            // openApp returns false when the app could not be
                                            // opened, which is only logged.
                                            boolean ok = AppUtils.openApp(
                                                    getOwnerActivity(),
                                                    imagePath,
                                                    AppUtils.getShareProviderAuthority(getContext()),
                                                    getContext().getPackageName(),
                                                    true);
                                            if (!ok)
                                                AppUtils.logError("RefilterDialog", "App is not added in function");
                                        }
                                    } catch (NullPointerException e) {
                                        // A NullPointerException anywhere in the completion step
                                        // is logged instead of ending the app.
                                        AppUtils.printStackTrace(e);
                                    }
                                }

                                @Override
                                public void onProgress(float arg, boolean show) {
                                    if (progressDialog == null){
                                        progressDialog = new ProgressDialog(getContext(), R.style.Theme_ProgressDialogStyle);
                                        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                        progressDialog.setMessage(getOwnerActivity().getString(R.string.loading));
                                    }

                                    try {
                                        // Shown again on any progress tick while hidden;
                                        // BadTokenException, thrown when the window is gone, is
                                        // only logged.
                                        if (!progressDialog.isShowing())
                                            progressDialog.show();
                                    } catch (WindowManager.BadTokenException e) {
                                        AppUtils.printStackTrace(e);
                                    }
                                }
                            },
                            new ActivityHelpers.ImageCallbackListener() {
                                @Override
                                public void setImageUrl(String image_url){ }
                                @Override
                                public void setCachePath(String imagePath) { }
                                @Override
                                public void setCacheFilename(String cacheFilename) { }
                                @Override
                                public String getCachePath() { return ImageUtils.getCacheDirPath(getContext()); }
                                @Override
                                public String getCacheFilename() { return "refilter_src.jpg"; }
                                @Override
                                public void setSavedTemp(boolean freeMem) { }
                                @Override
                                public void onImageSaved(File image_file) { imagePath = image_file.getPath(); }
                            },
                            null).execute(new String[]{creation.originalURL});
                    // Closes this dialog right after starting the download; the download and its
                    // separate progress dialog carry on.
                    dismiss();
                }
            });
        } else
            originalThumb.setVisibility(View.GONE);

        creationThumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no image set the tap does nothing and the dialog stays open.
                if (creation.images == null)
                    return;
                // Cleared first so that, if this download saves nothing, onComplete returns
                // instead of opening a path left from an earlier tap.
                imagePath = null;
                new ImageDownloader.ImageDownloadTask(
                        getContext(),
                        null,
                        new ProgressListener() {
                            ProgressDialog progressDialog;

                            @Override
                            public void onComplete() {
                                try {
                                    if (progressDialog != null) {

                                        // dismiss is guarded by isShowing, and
                                        // IllegalArgumentException is caught because it is thrown
                                        // when the window is no longer attached.
                                        if (progressDialog.isShowing()) {
                                            try {
                                                progressDialog.dismiss();
                                            } catch (IllegalArgumentException e) {
                                                AppUtils.printStackTrace(e);
                                            }
                                        }
                                    }

                                    AnalyticsUtils.sendEvent(getContext(), "refilter", "refilter_started", Integer.toString(creation.id));
                                    AppUtils.logDebug("RefilterDialog", "path: " + imagePath);
                                    if (imagePath == null)
                                        return;
                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                                    SharedPreferences.Editor editor = prefs.edit();

                                    // Marks the finished-image flow and records the full image URL
                                    // in place of the original URL.
                                    editor.putString("refilter_type", "filter");
                                    editor.putString("refilter_original", creation.images.full.url);
                                    editor.putBoolean("refilter", true);
                                    editor.putInt("refilter_id", creation.id);
                                    editor.commit();

                                    boolean ok = AppUtils.openApp(
                                            getOwnerActivity(),
                                            imagePath,
                                            AppUtils.getShareProviderAuthority(getContext()),
                                            getContext().getPackageName(),
                                            true);
                                    if (!ok)
                                        AppUtils.logError("RefilterDialog", "App is not added in function");
                                } catch (NullPointerException e) {
                                    AppUtils.printStackTrace(e);
                                }
                            }

                            @Override
                            public void onProgress(float arg, boolean show) {
                                try {
                                    // The first progress tick creates and shows the dialog; later
                                    // ticks only show it again if it was hidden.
                                    if (progressDialog == null) {
                                        progressDialog = new ProgressDialog(getContext(), R.style.Theme_ProgressDialogStyle);
                                        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                        progressDialog.setMessage(getOwnerActivity().getString(R.string.loading));
                                        progressDialog.show();
                                    }
                                    if (!progressDialog.isShowing()) {
                                        progressDialog.show();
                                    }
                                } catch (WindowManager.BadTokenException e) {
                                    AppUtils.printStackTrace(e);
                                }
                            }
                        },
                        new ActivityHelpers.ImageCallbackListener() {
                            @Override
                            public void setImageUrl(String image_url) { }
                            @Override
                            public void setCachePath(String imagePath) { }
                            @Override
                            public void setCacheFilename(String cacheFilename) { }
                            @Override
                            public String getCachePath() { return ImageUtils.getCacheDirPath(getContext()); }
                            @Override
                            public String getCacheFilename() { return "refilter_src.jpg"; }
                            @Override
                            public void setSavedTemp(boolean freeMem) { }
                            @Override
                            public void onImageSaved(File image_file) {
                                imagePath = image_file.getPath();
                            }
                        },
                        null).execute(new String[]{creation.images.full.url});
                dismiss();
            }
        });
        // Loads the creation thumbnail when the whole chain is present; otherwise shows the
        // no_thumb placeholder.
        if ((creation.images != null) && (creation.images.thumb != null) && (creation.images.thumb.url != null))
            GlideHelper.downloadAndLoadImage(
                    getContext(),
                    creation.images.thumb.url,
                    new FileLoadListener(){
                        @Override
                        public void onFileLoaded(File file) {
                        }
                    },
                    null,
                    new SizeListener() {
                        @Override
                        public void onSizeChanged(int w, int h) {
                            creationThumb.measure(w, h);
                        }
                    },
                    creationThumb);
        else
            GlideHelper.loadResourceThumb(
                    getContext(),
                    R.drawable.no_thumb,
                    creationThumb);
    }
}
