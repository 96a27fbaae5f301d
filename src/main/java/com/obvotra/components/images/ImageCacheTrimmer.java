package com.obvotra.components.images;

import android.content.Context;

/**
 * Releases Glide's memory cache when the system is short of memory.
 */
public class ImageCacheTrimmer {

    /**
     * Empties the memory cache (GlideHelper.clearMemoryCache).
     */
    public static void clear(Context context) {
        GlideHelper.clearMemoryCache(context);
    }

    /**
     * Trims the memory cache for a ComponentCallbacks2 level (GlideHelper.trimMemory).
     */
    public static void trim(Context context, int level) {
        GlideHelper.trimMemory(context, level);
    }
}
