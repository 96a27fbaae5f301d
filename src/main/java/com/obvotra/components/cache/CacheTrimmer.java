package com.obvotra.components.cache;

import android.content.Context;

import com.obvotra.components.files.MemoryUtils;

/**
 * Trims the app's file cache when the system is short of memory (see MemoryUtils.trimCache).
 */
public class CacheTrimmer {

    public static void trim(Context context) {
        if (context != null) {
            MemoryUtils.trimCache(context);
        }
    }
}
