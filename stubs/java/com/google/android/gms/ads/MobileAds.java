// Stand-in for Google Mobile Ads (com.google.android.gms.ads, not served here): initialisation has nothing to set up
// (no ad network here).
package com.google.android.gms.ads;

import android.content.Context;

/** Global set-up of the ads library. */
public class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null.");
        }
    }
}
