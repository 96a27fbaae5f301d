// Stand-in for Crashlytics (com.crashlytics.android, not served here): log lines, keys and caught exceptions go to
// the device log (tag "Crashlytics") and the keys are kept in memory; nothing is uploaded.
package com.crashlytics.android;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.fabric.sdk.android.Kit;

/** The Crashlytics kit; its static calls record locally. */
public class Crashlytics extends Kit<Void> {

    private static final String TAG = "Crashlytics";
    private static final Map<String, String> keys = new ConcurrentHashMap<>();

    @Override
    public String getIdentifier() {
        return "com.crashlytics.sdk.android:crashlytics";
    }

    @Override
    public String getVersion() {
        return "2.9.9";
    }

    /** Adds a line to the log kept with a crash report. */
    public static void log(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    /** Sets a key that a crash report would carry. */
    public static void setString(String key, String value) {
        if (key == null) {
            return;
        }
        keys.put(key, value == null ? "" : value);
        Log.d(TAG, "key " + key + " = " + value);
    }

    /** Records a caught exception (non-fatal). */
    public static void logException(Throwable throwable) {
        if (throwable == null) {
            Log.w(TAG, "logException called with a null Throwable");
            return;
        }
        Log.w(TAG, "non-fatal exception, keys " + keys, throwable);
    }
}
