package com.obvotra.components.network;

/**
 * Listener to give feedback on progress
 */
public interface ProgressListener {

    /**
     * Called on progress
     * @param percentage the current progress
     * @param done indicate if the process is done
     */
    public void onProgress(float percentage, boolean done);

    /**
     * Called on complete
     */
    public void onComplete();
}
