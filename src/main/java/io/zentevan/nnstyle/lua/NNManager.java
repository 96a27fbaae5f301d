/*
 * Wraps a native neural style engine behind a single process-wide instance created by getInstance.
 * Construction starts the native torch runtime, copies the nn3.bin and vm.bin assets into the app
 * files directory, then hands native code the selected Lua script, watermark, CDN server, cache
 * directory and those files; a missing file aborts construction with IllegalArgumentException.
 * runNn1, runNn2 and runNn3 check their input files and start a native job, returning its task id
 * or -1. executeCommonTask runs an effect on an AsyncTask, polls the native task state by id and
 * reports to an EffectCallback, sharing the interrupted and outOfMemory flags across every task.
 */
package io.zentevan.nnstyle.lua;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.crash.FirebaseCrash;
import com.obvotra.components.files.FileSaveUtils;
import com.obvotra.components.files.MemoryUtils;
import com.obvotra.components.hashing.HashUtils;
import com.obvotra.components.images.ImageUtils;
import com.obvotra.components.network.ServerConfig;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;
import com.obvotra.components.utils.ZipManager;
import io.zentevan.ipvm.EffectCallback;
import io.zentevan.ipvm.LuaConfig;

import io.zentevan.nnstyle.util.NNParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipInputStream;

public class NNManager {

    /**
     * Asset names copied into getFilesDir by copyLuasFromAssets; getNn3LuaPath and
     * getNn3ValidatorPath read them back and recopy either one that is missing or empty.
     */
    private static String[] requiredModelFiles = new String[]{"nn3.bin", "vm.bin"};

    /**
     * Checked after the polling loop and in onCancelled; there is one field for the whole
     * instance, so its value applies to whichever task inspects it next.
     */
    private boolean outOfMemory;
    /**
     * Set when a worker thread is interrupted or native code reports the task cancelled;
     * onCancelled clears it after reporting onCancelled to the callback.
     */
    private boolean interrupted;
    /**
     * Holds the singleton; the constructor keeps the application context rather than the caller's,
     * so this static reference does not hold on to an Activity.
     */
    @SuppressLint("StaticFieldLeak")
    private static NNManager instance;
    /**
     * Kept for nativeLibraryDir, which runTask logs for each effect.
     */
    private final ApplicationInfo appInfo;
    private Context context;
    /**
     * Set by initNativeEngine to the nn directory with a trailing slash; setInputImage passes it
     * to native code, so it is null until the engine has been initialized.
     */
    private String cacheDir;

    /**
     * Order matters: initTorch runs before any other native call, and the assets are copied before
     * initialize so that the integrity check in initNativeEngine finds them. All of this,
     * including the file copies, runs on the thread that first calls getInstance.
     */
    private NNManager(Context context) {
        appInfo = context.getApplicationInfo();
        this.context = context.getApplicationContext();
        initTorch(appInfo.nativeLibraryDir);
        copyLuasFromAssets();
        initialize();
    }

    private void initialize() {
        // Picks the internal or external cache per AppConfig.useExternalCache; a null result makes
        // initNativeEngine throw NullPointerException at cacheDir.endsWith.
        String cache_dir = getNnDir();
        AppUtils.logDebug("NNManager", "Initialize NNMANAGER");
        initNativeEngine(cache_dir);
    }

