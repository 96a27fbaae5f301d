// Stand-in for Google Play services App Invites (com.google.android.gms.appinvite, not served here): an invitation
// is read from the extras of the intent the activity was opened with (AppInviteInvitation.EXTRA_*); with none
// the result's status is CANCELED, as the real API reports "no invitation". With launchDeepLink the deep link is
// opened in this app.
package com.google.android.gms.appinvite;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/** The App Invite API. */
public final class AppInvite {

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("AppInvite.API");

    public static final AppInviteApi AppInviteApi = new AppInviteApi() {
        @Override
        public PendingResult<AppInviteInvitationResult> getInvitation(GoogleApiClient client, Activity activity,
                                                                      boolean launchDeepLink) {
            Intent source = activity == null ? null : activity.getIntent();
            String deepLink = source == null ? null : source.getStringExtra(AppInviteInvitation.EXTRA_DEEP_LINK);
            final Status status;
            if (client == null || !client.hasApi(API)) {
                status = new Status(Status.ERROR, "GoogleApiClient without AppInvite.API");
            } else if (deepLink != null) {
                status = Status.RESULT_SUCCESS;
                if (launchDeepLink) {
                    Intent invitation = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink));
                    invitation.putExtras(source);
                    invitation.setPackage(activity.getPackageName());
                    try {
                        activity.startActivity(invitation);
                    } catch (ActivityNotFoundException e) {
                        Log.w("AppInvite", "No activity for deep link " + deepLink);
                    }
                }
            } else {
                status = Status.RESULT_CANCELED;
            }
            return PendingResult.<AppInviteInvitationResult>completed(new AppInviteInvitationResult() {
                @Override
                public Status getStatus() {
                    return status;
                }
            });
        }
    };

    private AppInvite() {
    }
}
