package app.crypto;

import app.adb.ReplyHandler;
import app.adb.ProductDetailsHandler;
import app.func.Receiver;

import java.util.ArrayList;

public final class ProbeResult implements Receiver {

    public final int kind;
    public Object target;

    public ProbeResult(int i) {
        this.kind = i;
    }

    @Override
    public final void accept(Object obj) {
        // Kind 0 passes the reply, with a new ItemBatch built from 1 and two empty lists, to a
        // ProductDetailsHandler. Every other kind acknowledges it through a ReplyHandler.
        switch (kind) {
            case 0:
                ReplyResult result = (ReplyResult) obj;
                ItemBatch batch = new ItemBatch(1, new ArrayList(), new ArrayList());
                ((ProductDetailsHandler) target).handleProductDetails(result, batch);
                break;
            default:
                ((ReplyHandler) target).handleAck((ReplyResult) obj);
                break;
        }
    }
}
