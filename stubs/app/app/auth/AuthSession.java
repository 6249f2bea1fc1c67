/*
 * Stand-in for the bundled ADB client library's connection (app.auth.AuthSession), which no
 * registry serves. Own code from the ADB wire protocol and its callers: AdbClient.connect
 * builds it and awaits authorization, AdbConnection opens streams on it ("shell:", "shell,v2,raw:",
 * "sync:"). Packets are read by the reader loop in app.DispatchTask (its default role), which
 * answers AUTH and STLS.
 */
package app.auth;

import app.DispatchTask;
import app.transport.Transport;
import app.wire.PacketEncoder;
import app.wire.ShellChannel;
import app.wire.ShellPump;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicInteger;

public final class AuthSession {
    static final int CNXN = 0x4e584e43, OPEN = 0x4e45504f;
    /** DispatchTask's reader-loop role: any kind its other roles don't take. */
    static final int READER_LOOP = 12;

    public final ShellPump pump = new ShellPump();
    /** Our stream ids; 0 means none, so they start at 1. */
    public final AtomicInteger lastId = new AtomicInteger();

    public AuthSession(Transport transport, int sdkLevel, PrivateKey key, X509Certificate certificate, String name) throws IOException {
        pump.transport = transport;
        pump.sdkLevel = sdkLevel;
        pump.identity = new ShellPump.Identity();
        pump.identity.key = key;
        pump.identity.publicKey = certificate;
        pump.nonce = name;
        DispatchTask loop = new DispatchTask(READER_LOOP);
        loop.payload = pump;
        Thread worker = new Thread(loop, "adb-reader");
        worker.setDaemon(true);
        pump.worker = worker;
        worker.start();
        // Version 0x01000001 lets the peer skip checksums; older peers and API levels below 28
        // get 0x01000000 with 4 KiB packets. We offer the shell protocol v2 that we speak.
        boolean current = sdkLevel >= 28;
        byte[] banner = "host::features=shell_v2,cmd\u0000".getBytes(StandardCharsets.UTF_8);
        pump.send(PacketEncoder.encode(CNXN, current ? 0x01000001 : 0x01000000, current ? 1024 * 1024 : 4096, banner));
    }

    /**
     * Waits until the peer's CNXN says the connection is authorized (true) or timeoutMs has passed
     * (false). A connection that ended first throws what ended it.
     */
    public boolean awaitAuthorized(long timeoutMs) throws IOException {
        long end = System.nanoTime() / 1000000L + timeoutMs;
        synchronized (pump) {
            while (!pump.ready) {
                if (!pump.active) throw ended();
                long left = end - System.nanoTime() / 1000000L;
                if (left <= 0) return false;
                try {
                    pump.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("ADB connect interrupted");
                }
            }
        }
        return true;
    }

    IOException ended() {
        Exception failure = pump.failure;
        if (failure instanceof IOException) return (IOException) failure;
        EOFException closed = new EOFException("ADB connection closed");
        if (failure != null) closed.initCause(failure);
        return closed;
    }

    /** Opens a service stream ("shell:…", "shell,v2,raw:…", "sync:"); fails when the peer refuses it. */
    public ShellChannel open(String service) throws IOException {
        ShellChannel channel = new ShellChannel(lastId.incrementAndGet(), pump);
        // Registered under the pump's lock, so either the reader loop's cleanup closes it or we
        // see that the loop has ended.
        synchronized (pump) {
            if (!pump.active || !pump.ready) throw ended();
            pump.streams.put(channel.localId, channel);
        }
        pump.send(PacketEncoder.encode(OPEN, channel.localId, 0, (service + "\u0000").getBytes(StandardCharsets.UTF_8)));
        if (!channel.awaitOpen()) {
            channel.close();
            if (!pump.active) throw ended();
            throw new IOException("ADB_OPEN_REFUSED: " + service.substring(0, service.indexOf(':') + 1));
        }
        return channel;
    }

    /** Ends the reader loop and closes the connection. */
    public void close() throws IOException {
        pump.worker.interrupt();
        pump.transport.close();
    }
}
