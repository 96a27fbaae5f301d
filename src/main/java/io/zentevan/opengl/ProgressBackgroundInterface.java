package io.zentevan.opengl;

/**
 * Callbacks of a screen that follows a ProgressBackgroundThread. The thread replays its current
 * Status to the attached screen through these methods (see ProgressBackgroundThread.checkStatus).
 */
public interface ProgressBackgroundInterface {

    /**
     * State of the background process, shared by the thread and the screen that follows it.
     */
    enum Status {NULL, ERROR, INITIALIZED, UPLOADING, PROCESSING, READY, FINISH, CANCEL}

    /**
     * The process failed.
     *
     * @param error   error code
     * @param message error message, may be null
     */
    void onError(int error, String message);

    /**
     * No process runs yet; the screen may create one.
     *
     * @param retry true when a failed process is created again
     */
    void onCreateProcess(boolean retry);

    /**
     * The process was created and started.
     */
    void onStartProcess();

    /**
     * One input was uploaded.
     *
     * @param url   address of the uploaded input
     * @param index index or progress of the upload
     */
    void onUploaded(String url, int index);

    /**
     * Progress of the process.
     *
     * @param upload   false while uploading, true while the server processes
     * @param progress progress in percent
     */
    void onProgress(boolean upload, int progress);

    /**
     * The process finished.
     *
     * @param url  address of the result
     * @param text root address or text that goes with the result
     */
    void onDone(String url, String text);

    /**
     * The process was cancelled or is gone.
     */
    void onCancel();
}
