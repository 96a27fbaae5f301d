// Stand-in for Firebase Instance ID (com.google.firebase.iid, not served here): an ordinary Service. The host (a test
// or the launcher) starts it with the action INSTANCE_ID_EVENT when the token changes; it then calls onTokenRefresh.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Base of the app's token refresh service. */
public class FirebaseInstanceIdService extends Service {

    /** The action the host starts this service with when the token was refreshed. */
    public static final String ACTION_TOKEN_REFRESH = "com.google.firebase.INSTANCE_ID_EVENT";

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseInstanceId.attach(this);
    }

    /** Called when the token was refreshed; the app reads the new one from FirebaseInstanceId.getToken(). */
    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_TOKEN_REFRESH.equals(intent.getAction())) {
            onTokenRefresh();
        }
        stopSelfResult(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
