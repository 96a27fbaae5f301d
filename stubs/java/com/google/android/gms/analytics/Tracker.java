// Stand-in for Google Analytics (com.google.android.gms.analytics, not served here): hits get the tracker's fields
// and go to the local dispatch queue of GoogleAnalytics, which keeps them on the device (nothing is sent).
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/** Sends hits for one tracking id. */
public class Tracker {

    private final GoogleAnalytics analytics;
    private final Map<String, String> fields = new HashMap<>();
    private boolean advertisingIdCollection;
    private boolean autoActivityTracking;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        fields.put("&tid", trackingId);
    }

    public void setAnonymizeIp(boolean anonymize) {
        fields.put("&aip", anonymize ? "1" : "0");
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        advertisingIdCollection = enabled;
    }

    public void enableAutoActivityTracking(boolean enabled) {
        autoActivityTracking = enabled;
    }

    /** Adds the tracker's fields to the hit and queues it. */
    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(fields);
        if (params != null) {
            hit.putAll(params);
        }
        analytics.queue(hit);
    }
}
