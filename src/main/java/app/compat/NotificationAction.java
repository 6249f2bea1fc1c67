/*
 * Plain mutable holder for one notification action; it has no behavior, and callers read and write
 * its public fields directly.
 */
package app.compat;

import android.app.PendingIntent;
import android.os.Bundle;

import androidx.core.graphics.drawable.IconCompat;

public final class NotificationAction {
    public PendingIntent actionIntent;
    public Bundle extras;
    public IconCompat icon;
    public CharSequence label;
    public boolean isEnabled;
    public int semanticAction;
}