    /**
     * Can be called again with another directory; each call replaces cacheDir and calls
     * initializeNative again.
     */
    public void initNativeEngine(String cache_dir) {
        if (context == null) {
            AppUtils.logError("NNManager", "ERROR No context!");
        } else {
            ApplicationInfo info = context.getApplicationInfo();
            String ml_lua_path;
            int lua_version;
            // Primary wins over secondary when both flags are set; with neither flag, the default
            // script and version are used.
            if (AppConfig.usePrimaryLua) {
                ml_lua_path = LuaConfig.getPrimaryLuaPath(context);
                lua_version = LuaConfig.getPrimaryLuaVersion(context);
            } else if (AppConfig.useSecondaryLua) {
                ml_lua_path = LuaConfig.getSecondaryLuaPath(context);
                lua_version = LuaConfig.getSecondaryLuaVersion(context);
            } else {
                ml_lua_path = LuaConfig.getDefaultLuaPath(context);
                lua_version = LuaConfig.getDefaultLuaVersion(context);
            }
            AppUtils.logDebug("NNManager", "Selected lua " + ml_lua_path + " version " + lua_version);
            String watermark = AppUtils.getWatermarkPath(context);
            String cdn_server = ServerConfig.getCdnServer(context);
            cacheDir = cache_dir;
            // getNnDir returns getAbsolutePath output, which has no trailing slash, so
            // "/data/.../cache/nn" becomes "/data/.../cache/nn/" here.
            if (!cacheDir.endsWith("/")) {
                cacheDir += "/";
            }
            AppUtils.logDebug("NNManager", "cache_dir " + cache_dir + " mCacheDir " + cacheDir);
            // getNoisePath yields an empty entry, which checkFilesIntegrity skips; the two .bin
            // getters recopy their assets first if needed.
            String[] files = new String[]{ml_lua_path, watermark, getNn3LuaPath(), getNn3ValidatorPath(), getNoisePath()};
            String missing_files = checkFilesIntegrity(files);
            // Also thrown from the constructor, so the first getInstance call fails and instance
            // stays null; the next call retries construction.
            if (!missing_files.isEmpty()) {
                AppUtils.logError("NNManager", "ERROR check integrity");
                throw new IllegalArgumentException("Integrity crash error, missing files in apk: " + checkFilesIntegrity(files));
            }
            AppUtils.logDebug("NNManager", "Initializing native with assets " + context.getAssets() + " nativelib " + info.nativeLibraryDir + " luapath " + ml_lua_path + " wm " + watermark + " cdn_server " + cdn_server + " cache_dir " + cacheDir +
                    " nn3lua " + getNn3LuaPath() + " nn3validator " + getNn3ValidatorPath() + " noise " + getNoisePath() + " SPpath " + getSpShortPath());
            // Argument order must match the native initializeNative signature declared below.
            initializeNative(context.getAssets(), info.nativeLibraryDir, ml_lua_path, watermark, cdn_server, cacheDir, getNn3LuaPath(), getNn3ValidatorPath(), getNoisePath(), getSpShortPath());
        }
    }

    /**
     * Always empty, so the noise file is excluded from integrity checks and native code receives
     * an empty path.
     */
    public String getNoisePath() {
        return "";
    }

    @WorkerThread
    public void copyLuasFromAssets() {
        boolean ok = true;
        AppUtils.logDebug("NNManager", "moving luas from asset");
        for (String luafile: requiredModelFiles) {
            ok = ok && copyAssetFile(luafile);
        }
        if (ok) {
            AppUtils.logDebug("NNManager", "Replaced luas with assets version");
        }
    }

    @WorkerThread
    public void unzipSpShortFromAssets() {
        AppUtils.logDebug("NNManager", "moving SP_SHORT from asset");
        boolean ok = unzipAssetToCache("sp_short.zip");
        if (ok) {
            AppUtils.logDebug("NNManager", "Unzipped SP_SHORT with assets version");
        }
    }

    /**
     * Copies an asset to the same name in getFilesDir unless a non-empty copy is already there.
     * Returns true in both cases, and false when the context is null or any step throws; an
     * existing non-empty copy is never replaced here.
     */
    private boolean copyAssetFile(String luafile) {
        try {
            File outfile = getFilesFile(luafile);
            if (outfile != null) {
                if (outfile.exists() && outfile.length() > 0) {
                    AppUtils.logDebug("NNManager", "File already copied: " + outfile);
                } else {
                    FileOutputStream lua_output = new FileOutputStream(outfile);
                    AppUtils.copyStream(context.getAssets().open(luafile), lua_output);
                    AppUtils.logDebug("NNManager", "Copied " + luafile + " from assets to: " + outfile.getAbsolutePath());
                }
                return true;
            }
        } catch (Exception e) {
            AppUtils.logError("NNManager", "ERROR move asset " + luafile + " to " + getFilesFile(luafile));
        }
        return false;
    }

