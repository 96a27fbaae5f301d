// Stand-in for Amazon Mobile Ads (com.amazon.device.ads, not served here): targeting of an ad request (the app
// sets none).
package com.amazon.device.ads;

/** Targeting of an ad request. */
public class AdTargetingOptions {
}
