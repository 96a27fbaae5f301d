/*
 * Handles in-app purchases of two credit packs through BillingHelper and reports each one to the
 * community server. setupBilling disposes any old helper and builds a new one from the bound
 * activity. Once setup succeeds it queries the inventory, and any pack already owned is posted
 * through sendPurchase and consumed after the server accepts it. A purchase started by
 * buyCreditPack1 or buyCreditPack3 returns through handleActivityResult into purchaseListener,
 * which posts a top-up with sendTopUp, consumes the pack on success and refreshes the credits. A
 * null billingHelper means billing is not ready, and entry points that find it null show an alert
 * and restart setup; the one progressDialog field is shared by both server posts.
 */
package io.zentevan.painnt;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.view.Window;
import android.widget.Toast;

import com.obvotra.components.billing.BillingHelper;
import com.obvotra.components.billing.BillingResult;
import com.obvotra.components.billing.Inventory;
import com.obvotra.components.billing.Purchase;
import com.obvotra.components.billing.SkuDetails;
import com.obvotra.components.community.CommunityUtils;
import com.obvotra.components.network.NameValuePair;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Helper class to manage inapp billing
 *
 */

public class BillingManager {
    /**
     * Only binds the activity; nothing talks to billing until setupBilling is called.
     */
    BillingManager(@NonNull Activity activity) {
        bindActivity(activity);
    }

    /**
     * The application context outlives the activity and is used for the setup toast, while the
     * activity is held only weakly so this manager does not keep a destroyed activity reachable.
     * Calling this again replaces both.
     */
    private void bindActivity(@NonNull Activity activity) {
        appContext = activity.getApplicationContext();
        activityRef = new WeakReference<>(activity);
    }

    private BillingHelper createHelper(@NonNull Activity activity) {
        return new BillingHelper(activity);
    }

    // Billing
    private BillingHelper billingHelper;
    private Context appContext;
    private WeakReference<Activity> activityRef;

    // Listener that's called when we find out about owned items and
    // SKU details we queried
    private BillingHelper.QueryInventoryListener inventoryListener
            = new BillingHelper.QueryInventoryListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
            // On a failed query nothing is submitted, and owned packs stay unconsumed until a
            // later query succeeds.
            if (result.isFailure()) {
                return;
            }

            // Each pack is checked on its own, so owning both sends two server posts; each creates
            // its own progress dialog in the shared field.
            if (inventory.hasPurchase("io.zentevan.painnt.render_credit_pack_1")) {
                SkuDetails sku_detail = inventory.getSkuDetails("io.zentevan.painnt.render_credit_pack_1");
                if (sku_detail != null) {
                    sku_detail.describe();
                }
                // try submitting the purchase to have it confirmed
                sendPurchase(activityRef.get(), inventory.getPurchase("io.zentevan.painnt.render_credit_pack_1"));
            }

