/*
 * Shows the result of an image effect and lets the user save it to the public Pictures folder or
 * share it. onCreate reads intent extras and any saved state, then takes one of three paths: it
 * shows an already cached or saved file at once, downloads an http image with ImageDownloadTask,
 * or starts serverRunnable on a background thread. The download callbacks fill cachePath,
 * cacheFileName and mImageFile, and serverListener.onComplete resolves the final path and runs
 * showResultTask on the UI thread, which sets processed and savedTemp. Save and share run only
 * after processed is set, and request write permission with codes 200 and 210, which
 * onRequestPermissionsResult resumes. Subclasses supply the views, ads, upload and offer actions
 * through the abstract hooks.
 */
package com.obvotra.components.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obvotra.components.R;
import com.obvotra.components.community.CommunityUtils;
import com.obvotra.components.database.CommunityDatabase;
import com.obvotra.components.dialogs.LogDialog;
import com.obvotra.components.files.FileSaveUtils;
import com.obvotra.components.fragments.HomeFragment;
import com.obvotra.components.images.byakugallery.BitmapLoader;
import com.obvotra.components.images.byakugallery.BigTouchImageView;
import com.obvotra.components.leakfixes.AdMobActivity;
import com.obvotra.components.network.InternetUtils;
import com.obvotra.components.network.ProgressListener;
import com.obvotra.components.utils.AdManager;
import com.obvotra.components.utils.AnalyticsUtils;
import com.obvotra.components.utils.AppUtils;
import com.obvotra.components.utils.DownloadListeners;
import com.obvotra.components.utils.ImageDownloader;
import com.obvotra.components.utils.PermissionUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;

@SuppressLint("NewApi")
public abstract class DoneActivity extends TrackedActivity implements DownloadListeners.ResumableActivity {

    /**
     * Static, so one flag is shared by every instance in the process. It is set after
     * onSaveInstanceState and cleared in onCreate, onResume, onRestoreInstanceState and
     * onActivityResult; onBackPressed reads it to call finish() directly instead of the default
     * back handling.
     */
    private static boolean stateSaved = false;

    /**
     * Wraps serverRunnable for the upload thread and is cancelled in onDestroy. It must be
     * assigned before onCreate reaches the server branch, which throws IllegalStateException when
     * it is null.
     */
    protected ImageDownloader imageDownloader;

    /** Boolean to know if we already started the activity */
    protected boolean started = false;

    protected boolean serverProcessing = false;

    /** Imagen en sdcard ya salvada a la galeria */
    protected boolean saved = false;

    /**Imagen en sdcard cacheada */
    protected boolean savedTemp;

    /**
     * Set by showResultTask once the image has been handed to the view. saveToGallery and
     * shareImage do nothing while it is false, and showResultTask skips loading again once it is
     * true.
     */
    protected boolean processed = false;

    /** Path to save directory */
    protected String fileName, savePath = "";

    /**
     * Stays empty until setAppName is called. onCreate calls getAppName to build savePath, so a
     * subclass must set the name before super.onCreate runs, or getAppName throws.
     */
    protected String appName = "";

    /**
     * Filled by the subclass. adIdBanner is used for the device-manufacturer registration,
     * interstitialAdId on every fifth result screen, and adIdOffer each time the user saves.
     */
    protected String adIdMain = "", adIdSecondary = "", adIdBanner = "", adIdOffer = "", interstitialAdId = "";

    /**
     * Directory and file name of the temporary result. They come from intent extras for local
     * creations, from saved state, or from imageCallbacks, and serverListener.onComplete rewrites
     * them. getImagePath, saveImageFile and onBackPressed read them.
     */
    protected String cacheFileName, cachePath, imageUrl;

    /**
     * The file showResultTask decodes into the image view; while it is null, showResultTask only
     * updates the title and progress.
     */
    protected File mImageFile;

    /**
     * elapsedRealtime taken when a download or upload starts. When the image comes from the cache
     * it stays 0, so showResultTask sends no timing event.
     */
    protected long startTime;

    /** Efecto aplicado a la imagen */
    public String effectId;

    /** Subida al servidor en su propio thread */
    private Thread serverThread;

    /**
     * Shown while the sign-in result for request 101 is verified, and dismissed in the success
     * callback.
     */
    ProgressDialog progressDialog;

    /**
     * Created at the very end of onCreate, so it is still null while onCreate runs.
     */
    protected Handler handler;

    /**
     * Holds the cache path as it was before resolveImageUrl and normalizeUrl replaced it in
     * onComplete.
     */
    protected String pendingUrl = null;

