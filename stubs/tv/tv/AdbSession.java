/*
 * TV stand-in (part of the simulated Android TV in stubs/tv, not a device build): adbd's side of
 * one client connection. The client's CNXN is answered with AUTH TOKEN (20 random bytes); an AUTH
 * SIGNATURE that a trusted key verifies, or an AUTH RSAPUBLICKEY that the TV's user allows, brings
 * the connection online with our CNXN (the banner with the TV's properties and adb features). With
 * --tls-required the CNXN is answered with STLS instead, as on a wireless-debugging port: after the
 * client's STLS both sides switch to TLS 1.3 and the client certificate's key must be a trusted
 * one. Online, OPEN starts a service on a new stream, and OKAY/WRTE/CLSE drive the streams.
 */
package tv;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLSocket;

public final class AdbSession implements Runnable {
    public final TvStandIn tv;
    public final Socket plain;
    private volatile Socket socket;
    private InputStream in;
    private OutputStream out;
    /** The largest data part the client takes, from its CNXN. */
    public volatile int maxData = 4096;
    private byte[] token;
    private boolean online;
    private boolean tls;
    /** Whether we offered STLS (then the client's STLS is its answer and gets none). */
    private boolean stlsSent;
    private final Map<Integer, AdbStream> streams = new ConcurrentHashMap<>();
    private int nextId = 1;

    public AdbSession(TvStandIn tv, Socket socket) throws IOException {
        this.tv = tv;
        this.plain = socket;
        this.socket = socket;
        this.in = socket.getInputStream();
        this.out = socket.getOutputStream();
    }

    @Override
    public void run() {
        try {
            AdbPacket p;
            while ((p = AdbPacket.read(in)) != null) handle(p);
        } catch (Exception e) {
            if (!socket.isClosed()) tv.log("connection " + plain.getPort() + " ended: " + e);
        } finally {
            close();
        }
    }

    private void handle(AdbPacket p) throws Exception {
        switch (p.command) {
            case AdbPacket.CNXN:
                maxData = Math.max(256, Math.min(p.arg1, AdbPacket.MAX_PAYLOAD));
                tv.log("CNXN from client: " + new String(p.data, StandardCharsets.UTF_8).replace("\0", ""));
                if (online) sendConnect();
                else if (tv.tlsRequired && !tls) {
                    stlsSent = true;
                    send(new AdbPacket(AdbPacket.STLS, AdbPacket.STLS_VERSION, 0, null));
                } else sendToken();
                break;
            case AdbPacket.STLS:
                // The client's answer to our STLS, or a client that asks for TLS on its own.
                if (!tls) {
                    if (!stlsSent) send(new AdbPacket(AdbPacket.STLS, AdbPacket.STLS_VERSION, 0, null));
                    startTls();
                }
                break;
            case AdbPacket.AUTH:
                handleAuth(p);
                break;
            case AdbPacket.OPEN:
                if (online) open(p);
                break;
            case AdbPacket.OKAY: {
                AdbStream s = streams.get(p.arg1);
                if (s != null) s.acknowledged();
                break;
            }
            case AdbPacket.WRTE: {
                AdbStream s = streams.get(p.arg1);
                if (s != null) {
                    s.received(p.data);
                    send(new AdbPacket(AdbPacket.OKAY, s.localId, s.remoteId, null));
                }
                break;
            }
            case AdbPacket.CLSE: {
                AdbStream s = streams.remove(p.arg1);
                if (s != null) s.remoteClosed();
                break;
            }
            default:
                tv.log("ignored packet " + p);
        }
    }

    private void sendToken() throws IOException {
        token = new byte[20];
        new SecureRandom().nextBytes(token);
        send(new AdbPacket(AdbPacket.AUTH, 1, 0, token));
    }

    private void handleAuth(AdbPacket p) throws IOException {
        if (online || token == null) return;
        if (p.arg0 == 2) {
            AdbKeys.Key key = tv.keys.verify(token, p.data);
            if (key != null) {
                tv.log("AUTH signature verified with a trusted key");
                sendConnect();
            } else {
                // Not one of ours: a new token lets the client try its next key or send it.
                sendToken();
            }
        } else if (p.arg0 == 3) {
            AdbKeys.Key key = AdbKeys.parse(new String(p.data, StandardCharsets.UTF_8));
            if (key == null) {
                tv.log("AUTH public key not understood; closing");
                close();
                return;
            }
            // The TV shows "Allow USB debugging?" and its user taps Allow (always allow).
            tv.log("AUTH public key allowed: " + key.line.substring(Math.min(key.line.length(), key.line.indexOf(' ') + 1)));
            tv.keys.allow(key);
            sendConnect();
        }
    }

    private void startTls() throws Exception {
        SSLSocket secure = tv.tls.upgrade(plain);
        socket = secure;
        in = secure.getInputStream();
        out = secure.getOutputStream();
        tls = true;
        boolean trusted = tv.keys.trusts(secure.getSession().getPeerCertificates()[0].getPublicKey());
        tv.log("TLS 1.3 up; client key " + (trusted ? "trusted" : "not trusted"));
        if (trusted) {
            sendConnect();
        } else if (tv.tlsRequired) {
            // adbd's wireless-debugging port knows only paired (or allowed) keys.
            close();
        } else {
            sendToken();
        }
    }

    private void sendConnect() throws IOException {
        online = true;
        String banner = tv.state.banner();
        send(new AdbPacket(AdbPacket.CNXN, AdbPacket.VERSION_SKIP_CHECKSUM, AdbPacket.MAX_PAYLOAD,
                banner.getBytes(StandardCharsets.UTF_8)));
    }

    private void open(AdbPacket p) throws IOException {
        String service = new String(p.data, StandardCharsets.UTF_8);
        int nul = service.indexOf('\0');
        if (nul >= 0) service = service.substring(0, nul);
        int id;
        synchronized (this) {
            id = nextId++;
        }
        AdbStream stream = new AdbStream(this, id, p.arg0, service);
        Runnable job = Services.open(tv, stream);
        if (job == null) {
            tv.log("OPEN " + service + ": no such service");
            send(new AdbPacket(AdbPacket.CLSE, 0, p.arg0, null));
            return;
        }
        streams.put(id, stream);
        send(new AdbPacket(AdbPacket.OKAY, id, p.arg0, null));
        Thread thread = new Thread(() -> {
            try {
                job.run();
            } catch (RuntimeException e) {
                tv.log("service " + stream.service + " failed: " + e);
            } finally {
                stream.close();
            }
        }, "tv-" + service.split(":", 2)[0]);
        thread.setDaemon(true);
        thread.start();
    }

    void forget(AdbStream stream) {
        streams.remove(stream.localId, stream);
    }

    public synchronized void send(AdbPacket p) throws IOException {
        p.write(out);
    }

    /** Drops the connection: every stream sees the end, the socket closes. */
    public void close() {
        for (AdbStream s : new ArrayList<>(streams.values())) s.remoteClosed();
        streams.clear();
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        try {
            plain.close();
        } catch (IOException ignored) {
        }
        tv.forget(this);
    }
}
