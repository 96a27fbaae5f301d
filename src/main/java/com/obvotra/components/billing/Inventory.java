package com.obvotra.components.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What BillingHelper.queryInventoryAsync found: the owned products and the product details,
 * each by product id.
 */
public class Inventory {

    private final Map<String, SkuDetails> skuMap = new HashMap<>();
    private final Map<String, Purchase> purchaseMap = new HashMap<>();

    Inventory() {
    }

    /** The details of sku, or null when they weren't asked for or Google Play has none. */
    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    /** The purchase of sku, or null when it isn't owned. */
    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }

    /** Whether sku is owned. */
    public boolean hasPurchase(String sku) {
        return purchaseMap.containsKey(sku);
    }

    /** The ids of the owned products of itemType. */
    List<String> getAllOwnedSkus(String itemType) {
        List<String> result = new ArrayList<>();
        for (Purchase p : purchaseMap.values()) {
            if (p.getItemType().equals(itemType)) {
                result.add(p.getSku());
            }
        }
        return result;
    }

    void addSkuDetails(SkuDetails d) {
        skuMap.put(d.getSku(), d);
    }

    void addPurchase(Purchase p) {
        purchaseMap.put(p.getSku(), p);
    }
}
