/*
 * Wraps an authenticated ADB transport to run shell commands, sync-protocol transfers and device
 * checks against one device. Every shell or sync call starts through scheduleTimeout, which
 * refuses to run once the shared state is finished or the TLS session is closed; each caller
 * cancels its timer in finally. execShell chooses shell protocol v2 or a marker-based fallback,
 * and readProperty, fingerprint and verifyDevice build on it, while captureScreenshot combines a
 * shell capture with two sync exchanges.
 */
package app.adb;

import app.DispatchTask;
import app.ThrowHelper;
import app.tasks.StoreCursorTask;
import app.auth.AuthSession;
import lombok.SneakyThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/** An open ADB session on a verified TV target. Closing it releases the connection. */
public final class AdbConnection implements AutoCloseable {
    public final AdbClient client;
    /**
     * state supplies the finished and timedOut flags checked before each command; session's socket
     * gets its read timeout changed during sync exchanges and is closed by close().
     */
    public final TlsSocketConnection session; public final AuthSession transport; public final ProbeSession state;
    public final DeviceConfig deviceInfo;

    /**
     * Handed to the sync reader as its listener while runSyncCommand parses; starts as a fresh
     * ThrowHelper.
     */
    public TransferProgressListener sink = new ThrowHelper();

    public AdbConnection(AdbClient client, DeviceConfig deviceInfo, AuthSession transport, TlsSocketConnection session, ProbeSession state) {
        this.client = client;
        this.deviceInfo = deviceInfo;
        this.transport = transport;
        this.session = session;
        this.state = state;
    }

    /** Reads a system property; the name must only contain letters, digits, '.', '_' or '-'. */
    public final String readProperty(String p) { if (!p.matches("[a-zA-Z0-9._-]+")) { ThrowHelper.throwIoUnchecked("PROPERTY"); return null; } return runShellTrimmed("getprop " + p); }

    @SneakyThrows
    public final String runShellTrimmed(String command) {
        // Uses a 20 s timeout and turns any nonzero exit into an IOException with both streams, so
        // callers only ever see trimmed stdout of a successful command.
        CommandResult r = execShell(command, 20_000);
        if (r.exitCode() != 0) throw new IOException("REMOTE_FAIL: " + r.stderr() + " " + r.stdout());
        return r.stdout().trim();
    }

