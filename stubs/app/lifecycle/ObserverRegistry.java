package lifecycle;

import java.util.ArrayList;

/**
 * Stands in for androidx.lifecycle.LifecycleRegistry: keeps the owner's observers and hands each
 * event the owner dispatches to all of them, in the order they were added. Observers must be
 * added and events dispatched on the main thread.
 */
public final class ObserverRegistry {
    /** The activity the events are about; handed to each observer with the event. */
    public EventSource owner;
    public final ArrayList<EventObserver> observers = new ArrayList<>();
    /** The last event dispatched, null before ON_CREATE. */
    public Event last;

    /**
     * An observer added after ON_CREATE is first told the events it missed that still hold:
     * ON_CREATE, and ON_START while started. Nothing is replayed after ON_DESTROY.
     */
    public void addObserver(EventObserver observer) {
        observers.add(observer);
        if (last != null && last != Event.ON_DESTROY) {
            observer.onEvent(owner, Event.ON_CREATE);
        }
        if (last == Event.ON_START) {
            observer.onEvent(owner, Event.ON_START);
        }
    }

    /** Tells every observer of the event; an observer added meanwhile hears it through addObserver. */
    public void dispatch(Event event) {
        last = event;
        for (EventObserver observer : new ArrayList<>(observers)) {
            observer.onEvent(owner, event);
        }
    }
}
