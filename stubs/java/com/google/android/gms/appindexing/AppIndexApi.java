// Stand-in for Google Play services App Indexing (com.google.android.gms.appindexing, not served here).
package com.google.android.gms.appindexing;

import android.app.Activity;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.List;

/** Records what the user views in the app. */
public interface AppIndexApi {

    /** A link from the viewed page to another page of the app (none are recorded here). */
    final class AppIndexingLink {
        private AppIndexingLink() {
        }
    }

    PendingResult<Status> view(GoogleApiClient client, Activity activity, Uri appUri, String title, Uri webUrl,
                               List<AppIndexingLink> outLinks);

    PendingResult<Status> viewEnd(GoogleApiClient client, Activity activity, Uri appUri);
}
