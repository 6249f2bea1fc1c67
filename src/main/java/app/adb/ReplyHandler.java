/*
 * Callback whose three fields serve two roles. As an acknowledgement handler, they hold a billing
 * manager, a purchase and the request id; any response code other than 0 schedules a BillingTask
 * on the UI thread. As a retry callback, they hold a connector, a destination and the attempt
 * number.
 */
package app.adb;

import com.android.billingclient.api.FetchRequest;
import com.android.billingclient.api.Purchase;
import upload.Connector;
import reply.ReplyCallback;
import transport.Destination;

import java.lang.invoke.VarHandle;

/**
 * ACK response handler: ensures only the latest request can grant entitlement.
 */
public final class ReplyHandler implements ReplyCallback {
    public Object session;
    public Object request;
    public int index;

    public void handleAck(FetchRequest response) {
        BillingManager billingManagerSvc = (BillingManager) session;
        int purchaseRequestId = index;
        Purchase sessionRequest = (Purchase) request;
        // Ignored once closed, or when a newer purchase request id has replaced this one.
        if (!billingManagerSvc.closed && purchaseRequestId == billingManagerSvc.purchaseQueryId) {
            billingManagerSvc.logResponse("ACKNOWLEDGE", response);
            if (response.responseCode == 0) {
                billingManagerSvc.grantEntitlement(sessionRequest);
            } else {
                BillingTask task = new BillingTask(7);
                task.manager = billingManagerSvc;
                VarHandle.storeStoreFence();
                billingManagerSvc.runOnUi(task);
            }
        }
    }

    @Override
    public Object retry() {
        Connector connector = (Connector) this.session;
        Destination destination = (Destination) this.request;
        int i3 = this.index;
        // Schedules the next attempt with the number raised by one; for example, index 2 schedules
        // attempt 3.
        connector.retryHandler.scheduleRetry(destination, i3 + 1, false);
        return null;
    }
}
