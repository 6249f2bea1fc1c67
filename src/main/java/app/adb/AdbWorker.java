package app.adb;

import android.app.Activity;

import app.UiTask;
import app.crypto.ProductResponse;
import dev.tvdebloater.adbprobe.MainActivity;

import java.util.concurrent.ExecutorService;

/**
 * A session's adb connection and executor, with the request currently waiting on it.
 */
public final class AdbWorker implements AutoCloseable {

    /** Incremented on every cancellation. */
    public volatile int generation;
    /** Whether {@link #pendingRequest} is still waiting for a reply. */
    public volatile boolean pending;
    /** The request behind {@link #pending}. */
    public volatile ProductResponse pendingRequest;

    public AdbClient adb;
    public ExecutorService executor;

    /**
     * Advances the {@link #generation}, disconnects, and hands a still pending request
     * back to the UI thread.
     */
    public final void cancelPending() {
        // Advancing first makes any check made against the old generation fail.
        generation++;
        var wasPending = pending;
        // pending is cleared and the request detached before the hand-off, so a repeated call
        // posts nothing.
        pending = false;
        adb.disconnect();
        var r = pendingRequest;
        pendingRequest = null;
        if (wasPending && r != null) {
            Activity activity = (MainActivity) r.activity;
            var device = (DeviceConfig) r.device;
            var task = new UiTask(12);
            task.target = r;
            task.arg = device;
            activity.runOnUiThread(task);
        }
    }

    @Override
    public final void close() {
        // Cancelling first reports a waiting request before the executor stops and the connection
        // closes.
        cancelPending();
        executor.shutdownNow();
        adb.close();
    }
}
