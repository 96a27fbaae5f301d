// Stand-in for Google Play services App Indexing (com.google.android.gms.appindexing, not served here): views are
// checked as the real API checks them (a connected client built with APP_INDEX_API, an android-app:// URI naming
// this package) and kept in memory; nothing is sent to Google.
package com.google.android.gms.appindexing;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The App Indexing API. */
public final class AppIndex {

    public static final Api<Api.ApiOptions.NoOptions> APP_INDEX_API = new Api<>("AppIndex.APP_INDEX_API");

    /** The views now open: app URI -> title. */
    private static final Map<String, String> openViews = new LinkedHashMap<>();

    public static final AppIndexApi AppIndexApi = new AppIndexApi() {
        @Override
        public PendingResult<Status> view(GoogleApiClient client, Activity activity, Uri appUri, String title,
                                          Uri webUrl, List<AppIndexingLink> outLinks) {
            // outLinks is ignored and webUrl is only logged here, whereas the real API passes both
            // with the view for indexing.
            Status status = check(client, activity, appUri);
            if (status.isSuccess()) {
                synchronized (openViews) {
                    openViews.put(appUri.toString(), title);
                }
                Log.d("AppIndex", "view " + appUri + " \"" + title + "\" web " + webUrl);
            }
            return PendingResult.completed(status);
        }

        @Override
        public PendingResult<Status> viewEnd(GoogleApiClient client, Activity activity, Uri appUri) {
            Status status = check(client, activity, appUri);
            if (status.isSuccess()) {
                synchronized (openViews) {
                    if (openViews.remove(appUri.toString()) == null) {
                        status = new Status(Status.ERROR, "No view open for " + appUri);
                    }
                }
            }
            return PendingResult.completed(status);
        }
    };

    private AppIndex() {
    }

    private static Status check(GoogleApiClient client, Activity activity, Uri appUri) {
        if (client == null || !client.hasApi(APP_INDEX_API)) {
            return new Status(Status.ERROR, "GoogleApiClient without AppIndex.APP_INDEX_API");
        }
        if (!client.isConnected()) {
            return new Status(Status.API_NOT_CONNECTED, "GoogleApiClient is not connected yet.");
        }
        if (appUri == null || !"android-app".equals(appUri.getScheme()) || activity == null
                || !activity.getPackageName().equals(appUri.getHost())) {
            return new Status(Status.ERROR, "Invalid app URI " + appUri);
        }
        return Status.RESULT_SUCCESS;
    }
}
