/*
 * Reports effect views to the Google App Indexing API, tying each viewed effect to an in-app URI
 * and a web URL. Two values are shared statically: one lazily built GoogleApiClient and the id of
 * the last view whose start was confirmed. recordView first closes any open view, then connects
 * and starts a new one. recordViewEnd ends that view and disconnects the client. Per-package
 * tables decide which apps take part and which URIs and URLs they register.
 */
package com.obvotra.components.utils;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

/** Class to Index an app */
public class AppIndexingUtils {

    /**
     * Built once and then reused. It is made from the application context, so the cached client
     * does not keep an activity alive.
     */
    private static GoogleApiClient apiClient;
    /**
     * Id of the view whose start was confirmed; 0 means no view is open, and recordView ends a
     * previous view only when this is non-zero.
     */
    private static int lastViewedEffid = 0;

    public static GoogleApiClient getApiClient(Context context) {
        // Returns null for a null context, an unsupported package, or an SDK level of 8 or lower;
        // otherwise returns the cached client, creating it on first use.
        if((context != null) && isSupportedPackage(context.getPackageName()) && (AppConfig.sdkVersion > 8)) {
            if(apiClient == null) {
                apiClient = new GoogleApiClient.Builder(context.getApplicationContext()).addApi(AppIndex.APP_INDEX_API).build();
            }
            return apiClient;
        }
        return null;
    }//getApiClient

    /** Records view of effect on google app indexing
     * @param activity of where user is currently
     * @param effid of what is being viewed
     * @param title which is being viewed
     */
    public static void recordView(Activity activity, final int effid, String title) {
        // Builds the client only when none exists yet. If the result is null, the method does
        // nothing beyond ending a prior view.
        if(apiClient == null) {
            apiClient = getApiClient(activity);
        }

        // A previously confirmed view is ended, and the client disconnected, before the new view
        // starts.
        if(lastViewedEffid != 0) {
            recordViewEnd(activity);
        }

        // effid 0 means there is nothing to index, matching the 0 sentinel used in
        // lastViewedEffid.
        if(effid != 0 && apiClient != null && activity != null) {

            // Connects on every call, because recordViewEnd disconnects the shared client.
            apiClient.connect();


            String TITLE = title;
            String api_url = buildAppUri(activity.getPackageName(), effid);
            AppUtils.logDebug("AppIndexing", "api url " + api_url);
            Uri APP_URI = Uri.parse(api_url);

            String web_url = buildWebUrl(activity.getPackageName(), effid);
            AppUtils.logDebug("AppIndexing", "web url " + web_url);
            Uri WEB_URL = Uri.parse(web_url);

            AppUtils.logDebug("AppIndexing", "App indexing effid " + effid + " title " + TITLE + " url " + web_url);

            // The view is reported with the title and both URIs; the outcome arrives later through
            // the callback.
            PendingResult<Status> result = AppIndex.AppIndexApi.view(apiClient, activity, APP_URI, TITLE, WEB_URL, null);
            result.setResultCallback(new ResultCallback() {
                @Override
                public void onResult(Result result) {
                    handleStatus((Status) result);
                }

                public void handleStatus(Status status) {
                    if (status.isSuccess()) {
                        AppUtils.logDebug("AppIndexing", "Recorded effid " + effid + " successfully.");
                        // lastViewedEffid is set only when success is reported, so a view that
                        // fails to start is not ended by a later call.
                        lastViewedEffid = effid;
                    } else {
                        AppUtils.logError("AppIndexing", "There was an error recording the effid " + effid + ". " + status.toString());
                    }
                }
            });
        }

    }//recordView

    /** Record end view
     * @param activity  of where user is currently
     */
    public static void recordViewEnd(Activity activity) {
        // Does nothing unless a view is open and the package is supported; it uses the shared
        // apiClient as it is and never creates one.
        if((activity != null) && isSupportedPackage(activity.getPackageName())  && lastViewedEffid != 0) {

            String api_url = buildAppUri(activity.getPackageName(), lastViewedEffid);
            AppUtils.logDebug("AppIndexing", "api url " + api_url);
            Uri APP_URI = Uri.parse(api_url);

            PendingResult<Status> result = AppIndex.AppIndexApi.viewEnd(apiClient, activity, APP_URI);
            result.setResultCallback(new ResultCallback() {
                @Override
                public void onResult(Result result) {
                    handleStatus((Status) result);
                }

                public void handleStatus(Status status) {
                    if (status.isSuccess()) {
                        AppUtils.logDebug("AppIndexing", "Recorded end view effid " + lastViewedEffid + " successfully.");
                        lastViewedEffid = 0;
                    } else {
                        AppUtils.logError("AppIndexing", "There was an error recording the effid " + lastViewedEffid + ". " + status.toString());
                    }
                }
            });

            // The disconnect is issued right after viewEnd, without waiting for its result.
            apiClient.disconnect();
            AppUtils.logDebug("AppIndexing", "Disconnected");
            // Cleared at once rather than only in the callback, so the next recordView starts with
            // no open view even if viewEnd fails.
            lastViewedEffid = 0;
        }
    }//recordViewEnd

