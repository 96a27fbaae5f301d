// Stand-in for Google Mobile Ads (com.google.android.gms.ads, not served here): banner sizes.
package com.google.android.gms.ads;

/** The size of a banner. */
public final class AdSize {

    /** Full screen width, height by the screen's height. */
    public static final AdSize SMART_BANNER = new AdSize("smart_banner");

    private final String name;

    private AdSize(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
