/*
 * Runs image-processing Lua scripts on a native engine and turns their results into files, bitmaps
 * or callbacks. Inputs and outputs are registered under fixed names with setDiskSrc, setDiskDst or
 * setMemDst before a script starts, because the script finds its images by those names. runLua
 * starts the script and returns a task id, which callers poll through isReady, hasError and
 * getProgress. applyEffect does this on an AsyncTask and reports to an EffectCallback, while the
 * watermark, frame and validation paths block the calling thread in waitForTask. The static flags
 * interrupted and outOfMemory are shared by every task and decide how a cancelled effect is
 * reported.
 */
package io.zentevan.ipvm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.support.annotation.WorkerThread;

import com.google.firebase.crash.FirebaseCrash;
import com.obvotra.components.images.ImageUtils;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;

/* Interface to luajip functions */
public class Ipvm {

    /**
     * Set by interruptTask and read in the effect task's onCancelled and finishTask; because it is
     * static, it applies to whichever task reads it next. It is cleared after a cancel is reported
     * and after a successful finish.
     */
    private static boolean interrupted = false;
    /**
     * Chooses the out-of-memory path (error code 2) when an effect ends; cleared when a task
     * finishes without error or when a native error is reported.
     */
    private static boolean outOfMemory = false;

    /**
     * Registers a file under a name that scripts read or write; every call in this class passes
     * flags 1.
     */
    private native static void setDiskSrc(String name, String filepath, int flags);
    private native static void setDiskDst(String name, String filepath, int flags);
    /**
     * width and height are one-element arrays used as out-parameters; after a task ends, getWHDst
     * fills them and getBufDst copies the pixels into a buffer sized by the caller.
     */
    private native static void setMemDst(String name, int[] width, int[] height, int flags);
    private native static void getWHDst(String name, int[] width, int[] height);
    private native static void getBufDst(String name, byte[] buf);
    /**
     * Each value array is paired by index with a name array and a count, so index k of
     * int_resources is bound to int_varnames[k]. The call returns a task id that the rest of the
     * class polls, so callers treat it as non-blocking.
     */
    private native static long execLua(String script,
                                       String[] string_resources, String[] string_varnames, int string_n,
                                       int[] int_resources, String[] int_varnames, int int_n,
                                       float[] float_resources, String[] float_varnames, int float_n);

    /**
     * isReady, hasError and terminate are keyed by task id; getProgress and getError take no id.
     */
    private native static boolean isReady(long task_id);
    private native static float getProgress();
    private native static boolean hasError(long task_id);
    private native static String getError();
    private native static void terminate(long task_id);
    /**
     * clearSingleCache drops one named image and is called before a name is registered again;
     * clearCache drops all of them.
     */
    private native static void clearCache();
    public native static void clearSingleCache(String name);

    static {
        // luajit is loaded before jni_wrapper so its symbols are present when the wrapper loads.
        System.loadLibrary("luajit");
        System.loadLibrary("jni_wrapper");
    }

    /**
     * Chooses the ml.lua path and version from LuaConfig in this order: the alternate flag first,
     * then debug (secondary), else primary. It then rewrites the script, logs it and starts it
     * with execLua, returning the task id without waiting for the task to end.
     */
    private static long runLua(Context context, String script,
                             String[] string_resources, String[] string_varnames, int string_n,
                             int[] int_resources, String[] int_varnames, int int_n,
                             float[] float_resources, String[] float_varnames, int float_n) {

        String ml_lua_path;
        int lua_version;
        if(AppConfig.useAlternateLua){
            ml_lua_path = LuaConfig.getDefaultLuaPath(context);
            lua_version = LuaConfig.getDefaultLuaVersion(context);
        }else if(AppConfig.debug){
            ml_lua_path = LuaConfig.getSecondaryLuaPath(context);
            lua_version = LuaConfig.getSecondaryLuaVersion(context);
        }else{
            ml_lua_path = LuaConfig.getPrimaryLuaPath(context);
            lua_version = LuaConfig.getPrimaryLuaVersion(context);
        }

        // older scripts load ml.lua without assert, so loading errors would go unnoticed
        if(script.contains("f = loadfile")) {
            // Example: "f = loadfile('ml.lua') f()" becomes "f = assert(loadfile('ml.lua')) f()";
            // the second replace adds the closing parenthesis that the first one opened.
            script = script.replace("f = loadfile", "f = assert(loadfile").replace(") f()", ")) f()");
        }

        // Every literal "ml.lua" is replaced, so scripts in this class only need that placeholder
        // name.
        script = script.replace("ml.lua", ml_lua_path);
        AppUtils.logCrashlytics("Exec script: " + script + " lua version " + lua_version + (AppConfig.debug ? "-DEBUG" : ""));
        long task_id = execLua(script, string_resources, string_varnames, string_n,
                               int_resources, int_varnames, int_n,
                               float_resources, float_varnames, float_n);

        AppUtils.logDebug("Ipvm", "Launched script: " + script + " common_task_id: " + task_id + " lua version " + lua_version + (AppConfig.debug ? "-DEBUG" : ""));
        return task_id;
    }

