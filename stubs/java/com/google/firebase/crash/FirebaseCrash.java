// Stand-in for Firebase Crash Reporting (com.google.firebase.crash, not served here): log lines and reported
// exceptions go to the device log (tag "FirebaseCrash"); nothing is uploaded.
package com.google.firebase.crash;

import android.util.Log;

/** Static crash-report calls, recorded locally. */
public class FirebaseCrash {

    private static final String TAG = "FirebaseCrash";

    private FirebaseCrash() {
    }

    /** Adds a line to the log kept with the next report. */
    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    /** Reports a caught exception (non-fatal). */
    public static void report(Throwable throwable) {
        if (throwable == null) {
            return;
        }
        Log.w(TAG, "reported", throwable);
    }
}
