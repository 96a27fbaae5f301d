/*
 * Connection state, the one-operation guard and the running purchase flow are instance fields
 * shared by the public calls and the billing client's callbacks. startSetup builds the client with
 * this object as its purchases listener. launchPurchaseFlow records the flow, and
 * onPurchasesUpdated closes it, matching the result by sku and wrapping it in the app's Purchase
 * type. queryInventoryAsync reads owned in-app and then subscription purchases synchronously and,
 * if asked, chains two sku-detail queries before reporting. Every operation that takes the slot
 * with flagStartAsync frees it with flagEndAsync once its result arrives, successful or not.
 */
package com.obvotra.components.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.obvotra.components.utils.AppUtils;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing helper over Google Play's billing client: set up once with startSetup, then one
 * asynchronous operation at a time (purchase flow, inventory query, consume); a second one while
 * another runs throws BillingException. Every listener is called on the main thread. dispose ends
 * the connection.
 */
public class BillingHelper implements PurchasesUpdatedListener {

    private static final String TAG = "BillingHelper";

    public static final String ITEM_TYPE_INAPP = BillingClient.SkuType.INAPP;
    public static final String ITEM_TYPE_SUBS = BillingClient.SkuType.SUBS;

    /** Thrown when an asynchronous operation is asked for while another one is running. */
    public static class BillingException extends Exception {
        public BillingException(String message) {
            super(message);
        }
    }

    public interface SetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface QueryInventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        /** purchase is null unless result is a success. */
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public interface ConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    private final Context context;
    /**
     * Results that are ready inside the calling method are posted through this handler, so the
     * listener runs on the main thread after the call has returned.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private BillingClient client;
    /**
     * Set only by a successful setup and cleared by a disconnect or dispose. checkSetupDone
     * rejects every operation while it is false.
     */
    private boolean setupDone = false;
    private boolean disposed = false;
    /**
     * asyncOperation only names the running operation in the BillingException message and the
     * debug log.
     */
    private boolean asyncInProgress = false;
    private String asyncOperation = "";

    // The running purchase flow
    private boolean purchaseFlowRunning = false;
    /**
     * These are copied at launch and read by onPurchasesUpdated. purchaseSku picks the matching
     * purchase, and purchaseItemType becomes the type of the Purchase handed to the listener.
     */
    private int purchaseRequestCode;
    private String purchaseItemType;
    private String purchaseSku;
    private PurchaseFinishedListener purchaseListener;

    public BillingHelper(Activity activity) {
        // Only the application context is kept, so the helper holds no reference to the activity
        // passed in.
        context = activity.getApplicationContext();
    }

