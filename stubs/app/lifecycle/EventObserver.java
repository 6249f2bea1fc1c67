package lifecycle;

/** Stands in for androidx.lifecycle.LifecycleEventObserver: hears each event of its source. */
public interface EventObserver {
    void onEvent(EventSource source, Event event);
}
