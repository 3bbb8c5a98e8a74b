package com.android.billingclient.api;

/** STAND-IN for the Play billing client (see StandInStore): a product of the store. */
public class SkuDetails {

    private final String sku;
    private final String type;
    private final String price;

    /**
     * The Play class instead parses one JSON string.
     */
    public SkuDetails(String sku, String type, String price) {
        this.sku = sku;
        this.type = type;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    public String getPrice() {
        return price;
    }
}
