package app.adb;

/**
 * Outcome of one started search (AppHelpers.buildResult): the activity that was started, whether
 * the query was then found on the TV's screen, and whether the start command succeeded.
 */
public final class ComponentState {
    public ComponentKey key;
    /** True when the started activity was in the foreground showing the query. */
    public boolean found;
    /** False when the start timed out and only the check ran. */
    public boolean started;
}
