/*
 * When the messaging registration token is refreshed, this service reads the current token. It
 * passes the token, with this service as the context, to
 * NotificationRegistration.sendRegistrationIdAsync, which handles sending it.
 */
package com.obvotra.components.notifications;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.obvotra.components.utils.AppUtils;

public class TokenRefreshService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        //Get hold of the registration token
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        AppUtils.logDebug("MyFirebaseIIDService", "Refreshed token: " + refreshedToken);

        //Send the registration token to our server
        sendRegistrationToServer(refreshedToken);
    }

    /**
     * The token is forwarded unchanged, including when it is null.
     */
    private void sendRegistrationToServer(String token) {
        AppUtils.logDebug("MyFirebaseIIDService", "sendRegistrationToServer");
        NotificationRegistration.sendRegistrationIdAsync(this, token);
    }
}
