package com.obvotra.components.utils;

import java.io.File;

/**
 * Callbacks of ImageDownloader.ImageDownloadTask.
 */
public class DownloadListeners {

    /**
     * An activity that tells whether it is between onStart and onStop.
     */
    public interface ResumableActivity {
        boolean isStarted();
    }

    /**
     * Receives where a downloaded image is kept. getCachePath and getCacheFilename may return
     * null to let the downloader choose.
     */
    public interface ImageCallbackListener {

        void setImageUrl(String imageUrl);

        void setCachePath(String cachePath);

        void setCacheFilename(String cacheFilename);

        String getImageUrl();

        String getCachePath();

        /**
         * Name of the file to download into, or null for a name made from the URL.
         */
        default String getCacheFilename() {
            return null;
        }

        void setSavedTemp(boolean savedTemp);

        void setImageFile(File file);
    }
}
