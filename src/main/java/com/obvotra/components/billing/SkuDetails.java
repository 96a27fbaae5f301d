package com.obvotra.components.billing;

/**
 * A product's details from Google Play: id, kind, localized price and title.
 */
public class SkuDetails {

    private final String itemType;
    private final String sku;
    private final String price;
    private final String title;

    public SkuDetails(String itemType, String sku, String price, String title) {
        this.itemType = itemType;
        this.sku = sku;
        this.price = price;
        this.title = title;
    }

    public String getSku() {
        return sku;
    }

    /** The localized price, e.g. "US$ 1.99". */
    public String getPrice() {
        return price;
    }

    /** One line for the log: id, kind, price and title. */
    public String describe() {
        return "SkuDetails: " + sku + " (" + itemType + ") " + price + " - " + title;
    }

    @Override
    public String toString() {
        return describe();
    }
}
