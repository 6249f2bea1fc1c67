package app.adb;

/**
 * Where a HID session reports to (HidTask called it HidCallback): HidSession.fail and HidTask(0)
 * post app.tasks.DispatchTask(10) with these two values, which drops the report unless the
 * activity's client is still sessions[0].
 */
public final class SessionCallback {
    /** The MainActivity that started the session. */
    public Object activity;
    /** A HidSession[1] holding the session, set once it exists. */
    public Object sessions;
}