    /* Start a task that applies image processing effects */
    @SuppressLint("StaticFieldLeak")
    public static void applyEffect(final Context context, final int tid, final String script,
                         final boolean invalidated_sources, final boolean invalidated_resources,
                         final String output_photo, final EffectParams params,
                         final EffectCallback internalEffectCallback, final boolean save_to_disk, final boolean rotate_exif) {

        // doInBackground runs on a worker thread, and the progress, post-execute and cancel
        // callbacks run on the main thread. Calling cancel(true) inside runEffect makes AsyncTask
        // skip onPostExecute and call onCancelled instead, which is how failures reach the
        // callback.
        new AsyncTask<Void, Float, Bitmap>() {

            // Written in runEffect on the worker thread and read later in onCancelled or
            // finishTask; it stays 0 if runEffect returns before runLua.
            public long taskId;

            @Override
            protected Bitmap doInBackground(Void... pl) {
                return runEffect(pl);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                finishTask(bitmap);
            }

            @Override
            protected void onProgressUpdate(Float... progress) {
                updateProgress(progress);
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();

                AppUtils.logDebug("Ipvm", "cancelled task id " + taskId + " interrupted " + interrupted +
                        " oom " + outOfMemory + " hasError " + hasError(taskId));
                AppUtils.logCrashlytics("Task cancelled");

                if (interrupted && hasError(taskId)) {
                    AppUtils.logError("Ipvm", "PROBLEM  ----------- INTERRUPTED and ERROR!!!!!!!!!!!!!!!!!!!!!!");
                }

                // Checked in this order: interruption (reported as a cancel, with the flag cleared
                // for the next task), then out of memory (code 2), then a native error (code 1,
                // with getError reported), and otherwise code 3. Code 3 covers cancels from
                // runEffect with no flag set, such as a null output path or a zero-size result.
                if (interrupted) {
                    AppUtils.logDebug("Ipvm", "INTERRUPT task id " + taskId);
                    internalEffectCallback.onCancelled(tid);
                    interrupted = false;
                } else if (outOfMemory) {
                    AppUtils.logDebug("Ipvm", "OOM ERROR task id " + taskId);
                    internalEffectCallback.onError(tid, 2);
                } else if (hasError(taskId)){
                    AppUtils.logDebug("Ipvm", "ERROR task id " + taskId);
                    internalEffectCallback.onError(tid, 1);
                    Exception new_exception = new Exception("IPVM ERROR: " + getError());

                    FirebaseCrash.report(new_exception);
                    com.crashlytics.android.Crashlytics.logException(new_exception);
                    AppUtils.logCrashlytics("IPVM ERROR: " + getError());
                    outOfMemory = false;//to reset the flag if an old OOM flag is active
                } else {
                    AppUtils.logDebug("Ipvm", "Unknown error " + taskId);
                    internalEffectCallback.onError(tid, 3);
                }
            }

            // Records debug info, loads the first source and, only when asked, the resources, then
            // registers the "result" destination on disk or in memory. It starts the script, hands
            // the task id to the callback, polls until the task is ready and, for a memory result,
            // copies the pixels into a bitmap.
            protected Bitmap runEffect(Void... pl) {
                String debug_string = "Apply effect " + script + ""
                                      + " invalidated_sources:" + invalidated_sources
                                      + " invalidated_resources:" + invalidated_resources
                                      + " output:" + output_photo
                                      + " save_to_disk:" + save_to_disk
                                      + " pl:" + String.valueOf(params);
                com.crashlytics.android.Crashlytics.setString("ipvm_effect", debug_string);
                AppUtils.logDebug("Ipvm", debug_string);
                AppUtils.logCrashlytics("Apply effect: " + script);

                loadSources(params);
                // When resources are not flagged, whatever was registered earlier under their
                // names is left as is.
                if (invalidated_resources) {
                    loadResources(params);
                }


                // Stay 0 on the disk path; only the memory path reads them back through getWHDst.
                int[] out_width = new int[1];
                int[] out_height = new int[1];
                if (save_to_disk) {
                    if (output_photo == null) {
                        AppUtils.logDebug("Ipvm", "Output_photo: " + output_photo);
                        // runLua has not run yet, so taskId is still 0 when onCancelled checks it.
                        cancel(true);
                        return null;
                    }

                    setDiskDst("result", output_photo, 1);
                } else {
                    AppUtils.logDebug("Ipvm", "setting mem dest ");
                    setMemDst("result", out_width, out_height, 1);
                }

                try {
                    taskId = runLua(context, script,
                            params.getStringValues(), params.getStringNames(), params.string_n,
                            params.getIntValues(), params.getIntNames(), params.int_n,
                            params.getFloatValues(), params.getFloatNames(), params.float_n);
                    AppUtils.logDebug("Ipvm", "Created script with common_task_id: " + taskId);
                } catch (Throwable t) {
                    AppUtils.logErrorWithThrowable("Ipvm", "task failed", t);
                    AppUtils.logCrashlytics("Task failed : " + t.getMessage());
                    taskId = -1;
                }
                // The caller gets the id before the wait, so it can pass it to interruptTask while
                // the task runs.
                internalEffectCallback.onTaskCreated(tid, taskId);
                AppUtils.logDebug("Ipvm", "Launched script with task_id: " + taskId);

                // Polls every 300 ms. An InterruptedException is only logged and the loop goes on,
                // so the wait ends only when the native side reports the task ready. Each round
                // publishes progress, which reaches onProgressUpdate on the main thread.
                while (!isReady(taskId)) {//wait until task finishes **********************************************
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException ex) {
                        AppUtils.logDebug("Ipvm", "Interrupted task id " + taskId);
                    }
                    publishProgress(getProgress());
                }
                Bitmap bitmap = null;
                // The error is checked before out of memory, and either one cancels the task so
                // that onCancelled reports it; bitmap stays null.
                if (hasError(taskId)) {
                    AppUtils.logCrashlytics("Task hasError");
                    cancel(true);
                } else if (outOfMemory) {
                    AppUtils.logCrashlytics("Task Out of memory");
                    cancel(true);
                } else {

                    AppUtils.logCrashlytics("Task Finished");
                    AppUtils.logDebug("Ipvm", "FINISHED interrupted " + interrupted + " error " + hasError(taskId) + " progress " + getProgress());
                    if (!save_to_disk){
                        getWHDst("result", out_width, out_height);
                        AppUtils.logDebug("Ipvm","width[0]="+out_width[0]+" height[0]="+out_height[0]);
                        // Uses 4 bytes per pixel to match ARGB_8888, so 800x600 gives 1,920,000
                        // bytes. The buffer is allocated before the size check, so a 0x0 result
                        // gives an empty array.
                        byte[] buf = new byte[out_width[0]* out_height[0] * 4];
                        AppUtils.logDebug("Ipvm","buf " + buf + " length " + buf.length);
                        getBufDst("result", buf);

                        if (out_width[0]>0 && out_height[0]>0) {
                            bitmap = Bitmap.createBitmap(out_width[0], out_height[0], Bitmap.Config.ARGB_8888 );
                            // The bytes are copied as they are, so the native byte layout goes
                            // straight into the bitmap.
                            bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(buf));
                        } else {
                            AppUtils.logDebug("Ipvm", "ERROR in bitmap!!!!!!!!!!!!!!!");
                            // With no flag set, onCancelled reports this as code 3.
                            cancel(true);
                        }
                    }
                }

                return bitmap;
            }


