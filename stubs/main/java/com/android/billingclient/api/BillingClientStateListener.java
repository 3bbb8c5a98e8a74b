package com.android.billingclient.api;

/** STAND-IN for the Play billing client (see StandInStore). */
public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
