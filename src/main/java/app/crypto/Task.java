/*
 * Calls a PurchaseClient static dispatcher with owner, arg1 as ClientParams and arg2 as the
 * handler: dispatchProductDetails for kind 0, dispatchReply for any other kind. All three fields
 * must be assigned before run.
 */
package app.crypto;

import app.adb.ProductDetailsHandler;
import app.adb.ReplyHandler;

import com.android.billingclient.api.ClientParams;
import com.android.billingclient.api.PurchaseClient;

public final class Task implements Runnable {
    public final int kind;
    public PurchaseClient owner;
    public Object arg1;
    public Object arg2;

    public Task(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                PurchaseClient.dispatchProductDetails(owner, (ClientParams) arg1, (ProductDetailsHandler) arg2);
                return;
            default:
                PurchaseClient.dispatchReply(owner, (ClientParams) arg1, (ReplyHandler) arg2);
                return;
        }
    }
}
