/*
 * Runs one background job, such as a video upload and server processing, and reports its state to
 * an attached activity that implements ProgressBackgroundInterface. A static instance marks the
 * current job, and setInstance kills whichever job was current. The static status, progress,
 * videoPath and rootUrl are set by subclasses. checkStatus turns status into a callback, so a
 * re-attached activity can catch up. run executes the task and then onWorkDone. cancel stops the
 * job locally; during PROCESSING it also asks the server to cancel on a separate thread.
 */
package com.obvotra.components.activities;

import android.app.Activity;
import android.content.Context;

import com.obvotra.components.network.CachedDownloader;
import com.obvotra.components.network.HttpResponse;
import com.obvotra.components.network.HttpUtils;
import com.obvotra.components.network.NameValuePair;
import com.obvotra.components.utils.AppUtils;

import io.zentevan.opengl.ProgressBackgroundInterface;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * A thread that will process something in background
 * It will hold the reference to an activity that implements ProgressBackgroundInterface
 */
public abstract class ProgressBackgroundThread extends Thread{

    /**
     * Only one job is current at a time; getInstance may return null.
     */
    private static ProgressBackgroundThread instance;

    /**
     * Static, so it is shared by every instance; kill resets it to NULL.
     */
    public static ProgressBackgroundInterface.Status status = ProgressBackgroundInterface.Status.NULL;

    protected String videoPath;


    /**
     * Passed to onProgress for both UPLOADING and PROCESSING.
     */
    protected int progress;

    private Runnable task;
    private Activity activity;
    /**
     * Keeps the application context from the last non-null activity; detaching does not clear it.
     */
    private Context context;

    /**
     * Base of the cancel endpoint in postCancel, and passed to onDone.
     */
    protected String rootUrl;

    /**
     * task is the work that run does before onWorkDone.
     */
    protected ProgressBackgroundThread(Runnable task) {
        this.task = task;
    }

    public static void setInstance(ProgressBackgroundThread instance) {
        // Passing the current instance again still kills it before storing it.
        if (ProgressBackgroundThread.instance != null){
            ProgressBackgroundThread.instance.kill();
        }
        ProgressBackgroundThread.instance = instance;
    }

    public static ProgressBackgroundThread getInstance() {
        if (instance == null) {
            AppUtils.logError("ProgressBackgroundThread","getInstance is null");
        }
        return instance;
    }


    /**
     * Interrupting only stops the task if the task checks for interruption or is blocked in an
     * interruptible call.
     */
    public void kill() {
        AppUtils.logDebug("ProgressBackgroundThread","Kill");
        status = ProgressBackgroundInterface.Status.NULL;
        attachActivity(null);
        if (isAlive())
            interrupt();
    }

    private boolean isActivityCompatible(Activity activity) {
        // null counts as compatible, so detaching always succeeds.
        return activity == null || activity instanceof  ProgressBackgroundInterface;
    }

    /**
     * On an incompatible activity it returns false and leaves the earlier activity attached.
     */
    public boolean attachActivity(Activity activity) {
        boolean result = isActivityCompatible(activity);
        if (result) {
            this.activity = activity;
            if (activity != null)
                this.context = activity.getApplicationContext();
            AppUtils.logDebug("ProgressBackgroundThread", "PBT Activity: "+this.activity);
        }
        return result;
    }

    public Activity getActivity() {
        return this.activity;
    }

    public ProgressBackgroundInterface getActivityCallback() {
        // The cast holds because attachActivity only stores null or a ProgressBackgroundInterface.
        return getActivity() != null ? (ProgressBackgroundInterface) getActivity() : null;
    }

    @Override
    public void run() {
        AppUtils.logDebug("ProgressBackgroundThread", "START THREAD");
        // If the task throws, onWorkDone is never called.
        task.run();
        AppUtils.logDebug("ProgressBackgroundThread","root_url: "+rootUrl);
        onWorkDone();
    }

