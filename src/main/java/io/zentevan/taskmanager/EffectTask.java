/*
 * Runs one photo effect through a fixed sequence: startPreview moves the task from new to
 * processing, downloads resources through the ResourceDownloadTask, generates the photo through
 * the PhotoTask, builds EffectParams from the effect and the photo size, then hands them to Ipvm
 * along with the callback. The integer state is shared across threads: requestCancel and cancel
 * set it to cancelled, and startPreview checks for that under the object lock before it starts and
 * again just before launching. terminate and cancel stop a task that Ipvm has already launched.
 * The EffectCallback methods pass each event straight on to the wrapped callback.
 */
package io.zentevan.taskmanager;

import android.content.Context;
import android.graphics.Bitmap;

import com.obvotra.components.images.ImageUtils;
import com.obvotra.components.utils.AppUtils;

import io.zentevan.ipvm.EffectCallback;
import io.zentevan.ipvm.EffectParams;
import io.zentevan.ipvm.Ipvm;

import java.util.Map;

/**
 * Effect task: downloads resources, prepares the photo and launches the Lua script
 */
public class EffectTask implements EffectCallback {
    // 2 terminated, 3 photo creation failed, 4 resource download failed
    public int errorCode;

    protected Context context;
    protected final PhotoTask photoTask;
    private final ResourceDownloadTask downloadTask;
    protected EffectCallback callback;

    protected OfflineEffect effect;
    protected String quality;
    private String area;
    long ipvmTaskId;
    // 1 new, 2 processing, 3 launched, 4 cancelled, 5 finished, 6 failed
    public int state;
    protected int taskId;
    private String resultPath;
    private int grid;
    private boolean previewFull;
    protected boolean invalidateSources;
    protected boolean invalidateResources;
    protected String abi;

    /**
     * Create an effect task
     *
     * @param effect            effect
     * @param area              effect area
     * @param quality           render quality
     * @param preview_full      full preview
     * @param grid              grid type
     * @param invalidate_sources invalidate cached sources
     * @param delete_resources  invalidate cached resources
     * @param photo_task        photo task
     * @param download_task     resource download task
     * @param identifier        device ABI
     */
    public EffectTask(Context context, OfflineEffect effect,
                      String area, String quality, boolean preview_full, int grid,
                      boolean invalidate_sources, boolean delete_resources,
                      PhotoTask photo_task, ResourceDownloadTask download_task,
                      EffectCallback callback, String identifier) {
        this.effect = effect.clone();
        this.quality = quality;
        this.previewFull = preview_full;
        this.area = area;
        this.grid = grid;
        this.invalidateSources = invalidate_sources;
        this.invalidateResources = delete_resources;
        this.callback = callback;
        this.context = context;
        this.photoTask = photo_task;
        this.downloadTask = download_task;
        this.abi = identifier;
        // Only the last four digits of the clock are kept, so ids fall in 0..9999. For example, a
        // clock reading ending in 1234567 gives 4567, and the result file becomes result4567.jpg.
        taskId = (int) (System.currentTimeMillis() % 10000);
        state = 1;
        // The result path is fixed once, at construction, from the task id.
        resultPath = buildResultPath(context, taskId);
    }

    /**
     * Construct path name for result frame
     *
     * @param context application context
     * @param task_id task id
     * @return result path
     */
    public static String buildResultPath(Context context, int task_id) {
        String result_name = "result" + task_id + ".jpg";
        String result_folder = getResultsFolder(context);
        // Returns null when getResultsFolder returns null, and that null is stored in resultPath
        // and passed on to Ipvm.applyEffect.
        return result_folder != null ? result_folder + "/" + result_name : null;
    }

    /**
     * Delete old results
     *
     * @param context application context
     */
    protected static void clearResults(Context context) {
        //delete older result images
        ImageUtils.clearFolder(getResultsFolder(context));
    }

    /**
     * get results folder
     *
     * @return results folder path
     */
    public static String getResultsFolder(Context context) {
        // buildResultPath and clearResults both use this folder, so clearResults empties the same
        // folder that every result file is written to.
        return ImageUtils.getFolder(context, "results");
    }

    public Map<String, String> getParams() {
        return effect.getParamsValues();
    }

