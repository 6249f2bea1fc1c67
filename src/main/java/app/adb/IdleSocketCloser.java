/*
 * Closes a socket when an ADB authentication handshake has stalled, reserving one retry. It acts
 * only on attempt 0 without strict pinning, before the session finishes and before TLS, connection
 * or the public-key step. There must also be at least 1000 ms left before the deadline. The shared
 * closed flag ensures the socket is closed at most once.
 */
package app.adb;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

public final class IdleSocketCloser implements Runnable {
    public AtomicBoolean closed;
    public TlsSocketConnection owner;
    public boolean strictPinned;
    public Socket socket;
    public long deadline;
    public ProbeSession session;
    public int attempt;

    @Override
    public final void run() {
        TlsSocketConnection connection = this.owner;
        int stepIndex = this.attempt;
        boolean strictPinnedFlag = this.strictPinned;
        ProbeSession session = this.session;
        long stepDeadline = this.deadline;
        AtomicBoolean closedFlag = this.closed;
        Socket targetSocket = this.socket;

        // Milliseconds from nanoTime, so deadline, signatureTime and connectTime must use the same
        // clock. Example: a deadline of 12000 with now at 11500 leaves 500 ms, below the 1000 ms
        // floor, so nothing is closed.
        long now = System.nanoTime() / 1000000L;
        AuthState state = connection.authState;
        boolean terminated = session.finished;
        long remaining = stepDeadline - now;

        boolean shouldClose = false;
        synchronized (state) {
            if (!state.retryReserved) {
                // The handshake has stalled for at least five seconds in its current phase.
                boolean idlePassed = (state.tokenSent && state.signatureSent && now - state.signatureTime >= 5000L)
                        || (!state.tokenSent && state.ready && now - state.connectTime >= 5000L);
                if (stepIndex == 0 && !strictPinnedFlag && !terminated && !state.tlsEnabled && !state.connected
                        && !state.publicKeySent && idlePassed && remaining >= 1000L) {
                    // Set under the lock so that only one closer claims the retry.
                    state.retryReserved = true;
                    shouldClose = true;
                }
            }
        }

        if (shouldClose && closedFlag.compareAndSet(false, true)) {
            try {
                targetSocket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
