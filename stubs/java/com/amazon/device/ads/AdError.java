// Stand-in for Amazon Mobile Ads (com.amazon.device.ads, not served here).
package com.amazon.device.ads;

/** Why an ad failed to load. */
public final class AdError {

    /** The error codes. */
    public enum ErrorCode {
        NETWORK_ERROR, REQUEST_ERROR
    }

    private final ErrorCode code;
    private final String message;

    AdError(ErrorCode code, String message) {
        this.code = code;
        this.message = message;
    }

    public ErrorCode getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
