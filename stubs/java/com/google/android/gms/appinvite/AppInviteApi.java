// Stand-in for Google Play services App Invites (com.google.android.gms.appinvite, not served here).
package com.google.android.gms.appinvite;

import android.app.Activity;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

/** Reads the invitation an activity was opened with. */
public interface AppInviteApi {
    PendingResult<AppInviteInvitationResult> getInvitation(GoogleApiClient client, Activity activity,
                                                           boolean launchDeepLink);
}