    //TODO cabiar valores de defecto
    public boolean localCreation = false;
    /**
     * Defaults to true. Only when the intent passes false does onCreate run applyAdUsage with the
     * print and HD offer dialogs. restoreState forces it back to true, so a recreated activity
     * does not run the offers again.
     */
    public boolean not_offers = true;
    /**
     * When true, the next save or share first shows the subscription offer and then clears the
     * flag, so the offer appears at most once per flag.
     */
    public boolean offerPurchase = false;
    /**
     * When true, onCreate neither downloads nor uploads, and the retry button calls
     * startServerUpload without checking the network.
     */
    public boolean offlineEffect = false;

    /**
     * Stored by shareImage so that shareFile can still use it when it runs later from the
     * permission callback for code 210.
     */
    private String shareAuthority;


    protected abstract void startSubscription();

    protected abstract void saveExtraState(Bundle outState);

    protected abstract void startPrint();

    protected abstract void restoreExtraState(Bundle savedInstanceState);

    protected abstract void startHd();

    /**
     * retryTask calls all three of these getters and uses the returned views directly;
     * setupButtons only attaches listeners when the buttons are non-null.
     */
    public abstract TextView getRetryButton();

    public abstract TextView getCancelButton();

    public abstract ProgressBar getProgressBar();

    /** Default way to see if full version or not is by checking if we have ads
     Should be overriden in case we don't use ads (Ej: free or discount installer) */
    public abstract boolean isPremium();

    /** Every time we add app big ad, this method should add them to the layout */
    public abstract void showAds();

    /** Release Effect so we stop using processing resources */
    public abstract void releaseResources();

    /**
     * Called off the UI thread in serverListener.onComplete with cachePath + "/" + cacheFileName.
     * The result is split at its last '/', so it must contain one: "/cache/out.jpg" becomes
     * cachePath "/cache" and cacheFileName "out.jpg".
     */
    protected abstract String resolveImageUrl(String dir);

    /**
     * Hook applied after resolveImageUrl; by default it returns the URL unchanged.
     */
    protected String normalizeUrl(String image_url) {
        return image_url;
    }
    protected abstract void showProgress();

    protected abstract void hideProgress();

    /**
     * Runs on the UI thread after the image has been handed to the view and both processed and
     * savedTemp are true.
     */
    protected abstract void onImageReady();

    public abstract void setupAds();

