// Stand-in for Amazon Mobile Ads (com.amazon.device.ads, not served here).
package com.amazon.device.ads;

/** What a loaded ad is like (never made here: no ad loads). */
public class AdProperties {
    private AdProperties() {
    }
}
