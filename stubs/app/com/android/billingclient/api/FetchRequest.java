package com.android.billingclient.api;

import com.google.android.gms.internal.play_billing.t_2;

import params.DefaultParams;

import java.util.ArrayList;

/**
 * Stands in for the Play Billing library, which is not available here. The build names two of its
 * classes FetchRequest, told apart by kind: kind 0 is the purchase-flow request (BillingFlowParams)
 * that app.tasks.DispatchTask builds for PurchaseClient.launch; kind 1 is a result (BillingResult)
 * that PurchaseClient hands to the app's listeners. Only the members that the app calls are here.
 */
public final class FetchRequest {
    /** 0: a purchase-flow request; 1: a result. */
    public final int kind;

    /** Result: 0 = OK, 1 = cancelled by the user, 7 = already owned, any other value an error. */
    public int responseCode;
    /** Result: the client's explanation, which BillingManager logs sanitized. */
    public String debugMessage = "";

    /** Request: whether the product's JSON names a package. */
    public boolean packageNameSet;
    /** Request: the subscription-update part; empty for a one-time product. */
    public DefaultParams updateParams;
    /** Request: further items; the app adds none. */
    public ArrayList extraItems;
    /** Request: the products to buy, each a ProductParams. */
    public t_2 productParams;

    public FetchRequest(int kind) {
        this.kind = kind;
    }
}
