/*
 * Runs one shell command over an ADB connection and returns its exit code and output as a
 * CommandResult. With shell v2 the stream carries stdout, stderr and exit code; otherwise the
 * command is followed by a marker line that prints the exit code. The open stream is stored in
 * channelRef, and cancelled is read only afterwards. runIfNotCancelled is called once before
 * opening and again after that check.
 */
package app.adb;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import app.wire.ShellChannel;

public final class VoiceCommandCallable implements Callable {
    public AdbConnection connection;
    public String command;
    public AppActionTask reporter;
    public AtomicReference channelRef;
    public AtomicBoolean cancelled;

    @Override
    public Object call() throws Exception {
        AdbConnection connection = this.connection;
        String targetCommand = this.command;
        AppActionTask progressReporter = this.reporter;
        AtomicReference outputReference = this.channelRef;
        AtomicBoolean timedOut = this.cancelled;
        // A random UUID with the dashes removed keeps the marker from plausibly matching the
        // command's own output.
        String marker = "TVDB_VOICE_" + UUID.randomUUID().toString().replace("-", "");
        // Without shell v2 the exit code is printed after a unique marker line.
        String shellRequest = connection.hasShellV2()
                ? "shell,v2,raw:".concat(targetCommand)
                : "shell:(" + targetCommand + "); printf '\\n" + marker + ":%s\\n' \"$?\"";
        progressReporter.runIfNotCancelled();
        ShellChannel tempChannel = connection.transport.open(shellRequest);
        try (ShellChannel stream = tempChannel) {
            // The stream is stored before cancelled is read. If the flag is already set, the call
            // fails with VOICE_COMMAND_TIMEOUT and try-with-resources closes the stream.
            outputReference.set(stream);
            if (timedOut.get()) {
                throw new IOException("VOICE_COMMAND_TIMEOUT");
            }
            progressReporter.runIfNotCancelled();
            InputStream outputStream = stream.input();
            try {
                if (connection.hasShellV2()) {
                    // Writes the fixed five-byte packet, then ProcessParser parses stdout, stderr
                    // and the exit code from the v2 stream.
                    stream.output().write(new byte[]{4, 0, 0, 0, 0}, 0, 5);
                    CommandResult result = ProcessParser.readShellResult(outputStream);
                    String stdout = result.stdout();
                    String stderr = result.stderr();
                    int exitCode = result.exitCode();
                    return new CommandResult(exitCode, stdout, stderr);
                }
                // Reading one byte past the 65536 limit tells output of exactly that size apart
                // from longer output, which is rejected.
                byte[] output = outputStream.readNBytes(65537);
                if (output.length > 65536) {
                    throw new IOException("Legacy shell output limit exceeded");
                }
                String legacyOutput = new String(output, StandardCharsets.UTF_8);
                // The last marker is used. The exit code starts after the newline, marker and
                // colon, hence +2: "out\n<marker>:1\n" gives stdout "out" and exit code 1 after
                // trim. A non-numeric tail makes parseInt throw NumberFormatException.
                int markerStart = legacyOutput.lastIndexOf("\n" + marker + ":");
                if (markerStart < 0) {
                    throw new IOException("VOICE_COMMAND_EXIT_UNAVAILABLE");
                }
                int exitCode = Integer.parseInt(
                        legacyOutput.substring(markerStart + marker.length() + 2).trim());
                String stdout = legacyOutput.substring(0, markerStart);
                // The legacy stream is not split into stdout and stderr, so stderr is reported
                // empty.
                String stderr = "";
                return new CommandResult(exitCode, stdout, stderr);
            } catch (Throwable failure) {
                throw failure;
            }
        } catch (Throwable error) {
            throw error;
        }
    }
}
