// Stand-in for Google Play services App Invites (com.google.android.gms.appinvite, not served here).
package com.google.android.gms.appinvite;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/** The invitation an activity was opened with, if any. */
public interface AppInviteInvitationResult extends Result {

    @Override
    Status getStatus();
}