    /** Checks if the package is supported
     * @param package_name of the app we are checking
     */
    private static boolean isSupportedPackage(String package_name) {
        // Exact match on the package name: the listed "full" variants and a few other packages
        // return true, while the base variants and any unlisted package return false.
        if(package_name.equals("com.superphoto")) {
            return false;
        }else if(package_name.equals("com.superphotofull")) {
            return true;
        }else if(package_name.equals("com.photomontager")) {
            return false;
        }else if(package_name.equals("com.photomontagerfull")) {
            return true;
        }else if(package_name.equals("com.photofacer")) {
            return false;
        }else if(package_name.equals("com.photofacerfull")) {
            return true;
        }else if(package_name.equals("com.superbanner")) {
            return false;
        }else if(package_name.equals("com.superbannerfull")) {
            return true;
        }else if(package_name.equals("com.paintle") || package_name.equals("com.paintlefull")) {
            return false;
        }else if(package_name.equals("com.obvotra.pixanimator")) {
            return true;
        }else if(package_name.equals("io.zentevan.supervideo")) {
            return true;
        }else if(package_name.equals("io.zentevan.pixslider")) {
            return true;
        }else if(package_name.equals("io.zentevan.action")) {
            return true;
        }else if(package_name.equals("io.zentevan.photomodifier")) {
            return false;
        }else if(package_name.equals("io.zentevan.videopaintle")) {
            return false;
        }
        return false;
    }//isSupportedPackage

    /** Builds the api url where we are going to register with google
     * @param package_name of the app we are checking to build the index
     * @param effid we are checking
     */
    private static String buildAppUri(String package_name, int effid) {

        // Matching is by prefix, so a package and its "full" variant share one branch and one path
        // segment. The authority part still uses the actual package name.
        if (package_name.startsWith("com.superphoto")) {
            return "android-app://" + package_name + "/com.zentevan.superphoto/effid=" + effid;
        } else if (package_name.startsWith("com.photomontager")) {
            return "android-app://" + package_name + "/com.zentevan.photomontager/effid=" + effid;
        } else if (package_name.startsWith("com.photofacer")) {
            return "android-app://" + package_name + "/com.zentevan.photofacer/effid=" + effid;
        }else if (package_name.startsWith("com.superbanner")) {
            return "android-app://" + package_name + "/com.zentevan.superbanner/effid=" + effid;
        }else if (package_name.startsWith("com.paintle") ) {
            return "android-app://" + package_name + "/com.zentevan.paintle/effid=" + effid;
        }else if (package_name.startsWith("com.obvotra.pixanimator")) {
            return "android-app://" + package_name + "/com.zentevan.pixanimator/effid=" + effid;
        }else if (package_name.startsWith("io.zentevan.supervideo")) {
            return "android-app://" + package_name + "/com.zentevan.supervideo/effid=" + effid;
        }else if (package_name.startsWith("io.zentevan.action")) {
            return "android-app://" + package_name + "/com.zentevan.action/effid=" + effid;
        }else if (package_name.startsWith("io.zentevan.photomodifier")) {
            return "";
        }else if (package_name.startsWith("io.zentevan.videopaintle")) {
            return "android-app://" + package_name + "/com.zentevan.videopaintle/effid=" + effid;
        }else if (package_name.startsWith("io.zentevan.pixslider")) {
            return "android-app://" + package_name + "/com.zentevan.pixslider/effid=" + effid;
        }

        return "";
    }//buildAppUri


    /** Builds the web url where we are going to register with google
     * @param package_name of the app we are checking to build the index
     * @param effid we are checking
     */
    private static String buildWebUrl(String package_name, int effid) {
        // Uses the same prefix scheme as buildAppUri; the effid is appended as the query parameter
        // of a page chosen per app family.
        if (package_name.startsWith("com.superphoto")) {
            return "http://site.example/superphoto-browse-effects.php?effid=" + effid;
        } else if (package_name.startsWith("com.photomontager")) {
            return "http://site.example/photomontager-browse-effects.php?effid=" + effid;
        } else if (package_name.startsWith("com.photofacer")) {
            return "http://site.example/photofacer-browse-effects.php?effid=" + effid;
        }else if (package_name.startsWith("com.superbanner")) {
            return "http://site.example/superbanner-browse-effects.php?effid=" + effid;
        }else if (package_name.startsWith("com.paintle") ) {
            return "http://site.example/stickers-browse-effects.php?effid=" + effid;
        }else if (package_name.startsWith("com.obvotra.pixanimator")) {
            return "http://site.example/pixanimator-browse-effects.php?effid=" + effid;
        }else if (package_name.startsWith("io.zentevan.supervideo")) {
            return "http://site.example/supervideo-browse-effects.php?effid=" + effid;
        }else if (package_name.startsWith("io.zentevan.action")) {
            return "http://site.example/action-browse-effects.php?effid=" + effid;
        }else if (package_name.startsWith("io.zentevan.photomodifier")) {
            return "";
        }else if (package_name.startsWith("io.zentevan.videopaintle")) {
            return "http://site.example/videopaintle-browse-effects.php?effid=" + effid;
        }
        // Any package without a branch gets an empty string.
        return "";
    }//buildWebUrl


}//AppIndexingUtils
