/*
 * Holds one purchase, parsed from Google Play's JSON in the constructor: every field is read up
 * front, the raw JSON is kept for toString, and the getters only return the stored values.
 */
package com.obvotra.components.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An owned product as Google Play reports it: its kind (BillingHelper.ITEM_TYPE_INAPP or
 * ITEM_TYPE_SUBS), id, token and the purchase JSON's state, time and renewal flag.
 */
public class Purchase {

    private final String itemType;
    private final String packageName;
    private final String sku;
    private final long purchaseTime;
    private final int purchaseState;
    private final String token;
    private final boolean autoRenewing;
    private final String originalJson;

    public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        // Malformed JSON makes this throw JSONException to the caller, but absent keys do not: the
        // opt calls below fill in "", 0 or false.
        JSONObject o = new JSONObject(originalJson);
        packageName = o.optString("packageName");
        sku = o.optString("productId");
        purchaseTime = o.optLong("purchaseTime");
        purchaseState = o.optInt("purchaseState");
        // The token is taken from "token", else from "purchaseToken", else "" when neither is
        // present.
        token = o.optString("token", o.optString("purchaseToken"));
        autoRenewing = o.optBoolean("autoRenewing");
    }

    public String getItemType() {
        return itemType;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSku() {
        return sku;
    }

    /** Milliseconds since the epoch. */
    public long getPurchaseTime() {
        return purchaseTime;
    }

    /** 0 purchased, 1 canceled, 2 refunded. */
    public int getPurchaseState() {
        return purchaseState;
    }

    public String getToken() {
        return token;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    @Override
    public String toString() {
        // Includes the whole purchase JSON, token included.
        return "PurchaseInfo(type:" + itemType + "):" + originalJson;
    }
}
