package com.android.billingclient.api;

import java.util.List;

/** STAND-IN for the Play billing client (see StandInStore). */
public interface SkuDetailsResponseListener {

    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
