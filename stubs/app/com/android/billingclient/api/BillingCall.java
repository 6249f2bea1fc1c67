package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Stands in for the Play Billing library: a call that PurchaseClient.submit runs on the client's
 * executor. Kind 3, the only one built, queries the purchases of productType and tells callback
 * on the client's handler.
 */
public final class BillingCall implements Callable<Object> {
    public final int kind;
    public PurchaseListener callback;
    public String productType;
    public PurchaseClient client;

    public BillingCall(int kind) {
        this.kind = kind;
    }

    @Override
    public Object call() {
        // The stand-in store holds one-time products only, and of those only what test code put in
        // storePurchases: none by default.
        ArrayList<Purchase> purchases = new ArrayList<>();
        if ("inapp".equals(productType)) {
            purchases.addAll(PurchaseClient.storePurchases);
        }
        FetchRequest result = PurchaseClient.result(0, "");
        PurchaseListener listener = callback;
        client.handler().post(() -> listener.onPurchaseResult(result, purchases));
        return null;
    }
}