    /**
     * Treats a non-empty "<name>.dat" in the external cache as proof the archive was already
     * extracted, e.g. sp_short.zip checks sp_short.dat; otherwise it extracts the whole archive
     * into the external cache root. Returns false when external storage is unavailable.
     */
    private boolean unzipAssetToCache(String zipfile) {
        try {
            File outfile = getExternalCacheFile(zipfile);
            if (outfile != null) {
                if (outfile.exists() && outfile.length() > 0) {
                    AppUtils.logDebug("NNManager", "File already unzipped: " + outfile);
                } else {
                    File external_cache = context.getExternalCacheDir();
                    if (external_cache == null) {
                        AppUtils.logError("NNManager", "External cache null. file: " + zipfile);
                        return false;
                    }
                    ZipManager.unzipStream(new ZipInputStream(context.getAssets().open(zipfile)), external_cache.getAbsolutePath(), true);
                    AppUtils.logDebug("NNManager", "Copied " + zipfile + " from assets to: " + outfile.getAbsolutePath());
                }
                return true;
            }
        } catch (Exception e) {
            AppUtils.logError("NNManager", "ERROR unzipping asset " + zipfile + " to " + getFilesFile(zipfile));
        }
        return false;
    }

    /**
     * Returns the path even when the recopy fails, so callers rely on checkFilesIntegrity to catch
     * a missing file.
     */
    public String getNn3LuaPath() {
        File nn3lua = getFilesFile("nn3.bin");
        if (!nn3lua.exists() || nn3lua.length() <= 0) {
            copyAssetFile("nn3.bin");
        }
        return nn3lua.getAbsolutePath();
    }

    /**
     * Same lazy recopy for the validator file that validateNN3Model receives.
     */
    private String getNn3ValidatorPath() {
        File nn3_validator = getFilesFile("vm.bin");
        if (!nn3_validator.exists() || nn3_validator.length() <= 0) {
            copyAssetFile("vm.bin");
        }
        return nn3_validator.getAbsolutePath();
    }

    /**
     * Null when there is no context; copyAssetFile then returns false.
     */
    private File getFilesFile(String luafile) {
        if (context != null) {
            return new File(context.getFilesDir(), luafile);
        }
        return null;
    }

    /**
     * Replaces ".zip" with ".dat" in the name, which makes this the marker file that
     * unzipAssetToCache checks.
     */
    private File getExternalCacheFile(String luafile) {
        if (context != null) {
            return new File(context.getExternalCacheDir(), luafile.replace(".zip", ".dat"));
        }
        return null;
    }


    /**
     * The first call builds the instance and may throw from initNativeEngine; later calls return
     * it and use their context only if the stored one is null.
     */
    public static NNManager getInstance(Context context) {
        if (instance == null) {
            instance = new NNManager(context);
        }
        if (instance.context == null) {
            instance.context = context;
        }
        return instance;
    }

    /**
     * Synchronous start of an NN1 job: returns the native task id, or -1 without calling native
     * code when the content, style or model file is missing or empty.
     */
    public int runNn1(Context context, Nn1Params nn1p) {
        int task_id;
        AppUtils.logDebug("NNManager", "start NN1 image " + nn1p.contentImage);
        AppUtils.logDebug("NNManager", "start NN1 style " + nn1p.styleImage);
        // modelPath comes from the Nn1Params defaults, since its constructor takes none.
        String[] files = new String[]{nn1p.contentImage, nn1p.styleImage, nn1p.modelPath};
        String missing_files = checkFilesIntegrity(files);
        if (missing_files.isEmpty()) {
            AppUtils.logDebug("NNManager", "Execute nn1 " + context.getAssets() + " " + nn1p.contentImage + " " + nn1p.styleImage + " " + nn1p.imageSize + " " + nn1p.numIterations + " " + nn1p.modelPath + " " + nn1p.outputFile);
            task_id = executeNN1(context.getAssets(), nn1p.contentImage, nn1p.styleImage, nn1p.imageSize, nn1p.numIterations, nn1p.modelPath, nn1p.outputFile);
        } else {
            AppUtils.logError("NNManager", "error integrity nn1!!!!");
            task_id = -1;
        }
        return task_id;
    }