    public boolean startPreview() {
        AppUtils.logDebug("EffectTask", "Started preview!");
        // This lock pairs with requestCancel and cancel. A cancel that lands before this block
        // makes the task return false without touching downloads or the photo.
        synchronized (this) {
            if (state == 4) {
                AppUtils.logDebug("EffectTask", "Cancelled at start");
                return false;
            }
            state = 2;
        }
        if (needsDownload()) {
            ResourceDownloadTask.TaskResult code_download = downloadTask.download();
            // FAIL ends in failed state 6 and CANCEL in cancelled state 4. Both set error code 4
            // and return false without calling the callback. Any other result, including
            // MOBILE_DATA_ALERT, falls through to photo creation.
            if (code_download == ResourceDownloadTask.TaskResult.FAIL) {
                AppUtils.logError("EffectTask", "Error downloading resources!");
                state = 6;
                errorCode = 4;
                return false;
            } else if (code_download == ResourceDownloadTask.TaskResult.CANCEL) {
                AppUtils.logError("EffectTask", "Error downloading resources!");
                state = 4;
                errorCode = 4;
                return false;
            }
        }
        if (needsPhotoCreation()) {
            boolean ok_photo = photoTask.generate();
            if (!ok_photo) {
                AppUtils.logError("EffectTask", "Error creating photo!");
                state = 6;
                errorCode = 3;
                return false;
            }
        }
        // This runs whether or not generate was called, so the photo task's current image is
        // always applied before the parameters are built.
        photoTask.applyToEffect(effect);
        final EffectParams pl = effect.generateParams(quality, previewFull, area, photoTask.getImageSize(), grid);
        AppUtils.logDebug("EffectTask", "New task launched");
        // The second check catches a cancel that arrived during the download or photo work. Once
        // state 3 is set, requestCancel refuses, and only cancel or terminate can stop the run.
        synchronized (this) {
            if (state == 4) {
                AppUtils.logDebug("EffectTask", "Cancelled before starting LUA");
                return false;
            }
            state = 3;
        }
        launchLua(pl);
        return true;
    }

    /**
     * Returns true here, so every startPreview downloads resources and creates the photo. Both
     * hooks are protected, so a subclass may override them to skip a step.
     */
    protected boolean needsDownload() {
        return true;
    }

    protected boolean needsPhotoCreation() {
        return true;
    }

    protected void launchLua(EffectParams pl) {
        // The last argument is false only when abi is exactly "x86".
        Ipvm.applyEffect(context, taskId, effect.script_lua, invalidateSources, invalidateResources, resultPath, pl, callback,
                true, !abi.equals("x86"));
    }

    public void interrupt() {
        terminate();
        errorCode = 2;
    }

    /**
     * Terminate effect task, stop execution
     */
    public void terminate() {
        // The old state is captured before it is overwritten, so only a task that was already
        // launched gets interrupted and then waited on.
        final int old_status = state;
        state = 6;
        errorCode = 2;
        if (old_status == 3) {
            Ipvm.interruptTask(ipvmTaskId);
            Ipvm.waitForTask(ipvmTaskId);
        }
        // After the effect cache is cleared, both invalidate flags are set so that a later
        // launchLua on this object asks Ipvm to invalidate sources and resources again. onError
        // then reports code 2.
        Ipvm.clearEffectCache();
        invalidateResources = true;
        invalidateSources = true;
        onError(taskId, errorCode);
    }

    /**
     * Request cancellation of an effect task
     */
    public void requestCancel() {
        // Once Lua is launched (state 3) this method does nothing and sends no callback. Otherwise
        // it sets state 4, which startPreview sees at its next check, and reports onCancelled at
        // once.
        synchronized (this) {
            if (state == 3) {
                AppUtils.logDebug("EffectTask", "CONCURRENT_TASK sorry, " + taskId + " can't be cancelled yet");
                return;
            }
            state = 4;
        }
        onCancelled(taskId);
    }

    /**
     * Cancel an effect task, stopping a launched Lua task and the downloads
     */
    public void cancel() {
        AppUtils.logDebug("EffectTask", "Cancel signal from above - processing:" + (state == 3));
        boolean launched;
        synchronized (this) {
            // The check and the write happen under one lock, so startPreview cannot move the state
            // to 3 in between.
            launched = state == 3;
            state = 4;
        }
        if (launched) {
            stopIpvmTask();
        }
        // Downloads are released in every state, not only when the task was launched.
        downloadTask.release();
        onCancelled(taskId);
    }

    protected void stopIpvmTask() {
        Ipvm.interruptTask(ipvmTaskId);
        Ipvm.waitForTask(ipvmTaskId);
    }

    public boolean isRunning() {
        // Counts processing (2) and launched (3) as running; new, cancelled, finished and failed
        // do not.
        return state == 2 || state == 3;
    }

    //region setters/getters
    public boolean isFinished() {
        return state == 5;
    }

    //endregion

    @Override
    public String toString() {
        // For example, task 4567 launched with ipvmTaskId still 0 prints 4567-0-3.
        return taskId + "-" + ipvmTaskId + "-" + state;
    }

    @Override
    public void onTaskCreated(int task_id, long id) {
        // Each callback method forwards its arguments unchanged. terminate, requestCancel and
        // cancel reach the wrapped callback through these methods.
        callback.onTaskCreated(task_id, id);
    }

    @Override
    public void onProgress(int task_id, float progress) {
        callback.onProgress(task_id, progress);
    }

    @Override
    public void onCancelled(int task_id) {
        callback.onCancelled(task_id);
    }

    @Override
    public void onError(int task_id, int error_code) {
        callback.onError(task_id, error_code);
    }

    @Override
    public void onFinished(int task_id, Bitmap result) {
        callback.onFinished(task_id, result);
    }

    @Override
    public void onFinishedFile(int task_id, String result) {
        callback.onFinishedFile(task_id, result);
    }
}
