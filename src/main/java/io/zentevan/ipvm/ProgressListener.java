package io.zentevan.ipvm;

import android.graphics.Bitmap;

/**
 * Progress listener interface, contains callback methods for showing progress
 */
public interface ProgressListener {

    /**
     * Report a progress
     */
    void reportProgress(float progress);

    /**
     * Report a progress
     *
     * @param progress the progress
     */
    void reportDouble(double progress);

    /**
     * Report a progress
     *
     * @param code the progress
     */
    void reportCode(int code);

    /**
     * Report a progress
     *
     * @param path the progress
     */
    void reportPath(String path);

    /**
     * Report a progress
     *
     * @param b the progress
     */
    void reportFlag(boolean b);

    /**
     * Report a progress
     *
     * @param bitmap the progress
     */
    void reportBitmap(Bitmap bitmap);
    /**
     * Report a progress
     *
     * @param tid the progress
     * @param progress the progress
     */
    void reportTask(long tid, long progress);
    /**
     * Unlike the report methods above, this and onCancel2 take no arguments, so an implementation
     * cannot tell from the call alone which task started or was cancelled.
     */
    void onStart2();

    /**
     * on complete task
     */
    void onComplete();

    /**
     * on job cancel
     */
    void onCancel2();

}
