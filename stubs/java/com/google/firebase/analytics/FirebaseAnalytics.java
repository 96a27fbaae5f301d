// Stand-in for Firebase Analytics (com.google.firebase.analytics, not served here): events are checked as the real
// library checks their names and written to the device log (tag "FA"); nothing is sent.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/** One instance per process, as the real getInstance. */
public final class FirebaseAnalytics {

    private static volatile FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            synchronized (FirebaseAnalytics.class) {
                if (instance == null) {
                    instance = new FirebaseAnalytics();
                }
            }
        }
        return instance;
    }

    /**
     * Logs an event. As in the real library, a name that is empty, longer than 40 characters, not starting with a
     * letter or holding characters other than letters, digits and underscores is dropped with a log line.
     */
    public void logEvent(String name, Bundle params) {
        if (name == null || name.isEmpty() || name.length() > 40 || !Character.isLetter(name.charAt(0))
                || !name.matches("[A-Za-z0-9_]+")) {
            Log.w("FA", "Invalid event name, event not logged: " + name);
            return;
        }
        Log.v("FA", "Logging event: " + name + ", params " + (params == null ? "{}" : params.toString()));
    }
}
