package app.adb;

/**
 * Posted by NsdResolveListener to the discovery handler when a resolve fails (kind 2, the only
 * kind posted), so the failure is handled on the same thread as the results.
 */
public final class ScrollRunnable implements Runnable {
    public final int kind;
    public NsdResolveListener owner;
    /** The NSD error code of the failed resolve. */
    public int value;

    public ScrollRunnable(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        // A null service makes handleResolution report a discovery error and move on to the next
        // queued service.
        owner.handleResolution(null, value);
    }
}
