// Stand-in for Google Play billing (not served here): see BillingClient.
package com.android.billingclient.api;

/** Told the outcome of BillingClient.consumeAsync. */
public interface ConsumeResponseListener {

    void onConsumeResponse(@BillingClient.BillingResponse int responseCode, String purchaseToken);
}
