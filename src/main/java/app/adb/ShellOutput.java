package app.adb;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The output of one shell-page command. RuleTask(0) fills it on the worker thread through
 * AppActionTask.onData while the command runs, and the UI reads it through
 * MainActivity.formatShellOutput; UiUpdateTask rebuilds one from a SHELL journal entry. The byte
 * buffers are read and written under this object's lock.
 */
public final class ShellOutput {
    /** The command as typed. */
    public final String target;
    /** Exit status; null while the command runs or when it is unknown, so it differs from 0. */
    public volatile Integer exitCode;
    /** Ran over the legacy "shell:" service: no stdin, stderr only after the end. */
    public volatile boolean legacy;
    /** Output past LIMIT bytes of a stream was dropped. */
    public volatile boolean truncated;
    /** What ended the command early (the exception's text), "" when nothing did. */
    public volatile String failure = "";
    /** Bytes of stream 1 (stdout) and stream 2 (stderr), as the shell protocol numbers them. */
    public final ByteArrayOutputStream stdout = new ByteArrayOutputStream();
    public final ByteArrayOutputStream stderr = new ByteArrayOutputStream();

    /** Each stream keeps at most 64 KiB, the legacy shell's own cap, so a chatty command can't fill memory. */
    public static final int LIMIT = 65536;

    public ShellOutput(String target) {
        this.target = target;
    }

    /** Adds a chunk of stream 1 (stdout) or 2 (stderr); other streams are ignored. */
    public synchronized void append(int stream, byte[] data) {
        ByteArrayOutputStream out = stream == 1 ? stdout : stream == 2 ? stderr : null;
        if (out == null) return;
        int room = LIMIT - out.size();
        if (data.length > room) truncated = true;
        out.write(data, 0, Math.max(0, Math.min(room, data.length)));
    }

    public synchronized String stdout() {
        return stdout.toString(StandardCharsets.UTF_8);
    }

    public synchronized String stderr() {
        return stderr.toString(StandardCharsets.UTF_8);
    }
}