    /**
     * Same flow as runNn1; a null path here throws NullPointerException in checkFilesIntegrity,
     * since only empty strings are skipped.
     */
    public int runNn2(Context context, Nn2Params nn2p) {
        int task_id;
        String[] files = new String[]{nn2p.inputFile, nn2p.modelFile, nn2p.noiseFile};
        String missing_files = checkFilesIntegrity(files);
        if (missing_files.isEmpty()) {
            AppUtils.logDebug("NNManager", "Execute nn2 " + context.getAssets() + " " + nn2p.inputFile + " " + nn2p.modelFile + " " + nn2p.maxSize + " " + nn2p.iterations + " " + nn2p.noise + " " + nn2p.noiseFile + " " + nn2p.outputFile);
            task_id = executeNN2(context.getAssets(), nn2p.inputFile, nn2p.modelFile, nn2p.maxSize, nn2p.iterations, nn2p.noise, nn2p.noiseFile, nn2p.outputFile);
        } else {
            AppUtils.logError("NNManager", "error integrity nn2!!!!");
            task_id = -1;
        }
        return task_id;
    }

    /**
     * Returns the missing paths, each followed by a space, or an empty string when all are
     * present. Empty entries are skipped and a zero-length file counts as missing: for {"a.png",
     * "", "b.t7"} with b.t7 absent the result is "b.t7 ". Null entries throw NullPointerException.
     */
    private String checkFilesIntegrity(String[] files) {
        StringBuilder missing_files = new StringBuilder();
        for (String file: files) {
            if (!file.equals("")) {
                File f = new File(file);
                AppUtils.logDebug("NNManager", "Checking " + file + " exists " + f.exists() + " size " + f.length());
                if (!f.exists() || f.length() <= 0) {
                    AppUtils.logError("NNManager", "File " + file + " does not exist!");
                    missing_files.append(file).append(" ");
                }
            }
        }
        return missing_files.toString();
    }

    /**
     * Same flow for NN3, checking only the input and model files.
     */
    public int runNn3(Context context, Nn3Params nn3p) {
        int task_id;
        String[] files = new String[]{nn3p.inputFile, nn3p.modelFile};
        String missing_files = checkFilesIntegrity(files);
        if (missing_files.isEmpty()) {
            AppUtils.logDebug("NNManager", "Execute nn3 " + context.getAssets() + " " + nn3p.inputFile + " " + nn3p.modelFile + " " + nn3p.maxSize + " " + nn3p.noiseDepth + " " + nn3p.outputFile);
            task_id = executeNN3(context.getAssets(), nn3p.inputFile, nn3p.modelFile, nn3p.maxSize, nn3p.noiseDepth, nn3p.outputFile);
        } else {
            AppUtils.logError("NNManager", "error integrity nn3!!!! " + checkFilesIntegrity(files));
            task_id = -1;
        }
        return task_id;
    }

    /**
     * Native check of a model against the vm.bin validator, which is recopied from assets first if
     * missing.
     */
    public boolean isValidNn3Model(Context c, String model) {
        return validateNN3Model(c.getAssets(), model, getNn3ValidatorPath());
    }

    /**
     * Re-sends cacheDir from initNativeEngine to native code before the image path and its content
     * hash.
     */
    public void setInputImage(String input_image) {
        setCachePath(cacheDir);
        String hash = ImageUtils.computeImageHash(input_image);
        AppUtils.logDebug("NNManager", "Setting new image: " + input_image);
        setInputImagePath(input_image, hash);
    }

    public void clearFacePoints() {
        AppUtils.logDebug("NNManager", "Clear face points");
        clearFacePointsNative();
    }

    /**
     * Starts detection and spins on isDetectingFace without sleeping until it finishes, hence the
     * worker-thread requirement; the result is what isFaceDetected reports afterwards.
     */
    @WorkerThread
    public boolean detectFaceBlocking() {
        detectFace();
        while (isDetectingFace()) {
            AppUtils.logDebug("NNManager", "Detecting face...");
        }
        return isFaceDetected();
    }

