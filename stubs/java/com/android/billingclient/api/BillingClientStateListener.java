// Stand-in for Google Play billing (not served here): see BillingClient.
package com.android.billingclient.api;

/** Told the outcome of BillingClient.startConnection. */
public interface BillingClientStateListener {

    void onBillingSetupFinished(@BillingClient.BillingResponse int responseCode);

    void onBillingServiceDisconnected();
}
