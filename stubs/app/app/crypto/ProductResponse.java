package app.crypto;

/**
 * A merged type that several callers name. As compat.NotificationBuilder uses it, it stands in for
 * androidx.core's NotificationCompat.Style: the builder (a NotificationBuilder) it is linked to.
 */
public class ProductResponse {
    public Object builder;
}
