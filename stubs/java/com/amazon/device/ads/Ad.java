// Stand-in for Amazon Mobile Ads (com.amazon.device.ads, not served here).
package com.amazon.device.ads;

/** An ad. */
public interface Ad {
    boolean loadAd(AdTargetingOptions options);
}
