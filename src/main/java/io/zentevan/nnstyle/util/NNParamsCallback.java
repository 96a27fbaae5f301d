package io.zentevan.nnstyle.util;

/**
 * Callback interface for asynchronous json parsing yielding NNParams
 */

public interface NNParamsCallback {

    /**
     * Called on the UI thread, and only with non-null params.
     */
    void onParamsLoaded(NNParams params);

}
