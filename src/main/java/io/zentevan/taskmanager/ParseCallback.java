package io.zentevan.taskmanager;

/**
 * Callback for parsing offline effects
 */
public interface ParseCallback {

    /**
     * Post parsing handler
     *
     * @param effect offlineeffect
     */
    void onParsed(OfflineEffect effect);
}
