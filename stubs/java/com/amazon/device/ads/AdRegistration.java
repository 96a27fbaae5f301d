// Stand-in for Amazon Mobile Ads (com.amazon.device.ads, not served here): registration records the app key, which
// AdLayout checks before a request, as the real library does.
package com.amazon.device.ads;

/** Global set-up of the Amazon ads library. */
public final class AdRegistration {

    private static volatile String appKey;

    private AdRegistration() {
    }

    public static void setAppKey(String key) {
        if (key == null || key.trim().isEmpty()) {
            throw new IllegalArgumentException("Application key must not be null or empty.");
        }
        appKey = key;
    }

    static String getAppKey() {
        return appKey;
    }
}
