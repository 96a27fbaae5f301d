// Stand-in for Google Play billing (not served here): see BillingClient.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** A product's details as Google Play describes them in JSON (productId, type, price, title, description). */
public class SkuDetails {

    private final String originalJson;
    private final JSONObject parsedJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this.originalJson = jsonSkuDetails;
        this.parsedJson = new JSONObject(originalJson);
    }

    public String getSku() {
        return parsedJson.optString("productId");
    }

    public String getPrice() {
        return parsedJson.optString("price");
    }

    public String getTitle() {
        return parsedJson.optString("title");
    }

    @Override
    public String toString() {
        return "SkuDetails: " + originalJson;
    }
}