    /**
     * Retry action used in offline mode, in place of a new download or server thread.
     */
    protected abstract void startServerUpload();



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.done);

        // A new instance starts with no saved state pending, so back handling returns to its
        // default.
        stateSaved = false;

        // Default gallery target is the public Pictures directory plus the app name; restoreState
        // may replace it with the saved value.
        savePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + getAppName();

        AppUtils.showToast(this, getString(R.string.processing), Toast.LENGTH_SHORT);

        setupButtons();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.processing));
        }

        showProgress();

        // Runs only when the ad check allows it. A persistent "done_ads" counter drives
        // interstitials: a stored count of 5 loads one and stores 6, while 0, 1 to 4, or 6 only
        // increments the counter. So interstitials appear on multiples of five, never on the first
        // run.
        if (!isPremium()) {
            AdManager.runIfAdsAllowed(this, new Runnable() {
                @Override
                public void run() {
                    // Launches the ad host activity only when none exists yet.
                    if (AdMobActivity.getInstance() == null) {
                        AdMobActivity.launch(DoneActivity.this);
                    }
                    setupAds();
                    if (AppUtils.isDeviceManufacturer()) {
                        AdManager.registerAmazonApp(DoneActivity.this, adIdBanner);
                    }
                    showAds();

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                    int count = prefs.getInt("done_ads", 0);

                    AppUtils.logDebug("Ads", "count: " + count);

                    if (count != 0 && (count % 5) == 0) {
                        AppUtils.logDebug("Ads", "AD_ID_INTERSTITIAL_GOOGLE_DONE: " + interstitialAdId);
                        AdManager.loadInterstitialAd(DoneActivity.this, interstitialAdId);
                    }

                    count++;

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("done_ads", count);
                    editor.apply();
                }
            });
        }

        //On envio, recogemos el efecto de los parametros
        Bundle b = getIntent().getExtras();
        // Extras are read before restoreState, so a saved effid overrides the one from the intent.
        if (b != null) {

            effectId = b.getString("effid");
            localCreation = b.getBoolean("localcreation", false);
            not_offers = b.getBoolean("not_offers", true);
            offerPurchase = b.getBoolean("offer_purchase", false);
        }
        AppUtils.logDebug("DoneActivity", "Effid " + effectId);

        //Recuperamos paths a ficheros
        restoreState(savedInstanceState);

        // Checked after restoreState has forced not_offers to true, so the offer check runs only
        // on a fresh launch with the flag off. It runs on a background thread and is given the
        // print and HD offer dialogs.
        if (!not_offers) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    AdManager.applyAdUsage(DoneActivity.this, isPremium(), printOfferTask, hdOfferTask);
                }
            }).start();
        }

        // For local creations the cache location comes from the extras, overriding any restored
        // values, and the image is treated as already cached.
        if (localCreation) {
            savedTemp = true;
            if (b!=null) {
                cacheFileName = b.getString("cachefileName");
                cachePath = b.getString("cachepath");
            }

            AppUtils.logDebug("DoneActivity", "Load local " + cachePath + "/" + cacheFileName);
        }


        // With neither a gallery copy nor a cached copy the image must still be fetched; otherwise
        // the else branch shows the existing file at once.
        if (!saved && !savedTemp ) {
            if(offlineEffect) {
                AppUtils.logDebug("DoneActivity", "DoneActivity offline effect!!!");
            } else {

                startTime = SystemClock.elapsedRealtime();
                AppUtils.logDebug("DoneActivity", "image_url: " + imageUrl);

                // Only URLs starting with "http" are downloaded. Because onCreate runs on the UI
                // thread, runOnUiThread executes the task immediately rather than posting it.
                if (imageUrl != null && imageUrl.startsWith("http")) {

                    AppUtils.logDebug("DoneActivity", "Downloading image " + imageUrl);

                    runOnUiThread(new Runnable() {
                        //Retrasamos la descarga
                        @Override
                        public void run() {
                            new ImageDownloader.ImageDownloadTask(DoneActivity.this, getAppName(), serverListener, imageCallbacks, retryTask).execute(imageUrl);
                        }
                    });


                } else {

                    AppUtils.logDebug("DoneActivity", "Processing in server");

                    // Any non-http or null imageUrl falls through to the server branch.
                    getSupportActionBar().setTitle(getString(R.string.processing));
                    showProgress();

                    // Send image to server in separate thread
                    if (imageDownloader != null) {
                        serverProcessing = false;
                        // The thread is kept in serverThread so that onDestroy can interrupt it;
                        // imageDownloader wraps the runnable before it runs.
                        serverThread = new Thread(null, imageDownloader.wrapRunnable(serverRunnable), "selectServerThread");
                        serverThread.start();
                    } else {
                        AppUtils.logError("DoneActivity", "ERROR uploadPhoto not implemented");
                        throw new IllegalStateException();
                    }
                }
            }
        } else {
            //Load image from temp
            mImageFile= new File(getImagePath());

            if(offlineEffect) {
                imageUrl = getImagePath();
            }

            // Runs synchronously on the UI thread. startTime is still 0, so no timing event is
            // sent.
            showResultTask.run();

            AppUtils.logDebug("DoneActivity", "Loading image " + mImageFile);
        }

        handler = new Handler();

    }


    private void restoreState(Bundle savedInstanceState) {
        // Null on a fresh launch, so the intent and field defaults stand. The keys match those
        // written in onSaveInstanceState, and the subclass restores its own keys afterwards.
        if (savedInstanceState != null) {
            imageUrl = savedInstanceState.getString("image_url");
            saved = savedInstanceState.getBoolean("saved", false);
            savedTemp = savedInstanceState.getBoolean("saved_temp", false);
            fileName = savedInstanceState.getString("fileName");
            savePath = savedInstanceState.getString("path");
            cacheFileName = savedInstanceState.getString("cachefileName");
            cachePath = savedInstanceState.getString("cachepath");
            effectId = savedInstanceState.getString("effid");
            not_offers = true;

            restoreExtraState(savedInstanceState);
        }
    }

    //TODO Mejorar estado
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes the same keys restoreState reads, adds the subclass state, and only after super
        // has run marks state as saved for onBackPressed.
        AppUtils.logDebug("onSaveInstanceState", "ENTRO");
        outState.putString("image_url", imageUrl);
        outState.putBoolean("saved", saved);
        outState.putBoolean("saved_temp", savedTemp);
        outState.putString("fileName", fileName);
        outState.putString("path", savePath);
        outState.putString("cachefileName", cacheFileName);
        outState.putString("cachepath", cachePath);
        outState.putString("effid", effectId);

        saveExtraState(outState);

        super.onSaveInstanceState(outState);
        stateSaved = true;
    }

    public void setAppName(String name) {
        appName = name;
    }

    public String getAppName() {
        // Fails fast with IllegalStateException when setAppName was never called or was given an
        // empty string.
        if (appName.equals("")) throw new IllegalStateException("AppName not established!");
        return appName;
    }

    private void setupButtons() {
        if (getRetryButton() != null) {
            getRetryButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Offline mode retries locally. Otherwise, with no network only the dialog is
                    // shown and the buttons stay visible; with a network the buttons are hidden,
                    // progress is shown, and either a new download or a new upload starts.
                    if (offlineEffect) {
                        getRetryButton().setVisibility(View.GONE);
                        getCancelButton().setVisibility(View.GONE);

                        showProgress();
                        if (getSupportActionBar() != null)
                            getSupportActionBar().setTitle(getString(R.string.processing));

                        startServerUpload();
                    } else if (!InternetUtils.isNetworkAvailable(DoneActivity.this)) {
                        //Check internet connection
                        InternetUtils.showNoInternetDialog(DoneActivity.this);
                    } else {
                        //Clicked for first time, hide it and start again
                        getRetryButton().setVisibility(View.GONE);
                        getCancelButton().setVisibility(View.GONE);

                        showProgress();
                        if (getSupportActionBar() != null)
                            getSupportActionBar().setTitle(getString(R.string.processing));

                        // URLs containing either substring are downloaded again. All others,
                        // including a null imageUrl, go to an upload thread that is not stored in
                        // serverThread, so onDestroy cannot interrupt it.
                        if (imageUrl != null && isInternalUrl(imageUrl)) {
                            ImageDownloader.ImageDownloadTask imageDownload = new ImageDownloader.ImageDownloadTask(DoneActivity.this, getAppName(), serverListener, imageCallbacks, retryTask);
                            imageDownload.execute(imageUrl);
                        } else {
                            // Send image to server in separate thread
                            Thread thread = new Thread(null, imageDownloader.wrapRunnable(serverRunnable), "selectServerThread");
                            thread.start();
                        }
                    }

                }

                private boolean isInternalUrl(String image_url) {
                    // A plain substring test anywhere in the URL, not a host comparison.
                    return image_url.contains("photoapp") || image_url.contains("studiohost");
                }
            });
        }

        if (getCancelButton() != null) {
            getCancelButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Finishes without deleting the cached file, unlike the back button.
                    finish();
                }
            });
        }
    }

    /////////////////////
    /////DESTROY/////////
    ////////////////////

    @Override
    public void onBackPressed() {
        try {
            // Only the temporary cache file is deleted; a gallery copy stays. A null cacheFileName
            // makes the File constructor throw NullPointerException, which is caught and logged,
            // and savedTemp then stays true.
            if (savedTemp) {
                File temp = new File(cachePath, cacheFileName);
                temp.delete();
                savedTemp = false;
            }
        } catch (NullPointerException e) {
            AppUtils.logError("go", "Null pointer in delete savedtemp ??");
            AppUtils.printStackTrace(e);
        }

        // Once state has been saved, finish() is called directly rather than the default back
        // handling.
        if (!stateSaved)
            super.onBackPressed();
        else {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //Limpiamos
        if (serverThread != null) serverThread.interrupt();
        // Stops the stored upload thread and any download before the subclass frees its resources.
        // A Throwable from releaseResources is only logged, so started is still cleared.
        if (imageDownloader != null) imageDownloader.cancel();

        try {
            releaseResources();
        } catch (Throwable t) {
            AppUtils.printStackTrace(t);
        }

        started = false;
    }


///////////////////////////
//////GET IMAGE PATH///////
/////////////////////////

  /* Metodo que devuelve el path a la imagen generada, salvada o no.
  Usado por la clase compartir */
    public String getImagePath() {
        String tmp_path, tmp_fileName;
        // The gallery copy wins whenever saved is true. With only savedTemp, for example cachePath
        // "/c" and cacheFileName "a.jpg", it returns "/c/a.jpg". With neither flag it shows a
        // toast and returns null, and callers that pass null to new File would throw.
        AppUtils.logDebug("DoneActivity", "Saved? " + saved + " - saved_temp? " + savedTemp);
        if (!saved && savedTemp) {
            tmp_path = cachePath;
            tmp_fileName = cacheFileName;
        } else if (!saved) {
            Toast.makeText(this, "ERROR: NOT SAVED IMAGE", Toast.LENGTH_SHORT).show();
            AppUtils.logError("DoneActivity", "Returned getImagePath NULL!");
            return null;
        } else {
            tmp_path = savePath;
            tmp_fileName = fileName;
        }
        AppUtils.logDebug("DoneActivity", "Returned getImagePath " + tmp_path + "/" + tmp_fileName);
        return tmp_path + "/" + tmp_fileName;
    }


///////////////////////////////
//////SAVE IMAGE TO GALLERY///////
/////////////////////////////

    /**
     * Saves the file in the galery
     */

    public void saveToGallery() {
        // Does nothing until the image is processed. Non-premium users get an interstitial request
        // on every call, even when the image is already saved. Without write permission the save
        // resumes under request code 200.
        if (processed) {
            if (!isPremium()) {
                AdManager.runIfAdsAllowed(this, new Runnable() {
                    @Override
                    public void run() {
                        AdManager.loadInterstitialAd(DoneActivity.this, adIdOffer);
                    }
                });
            }

            if (!saved) {

                if (PermissionUtils.hasWriteStoragePermission(this)) {
                    saveImageFile();
                } else {
                    PermissionUtils.requestWriteStorageWithCode(this, 200);
                }


            } else {
                Toast.makeText(this, getString(R.string.already_saved), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Share the image to social networks
     */
    public void shareImage(@NonNull String authority) {
        // The authority is stored before the processed check so that a later permission callback
        // can use it. Sharing needs a cached or saved copy, and without write permission it
        // resumes under request code 210.
        shareAuthority = authority;
        if (processed) {
            //File must be saved temporarly or finally
            if (savedTemp || saved) {
                if (PermissionUtils.hasWriteStoragePermission(this)) {
                    shareFile();
                } else {
                    PermissionUtils.requestWriteStorageWithCode(this, 210);
                }
            } else {
                //Image not correctly saved in temporal or final directory, error
                AppUtils.logError("save", "ERROR SHARE in saving " + getImagePath());
                Toast.makeText(this, "ERROR SHARE in saving " + getImagePath(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void saveImageFile() {
        // The subscription offer shows only once, then the flag is cleared.
        if (offerPurchase) {
            offerPurchase = false;
            subscriptionOfferTask.run();
        }

        AnalyticsUtils.sendEvent(this, "image", "save", effectId);
        recordAction("save");

        String format;

        // PNG is used only when the save-format setting is "PNG" and the image was created
        // locally; every other case is saved as JPEG.
        if (HomeFragment.getSaveFormat(this).equals("PNG") && localCreation) {
            format = "png";
        } else {
            format = "jpg";
        }

        // fileName is chosen before the copy. saved takes the copy's result, so if the copy fails
        // getImagePath keeps returning the cache path.
        fileName = FileSaveUtils.resolveFileName(this, savePath, getAppName(), format);

        saved = FileSaveUtils.saveCachedFile(this,cachePath,cacheFileName,savePath,fileName,true);

        AppUtils.logDebug("save", "saved? " + saved + " path " +getImagePath());
    }

    protected void recordAction(String action) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        AppUtils.logDebug("sendAnalyticCount", "action: " + action);

        // Each action keeps its own "<action>_count" preference. A stored 4 for "save" becomes 5
        // and sends the event "save_5"; 5 becomes 6 and sends nothing. The incremented count is
        // stored either way.
        int count = prefs.getInt(action + "_count", 0);

        AppUtils.logDebug("sendAnalyticCount", "count: " + count);

        count++;

        AppUtils.logDebug("sendAnalyticCount", "count++: " + count);

        if (count == 5 || count == 10 ||
                count == 25 || count == 50 || count == 100 ||
                count == 500 || count == 1000 || count == 5000) {
            AppUtils.logDebug("sendAnalyticCount", "send count: " + count);
            AnalyticsUtils.sendEvent(this, "image", action + "_" + count, effectId);
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(action + "_count", count);
        editor.apply();
    }

    private void shareFile() {
        if (offerPurchase) {
            offerPurchase = false;
            subscriptionOfferTask.run();
        }

        AnalyticsUtils.sendEvent(this, "image", "share", effectId);
        recordAction("share");

        Intent share = new Intent(android.content.Intent.ACTION_SEND);

        // The MIME type follows the same format rule as saveImageFile.
        if (HomeFragment.getSaveFormat(this).equals("PNG") && localCreation) {
            share.setType("image/png");
        } else {
            share.setType("image/jpeg");
        }

        AppUtils.logDebug("DoneActivity", "authority: " + shareAuthority);

        try {
            // FileProvider throws IllegalArgumentException when the file lies outside the paths
            // configured for the authority; that case shows a short error toast. The read-grant
            // flag lets the chosen app open the content URI.
            Uri fileUri = FileProvider.getUriForFile(getApplicationContext(), shareAuthority, new File(getImagePath()));
            AppUtils.logDebug("DoneActivity", "uri: " + fileUri);
            share.putExtra(Intent.EXTRA_STREAM, fileUri);

            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(share, getString(R.string.share)));
        } catch (IllegalArgumentException e1) {
            AppUtils.printStackTrace(e1);
            Toast.makeText(this, R.string.error_short, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        AppUtils.logDebug("DoneActivity", "requestCode: " + requestCode + ", permissions: " + permissions.toString() + ", grantResults: " + grantResults.toString());
        for (String p : permissions) {
            AppUtils.logDebug("DoneActivity", "permission: " + p);
        }
        for (int g : grantResults) {
            AppUtils.logDebug("DoneActivity", "grantResult: " + g);
        }

        // Codes 200 and 210 resume the save or share that asked for permission, and any other code
        // is ignored. On denial the rationale is shown with the same code when Android allows it,
        // otherwise a rejection message; the rationale check always uses WRITE_EXTERNAL_STORAGE.
        if (PermissionUtils.checkGrantResults(grantResults)) {
            switch (requestCode) {
                case 200:
                    saveImageFile();
                    break;
                case 210:
                    shareFile();
                    break;
            }
        } else {
            boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShow) {
                PermissionUtils.showWriteRationaleWithCode(this, requestCode);
            } else {
                PermissionUtils.showWriteRejected(this);
            }
        }
    }

///////////////////////////////
//////RUNNABLE TASKS///////////
/////////////////////////////

    Runnable subscriptionOfferTask = new Runnable() {
        @Override
        public void run() {
            // Both buttons log an offers event before closing; only the positive one starts the
            // subscription. A BadTokenException from show(), raised when the activity window is no
            // longer valid, is logged instead of crashing.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(DoneActivity.this, R.style.Theme_AlertDialogStyle);

            int description_id = R.string.subs_offer_description;

            alertDialogBuilder.setTitle(R.string.subs_offer_title).setMessage(description_id).setCancelable(true)
                    .setPositiveButton(R.string.hd_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int ids) {
                            AnalyticsUtils.sendEvent(DoneActivity.this, "offers", "purchase_ok_1", Integer.toString(1));
                            startSubscription();
                            dialog.cancel();
                        }
                    }).setNegativeButton(R.string.print_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            AnalyticsUtils.sendEvent(DoneActivity.this, "offers", "purchase_cancel_1", Integer.toString(1));
                            dialog.cancel();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface arg0) {
                        }
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();
            // Must be requested before the dialog is shown.
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            try {
                alertDialog.show();
            } catch (WindowManager.BadTokenException e) {
                AppUtils.printStackTrace(e);
            }
            AppUtils.logDebug("DoneActivity", "OFFER SUBSCRIPTION");
        }
    };

    Runnable hdOfferTask = new Runnable() {
        @Override
        public void run() {
            // The same dialog pattern as the subscription offer, but the positive button calls
            // startHd.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(DoneActivity.this, R.style.Theme_AlertDialogStyle);

            int title_id = R.string.hd_offer_title2;
            int description_id = R.string.hd_offer_description2;

            alertDialogBuilder.setTitle(title_id).setMessage(description_id).setCancelable(true)
                    .setPositiveButton(R.string.hd_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int ids) {
                            AnalyticsUtils.sendEvent(DoneActivity.this, "offers", "hd_ok_0", Integer.toString(0));
                            startHd();
                            dialog.cancel();
                        }
                    }).setNegativeButton(R.string.print_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            AnalyticsUtils.sendEvent(DoneActivity.this, "offers", "hd_cancel_0", Integer.toString(0));
                            dialog.cancel();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface arg0) {
                        }
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            try {
                alertDialog.show();
            } catch (WindowManager.BadTokenException e) {
                AppUtils.printStackTrace(e);
            }

            AppUtils.logDebug("DoneActivity", "HD RUNNABLE");
        }
    };

    Runnable printOfferTask = new Runnable() {
        @Override
        public void run() {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(DoneActivity.this, R.style.Theme_AlertDialogStyle);

            LayoutInflater adbInflater = LayoutInflater.from(DoneActivity.this);

            // Both buttons close the dialog with cancel(), which triggers the cancel listener
            // below. So the "skip" checkbox is honoured whether the user accepts, declines or
            // backs out.
            View dsaLayout = adbInflater.inflate(R.layout.checkbox, null);

            final CheckBox dontShowAgain = (CheckBox) dsaLayout.findViewById(R.id.skip);

            alertDialogBuilder.setView(dsaLayout);

            int title_id = R.string.print_offer_title2;

            int description_id = R.string.print_offer_description2;

            alertDialogBuilder.setTitle(title_id).setMessage(description_id).setCancelable(true)
                    .setPositiveButton(R.string.print_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int ids) {
                            AnalyticsUtils.sendEvent(DoneActivity.this, "offers", "printio_ok_0", Integer.toString(0));
                            startPrint();
                            dialog.cancel();
                        }
                    }).setNegativeButton(R.string.print_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            AnalyticsUtils.sendEvent(DoneActivity.this, "offers", "printio_cancel_0", Integer.toString(0));
                            dialog.cancel();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface arg0) {
                            AppUtils.logDebug("DoneActivity", "dontShowAgain.isChecked: " + dontShowAgain.isChecked());
                            if (dontShowAgain.isChecked()) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        HashMap<String, String> hash = new HashMap<>();

                                        hash.put("trial_end", Boolean.toString(true));

                                        // Written on a background thread so the database insert
                                        // stays off the UI thread; the key "trial_end" is stored
                                        // with the string "true".
                                        CommunityDatabase.putAll(DoneActivity.this, hash, "AdsTable", "key", "value");
                                    }
                                }).start();
                            }
                        }
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            try {
                alertDialog.show();
            } catch (WindowManager.BadTokenException e) {
                AppUtils.printStackTrace(e);
            }
            AppUtils.logDebug("DoneActivity", "PRINTIO RUNNABLE");
        }
    };

