// Stand-in for Amazon Mobile Ads (com.amazon.device.ads, not served here).
package com.amazon.device.ads;

/** Told about an ad's loading. */
public interface AdListener {
    void onAdLoaded(Ad ad, AdProperties adProperties);

    void onAdFailedToLoad(Ad ad, AdError error);
}
