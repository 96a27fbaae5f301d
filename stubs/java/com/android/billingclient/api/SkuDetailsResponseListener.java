// Stand-in for Google Play billing (not served here): see BillingClient.
package com.android.billingclient.api;

import java.util.List;

/** Told the outcome of BillingClient.querySkuDetailsAsync. */
public interface SkuDetailsResponseListener {

    void onSkuDetailsResponse(@BillingClient.BillingResponse int responseCode, List<SkuDetails> skuDetailsList);
}
