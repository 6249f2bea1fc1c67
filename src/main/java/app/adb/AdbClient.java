/*
 * Opens TCP sockets to a device, runs the ADB authentication handshake with the app's stored
 * signing identity, and performs PIN pairing. connect builds a TlsSocketConnection wired to a
 * message reader and an auth state. It starts a hard deadline task and a 250 ms idle watcher on
 * the shared single-thread scheduler, then waits for authorization and wraps the result in an
 * AdbConnection. The socket field holds the most recently opened socket and session the latest
 * ProbeSession, so disconnect can flag that session and close that socket from another thread.
 * close shuts the scheduler down, so later calls that schedule work are rejected by the executor.
 */
package app.adb;

import android.content.Context;

import app.DispatchTask;
import app.ThrowHelper;
import app.UiTask;
import app.auth.AuthSession;
import app.auth.PairingSession;
import app.client.AuthSessionBuilder;
import app.util.InputValidation;

import dev.tvdebloater.adbprobe.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.invoke.VarHandle;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public final class AdbClient implements AutoCloseable {
    /**
     * One thread runs every timeout and watcher task for this client; shutdownNow in close ends it
     * for good.
     */
    public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    public final Context context;
    /**
     * Written by openSocket on the calling thread and read by disconnect from any thread, hence
     * volatile.
     */
    public volatile Socket socket;
    /**
     * Replaced by each newSession call; disconnect only flags this latest session, not earlier
     * ones.
     */
    public volatile ProbeSession session;

    public AdbClient(MainActivity activity) {
        // Only the application context is kept, so the client holds no reference to the activity
        // itself.
        this.context = activity.getApplicationContext();
    }

    // Single-quotes a value for the device shell; values containing NUL are rejected.
    public static String shellQuote(String value) {
        // Closing the quote, adding a double-quoted single quote and reopening keeps the value
        // literal, e.g. it's becomes 'it'"'"'s'.
        if (value.indexOf(0) < 0) {
            return "'" + value.replace("'", "'\"'\"'") + "'";
        }
        // A NUL character cannot be carried inside a shell argument, so such values are refused.
        ThrowHelper.throwIllegalArgumentMessage("NUL");
        return null;
    }

    /**
     * The new session gets a default guard and status sink and becomes the one disconnect cancels;
     * HidTask later replaces its livenessGuard.
     */
    public final ProbeSession newSession() {
        ProbeSession current = new ProbeSession();
        current.livenessGuard = new ThrowHelper();
        current.statusListener = new StringSink();
        session = current;
        return current;
    }

    @Override
    public final void close() {
        // Disconnecting first flags the session and closes the live socket before the scheduler's
        // pending tasks are interrupted.
        disconnect();
        scheduler.shutdownNow();
    }

    /**
     * The task holds this client and the given session; callers cancel the returned future once
     * their guarded call returns.
     */
    public final ScheduledFuture scheduleTimeout(ProbeSession probeSession, long delayMs) {
        UiTask task = new UiTask(16);
        task.target = this;
        task.arg = probeSession;
        // The fence orders the task's field writes before the task is handed to the scheduler
        // thread; the same pattern is used before every hand-off below.
        VarHandle.storeStoreFence();
        return scheduler.schedule(task, delayMs, TimeUnit.MILLISECONDS);
    }

    public final void disconnect() {
        ProbeSession current = session;
        // finished is seen by connect and openSocket at their next check, and closing the socket
        // unblocks a read in progress.
        if (current != null) current.finished = true;
        Socket current2 = socket;
        if (current2 != null) try {
            current2.close();
        } catch (IOException ignored) {
        }
    }

    public final AdbConnection connect(DeviceConfig target, ProbeSession probeSession) throws Exception {
        // Strict when a fingerprint is stored, or when TLS is forced without automatic transport;
        // a strict attempt rethrows its original exception instead of a summarised one.
        boolean strictPinned = !target.fingerprint.isBlank() || target.useTls && !target.autoTransport;
        probeSession.statusListener.accept("adb_auth_preparing");
        SigningCredentials credentials = ProcessParser.loadAdbIdentity(this.context);
        // The first encoded key is remembered so a retry can check the identity is unchanged.
        byte[] localPublicKey = credentials.certificate.getPublicKey().getEncoded();
        // One 40-second budget in milliseconds on the monotonic clock covers both attempts, the
        // hard close and the authorization wait.
        long deadline = 40000L + System.nanoTime() / 1000000L;
        // At most two attempts: each try either returns or throws, so the second one only starts
        // through the continue in the catch block.
        for (int attempt = 0; attempt < 2; ++attempt) {
            // Checked before each attempt so a cancel or timeout that arrived meanwhile stops work
            // before a new socket is opened; timedOut picks the message.
            if (probeSession.finished) throw new IOException(probeSession.timedOut ? "TIMEOUT" : "CANCELLED");
            if (attempt > 0) {
                probeSession.statusListener.accept("adb_auth_retry");
                credentials = ProcessParser.loadAdbIdentity(this.context);
                // A retry is made only with the same public key; any difference ends connect with
                // ADB_KEY_CHANGED.
                if (!MessageDigest.isEqual(localPublicKey, credentials.certificate.getPublicKey().getEncoded())) {
                    ThrowHelper.throwIoUnchecked("ADB_KEY_CHANGED");
                    return null;
                }
            }
            // Covers the case where the first attempt used up the whole budget.
            if (deadline - System.nanoTime() / 1000000L <= 0L) {
                ThrowHelper.throwIoUnchecked("AUTH_TIMEOUT");
                return null;
            }
            Socket actualSocket = openSocket(target.host, target.port, probeSession);
            String host = target.host;
            int port = target.port;
            DispatchTask actualSerialTask = new DispatchTask(8);
            actualSerialTask.payload = probeSession;
            VarHandle.storeStoreFence();
            TlsSocketConnection transport = new TlsSocketConnection();
            AdbMessageReader reader = new AdbMessageReader();
            // A fresh 24-byte header buffer and an empty feature set for every attempt.
            reader.header = new byte[24];
            reader.features = Collections.EMPTY_SET;
            VarHandle.storeStoreFence();
            transport.reader = reader;
            // Starts empty; verifySignature receives whatever value it holds once authorization
            // completes.
            transport.serverFingerprint = "";
            AuthState authState = new AuthState();
            authState.serverParser = new AuthChannel(authState, true);
            authState.clientParser = new AuthChannel(authState, false);
            authState.listener = actualSerialTask;
            VarHandle.storeStoreFence();
            transport.authState = authState;
            transport.socket = actualSocket;
            transport.host = host;
            transport.port = port;
            transport.credentials = credentials;
            InputStream inputStream = actualSocket.getInputStream();
            // Both socket streams are wrapped with this transport as owner; the idle closer gets
            // the same transport.
            transport.input = new CountingInputStream(transport, inputStream);
            OutputStream outputStream = actualSocket.getOutputStream();
            transport.output = new CountingOutputStream(transport, outputStream);
            VarHandle.storeStoreFence();
            AtomicBoolean closed = new AtomicBoolean();
            // Clamped to at least 1 ms, e.g. 5 ms left gives 5, a passed deadline gives 1.
            long remaining = Math.max(1L, deadline - System.nanoTime() / 1000000L);
            DispatchTask closeTask = new DispatchTask(9);
            closeTask.payload = actualSocket;
            VarHandle.storeStoreFence();
            // Scheduled for the remaining budget with this attempt's socket as payload, and
            // cancelled in finally whatever the outcome.
            Future<?> hardTimeout = this.scheduler.schedule(closeTask, remaining, TimeUnit.MILLISECONDS);
            IdleSocketCloser idleSocketCloser = new IdleSocketCloser();
            idleSocketCloser.owner = transport;
            idleSocketCloser.attempt = attempt;
            idleSocketCloser.strictPinned = strictPinned;
            idleSocketCloser.session = probeSession;
            idleSocketCloser.deadline = deadline;
            idleSocketCloser.closed = closed;
            idleSocketCloser.socket = actualSocket;
            VarHandle.storeStoreFence();
            // Runs every 250 ms with the attempt number, deadline and the shared closed flag that
            // the catch block reads.
            Future<?> idleClose = this.scheduler.scheduleAtFixedRate(idleSocketCloser, 250L, 250L, TimeUnit.MILLISECONDS);
            AuthSession authSession = null;
            try {
                AuthSessionBuilder authSessionBuilder = new AuthSessionBuilder();
                authSessionBuilder.version = 1;
                authSessionBuilder.connection = transport;
                authSessionBuilder.privateKey = credentials.privateKey;
                authSessionBuilder.certificate = credentials.certificate;
                authSessionBuilder.version = 1;
                authSessionBuilder.deviceName = "TV Debloater";
                authSession = authSessionBuilder.build();
                // Waits at most the remaining budget, never less than 1 ms; false means the device
                // did not authorize in time.
                if (!authSession.awaitAuthorized(Math.max(1L, deadline - System.nanoTime() / 1000000L))) {
                    throw new IOException("AUTH_TIMEOUT: " + authState.describe());
                }
                // A cancel during the wait overrides a successful authorization.
                if (probeSession.finished) throw new IOException(probeSession.timedOut ? "TIMEOUT" : "CANCELLED");
                boolean secure = transport.connected;
                // The TLS connected flag and recorded fingerprint are checked against the target;
                // a mismatch throws into the catch below.
                PackageActions.verifySignature(target, transport.serverFingerprint, secure);
                // On success finally cancels both scheduled tasks, but the socket stays open for
                // the returned connection.
                AdbConnection adbConnection = new AdbConnection(this, target, authSession, transport, probeSession);
                return adbConnection;
            } catch (Exception exception) {
                // Every failure closes this attempt's socket and auth session; the shared field is
                // cleared only if no newer socket replaced it.
                actualSocket.close();
                if (authSession != null) authSession.close();
                if (this.socket == actualSocket) this.socket = null;
                // The idle closer dropped the first attempt early; retry once while time remains.
                if (closed.get() && !probeSession.finished && attempt == 0 && deadline - System.nanoTime() / 1000000L > 0L) {
                    continue;
                }
                // Cancellation takes precedence over the specific cause, which stays attached.
                if (probeSession.finished) throw new IOException(probeSession.timedOut ? "TIMEOUT" : "CANCELLED", exception);
                if (exception instanceof InterruptedException) {
                    // Restores the interrupt flag that catching InterruptedException cleared.
                    Thread.currentThread().interrupt();
                    throw exception;
                }
                // Pinned or TLS attempts, and TLS_REQUIRED or CERT_CHANGED errors, keep their
                // exact exception so the caller sees the security cause.
                if (strictPinned || authState.tlsEnabled) throw exception;
                if (exception.getMessage() != null && (exception.getMessage().equals("TLS_REQUIRED") || exception.getMessage().equals("CERT_CHANGED"))) {
                    throw exception;
                }
                // Failures before the public key was sent are rethrown unchanged; only later ones
                // are summarised.
                if (!authState.publicKeySent) throw exception;
                long now = System.nanoTime() / 1000000L;
                // True when the deadline passed or the message already starts with AUTH_TIMEOUT;
                // e.g. 3 s left with a message of reset gives AUTH_CLOSED.
                boolean authTimedOut = !(deadline - now > 0L
                        && (exception.getMessage() == null || !exception.getMessage().startsWith("AUTH_TIMEOUT")));
                String message = (authTimedOut ? "AUTH_TIMEOUT" : authState.publicKeySent ? "AUTH_CLOSED" : "ADB_CONNECT_FAILED")
                        + ": " + authState.describe();
                throw new IOException(message, exception);
            } finally {
                idleClose.cancel(false);
                hardTimeout.cancel(false);
            }
        }
        ThrowHelper.throwIoUnchecked("AUTH_TIMEOUT");
        return null;
    }

    public final void pair(String host, int port, String pin, ProbeSession probeSession) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException, CertificateException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Host and port are checked before the identity is loaded or any socket opened; parsePort
        // is called only for its checks.
        String checkedHost = InputValidation.normalizeHost(host);
        InputValidation.parsePort(Integer.toString(port));
        // Exactly six digits, e.g. 123456 passes while 12345 or 12a456 fail with PIN.
        if (!pin.matches("[0-9]{6}")) {
            ThrowHelper.throwIoUnchecked("PIN");
            return;
        }
        SigningCredentials credentials = ProcessParser.loadAdbIdentity(this.context);
        // Held as a byte array so finally can overwrite it with zeros on every path.
        byte[] pinBytes = pin.getBytes(StandardCharsets.US_ASCII);
        try {
            Socket local = openSocket(checkedHost, port, probeSession);
            try {
                PairingSession pairing = new PairingSession(checkedHost, port, pinBytes, credentials.privateKey, credentials.certificate);
                try {
                    DispatchTask dispatchTask = new DispatchTask(9);
                    dispatchTask.payload = local;
                    VarHandle.storeStoreFence();
                    // Thirty seconds for the pairing exchange, with the socket as payload;
                    // cancelled as soon as start returns or throws.
                    Future<?> hardTimeout = this.scheduler.schedule(dispatchTask, 30000L, TimeUnit.MILLISECONDS);
                    try {
                        // A PairingSession can only be started from state 1.
                        if (pairing.state != 1) {
                            throw new IllegalStateException("Pairing already started");
                        }
                        pairing.socket = local;
                        pairing.start();
                    } finally {
                        hardTimeout.cancel(false);
                    }
                } catch (Throwable thrown2) {
                    try {
                        pairing.close();
                    } catch (Throwable throwable) {
                        thrown2.addSuppressed(throwable);
                    }
                    throw thrown2;
                }
                pairing.close();
            } catch (Throwable throwable) {
                try {
                    local.close();
                } catch (Throwable throwable2) {
                    throwable.addSuppressed(throwable2);
                }
                throw throwable;
            }
            local.close();
        } finally {
            // Runs on every path, wiping the PIN bytes and clearing the field so disconnect no
            // longer targets the pairing socket.
            Arrays.fill(pinBytes, (byte) 0);
            this.socket = null;
        }
    }

    public final Socket openSocket(String host, int port, ProbeSession probeSession) throws IOException {
        // finished is checked again after the socket is published, covering a disconnect that ran
        // before this socket was visible to it.
        if (!probeSession.finished) {
            Socket created = new Socket();
            this.socket = created;
            if (!probeSession.finished) {
                created.setTcpNoDelay(true);
                // Reads block for at most 45 s and connecting for at most 8 s; TCP_NODELAY sends
                // small protocol packets at once.
                created.setSoTimeout(45000);
                created.connect(new InetSocketAddress(host, port), 8000);
                return created;
            }
            created.close();
        }
        // Reached only when the session was finished before or during setup.
        ThrowHelper.throwIoUnchecked("CANCELLED");
        return null;
    }
}
