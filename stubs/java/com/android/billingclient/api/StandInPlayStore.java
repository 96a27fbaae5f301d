// Stand-in for Google Play billing (not served here): the Play Store's side of the Play Billing
// Library, which is not on this machine. It answers UNPAID: no owned product, no subscription, and
// every purchase flow ends with BILLING_UNAVAILABLE. Only tests may switch it to paid
// (setPaidForTests); no code of the app does. A paid purchase's token is "standin-paid." + nonce + "." +
// the first 16 hex digits of SHA-256("standin-paid|" + packageName + "|" + sku + "|" + nonce).
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * The answers BillingClientImpl gets. Unpaid (the only state outside tests) nothing is owned and
 * nothing can be bought. Paid, a purchase flow succeeds at once and the product is owned (in this
 * process) until it is consumed or the switch goes back to unpaid.
 */
public final class StandInPlayStore {

    /** Marks a purchase token that the stand-in issued for a paid purchase. */
    private static final String TOKEN_PREFIX = "standin-paid.";

    private static volatile boolean paid = false;
    private static final List<Purchase> owned = new ArrayList<>();
    private static final SecureRandom random = new SecureRandom();

    private StandInPlayStore() {
    }

    /**
     * Tests only: true lets purchase flows succeed, as for an account that pays; false (the
     * start state) goes back to unpaid and forgets every owned product. No app code calls this.
     */
    public static void setPaidForTests(boolean paidAccount) {
        synchronized (owned) {
            paid = paidAccount;
            if (!paidAccount) {
                owned.clear();
            }
        }
    }

    /** Whether the stand-in answers as for a paying account (only ever true in tests). */
    public static boolean isPaid() {
        return paid;
    }

    /** The owned products of skuType. */
    static List<Purchase> owned(String skuType) {
        List<Purchase> list = new ArrayList<>();
        synchronized (owned) {
            for (Purchase p : owned) {
                if (skuType.equals(typeOf(p))) {
                    list.add(p);
                }
            }
        }
        return list;
    }

    /**
     * Buys sku for packageName: unpaid BILLING_UNAVAILABLE; paid OK with the new purchase added
     * to bought (ITEM_ALREADY_OWNED when it is owned already).
     */
    static int buy(String packageName, String sku, String skuType, List<Purchase> bought) {
        synchronized (owned) {
            if (!paid) {
                return BillingClient.BillingResponse.BILLING_UNAVAILABLE;
            }
            if (sku == null || skuType == null) {
                return BillingClient.BillingResponse.DEVELOPER_ERROR;
            }
            for (Purchase p : owned) {
                if (sku.equals(p.getSku())) {
                    return BillingClient.BillingResponse.ITEM_ALREADY_OWNED;
                }
            }
            String nonce = nonce();
            try {
                JSONObject json = new JSONObject();
                json.put("orderId", "STANDIN." + nonce);
                json.put("packageName", packageName);
                json.put("productId", sku);
                json.put("purchaseTime", System.currentTimeMillis());
                json.put("purchaseState", 0);
                json.put("purchaseToken", TOKEN_PREFIX + nonce + "." + check(packageName, sku, nonce));
                if (BillingClient.SkuType.SUBS.equals(skuType)) {
                    json.put("autoRenewing", true);
                }
                json.put("type", skuType);
                // No signing key here: purchases carry an empty signature.
                Purchase purchase = new Purchase(json.toString(), "");
                owned.add(purchase);
                bought.add(purchase);
                return BillingClient.BillingResponse.OK;
            } catch (JSONException e) {
                return BillingClient.BillingResponse.ERROR;
            }
        }
    }

    /** Consumes the owned in-app product with purchaseToken. */
    static int consume(String purchaseToken) {
        synchronized (owned) {
            for (Purchase p : owned) {
                if (p.getPurchaseToken().equals(purchaseToken)) {
                    if (!BillingClient.SkuType.INAPP.equals(typeOf(p))) {
                        return BillingClient.BillingResponse.DEVELOPER_ERROR;
                    }
                    owned.remove(p);
                    return BillingClient.BillingResponse.OK;
                }
            }
        }
        return BillingClient.BillingResponse.ITEM_NOT_OWNED;
    }

    private static String typeOf(Purchase p) {
        try {
            return new JSONObject(p.getOriginalJson()).optString("type");
        } catch (JSONException e) {
            return "";
        }
    }

    private static String nonce() {
        byte[] bytes = new byte[8];
        random.nextBytes(bytes);
        return hex(bytes);
    }

    private static String check(String packageName, String sku, String nonce) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(("standin-paid|" + packageName + "|" + sku + "|" + nonce)
                    .getBytes(StandardCharsets.UTF_8));
            return hex(hash).substring(0, 16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
