package io.zentevan.painnt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

import com.obvotra.components.billing.BillingHelper;
import com.obvotra.components.billing.BillingResult;
import com.obvotra.components.billing.Inventory;
import com.obvotra.components.billing.Purchase;
import com.obvotra.components.billing.SkuDetails;
import com.obvotra.components.utils.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The subscriptions that unlock the app (weekly, monthly, yearly), bought and checked through
 * Google Play. What Google Play reports is kept in the default preferences under the
 * subscription's id: "<id>State" (0 purchased, 1 canceled, 2 refunded), "<id>Time" (purchase
 * time in ms) and "<id>AutoRenewing"; "unlock_active" holds the id of the subscription in force.
 * refreshUnlockState reads them back and is the app's one unlock state.
 */
public class SubscriptionManager {

    private static final String TAG = "Subscriptions";

    static final String SKU_WEEK = "io.zentevan.painnt.pro_week";
    static final String SKU_MONTH = "io.zentevan.painnt.pro_month";
    static final String SKU_YEAR = "io.zentevan.painnt.pro_year";
    /** Checked in this order: the longest subscription owned is the active one. */
    private static final String[] SKUS = {SKU_YEAR, SKU_MONTH, SKU_WEEK};

    /** Request code of the purchase flow. */
    static final int REQUEST_CODE = 10101;

    private static final String PREF_ACTIVE = "unlock_active";
    private static final int STATE_REFUNDED = 2;

    /** Localized prices from Google Play; null until known. */
    public static String weekPrice;
    public static String monthPrice;
    public static String yearPrice;

    private static String activeUnlock;

    private final Context appContext;
    private WeakReference<Activity> activityRef;
    private BillingHelper billingHelper;
    private boolean setupDone = false;
    private final List<Runnable> pendingActions = new ArrayList<>();
    private boolean tellSetupFailure = false;
    private boolean querying = false;
    private Runnable pendingPurchase;

    public SubscriptionManager(Activity activity) {
        appContext = activity.getApplicationContext();
        activityRef = new WeakReference<>(activity);
    }

    /**
     * Asks Google Play which subscriptions are owned, stores the answer and the prices.
     */
    public void checkSubscriptions() {
        whenReady(new Runnable() {
            @Override
            public void run() {
                if (querying) {
                    return;
                }
                try {
                    querying = true;
                    billingHelper.queryInventoryAsync(true, null, Arrays.asList(SKUS), inventoryListener);
                } catch (BillingHelper.BillingException | IllegalStateException e) {
                    AppUtils.logDebug(TAG, "inventory not queried: " + e.getMessage());
                    afterQuery();
                }
            }
        }, false);
    }

    public void buyYear(Activity activity) {
        buy(activity, SKU_YEAR);
    }

    public void buyMonth(Activity activity) {
        buy(activity, SKU_MONTH);
    }

    public void buyWeek(Activity activity) {
        buy(activity, SKU_WEEK);
    }

    private void buy(final Activity activity, final String sku) {
        if (activity == null) {
            return;
        }
        activityRef = new WeakReference<>(activity);
        final Runnable launch = new Runnable() {
            @Override
            public void run() {
                if (billingHelper == null) {
                    return;
                }
                try {
                    billingHelper.launchSubscriptionPurchaseFlow(activity, sku, REQUEST_CODE, purchaseListener, "");
                } catch (BillingHelper.BillingException | IllegalStateException e) {
                    showAlert(activity, activity.getString(R.string.purchase_in_progress));
                }
            }
        };
        whenReady(new Runnable() {
            @Override
            public void run() {
                // A purchase asked for while the subscriptions are being checked starts after that.
                if (querying) {
                    pendingPurchase = launch;
                } else {
                    launch.run();
                }
            }
        }, true);
    }

