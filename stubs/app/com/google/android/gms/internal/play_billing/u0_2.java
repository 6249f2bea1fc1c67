package com.google.android.gms.internal.play_billing;

import com.android.billingclient.api.FetchRequest;
import com.android.billingclient.api.PurchaseClient;
import com.android.billingclient.api.PurchaseListener;

import java.util.function.Consumer;

/**
 * Stands in for the Play Billing library: what PurchaseClient.submit runs when a call of client L
 * has not finished in time. Kind 1 tells the purchases listener M a timeout and no purchases;
 * kind 0 hands the timeout result to the Consumer M.
 */
public final class u0_2 implements Runnable {
    public final int kind;
    public PurchaseClient L;
    public Object M;

    public u0_2(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        // -3: the service did not answer in time.
        FetchRequest timeout = PurchaseClient.result(-3, "Timed out.");
        L.logFailure(3, kind, timeout);
        if (kind == 1) {
            ((PurchaseListener) M).onPurchaseResult(timeout, y.O);
        } else {
            ((Consumer) M).accept(timeout);
        }
    }
}
