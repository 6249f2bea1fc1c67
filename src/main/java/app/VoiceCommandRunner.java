package app;

import app.adb.AdbConnection;
import app.adb.AppActionTask;
import app.adb.CommandResult;
import app.adb.VoiceCommandCallable;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/** Runs one shell command of the voice search with a time limit. */
public final class VoiceCommandRunner {

    /**
     * Runs command through VoiceCommandCallable on its own thread. When timeoutMs passes first,
     * the command's channel is closed, which ends the read, and VOICE_COMMAND_TIMEOUT is thrown;
     * task's cancel and device checks run inside the command.
     */
    public static CommandResult runCommand(AdbConnection connection, AppActionTask task, String command, long timeoutMs)
            throws IOException, InterruptedException {
        VoiceCommandCallable call = new VoiceCommandCallable();
        call.connection = connection;
        call.command = command;
        call.reporter = task;
        call.channelRef = new AtomicReference();
        call.cancelled = new AtomicBoolean();
        FutureTask<Object> future = new FutureTask<>(call);
        Thread worker = new Thread(future, "tvdb-voice-command");
        worker.setDaemon(true);
        worker.start();
        try {
            return (CommandResult) future.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // The flag covers a channel that opens after this point; one already open is closed.
            call.cancelled.set(true);
            Object channel = call.channelRef.get();
            if (channel != null) {
                try {
                    ((AutoCloseable) channel).close();
                } catch (Exception ignored) {
                }
            }
            throw new IOException("VOICE_COMMAND_TIMEOUT");
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof IOException) throw (IOException) cause;
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new IOException(cause);
        }
    }
}
