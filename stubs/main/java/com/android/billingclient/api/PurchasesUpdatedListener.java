package com.android.billingclient.api;

import java.util.List;

/** STAND-IN for the Play billing client (see StandInStore). */
public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
