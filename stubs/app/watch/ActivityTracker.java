package watch;

/** Stands in for the androidx holder that LifecycleCallbacks' default kind keeps up to date. */
public final class ActivityTracker {
    /** True between ON_START and ON_STOP. */
    public boolean started;
}
