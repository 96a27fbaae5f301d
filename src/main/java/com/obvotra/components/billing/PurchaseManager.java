package com.obvotra.components.billing;

import android.content.Context;
import android.content.SharedPreferences;

import com.obvotra.components.utils.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The effects bought one by one, kept like the favourites: a JSON list { "data": [ effect, ... ] }
 * in the "purchases" preferences, each effect object carrying its "effid". The "Purchases" list
 * and the "purchased" home row show it; isPurchased unlocks an effect found in it.
 */
public class PurchaseManager {

    private static final String PREFS_NAME = "purchases";
    private static final String KEY_JSON = "purchasesJSON";
    private static final String EMPTY = "{ \"data\":[ ] }";
    private static final Object LOCK = new Object();

    private PurchaseManager() {
    }

    /**
     * The stored list as a JSON string; an empty "data" array when nothing was bought. Null
     * without a context.
     */
    public static String getPurchasedJsonString(Context context) {
        if (context == null) {
            return null;
        }
        synchronized (LOCK) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            return prefs.getString(KEY_JSON, EMPTY);
        }
    }

    /**
     * Same as getPurchasedJsonString.
     */
    public static String getPurchasesJson(Context context) {
        return getPurchasedJsonString(context);
    }

    /**
     * Whether the effect with id effid (the decimal id, e.g. "42") is in the stored list.
     */
    public static boolean isPurchased(Context context, String effid) {
        String json = getPurchasedJsonString(context);
        if (json == null || effid == null) {
            return false;
        }
        try {
            JSONArray data = new JSONObject(json).optJSONArray("data");
            if (data != null) {
                for (int i = 0; i < data.length(); i++) {
                    JSONObject item = data.optJSONObject(i);
                    if (item != null && effid.equals(item.optString("effid"))) {
                        return true;
                    }
                }
            }
        } catch (JSONException e) {
            AppUtils.logError("PurchaseManager", "bad purchases list");
        }
        return false;
    }
}