/////////////////////////////////
///////THREADS RUNNABLE/////
//////////////////////////////

    /** Muestra el error del servidor y el boton de reintentar */
    protected Runnable serverRunnable = new Runnable() {
        @Override
        public void run() {
            // Shows the server error dialog and then switches the screen into retry mode.
            InternetUtils.showServerErrorDialog(DoneActivity.this);
            retryTask.run();
        }
    };

    /** Retry task to be run on UI thread */
    protected Runnable retryTask = new Runnable() {
        @Override
        public void run() {
            // Touches views, so it must run on the UI thread. It shows the retry and cancel
            // buttons, resets the bar to 0 and hides it.
            AppUtils.logError("DoneActivity", "Showing retry button");

            if (getSupportActionBar() != null)
                getSupportActionBar().setTitle(getString(R.string.error_short));

            getRetryButton().setVisibility(View.VISIBLE);
            getCancelButton().setVisibility(View.VISIBLE);
            getProgressBar().setProgress(0);
            getProgressBar().setVisibility(View.GONE);
            hideProgress();

        }
    };

    /** Tarea para cuando no se encuentra la imagen */
    protected Runnable imageNotFoundTask = new Runnable() {
        @Override
        public void run() {
            // Logs the failure, shows the debug log, and posts retryTask to the UI thread.
            Toast.makeText(DoneActivity.this, getString(R.string.error_short), Toast.LENGTH_SHORT).show();
            LogDialog.appendLog("ImageNotFound Error");
            LogDialog.showLog("Debug Error", DoneActivity.this);
            runOnUiThread(retryTask);
        }
    };

    protected Runnable genericErrorTask = new Runnable() {
        @Override
        public void run() {
            // Same as imageNotFoundTask, but also sends an "error" analytics event for the current
            // effect.
            Toast.makeText(DoneActivity.this, getString(R.string.error_short), Toast.LENGTH_SHORT).show();
            LogDialog.appendLog("Generic Error");
            LogDialog.showLog("Debug Error", DoneActivity.this);
            AnalyticsUtils.sendEvent(DoneActivity.this, "image", "error", effectId);
            runOnUiThread(retryTask);
        }
    };

    /** Tarea para mostrar la imagen en el caso de finalizar */
    protected Runnable showResultTask = new Runnable() {
        @Override
        public void run() {
            // The title and progress are always updated. The image is loaded only the first time
            // it runs with a file, since processed blocks later runs.
            if (getSupportActionBar() != null)
                getSupportActionBar().setTitle(getString(R.string.nice_work));

            hideProgress();

            LogDialog.showLog("Debug Work", DoneActivity.this);

            AppUtils.logDebug("DoneActivity", "mImageFile " + mImageFile + " done " + processed);
            if ((mImageFile != null) && (!processed)) {
                // Example: started at 10000 ms and finished at 13500 ms logs "3.5s". A timing
                // event is sent only when startTime was set by a download or upload.
                long elapsedTime = SystemClock.elapsedRealtime() - startTime;
                AppUtils.logDebug("DoneActivity", "elapsed time " + ((float) elapsedTime / 1000.0f) + "s");

                AnalyticsUtils.sendEvent(DoneActivity.this, "image", "done", effectId);
                if (startTime > 0) {
                    AnalyticsUtils.sendTiming("item", elapsedTime, "done", effectId);
                }

                try {
                    BigTouchImageView btiv = getImageView();
                    try {
                        InputStream is = new FileInputStream(mImageFile);
                        BitmapLoader.loadStreamInto(btiv, is, null, null);
                    } catch (FileNotFoundException e1) {
                        AppUtils.logError("DoneActivity", "File not found " + mImageFile.getAbsolutePath());
                    }

                    if (btiv != null) btiv.setVisibility(View.VISIBLE);
                    processed = true;
                    savedTemp = true;

                    onImageReady();

                } catch (IllegalStateException e) {
                    AppUtils.logError("DoneActivity", "");
                }
            }
        }
    };

    protected abstract BigTouchImageView getImageView();


