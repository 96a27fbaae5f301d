package io.zentevan.painnt;

import android.content.Context;
import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.widget.Toast;

import com.obvotra.components.images.ImageUtils;
import com.obvotra.components.network.HttpUtils;
import com.obvotra.components.network.ServerConfig;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;
import com.obvotra.components.utils.Tile;
import com.obvotra.components.utils.ZipManager;

import io.zentevan.ipvm.Ipvm;
import io.zentevan.ipvm.ProgressListener;
import io.zentevan.nnstyle.lua.NNManager;
import io.zentevan.nnstyle.util.NNParams;
import io.zentevan.taskmanager.EffectTask;
import io.zentevan.taskmanager.EffectTaskManager;
import io.zentevan.taskmanager.OfflineEffect;
import io.zentevan.taskmanager.PhotoTask;
import io.zentevan.taskmanager.ResourceDownloadTask;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Painnt extension of the generic EffectTaskManager: downloads the effect resources and creates the task.
 */

public class EffectTaskManagerPnnt extends EffectTaskManager
{
    private static final String TAG = "EffectTaskManagerPnnt";

    public Frame frame;
    public String effectCreator;
    private NNParams nnParams;
    private ResourceDownloadTask downloadTask;

    public String label;

    public int overlap;
    public int numIterations;
    public int upscale;
    public String previewSize;

    /**
     * Index of the chosen quality option, kept for the screen that restores this manager.
     */
    public int chosenIndex;

    /**
     * Set by the screen that shows this manager: active while it is started, restored when it was
     * rebuilt from saved state, firstRun until it ran an effect.
     */
    public boolean active;
    public boolean restored;
    public boolean firstRun = true;

    /**
     * overlap, numIterations and upscale start at -1, meaning unset. setNnParams replaces only -1
     * values, so values assigned before it win.
     */
    public EffectTaskManagerPnnt(Context context, ProgressListener handler, String effid, String effect_name, String effect_creator, String thumb_md, String thumb_lg, String area, String abi, boolean watermark) {
        super(context, handler, effid, effect_name, thumb_md, thumb_lg, area, abi, watermark);
        this.effectCreator = effect_creator;
        overlap = -1;
        numIterations = -1;
        upscale = -1;
        previewSize = "medium";
    }

    /**
     * Restores the manager from a parcel
     */
    public EffectTaskManagerPnnt(Parcel in) {
        // Read order must match writeToParcel exactly. nnParams, label and downloadTask are not
        // parceled, so nnParams is null until setNnParams runs again.
        super(in);
        frame = in.readParcelable(Frame.class.getClassLoader());
        effectCreator = in.readString();
        overlap = in.readInt();
        numIterations = in.readInt();
        previewSize = in.readString();
        upscale = in.readInt();
        chosenIndex = in.readInt();
    }

    /**
     * Releases the current download task, if any
     */
    public void release() {
        // stop download tasks
        if (downloadTask != null) {
            downloadTask.release();
        }
    }

    @Override
    public void setSourceImagePath(String sourceImagePath) {
        super.setSourceImagePath(sourceImagePath);

        // set the image in NN right away
        AppUtils.logDebug(TAG, "Setting image path in NNmanager to " + sourceImagePath);
        // The image goes to NNManager at once, before any task exists.
        NNManager.getInstance(appContext).setInputImage(sourceImagePath);

        // This covers "orig" chosen before an image was set. The result size becomes the longest
        // image side, e.g. 3000x2000 gives 3000.
        if (quality.equals("orig")) {
            Point psize = ImageUtils.getImageSize(sourceImagePath);
            if (psize == null) {
                AppUtils.logError(TAG, "Error getting image size of " + sourceImagePath);
            } else {
                resultSize = Math.max(psize.x, psize.y);
                AppUtils.logDebug(TAG, "ORIG Size " + resultSize);
            }
        }
    }

    /**
     * assigns the correct size to the resultSize param, based on the quality
     *
     * @param quality quality level
     */
    @Override
    public void setQuality(String quality) {
        this.quality = quality;
        // An unknown quality name leaves resultSize as it was, and setResultSize still runs.
        switch (quality) {
            case "sd":
                resultSize = 350;
                break;
            case "md":
                resultSize = 700;
                break;
            case "hd":
                resultSize = 1200;
                break;
            case "fhd":
                resultSize = 1920;
                break;
            case "4k":
                resultSize = 3840;
                break;
            case "orig":
                // Without a source image, or when the size can't be read, resultSize keeps its
                // previous value. setSourceImagePath fills it in once an image arrives.
                if (hasSourceImage()) {
                    Point psize = ImageUtils.getImageSize(sourceImagePath);
                    if (psize == null) {
                        AppUtils.logError(TAG, "Error getting image size of " + sourceImagePath);
                    } else {
                        resultSize = Math.max(psize.x, psize.y);
                        AppUtils.logDebug(TAG, "ORIG Size " + resultSize);
                    }
                }
                break;
        }
        setResultSize(resultSize);
    }

