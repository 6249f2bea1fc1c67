package com.android.billingclient.api;

import java.util.List;

/**
 * Stands in for the Play Billing library's listener of a purchases query: it is told the result
 * and the purchases (a List of Purchase) that the store reports.
 */
public interface PurchaseListener {
    void onPurchaseResult(FetchRequest result, List purchases);
}
