// Stand-in for Google Play billing (not served here): the Play Billing Library's client
// (com.android.billingclient.api, 1.x shape), called members only. It answers as a device without
// a paid account: no purchase, no subscription, and a purchase flow ends with BILLING_UNAVAILABLE.
// Only tests may switch it to paid (StandInPlayStore.setPaidForTests).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

/**
 * Main interface for talking to Google Play billing. Its callbacks run on the main thread.
 */
public abstract class BillingClient {

    /** Response codes, as the Play Billing Library 1.x names them. */
    public @interface BillingResponse {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    /** Kinds of product. */
    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /** Builds a client for the application of context. */
    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        /** The listener told of every purchase made through launchBillingFlow. */
        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClientImpl(context.getApplicationContext(), listener);
        }
    }

    /** True once startConnection has finished with OK and until endConnection. */
    public abstract boolean isReady();

    /** Connects to Google Play; the listener is told the outcome on the main thread. */
    public abstract void startConnection(BillingClientStateListener listener);

    /** Closes the connection; the client can't be used afterwards. */
    public abstract void endConnection();

    /**
     * Starts the purchase screen for params' product. Returns OK when the screen was started (the
     * outcome then reaches the PurchasesUpdatedListener) or the response code of the failure.
     */
    public abstract int launchBillingFlow(Activity activity, BillingFlowParams params);

    /** The owned products of skuType, from Google Play's cache. */
    public abstract Purchase.PurchasesResult queryPurchases(String skuType);

    /** Looks up the details (price, title ...) of products. */
    public abstract void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener);

    /** Consumes an owned in-app product so that it can be bought again. */
    public abstract void consumeAsync(String purchaseToken, ConsumeResponseListener listener);
}
