package app.adb;

import java.util.function.Consumer;

/**
 * Cancel and timeout token of one connection and the commands run over it; made by
 * AdbClient.newSession(), which keeps only the newest one.
 */
public final class ProbeSession {
    /**
     * Set once the session is cancelled, timed out or found talking to another device. It is set
     * before the socket closes, so the failing read is reported as TIMEOUT or CANCELLED, and every
     * later command fails at once.
     */
    public volatile boolean finished;
    /** Set together with finished when a timer ended the session: the failure reads TIMEOUT, not CANCELLED. */
    public volatile boolean timedOut;
    /** Liveness guard: onDone() throws DEVICE_CHANGED when the work must not go on. */
    public Callback livenessGuard;
    /** Receives the status keys of the connect ("adb_auth_preparing", "adb_auth_retry", "adb_auth_wait"). */
    public Consumer<String> statusListener;
}
