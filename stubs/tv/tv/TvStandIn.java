/*
 * TV stand-in: a small simulated Android TV for the app's start and tests. It is NOT a device build
 * and NOT adbd: it plays an Android TV's adbd on 127.0.0.1, written from the ADB protocol and from
 * what the app's client sends and expects, so that the app's real ADB client can connect to it over
 * loopback. The TV it serves (properties, features, packages with per-user states, processes,
 * files, settings, screen, input) is a state that starts from stubs/tv/seed.json and is kept in the
 * state dir (default target/tv-state), together with the trusted adb keys and the TLS certificate,
 * so that a second run sees the same TV. Every answer comes from that state.
 *
 *   java tv.TvStandIn --port N [--state DIR] [--seed FILE] [--no-tv-features] [--serial S]
 *                     [--new-cert] [--tls-required] [--pairing-port N --pairing-code 123456]
 *                     [--without CMD,CMD...]
 *
 * --tls-required (or --tls) answers the client's CNXN with STLS, like a wireless-debugging port;
 * without it the connection authenticates with AUTH (TOKEN, SIGNATURE, RSAPUBLICKEY, which the
 * TV's user allows) and upgrades to TLS only if the client asks with STLS. --no-tv-features hides
 * the TV features and the "tv" characteristic for this run. --new-cert makes a new certificate (a
 * reset TV). --pairing-port N (0 picks a free one, which pairingPort() tells) with --pairing-code
 * (six digits) serves wireless-debugging pairing (PairingService): a client that proves the code
 * gets its key trusted. --without leaves these commands out of the TV's shell for this run, as
 * some firmwares do (e.g. hid, sha256sum); pm:SUB leaves out one pm subcommand (e.g. pm:trim-caches).
 *
 * In a test: TvStandIn tv = TvStandIn.start("--port", "0", "--state", dir); tv.port(); tv.close().
 */