    /**
     * Connects to Google Play; listener is told whether billing can be used.
     *
     * @throws IllegalStateException when the helper is set up already or disposed
     */
    public void startSetup(final SetupFinishedListener listener) {
        checkNotDisposed();
        // Checking client as well rejects a second call while the first connection is still
        // pending and setupDone is still false.
        if (setupDone || client != null) {
            throw new IllegalStateException("Billing helper is already set up.");
        }
        client = BillingClient.newBuilder(context).setListener(this).build();
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                // After dispose, the outcome of a pending connection is dropped and the listener
                // is not called.
                if (disposed) {
                    return;
                }
                setupDone = responseCode == BillingClient.BillingResponse.OK;
                if (listener != null) {
                    listener.onSetupFinished(new BillingResult(responseCode,
                            setupDone ? "Setup successful." : "Error checking for billing support."));
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Clearing setupDone here makes checkSetupDone reject later operations after the
                // connection drops.
                setupDone = false;
            }
        });
    }

    /**
     * Starts buying the in-app product sku; listener is told the outcome.
     *
     * @param requestCode the request code of the purchase flow (handleActivityResult)
     * @param payload developer payload; the billing client doesn't carry it
     * @throws BillingException when another operation is running
     * @throws IllegalStateException when the helper is not set up
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   PurchaseFinishedListener listener, String payload) throws BillingException {
        launchPurchaseFlow(activity, sku, ITEM_TYPE_INAPP, requestCode, listener, payload);
    }

    /**
     * Starts buying the subscription sku; as launchPurchaseFlow.
     */
    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode,
                                               PurchaseFinishedListener listener, String payload) throws BillingException {
        launchPurchaseFlow(activity, sku, ITEM_TYPE_SUBS, requestCode, listener, payload);
    }

    private void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
                                    PurchaseFinishedListener listener, String payload) throws BillingException {
        // The checks run before the slot is taken, so an IllegalStateException leaves the slot
        // free. The flow state is stored before launching so that onPurchasesUpdated finds it.
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");

        purchaseFlowRunning = true;
        purchaseRequestCode = requestCode;
        purchaseItemType = itemType;
        purchaseSku = sku;
        purchaseListener = listener;

        AppUtils.logDebug(TAG, "Constructing buy intent for " + sku + ", item type: " + itemType);
        int response = client.launchBillingFlow(activity,
                BillingFlowParams.newBuilder().setSku(sku).setType(itemType).build());
        // On a failed launch the flow is undone and the slot freed at once. The listener is then
        // called synchronously inside this call, not through uiHandler, with a null purchase.
        if (response != BillingClient.BillingResponse.OK) {
            AppUtils.logError(TAG, "Unable to buy item, Error response: " + BillingResult.describe(response));
            purchaseFlowRunning = false;
            purchaseListener = null;
            flagEndAsync();
            if (listener != null) {
                listener.onPurchaseFinished(new BillingResult(response, "Unable to buy item"), null);
            }
        }
    }

    /**
     * Purchases end through the billing client's listener, not through an activity result, so
     * there is nothing to hand on here.
     *
     * @return whether requestCode is the running purchase flow's
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // This is true only while a flow runs and the code matches. For example, after launching
        // with 1001, a result for 1001 returns true and one for 1002 returns false.
        return purchaseFlowRunning && requestCode == purchaseRequestCode;
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<com.android.billingclient.api.Purchase> purchases) {
        // Updates that arrive while no flow of this helper runs are ignored and leave the slot
        // untouched.
        if (!purchaseFlowRunning) {
            return;
        }
        // The flow state and slot are released before the listener runs, so the listener may start
        // another operation. A disposed helper still releases them but calls no one.
        purchaseFlowRunning = false;
        flagEndAsync();
        PurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        if (disposed || listener == null) {
            return;
        }
        if (responseCode != BillingClient.BillingResponse.OK) {
            listener.onPurchaseFinished(new BillingResult(responseCode, "Problem purchasing item"), null);
            return;
        }
        com.android.billingclient.api.Purchase found = null;
        if (purchases != null) {
            for (com.android.billingclient.api.Purchase p : purchases) {
                // The loop keeps the last purchase whose sku matches. A list without the sku, or a
                // null list, is reported as ERROR below.
                if (p.getSku().equals(purchaseSku)) {
                    found = p;
                }
            }
        }
        if (found == null) {
            listener.onPurchaseFinished(new BillingResult(BillingClient.BillingResponse.ERROR,
                    "Null data in purchase result"), null);
            return;
        }
        try {
            // A parse failure of the purchase JSON is reported as ERROR with a null purchase
            // rather than thrown.
            Purchase purchase = new Purchase(purchaseItemType, found.getOriginalJson());
            listener.onPurchaseFinished(new BillingResult(BillingClient.BillingResponse.OK, "Success"), purchase);
        } catch (JSONException e) {
            AppUtils.logError(TAG, "Failed to parse purchase data.");
            listener.onPurchaseFinished(new BillingResult(BillingClient.BillingResponse.ERROR,
                    "Failed to parse purchase data"), null);
        }
    }

    /**
     * Looks up the owned products (in-app and subscriptions) and, when querySkuDetails is true,
     * the details of those and of moreItemSkus / moreSubsSkus; listener gets the Inventory.
     *
     * @throws BillingException when another operation is running
     * @throws IllegalStateException when the helper is not set up
     */
    public void queryInventoryAsync(final boolean querySkuDetails, List<String> moreItemSkus,
                                    List<String> moreSubsSkus, final QueryInventoryListener listener) throws BillingException {
        checkNotDisposed();
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");

        final Inventory inventory = new Inventory();
        // Both purchase queries run on the calling thread. The subscription query runs only if the
        // in-app one succeeded, so the result carries the first failing code.
        int response = queryPurchases(inventory, ITEM_TYPE_INAPP);
        if (response == BillingClient.BillingResponse.OK) {
            response = queryPurchases(inventory, ITEM_TYPE_SUBS);
        }
        if (response != BillingClient.BillingResponse.OK || !querySkuDetails) {
            final BillingResult result = new BillingResult(response,
                    response == BillingClient.BillingResponse.OK ? "Inventory refresh successful." : "Error refreshing inventory (querying owned items).");
            // Posting keeps delivery on the main thread even when nothing asynchronous ran. The
            // slot stays taken until the posted runnable calls finishInventory.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    finishInventory(listener, result, inventory);
                }
            });
            return;
        }

        // Each list is the owned skus followed by the extra ones not already present. For example,
        // owned [a, b] and more [b, c] give [a, b, c].
        final List<String> itemSkus = skuList(inventory.getAllOwnedSkus(ITEM_TYPE_INAPP), moreItemSkus);
        final List<String> subsSkus = skuList(inventory.getAllOwnedSkus(ITEM_TYPE_SUBS), moreSubsSkus);
        // The subscription details query starts only after the in-app one has answered. The final
        // result is OK even when a details query failed, since that failure is only logged.
        querySkuDetails(inventory, ITEM_TYPE_INAPP, itemSkus, new Runnable() {
            @Override
            public void run() {
                querySkuDetails(inventory, ITEM_TYPE_SUBS, subsSkus, new Runnable() {
                    @Override
                    public void run() {
                        finishInventory(listener, new BillingResult(BillingClient.BillingResponse.OK,
                                "Inventory refresh successful."), inventory);
                    }
                });
            }
        });
    }

    private void finishInventory(QueryInventoryListener listener, BillingResult result, Inventory inventory) {
        // The slot is freed before the disposed check, so a disposed helper still releases it.
        flagEndAsync();
        if (!disposed && listener != null) {
            listener.onQueryInventoryFinished(result, inventory);
        }
    }

    private int queryPurchases(Inventory inventory, String itemType) {
        com.android.billingclient.api.Purchase.PurchasesResult r = client.queryPurchases(itemType);
        if (r.getResponseCode() != BillingClient.BillingResponse.OK) {
            return r.getResponseCode();
        }
        if (r.getPurchasesList() != null) {
            for (com.android.billingclient.api.Purchase p : r.getPurchasesList()) {
                // A purchase whose JSON fails to parse is logged and skipped, and the remaining
                // purchases are still added.
                try {
                    inventory.addPurchase(new Purchase(itemType, p.getOriginalJson()));
                } catch (JSONException e) {
                    AppUtils.logError(TAG, "Failed to parse purchase data: " + p.getOriginalJson());
                }
            }
        }
        return BillingClient.BillingResponse.OK;
    }

    private void querySkuDetails(final Inventory inventory, final String itemType, List<String> skus, final Runnable next) {
        // An empty list, or a disposed helper, skips the request and continues the chain
        // immediately on the current thread.
        if (skus.isEmpty() || disposed) {
            next.run();
            return;
        }
        client.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(skus).setType(itemType).build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(int responseCode, List<com.android.billingclient.api.SkuDetails> list) {
                        if (responseCode == BillingClient.BillingResponse.OK && list != null) {
                            for (com.android.billingclient.api.SkuDetails d : list) {
                                inventory.addSkuDetails(new SkuDetails(itemType, d.getSku(), d.getPrice(),
                                        d.getTitle()));
                            }
                        } else {
                            AppUtils.logError(TAG, "getSkuDetails() failed: " + BillingResult.describe(responseCode));
                        }
                        // next runs whatever the response, so the chain always reaches
                        // finishInventory.
                        next.run();
                    }
                });
    }

    private static List<String> skuList(List<String> owned, List<String> more) {
        List<String> skus = new ArrayList<>(owned);
        if (more != null) {
            for (String sku : more) {
                if (!skus.contains(sku)) {
                    skus.add(sku);
                }
            }
        }
        return skus;
    }

    /**
     * Consumes an owned in-app product; subscriptions can't be consumed.
     *
     * @throws BillingException when another operation is running
     * @throws IllegalStateException when the helper is not set up
     */
    public void consumeAsync(final Purchase purchase, final ConsumeFinishedListener listener) throws BillingException {
        checkNotDisposed();
        checkSetupDone("consume");
        // The type is checked before the slot is taken, so a rejected item never occupies it. Its
        // DEVELOPER_ERROR is still posted to the main thread.
        if (!ITEM_TYPE_INAPP.equals(purchase.getItemType())) {
            final BillingResult result = new BillingResult(BillingClient.BillingResponse.DEVELOPER_ERROR,
                    "Items of type '" + purchase.getItemType() + "' can't be consumed.");
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onConsumeFinished(purchase, result);
                    }
                }
            });
            return;
        }
        flagStartAsync("consume");
        client.consumeAsync(purchase.getToken(), new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(int responseCode, String purchaseToken) {
                // The slot is freed before the listener runs, and a disposed helper skips the
                // listener.
                flagEndAsync();
                if (!disposed && listener != null) {
                    listener.onConsumeFinished(purchase, new BillingResult(responseCode,
                            responseCode == BillingClient.BillingResponse.OK ? "Successful consume of sku " + purchase.getSku()
                                    : "Error consuming sku " + purchase.getSku()));
                }
            }
        });
    }

    /**
     * Ends the connection; the helper can't be used afterwards and pending listeners aren't called.
     */
    public void dispose() {
        setupDone = false;
        // disposed is set before the connection ends, so callbacks that check it drop their
        // results.
        disposed = true;
        purchaseFlowRunning = false;
        purchaseListener = null;
        if (client != null) {
            client.endConnection();
        }
        client = null;
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("Billing helper was disposed of, so it cannot be used.");
        }
    }

    private void checkSetupDone(String operation) {
        // A missing setup is an IllegalStateException, which is unchecked, unlike the
        // BillingException for a busy slot.
        if (!setupDone) {
            AppUtils.logError(TAG, "Illegal state for operation (" + operation + "): billing helper is not set up.");
            throw new IllegalStateException("Billing helper is not set up. Can't perform operation: " + operation);
        }
    }

    private void flagStartAsync(String operation) throws BillingException {
        // A second operation fails here with both names in the message, for example consume while
        // "refresh inventory" runs.
        if (asyncInProgress) {
            throw new BillingException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
        asyncInProgress = true;
        AppUtils.logDebug(TAG, "Starting async operation: " + operation);
    }

    private void flagEndAsync() {
        AppUtils.logDebug(TAG, "Ending async operation: " + asyncOperation);
        asyncOperation = "";
        asyncInProgress = false;
    }
}
