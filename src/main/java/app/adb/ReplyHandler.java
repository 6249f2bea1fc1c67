package app.adb;

import app.crypto.FetchRequest;
import app.crypto.SessionRequest;
import channel.Channel;
import reply.ReplyCallback;
import route.Destination;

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
        SessionRequest sessionRequest = (SessionRequest) request;
        // Ignored while paused, or when a newer purchase request id has replaced this one.
        if (!billingManagerSvc.paused && purchaseRequestId == billingManagerSvc.purchaseRequestId) {
            billingManagerSvc.logResponse("ACKNOWLEDGE", response);
            // Status 0 grants the entitlement; any other status posts a billing task to the UI.
            if (response.status == 0) {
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
        Channel channel = (Channel) this.session;
        Destination destination = (Destination) this.request;
        int i3 = this.index;
        // Resends to the same destination with the index incremented, e.g. index 2 is resent as 3.
        channel.sender.send(destination, i3 + 1, false);
        return null;
    }
}
