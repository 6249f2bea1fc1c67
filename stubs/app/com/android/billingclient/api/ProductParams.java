package com.android.billingclient.api;

/**
 * Stands in for the Play Billing library: one product of a purchase-flow request
 * (ProductDetailsParams), the product's details and the token of the offer to buy.
 */
public final class ProductParams {
    public a0.k productDetails;
    public String offerToken;
}
