package com.android.billingclient.api;

/**
 * Stands in for the Play Billing library: one product of a product-details query
 * (QueryProductDetailsParams.Product).
 */
public final class PurchaseProduct {
    public String productId;
    /** "inapp" for a one-time product. */
    public String productType;
}
