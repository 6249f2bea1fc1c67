/*
 * Runs for an NsdDiscoveryListener, reaching the activity through its owner to show a discovery
 * error; kind 0 and every other kind act alike.
 */
package app.adb;

public final class CallbackRunnable implements Runnable {
    public NsdDiscoveryListener target;
    public final int kind;

    public CallbackRunnable(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        NsdDiscoveryListener listener = target;
        switch (kind) {
            case 0 -> listener.owner.activity.showDiscoveryError();
            default -> listener.owner.activity.showDiscoveryError();
        }
    }
}
