/*
 * Coordinates one photo effect. It holds the effect's settings: source photo, optional mask,
 * quality and result size, preview size, and a resource map chosen from an OfflineEffect. It turns
 * those settings into queued EffectTask runs. addTask checks the inputs, then on a background
 * thread calls prepareInputs, builds a PhotoTask and a ResourceDownloadTask and wraps them through
 * createTask. It then cancels what is already queued, appends the new task and starts a thread
 * that runs executeNextTask. The task reports back through the EffectCallback methods here, which
 * drop it from taskQueue by id and forward progress, error codes, bitmaps or paths to the
 * ProgressListener on the main thread. The Parcel constructor and writeToParcel must keep the same
 * field order.
 */
package io.zentevan.taskmanager;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Debug;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.WorkerThread;
import android.widget.Toast;

import com.obvotra.components.files.FileSaveUtils;
import com.obvotra.components.files.MemoryUtils;
import com.obvotra.components.images.ImageUtils;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;
import com.obvotra.components.utils.CacheManager;

import io.zentevan.ipvm.EffectCallback;
import io.zentevan.ipvm.Ipvm;
import io.zentevan.ipvm.LuaUtils;
import io.zentevan.ipvm.ProgressListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subclasses supply configure, prepareInputs and canRunWithoutTask, and may override
 * setDefaultQuality and deliverResult.
 */
public abstract class EffectTaskManager implements Parcelable, EffectCallback {

    /**
     * Identifies the effect; setOfflineEffect uses it to locate the effect's folder.
     */
    public String effectId;
    public String effectName;

    public String thumbMedium;
    public String thumbLarge;

    /**
     * Preview dimensions handed to each PhotoTask; they start at 500 by 500, and setPreviewSize
     * falls back to that when given a zero.
     */
    public int previewWidth;
    public int previewHeight;

    /**
     * Empty until a photo is chosen; addTask refuses to queue while it is empty or names a file
     * that does not exist.
     */
    public String sourceImagePath;

    /**
     * Crop position handed to PhotoTask, 0.5 on each axis after resetDefaults.
     */
    public float cropX;
    public float cropY;

    /**
     * -1 means no mask; hasMask tests only this index, so maskPath matters only while the index is
     * set.
     */
    public int maskIndex;
    public String maskPath;

    /**
     * previewFull, quality and resultSize together pick the resource set in refreshResources;
     * quality is one of the codes md, ld, xld or cd handled below.
     */
    public boolean previewFull;
    public String quality;
    public int resultSize;

    /**
     * Passed to each EffectTask and reset to 1.
     */
    public int concurrency;
    /**
     * Raised by onError for some error codes and added to getGridSize's result, so each such
     * failure makes the next run use one more grid step.
     */
    public int failCount;

    /**
     * The value custom makes a mask mandatory in addTask and makes setSourceImagePath look the
     * mask up from the chosen photo.
     */
    public String area;

    /**
     * Snapshotted into each EffectTask at creation; raised whenever source, mask, size or
     * resources change and lowered in onFinished and onResultFile.
     */
    public boolean invalidateResources;
    public boolean invalidateSource;
    /**
     * When true, isReady waits for the current task to finish instead of asking canRunWithoutTask;
     * forced is set only by forceTaskCheck and is carried through the Parcel.
     */
    public boolean preferTaskWorking;
    public boolean forced;

    /**
     * Replaced by the finished task's params in onResultFile.
     */
    public Map<String, String> params;
    public boolean initialized = false;
    public boolean cancelling = false;

    public String abi;
    public boolean watermark;

    /**
     * Null until setOfflineEffect; while null, refreshResources does nothing and the addTask
     * worker queues no task.
     */
    public OfflineEffect offlineEffect;
    public Map<String, String> resources;
    /**
     * Every cancel, add and remove goes through taskListLock; the newest task is always appended
     * at the end.
     */
    public List<EffectTask> taskQueue;
    /**
     * Set by executeNextTask when a task starts and not cleared here, so it can still refer to a
     * task already removed from taskQueue.
     */
    public EffectTask currentTask;
    public ProgressListener callback;

    /**
     * Static, so the addTask workers of all managers serialize their cancel, enqueue and start
     * steps.
     */
    private static final Object taskLock = new Object();
    private final Object taskListLock =  new Object();

    /**
     * Also gates every main-thread post: while it is null, postToMainThread drops the runnable.
     */
    protected Context appContext;

    protected boolean running;

    /**
     * Set by onTaskCreated and read by onFinishedFile to log the run's total time.
     */
    private long taskCreatedTime;

    /**
     * Both paths are emptied by createTask before each run and filled when a result file arrives.
     */
    private String lastValidResultPath = "";
    private String previewPath = "";

    /**
     * Not carried through the Parcel, so a restored manager starts with it false.
     */
    private boolean finished;

