/*
 * Mutable notification builder state with two helpers: one caps text length, and one links a style
 * object and this builder to each other.
 */
package app.compat;

import app.crypto.ProductResponse;

import android.app.PendingIntent;
import android.os.Bundle;

import java.util.ArrayList;

public final class NotificationBuilder {
    public ArrayList actions;
    public Bundle extras;
    public String groupKey;
    public boolean groupSummary;
    public boolean localOnly;
    public CharSequence title;
    public CharSequence text;
    public PendingIntent contentIntent;
    public ArrayList people;
    public int priority;
    public boolean showWhen;
    public ProductResponse style;

    /**
     * Returns null for null input, and at most the first 5120 characters otherwise; a
     * 6000-character string comes back as characters 0 through 5119.
     */
    public static CharSequence limitText(String text) {
        CharSequence charSequence = text;
        if (text == null) {
            return charSequence;
        }
        if (text.length() > 5120) {
            return text.subSequence(0, 5120);
        }
        return charSequence;
    }

    /**
     * The style's builder field is pointed back at this builder; the recursive call then returns
     * at once because this.style already equals style.
     */
    public final void setStyle(ProductResponse style) {
        if (this.style != style) {
            this.style = style;
            if (((NotificationBuilder) style.builder) != this) {
                style.builder = this;
                setStyle(style);
            }
        }
    }
}
