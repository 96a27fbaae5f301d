/*
 * Downloads the files behind two maps of resource URLs, image resources and ordinary resources,
 * into one effect folder, and maps a resource name back to its local path. downloadMissing does
 * the work. It skips values that are not http or https URLs, and files that already exist with
 * nonzero size. It then sums the remaining sizes and returns MOBILE_DATA_ALERT when off Wi-Fi
 * without permission to use mobile data. Otherwise it downloads one file at a time and stops at
 * the first failure or cancellation. A local name is the part of the URL after the last slash, so
 * resolvePath, isDownloaded and the downloader all agree on where a file lives. When this object
 * is the TransferListener, the byte fields turn per-file counts into one running total for the
 * ProgressListener.
 */
package io.zentevan.taskmanager;

import android.content.Context;
import android.support.annotation.CheckResult;
import android.support.annotation.WorkerThread;

import com.obvotra.components.images.ImageUtils;
import com.obvotra.components.network.HttpUtils;
import com.obvotra.components.network.InternetUtils;
import com.obvotra.components.network.TransferListener;
import com.obvotra.components.utils.AppUtils;

import io.zentevan.ipvm.ProgressListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Resource downloader task
 */
public class ResourceDownloadTask implements TransferListener {

    /**
     * bytesBase sums the bytes of files whose count has restarted, and lastBytes holds the latest
     * per-file count. totalBytes is the planned total, set through onFinish before any transfer
     * starts.
     */
    private long bytesBase;
    private long lastBytes;
    private long totalBytes;

    /**
     * Values are resource URLs; keys are the names that resolvePath looks up.
     */
    private final Map<String, String> resources, imageResources;
    private final File effectFolder;

    private ProgressListener progressListener;
    private Context appContext;

    /**
     * MOBILE_DATA_ALERT means nothing was downloaded, because only mobile data was available and
     * the caller did not allow it.
     */
    public enum TaskResult {SUCCESSFULL, FAIL, CANCEL, MOBILE_DATA_ALERT}

    ;

    /**
     * Create resources download task.
     *
     * @param context          application context
     * @param effect_folder    active effect folder
     * @param resources        effect resources
     * @param image_resources  multi-image resources for template
     */
    public ResourceDownloadTask(Context context, File effect_folder,
                                Map<String, String> resources,
                                Map<String, String> image_resources) {
        this.appContext = context;
        this.effectFolder = effect_folder;
        this.resources = resources;
        this.imageResources = image_resources;
        this.progressListener = null;
        HttpUtils.prepareDownload();
    }

    /**
     * Create resources download task.
     *
     * @param context          application context
     * @param effect_folder    active effect folder
     * @param resources        effect resources
     * @param image_resources  multi-image resources for template
     */
    public ResourceDownloadTask(Context context, File effect_folder,
                                Map<String, String> resources,
                                Map<String, String> image_resources,
                                ProgressListener progressListener) {
        this.appContext = context;
        this.effectFolder = effect_folder;
        this.resources = resources;
        this.imageResources = image_resources;
        this.progressListener = progressListener;
        HttpUtils.prepareDownload();
    }


    /**
     * Stop and clean up
     */
    public void release() {
        // EffectTask.cancel calls this to stop the transfer in progress through
        // HttpUtils.cancelDownload.
        HttpUtils.cancelDownload();
    }

    /**
     * Resolve resource name to path
     *
     * @param resource_name resource name
     * @return resource path
     */
    public String resolvePath(String resource_name) {
        AppUtils.logDebug("DownloadTask", "Looking for " + resource_name);
        // Ordinary resources are searched before image resources, so a name present in both maps
        // resolves through resources. Entries with null values are skipped.
        for (Map.Entry<String, String> res_pair : resources.entrySet()) {
            String k = res_pair.getKey();
            String v = res_pair.getValue();
            AppUtils.logDebug("DownloadTask", "res K " + k + " v " + v);
            if (v != null) {
                if (k != null && k.equals(resource_name)) {
                    AppUtils.logDebug("DownloadTask", "found res " + effectFolder + v.substring(v.lastIndexOf('/')));
                    // The substring keeps its leading slash. For example, value x/y/b.png with
                    // folder /data/fx gives /data/fx/b.png, the same file that toLocalFile picks.
                    return effectFolder + v.substring(v.lastIndexOf('/'));
                }
            }
        }
        if (imageResources != null) {
            for (Map.Entry<String, String> res_pair : imageResources.entrySet()) {
                String k = res_pair.getKey();
                String v = res_pair.getValue();
                AppUtils.logDebug("DownloadTask", "im res K " + k + " v " + v);
                if (v != null) {
                    if (k != null && k.equals(resource_name)) {
                        AppUtils.logDebug("DownloadTask", "found imres " + effectFolder + v.substring(v.lastIndexOf('/')));
                        return effectFolder + v.substring(v.lastIndexOf('/'));
                    }
                }
            }
        }

        AppUtils.logError("DownloadTask", "Nothing found for " + resource_name);
        // Returns null when neither map holds the name with a non-null value.
        return null;
    }

