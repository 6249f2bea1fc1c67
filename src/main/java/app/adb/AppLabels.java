package app.adb;

import android.graphics.drawable.Drawable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Labels and icons of the TV's apps (MainActivity.appLabels), read from their APKs by
 * MainActivity.loadMetadata on its own thread and shown by the UI thread, hence the concurrent
 * maps. A package not read yet has its package name as label and no icon.
 */
public final class AppLabels {
    /** Label per package name. */
    public final Map<String, String> labels = new ConcurrentHashMap<>();
    /** Icon per package name. */
    public final Map<String, Drawable> icons = new ConcurrentHashMap<>();

    public String labelFor(String packageName) {
        return labels.getOrDefault(packageName, packageName);
    }

    /** The icon read for the package, or null (an ImageView then shows nothing). */
    public Drawable iconFor(String packageName) {
        return icons.get(packageName);
    }
}
