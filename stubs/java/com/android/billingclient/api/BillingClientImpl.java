// Stand-in for Google Play billing (not served here): the client behind BillingClient.newBuilder,
// answering from StandInPlayStore (unpaid outside tests). Callbacks are posted to the main thread
// as the library's are.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class BillingClientImpl extends BillingClient {

    private static final int DISCONNECTED = 0;
    private static final int CONNECTED = 2;
    private static final int CLOSED = 3;

    private final Context context;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private int state = DISCONNECTED;

    BillingClientImpl(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.purchasesUpdatedListener = listener;
    }

    @Override
    public boolean isReady() {
        return state == CONNECTED;
    }

    @Override
    public void startConnection(final BillingClientStateListener listener) {
        if (state == CONNECTED) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onBillingSetupFinished(BillingResponse.OK);
                }
            });
            return;
        }
        if (state == CLOSED) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onBillingSetupFinished(BillingResponse.DEVELOPER_ERROR);
                }
            });
            return;
        }
        // The stand-in's Play Store is always reachable; what it answers depends on the account.
        state = CONNECTED;
        // No service connection is held, so onBillingServiceDisconnected is never called here,
        // while the real library calls it when its link to the Play Store service drops.
        post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    @Override
    public void endConnection() {
        state = CLOSED;
    }

    @Override
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!isReady()) {
            return BillingResponse.SERVICE_DISCONNECTED;
        }
        final List<Purchase> bought = new ArrayList<>();
        // Unlike the real library, which opens Google Play's purchase screen over activity, this
        // stub never uses activity, and StandInPlayStore alone decides the outcome.
        int response = StandInPlayStore.buy(context.getPackageName(), params.getSku(), params.getSkuType(), bought);
        if (response != BillingResponse.OK) {
            return response;
        }
        // Paid (tests only): the purchase screen would close at once with the new purchase.
        post(new Runnable() {
            @Override
            public void run() {
                purchasesUpdatedListener.onPurchasesUpdated(BillingResponse.OK, bought);
            }
        });
        return BillingResponse.OK;
    }

    @Override
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!isReady()) {
            return new Purchase.PurchasesResult(BillingResponse.SERVICE_DISCONNECTED, null);
        }
        if (skuType == null || skuType.isEmpty()) {
            return new Purchase.PurchasesResult(BillingResponse.DEVELOPER_ERROR, null);
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, StandInPlayStore.owned(skuType));
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final int response = isReady() ? BillingResponse.OK : BillingResponse.SERVICE_DISCONNECTED;
        // The stand-in has no product catalogue: no details for any product.
        final List<SkuDetails> details = response == BillingResponse.OK
                ? Collections.<SkuDetails>emptyList() : null;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(response, details);
            }
        });
    }

    @Override
    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener listener) {
        final int response = isReady() ? StandInPlayStore.consume(purchaseToken)
                : BillingResponse.SERVICE_DISCONNECTED;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(response, purchaseToken);
            }
        });
    }

    private void post(Runnable r) {
        uiHandler.post(r);
    }
}
