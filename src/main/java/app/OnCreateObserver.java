/*
 * On ON_CREATE, wraps the activity's OnBackInvokedDispatcher in two PlatformBackCallback objects,
 * built with 0 and 1000000, and binds them to the holder's back dispatcher under 1 and 0; every
 * other event is ignored.
 */
package app;

import android.app.Activity;
import android.window.OnBackInvokedDispatcher;

import back.PlatformBackCallback;
import lifecycle.Event;
import lifecycle.EventObserver;
import lifecycle.EventSource;

public final class OnCreateObserver
        implements EventObserver {

    public TaskHolder holder;
    public BaseActivity activity;

    @Override
    public final void onEvent(EventSource source, Event event) {
        TaskHolder holder = this.holder;
        Activity activity = this.activity;
        if (event == Event.ON_CREATE) {
            OnBackInvokedDispatcher dispatcher = activity.getOnBackInvokedDispatcher();
            // getClass() only throws early if the dispatcher is null.
            dispatcher.getClass();
            holder.getCallback().dispatcher.bind(new PlatformBackCallback(dispatcher, 0), 1);
            holder.getCallback().dispatcher.bind(new PlatformBackCallback(dispatcher, 1000000), 0);
        }
    }

}