    public void setChosenIndex(int chosen_index) {
        chosenIndex = chosen_index;
    }

    /**
     * A new iteration count needs a new render before the result counts as ready again.
     */
    public void onIterationsChanged() {
        AppUtils.logDebug(TAG, "iterations changed to " + numIterations);
        forceTaskCheck();
    }

    /**
     * True once the effect description (script and resources) is set; every effect here runs on
     * the device.
     */
    public boolean isOfflineEffect() {
        return offlineEffect != null;
    }

    /**
     * Runs before the effect is added, on a worker thread: for an effect that needs a face, the
     * engine looks for one in the photo set by setSourceImagePath, which canStart then checks.
     */
    @WorkerThread
    public void prepareEffect() {
        if (needsFaceDetection() && appContext != null) {
            boolean face = NNManager.getInstance(appContext).detectFaceBlocking();
            AppUtils.logDebug(TAG, "Face detected " + face);
        }
    }

    /**
     * Starts a fresh run once its task is added: tiles an earlier run left in the queue are
     * dropped, so the grid shows only this run's. The task itself starts a second after it was
     * added, after this.
     */
    public void runEffect() {
        Tile.pendingTiles.clear();
        firstRun = false;
    }

    /**
     * Checks with the nnparams to see if this effect requires a face.
     */
    public boolean needsFaceDetection() {
        // With no nnParams, no nn3 or no detect_faces value, no face is required.
        return nnParams != null && nnParams.nn3 != null && nnParams.nn3.detectFaces != null && nnParams.nn3.detectFaces.equals("1");
    }

