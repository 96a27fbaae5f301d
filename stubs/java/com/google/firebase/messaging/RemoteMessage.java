// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging, not served here): a received message held as
// the Bundle the host delivers (keys as FCM sends them: "from", "google.message_id", "gcm.n.title", "gcm.n.body"; the
// rest is the data map). The host (a test or the launcher) builds one from a Bundle.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** A message delivered to FirebaseMessagingService.onMessageReceived. */
public final class RemoteMessage {

    private final Bundle bundle;
    private Map<String, String> data;
    private Notification notification;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle == null ? new Bundle() : new Bundle(bundle);
    }

    /** The sender: the sender id or the topic ("/topics/..."). */
    public String getFrom() {
        return bundle.getString("from");
    }

    /** The data payload: every key that is not one of the message's own fields. */
    public Map<String, String> getData() {
        if (data == null) {
            Map<String, String> map = new HashMap<>();
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                        && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                    map.put(key, (String) value);
                }
            }
            data = Collections.unmodifiableMap(map);
        }
        return data;
    }

    /** The notification payload, or null when the message carries none. */
    public Notification getNotification() {
        if (notification == null) {
            for (String key : bundle.keySet()) {
                if (key.startsWith("gcm.n.")) {
                    notification = new Notification(bundle);
                    break;
                }
            }
        }
        return notification;
    }

    @Override
    public String toString() {
        return "RemoteMessage{from=" + getFrom() + ", id=" + bundle.getString("google.message_id")
                + ", data=" + getData() + "}";
    }

    /** The notification part of a message. */
    public static class Notification {
        private final String body;

        Notification(Bundle b) {
            this.body = b.getString("gcm.n.body");
        }

        public String getBody() {
            return body;
        }

        @Override
        public String toString() {
            return "Notification{body=" + body + "}";
        }
    }
}
