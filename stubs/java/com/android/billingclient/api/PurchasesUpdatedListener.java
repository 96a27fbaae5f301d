// Stand-in for Google Play billing (not served here): see BillingClient.
package com.android.billingclient.api;

import java.util.List;

/** Told the outcome of a purchase flow. */
public interface PurchasesUpdatedListener {

    /** purchases is null unless responseCode is OK. */
    void onPurchasesUpdated(@BillingClient.BillingResponse int responseCode, List<Purchase> purchases);
}
