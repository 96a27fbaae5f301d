package com.obvotra.components.utils;

import android.content.Context;

import com.obvotra.components.network.InternetUtils;

/**
 * Connectivity check under the name the app screens use.
 */
public class NetworkUtils {

    /**
     * Same as InternetUtils.isNetworkAvailable.
     */
    public static boolean isOnline(Context context) {
        return InternetUtils.isNetworkAvailable(context);
    }
}
