// Stand-in for Google Mobile Ads (com.google.android.gms.ads, not served here): an ad request (no targeting is
// used by the app).
package com.google.android.gms.ads;

/** What an ad is requested with. */
public final class AdRequest {

    public static final int ERROR_CODE_NETWORK_ERROR = 2;

    private AdRequest() {
    }

    /** Builds a request. */
    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