    /**
     * Returns task_id immediately, or -1 when c is null. The outcome arrives on the main thread:
     * onFinishedFile with the output path, or, after any cancel, onCancelled or onError with code 3
     * (out of memory), 1 (native error) or 2 (otherwise).
     */
    @SuppressLint("StaticFieldLeak")
    public int executeCommonTask(final Context c, int task_id, String input_image, String thumb_hash, NNParams nnp, String effect_json, String effect_folder, String params_json, int quality, EffectCallback internalEffectCallback) {
        if (c == null) {
            AppUtils.logError("NNManager", "ERROR No context!");
            task_id = -1;
        } else {
            // A final copy so the anonymous task can capture the id; the same id is returned and
            // keys every native query below.
            final int i = task_id;
            // execute the effect
            new AsyncTask<Void, Float, String>() {
                long startTime;
                @Override
                protected String doInBackground(Void... params) {
                    // Runs on the background thread; the other overrides run on the main thread.
                    return runTask(params);
                }

                @Override
                protected void onPostExecute(String result_image) {
                    onResultReady(result_image);
                }

                @Override
                protected void onProgressUpdate(Float... values) {
                    onProgress(values);
                }

                protected String runTask(Void... params) {
                    AppUtils.logDebug("NNManager", "Starting nn common task");
                    startTime = System.currentTimeMillis();
                    // Inside this class cancel(true) is AsyncTask.cancel, which skips
                    // onPostExecute and sends the task to onCancelled, where it ends in one of
                    // that method's branches.
                    if (nnp == null) {
                        AppUtils.logError("NNManager", "ERROR nnparams null");
                        cancel(true);
                        return "";
                    }
                    // Null model paths become empty so the integrity check skips them; nnp.model
                    // and nnp.nn3 themselves must be non-null.
                    String[] files = new String[]{nnp.model.modelPath != null ? nnp.model.modelPath : "", nnp.nn3.modelPath != null ? nnp.nn3.modelPath : ""};
                    String missing_files = checkFilesIntegrity(files);
                    if (!missing_files.isEmpty()) {
                        AppUtils.logError("NNManager", "ERROR check integrity");
                        cancel(true);
                        return "";
                    }
                    // An nn3 model that exists but fails validation also cancels the task.
                    if (nnp.nn3.modelPath != null && !isValidNn3Model(c, nnp.nn3.modelPath)) {
                        AppUtils.logError("NNManager", "ERROR validating nn3 model " + nnp.nn3.modelPath);
                        cancel(true);
                        return "";
                    }
                    // Runs before AppConfig.tileSize is read below for the log and for
                    // executeCommonEffect.
                    MemoryUtils.loadTileSize(c, "");
                    String debug_string = "Execute effect -> assets: " + c.getAssets() + " nativelibinfo: " + appInfo.nativeLibraryDir
                        + " input: " + input_image + " cache folder " + getNnDir() + " thumbhash: " + thumb_hash
                        + " nn3 lua: " + getNn3LuaPath() + " nn3_model: " + nnp.nn3.modelPath + " with hash: "
                        + (nnp.nn3.modelPath != null ? HashUtils.computeHash(new File(nnp.nn3.modelPath)) : null)
                        + " noise path: " + getNoisePath() + " tilesize:" + AppConfig.tileSize
                        + " quality: " + quality + " hasFace " + isFaceDetected();
                    // Stored as a Crashlytics key so a crash during the native run carries these
                    // settings.
                    Crashlytics.setString("common_effect", debug_string);
                    AppUtils.logDebug("NNManager", debug_string);
                    AppUtils.logInfo("NNManager", "Effect json:" + effect_json);
                    // Keeps only selected keys, with "-" for any that extractJsonValue does not
                    // find.
                    String effect_json_short = "effid:" + extractJsonValue(effect_json, "effid") +
                        " script_lua_pre:" + extractJsonValue(effect_json, "script_lua_pre") +
                        " script_lua_post:" + extractJsonValue(effect_json, "script_lua_post") +
                        " train_version:" + extractJsonValue(effect_json, "train_version") +
                        " cv_ver:" + extractJsonValue(effect_json, "cv_ver") +
                        " lua_ver:" + extractJsonValue(effect_json, "lua_ver") +
                        " effect_folder:" + extractJsonValue(effect_json, "effect_folder") +
                        " overlay:" + extractJsonValue(effect_json, "overlay");
                    Crashlytics.setString("effect_json", effect_json_short);
                    AppUtils.logInfo("NNManager", "Params json:" + params_json);
                    Crashlytics.setString("params_json", params_json);
                    // For "/x/img" a one-time copy "/x/img.jpg" is made beside it;
                    // executeCommonEffect still receives the original path. A copy failure is only
                    // logged.
                    if (!input_image.endsWith(".jpg")) {
                        if (!new File(input_image + ".jpg").exists()) {
                            try {
                                FileSaveUtils.copyFile(new File(input_image), new File(input_image + ".jpg"));
                            } catch (IOException e) {
                                AppUtils.logError("NNManager",
                                        "Error copying file " + input_image + " to " + input_image + ".jpg");
                            }
                        }
                    }
                    try {
                        // The watermark argument is empty here. A RuntimeException from native
                        // code is logged and execution falls through to polling, so the outcome is
                        // read from the native task state.
                        executeCommonEffect(i, input_image, thumb_hash, "", nnp.nn3.modelPath != null ? nnp.nn3.modelPath : "", AppConfig.tileSize, effect_folder, effect_json, params_json, quality);
                    } catch (RuntimeException e) {
                        Log.e("NNManager", "Native error! :O", e);
                    }
                    // wait for it to finish
                    while (isWorking(i)) {
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            AppUtils.logDebug("NNManager", "Interrupted task id " + i);
                            interrupted = true;
                        }
                        publishProgress(getProgress(i));
                    }
                    AppUtils.logDebug("NNManager", "Task id " + i + " is not working anymore, canceled " + hasBeenCancelled(i)
                        + " hasError " + hasError(i) + " oom " + outOfMemory);
                    // Get the return value
                    if (hasBeenCancelled(i)) {
                        interrupted = true;
                        AppUtils.logError("NNManager", "Canceled task id " + i);
                        cancel(true);
                        return null;
                    }
                    if (hasError(i)) {
                        String error_message = getErrorMessage(i);
                        AppUtils.logError("NNManager", "CommonTask Error " + getErrorCode(i) + " message: " + error_message + " task id " + i);
                        // This message lowers the stored tile size so the next run uses smaller
                        // tiles; the current task still fails.
                        if (error_message.contains("52 (nnp_convolution_inference)")) {
                            AppUtils.logError("NNManager", "NNPACK memory error");
                            MemoryUtils.reduceTileSize(c, "");
                        }
                        cancel(true);
                        return null;
                    }
                    if (outOfMemory) {
                        AppUtils.logError("NNManager", "Out of memory task id " + i);
                        cancel(true);
                        return null;
                    }
                    return getOutputPath(i);
                }

                // Runs only when the task was not cancelled; startTime was set at the start of
                // runTask, so the elapsed time covers the whole background run.
                protected void onResultReady(String result_image) {
                    super.onPostExecute(result_image);
                    AppUtils.logDebug("NNManager", "Post execute " + result_image);
                    internalEffectCallback.onFinishedFile(i, result_image);
                    long elapsed = System.currentTimeMillis() - startTime;
                    AppUtils.logDebug("NNManager", "Elapsed total time: " + ((double) elapsed / 1000) +"s");
                }

                protected void onProgress(Float... values) {
                    super.onProgressUpdate(values);
                    // Each publishProgress call passes a single value, read here as values[0].
                    internalEffectCallback.onProgress(i, values[0].floatValue());
                }

                // interrupted is an NNManager field shared by all tasks. It takes priority over
                // the error states and is reset only after onCancelled is delivered.
                @Override
                protected void onCancelled() {
                    super.onCancelled();
                    // Logs a task that was both interrupted and reported a native error; the
                    // interrupted branch below still takes precedence.
                    if (interrupted && hasError(i)) {
                        AppUtils.logError("NNManager", "PROBLEM  ----------- INTERRUPTED and ERROR " + getErrorCode(i) + "!!!!!!!!!!!!!!!!!!!!!!");
                    }
                    if (interrupted) {
                        AppUtils.logDebug("NNManager", "INTERRUPT task id " + i);
                        internalEffectCallback.onCancelled(i);
                        interrupted = false;
                    } else if (outOfMemory) {
                        AppUtils.logDebug("NNManager", "OOM ERROR task id " + i);
                        FirebaseCrash.log("NNManager OOM ERROR");
                        Exception e = new Exception("NNManager OOM ERROR tile_size: " + MemoryUtils.getTileSize());
                        FirebaseCrash.report(e);
                        Crashlytics.logException(e);
                        internalEffectCallback.onError(i, 3);
                    } else if (hasError(i)) {
                        AppUtils.logDebug("NNManager", "ERROR " + getErrorCode(i) + " task id " + i);
                        FirebaseCrash.log("NNManager KNOWN ERROR: " + getErrorCode(i));
                        Exception e = new Exception("NNManager KNOWN ERROR: " + getErrorCode(i) + " message: " + getErrorMessage(i));
                        FirebaseCrash.report(e);
                        Crashlytics.logException(e);
                        internalEffectCallback.onError(i, 1);
                    } else {
                        AppUtils.logDebug("NNManager", "Unknown error " + i);
                        FirebaseCrash.log("NNManager UNKNOWN ERROR");
                        Exception e = new Exception("NNManager UNKNOWN ERROR");
                        FirebaseCrash.report(e);
                        Crashlytics.logException(e);
                        internalEffectCallback.onError(i, 2);
                    }
                    long elapsed = System.currentTimeMillis() - startTime;
                    AppUtils.logDebug("NNManager", "Cancelled total time: " + ((double) elapsed / 1000) +"s");
                }

            }.execute();
        }
        return task_id;
    }

    /**
     * Scans the raw text rather than parsing: finds the first quoted key, then returns the text
     * between the next two quotes after the following colon. For {"effid":"e7","lua_ver":"3"} and
     * key lua_ver it returns "3"; a missing key gives "-". json must be non-null.
     */
    private String extractJsonValue(String json, String key) {
        String value;
        int initial_index = json.indexOf("\"" + key + "\"");
        if (initial_index != -1) {
            int colon_index = json.indexOf(":", initial_index);
            int initial_value_index = json.indexOf("\"", colon_index);
            int end_value_index = json.indexOf("\"", initial_value_index + 1);
            value = json.substring(initial_value_index + 1, end_value_index);
            AppUtils.logDebug("NNManager", "key " + key + " value " + value);
        } else {
            value = "-";
        }
        return value;
    }

    /**
     * The marker path, sp_short.dat in the external cache, that unzipAssetToCache checks for
     * sp_short.zip.
     */
    private String getSpShortPath() {
        return getExternalCacheFile("sp_short.zip").getAbsolutePath().replace(".zip", ".dat");
    }

    @Override
    protected void finalize() throws Throwable {
        destroyTorch();
        super.finalize();
    }

    /**
     * Parameter order matches the call in initNativeEngine; a JNI signature change here needs the
     * same change in the native library.
     */
    private native void initializeNative(AssetManager assets, String nativelibdir, String luapath, String watermarkpath, String cdn_server, String cachedir, String nn3lua, String nn3validator, String noise_path, String sp_short_path);

    private native boolean isDetectingFace();

    private native void detectFace();

    public native boolean isFaceDetected();

    private native void clearFacePointsNative();

    private native void initTorch(String nativeLibDir);

    private native void destroyTorch();

    private native void setCachePath(String cache_path);

    private native void setInputImagePath(String input_image, String hash);

    /**
     * executeCommonTask ignores the returned int and tracks the task by the id it passes in.
     */
    private native int executeCommonEffect(int task_id, String input_image, String in_thumb_hash, String watermark_path, String model_path, int tile_size, String effect_folder, String preset_json, String metadata_json, int quality);

    private native int executeNN1(AssetManager assets, String content_image, String style_image, int imageSize, int num_iterations, String model_path, String output_image);

    private native int executeNN2(AssetManager assets, String inputfile, String modelfile, int maxsize, int iterations, final float noise, String noisefile, String outputfile);

    private native int executeNN3(AssetManager assets, String inputfile, String modelfile, int maxsize, int noise_depth, String outputfile);

    private native boolean validateNN3Model(AssetManager assets, String model, String validator);

    public native int getTilesCount(int tile_size);

    /**
     * These per-task queries are what the polling loop in executeCommonTask reads, all keyed by
     * the id given to executeCommonEffect.
     */
    private native boolean isWorking(int task_id);

    private native float getProgress(int task_id);

    private native String getOutputPath(int task_id);

    private native boolean hasError(int task_id);

    private native int getErrorCode(int task_id);

    private native String getErrorMessage(int task_id);

    private native boolean hasBeenCancelled(int task_id);

    /**
     * Not reachable by the plain name cancel inside the anonymous AsyncTask, where cancel resolves
     * to AsyncTask.cancel(boolean).
     */
    public native boolean cancel(int task_id);

    /**
     * Maps a quality label to an index, e.g. "fhd" gives 6; an unknown label is logged and treated
     * like "sd", index 0.
     */
    public int qualityToIndex(String quality) {
        return switch (quality) {
            case "sd" -> 0;
            case "md" -> 1;
            case "hd" -> 2;
            case "ssd" -> 3;
            case "orig" -> 4;
            case "custom" -> 5;
            case "fhd" -> 6;
            case "4k" -> 7;
            default -> {
                AppUtils.logError("NNManager", "Error in quality number: " + quality);
                yield 0;
            }
        };
    }

    public void clearNnCache() {
        // Clears whichever directory getNnDir picks now, which follows AppConfig.useExternalCache
        // at call time.
        ImageUtils.clearDirectory(getNnDir());
        // recreates the emptied directory
        getNnDir();
    }

    /**
     * Uses "<cache>/nn" in internal storage, or in the external cache when
     * AppConfig.useExternalCache is set; mkdirs does nothing if it exists and isDirectory confirms
     * the result. Returns null without a context or when the directory cannot be made.
     */
    public String getNnDir() {
        if (context != null) {
            File nn_dir = new File(context.getCacheDir() + "/nn/");
            if (AppConfig.useExternalCache) {
                nn_dir = new File(context.getExternalCacheDir() + "/nn/");
            }
            nn_dir.mkdirs();
            if (nn_dir.isDirectory()) {
                return nn_dir.getAbsolutePath();
            }
        }
        AppUtils.logError("NNManager", "Error in selecting nn dir");
        return null;
    }

    /**
     * Same scheme as getNnDir, under "model".
     */
    public String getModelDir() {
        if (context != null) {
            File nn_dir = new File(context.getCacheDir() + "/model/");
            if (AppConfig.useExternalCache) {
                nn_dir = new File(context.getExternalCacheDir() + "/model/");
            }
            nn_dir.mkdirs();
            if (nn_dir.isDirectory()) {
                return nn_dir.getAbsolutePath();
            }
        }
        AppUtils.logError("NNManager", "Error in selecting model dir");
        return null;
    }

    /**
     * Deletes every entry in the model directory whose absolute path differs from new_model_path,
     * so the argument must be an absolute path in the same form or the new model is deleted too.
     * Failed deletes, such as non-empty subdirectories, are only logged.
     */
    public void deleteOtherModels(String new_model_path) {
        String models_dir = getModelDir();
        if (models_dir != null) {
            for (File modelfile: new File(models_dir).listFiles()) {
                AppUtils.logDebug("NNManager", "new model " + new_model_path + " == file " + modelfile + " ?");
                if (!modelfile.getAbsolutePath().equals(new_model_path)) {
                    boolean ok = modelfile.delete();
                    AppUtils.logDebug("NNManager", "file deleted " + modelfile + " ok " + ok);
                }
            }
        }
    }

    static {
        // Loaded once, in this order, when the class is initialized. A failure is only logged,
        // after which a native method from an unloaded library throws UnsatisfiedLinkError when
        // called.
        try {
            System.loadLibrary("gnustl_shared");
            System.loadLibrary("luajit");
            System.loadLibrary("openblas");
            System.loadLibrary("jni_wrapper");
            System.loadLibrary("neuralstyle");
        } catch (UnsatisfiedLinkError e) {
            android.util.Log.e("NNManager", "Error in load library!", e);
        }
    }
}
