/*
 * Receives a FetchRequest and forwards it to target according to kind: kind 0 calls
 * handleProductDetails with a new a0.i_2 built from 1 and two empty lists, any other kind calls
 * handleAck. target must be set to the matching handler before accept runs.
 */
package app.crypto;

import app.adb.ReplyHandler;
import app.adb.ProductDetailsHandler;

import com.android.billingclient.api.FetchRequest;

import java.util.ArrayList;
import java.util.function.Consumer;

public final class ProbeResult implements Consumer {

    public final int kind;
    public Object target;

    public ProbeResult(int i) {
        this.kind = i;
    }

    @Override
    public final void accept(Object obj) {
        switch (kind) {
            case 0:
                FetchRequest result = (FetchRequest) obj;
                a0.i_2 batch = new a0.i_2(1, new ArrayList(), new ArrayList());
                ((ProductDetailsHandler) target).handleProductDetails(result, batch);
                break;
            default:
                ((ReplyHandler) target).handleAck((FetchRequest) obj);
                break;
        }
    }
}
