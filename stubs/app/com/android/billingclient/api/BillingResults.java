package com.android.billingclient.api;

/**
 * Stands in for the Play Billing library's set of ready-made results; the app's code names only
 * ERROR, the result of a call that failed (code 6).
 */
public final class BillingResults {
    public static final FetchRequest ERROR = PurchaseClient.result(6, "An internal error occurred.");
}