    /**
     * Status CANCEL has no case, so no callback fires for it; ERROR is reported as code -1 with no
     * message.
     */
    public void checkStatus(){
        AppUtils.logDebug("ProgressBackgroundThread","checkStatus: "+ ProgressBackgroundThread.status);
        if (getActivityCallback() != null)
            switch(ProgressBackgroundThread.status) {
                case NULL:
                    getActivityCallback().onCreateProcess(false);
                    break;
                case ERROR:
                    getActivityCallback().onError(-1, null);
                    break;
                case INITIALIZED:
                    getActivityCallback().onStartProcess();
                    break;
                case UPLOADING:
                    getActivityCallback().onProgress(false, progress);
                    break;
                case PROCESSING:
                    getActivityCallback().onProgress(true, progress);
                    break;
                case READY:
                    getActivityCallback().onDone(videoPath, rootUrl);
                    break;
                case FINISH:
                    getActivityCallback().onCancel();
                    break;
            }
    }

    //is called when the task is done
    public abstract void onWorkDone();

    public void cancel() {
        if (ProgressBackgroundThread.status == ProgressBackgroundInterface.Status.UPLOADING)
        {
            AppUtils.logDebug("ProgressBackgroundThread", "Cancel Upload");
            status = ProgressBackgroundInterface.Status.CANCEL;
        }

        if (ProgressBackgroundThread.status == ProgressBackgroundInterface.Status.PROCESSING)
        {
            AppUtils.logDebug("ProgressBackgroundThread", "Cancel Progress");

            status = ProgressBackgroundInterface.Status.CANCEL;
            // The subclass derives the server-side prefix; if it returns null, only the local
            // cancel below happens.
            final String prefix = extractPrefix(videoPath);

            if (prefix != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // postCancel as written here always returns true, so the status file
                            // is always checked next.
                            boolean canceled = postCancel(prefix);
                            if (canceled) {
                                // Example: videoPath ".../abc.mp4" gives ext ".mp4" and statusUrl
                                // ".../abc.status"; replace changes every ".mp4" in the path.
                                String ext = videoPath.substring(videoPath.lastIndexOf("."));
                                AppUtils.logDebug("ProgressBackgroundThread", "ext: " + ext);

                                String statusUrl = videoPath.replace(ext, ".status");
                                String statusStr = new CachedDownloader().download(statusUrl, null);

                                AppUtils.logDebug("ProgressBackgroundThread", "status: " + statusStr);
                                if (statusStr.contains("cancelled")) {
                                    AppUtils.logDebug("ProgressBackgroundThread", "cancelled: ok");

                                    // The outer cancel has normally already run kill by now, so
                                    // the activity is usually detached here. kill runs a second
                                    // time only while no newer job has replaced this instance.
                                    if (getActivityCallback() != null)
                                        getActivityCallback().onCancel();
                                    if (instance == ProgressBackgroundThread.this)
                                        kill();
                                } else {
                                    AppUtils.logError("ProgressBackgroundThread", "Not cancelled");
                                }
                            }
                            else{
                                AppUtils.logError("ProgressBackgroundThread", "Not cancelled");
                            }
                        }
                        catch (UnsupportedEncodingException e){
                            AppUtils.printStackTrace(e);
                        }
                    }
                }).start();
            }
        }

        // Every path ends here: the activity is told and the job is killed, which resets the
        // shared status to NULL, so a later checkStatus reports NULL.
        status = ProgressBackgroundInterface.Status.CANCEL;
        if (getActivityCallback() != null)
            getActivityCallback().onCancel();
        kill();
    }

    public boolean postCancel(String prefix) throws UnsupportedEncodingException {
        // Sends a single form field, prefix, to rootUrl plus the fixed path.
        String url = rootUrl + "/main/cancel_supervideo";

        List<NameValuePair> mlNameValuePairs = new ArrayList<>(1);
        mlNameValuePairs.add(new NameValuePair("prefix", prefix));

        AppUtils.logDebug("ProgressBackgroundThread", "Posting cancel to " + url + " prefix " + prefix);

        HttpResponse response = HttpUtils.post(url, mlNameValuePairs);

        String responseStr = response.getBody();

        AppUtils.logDebug("ProgressBackgroundThread", "responseStr: " + responseStr);

        //the response is only logged; the cancel is always reported as sent
        return true;
    }

    //extracts the video prefix that is sent to the server to cancel the video
    protected abstract String extractPrefix(String videoURL);
}
