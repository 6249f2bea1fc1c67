/*
 * Types a string on an ADB-connected device. It pushes a bundled helper jar, checks the jar's
 * SHA-256 and launches it with app_process over a shell stream. startHelper runs the whole
 * sequence: it waits for a type 1 frame, sends the text as a type 8 frame and expects type 9 back.
 * Each instance wraps one shell stream. readResponse and sendText check the cancelled flag, and
 * close sets it once, closes the stream and hands further teardown to a daemon thread.
 */
package app.adb;

import android.content.Context;

import app.DispatchTask;
import app.ThrowHelper;
import app.crypto.HelperFrame;
import app.wire.ShellChannel;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.invoke.VarHandle;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public final class AdbInputHelper implements Closeable {
    public final InputStream inputStream;
    public final AdbConnection connection;
    public final ShellChannel commandStream;
    public final OutputStream outputStream;
    public final DeferredAction session;
    public final String remotePath;
    /**
     * Volatile so that a close on one thread is seen by readers and writers on others. It is
     * checked before and after each read and before each write.
     */
    public volatile boolean cancelled;
    public final StringBuilder helperOutput = new StringBuilder();

    public AdbInputHelper(
            AdbConnection connection,
            DeferredAction session,
            String remotePath,
            ShellChannel commandStream) {
        this.connection = connection;
        this.session = session;
        this.remotePath = remotePath;
        this.commandStream = commandStream;
        this.outputStream = commandStream.output();
        InputStream rawInput = commandStream.input();
        // Shell v2 frames its streams, so reads go through ShellFrameInputStream. Otherwise the raw
        // shell input is read directly.
        this.inputStream = connection.hasShellV2()
                ? new ShellFrameInputStream(this, rawInput)
                : rawInput;
    }

    public static void startHelper(
            Context context,
            AdbConnection connection,
            DeferredAction session,
            String text) throws IOException, NoSuchAlgorithmException {
        if (!Set.of("text", "voice-text").contains("text")) {
            ThrowHelper.throwIoUnchecked("ADB_INPUT_MODE");
            return;
        }
        // session.perform and verifyDevice are repeated before each step that touches the device:
        // the upload, the chmod, the launch and the text send.
        session.perform();
        connection.verifyDevice();
        byte[] jar;
        // A random UUID gives each run its own remote path, so leftover or concurrent helpers
        // never share a file.
        String remotePath = "/data/local/tmp/tvdb-input-" + UUID.randomUUID() + ".jar";
        AdbInputHelper helper;
        try (InputStream source = context.getAssets().open("tvdb-input.jar")) {
            jar = source.readAllBytes();
        }
        try {
            EventDbTask write = new EventDbTask(0);
            write.target = remotePath;
            write.state = jar;
            // Orders the task's field writes before runSyncCommand receives it with a 120 second
            // limit.
            VarHandle.storeStoreFence();
            connection.runSyncCommand(120_000L, write);
            session.perform();
            connection.verifyDevice();
            connection.runShellTrimmed("chmod 400 -- " + AdbClient.shellQuote(remotePath));
            // Verify the uploaded helper against the bundled copy before running it.
            StringBuilder expectedHash = new StringBuilder();
            // Builds the lowercase hex digest, two characters per byte and 64 in all, to match
            // what sha256sum prints.
            for (byte value : MessageDigest.getInstance("SHA-256").digest(jar)) {
                expectedHash.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            CommandResult checksum = connection.execShell(
                    "sha256sum " + AdbClient.shellQuote(remotePath),
                    20_000L);
            // sha256sum prints the hash, a space and the path. A nonzero exit or any other prefix
            // aborts before the jar runs.
            if (checksum.exitCode() != 0 || !checksum.stdout().trim().startsWith(expectedHash + " ")) {
                throw new IOException("ADB_INPUT_UNSUPPORTED: HELPER_CHECKSUM_UNAVAILABLE_OR_MISMATCH");
            }
            // The helper removes its own jar once it exits.
            String shellCommand = "CLASSPATH="
                    + AdbClient.shellQuote(remotePath)
                    + " app_process / dev.tvdebloater.input.InputHelper text "
                    + AdbClient.shellQuote(remotePath)
                    + "; tvdb_status=$?; rm -f -- "
                    + AdbClient.shellQuote(remotePath)
                    + "; exit $tvdb_status";
            // The launch command keeps the helper's exit status, deletes the jar and then exits
            // with that status, so the file goes even when the helper fails.
            session.perform();
            helper = new AdbInputHelper(
                    connection,
                    session,
                    remotePath,
                    connection.transport.open((connection.hasShellV2() ? "shell,v2,raw:" : "shell:")
                            + shellCommand));
        } catch (Throwable error) {
            // On any failure during upload, check or launch, the in-memory jar is zeroed and a
            // best-effort rm runs. A failed rm is swallowed so that the original error is
            // rethrown.
            Arrays.fill(jar, (byte) 0);
            try {
                connection.execShell("rm -f -- " + AdbClient.shellQuote(remotePath), 5_000L);
            } catch (Exception cleanup) {
            }
            throw error;
        }
        Arrays.fill(jar, (byte) 0);
        // try-with-resources closes the helper whether the exchange succeeds or throws.
        try (helper) {
            HelperFrame response = helper.readResponse();
            // The helper must send type 1 before any text goes out.
            if (response.type != 1) {
                throw new IOException("ADB_INPUT_PROTOCOL");
            }
            session.perform();
            connection.verifyDevice();
            helper.sendText(text);
            response = helper.readResponse();
            // After the text, only a type 9 frame counts as success.
            if (response.type != 9) {
                throw new IOException("ADB_INPUT_PROTOCOL");
            }
        }
    }

    @Override
    public final void close() {
        // Makes close idempotent, so a second call starts no second thread.
        if (cancelled) {
            return;
        }
        cancelled = true;
        try {
            commandStream.close();
        } catch (Exception ignored) {
        }
        // The rest of the teardown runs on a daemon thread with this helper as payload, so close
        // does not wait for it.
        DispatchTask cleanupTask = new DispatchTask(2);
        cleanupTask.payload = this;
        VarHandle.storeStoreFence();
        Thread cleanup = new Thread(cleanupTask, "tv-input-cleanup");
        cleanup.setDaemon(true);
        cleanup.start();
    }

    public final HelperFrame readResponse() throws IOException {
        throwIfCancelled();
        try {
            HelperFrame response = ProcessParser.readAdbFrame(inputStream);
            throwIfCancelled();
            // Type 7 carries an error message from the helper.
            if (response.type == 7) {
                byte[] payload = (byte[]) response.payload;
                String message;
                try {
                    // The strict decoder turns malformed bytes into ADB_INPUT_UTF8 instead of
                    // substituting characters.
                    message = StandardCharsets.UTF_8.newDecoder()
                            .onMalformedInput(CodingErrorAction.REPORT)
                            .onUnmappableCharacter(CodingErrorAction.REPORT)
                            .decode(ByteBuffer.wrap(payload))
                            .toString();
                } catch (CharacterCodingException ex) {
                    throw new IOException("ADB_INPUT_UTF8", ex);
                }
                throw new IOException("ADB_INPUT_UNSUPPORTED: " + message);
            }
            return response;
        } catch (EOFException exception) {
            // End of stream before a full frame means the helper exited. Whatever helperOutput
            // holds is added to the message.
            throw new IOException("ADB_INPUT_UNSUPPORTED: HELPER_EXIT " + helperOutput, exception);
        }
    }

    public final void sendText(String text) throws IOException {
        byte[] payload = text.getBytes(StandardCharsets.UTF_8);
        throwIfCancelled();
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        // The limit counts UTF-8 bytes, not characters. For example, 30000 three-byte characters
        // make 90000 bytes and are rejected.
        if (payload.length > 65536) {
            ThrowHelper.throwIoUnchecked("ADB_INPUT_FRAME");
            return;
        }
        // Frame layout is a 4-byte marker, type byte 8, a 4-byte big-endian length, then the
        // payload. For "hi" that is 4+1+4+2 = 11 bytes.
        synchronized (frame) {
            DataOutputStream out = new DataOutputStream(frame);
            out.writeInt(0x54444931);
            out.writeByte(8);
            out.writeInt(payload.length);
            out.write(payload);
            out.flush();
        }
        // The lock keeps one frame's bytes together across threads, and cancellation is checked
        // again inside it.
        synchronized (outputStream) {
            throwIfCancelled();
            if (connection.hasShellV2()) {
                // With shell v2 the whole frame is sent as one packet with id 0. Otherwise the raw
                // bytes are written and flushed.
                OfferEligibility.writeFrame(outputStream, 0, frame.toByteArray());
            } else {
                outputStream.write(frame.toByteArray());
                outputStream.flush();
            }
        }
    }

    /**
     * Throws CANCELLED once close has run; otherwise runs session.perform before the caller goes
     * on.
     */
    public final void throwIfCancelled() {
        if (cancelled) {
            ThrowHelper.throwIoUnchecked("CANCELLED");
            return;
        }
        session.perform();
    }
}
