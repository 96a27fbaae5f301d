package com.obvotra.components.billing;

/**
 * A product's details from Google Play: id, kind, localized price, title and description.
 */
public class SkuDetails {

    private final String itemType;
    private final String sku;
    private final String price;
    private final String title;
    private final String description;

    public SkuDetails(String itemType, String sku, String price, String title, String description) {
        this.itemType = itemType;
        this.sku = sku;
        this.price = price;
        this.title = title;
        this.description = description;
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    /** The localized price, e.g. "US$ 1.99". */
    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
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
