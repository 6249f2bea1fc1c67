package androidx.core.graphics.drawable;

/** Stands in for androidx.core's IconCompat, the type of a notification action's icon; nothing reads it. */
public final class IconCompat {
}
