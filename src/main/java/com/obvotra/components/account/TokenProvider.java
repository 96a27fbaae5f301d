package com.obvotra.components.account;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the access token that the community server issued at sign-in. Without a token the user
 * is signed out.
 */
public class TokenProvider {

    private static final String PREFS_NAME = "community_auth";
    private static final String KEY_TOKEN = "access_token";

    private TokenProvider() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored token, or null when signed out or context is null.
     */
    public static String getToken(Context context) {
        if (context == null) {
            return null;
        }
        return prefs(context).getString(KEY_TOKEN, null);
    }

    public static void setToken(Context context, String token) {
        prefs(context).edit().putString(KEY_TOKEN, token).commit();
    }

    public static void clearToken(Context context) {
        prefs(context).edit().remove(KEY_TOKEN).commit();
    }
}