            // Forwards only the first published value, tagged with tid.
            protected void updateProgress(Float... progress) {
                super.onProgressUpdate(progress[0]);
                internalEffectCallback.onProgress(tid, progress[0]);
            }

            // Runs only when runEffect did not cancel. A native error is reported as code 1;
            // otherwise both shared flags are cleared, so a stale interrupt cannot turn the next
            // task's cancel into a cancel report.
            protected void finishTask(Bitmap bitmap) {
                super.onPostExecute(bitmap);

                AppUtils.logCrashlytics("Task post execute");

                AppUtils.logDebug("Ipvm", "Post execute interrupted " + interrupted + " oom " + outOfMemory);


                if (hasError(taskId)) {
                    AppUtils.logDebug("Ipvm", "ERROR task id " + taskId);
                    internalEffectCallback.onError(tid, 1);
                    Exception new_exception = new Exception("IPVM ERROR: " + getError());

                    FirebaseCrash.report(new_exception);
                    com.crashlytics.android.Crashlytics.logException(new_exception);
                    AppUtils.logCrashlytics("IPVM ERROR: " + getError());
                    outOfMemory = false;//to reset the flag if an old OOM flag is active
                } else {
                    interrupted = false;
                    outOfMemory = false;
                    if (save_to_disk) {
                        // In disk mode the caller gets the output path; in memory mode it gets the
                        // bitmap built in runEffect.
                        internalEffectCallback.onFinishedFile(tid, output_photo);
                    } else {
                        internalEffectCallback.onFinished(tid, bitmap);
                    }
                }
            }
        }.execute();
    }

    /**
     * Clears the cached source and result names, registers the new paths and warns, without
     * stopping, when the destination does not end in bmp, png or jpg. It then blocks in
     * runWatermark until the task ends.
     */
    public static void applyWatermark(Context context, String src_path, String wm_path, String dest_path) {
        clearSingleCache("userPhotoSrc");
        clearSingleCache("userPhotoSrcPre");
        clearSingleCache("result");
        setDiskSrc("userPhotoSrc", src_path, 1);
        setDiskDst("result", dest_path, 1);

        if (!dest_path.endsWith("bmp") && !dest_path.endsWith("png") && !dest_path.endsWith("jpg"))
            AppUtils.logError("Ipvm", "output_path path extension not valid to opencv!!!");

        runWatermark(context, wm_path);
    }

    /**
     * Registers the watermark image under "watermark", runs ml.watermark and blocks in
     * waitForTask. Nothing is returned, so a native error shows only in the log.
     */
    private static void runWatermark(Context context, String wm_path) {
        setDiskSrc("watermark", wm_path, 1);

        String script = "f = assert(loadfile('ml.lua')) f() ml.watermark()";

        AppUtils.logDebug("Ipvm", "Watermark " + script + " wm_path " + wm_path);

        // Empty arrays with count 0: the script takes no variables and reads its images through
        // the registered names.
        long task_id = runLua(context, script, new String[0], new String[0], 0, new int[0], new String[0], 0, new float[0], new String[0], 0);
        waitForTask(task_id);

        AppUtils.logDebug("Ipvm", "Watermark applied");
    }

    /**
     * Same setup as applyWatermark. It returns runFrame's result, which is false only when one of
     * the eight piece paths is null.
     */
    public static boolean applyFrame(Context context, String src_path, String dest_path,
                                     String tl, String tm,String tr,
                                     String ml,String mr,
                                     String bl, String bm, String br) {
        clearSingleCache("userPhotoSrc");
        clearSingleCache("userPhotoSrcPre");
        clearSingleCache("result");
        setDiskSrc("userPhotoSrc", src_path, 1);
        setDiskDst("result", dest_path, 1);

        if (!dest_path.endsWith("bmp") && !dest_path.endsWith("png") && !dest_path.endsWith("jpg"))
            AppUtils.logError("Ipvm", "output_path path extension not valid to opencv!!!");

        return runFrame(context, tl, tm, tr, ml,mr, bl, bm,br);
    }
    private static boolean runFrame(Context context,
                                    String tl, String tm,String tr,
                                    String ml,String mr,
                                    String bl, String bm, String br) {

        // All eight are checked before any is registered, so on failure none of these names is
        // set.
        if (tl==null || tm==null || tr==null || ml== null
                || mr ==null ||bl==null || bm==null || br==null) {
            AppUtils.logError("Ipvm", "Frame not applied");
            return false;
        }
        // Each path is registered under the same name as its parameter.
        setDiskSrc("tl", tl, 1);
        setDiskSrc("tr", tr, 1);
        setDiskSrc("tm", tm, 1);
        setDiskSrc("ml", ml, 1);
        setDiskSrc("mr", mr, 1);
        setDiskSrc("bl", bl, 1);
        setDiskSrc("bm", bm, 1);
        setDiskSrc("br", br, 1);


        // The function name is used as spelled and must match the Lua library's function.
        String script = "f = assert(loadfile('ml.lua')) f() ml.painnt_frame()";
                AppUtils.logDebug("Ipvm", "Frame " + script + " tl " + tl+ " tr " + tr+ " tm " + tm
                        + " ml " + ml + " mr " + mr
                        + " bl " + bl + " bm " + bm + " br " + br);

        long task_id = runLua(context, script, new String[0], new String[0], 0, new int[0], new String[0], 0, new float[0], new String[0], 0);
        waitForTask(task_id);

        AppUtils.logDebug("Ipvm", "Frame applied");
        return true;
    }

    /**
     * Only index 0 of source_names and source_paths is used; a missing entry is caught and leaves
     * both null, which is logged. For a name such as "userPhoto", the image goes under
     * "userPhotoSrc" and its mask under "userPhotoMask". A mask whose size differs from the photo
     * throws in debug builds, but in release builds it is only logged and the mask is still
     * registered.
     */
    private static void loadSources(EffectParams params) {
        int i=0;
        String source_name = null, source_path = null;

        try{
            source_name = params.source_names.get(i);
            source_path = params.source_paths.get(i);
        } catch (IndexOutOfBoundsException io) {
            AppUtils.printStackTrace(io);
        }

        AppUtils.logCrashlytics("loadSource " + source_name + "Src " + source_path);

        if(source_path == null){
            AppUtils.logError("Ipvm", "Error obtaining image of " + params.source_paths + ", with index " + i);
        } else if (isValidImage(source_path)) {
            AppUtils.logDebug("Ipvm", "Adding source " + source_name + "Src " + source_path);

            clearSingleCache(source_name + "Src");
            setDiskSrc(source_name + "Src", source_path, 1);

            // mask_paths must have an entry at index 0; an empty string means no mask.
            String maskpath = params.mask_paths.get(i);
            if (!maskpath.equals("")) {
                Point size = ImageUtils.getImageSize(source_path);
                Point masksize = ImageUtils.getImageSize(maskpath);
                // A mask whose size cannot be read is skipped, and the source stays registered
                // without it.
                if(masksize == null){
                    AppUtils.logError("Ipvm", "Error obtaining size of mask " + maskpath);
                }else {
                    AppUtils.logDebug("Ipvm", "Mask size " + masksize.x + "x" + masksize.y);
                    if (masksize.x != size.x || masksize.y != size.y) {
                        AppUtils.logError("Ipvm", "Mask size is not equal to photo size m" + masksize.x + "x" + masksize.y + " p" + size.x + "x" + size.y);
                        com.crashlytics.android.Crashlytics.logException(new Exception("Mask size is not equal to photo size m" + masksize.x + "x" + masksize.y + " p" + size.x + "x" + size.y));
                        if (AppConfig.debug)
                            throw new IllegalArgumentException("mask size is not equal to photo size m" + masksize.x + "x" + masksize.y + " p" + size.x + "x" + size.y);
                    }
                    AppUtils.logCrashlytics("loadMask " + source_name + "Mask " + maskpath);
                    AppUtils.logDebug("Ipvm", "Adding mask " + source_name + "Mask " + maskpath);
                    setDiskSrc(source_name + "Mask", maskpath, 1);
                }
            }
        }
    }

    /**
     * Returns false for null. Only paths ending in ".png" or ".jpg" are checked by reading the
     * file; any other path, for example "a.webp", returns true without a check.
     */
    private static boolean isValidImage(String res_path) {
        if (res_path == null){
            AppUtils.logCrashlytics("Error resource null");
            return false;
        }

        if (res_path.endsWith(".png") || res_path.endsWith(".jpg")){
            if(!ImageUtils.isValidImageFile(res_path)) {
                return false;
            }
        }

        return true;
    }

    /**
     * res_varnames and res_paths are paired by index, so res_paths needs at least as many entries.
     * An invalid image is deleted from disk instead of registered, so nothing is set under that
     * name in this call.
     */
    private static void loadResources(EffectParams params) {
        AppUtils.logDebug("Ipvm", "pl.res_varnames.size(): " + params.res_varnames.size());
        for (int j=0; j<params.res_varnames.size(); ++j) {
            String varname = params.res_varnames.get(j);
            String path = params.res_paths.get(j);
            AppUtils.logDebug("Ipvm", "pl.res_paths.get(" + j + "): " + path);

            AppUtils.logCrashlytics("loadResource " + varname + " " + path);

            if (!isValidImage(path))
                deleteCorruptedImage(path);
            else
                setDiskSrc(varname, path, 1);
        }
    }

    private static void deleteCorruptedImage(String resource_path) {
        if (resource_path == null) return;
        File res = new File(resource_path);
        boolean ok = res.delete();
        if (ok) {
            AppUtils.logDebug("Ipvm", "Deleted corrupted image: " + resource_path);
            AppUtils.logCrashlytics("Deleted corrupted image: " + resource_path);
        } else {
            AppUtils.logError("Ipvm", "Error deleting " + resource_path);
            AppUtils.logCrashlytics( "Error deleting " + resource_path);
            // If the immediate delete fails, falls back to deleteOnExit.
            res.deleteOnExit();
        }
    }

    /**
     * Id 0 means no task. The native task is terminated and the shared flag is set, so the effect
     * task's onCancelled reports a cancel.
     */
    public static void interruptTask(long task_id) {
        if (task_id == 0) return;
        terminateTask(task_id);
        AppUtils.logDebug("Ipvm", "Interrupting task id " + task_id);
        interrupted = true;
    }

    /**
     * Blocks and polls every 300 ms. It returns at once for id 0 and returns early when the task
     * reports an error, without telling the caller which way it ended.
     */
    public static void waitForTask(long task_id) {
        if (task_id == 0) return;

        while (!isReady(task_id)) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException ex) {
                AppUtils.logError("Ipvm", "Interrupt sleep of ipvm failed");
            }
            if (hasError(task_id)) {
                AppUtils.logError("Ipvm", "ERROR found inside progress!!");
                return;
            }
        }
    }

    private static void terminateTask(long task_id) {
        if (task_id == 0) return;
        AppUtils.logDebug("Ipvm", "Terminate task " + task_id);
        terminate(task_id);
    }

    public static void clearEffectCache() {
        AppUtils.logDebug("Ipvm", "clear Ipvm cache!");
        clearCache();
    }

    /**
     * Corrects small crop overshoots, registers "input" and "output", reads the input's rotation
     * angle and passes seven named int variables to ml.resizeAndTrimFile. It returns the task id,
     * so the caller waits with waitForResize.
     */
    @WorkerThread
    public static long resizeAndTrim(Context context, String input_path, String output_path,
                                     int size_width, int size_height,
                                     int crop_x, int crop_y,
                                     int crop_width, int crop_height) {
        String script = "f = assert(loadfile('ml.lua')) f() ml.resizeAndTrimFile()";
        if (isCropInvalid(size_width, size_height, crop_x, crop_y, crop_width, crop_height)) {
            AppUtils.logError("Ipvm", "Invalid crop! "
                    + input_path + " " + output_path + " "
                    + size_width + "x" + size_height + " "
                    + crop_x + "-" + crop_y + " "
                    + crop_width + "x" + crop_height);

            // Example: size 1000, x 10 and width 993 overshoot by 3, so the width is set to 990.
            // An overshoot of 4 or more is left as is and logged.
            if (!isCropInRange(size_width, crop_x, crop_width)) {
                // The overshoot is corrected only when it is 1 to 3. The error log's Diff is size
                // minus crop end, so an overshoot of 5 logs Diff -5.
                if (((crop_x + crop_width) - size_width) < 4) {
                    crop_width = size_width - crop_x;
                    AppUtils.logDebug("Ipvm", "Corrected crop width to " + crop_width);
                } else {
                    AppUtils.logError("Ipvm", "NOT ABLE to correct crop width. Diff: " + (size_width - (crop_x + crop_width)));
                }
            }

            if (!isCropInRange(size_height, crop_y, crop_height)) {
                if (((crop_y + crop_height) - size_height) < 4) {
                    crop_height = size_height - crop_y;
                    AppUtils.logDebug("Ipvm", "Corrected crop height to " + crop_height);
                } else {
                    AppUtils.logError("Ipvm", "NOT ABLE to correct crop height. Diff: " + (size_height - (crop_y + crop_height)));
                }
            }
        }

        setDiskSrc("input", input_path, 1);
        setDiskDst("output", output_path, 1);
        int angle;
        angle = ImageUtils.getRotationAngle(input_path);
        // Names and values are matched by position, so both arrays must keep the same order; the
        // count passed is 7.
        String [] int_varnames = {"width_resize", "height_resize", "x", "y", "width_crop", "height_crop", "angle"};
        int [] int_var = {size_width, size_height, crop_x, crop_y, crop_width, crop_height, angle};

        // Throws before any script starts when either path is not an image file according to
        // AppUtils.
        if (!AppUtils.isImageFile(input_path) || !AppUtils.isImageFile(output_path)){
            AppUtils.logError("Ipvm", "output_path path extension not valid to opencv!!!");
            throw new IllegalArgumentException("Error, extension must be of an image in the input " + input_path + " and output " + output_path);
        }

        String debug_string ="Resize and trim " + script
                + " input " + input_path + " output " + output_path
                + " int vars " + Arrays.toString(int_varnames) + Arrays.toString(int_var);

        com.crashlytics.android.Crashlytics.setString("ipvm_resize", debug_string);
        AppUtils.logDebug("Ipvm", debug_string);

        return runLua(context, script, new String[0], new String[0], 0,
                int_var, int_varnames, int_var.length,
                new float[0], new String[0], 0);
    }

    /**
     * The crop is invalid when either axis ends past its size.
     */
    private static boolean isCropInvalid(int size_width, int size_height, int crop_x, int crop_y, int crop_width, int crop_height) {
        boolean valid_width = isCropInRange(size_width, crop_x, crop_width);
        boolean valid_height = isCropInRange(size_height, crop_y, crop_height);

        return !(valid_width && valid_height);
    }

    /**
     * Only the crop end is compared with the size: size 100, start 20 and length 80 gives 100 <=
     * 100, which is in range, while length 81 is not.
     */
    private static boolean isCropInRange(int size, int crop_start, int crop_lenght) {
        return (crop_start+crop_lenght) <= size;
    }

    @WorkerThread
    public static boolean waitForResize(long task_id) {
        while (!isReady(task_id)) {//wait until task finishes **********************************************
            try {
                Thread.sleep(300);
            } catch (InterruptedException ex) {
                AppUtils.logDebug("Ipvm", "Interrupted resize task id " + task_id);
            }
            AppUtils.logDebug("Ipvm", "progress resize task id " + task_id + " = " + getProgress());
        }

        if (!hasError(task_id)) {
            AppUtils.logDebug("Ipvm", "FINISHED resize task id " + task_id);

        } else {
            AppUtils.logDebug("Ipvm", "Error resize task id " + task_id);
            Exception new_exception = new Exception("IPVM RESIZE ERROR: " + getError());

            FirebaseCrash.report(new_exception);
            com.crashlytics.android.Crashlytics.logException(new_exception);

            return false;
        }

        return true;
    }

    @WorkerThread
    public static boolean validateLua(String mllua_path) {
        String script_lua = "f = assert(loadfile('ml.lua')) f() ml.test()".replace("ml.lua", mllua_path);
        long task_id = execLua(script_lua, new String[0], new String[0], 0, new int[0], new String[0], 0, new float[0], new String[0], 0);
        waitForTask(task_id);

        if (!hasError(task_id)) {
            AppUtils.logDebug("Ipvm", "FINISHED validated lua " + mllua_path);
            return true;
        } else {
            AppUtils.logDebug("Ipvm", "FINISHED error validating lua " + mllua_path);
            Exception new_exception = new Exception("IPVM TEST LUA ERROR: " + getError());

            FirebaseCrash.report(new_exception);
            com.crashlytics.android.Crashlytics.logException(new_exception);
        }
        return false;
    }
}
