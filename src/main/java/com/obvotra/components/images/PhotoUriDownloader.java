package com.obvotra.components.images;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.obvotra.components.utils.ActivityHelpers;
import com.obvotra.components.utils.AppUtils;

/**
 * Copies a photo given as a Uri (content:, file: or http(s), e.g. one shared into the app) to a
 * new file in the temporary image folder, whose path is filePath from construction on. The
 * listener is told filePath when the copy holds a valid image, else null (and onFailed runs).
 */
public class PhotoUriDownloader {

    /** Where the photo is copied to. */
    public final String filePath;

    private final Context context;
    private final Uri uri;
    private final ActivityHelpers.DownloadListener listener;
    private final Runnable onFailed;

    /**
     * Copies the photo on the calling thread.
     */
    public PhotoUriDownloader(Context context, Uri uri, ActivityHelpers.DownloadListener listener, Runnable onFailed) {
        this(context, uri, listener, onFailed, false);
    }

    /**
     * Copies the photo, in the background when async (the listener then runs on the UI thread).
     */
    public PhotoUriDownloader(Context context, Uri uri, ActivityHelpers.DownloadListener listener,
                              Runnable onFailed, boolean async) {
        this.context = context;
        this.uri = uri;
        this.listener = listener;
        this.onFailed = onFailed;
        ImageUtils.init(context);
        this.filePath = ImageUtils.getTempImagePath(context);

        if (async) {
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    return copy();
                }

                @Override
                protected void onPostExecute(Boolean ok) {
                    report(ok);
                }
            }.execute();
        } else {
            report(copy());
        }
    }

    private boolean copy() {
        if (uri == null) {
            return false;
        }
        boolean ok = ImageUtils.downloadToFile(context, uri.toString(), filePath);
        AppUtils.logDebug("PhotoUriDownloader", "copied " + uri + " to " + filePath + " ok " + ok);
        return ok;
    }

    private void report(boolean ok) {
        if (listener != null) {
            listener.onDownloaded(ok ? filePath : null);
        }
        if (!ok && onFailed != null) {
            onFailed.run();
        }
    }
}