    /**
     * Hands a result of the purchase flow's request (10101) to the billing helper.
     */
    public void handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (billingHelper != null) {
            billingHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Ends the connection to Google Play; a later call sets it up again.
     */
    public void reset() {
        if (billingHelper != null) {
            billingHelper.dispose();
        }
        billingHelper = null;
        setupDone = false;
        pendingActions.clear();
        tellSetupFailure = false;
        querying = false;
        pendingPurchase = null;
    }

    /**
     * Runs action once the billing helper is set up (at once when it is). When the set-up fails
     * the waiting actions are dropped, and the user is told why if one of them asked so.
     */
    private void whenReady(Runnable action, boolean tellUser) {
        if (billingHelper != null && setupDone) {
            action.run();
            return;
        }
        pendingActions.add(action);
        tellSetupFailure = tellSetupFailure || tellUser;
        if (billingHelper != null) {
            // the set-up is running
            return;
        }
        Activity activity = activityRef.get();
        if (activity == null) {
            pendingActions.clear();
            return;
        }
        final BillingHelper helper = new BillingHelper(activity);
        billingHelper = helper;
        helper.startSetup(new BillingHelper.SetupFinishedListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                if (helper != billingHelper) {
                    return;
                }
                List<Runnable> actions = new ArrayList<>(pendingActions);
                pendingActions.clear();
                boolean tell = tellSetupFailure;
                tellSetupFailure = false;
                if (result.isSuccess()) {
                    setupDone = true;
                    for (Runnable r : actions) {
                        r.run();
                    }
                } else {
                    AppUtils.logError(TAG, "Problem setting up billing: " + result.getMessage());
                    reset();
                    Activity a = activityRef.get();
                    if (tell && a != null) {
                        showAlert(a, a.getString(R.string.gp_problem) + "\n" + result.getMessage());
                    }
                }
            }
        });
    }

    private final BillingHelper.QueryInventoryListener inventoryListener = new BillingHelper.QueryInventoryListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
            if (result.isFailure()) {
                // Nothing known: the stored state stays as it was.
                AppUtils.logError(TAG, "Failed to query inventory: " + result.getMessage());
                afterQuery();
                return;
            }
            SkuDetails week = inventory.getSkuDetails(SKU_WEEK);
            SkuDetails month = inventory.getSkuDetails(SKU_MONTH);
            SkuDetails year = inventory.getSkuDetails(SKU_YEAR);
            if (week != null) {
                weekPrice = week.getPrice();
            }
            if (month != null) {
                monthPrice = month.getPrice();
            }
            if (year != null) {
                yearPrice = year.getPrice();
            }

            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
            String active = null;
            for (String sku : SKUS) {
                Purchase purchase = inventory.getPurchase(sku);
                if (purchase != null) {
                    putPurchase(edit, purchase);
                    if (active == null && purchase.getPurchaseState() != STATE_REFUNDED) {
                        active = sku;
                    }
                } else {
                    edit.remove(sku + "State");
                    edit.remove(sku + "Time");
                    edit.remove(sku + "AutoRenewing");
                }
            }
            if (active != null) {
                edit.putString(PREF_ACTIVE, active);
            } else {
                edit.remove(PREF_ACTIVE);
            }
            edit.apply();
            activeUnlock = active;
            AppUtils.logDebug(TAG, "active subscription: " + active);
            afterQuery();
        }
    };

    /** Ends the subscription check and starts the purchase that waited for it. */
    private void afterQuery() {
        querying = false;
        Runnable next = pendingPurchase;
        pendingPurchase = null;
        if (next != null) {
            next.run();
        }
    }

    private final BillingHelper.PurchaseFinishedListener purchaseListener = new BillingHelper.PurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
            Activity activity = activityRef.get();
            if (result.isFailure() || purchase == null) {
                AppUtils.logDebug(TAG, "purchase not completed: " + result.getMessage());
                if (activity != null) {
                    showAlert(activity, activity.getString(R.string.purchase_not_completed) + "\n" + result.getMessage());
                }
                return;
            }
            AppUtils.logDebug(TAG, "subscribed: " + purchase.getSku());
            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
            putPurchase(edit, purchase);
            edit.putString(PREF_ACTIVE, purchase.getSku());
            edit.apply();
            activeUnlock = purchase.getSku();
            if (activity != null && !activity.isFinishing()) {
                SubscriptionDialogs.showLockedDialog(activity, SubscriptionManager.this, null, null, true);
            }
        }
    };

    private static void putPurchase(SharedPreferences.Editor edit, Purchase purchase) {
        edit.putInt(purchase.getSku() + "State", purchase.getPurchaseState());
        edit.putLong(purchase.getSku() + "Time", purchase.getPurchaseTime());
        edit.putBoolean(purchase.getSku() + "AutoRenewing", purchase.isAutoRenewing());
    }

    private static void showAlert(Activity activity, String message) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity, R.style.Theme_AlertDialogStyle)
                .setMessage(message)
                .setPositiveButton(R.string.ok_normal, null)
                .show();
    }

    /**
     * Whether a subscription is in force, from what Google Play last reported (stored in the
     * preferences); also sets getActiveUnlock.
     */
    public static boolean refreshUnlockState(Context context) {
        if (context == null) {
            return activeUnlock != null;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String active = prefs.getString(PREF_ACTIVE, null);
        if (active != null && (!prefs.contains(active + "State")
                || prefs.getInt(active + "State", 0) == STATE_REFUNDED)) {
            active = null;
        }
        activeUnlock = active;
        return active != null;
    }

    /**
     * The id of the subscription in force (e.g. "io.zentevan.painnt.pro_year"), as
     * refreshUnlockState last found it; null when there is none.
     */
    public static String getActiveUnlock() {
        return activeUnlock;
    }
}