    /**
     * Keeps the application context rather than the one passed in, then applies resetDefaults,
     * which also creates the empty queue and params map.
     */
    public EffectTaskManager(Context context, ProgressListener callback, String effid, String effect_name,
                             String thumb_md, String thumb_lg,
                             String area, String abi, boolean watermark) {
        this.effectId = effid;
        this.effectName = effect_name;
        this.thumbMedium = thumb_md;
        this.thumbLarge = thumb_lg;
        this.area = area;
        AppUtils.logDebug("EffectTaskManager", "set appcontext " + context);
        appContext = context.getApplicationContext();
        this.callback = callback;
        initialized = false;
        cancelling = false;
        this.abi = abi;
        this.watermark = watermark;
        resetDefaults();
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one side without
     * the other shifts every later value. appContext, callback, offlineEffect and currentTask are
     * not restored, and the queue starts empty. setAppContext and setOfflineEffect are therefore
     * needed before a restored manager can post or run anything.
     */
    public EffectTaskManager(Parcel in) {
        AppUtils.logDebug("EffectTaskManager", "parcel in");
        effectId = in.readString();
        effectName = in.readString();
        thumbMedium = in.readString();
        thumbLarge = in.readString();
        area = in.readString();
        sourceImagePath = in.readString();
        cropX = in.readFloat();
        cropY = in.readFloat();
        maskIndex = in.readInt();
        maskPath = in.readString();
        previewFull = in.readByte() != 0;
        quality = in.readString();
        resultSize = in.readInt();
        concurrency = in.readInt();
        failCount = in.readInt();
        previewWidth = in.readInt();
        previewHeight = in.readInt();
        invalidateResources = in.readByte() != 0;
        invalidateSource = in.readByte() != 0;
        preferTaskWorking = in.readByte() != 0;
        forced = in.readByte() != 0;
        lastValidResultPath = in.readString();
        previewPath = in.readString();
        this.abi = in.readString();
        this.watermark = in.readByte() != 0;
        this.running = in.readByte() != 0;
        // Each map is stored as a count followed by alternating key and value strings.
        int size_params = in.readInt();
        params = new HashMap<>();
        for (int i = 0; i < size_params; i++) {
            String key = in.readString();
            String value = in.readString();
            params.put(key, value);
        }
        int size_res = in.readInt();
        resources = new HashMap<>();
        for (int i = 0; i < size_res; i++) {
            String key = in.readString();
            String value = in.readString();
            resources.put(key, value);
        }
        taskQueue = new ArrayList<>();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(effectId);
        dest.writeString(effectName);
        dest.writeString(thumbMedium);
        dest.writeString(thumbLarge);
        dest.writeString(area);
        dest.writeString(sourceImagePath);
        dest.writeFloat(cropX);
        dest.writeFloat(cropY);
        dest.writeInt(maskIndex);
        dest.writeString(maskPath);
        dest.writeByte((byte) (previewFull ? 1 : 0));
        dest.writeString(quality);
        dest.writeInt(resultSize);
        dest.writeInt(concurrency);
        dest.writeInt(failCount);
        dest.writeInt(previewWidth);
        dest.writeInt(previewHeight);
        dest.writeByte((byte) (invalidateResources ? 1 : 0));
        dest.writeByte((byte) (invalidateSource ? 1 : 0));
        dest.writeByte((byte) (preferTaskWorking ? 1 : 0));
        dest.writeByte((byte) (forced ? 1 : 0));
        dest.writeString(lastValidResultPath);
        dest.writeString(previewPath);
        dest.writeString(this.abi);
        dest.writeByte((byte) (watermark ? 1 : 0));
        dest.writeByte((byte) (running ? 1 : 0));
        dest.writeInt(params == null ? 0 : params.size());
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                dest.writeString(entry.getKey());
                dest.writeString(entry.getValue());
            }
        }
        dest.writeInt(resources == null ? 0 : resources.size());
        if (resources != null) {
            for (Map.Entry<String, String> entry : resources.entrySet()) {
                dest.writeString(entry.getKey());
                dest.writeString(entry.getValue());
            }
        }
        AppUtils.logDebug("EffectTaskManager", "parcel out");
    }

    public EffectTask getCurrentTask() {
        return currentTask;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * True only while a current task exists and reports itself running; with no task this is
     * false.
     */
    public boolean isWorking() {
        EffectTask task = getCurrentTask();
        if (task != null) {
            AppUtils.logDebug("isWorking", "task.isWorking = " + task.isRunning());
            return task.isRunning();
        }
        AppUtils.logDebug("isWorking", "task = null");
        return false;
    }

    /**
     * After forceTaskCheck this needs a finished current task; when preferTaskWorking is false,
     * the subclass decides through canRunWithoutTask.
     */
    public boolean isReady() {
        EffectTask task = getCurrentTask();
        if (preferTaskWorking) {
            return task != null && task.isFinished();
        }
        else {
            return canRunWithoutTask();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Starting state: md quality via setDefaultQuality, both invalidation flags raised so the
     * first task rebuilds everything, no source or mask, and fresh collections.
     */
    private void resetDefaults() {
        setDefaultQuality();
        concurrency = 1;
        failCount = 0;
        previewWidth = 500;
        previewHeight = 500;
        finished = false;
        preferTaskWorking = true;
        forced = false;
        invalidateSource = true;
        invalidateResources = true;
        running = false;
        sourceImagePath = "";
        maskPath = "";
        maskIndex = -1;
        taskQueue = new ArrayList<>();
        params = new HashMap<>();
        lastValidResultPath = "";
        previewPath = "";
        cropX = 0.5f;
        cropY = 0.5f;
    }

    /**
     * Hook for the starting quality; the base values give the same size, 700, that setQuality with
     * md would.
     */
    protected void setDefaultQuality() {
        quality = "md";
        previewFull = true;
        resultSize = 700;
    }

    /**
     * A zero in either dimension replaces both with 500, so (0, 800) becomes 500 by 500, not 500
     * by 800.
     */
    public void setPreviewSize(int preview_view_width, int preview_view_height) {
        if (preview_view_width == 0 || preview_view_height == 0) {
            AppUtils.logError("EffectTaskManager", "preview view error!");
            preview_view_width = 500;
            preview_view_height = 500;
        }
        previewWidth = preview_view_width;
        previewHeight = preview_view_height;
    }

    /**
     * Choosing a photo always re-derives the mask: for the custom area, the cached mask matching
     * this photo; otherwise none. setMaskIndex then sets or clears maskPath, and both branches
     * leave invalidateSource raised.
     */
    public void setSourceImagePath(String sourceImagePath) {
        AppUtils.logDebug("EffectTaskManager", "setSourceImagePath " + sourceImagePath);
        this.sourceImagePath = sourceImagePath;
        invalidateSource = true;
        if (area.equals("custom")) {
            maskIndex = findMaskIndex(sourceImagePath);
        } else {
            maskIndex = -1;
        }
        setMaskIndex(maskIndex);
    }

    /**
     * Returns -1 when CacheManager has no mask for the photo, which setMaskIndex treats as
     * clearing the mask.
     */
    public int findMaskIndex(String selected_photo) {
        CacheManager.MaskType mask = CacheManager.getInstance(appContext).findMask(selected_photo);
        AppUtils.logDebug("EffectTaskManager", "mask: " + mask);
        return mask != null ? mask.index : -1;
    }

    public void setMaskPath(String sourceMaskPath) {
        maskPath = sourceMaskPath;
        invalidateSource = true;
    }

    public void setMaskIndex(int mask_index) {
        if (mask_index == -1) {
            clearMask();
        } else {
            maskIndex = mask_index;
            setMaskPath(CacheManager.getInstance(appContext).getMaskFile(mask_index).getAbsolutePath());
        }
    }

    /**
     * Also clears the mask, because setSourceImagePath recomputes it.
     */
    public void clearSourceImage() {
        setSourceImagePath("");
    }

    public void clearMask() {
        maskIndex = -1;
        setMaskPath("");
    }

    /**
     * Maps the quality code to a result size: md 700, ld 1024, xld 1920; any other code, cd
     * included, gives 0. Switching from md to xld changes 700 to 1920, which raises
     * invalidateSource and refreshes resources. Repeating md while the size is already 700 changes
     * nothing.
     */
    public void setQuality(String quality) {
        this.quality = quality;
        int size = 0;
        if (quality.equals("md")) {
            size = 700;
        } else if (quality.equals("ld")) {
            size = 1024;
        } else if (quality.equals("xld")) {
            size = 1920;
        }
        setResultSize(size);
    }

    protected abstract void configure(boolean thorough);

    /**
     * Acts only on a real change, so invalidation and the resource lookup are skipped when the
     * size is unchanged.
     */
    protected void setResultSize(int result_size) {
        if (resultSize != result_size) {
            resultSize = result_size;
            invalidateSource = true;
            refreshResources(false);
        }
    }

    /**
     * Asks the OfflineEffect for a size name built from quality, area, full-preview mode (forced
     * on by force_full) and result size, then takes the resource map for that name. The comparison
     * is by reference, so any different map instance, including null, replaces resources and
     * raises invalidateResources.
     */
    public void refreshResources(boolean force_full) {
        if (offlineEffect != null) {
            Map<String, String> new_resources = offlineEffect.getResourcesBySizeName(offlineEffect.getSizeName(quality, area, force_full || previewFull, resultSize));
            if (new_resources == null) {
                AppUtils.logError("EffectTaskManager", "Error getting resources for this quality: " + quality);
            }
            if (resources != new_resources) {
                resources = new_resources;
                invalidateResources = true;
            }
        }
    }

    /**
     * Compares the effect's required cv and Lua versions, each 1 when unparsable, against what is
     * available; debug builds accept any Lua version. An incompatibility is reported through
     * onError with task id 0: code 6 when cv is too old, otherwise 5, which onError answers with a
     * Lua retry. configure(true) runs whether or not the versions matched.
     */
    public void validateEffectVersions() {
        if (appContext == null) {
            AppUtils.logError("initializeEffect", "app context null");
        } else {
            if (offlineEffect == null) {
                AppUtils.logError("initializeEffect", "oe null");
            } else {
                int cv_version_needed = AppUtils.parseIntOrDefault(offlineEffect.cv_ver, 1);
                int lua_version_needed =  AppUtils.parseIntOrDefault(offlineEffect.lua_ver, 1);

                boolean cv_compatible = cv_version_needed <= AppConfig.cvVersion;
                boolean lua_compatible = AppConfig.debug || LuaUtils.ensureLuaVersion(appContext, lua_version_needed);
                boolean compatible = cv_compatible && lua_compatible;

                // Used only for the log; in debug builds it shows the debug Lua version instead
                // and calls ensureLuaDebug when that version is 0.
                String lua_current_version = "" + LuaUtils.getLuaVersion(appContext);
                if (AppConfig.debug) {
                    lua_current_version = LuaUtils.getLuaDebugVersion(appContext) + "-debug";
                    if (LuaUtils.getLuaDebugVersion(appContext) == 0) {
                        LuaUtils.ensureLuaDebug(appContext);
                    }
                }
                AppUtils.logDebug("EffectTaskManager", "cv needed " + cv_version_needed + " current " +
                        AppConfig.cvVersion);
                AppUtils.logDebug("EffectTaskManager", "lua needed " + lua_version_needed + " current " +
                        lua_current_version);
                if (!compatible) {
                    AppUtils.logError("EffectTaskManager", "incompatible effect cv " + cv_compatible + " lua " + lua_compatible);
                    if (!cv_compatible) {
                        onError(0, 6);
                    } else {
                        onError(0, 5);
                    }
                }
                configure(true);
            }
        }
    }

    /**
     * Each call starts a new max-priority thread that runs executeNextTask once.
     */
    public void startTaskThread() {
        Thread effect_task = new Thread(new Runnable() {
            @Override
            public void run() {
                executeNextTask();
            }
        });
        effect_task.setPriority(Thread.MAX_PRIORITY);
        effect_task.start();
    }

    /**
     * Runs the newest queued task: with one task it is that one; with several, the last is taken
     * and cancelOlderTasks cancels the rest. It becomes currentTask, and after a one-second pause
     * startPreview runs it on this thread. A false result is routed by task state: 6 goes to
     * onError with the task's own error code, 4 to the cancel path. An empty queue only posts
     * onStart2.
     */
    public void executeNextTask() {
        EffectTask task = null;
        if (taskQueue.size() > 0) {
            if (taskQueue.size() == 1) {
                task = taskQueue.get(0);
            } else {
                int index = taskQueue.size() - 1;
                if (index >= 0 && index < taskQueue.size()) {
                    task = taskQueue.get(index);
                    cancelOlderTasks();
                } else {
                    AppUtils.logError("EffectTaskManager", "TASK to execute not found!");
                    postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onStart2();
                            }
                        }
                    });
                    running = false;
                    return;
                }
            }
            // currentTask changes before the pause, so isWorking and isReady already look at this
            // task during it.
            currentTask = task;
            AppUtils.logDebug("EffectTaskManager", "TASK_CONCURRENCY Executing task " + task);
            AppUtils.logDebug("EffectTaskManager", "Task list size " + taskQueue.size());
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            running = false;
            // On false, the task's state and errorCode decide which listener call follows.
            boolean ok = task.startPreview();

            if (!ok) {
                AppUtils.logError("EffectTaskManager", "Error executing task " + task.taskId + " status " + task.state +
                        " errorcode " + task.errorCode);
                if (task.state == 6) {
                    onError(task.taskId, task.errorCode);
                } else if (task.state == 4) {
                    // Only a cancelled task with error code 4 reports onCancel2. Every
                    // cancelled task still goes through onCancelled, which also reports
                    // onStart2.
                    if (task.errorCode == 4) {
                        postToMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onCancel2();
                                } else {
                                    AppUtils.logDebug("EffectTaskManager",
                                            "onCancel callback activity null");
                                }
                            }
                        });
                    }
                    onCancelled(task.taskId);
                }
            }
        } else {
            running = false;
            AppUtils.logDebug("EffectTaskManager", "no new task to execute!");
            postToMainThread(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onStart2();
                    }
                }
            });
        }
    }

    /**
     * Executes a runnable in the main thread.
     * @param r The runnable you intend to execute in the main thread.
     */
    public void postToMainThread(Runnable r) {
        // Posting does nothing while appContext is null, for example after clearAppContext or on a
        // manager restored from a Parcel; each call makes a new Handler on the main looper.
        if (appContext != null) {
            final Handler main_handler = new Handler(appContext.getMainLooper());
            main_handler.post(r);
        }
    }

    public void addTask() {
        // A task is queued only with a context, an existing source file and, for the custom area,
        // a selected existing mask. Otherwise the listener just gets onStart2.
        if (appContext == null || !hasSourceImage() || !sourceExists() || (area.equals("custom") && (!hasMask() || !maskExists()))) {
            AppUtils.logError("EffectTaskManager", "ERROR adding task!!! oe " + offlineEffect + " appcontext " + appContext + "area "
                    + area + " photo selected? " + hasSourceImage() + " mask selected " + hasMask());
            postToMainThread(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onStart2();
                    }
                }
            });
        } else {
            // Progress 0 is reported before the worker starts, so the listener can show the run as
            // begun.
            postToMainThread(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.reportProgress(0.0f);
                    }
                }
            });
            // If the file is gone, the source path is cleared so hasSourceImage fails on the next
            // attempt.
            if (!(new File(this.sourceImagePath)).exists()) {
                AppUtils.logError("EffectTaskManager", "source image doesn't exist " + sourceImagePath);
                this.sourceImagePath = "";
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onStart2();
                        }
                    }
                });
            } else {
                // The set-up work runs off the caller's thread at priority 4, below the
                // max-priority thread that later executes the task.
                Thread startTask = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // prepareInputs runs before the offlineEffect check; if offlineEffect is
                        // null here, no task is queued and the listener gets nothing after the 0
                        // progress report.
                        prepareInputs();
                        if (offlineEffect != null) {
                            AppUtils.logDebug("EffectTaskManager", "add effect appcontext " + appContext);
                            AppUtils.logDebug("EffectTaskManager", "source " + sourceImagePath + " mask? " + hasMask() + " " + maskPath + " " +
                                    "preview " + previewFull);
                            PhotoTask photo_task = new PhotoTask(appContext, sourceImagePath, maskPath, hasMask(), previewFull,
                                    resultSize, quality, area, previewWidth, previewHeight, cropX, cropY, abi);

                            AppUtils.logDebug("EffectTaskManager", "add effect with watermark: " + watermark);
                            // Resources are refreshed first, so the download task and the
                            // EffectTask both see the set for the current quality.
                            refreshResources(false);
                            ResourceDownloadTask download_task = new ResourceDownloadTask(appContext,
                                    offlineEffect.effect_folder,
                                    offlineEffect.resources, resources);

                            AppUtils.logDebug("EffectTaskManager", "invalidate source " + invalidateSource + " res " + invalidateResources);
                            EffectTask task = createTask(photo_task, download_task);
                            if (task != null) {
                                // Holding taskLock across cancel, enqueue and start keeps two
                                // concurrent addTask workers from cancelling each other's fresh
                                // task. Every queued task is asked to cancel, then the new one is
                                // appended last, which is where executeNextTask looks.
                                synchronized (taskLock) {
                                    cancelPendingTasks();

                                    synchronized (taskListLock) {
                                        taskQueue.add(task);
                                        AppUtils.logDebug("EffectTaskManager", "TASK_CONCURRENCY " +
                                                "Added " + task + " List " + taskQueue);
                                    }
                                    startTaskThread();
                                }
                            } else {
                                AppUtils.logError("EffectTaskManager", "TASK invalid");
                            }
                        }
                    }
                });
                startTask.setPriority(4);
                startTask.start();
            }
        }
    }

    /**
     * Delegates to EffectTask to clear stored results for the given context.
     */
    public static void clearCache(Context context) {
        EffectTask.clearResults(context);
    }

    protected abstract void prepareInputs();

    /**
     * Clears lastValidResultPath and previewPath so the new run starts without the previous paths.
     * It then builds the task with this manager as its callback and the current invalidation
     * flags.
     */
    protected EffectTask createTask(PhotoTask photo_task, ResourceDownloadTask download_task) {
        clearResultPaths();

        return new EffectTask(appContext, offlineEffect, area,
                quality, previewFull, concurrency, invalidateSource, invalidateResources, photo_task, download_task, this, abi);
    }

    /**
     * Without space and time estimates, the grid is resultSize divided by the library grid size,
     * plus 1, plus failCount. With resultSize 700, a library value of 500 and one failure, 700 /
     * 500 is 1 in integer division, giving 1 + 1 + 1 = 3. With estimates, estimateGridSize picks 1
     * to 4 and failCount is added. Debug builds show the value in a toast.
     */
    public int getGridSize() {
        int gridsize;
        if (offlineEffect == null || offlineEffect.o_estimation == null || offlineEffect.o_estimation.space == null
                || offlineEffect.o_estimation.time == null) {
            gridsize = ((resultSize / getLibGridSize(appContext)) + 1) + failCount;
            AppUtils.logDebug("EffectTaskManager", "simple estimated grid to " + gridsize + " size " + resultSize + " numfails " + failCount);
        } else {
            int estimated_grid = estimateGridSize(appContext, offlineEffect, resultSize);
            gridsize = estimated_grid + failCount;
            AppUtils.logDebug("EffectTaskManager", "estimated grid " + estimated_grid + " + numfails " + failCount + " = grid " + gridsize);
            if (AppConfig.debug) {
                final int gridValue = gridsize;
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (appContext != null) {
                            Toast.makeText(appContext, "grid " + gridValue, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }
        return gridsize;
    }

    /**
     * MemoryUtils derives the library grid size from the device and this manager's ABI.
     */
    private int getLibGridSize(Context appcontext) {
        return MemoryUtils.computeGridSize(appcontext, this.abi);
    }

    /**
     * Scales the squared result size in thousands by 1024 divided by total RAM in MiB and by the
     * effect's space factor, then buckets the score at 60, 150 and 300. For size 1920 on a 2048
     * MiB device with space factor 50: 1.92 × 1.92 × 0.5 × 50 ≈ 92.2, under 150, so the grid is 2.
     * The time factor is parsed but only logged.
     */
    private static int estimateGridSize(Context context, OfflineEffect offlineEffect, int size) {
        String space = "1f";
        String time = "1f";
        if (offlineEffect != null) {
            space = offlineEffect.o_estimation.space;
            time = offlineEffect.o_estimation.time;
        }

        float o_space = AppUtils.parseFloatOrDefault(space, 1);
        float o_time = AppUtils.parseFloatOrDefault(time, 1);

        ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);
        // totalMem is in bytes; dividing by 1048576 gives MiB.
        long totalMemory = memInfo.totalMem / 1048576L;
        AppUtils.logDebug("EffectTaskManager", "estimating grid size os " + o_space + " ot " + o_time +
                " total mem " + totalMemory);
        int estimated_grid;
        double gs = ((double)size/1000) * ((double)size/1000) * (1024.0 / (double) totalMemory) * o_space;
        if (gs < 60) {
            estimated_grid = 1;
        } else if (gs < 150) {
            estimated_grid = 2;
        } else if (gs < 300) {
            estimated_grid = 3;
        } else {
            estimated_grid = 4;
        }
        AppUtils.logDebug("EffectTaskManager", "estimated grid gs " + gs);
        return estimated_grid;
    }

    /**
     * Only requests cancellation; the tasks stay queued until their own callbacks remove them.
     */
    public void cancelPendingTasks() {
        synchronized (taskListLock) {
            AppUtils.logDebug("EffectTaskManager", "cancel all tasks in " + taskQueue);
            if (taskQueue != null) {
                for (int i = 0; i < taskQueue.size(); i++) {
                    EffectTask task = taskQueue.get(i);
                    task.requestCancel();
                }
            }
        }
    }

    /**
     * Cancels every task outright and empties the queue in one locked step, so later callbacks for
     * those tasks find nothing to remove.
     */
    private void cancelAndClearTasks() {
        synchronized (taskListLock) {
            AppUtils.logDebug("EffectTaskManager", "cancel all tasks in " + taskQueue);
            if (taskQueue != null) {
                for (int i = 0; i < taskQueue.size(); i++) {
                    AppUtils.logDebug("EffectTaskManager", "cancel task i: " + i);
                    EffectTask task = taskQueue.get(i);
                    if (task != null) {
                        task.cancel();
                    }
                }
                taskQueue.clear();
            }
        }
    }

    /**
     * Cancels every task except the last, leaving the queue itself unchanged.
     */
    private void cancelOlderTasks() {
        synchronized (taskListLock) {
            for (int i = 0; i < taskQueue.size() - 1; i++) {
                EffectTask task = taskQueue.get(i);
                AppUtils.logDebug("EffectTaskManager", "TASK_CONCURRENCY cancel " +
                        "task " + task.taskId + " status " + task.state);
                task.cancel();
            }
        }
    }

    /**
     * Picks full preview for md, not full for ld and xld, and for cd full only when resultSize is
     * at most 700; any other code leaves previewFull as it was.
     */
    public void setDefaultPreviewMode() {
        if (quality.equals("md")) {
            previewFull = true;
        } else if (quality.equals("ld") || quality.equals("xld")) {
            previewFull = false;
        } else if (quality.equals("cd")) {
            previewFull = resultSize <= 700;
        }
        AppUtils.logDebug("EffectTaskManager", "set default preview: preview_full " + previewFull);
    }

    /**
     * Null and empty both count as no image.
     */
    public boolean hasSourceImage() {
        return sourceImagePath != null && !sourceImagePath.equals("");
    }

    public boolean hasMask() {
        return maskIndex != -1;
    }

    public String getLastValidResultPath() {
        return lastValidResultPath;
    }

    public String getPreviewPath() {
        return previewPath;
    }

    /**
     * Called from createTask, so each run starts without the previous run's paths.
     */
    public void clearResultPaths() {
        lastValidResultPath = "";
        previewPath = "";
    }


    /**
     * From now on, isReady depends on a finished current task.
     */
    public void forceTaskCheck() {
        forced = true;
        preferTaskWorking = true;
    }

    public boolean isPreferTaskWorking() {
        return preferTaskWorking;
    }

    public int getResultSize() {
        return resultSize;
    }

    public abstract boolean canRunWithoutTask();

    /**
     * Cancels and clears the queue before clearing the Ipvm effect cache.
     */
    @WorkerThread
    public void stopTasks() {
        AppUtils.logDebug("EffectTaskManager", "stopEffectTasks");
        cancelAndClearTasks();
        Ipvm.clearEffectCache();
    }

    /**
     * Called on every progress update. When native heap use exceeds getMemoryLimit, the task
     * leaves the queue at once and is interrupted on a separate thread, unless it is already in
     * error state 6. The listener is not told here.
     */
    public void checkMemoryLimit(int tid) {
        if (Debug.getNativeHeapAllocatedSize() > getMemoryLimit()) {
            AppUtils.logError("EffectTaskManager", "Memory hard limit " + getMemoryLimit());
            final EffectTask task = removeTaskById(tid);
            if (task != null) {
                Thread cancel_t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (task.state != 6) {
                            task.interrupt();
                        }
                    }
                });
                cancel_t.start();
            }
        }
    }

    /**
     * 1 GiB by default. On API 16 or higher with more than 2500 MB of RAM, armv7 (matched in the
     * ABI or os.arch) raises it to 1.5 GiB, 1610612736 bytes. For arm64, 2 × 1073741824 exceeds
     * the int range and Math.round(float) returns an int, so the limit becomes Integer.MAX_VALUE,
     * 2147483647.
     */
    private long getMemoryLimit() {
        if (AppConfig.apiLevel >= 16 && AppUtils.getTotalMemoryMb(appContext) > 2500) {
            String arch = System.getProperty("os.arch");
            if (abi.contains("armv7") || arch.contains("armv7")) {
                return Math.round(1.5f*1073741824);
            } else if (abi.contains("arm64") || arch.contains("arm64")) {
                return Math.round(2f*1073741824);
            }
        }
        return 1073741824;
    }

    /**
     * Also points the effect's folder at the location derived from effectId and the current
     * context.
     */
    public void setOfflineEffect(OfflineEffect oe) {
        offlineEffect = oe;
        if (offlineEffect != null) {
            offlineEffect.effect_folder = OfflineEffect.getEffectFolder(appContext, effectId);
        }
    }

    /**
     * Empty hook for subclasses.
     */
    public void onCleared() {}

    /**
     * Detaches from the UI: with both null, every main-thread post is dropped until setAppContext.
     */
    public void clearAppContext() {
        AppUtils.logDebug("EffectTaskManager", "remove appcontext");
        appContext = null;
        callback = null;
    }

    /**
     * Stores the context as given, unlike the constructor, which keeps its application context.
     */
    public void setAppContext(Context context, ProgressListener callback) {
        AppUtils.logDebug("EffectTaskManager", "set new appcontext " + context);
        appContext = context;
        this.callback = callback;
    }

    @Override
    public void onTaskCreated(int tid, long ipvm_task_id) {
        taskCreatedTime = System.currentTimeMillis();
        AppUtils.logDebug("EffectTaskManager", "task created " + tid + " ipvm_task_id " + ipvm_task_id + " current task " + currentTask);
        if (tid == currentTask.taskId) {
            currentTask.ipvmTaskId = ipvm_task_id;
        }
    }

    @Override
    public void onProgress(int tid, final float progress) {
        AppUtils.logDebug("EffectTaskManager", "progress update " + tid + " prog " + progress);
        checkMemoryLimit(tid);
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.reportProgress(progress);
                } else {
                    AppUtils.logDebug("EffectTaskManager", "onProgressUpdate callback activity null");
                }
            }
        });
    }

    @Override
    public void onCancelled(int tid) {
        AppUtils.logDebug("EffectTaskManager", "cancelled task " + tid);
        final EffectTask task = removeTaskById(tid);
        if (task != null) {
            task.state = 4;
        }
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onStart2();
                } else {
                    AppUtils.logDebug("EffectTaskManager", "onCancel callback activity null");
                }
            }
        });
        AppUtils.logDebug("EffectTaskManager", "TASK_CONCURRENCY canceled task " + task);
    }

    @Override
    public void onError(int tid, final int errorCode) {
        AppUtils.logDebug("EffectTaskManager", "Error task " + tid + " error code " + errorCode);
        EffectTask task = removeTaskById(tid);
        if (task != null) {
            task.state = 6;
        }
        // For example, code 1 at resultSize 1920 triggers no recovery unless the Lua version is 0,
        // but is still reported.
        if (errorCode == 2 || (resultSize > 2000 && errorCode == 1)) {
            failCount++;
        } else if (errorCode == 5 || LuaUtils.getLuaVersion(appContext) == 0) {
            retryLuaDownload();
        } else if (errorCode == 4) {
            // Delete current effect folder so everything is downloaded again
            invalidateResources = true;
            if (offlineEffect != null) {
                AppUtils.deleteDirectory(appContext, offlineEffect.effect_folder);
            } else {
                AppUtils.deleteDirectory(appContext, null);
            }
        } else if (errorCode == 3) {
            retryLuaDownload();
            invalidateSource = true;
            PhotoTask.clearPhotosCache(appContext);
        }
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.reportCode(errorCode);
                } else {
                    AppUtils.logDebug("EffectTaskManager", "onError callback activity null");
                }
            }
        });
        AppUtils.logDebug("EffectTaskManager", "TASK_CONCURRENCY errgor task " + task);
    }

    /**
     * Runs on its own thread; the needed version comes from offlineEffect, or 1 without one, and
     * the outcome is only logged.
     */
    private void retryLuaDownload() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String lua_version = "";
                if (offlineEffect != null) {
                    lua_version = offlineEffect.lua_ver;
                }
                int lua_version_needed =  AppUtils.parseIntOrDefault(lua_version, 1);
                boolean ok = LuaUtils.ensureLuaVersion(appContext, lua_version_needed);
                String lua_current_version = "" + LuaUtils.getLuaVersion(appContext);
                if (AppConfig.debug) {
                    LuaUtils.ensureLuaDebug(appContext);
                }
                AppUtils.logDebug("EffectTaskManager", "retried to download ml.lua - ok? " + ok +
                        " - now current is " + lua_current_version + " needed " + lua_version_needed);
            }
        });
        thread.start();
    }

    @Override
    public void onFinished(int tid, final Bitmap result) {
        AppUtils.logDebug("EffectTaskManager", "Finished!!!!!! task " + tid + " bmp " + result);
        if (watermark) {
            AppUtils.logError("EffectTaskManager", "Not implemented!");
        }
        invalidateResources = false;
        invalidateSource = false;

        final EffectTask task = removeTaskById(tid);

        if (task != null) {
            task.state = 5;
            AppUtils.logDebug("EffectTaskManager", "TASK_CONCURRENCY finished bmp task " + task);
        }
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.reportBitmap(result);
                }
            }
        });
    }

    /**
     * Writes a watermarked copy into the results folder, named resultw plus the current time in
     * milliseconds and .jpg, and returns its path. Without appContext, the input path comes back
     * unchanged.
     */
    public String createCachedResultPath(String path) {
        String resultPath = path;
        if (appContext != null) {
            File dir = new File(EffectTask.getResultsFolder(appContext));
            if (dir != null) {
                String cachepath = dir.getAbsolutePath();
                String cachefileName = "resultw" + System.currentTimeMillis() + ".jpg";
                resultPath = cachepath + "/" + cachefileName;
                Ipvm.applyWatermark(appContext, path, AppUtils.getWatermarkPath(appContext), resultPath);
            }
        }
        return resultPath;
    }

    /**
     * The default hands the result straight to the callback on the calling thread and ignores
     * context; subclasses can override it to do more before calling onResult.
     */
    protected void deliverResult(final Context context, final String result, final ResultCallback2 callback) {
        callback.onResult(result);
    }

    public interface ResultCallback2 {
        void onResult(final String result);
    }

    @Override
    public void onFinishedFile(final int tid, final String output_image_path) {
        AppUtils.logDebug("EffectTaskManager", "Finished!!!!!! task " + tid + " out_path " + output_image_path);
        AppUtils.logDebug("EffectTaskManager", "Total time: " + ((double)(System.currentTimeMillis() - taskCreatedTime)) /
                1000 + "s");
        AppUtils.logDebug("EffectTaskManager", "result image exif " + ImageUtils.readExif(output_image_path, !abi.equals("x86")));
        String result = output_image_path;
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.reportProgress(1.0f);
                }
            }
        });
        createPreviewFile(output_image_path);
        if (previewFull && watermark) {
            result = createCachedResultPath(output_image_path);
        }
        // This local named callback shadows the listener field from here on; the progress post
        // above still uses the field.
        ResultCallback2 callback = new ResultCallback2() {
            @Override
            public void onResult(final String result) {
                lastValidResultPath = result;
                AppUtils.logDebug("EffectTaskManager", "lastValidResultPath: " + lastValidResultPath);
                EffectTaskManager.this.onResultFile(tid, lastValidResultPath);
            }
        };
        deliverResult(appContext, result, callback);
    }

    /**
     * Copies the output to a name with _ww inserted before .jpg, so /r/out.jpg becomes
     * /r/out_ww.jpg. previewPath is recorded only if opening the source file succeeds; every .jpg
     * in the path is replaced, not just the last.
     */
    private void createPreviewFile(final String output_image_path) {
        if (output_image_path != null) {
            String preview_file = output_image_path.replace(".jpg", "_ww.jpg");
            File file = new File(output_image_path);
            try {
                FileInputStream stream = new FileInputStream(file);
                FileSaveUtils.writeStreamToFile(stream, preview_file);
                previewPath = preview_file;
            } catch (FileNotFoundException | SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lowers both invalidation flags, keeps the finished task's params for later runs, marks the
     * task state 5 and posts the path to the listener.
     */
    public void onResultFile(int tid, final String output_image_path) {
        invalidateResources = false;
        invalidateSource = false;

        final EffectTask task = removeTaskById(tid);

        if (task != null) {
            params = task.getParams();
            task.state = 5;
            AppUtils.logDebug("EffectTaskManager", "TASK_CONCURRENCY finished file task " + task);
        }
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.reportPath(output_image_path);
                }
            }
        });
    }

    /**
     * Under taskListLock, finds the last task with this id, removes it and returns it. It returns
     * null when none matches, which callbacks for an already removed task rely on.
     */
    private EffectTask removeTaskById(int tid) {
        synchronized (taskListLock) {
            EffectTask retask = null;
            for (EffectTask et : taskQueue) {
                if (et != null && et.taskId == tid) {
                    retask = et;
                }
            }
            if (retask != null) {
                taskQueue.remove(retask);
                AppUtils.logDebug("EffectTaskManager", "TASK_CONCURRENCY remove task " +
                        "" + retask + " status " + retask.state);
            }
            return retask;
        }
    }

    /**
     * Checks the file on disk, independent of hasSourceImage; maskExists does the same for
     * maskPath.
     */
    public boolean sourceExists() {
        return (new File(this.sourceImagePath)).exists();
    }

    public boolean maskExists() {
        return (new File(this.maskPath)).exists();
    }

    /**
     * Set only through setFinished and reset to false by resetDefaults.
     */
    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }
}
