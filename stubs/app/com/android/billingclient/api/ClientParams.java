package com.android.billingclient.api;

/**
 * Stands in for the Play Billing library: the parameters that BillingManager hands to
 * PurchaseClient, one class told apart by kind. 0: acknowledge a purchase (value = its token);
 * 1: query product details (value = a t_2 of PurchaseProduct); 16: connect (value = the
 * BillingManager to tell when the connection is set up).
 */
public final class ClientParams {
    public final int kind;
    public Object value;

    /** The char only tells this constructor apart; its value is not used. */
    public ClientParams(int kind, char unused) {
        this.kind = kind;
    }
}
