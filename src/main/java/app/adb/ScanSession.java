/*
 * Owns a client, a worker executor and a status callback. reset stops the current scan and reports
 * it as idle; close also stops the executor and closes the client.
 */
package app.adb;

import java.util.concurrent.ExecutorService;

public final class ScanSession implements AutoCloseable {
    public AdbClient client;
    public RemoteActionTask callback;
    public ExecutorService executor;
    public volatile boolean running;
    public volatile int generation;
    public volatile String pendingTarget;

    public final void reset() {
        generation++;
        // The target is read before running is cleared, so the idle status names the scan being
        // stopped.
        String target = pendingTarget;
        running = false;
        client.disconnect();
        callback.postStatus(target, false, false);
    }

    @Override
    public final void close() {
        reset();
        executor.shutdownNow();
        client.close();
    }
}
