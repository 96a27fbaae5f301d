// Stand-in for Google Analytics (com.google.android.gms.analytics, not served here): hits are queued locally and
// logged; with app opt-out or dry run they are dropped, as in the real library. There is no network here, so the
// queue is never dispatched (it keeps at most the last MAX_QUEUED hits).
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.Map;

/** The analytics singleton. */
public class GoogleAnalytics {

    private static final int MAX_QUEUED = 200;
    private static volatile GoogleAnalytics instance;

    private final ArrayDeque<Map<String, String>> queue = new ArrayDeque<>();
    private final Logger logger = new Logger() {
        private int level = LogLevel.WARNING;

        @Override
        public void setLogLevel(int level) {
            this.level = level;
        }

        @Override
        public void verbose(String message) {
            if (level <= LogLevel.VERBOSE) Log.v("GAv4", message);
        }
    };
    private int localDispatchPeriod = 1800;
    private boolean appOptOut;
    private boolean dryRun;

    private GoogleAnalytics() {
    }

    public static GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            synchronized (GoogleAnalytics.class) {
                if (instance == null) {
                    instance = new GoogleAnalytics();
                }
            }
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    public void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
        localDispatchPeriod = dispatchPeriodInSeconds;
    }

    public void setAppOptOut(boolean optOut) {
        appOptOut = optOut;
        if (optOut) {
            synchronized (queue) {
                queue.clear();
            }
        }
    }

    public boolean getAppOptOut() {
        return appOptOut;
    }

    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    public Logger getLogger() {
        return logger;
    }

    void queue(Map<String, String> hit) {
        if (appOptOut || dryRun) {
            logger.verbose("Hit dropped (" + (appOptOut ? "app opt-out" : "dry run") + "): " + hit);
            return;
        }
        synchronized (queue) {
            if (queue.size() >= MAX_QUEUED) {
                queue.removeFirst();
            }
            queue.addLast(hit);
        }
        logger.verbose("Hit queued, dispatch period " + localDispatchPeriod + " s: " + hit);
    }
}