    /**
     * Download Resources according to the set parameters of this effect
     */
    @Override
    protected void configure(boolean consumeMobileData) {

        AppUtils.logDebug(TAG, "Starting download");

        String resource_size = offlineEffect.getSizeName(quality, area, previewFull, resultSize);
        AppUtils.logDebug(TAG, "resource size " + resource_size);

        // get resources from the json list
        resources = offlineEffect.getResourcesBySizeName(resource_size);
        AppUtils.logDebug(TAG, "resources " + resources);

        // A new task is created on every call. release releases the task held in this field,
        // and the mobile data alert reads its byte total.
        downloadTask = new ResourceDownloadTask(appContext, offlineEffect.effect_folder, offlineEffect.resources, resources, callback);

        //download base resources (quick call back before downloading if not already downloaded)
        if (offlineEffect.resources != null && offlineEffect.resources.size() > 0 && !downloadTask.isDownloaded(offlineEffect.resources)) {
            postToMainThread(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) callback.onComplete();
                }
            });

            // This call blocks until the download ends. FAIL, CANCEL and MOBILE_DATA_ALERT each
            // post one callback and return, which skips the sized resources and the final success
            // flag.
            ResourceDownloadTask.TaskResult error_code = downloadTask.downloadResources(offlineEffect.resources, consumeMobileData);
            if (error_code == ResourceDownloadTask.TaskResult.FAIL) {
                AppUtils.logError(TAG, "Failed to download resources");

                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) callback.reportFlag(false);
                    }
                });

                return;
            } else if (error_code == ResourceDownloadTask.TaskResult.CANCEL) {
                AppUtils.logError(TAG, "Cancel download resources");

                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) callback.onCancel2();
                    }
                });

                return;
            } else if (error_code == ResourceDownloadTask.TaskResult.MOBILE_DATA_ALERT) {

                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.logError(TAG, "Mobile data permission download resources");

                        if (callback != null) {
                            long download_size = downloadTask.getTotalBytes();
                            // Bytes are reported as megabytes, e.g. 25,000,000 bytes becomes 25.0.
                            callback.reportDouble((float) download_size / 1e6f);
                        }
                    }
                });

                return;
            }
        }

        //download sized resources (quick call back before downloading if not already downloaded)
        if (resources.size() > 0 && !downloadTask.isDownloaded(resources)) {
            postToMainThread(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) callback.onComplete();
                }
            });

            ResourceDownloadTask.TaskResult error_code = downloadTask.downloadResources(resources, consumeMobileData);
            if (error_code == ResourceDownloadTask.TaskResult.FAIL) {
                AppUtils.logError(TAG, "failed to download sized resources");

                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) callback.reportFlag(false);
                    }
                });

                return;
            } else if (error_code == ResourceDownloadTask.TaskResult.CANCEL) {
                AppUtils.logError(TAG, "Cancel download resources");

                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) callback.onCancel2();
                    }
                });

                return;
            } else if (error_code == ResourceDownloadTask.TaskResult.MOBILE_DATA_ALERT) {

                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.logError(TAG, "Mobile data permission download resources");

                        if (callback != null) {
                            long download_size = downloadTask.getTotalBytes();
                            callback.reportDouble((float) download_size / 1e6f);
                        }
                    }
                });

                return;
            }
        }

        // Reached only when both groups are already on disk or downloaded without error.
        setFinished(true);
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                if (callback != null) callback.reportFlag(true);
            }
        });


        AppUtils.logDebug(TAG, "Ending download ok");
    }

    /**
     * assigns the default quality and result size to this effect
     */
    @Override
    protected void setDefaultQuality() {
        // These values must match the "md" case of setQuality. Unlike setQuality, this does not
        // call setResultSize.
        quality = "md";
        previewFull = true;

        resultSize = 700;
    }

    /**
     * assigns the default preview mode
     */
    @Override
    public void setDefaultPreviewMode() {
        previewFull = true;

        AppUtils.logDebug(TAG, "set default preview: preview_full " + previewFull);
    }

    /**
     * Create the effect task.
     *
     * @param photoTask     the source photo
     * @param downloadTask  the resources download task
     * @return the task, or null on error
     */
    @Override
    protected EffectTask createTask(PhotoTask photoTask, ResourceDownloadTask downloadTask) {
        // Local paths are written into nnParams before PainntCommonTask receives it.
        applyDownloadPaths(downloadTask);

        PainntCommonTask new_task_common = null;

        // Requires nnParams with nn3 and a non-null modelPath. The marker path "ERROR-ZIP-CORRUPT"
        // reports error 4, and this method returns null.
        if (nnParams.nn3.modelPath.equals("ERROR-ZIP-CORRUPT")) {
            onError(0, 4);
        } else if (appContext == null) {
            // Without an app context, error 6 is reported and this method returns null.
            onError(0, 6);
        } else {
            // overlap, numIterations and upscale pass as they stand, so they are still -1 unless
            // setNnParams or a caller set them.
            new_task_common = new PainntCommonTask(appContext, (OfflineEffectPnnt) offlineEffect, nnParams, effectId, area, quality, previewFull, concurrency, invalidateSource, invalidateResources, photoTask, downloadTask, this, abi, false, overlap, numIterations, upscale);
        }

        return new_task_common;
    }

    /**
     * Set the resolved download paths to the NNparams
     *
     * @param downloadTask the task that downloaded
     */
    private void applyDownloadPaths(ResourceDownloadTask downloadTask) {
        // When nnParams is set, style, model and nn3 must all be non-null. Each enabled part gets
        // a local path resolved from its resources name.
        if (nnParams != null) {

            // apply the local file locations to each part of the nnparams
            if (nnParams.style.isEnabled()) {
                String nn1_style_path = downloadTask.resolvePath(nnParams.style.resources);
                nnParams.style.setStylePath(nn1_style_path);
            }

            if (nnParams.model.isEnabled()) {
                String nn2_model_path = downloadTask.resolvePath(nnParams.model.resources);
                nnParams.model.setModelPath(nn2_model_path);
            }

            if (nnParams.nn3.isEnabled()) {
                String nn3_model_path = downloadTask.resolvePath(nnParams.nn3.resources);

                // a zipped model is unpacked into the model folder
                if (nn3_model_path.endsWith(".zip")) {
                    // Only the first zip entry is extracted, and its path replaces the zip path.
                    // createTask checks this path for the corrupt-zip marker.
                    String new_model_path = ZipManager.unzipFirstEntry(nn3_model_path, NNManager.getInstance(appContext).getModelDir());
                    AppUtils.logDebug(TAG, "dirty cheat to change " + nn3_model_path + " to " + new_model_path);
                    nn3_model_path = new_model_path;
                    // Runs after unzipping and is given the new path.
                    NNManager.getInstance(appContext).deleteOtherModels(new_model_path);
                }

                nnParams.nn3.setModelPath(nn3_model_path);
            }
        }
    }

    /**
     * Set the nparams parsed from the effect json object
     *
     * @param nn_params nn parameters for the effect
     */
    public void setNnParams(NNParams nn_params) {
        // nn_params and its nn3 must be non-null, since both are read below without a check.
        this.nnParams = nn_params;

        // values already set are kept
        if (overlap == -1) {
            overlap = nn_params.overlap;
            AppUtils.logDebug(TAG, "resetting overlap to " + overlap);
        }

        if (numIterations == -1) {
            numIterations = nn_params.nn3.num_iterations;
            AppUtils.logDebug(TAG, "resetting numIterations to " + numIterations);
        }

        if (upscale == -1) {
            // defaulting upscale to 1
            upscale = 1;
            AppUtils.logDebug(TAG, "resetting upscale to " + upscale);
        }
    }

    /**
     * Get the current NN params of this effect
     *
     * @return nn parameters instance
     */
    public NNParams getNnParams() {
        return nnParams;
    }

    @Override
    public void setOfflineEffect(@NonNull OfflineEffect offlineEffect) {
        // The effect must be an OfflineEffectPnnt. setNnParams must have run first, because
        // nnParams.nn3 is read next.
        OfflineEffectPnnt oep = (OfflineEffectPnnt) offlineEffect;

        int[] tvs = nnParams.nn3.trainedVersions;
        AppUtils.logDebug(TAG, "Trained versions " + Arrays.toString(tvs));

        // This keeps the highest listed version that is above the current one and not above
        // MAX_TRAINED_VERSION. For example, versions {1,3,5} with a maximum of 4 and a current
        // value of 0 give 3. If no version qualifies, trainVersion is unchanged.
        if (tvs != null)
            for (int tv : tvs)
                if (oep.trainVersion < tv && tv <= AppConfig.MAX_TRAINED_VERSION)
                    oep.trainVersion = tv;

        AppUtils.logDebug(TAG, "Selected trained version " + oep.trainVersion);

        // The names are rewritten before super.setOfflineEffect, so the base class gets the
        // versioned names. Only the sd, md and hd maps are touched, and each must be non-null.
        replaceModelVersion(oep.resources_sd, oep.trainVersion);
        replaceModelVersion(oep.resources_md, oep.trainVersion);
        replaceModelVersion(oep.resources_hd, oep.trainVersion);

        super.setOfflineEffect(oep);
    }

    private void replaceModelVersion(Map<String, String> resources, int version) {
        // entry.setValue changes the map in place.
        for (Map.Entry<String, String> entry : resources.entrySet()) {
            AppUtils.logDebug(TAG, "entry key " + entry.getKey() + " value " + entry.getValue());

            // With version 3, "x_nn3.t7" becomes "x_nn3_ml3.zip" and "x_nn3_ml.zip" becomes
            // "x_nn3_ml3.zip". With version 0 the suffix gets no number. String.replace rewrites
            // every occurrence, not only the suffix.
            if (entry.getKey().endsWith("model_nn3")) {
                String trained_version = "";
                if (version > 0)
                    trained_version = "" + version;

                if (entry.getValue().endsWith("_nn3.t7")) {
                    AppUtils.logDebug(TAG, "replacing " + entry.getValue());
                    entry.setValue(entry.getValue().replace("_nn3.t7", "_nn3_ml" + trained_version + ".zip"));
                    AppUtils.logDebug(TAG, "with " + entry.getValue());
                }

                // After the first rewrite with a version above 0, the value ends in "ml3.zip", so
                // this branch does not add the number twice.
                if (entry.getValue().endsWith("ml.zip")) {
                    AppUtils.logDebug(TAG, "replacing " + entry.getValue());
                    entry.setValue(entry.getValue().replace("ml.zip", "ml" + trained_version + ".zip"));
                    AppUtils.logDebug(TAG, "with " + entry.getValue());
                }
            }
        }
    }

    /**
     * Get the tiles count of the current task
     *
     * @return tiles count, 0 without a task
     */
    public int getMemoryLimit() {
        // currentTask must be a PainntCommonTask or null.
        PainntCommonTask task = (PainntCommonTask) currentTask;
        return task != null ? task.getTilesCount2() : 0;
    }

    /**
     * Poll the tiles of the current task
     *
     * @return the tiles, null without a task
     */
    public List<Tile> retryLuaDownload() {
        PainntCommonTask task = (PainntCommonTask) currentTask;
        return task != null ? task.pollTiles() : null;
    }

    /**
     * Checks run in order. The first failing check is logged and the result is false.
     */
    public boolean canStart() {
        boolean result = false;

        if (!isPreferTaskWorking()) {
            AppUtils.logDebug(TAG, "Not a valid offline effect");
        } else if (!hasSourceImage()) {
            AppUtils.logDebug(TAG, "Photo not selected");
        } else if (!isFinished()) {
            AppUtils.logDebug(TAG, "Downloads not finished");
        } else if (needsFaceDetection() && !NNManager.getInstance(appContext).isFaceDetected()) {
            AppUtils.logDebug(TAG, "Face needed and not detected");
        } else {
            // Both flags are set before addTask().
            watermark = false;
            running = true;

            addTask();
            result = true;
        }

        return result;
    }

    @Override
    protected void deliverResult(final Context context, final String result, final EffectTaskManager.ResultCallback2 callback) {
        // Framing can download files, so it runs on a new thread. callback.onResult is called on
        // that thread, not the main thread.
        new Thread (new Runnable() {
            @Override
            public void run() {
                String image_frame = result;

                // Without a positive frame id or an app context, the unframed result passes
                // through.
                if (frame != null && frame.id > 0 && appContext != null) {
                    File dir = new File(EffectTask.getResultsFolder(appContext));
                    if (dir != null) {
                        String cachepath = dir.getAbsolutePath();
                        // Current millis in the name give each framed result a new file.
                        String cachefileName = "resultf"+ System.currentTimeMillis() + ".jpg";
                        image_frame = cachepath + "/" + cachefileName;

                        // Eight pieces: four corners and four edges, named "<id>_<pos>.png", e.g.
                        // frame 12 gives "12_tl.png".
                        boolean ok = Ipvm.applyFrame(appContext,
                                result,
                                image_frame,
                                getFramePath(appContext, frame.id + "_tl.png"),
                                getFramePath(appContext, frame.id + "_tm.png"),
                                getFramePath(appContext, frame.id + "_tr.png"),
                                getFramePath(appContext, frame.id + "_ml.png"),
                                getFramePath(appContext, frame.id + "_mr.png"),
                                getFramePath(appContext, frame.id + "_bl.png"),
                                getFramePath(appContext, frame.id + "_bm.png"),
                                getFramePath(appContext, frame.id + "_br.png"));

                        AppUtils.logDebug(TAG, "applyFrame: "+ ok);
                        if (!ok) {
                            // On failure, the unframed result is delivered and a toast is posted
                            // to the main thread.
                            image_frame = result;
                            postToMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, R.string.error_download_frame, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }
                callback.onResult(image_frame);
            }
        }).start();
    }

    /**
     * Returns the cached frame file, downloading it first when needed. The download blocks, so
     * call this off the main thread. Returns null if the download fails.
     */
    public static String getFramePath(Context context, String name_file) {
        String result = null;

        File frame = new File(ImageUtils.getFramesFolder(context), name_file);

        // An empty leftover file counts as missing and is downloaded again.
        if (!frame.exists() || frame.length() <= 0) {

            boolean ok = HttpUtils.downloadFile(ServerConfig.getServerUrl(context) + "/cdn/assets/" + name_file, frame.getAbsolutePath(), false);
            if (ok) {
                result = frame.getAbsolutePath();
            } else {
                AppUtils.logDebug("FramePath", "Downloaded Error");
            }
        } else {
            result = frame.getAbsolutePath();
        }

        return result;
    }

    @Override
    public void setFinished(boolean finished) {
        super.setFinished(finished);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest,flags);
        // Write order must match the Parcel constructor.
        dest.writeParcelable(frame, flags);
        dest.writeString(effectCreator);

        dest.writeInt(overlap);
        dest.writeInt(numIterations);
        dest.writeString(previewSize);
        dest.writeInt(upscale);
        dest.writeInt(chosenIndex);
    }

    /**
     * Restores an EffectTaskManagerPnnt but exposes it as the base type. Arrays use the base type
     * too.
     */
    public static final Parcelable.Creator<EffectTaskManager> CREATOR = new Parcelable.Creator<EffectTaskManager>() {
        @Override
        public EffectTaskManager createFromParcel(Parcel parcel) {
            return createEffectTask(parcel);
        }

        @Override
        public EffectTaskManager[] newArray(int i) {
            return newEffectTaskArray(i);
        }

        public EffectTaskManager createEffectTask(Parcel in) {
            return new EffectTaskManagerPnnt(in);
        }

        public EffectTaskManager[] newEffectTaskArray(int size) {
            return new EffectTaskManager[size];
        }
    };

    @Override
    public boolean canRunWithoutTask() { return true; }

    // set this to the number of grid cells
    @Override
    protected void prepareInputs() {
         concurrency = getGridSize();
    }
}