    /**
     * Download all resources. To be run in a worker thread.
     *
     * @return success status of the task
     */
    public TaskResult downloadAllResources() {
        TaskResult error_code;
        // Image resources go first, and a null map counts as success. Ordinary resources download
        // only if that step neither failed nor was cancelled. Both steps allow mobile data and
        // pass no listener, so the result is SUCCESSFULL, FAIL or CANCEL and no progress is
        // reported.
        error_code = imageResources == null ? TaskResult.SUCCESSFULL : downloadMissing(appContext, effectFolder, imageResources, true, null);
        if (error_code == TaskResult.FAIL || error_code == TaskResult.CANCEL) {
            AppUtils.logError("DownloadTask", "failed to download resources " + imageResources);
        } else {
            error_code = downloadMissing(appContext, effectFolder, resources, true, null);
            if (error_code == TaskResult.FAIL || error_code == TaskResult.CANCEL) {
                AppUtils.logError("DownloadTask", "failed to download resources " + resources);
            }
        }
        return error_code;
    }

    public TaskResult downloadResources(Map<String, String> res, boolean consumeMobileData) {
        TaskResult error_code;
        // Unlike downloadAllResources, this honours the caller's mobile data choice and passes
        // this task as listener. onFinish therefore sets totalBytes, and onStart reports progress.
        error_code = downloadMissing(appContext, effectFolder, res, consumeMobileData, this);
        return error_code;
    }

    /**
     * A null map, or a null effect folder, counts as downloaded. Each non-null value's last path
     * segment must exist in the folder with nonzero size. Unlike findMissing, values are not
     * filtered to http or https URLs, and the folder is created as a side effect.
     */
    public boolean isDownloaded(Map<String, String> resources) {
        if (resources != null) {
            for (String res : resources.values()) {
                if (res != null && effectFolder != null) {
                    String res_file = res.substring(res.lastIndexOf('/') + 1);
                    AppUtils.logDebug("alreadyDownloaded", "res_file " + effectFolder.getAbsolutePath() + "/" + res_file);
                    effectFolder.mkdirs();
                    File resFile = new File(effectFolder, res_file);
                    if (!resFile.exists() || resFile.length() == 0) {
                        AppUtils.logDebug("alreadyDownloaded", "isDownload false");
                        return false;
                    }
                }
            }
        }
        AppUtils.logDebug("alreadyDownloaded", "isDownload true");
        return true;
    }

    /**
     * Download the task. To be run in a worker thread.
     *
     * @return success status of the task
     */
    @CheckResult
    public TaskResult download() {
        // EffectTask.startPreview uses this entry point.
        return downloadAllResources();
    }

