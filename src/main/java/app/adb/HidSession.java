/*
 * Keeps a shell channel to a device, sends HID reports as newline-terminated JSON report commands,
 * and buffers shell output for draining on an executor. feed appends chunks to the ShellLog and,
 * using the scheduled flag, queues one HidTask(3) drain per burst. close shuts the executors and
 * starts HidTask(1) on a daemon thread. fail closes the session and posts a DispatchTask(10) with
 * the status to the UI thread. Every send first runs checkDevice, which throws DEVICE_CHANGED when
 * the session is closed, the device snapshot changed, the watcher finished or the connection's
 * session is no longer open.
 */
package app.adb;

import android.app.Activity;

import app.ThrowHelper;
import app.adb2.BigNumUtil;
import app.tasks.DispatchTask;
import app.wire.ShellChannel;
import dev.tvdebloater.adbprobe.MainActivity;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

/** Sends HID reports to the device as JSON commands over a shell channel and keeps the recent shell output. */
public final class HidSession implements Closeable {
        public volatile AdbConnection connection;
        public ShellLog snapshot;
        public DeviceConfig target;
        public AdbClient adbClient;
        public ScheduledExecutorService stateSupplier;
        public Supplier<?> currentState;
        public SessionCallback failureCallback;
        public DeviceSnapshot expectedState;
        public boolean gamepad;
        public volatile ProbeSession watcher;
        public volatile ShellChannel buffer;
        public volatile boolean registered;
        public volatile boolean closed;
        public boolean scheduled;
        public ScheduledExecutorService started;
        public volatile String outputTail = "";
        /**
         * This method shares the object's lock with close and fail, so no chunk is added after
         * close has cleared the log.
         */
        public final synchronized void feed(boolean stdout, byte[] data) {
            if (!isOpen()) return;
            snapshot.addChunk(stdout, data);
            // While a drain is pending, later chunks are only appended.
            if (scheduled) return;
            scheduled = true;
            try {
                HidTask drain = new HidTask(3);
                drain.device = this;
                stateSupplier.execute(drain);
            }
            catch (RejectedExecutionException ignored) { scheduled = false; }
        }
        @Override public final synchronized void close() {
            // Repeated calls do nothing. The log is cleared while holding the snapshot's own
            // monitor.
            if (closed) return;
            synchronized (snapshot) { snapshot.chunks.clear(); }
            closed = true;
            registered = false;
            adbClient.close();
            stateSupplier.shutdownNow();
            ExecutorService other = started;
            // started is shut down separately only when it is a different executor from
            // stateSupplier.
            if (other != stateSupplier) other.shutdownNow();
            HidTask release = new HidTask(1);
            release.device = this;
            // The release runs on a daemon thread, so close does not wait for it and the thread
            // cannot keep the process alive.
            Thread releaser = new Thread(release, "tv-hid-close");
            releaser.setDaemon(true);
            releaser.start();
        }
        public final synchronized void fail(Exception cause) {
            if (closed) return;
            // The status is captured before close and joins the exception text with up to the last
            // 3000 characters of output.
            String status = cause + " " + outputTail;
            close();
            SessionCallback callback = failureCallback;
            Activity activity = (MainActivity) callback.activity;
            HidSession[] sessions = (HidSession[]) callback.sessions;
            DispatchTask notify = new DispatchTask(10);
            notify.first = activity;
            notify.second = sessions;
            notify.third = status;
            activity.runOnUiThread(notify);
        }
        public final void checkDevice() {
            if (closed || !BigNumUtil.areEqual(expectedState, (DeviceSnapshot) currentState.get())
                    || watcher != null && watcher.finished
                    || connection != null && !connection.session.isOpen()) {
                ThrowHelper.throwIoUnchecked("DEVICE_CHANGED");
            }
        }
        public final boolean isOpen() { return registered && !closed; }
        public final void appendTail(byte[] bytes) {
            String value = outputTail.concat(new String(bytes, StandardCharsets.UTF_8));
            // Keeps only the last 3000 characters: with 2900 stored and 200 added, the oldest 100
            // are dropped.
            outputTail = value.substring(Math.max(0, value.length() - 3_000));
        }
        public final void sendReport(byte[] data) {
            try {
                checkDevice();
                JSONObject data2 = new JSONObject().put("id", 1).put("command", "report");
                int[] report = new int[data.length];
                // Masking gives unsigned values, so byte 0xFF is sent as 255, not -1.
                for (int index = 0; index < data.length; index++) report[index] = data[index] & 0xff;
                send(data2.put("report", new JSONArray(report)));
            } catch (Throwable failure) {
                // Checked exceptions from checkDevice or JSON building escape unwrapped, although
                // sendReport declares none.
                throw sneakyThrow(failure);
            }
        }
        public final void send(JSONObject event) throws IOException {
            checkDevice();
            byte[] data = (event.toString() + "\n").getBytes(StandardCharsets.UTF_8);
            OutputStream output = buffer.output();
            // With shell v2 the line is wrapped in a type-0 frame by writeFrame, with no flush in
            // this method; otherwise the raw bytes are written and flushed.
            if (connection.hasShellV2()) {
                OfferEligibility.writeFrame(output, 0, data);
                return;
            }
            output.write(data);
            output.flush();
        }
        /** Rethrows any throwable, checked ones included, without declaring it. */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // Erasure removes the cast, so the original throwable propagates; the return type only
            // lets callers write throw.
            throw (T) thrown;
        }
    }