////////////////////////////////////////
//////Download Listener Callbacks///////
//////////////////////////////////////

    protected ProgressListener serverListener = new ProgressListener() {

        @Override
        public void onProgress(float progress, boolean fromPost) {
            AppUtils.logDebug("onProgressUpdate", "progress: " + progress + ", fromPost: " + fromPost);

            // Progress reported from post goes through the scaled, even-only updateProgress; any
            // other progress is rounded and applied directly.
            if (fromPost) {
                updateProgress(Math.round(progress));
            } else {
                getProgressBar().setProgress(Math.round(progress));
                getProgressBar().invalidate();
            }
        }

        @Override
        public void onComplete() {
            // The path is resolved off the UI thread, then the UI thread hides the bar and runs
            // showResultTask. The fields are written before runOnUiThread, so showResultTask sees
            // the new mImageFile.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    pendingUrl = cachePath + "/" + cacheFileName;
                    String image_url = resolveImageUrl(cachePath + "/" + cacheFileName);
                    image_url = normalizeUrl(image_url);
                    // Splits at the last '/': "/a/b/c.png" gives cachePath "/a/b" and
                    // cacheFileName "c.png".
                    cachePath = image_url.substring(0, image_url.lastIndexOf("/"));
                    cacheFileName = image_url.substring(image_url.lastIndexOf("/") + 1);

                    mImageFile = new File(cachePath, cacheFileName);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getProgressBar().setVisibility(View.GONE);
                            if (showResultTask != null)
                                showResultTask.run();
                        }
                    });
                }
            }).start();
        }
    };


    ///////////////////////
    /////CALLBACKS IMAGE///////
    /////////////////////

    protected DownloadListeners.ImageCallbackListener imageCallbacks = new DownloadListeners.ImageCallbackListener() {

        @Override
        public void setImageUrl(String imageUrl) {
            // The setters copy download results straight into the activity fields read by
            // getImagePath and showResultTask; both getters return null.
            DoneActivity.this.imageUrl = imageUrl;
        }

        @Override
        public void setCachePath(String cachePath) {
            DoneActivity.this.cachePath = cachePath;
        }

        @Override
        public void setCacheFilename(String cacheFilename) {
            DoneActivity.this.cacheFileName = cacheFilename;
        }
        //TODO MHM CLEAN UP
        @Override
        public String getImageUrl() {
            return null;
        }

        @Override
        public String getCachePath() {
            return null;
        }

        @Override
        public void setSavedTemp(boolean savedTemp) {
            DoneActivity.this.savedTemp = savedTemp;
        }

        @Override
        public void setImageFile(File file) {
            mImageFile = file;
        }
    };

    protected abstract void onSignedIn();

    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from another activity means no saved state is pending. Only RESULT_OK results
        // are handled.
        stateSaved = false;
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == 101) {

                // A progress dialog stays up while the returned auth code is verified; the success
                // runnable dismisses it and calls onSignedIn.
                progressDialog = new ProgressDialog(this, R.style.Theme_ProgressDialogStyle);
                progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.show();
                CommunityUtils.verifyAuthenticationCode(this, new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        onSignedIn();
                    }

                }, new Runnable() {
                    @Override
                    public void run() {
                        //TODO handle no authentication
                    }
                }, data);
            } else if (requestCode == 118) {

                final Intent intent = new Intent(Intent.ACTION_VIEW);
                // Opens the community URI built for this package with "like=0" appended, limited
                // to this app's own package and clearing the activities above it, then closes this
                // screen.
                intent.setData(Uri.parse(AppUtils.buildCommunityUri(AppUtils.getAppNameLower(getPackageName())) + "like=0"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setPackage(getPackageName());
                startActivity(intent);
                finish();
            }
        }
    }



    protected void updateProgress(int p) {
        // Only even values above lastProgress pass, and they are shown at 30%. Example: p=50 shows
        // 15 and stores 15; a later p=16 passes because 16 > 15 and shows 5. postInvalidate allows
        // calls from a non-UI thread.
        if (p>lastProgress && p%2==0){
            int p2 = Math.round(p*0.3f);
            getProgressBar().setProgress(p2);
            lastProgress = p2;
            getProgressBar().postInvalidate();

        }
    }

    /**
     * Holds the last scaled value shown, starting at 0, not the raw progress.
     */
    private int lastProgress;


    @Override
    protected void onPause() {
        super.onPause();
        pauseWork();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Subclass work resumes after super.onResume, and stateSaved is cleared because the
        // activity is interactive again.
        resumeWork();
        stateSaved = false;
    }

    //TODO MHM CLEAN UP
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        stateSaved = false;
    }

    public abstract void pauseWork();

    public abstract void resumeWork();

    @Override
    protected void onStart() {
        super.onStart();
        // started mirrors the visible lifecycle between onStart and onStop, and onDestroy clears
        // it too; isStarted reports it to the download code through ResumableActivity.
        started = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        started = false;
    }

    @Override
    public boolean isStarted() {
        return started;
    }

}
