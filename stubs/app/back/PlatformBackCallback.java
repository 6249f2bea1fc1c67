package back;

import android.window.OnBackInvokedDispatcher;

import app.adb.BackInvokedHandler;

/**
 * Stands in for androidx.activity's input from the platform's back dispatcher (API 33+): once bound
 * to a BackHandler, it registers a callback at its priority that hands the platform's back to it.
 */
public final class PlatformBackCallback {
    public final OnBackInvokedDispatcher dispatcher;
    /** OnBackInvokedDispatcher.PRIORITY_DEFAULT (0) or PRIORITY_OVERLAY (1000000). */
    public final int priority;

    public PlatformBackCallback(OnBackInvokedDispatcher dispatcher, int priority) {
        this.dispatcher = dispatcher;
        this.priority = priority;
    }

    public void register(BackHandler handler) {
        BackInvokedHandler callback = new BackInvokedHandler(1);
        callback.target = handler;
        dispatcher.registerOnBackInvokedCallback(priority, callback);
    }
}
