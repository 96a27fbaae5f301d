package com.obvotra.components.utils;

import java.io.File;

/**
 * Listener types shared by the activities, their fragments and adapters.
 */
public class ActivityHelpers {

    /**
     * Implemented by the drawer activity: the favourites changed, so the drawer's counts are
     * refreshed.
     */
    public interface OnAddFavoritesListener {
        void refreshDrawerAdapter();
    }

    /**
     * Implemented by a screen with pull-to-refresh; a scrolling child turns it off while it
     * scrolls.
     */
    public interface SwipeEnableListener {
        void setRefreshEnabled(boolean enable);
    }

    /**
     * Told the local path of a downloaded photo, or null when the download failed.
     */
    public interface DownloadListener {
        void onDownloaded(String photo_local_url);
    }

    /**
     * DownloadListeners.ImageCallbackListener for callers that only need the saved file
     * (onImageSaved) and name the cache file themselves (getCacheFilename).
     */
    public interface ImageCallbackListener extends DownloadListeners.ImageCallbackListener {

        void onImageSaved(File image_file);

        @Override
        String getCacheFilename();

        @Override
        default String getImageUrl() {
            return null;
        }

        @Override
        default void setImageFile(File file) {
            onImageSaved(file);
        }
    }
}
