package com.obvotra.components.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.obvotra.components.files.FileSaveUtils;
import com.obvotra.components.images.ImageUtils;
import com.obvotra.components.network.HttpUtils;
import com.obvotra.components.network.ProgressListener;
import com.obvotra.components.network.TransferListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads of result images. An ImageDownloader guards the worker runnables of one screen
 * (wrapRunnable) so that they stop with it; ImageDownloadTask fetches one image into the cache
 * with progress. cancelAll stops every running task.
 */
public class ImageDownloader {

    private static final String TAG = "ImageDownloader";

    /** Tasks that are running now. */
    private static final Set<ImageDownloadTask> running =
            Collections.synchronizedSet(new HashSet<ImageDownloadTask>());

    private volatile boolean cancelled = false;
    private final Set<Thread> threads = Collections.synchronizedSet(new HashSet<Thread>());

    /**
     * r, skipped once this downloader is cancelled; the thread running it is interrupted by
     * cancel.
     */
    public Runnable wrapRunnable(final Runnable r) {
        return new Runnable() {
            @Override
            public void run() {
                if (cancelled) {
                    return;
                }
                Thread current = Thread.currentThread();
                threads.add(current);
                try {
                    r.run();
                } finally {
                    threads.remove(current);
                }
            }
        };
    }

    /**
     * Stops the runnables of this downloader and any running image download.
     */
    public void cancel() {
        cancelled = true;
        synchronized (threads) {
            for (Thread t : threads) {
                t.interrupt();
            }
        }
        cancelAll();
    }

    /**
     * Same as cancel: the screen is gone.
     */
    public void release() {
        cancel();
    }

    /**
     * Cancels every running ImageDownloadTask.
     */
    public static void cancelAll() {
        ImageDownloadTask[] tasks;
        synchronized (running) {
            tasks = running.toArray(new ImageDownloadTask[0]);
        }
        for (ImageDownloadTask task : tasks) {
            task.cancel(true);
        }
        if (tasks.length > 0) {
            HttpUtils.cancelDownload();
        }
    }

    /**
     * Downloads the image at the given URL into the listener's cache path and name (the app's
     * cache folder and a new "&lt;appName&gt;..." name when the listener gives none), reporting
     * progress 0-100 to the progress listener. When the image is there the listener is told the
     * file and the progress listener's onComplete runs; otherwise retry runs. Both on the UI
     * thread.
     */
    public static class ImageDownloadTask extends AsyncTask<String, Float, File> {

        private final WeakReference<Context> contextRef;
        private final String appName;
        private final ProgressListener progressListener;
        private final DownloadListeners.ImageCallbackListener callbacks;
        private final Runnable retry;

        public ImageDownloadTask(Context context, String appName, ProgressListener progressListener,
                                 DownloadListeners.ImageCallbackListener callbacks, Runnable retry) {
            this.contextRef = new WeakReference<>(context);
            this.appName = appName;
            this.progressListener = progressListener;
            this.callbacks = callbacks;
            this.retry = retry;
        }

        @Override
        protected void onPreExecute() {
            running.add(this);
            if (progressListener != null) {
                progressListener.onProgress(0f, false);
            }
        }

        @Override
        protected File doInBackground(String... urls) {
            Context context = contextRef.get();
            if (context == null || urls == null || urls.length == 0 || urls[0] == null) {
                return null;
            }
            String url = urls[0];

            String path = callbacks != null ? callbacks.getCachePath() : null;
            if (path == null || path.equals("")) {
                path = ImageUtils.getCacheFolder(context);
            }
            String filename = callbacks != null ? callbacks.getCacheFilename() : null;
            if (filename == null || filename.equals("")) {
                String ext = url.toLowerCase().contains(".png") ? "png" : "jpg";
                filename = FileSaveUtils.getFileName(context, path,
                        appName != null && !appName.equals("") ? appName : "image", ext);
            }
            if (callbacks != null) {
                callbacks.setImageUrl(url);
                callbacks.setCachePath(path);
                callbacks.setCacheFilename(filename);
            }

            final long total = HttpUtils.getContentLength(url);
            File file = new File(path, filename);
            AppUtils.logDebug(TAG, "downloading " + url + " to " + file + " length " + total);

            HttpUtils.DownloadResult result = HttpUtils.downloadFile(context, url, file.getAbsolutePath(),
                    new TransferListener() {
                        @Override
                        public void onStart(long bytes_total) {
                            if (total > 0) {
                                publishProgress(100f * bytes_total / total);
                            }
                        }

                        @Override
                        public void onFinish(long bytes_downloaded) {
                        }
                    });

            if (result != HttpUtils.DownloadResult.SUCCESSFUL || isCancelled()
                    || !ImageUtils.isImageValid(file.getAbsolutePath())) {
                AppUtils.logError(TAG, "download of " + url + " failed: " + result);
                return null;
            }
            return file;
        }

        @Override
        protected void onProgressUpdate(Float... values) {
            if (progressListener != null && values.length > 0) {
                progressListener.onProgress(values[0], false);
            }
        }

        @Override
        protected void onPostExecute(File file) {
            running.remove(this);
            if (file != null) {
                if (callbacks != null) {
                    callbacks.setSavedTemp(true);
                    callbacks.setImageFile(file);
                }
                if (progressListener != null) {
                    progressListener.onProgress(100f, false);
                    progressListener.onComplete();
                }
            } else if (retry != null) {
                retry.run();
            }
        }

        @Override
        protected void onCancelled(File file) {
            running.remove(this);
        }
    }
}