package tv;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URISyntaxException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TvStandIn implements AutoCloseable {
    public final TvState state;
    public final AdbKeys keys;
    public final TlsIdentity tls;
    /** The pairing service, or null without --pairing-port. */
    public final PairingService pairing;
    public final boolean tlsRequired;
    /** Whether to print each protocol step (--verbose). */
    public final boolean verbose;
    /**
     * Each sync request as it arrives ("RECV /sdcard/x"), before it is answered: lets a test act as
     * another writer on the TV, e.g. change a file between a download's STAT and its RECV.
     */
    public volatile java.util.function.Consumer<String> onSync;
    private final ServerSocket server;
    private final List<AdbSession> sessions = new CopyOnWriteArrayList<>();
    /** Until this time the TV is rebooting: connections are dropped at once. */
    private volatile long bootingUntil;
    private volatile boolean closed;

    private TvStandIn(String[] args) throws Exception {
        int port = -1;
        File stateDir = new File("target/tv-state");
        File seed = null;
        boolean noTv = false, newCert = false, tlsOnly = false, talk = false;
        String serial = null, pairingPort = null, pairingCode = null, without = "";
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            String next = i + 1 < args.length ? args[i + 1] : null;
            switch (a) {
                case "--port": port = Integer.parseInt(need(a, next)); i++; break;
                case "--state": stateDir = new File(need(a, next)); i++; break;
                case "--seed": seed = new File(need(a, next)); i++; break;
                case "--serial": serial = need(a, next); i++; break;
                case "--no-tv-features": noTv = true; break;
                case "--new-cert": newCert = true; break;
                case "--tls-required": case "--tls": tlsOnly = true; break;
                case "--verbose": talk = true; break;
                case "--pairing-port": pairingPort = need(a, next); i++; break;
                case "--pairing-code": pairingCode = need(a, next); i++; break;
                case "--without": without = need(a, next); i++; break;
                default: throw new IllegalArgumentException("unknown option " + a);
            }
        }
        if (port < 0) throw new IllegalArgumentException("--port N is required (0 picks a free port)");
        verbose = talk;
        tlsRequired = tlsOnly;
        state = new TvState(stateDir);
        state.load(seed != null ? seed : defaultSeed());
        state.complete();
        state.hideTvFeatures = noTv;
        state.serialOverride = serial;
        for (String command : without.split(",")) if (!command.isBlank()) state.missingCommands.add(command.trim());
        keys = new AdbKeys(new File(stateDir, "adb_keys"));
        tls = new TlsIdentity(new File(stateDir, "tls.p12"), newCert, state.prop("ro.product.model"));
        if (pairingPort != null || pairingCode != null) {
            if (pairingPort == null || pairingCode == null || !pairingCode.matches("[0-9]{6}")) {
                throw new IllegalArgumentException("--pairing-port N needs --pairing-code with six digits");
            }
            pairing = new PairingService(this, Integer.parseInt(pairingPort), pairingCode);
            System.out.println("TV stand-in: pairing on 127.0.0.1:" + pairing.port() + " with code " + pairingCode);
        } else {
            pairing = null;
        }
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread acceptor = new Thread(this::accept, "tv-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        System.out.println("TV stand-in " + state.prop("ro.product.manufacturer") + " " + state.prop("ro.product.model")
                + " (serial " + state.prop("ro.serialno") + ") listening on 127.0.0.1:" + port() + (tlsRequired ? " (TLS required)" : "")
                + ", state " + stateDir.getPath() + ", certificate SHA-256 " + tls.fingerprint);
    }

    private static String need(String option, String value) {
        if (value == null) throw new IllegalArgumentException(option + " needs a value");
        return value;
    }

    /** stubs/tv/seed.json from the working directory, or found from where the classes were loaded. */
    private static File defaultSeed() throws URISyntaxException {
        File here = new File("stubs/tv/seed.json");
        if (here.exists()) return here;
        File dir = new File(TvStandIn.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        for (File d = dir; d != null; d = d.getParentFile()) {
            File candidate = new File(d, "stubs/tv/seed.json");
            if (candidate.exists()) return candidate;
        }
        throw new IllegalStateException("no seed: give --seed FILE (stubs/tv/seed.json)");
    }

    /** Starts a TV in this process; "--port 0" picks a free port, which port() tells. */
    public static TvStandIn start(String... args) throws Exception {
        return new TvStandIn(args);
    }

    /** The pairing port, or -1 when pairing is not served. */
    public int pairingPort() {
        return pairing != null ? pairing.port() : -1;
    }

    public int port() {
        return server.getLocalPort();
    }

    public static void main(String[] args) throws Exception {
        TvStandIn tv = start(args);
        Runtime.getRuntime().addShutdownHook(new Thread(tv::close));
        Thread.currentThread().join();
    }

    private void accept() {
        while (!closed) {
            try {
                Socket socket = server.accept();
                socket.setTcpNoDelay(true);
                if (System.currentTimeMillis() < bootingUntil) {
                    // A rebooting TV does not answer yet.
                    socket.close();
                    continue;
                }
                AdbSession session = new AdbSession(this, socket);
                sessions.add(session);
                Thread t = new Thread(session, "tv-adb-" + socket.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!closed) log("accept failed: " + e);
            }
        }
    }

    void forget(AdbSession session) {
        sessions.remove(session);
    }

    /** The TV restarts: every connection drops, and for a few seconds none is taken. */
    public void reboot() {
        log("rebooting");
        bootingUntil = System.currentTimeMillis() + 3000;
        for (AdbSession s : sessions) s.close();
        state.boot();
    }

    public void log(String message) {
        if (verbose) System.out.println("tv: " + message);
    }

    @Override
    public void close() {
        closed = true;
        try {
            server.close();
        } catch (IOException ignored) {
        }
        if (pairing != null) pairing.close();
        for (AdbSession s : sessions) s.close();
        synchronized (state) {
            state.save();
        }
    }
}
