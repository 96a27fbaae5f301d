// Stand-in for Amazon Mobile Ads (com.amazon.device.ads, not served here): banner sizes in dp.
package com.amazon.device.ads;

/** The size of an Amazon banner. */
public class AdSize {

    public static final AdSize SIZE_320x50 = new AdSize(320, 50);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("The width and height must be positive integers.");
        }
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
