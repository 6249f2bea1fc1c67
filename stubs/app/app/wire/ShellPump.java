/*
 * Stand-in for the bundled ADB client library's connection state (app.wire.ShellPump), which no
 * registry serves. Own code from the ADB wire protocol and the reader loop that works on it (the
 * default role of app.DispatchTask): the open streams by our id, what the peer's CNXN said, where
 * the AUTH exchange stands, and send().
 */
package app.wire;

import app.transport.Transport;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ShellPump {
    /** The thread running the reader loop; interrupting it ends the loop. */
    public Thread worker;
    /** The socket, plain or upgraded by startTls(); streams are asked for anew on every packet. */
    public Transport transport;
    /** The Android API level this side speaks for: 28 and above says version 0x01000001. */
    public int sdkLevel;
    /** Private key and certificate of the app's ADB identity. */
    public Identity identity;
    /** The name the TV shows beside the key when it asks to allow it. */
    public String nonce;
    /** From the peer's CNXN: its protocol version (arg0) and maximum data size (arg1). */
    public int peerVersion;
    public int peerId;
    /** True when either side is older than 0x01000001, so packets carry checksums. */
    public boolean extended;
    /** Set by the peer's CNXN: the connection is authorized and streams may be opened. */
    public volatile boolean ready;
    /** The signature was sent; a further AUTH token means it was refused and the key goes next. */
    public boolean authSent;
    /** STLS was answered and TLS is up; later AUTH packets are ignored. */
    public boolean handshakeDone;
    /** True until the reader loop has ended and closed every stream. */
    public volatile boolean active = true;
    /** What ended the reader loop, or null. */
    public volatile Exception failure;
    /** Open streams by our local id (Integer → ShellChannel). */
    public final Map streams = new ConcurrentHashMap();
    /** Keeps whole packets from interleaving; not the pump's monitor, which waiters use. */
    public final Object sendLock = new Object();

    /** Writes one encoded packet to the current transport stream. */
    public final void send(byte[] packet) throws IOException {
        synchronized (sendLock) {
            OutputStream out = transport.getOutputStream();
            out.write(packet, 0, packet.length);
            out.flush();
        }
    }

    /** Largest data part the peer takes in one WRTE: what its CNXN said, 4 KiB before that. */
    public final int maxData() {
        int max = peerId;
        return max <= 0 ? 4096 : Math.min(max, Packet.MAX_DATA);
    }

    /** The key pair that answers AUTH: key is the PrivateKey, publicKey the X.509 Certificate. */
    public static final class Identity {
        public Object key;
        public Object publicKey;
    }
}
