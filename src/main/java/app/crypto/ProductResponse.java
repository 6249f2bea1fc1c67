package app.crypto;

/**
 * A merged type that several callers name. As compat.NotificationBuilder uses it, it stands in for
 * androidx.core's NotificationCompat.Style: the builder (a NotificationBuilder) it is linked to.
 */
public class ProductResponse {
    public Object builder;

    // The app's own role (AdbWorker, app.UiTask(12)): a pending "apps" load, handed back to
    // the UI when it is cancelled.
    /** The MainActivity that asked for the load. */
    public Object activity;
    /** The DeviceConfig it was loading. */
    public Object device;
}