    /** Captures a size-bounded PNG on the device, pulls it over sync and validates it locally; the remote file is always removed. */
    public final byte[] captureScreenshot() throws IOException {
        // The UUID gives each capture its own remote file, which the finally block deletes.
        String remote = "/data/local/tmp/tvdebloater-shot-" + UUID.randomUUID() + ".png";
        try {
            CommandResult r = execShell("screencap -p " + AdbClient.shellQuote(remote), 30_000);
            if (r.exitCode() != 0) throw new IOException("SCREENSHOT_CAPTURE: " + r.stderr() + r.stdout());
            ListingTask stat = new ListingTask(3);
            stat.path = remote;
            // A sync stat gives the size before pulling, so captures outside 20 to 33,554,432
            // bytes are rejected without transferring them.
            long size = ((FileEntry) runSyncCommand(120_000, stat)).size();
            if (size < 20 || size > 33_554_432L) throw new IOException("SCREENSHOT_SIZE: " + size);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            StoreCursorTask pull = new StoreCursorTask(12);
            pull.target = this;
            pull.extra = remote;
            pull.payload = out;
            runSyncCommand(120_000, pull);
            byte[] png = out.toByteArray();
            byte[] sig = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
            byte[] iend = {0, 0, 0, 0, 'I', 'E', 'N', 'D', (byte) 0xAE, 0x42, 0x60, (byte) 0x82};
            // The pulled bytes must end with the 12 bytes in iend, start with the 8 bytes in sig
            // and match the stat size exactly; the length check keeps copyOfRange in bounds.
            if (png.length < 20 ||
                !java.util.Arrays.equals(Arrays.copyOfRange(png, png.length - 12, png.length), iend))
                throw new IOException("SCREENSHOT_INVALID");
            if (png.length != size || !java.util.Arrays.equals(Arrays.copyOf(png, 8), sig))
                throw new IOException("SCREENSHOT_INVALID");
            // inJustDecodeBounds reads only the header dimensions; a nonpositive width or height
            // rejects the data.
            var bounds = new android.graphics.BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            android.graphics.BitmapFactory.decodeByteArray(png, 0, png.length, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
                throw new IOException("SCREENSHOT_INVALID");
            return png;
        } finally {
            // Cleanup errors are swallowed so they never replace the try block's result or
            // exception.
            try { execShell("rm -f -- " + AdbClient.shellQuote(remote), 10_000); } catch (Exception ignored) {}
        }
    }

    /** Runs one sync-protocol exchange through the parser under an operation timeout. */
    public final <T> T runSyncCommand(long operationTimeoutMs, ResponseParser<T> parser) throws IOException {
        java.util.concurrent.Future<?> timer = scheduleTimeout(operationTimeoutMs);
        var socket = session.socket;
        // The socket read timeout is 15 s during the sync exchange and is set to 45 s afterwards,
        // but only while the socket is still open.
        socket.setSoTimeout(15_000);
        try {
            var sync = new Reader();
            sync.listener = new ThrowHelper();
            var stream = transport.open("sync:");
            sync.stream = stream;
            sync.input = stream.input();
            sync.output = stream.output();
            // try-with-resources closes the sync reader whether parse returns or throws; sink is
            // the listener only during parse.
            try (sync) {
                sync.listener = sink;
                return parser.parse(sync);
            }
        } finally {
            timer.cancel(false);
            if (!socket.isClosed()) socket.setSoTimeout(45_000);
        }
    }

    @SneakyThrows
    @Override public final void close() { try { session.socket.close(); } finally { transport.close(); client.socket = null; } }

    /** The stable identity of the device, used to detect DEVICE_CHANGED. */
    public final String fingerprint() {
        // A blank or "unknown" serial falls back to ro.boot.serialno; a usable serial is the whole
        // identity.
        String serial = readProperty("ro.serialno");
        if (serial.isBlank() || serial.equalsIgnoreCase("unknown")) serial = readProperty("ro.boot.serialno");
        if (!serial.isBlank() && !serial.equalsIgnoreCase("unknown")) return serial;

        // Without a serial the identity is manufacturer|model| plus a suffix: the build
        // fingerprint only when that exact string equals the stored identity, otherwise
        // ro.boot.hardware. Example: stored "M|X|f" with build fingerprint "f" returns "M|X|f".
        String manufacturer = readProperty("ro.product.manufacturer");
        String model = readProperty("ro.product.model");
        String prefix = manufacturer + "|" + model + "|";
        if (!deviceInfo.identity.isBlank() && deviceInfo.identity.startsWith(prefix)) {
            String fingerprint = prefix + readProperty("ro.build.fingerprint");
            if (deviceInfo.identity.equals(fingerprint)) return fingerprint;
        }
        return prefix + readProperty("ro.boot.hardware");
    }

    /** Start a command's operation-timeout timer, failing immediately if the connection is already unusable. */
    @SneakyThrows
    public final java.util.concurrent.ScheduledFuture<?> scheduleTimeout(long delay) {
        // The error is TIMEOUT when state.timedOut is set and CANCELLED otherwise.
        if (state.finished || !session.isOpen())
            throw new IOException(state.timedOut ? "TIMEOUT" : "CANCELLED");
        DispatchTask task = new DispatchTask(10);
        task.payload = this;
        var timer = client.scheduler.schedule(
                task, delay, java.util.concurrent.TimeUnit.MILLISECONDS);
        return timer;
    }

    /** Whether the paired device advertises shell protocol v2. */
    public final boolean hasShellV2() {
        return session.reader.features.contains("shell_v2");
    }

    /** Runs a shell command: with shell protocol v2 stdout, stderr and exit code come separately; otherwise a random marker carries the exit code. */
    @SneakyThrows
    public final CommandResult execShell(String command, long operationTimeoutMs) {
        java.util.concurrent.Future<?> timer = scheduleTimeout(operationTimeoutMs);
        try {
            String marker = "TVDB_" + java.util.UUID.randomUUID().toString().replace("-", "");
            // The fallback runs the command in a subshell, then prints a newline, the per-call
            // random marker, a colon and $?, so the exit code arrives on stdout.
            String service = hasShellV2() ? "shell,v2,raw:" + command : "shell:(" + command + "); printf '\\n" + marker + ":%s\\n' \"$?\"";
            try (var st = transport.open(service)) {
                var in = st.input();
                if (hasShellV2()) {
                    st.output().write(new byte[] { 4, 0, 0, 0, 0 }, 0, 5);
                    CommandResult r = ProcessParser.readShellResult(in);
                    return new CommandResult(r.exitCode(), r.stdout(), r.stderr());
                }
                // Reading one byte past 65,536 tells output that fills the limit exactly apart
                // from output that exceeds it.
                byte[] all = in.readNBytes(65537);
                if (all.length > 65536) throw new IOException("Legacy shell output limit exceeded");
                String output = new String(all, StandardCharsets.UTF_8);
                // lastIndexOf finds the printed marker line; stdout is everything before its
                // leading newline. Example: "hi\nTVDB_x:3\n" gives stdout "hi", and the text after
                // newline, marker and colon (marker.length() + 2) trims to exit code 3.
                int mark = output.lastIndexOf("\n" + marker + ":");
                if (mark < 0) throw new IOException("EXIT_MISSING");
                int code = Integer.parseInt(output.substring(mark + marker.length() + 2).trim());
                return new CommandResult(code, output.substring(0, mark), "");
            }
        } finally {
            timer.cancel(false);
        }
    }

    /** Confirm the connection still reaches the same device and that it is a TV. */
    public final void verifyDevice() {
        state.livenessGuard.onDone();
        // Each failure marks state finished before throwing, so later scheduleTimeout calls fail
        // at once.
        if (state.finished || !session.isOpen()) { state.finished = true; ThrowHelper.throwIoUnchecked("DEVICE_CHANGED"); return; }
        if (!deviceInfo.identity.isEmpty() && !deviceInfo.identity.equals(fingerprint())) { state.finished = true; ThrowHelper.throwIoUnchecked("DEVICE_CHANGED"); return; }
        if (!tvChecked) {
            String features = "";
            // A failing pm list features is ignored unless state is finished, leaving features
            // empty so ro.build.characteristics decides.
            try { features = runShellTrimmed("pm list features"); } catch (Exception e) { if (state.finished) throw e; }
            String characteristics = features.contains("feature:android.software.leanback") ||
                features.contains("feature:android.hardware.type.television")
                ? ""
                : readProperty("ro.build.characteristics");
            // The device is a TV if either feature is listed or a comma-separated characteristic
            // equals "tv".
            boolean tv = features.contains("feature:android.software.leanback") ||
                features.contains("feature:android.hardware.type.television") ||
                java.util.Arrays.stream(characteristics.split(",")).anyMatch("tv"::equals);
            if (!tv) { state.finished = true; ThrowHelper.throwIoUnchecked("V7_NOT_TV"); return; }
            tvChecked = true;
        }
        state.livenessGuard.onDone();
    }

    /**
     * Set once verifyDevice has confirmed a TV, so later calls skip the feature queries.
     */
    public boolean tvChecked;

}
