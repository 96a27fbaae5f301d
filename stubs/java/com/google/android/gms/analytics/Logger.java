// Stand-in for Google Analytics (com.google.android.gms.analytics, not served here).
package com.google.android.gms.analytics;

/** The library's own log, written to the device log (tag "GAv4") from the set level up. */
public interface Logger {

    /** Log levels. */
    interface LogLevel {
        int VERBOSE = 0;
        int WARNING = 2;
    }

    void setLogLevel(int level);

    void verbose(String message);
}