    /**
     * Download a map of resources
     *
     * @param context           context
     * @param effect_folder     download folder
     * @param resources         map of resources
     * @param consumeMobileData flag to download with mobile data
     * @param callback          callback for task progress
     * @return result of the download
     */
    @CheckResult
    @WorkerThread
    private static TaskResult downloadMissing(Context context, File effect_folder,
                                              Map<String, String> resources,
                                              boolean consumeMobileData,
                                              TransferListener callback) {
        // Any null input returns FAIL before the network is touched.
        if (resources == null) {
            AppUtils.logDebug("DownloadTask", "Resources null here!!");
            return TaskResult.FAIL;
        }
        if (effect_folder == null) {
            AppUtils.logDebug("DownloadTask", "effect folder null here!!");
            return TaskResult.FAIL;
        }
        if (context == null) {
            AppUtils.logDebug("DownloadTask", "context null here!!");
            return TaskResult.FAIL;
        }

        List<String> missing_res = findMissing(resources, effect_folder);
        AppUtils.logCrashlytics("Missing resources: " + Arrays.toString(missing_res.toArray()));

        long totalsize = 0;
        for (String res : missing_res) {
            AppUtils.logDebug("DownloadTask", "size of " + res);
            // Network availability is checked for each resource while sizing. Losing it ends the
            // call with FAIL before any file is downloaded.
            if (InternetUtils.isNetworkAvailable(context)) {
                // Sizes are summed: for example, 120000 and 80000 bytes give 200000, which
                // onFinish stores as totalBytes.
                totalsize += HttpUtils.getContentLength(res);
            } else {
                AppUtils.logError("DownloadTask", "No internet to get content length");
                return TaskResult.FAIL;
            }
        }
        if (callback != null) {
            callback.onFinish(totalsize);
        }
        AppUtils.logDebug("DownloadTask", "wifi " + InternetUtils.isWifiConnected(context) + " consume mobile data " + consumeMobileData);
        // The mobile data check comes after sizing. When this task is the listener, totalBytes
        // therefore already holds the size when MOBILE_DATA_ALERT is returned. On Wi-Fi the flag
        // is ignored.
        if (!InternetUtils.isWifiConnected(context) && !consumeMobileData) {
            AppUtils.logDebug("DownloadTask", "Mobile data permission to download: " + totalsize);
            return TaskResult.MOBILE_DATA_ALERT;
        }
        for (String res : missing_res) {
            File res_file = toLocalFile(effect_folder, res);
            HttpUtils.DownloadResult code;
            AppUtils.logCrashlytics("Downloading " + res + " to " + res_file.getAbsolutePath());
            try {
                if (InternetUtils.isNetworkAvailable(context)) {
                    code = HttpUtils.downloadFile(context, res, res_file.getAbsolutePath(), callback);
                    // A .png or .jpg that downloads but fails ImageUtils.isImageValid is deleted
                    // and counted as a failure, so findMissing will list it again on the next
                    // call.
                    if (code == HttpUtils.DownloadResult.SUCCESSFUL &&  !isValidImage(res_file.getAbsolutePath())) {
                        res_file.delete();
                        code = HttpUtils.DownloadResult.FAIL;
                    }
                    AppUtils.logDebug("DownloadTask", "download of " + res_file.getAbsolutePath() + " -> " + (code == HttpUtils.DownloadResult.SUCCESSFUL));
                    AppUtils.logDebug("DownloadTask", res_file.getAbsolutePath() + " size " + res_file.length() + " exist " + res_file.exists());
                } else {
                    code = HttpUtils.DownloadResult.FAIL;
                }
            } catch (Exception e) {
                AppUtils.printStackTrace(e);
                code = HttpUtils.DownloadResult.FAIL;
            }
            AppUtils.logCrashlytics("Download of " + res + " code " + code + " size " + res_file.length());
            // The first failed or cancelled file ends the loop, and an unknown result is treated
            // as failure. Files already downloaded stay and are skipped on a later call.
            if (code == HttpUtils.DownloadResult.FAIL) {
                AppUtils.logCrashlytics("Fail downloading " + res);
                AppUtils.logError("DownloadTask", "Fail downloading " + res);
                return TaskResult.FAIL;
            } else if (code == HttpUtils.DownloadResult.CANCEL) {
                AppUtils.logCrashlytics("Cancel downloading " + res);
                AppUtils.logError("DownloadTask", "Cancel downloading " + res);
                return TaskResult.CANCEL;
            } else if (code == HttpUtils.DownloadResult.SUCCESSFUL) {
                continue;
            } else {
                AppUtils.logCrashlytics("Fail but not fail: unknown download state" + res);
                return TaskResult.FAIL;
            }
        }
        AppUtils.logCrashlytics("Download successfully");
        return TaskResult.SUCCESSFULL;
    }

    private static boolean isValidImage(String res_file) {

        // Only names ending in .png or .jpg are checked; every other file passes.
        if (res_file.endsWith(".png") || res_file.endsWith(".jpg")) {
            return ImageUtils.isImageValid(res_file);
        }

        return true;
    }

    /**
     * Get local file for resource URL
     *
     * @param effect_folder download folder
     * @param res           resource URL
     * @return local file
     */
    private static File toLocalFile(File effect_folder, String res) {
        // For example, x/y/b.png becomes b.png inside the folder, and the folder is created if
        // missing.
        final String res_file = res.substring(res.lastIndexOf('/') + 1);
        AppUtils.logDebug("DownloadTask", "folder " + effect_folder.getAbsolutePath());
        effect_folder.mkdirs();
        return new File(effect_folder, res_file);
    }

    /**
     * Filter out already downloaded resources
     *
     * @param resources    map of resources
     * @param effectFolder download folder
     * @return list of resources that need to be downloaded
     */
    private static List<String> findMissing(Map<String, String> resources, File effectFolder) {
        List<String> missing_res = new ArrayList<>();
        for (String res : resources.values()) {
            // Only http and https values count. A file already present with nonzero size is
            // skipped, so a zero-length leftover is fetched again.
            if (res != null && (res.startsWith("http://") || res.startsWith("https://"))) {
                File res_file = toLocalFile(effectFolder, res);
                if (res_file.exists() && res_file.length() != 0) {
                    AppUtils.logDebug("DownloadTask", "file " + res_file.getAbsolutePath() + " already exist");
                } else {
                    missing_res.add(res);
                }
            }
        }
        return missing_res;
    }

    @Override
    public void onStart(long acum_bytes) {
        if (progressListener != null) {
            // byte count restarted with a new file: carry over the previous file's bytes
            if (lastBytes > acum_bytes) {
                // For example, one file reports 100 then 300, and the next restarts at 50. Since
                // 300 > 50, bytesBase becomes 300 and the report is 350 of totalBytes.
                bytesBase += lastBytes;
            }
            lastBytes = acum_bytes;
            acum_bytes += bytesBase;
            progressListener.reportTask(acum_bytes, totalBytes);
        }
    }

    @Override
    public void onFinish(long total_bytes) {
        // downloadMissing calls this with the summed size before any transfer starts.
        totalBytes = total_bytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }
}
