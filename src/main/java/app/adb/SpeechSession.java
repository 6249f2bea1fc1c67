/*
 * Wraps one speech-recognition run across a caller thread and the handler's thread. recognize
 * posts a start task, then waits on doneLatch in 100 ms steps, calling poller.perform between
 * waits, until destroyRecognizer releases the latch. The outcome is read from the shared
 * SpeechState under its monitor: phase 4 returns the text, phase 5 or cancellation returns null,
 * and any other phase throws a SPEECH_ error. cancel sets the flag, runs any registered cancel
 * action and schedules a release task on the handler. RunOnce makes the recognizer teardown happen
 * once, however many paths call it.
 */
package app.adb;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.SpeechRecognizer;

import app.UiTask;

import java.io.Closeable;
import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class SpeechSession implements Closeable {
    public SpeechState state;
    public RunOnce lock;
    public CountDownLatch doneLatch;
    public Context context;
    public Handler handler;
    public ShellGuard poller;
    public SpeechRecognizer recognizer;
    public volatile Runnable cancelAction;
    public ListeningStateTask partialCallback;
    public ListeningStateTask resultCallback;
    public volatile boolean cancelled;

    public SpeechTimeoutTask timeoutTask;
    public SpeechTimeoutTask startupTask;

    public void cancel() {
        cancelled = true;

        // The finally block schedules the release even if the cancel action throws.
        try {
            Runnable action = cancelAction;
            if (action != null) {
                action.run();
            }
        } finally {
            SpeechTimeoutTask release = new SpeechTimeoutTask(0);
            release.service = this;
            // Runs the release inline when already on the handler's looper, and posts it
            // otherwise.
            if (Looper.myLooper() == handler.getLooper()) {
                release.run();
            } else {
                handler.post(release);
            }
        }
    }

    @Override public void close() {
        cancel();
    }

    public void setCancelAction(UiTask action) {
        cancelAction = action;
        // An action registered after cancel has already run is executed at once, so a late
        // registration still sees the cancellation.
        if (cancelled && action != null) {
            action.run();
        }
    }

    public void handleResult(String value) {
        // Tears down only when state.fail reports true.
        if (state.fail(value)) {
            destroyRecognizer();
        }
    }

    // Runs once: drops pending callbacks, releases the recognizer and wakes up recognize().
    public void destroyRecognizer() {
        RunOnce guard = lock;
        SpeechTimeoutTask release = new SpeechTimeoutTask(5);
        release.service = this;
        CountDownLatch latch = doneLatch;
        Objects.requireNonNull(latch);
        synchronized (guard) {
            try {
                // The check and set happen under the guard's lock, so only the first caller
                // releases the recognizer; the latch countDown in the outer finally still runs on
                // every call, including this early return.
                if (guard.ready) {
                    return;
                }
                guard.ready = true;
                try {
                    try {
                        // Failures while removing the timeout callbacks are ignored so that the
                        // recognizer is still released.
                        handler.removeCallbacks(timeoutTask);
                        handler.removeCallbacks(startupTask);
                    } catch (RuntimeException ignored) {
                    } finally {
                        SpeechRecognizer candidate = recognizer;
                        // The field is cleared before cancel and destroy, so no other path can
                        // reach a recognizer that is being torn down.
                        recognizer = null;
                        if (candidate != null) {
                            try {
                                candidate.cancel();
                            } catch (Exception ignored) {
                            } finally {
                                try {
                                    candidate.destroy();
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    }
                } finally {
                    // The release task goes through guard.runOnce inside a finally, so it is
                    // handed over even if the teardown above fails.
                    guard.runOnce(release);
                }
            } finally {
                try {
                    latch.countDown();
                } catch (RuntimeException ignored) {
                }
            }
        }
    }

    public String recognize(
            String languageTag,
            ListeningStateTask partialCallback,
            ListeningStateTask resultCallback
    ) throws IOException, InterruptedException {
        try {
            this.partialCallback = partialCallback;
            this.resultCallback = resultCallback;
            UiTask start = new UiTask(13);
            start.target = this;
            start.arg = languageTag;
            handler.post(start);

            for (;;) {
                boolean completed;
                try {
                    // Any exception from the wait or the poller cancels the session before it
                    // propagates.
                    completed = doneLatch.await(100L, TimeUnit.MILLISECONDS);
                    poller.perform();
                } catch (Exception e) {
                    cancel();
                    throw e;
                }

                if (!completed) {
                    continue;
                }

                // A cancelled session and a phase of 5 both end with null rather than an error.
                if (!cancelled) {
                    SpeechState current = state;
                    int status;
                    synchronized (current) {
                        status = current.phase;
                    }
                    // For example, a phase of 4 returns the stored text, and a phase of 2 throws
                    // an IOException whose message is SPEECH_ followed by the stored error code.
                    if (status != 5) {
                        int finalStatus;
                        synchronized (current) {
                            finalStatus = current.phase;
                        }
                        if (finalStatus == 4) {
                            String text;
                            synchronized (current) {
                                text = (String) current.text;
                            }
                            return text;
                        }
                        String error;
                        synchronized (current) {
                            error = (String) current.errorCode;
                        }
                        throw new IOException("SPEECH_" + error);
                    }
                }
                return null;
            }
        } catch (Throwable t) {
            // Rethrows checked exceptions such as IOException and InterruptedException unchanged,
            // without wrapping them.
            throw sneakyThrow(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
