/*
 * Runs one of four deferred jobs chosen by kind, reading its arguments from the public fields
 * target, payload, extra and code, which must all be set before run is called. Kinds 0 and 1 build
 * a progress status line for a MainActivity. Kind 2 writes a byte payload to a content URI on the
 * calling thread and posts the localized outcome to the UI thread. Every other kind makes one
 * connection attempt for a Connector and then runs a completion callback whether the attempt
 * succeeded or failed. Task objects handed to another thread get their fields written before a
 * store-store fence.
 */
package app.adb;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import app.text.TextFormatter;
import app.devicestore.DeviceStore;
import dev.tvdebloater.adbprobe.MainActivity;
import transport.Destination;
import upload.Connector;
import upload.ReadyListener;
import scheduling.Factory;
import sync.ConnectFailure;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.invoke.VarHandle;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;

import org.json.JSONObject;

public final class BackgroundTask implements Runnable {
    public final int kind;
    public Object target;
    public Object payload;
    public Object extra;
    public int code;

    public BackgroundTask(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            // Progress line for one app: the arguments are the transferred count and the pending
            // list size, e.g. code 3 with 10 pending files gives {3, 10}. The label that
            // activity.appLabels returns for the package id in extra is appended after the
            // formatted text.
            case 0: {
                MainActivity activity = (MainActivity) this.target;
                int transferredCount = this.code;
                List pendingFiles = (List) this.payload;
                String app = (String) this.extra;
                DeviceStore store = MainActivity.appComponent;
                Object[] arguments = new Object[]{transferredCount, pendingFiles.size()};
                StringBuilder message = new StringBuilder();
                TextFormatter.appendLocalized(activity, "progress", arguments, message, " \u00b7 ");
                message.append(activity.appLabels.labelFor(app));
                activity.showStatus(message.toString());
                return;
            }
            // Same progress line as kind 0, but extra is already display text and is appended
            // unchanged instead of being looked up as an app label.
            case 1: {
                MainActivity activity = (MainActivity) this.target;
                int transferredCount = this.code;
                ArrayList pendingFiles = (ArrayList) this.payload;
                String message = (String) this.extra;
                DeviceStore store = MainActivity.appComponent;
                Object[] arguments = new Object[]{transferredCount, pendingFiles.size()};
                StringBuilder builder = new StringBuilder();
                TextFormatter.appendLocalized(activity, "progress", arguments, builder, " \u00b7 ");
                builder.append(message);
                activity.showStatus(builder.toString());
                return;
            }
            case 2: {
                MainActivity activity = (MainActivity) this.target;
                Uri uri = (Uri) this.payload;
                int requestedFormat = this.code;
                Future timeout = (ScheduledFuture) this.extra;
                DeviceStore store = MainActivity.appComponent;
                String result;
                byte[] data;
                try {
                    // Mode "wt" opens for writing and truncates existing content, so a shorter
                    // export leaves no old trailing bytes; a null stream becomes an IOException
                    // below and ends as the local_error message.
                    OutputStream output = activity.getContentResolver().openOutputStream(uri, "wt");
                    try {
                        if (output == null) {
                            throw new IOException();
                        }
                        // The open stream is published on the activity while the write is in
                        // progress and cleared again in the finally block, whatever the outcome.
                        activity.connection = output;
                        // If cancellation was already requested, nothing is written; the exception
                        // leads to local_error here, and the check after the finally block still
                        // replaces that with the cancelled text.
                        if (activity.awaitingResult) {
                            throw new IOException("CANCELLED");
                        }
                        // Format 103 exports the stored icon bytes; any other value exports the
                        // journal's JSON root as UTF-8 text.
                        if (requestedFormat == 103) {
                            data = activity.iconBytes;
                        } else {
                            DeviceStore synchronizedStore = store = activity.journal;
                            // Serializing under the journal's monitor keeps the JSON from being
                            // read while code synchronized on the same object changes it.
                            synchronized (synchronizedStore) {
                                data = ((JSONObject) store.root).toString().getBytes(StandardCharsets.UTF_8);
                            }
                        }
                        output.write(data);
                        result = activity.localize("saved");
                    } catch (Throwable throwable) {
                        if (output != null) {
                            try {
                                output.close();
                            } catch (Throwable cause) {
                                throwable.addSuppressed(cause);
                            }
                        }
                        throw throwable;
                    }
                    output.close();
                } catch (Exception failure) {
                    result = activity.localize("local_error");
                } finally {
                    activity.connection = null;
                    // cancel(false) stops the scheduled timeout from running without interrupting
                    // it if it has already started.
                    timeout.cancel(false);
                }
                // awaitingResult is read again after the write, so a cancellation that arrives
                // during the write replaces even a successful saved message.
                String message = activity.awaitingResult ? activity.localize("cancelled") : result;
                MainActivityTask publishResult = new MainActivityTask(0);
                publishResult.activity = activity;
                publishResult.argument = message;
                // Orders the writes to the task's fields before the task is handed to the UI
                // thread.
                VarHandle.storeStoreFence();
                activity.runOnUiThread(publishResult);
                return;
            }
            default: {
                Connector connector = (Connector) this.target;
                Destination destination = (Destination) this.payload;
                int index = this.code;
                Runnable failure = (Runnable) this.extra;
                Factory executor = connector.factory;
                try {
                    Factory fallbackExecutor = connector.fallback;
                    // A missing fallback executor throws NullPointerException here, before
                    // anything is submitted; it is not a ConnectFailure, so it leaves run after
                    // the finally callback.
                    Objects.requireNonNull(fallbackExecutor);
                    ReadyListener checkFallback = new ReadyListener(1);
                    checkFallback.target = fallbackExecutor;
                    VarHandle.storeStoreFence();
                    executor.submit(checkFallback);
                    // A null active network, or one that is not connected, takes the else branch.
                    ConnectivityManager manager = (ConnectivityManager) connector.context.getSystemService("connectivity");
                    NetworkInfo network = manager.getActiveNetworkInfo();
                    boolean connected = network != null && network.isConnected();
                    // With a connected network the attempt runs on this thread; otherwise a
                    // ReplyHandler carrying the same destination and index is queued on the same
                    // executor.
                    if (connected) {
                        connector.attempt(destination, index);
                    } else {
                        ReplyHandler nextAttempt = new ReplyHandler();
                        nextAttempt.session = connector;
                        nextAttempt.request = destination;
                        nextAttempt.index = index;
                        VarHandle.storeStoreFence();
                        executor.submit(nextAttempt);
                    }
                } catch (ConnectFailure serial) {
                    connector.retryHandler.scheduleRetry(destination, index + 1, false);
                } finally {
                    ((Runnable) failure).run();
                }
                return;
            }
        }
    }
}
