package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the Play billing client (see StandInStore). It connects at once and answers from
 * the stand-in store: its products, its purchases, and a purchase flow that ends without a
 * purchase unless the store already holds one for the product.
 */
public class BillingClient {

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Answers OK at once and never disconnects, unlike Play, which binds to its service and
     * answers later.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    /**
     * Calls back before returning, unlike Play's asynchronous query.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        synchronized (StandInStore.class) {
            for (SkuDetails product : StandInStore.products) {
                if (params.getSkusList().contains(product.getSku()) && product.getType().equals(params.getType())) {
                    found.add(product);
                }
            }
        }
        responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> found = new ArrayList<>();
        synchronized (StandInStore.class) {
            for (Purchase purchase : StandInStore.purchases) {
                if (skuType.equals(typeOf(purchase.getSkus().get(0)))) {
                    found.add(purchase);
                }
            }
        }
        return new Purchase.PurchasesResult(found);
    }

    /**
     * No purchase screen opens and the activity is ignored; the listener is told before this
     * returns, unlike Play, which reports the user's later choice.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        SkuDetails product = params.getSkuDetails();
        BillingResult result;
        List<Purchase> bought = null;
        synchronized (StandInStore.class) {
            if (product == null || !StandInStore.products.contains(product)) {
                result = new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE);
            } else {
                bought = new ArrayList<>();
                for (Purchase purchase : StandInStore.purchases) {
                    if (purchase.getSkus().contains(product.getSku())) {
                        bought.add(purchase);
                    }
                }
                result = new BillingResult(bought.isEmpty() ? BillingResponseCode.USER_CANCELED : BillingResponseCode.OK);
            }
        }
        listener.onPurchasesUpdated(result, bought == null || bought.isEmpty() ? null : bought);
        return result;
    }

    /** The type of a product that the store knows; a purchase of an unknown one is listed nowhere. */
    private static String typeOf(String sku) {
        for (SkuDetails product : StandInStore.products) {
            if (product.getSku().equals(sku)) {
                return product.getType();
            }
        }
        return null;
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Unlike Play, builds without checking the listener or enablePendingPurchases.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
