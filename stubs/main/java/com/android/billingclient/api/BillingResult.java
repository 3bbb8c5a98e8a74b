package com.android.billingclient.api;

/** STAND-IN for the Play billing client (see StandInStore): the outcome of a call. */
public class BillingResult {

    private final int responseCode;

    public BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
