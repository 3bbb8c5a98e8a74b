package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the Play store behind the billing client, which can't be reached here. This
 * package holds only the members of the billing API that the app calls. The store knows no
 * products and holds no purchases, so every answer is unpaid: only a test's own call adds a
 * product or a purchase, so that the app's restore and purchase paths can be run.
 */
public final class StandInStore {

    static final List<SkuDetails> products = new ArrayList<>();
    static final List<Purchase> purchases = new ArrayList<>();

    private StandInStore() {}

    public static synchronized void addProduct(SkuDetails product) {
        products.add(product);
    }

    public static synchronized void addPurchase(Purchase purchase) {
        purchases.add(purchase);
    }

    public static synchronized void clear() {
        products.clear();
        purchases.clear();
    }
}
