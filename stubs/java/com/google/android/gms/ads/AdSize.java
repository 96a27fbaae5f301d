// Stand-in for Google Mobile Ads (com.google.android.gms.ads, not served here): banner sizes.
package com.google.android.gms.ads;

/** The size of a banner in dp (FULL_WIDTH / AUTO_HEIGHT for the smart banner). */
public final class AdSize {

    public static final int FULL_WIDTH = -1;
    public static final int AUTO_HEIGHT = -2;

    /** Full screen width, height by the screen's height. */
    public static final AdSize SMART_BANNER = new AdSize(FULL_WIDTH, AUTO_HEIGHT, "smart_banner");

    private final int width;
    private final int height;
    private final String name;

    private AdSize(int width, int height, String name) {
        this.width = width;
        this.height = height;
        this.name = name;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return name;
    }
}
