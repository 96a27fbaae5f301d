// Stand-in for Amazon Mobile Ads (com.amazon.device.ads, not served here).
package com.amazon.device.ads;

/** Why an ad failed to load. */
public final class AdError {

    private final String message;

    AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
