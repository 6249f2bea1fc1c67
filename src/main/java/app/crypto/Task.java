package app.crypto;

import app.adb.ProductDetailsHandler;
import app.adb.ReplyHandler;

public final class Task implements Runnable {
    public final int kind;
    public DeviceProps owner;
    public Object arg1;
    public Object arg2;

    public Task(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        // Kind 0 dispatches product details and every other kind dispatches a reply. arg1 and arg2
        // must hold the types that kind casts to.
        switch (kind) {
            case 0:
                DeviceProps.dispatchProductDetails(owner, (Cipher2) arg1, (ProductDetailsHandler) arg2);
                return;
            default:
                DeviceProps.dispatchReply(owner, (Cipher2) arg1, (ReplyHandler) arg2);
                return;
        }
    }
}