            if (inventory.hasPurchase("io.zentevan.painnt.render_credit_pack_3")) {
                SkuDetails sku_detail = inventory.getSkuDetails("io.zentevan.painnt.render_credit_pack_3");
                if (sku_detail != null) {
                    sku_detail.describe();
                }
                // try submitting the purchase to have it confirmed
                sendPurchase(activityRef.get(), inventory.getPurchase("io.zentevan.painnt.render_credit_pack_3"));
            }

        }
    };

    void buyCreditPack1(Activity activity) {
        launchPurchase(activity, "inapp", "io.zentevan.painnt.render_credit_pack_1");
    }

    void buyCreditPack3(Activity activity) {
        launchPurchase(activity, "inapp", "io.zentevan.painnt.render_credit_pack_3");
    }

    /**
     * Without an activity it returns silently. With no helper (setup never ran, failed before
     * creation, or the helper was disposed) it alerts, rebinds to this activity and restarts setup
     * instead of buying, so the user has to tap again. Otherwise the result comes back through
     * handleActivityResult and then purchaseListener.
     */
    private void launchPurchase(Activity activity, String type, String sku) {
        if (activity == null) {
            return;
        }
        if (billingHelper == null) {
            showAlert(activity, R.string.gp_problem);
            bindActivity(activity);
            setupBilling();
        } else {
            String payload = getPayload();
            try {
                billingHelper.launchPurchaseFlow(activity, sku,
                        20202, purchaseListener, payload);
            } catch (BillingHelper.BillingException | IllegalStateException e) {
                // When the helper refuses to launch, the user sees the purchase-in-progress alert
                // and the helper is dropped, so the next attempt takes the setup branch above.
                showAlert(activity, R.string.purchase_in_progress);
                disposeHelper();
            }
        }
    }

    private String getPayload() {
        return "";
    }

    /**
     * A null context, for example a collected activity reference, means no dialog is shown.
     */
    private static void showAlert(Context context, @StringRes int message) {
        if (context != null) {
            AlertDialog.Builder bld = new AlertDialog.Builder(
                    context, R.style.Theme_AlertDialogStyle);
            bld.setMessage(message);
            bld.setPositiveButton(context.getString(R.string.ok_normal), null);
            bld.create().show();
        }
    }

    // Callback for when a purchase is finished
    private BillingHelper.PurchaseFinishedListener purchaseListener
            = new BillingHelper.PurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
            // A failed purchase only alerts the user; nothing is posted or consumed.
            if (result.isFailure()) {
                AppUtils.logDebug("InApps", "ERROR " + result.getMessage());
                showAlert(activityRef.get(), R.string.purchase_not_completed);
            } else if (!verifyPurchase(purchase)) {
                AppUtils.logError("InApps", "Error purchasing. Authenticity verification failed.");
            } else {
                AppUtils.logDebug("InApps", "Purchase successful.");

                // Both pack SKUs follow the same top-up path. Any other SKU is logged as
                // successful but is neither posted nor consumed.
                switch (purchase.getSku()) {
                    case "io.zentevan.painnt.render_credit_pack_1":
                        AppUtils.logDebug("InApps", "SKU5");
                        sendTopUp(activityRef.get(), purchase);
                        break;
                    case "io.zentevan.painnt.render_credit_pack_3":
                        AppUtils.logDebug("InApps", "SKU50");
                        sendTopUp(activityRef.get(), purchase);
                        break;
                }
            }
        }
    };

    /** Accepts every purchase. */
    private static boolean verifyPurchase(Object obj) {
        return true;
    }

    /**
     * Shared by sendTopUp and sendPurchase. Each call overwrites it, so a callback dismisses
     * whichever dialog was created last.
     */
    private ProgressDialog progressDialog;
    /**
     * Posts package name, SKU and token as form fields to the top-up URL. The pack is consumed
     * only inside the success callback, so a failed post leaves it owned and the next inventory
     * query resubmits it through sendPurchase.
     */
    private void sendTopUp(final Activity activity, final Purchase purchase) {
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        parameters.add(new NameValuePair("user[package]", purchase.getPackageName()));
        parameters.add(new NameValuePair("user[sku]", purchase.getSku()));
        parameters.add(new NameValuePair("user[token]", purchase.getToken()));

        Runnable run_ok = new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                AppUtils.logDebug("InApps", "run: BOUGHT SUCCESS");
                try {
                    billingHelper.consumeAsync(purchase, consumeListener);
                } catch (BillingHelper.BillingException e) {
                    e.printStackTrace();
                }

                // The activity given here must be a NewStyleActivity, or this cast throws.
                if (activity != null) {
                  ((NewStyleActivity) activity).updateCredits();
                }
            }
        };

        CommunityUtils.ErrorCallback run_err = new CommunityUtils.ErrorCallback() {
            @Override
            public void onError(int code, String message) {
                // On error only the dialog is closed; the purchase stays unconsumed.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                AppUtils.logDebug("InApps", "run: BOUGHT ERROR");
            }
        };

        // Requires a non-null activity, since it is used both to build the dialog and to read its
        // message.
        progressDialog = new ProgressDialog(activity, R.style.Theme_ProgressDialogStyle);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setMessage(activity.getString(R.string.loading));
        progressDialog.show();

        String server = CommunityUtils.serverUrl((Context) activity);
        AppUtils.logDebug("InApps", "POST TOPUP");
        CommunityUtils.postForm(activity, CommunityUtils.topUpCreditUrl(server), parameters,
                run_ok, run_err, -100, null);
    }

    /**
     * Same post as sendTopUp but without the package name and without refreshing credits. On error
     * it restarts setup, and a successful setup queries the inventory again and resubmits the
     * owned pack, so each failure leads to another attempt.
     */
    private void sendPurchase(final Activity activity, final Purchase purchase) {
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        parameters.add(new NameValuePair("user[sku]", purchase.getSku()));
        parameters.add(new NameValuePair("user[token]", purchase.getToken()));

        Runnable run_ok = new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                AppUtils.logDebug("InApps", "run: BOUGHT SUCCESS");
                try {
                    billingHelper.consumeAsync(purchase, consumeListener);
                } catch (BillingHelper.BillingException e) {
                    e.printStackTrace();
                }
            }
        };

        CommunityUtils.ErrorCallback run_err = new CommunityUtils.ErrorCallback() {
            @Override
            public void onError(int code, String message) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                AppUtils.logDebug("InApps", "run: BOUGHT ERROR");

                setupBilling();
            }
        };

        progressDialog = new ProgressDialog(activity, R.style.Theme_ProgressDialogStyle);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setMessage(activity.getString(R.string.loading));
        progressDialog.show();

        String server = CommunityUtils.serverUrl((Context) activity);
        CommunityUtils.postForm(activity, CommunityUtils.topUpCreditUrl(server), parameters,
                run_ok, run_err, -100, null);
    }

    // Called when consumption is complete
    private BillingHelper.ConsumeFinishedListener consumeListener =
            new BillingHelper.ConsumeFinishedListener() {
                @Override
                public void onConsumeFinished(Purchase purchase, BillingResult result) {
                    // The consume result is only logged; a failed consume is not retried here.
                    if (result.isSuccess()) {
                        AppUtils.logDebug("InApps", "onConsumeFinished: ok");
                    } else {
                        AppUtils.logDebug("InApps", "onConsumeFinished: error");
                    }
                }
            };

    /**
     * Asks the helper for owned items, passing both pack SKUs, and delivers the answer to
     * inventoryListener. With no helper it runs setup, which calls back here once setup succeeds.
     * Exceptions from the helper are swallowed, so the query is simply skipped.
     */
    private void queryInventory() {
        try {
            if (billingHelper != null) {
                List<String> moreSub = new LinkedList<>();
                moreSub.add("io.zentevan.painnt.render_credit_pack_1");
                moreSub.add("io.zentevan.painnt.render_credit_pack_3");
                billingHelper.queryInventoryAsync(true, null,
                        moreSub, inventoryListener);
            } else {
                setupBilling();
            }
        } catch (BillingHelper.BillingException | IllegalStateException e) {
            //do nothing
        }
    }

    // Creates a new helper object.
    // Also starts the setup.
    void setupBilling() {
        // Disposing first means repeated calls never leave two helpers alive. If the activity is
        // gone, billingHelper stays null and no setup happens.
        disposeHelper();
        if (activityRef != null && activityRef.get() != null) {
            billingHelper = createHelper(activityRef.get());
        }
        if (billingHelper != null) {
            try {
                billingHelper.startSetup(new BillingHelper.SetupFinishedListener() {
                    @Override
                    public void onSetupFinished(BillingResult result) {
                        // A null or failed result is logged and, only in debug builds with a
                        // non-null result, shown as a toast. The helper stays assigned, but no
                        // inventory query runs.
                        if (result == null || !result.isSuccess()) {
                            AppUtils.logError("InApps", "Problem setting up In-app Billing: " + result);
                            if (appContext != null && result != null && AppConfig.DEBUG) {
                                Toast.makeText(appContext, "Error Checking inapps. "
                                                + result.getMessage() + ". Code:1005", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            AppUtils.logDebug("InApps", "IAB set up!!");
                            // Inventory is queried only after setup reports success.
                            queryInventory();
                        }
                    }
                });
            } catch (IllegalStateException e) {
                //do nothing
            }
        }
    }

    /**
     * The field is nulled even when dispose throws IllegalArgumentException, so later calls always
     * see no helper.
     */
    private void disposeHelper() {
        if (billingHelper != null) {
            try {
                billingHelper.dispose();
            } catch (IllegalArgumentException e) {
                //do nothing
            }
        }
        billingHelper = null;
    }

    /**
     * Must be forwarded from the activity's onActivityResult so purchase results reach the helper.
     * With no helper it prefers the activity passed in, falls back to the stored reference,
     * returns if both are null, and otherwise alerts, rebinds and restarts setup. With a helper,
     * its boolean answer is not acted on.
     */
    void handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (billingHelper == null) {
            Activity target;
            if (activity != null) {
                target = activity;
            } else {
                target = activityRef.get();
            }
            if (target == null) {
                return;
            }
            showAlert(target, R.string.gp_problem);
            bindActivity(target);
            setupBilling();
        } else if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
        }
    }
}
