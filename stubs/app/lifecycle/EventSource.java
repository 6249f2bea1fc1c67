package lifecycle;

/** Stands in for androidx.lifecycle.LifecycleOwner: what the events are about (the activity). */
public interface EventSource {
}
