package lifecycle;

/** Stands in for androidx.lifecycle.Lifecycle.Event: the lifecycle events the app's observers hear. */
public enum Event {
    ON_CREATE,
    ON_START,
    ON_STOP,
    ON_DESTROY
}
