/*
 * Runs one shell command on a device through an AdbConnection and streams its output to callbacks.
 * execute uses shell protocol v2 framing when the connection supports it: it opens a channel, runs
 * onReady and reads frames until an exit code arrives. Otherwise it makes a single blocking exec.
 * While a v2 command runs, writeInput sends stdin frames and close may be called from another
 * thread, which is why channel and closed are volatile.
 */
package app.adb;

import app.wire.ShellChannel;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.VarHandle;
import java.nio.charset.StandardCharsets;

public final class ShellSession implements Closeable {
    public AdbConnection executor;
    public DeferredAction guard;
    public volatile ShellChannel channel;
    public boolean stdinClosed;
    public volatile boolean closed;
    public Runnable onReady;

    public final synchronized void writeInput(String input, boolean finished) throws IOException {
        this.guard.perform();
        // Writing needs an open v2 channel whose input has not been finished; on the fallback path
        // no channel is ever opened, so every write fails.
        boolean activeChannel = !this.closed && this.channel != null && this.executor.hasShellV2() && !this.stdinClosed;
        if (!activeChannel) {
            throw new IOException("SHELL_STDIN_CLOSED");
        }
        // Empty input sends no data frame, so writeInput("", true) only ends the input.
        if (!input.isEmpty()) {
            byte[] payload = input.getBytes(StandardCharsets.UTF_8);
            OfferEligibility.writeFrame(this.channel.output(), 0, payload);
        }
        if (finished) {
            // An empty frame of type 4 ends the remote input; no more writes are allowed after it.
            OfferEligibility.writeFrame(this.channel.output(), 4, new byte[0]);
            this.stdinClosed = true;
        }
    }

    @Override
    public final void close() {
        // Set before the channel is closed, so a writeInput that runs concurrently fails its check
        // instead of writing to a closing channel.
        this.closed = true;
        ShellChannel active = this.channel;
        if (active != null) {
            try {
                active.close();
            } catch (Exception ignored) {
            }
        }
    }

    public final int execute(String input, AppActionTask callbacks) throws IOException {
        int exitCode;
        this.guard.perform();
        this.executor.verifyDevice();
        if (!this.executor.hasShellV2()) {
            AdbConnection connection = this.executor;
            String shellCommand = AdbClient.shellQuote(input);
            // The fallback returns all output at once: stdout is always passed on stream 1, even
            // when empty, and stderr on stream 2 only when it is not blank.
            CommandResult shellResult = connection.execShell("sh -c ".concat(shellCommand), 540000L);
            byte[] standardOutput = shellResult.stdout().getBytes(StandardCharsets.UTF_8);
            callbacks.onData(1, standardOutput);
            if (!shellResult.stderr().isBlank()) {
                byte[] standardError = shellResult.stderr().getBytes(StandardCharsets.UTF_8);
                callbacks.onData(2, standardError);
            }
            return shellResult.exitCode();
        }
        AdbConnection connection = this.executor;
        String quotedInput = AdbClient.shellQuote(input);
        String destination = "shell,v2,raw:".concat("sh -c ".concat(quotedInput));
        this.channel = connection.transport.open(destination);
        // onReady runs after channel is assigned, so writes it triggers pass the channel check.
        this.onReady.run();
        try {
            InputStream stream = this.channel.input();
            try {
                EventDbTask handler = new EventDbTask(5);
                handler.target = this;
                handler.state = callbacks;
                VarHandle.storeStoreFence();
                exitCode = OfferEligibility.readShellFrames(stream, handler);
            } catch (Throwable error) {
                throw error;
            }
        } finally {
            // The channel is closed on every exit path, read errors included, and closed stays
            // true so later writes fail.
            this.close();
        }
        return exitCode;
    }
}
