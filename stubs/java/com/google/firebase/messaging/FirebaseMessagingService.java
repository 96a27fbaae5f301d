// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging, not served here): an ordinary Service. The
// host (a test or the launcher) starts it with ACTION_MESSAGE and the message's keys as extras (or calls
// onMessageReceived itself); the service hands the message to onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Base of the app's messaging service. */
public class FirebaseMessagingService extends Service {

    /** The action the host starts the service with to deliver a message. */
    public static final String ACTION_MESSAGE = "com.google.firebase.MESSAGING_EVENT";

    /** Called for each message delivered to the app. */
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_MESSAGE.equals(action)) {
                onMessageReceived(new RemoteMessage(intent.getExtras()));
            }
        }
        stopSelfResult(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
