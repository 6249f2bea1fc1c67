package app.adb;

import java.util.Set;

/** Names that package changes must treat with care. */
public final class DangerousActions {
    /**
     * Packages the app never changes and always rates CRITICAL (system UI, settings, installers,
     * input, Play services, vendor update and launcher services). Set once by PackageDebloater's
     * class initializer.
     */
    public static Set<String> packages;
    /** Commands that take a package away or stop it; refused on CRITICAL packages. */
    public static final Set<String> ACTIONS = Set.of("DISABLE", "UNINSTALL", "STOP", "CLEAR_DATA");
}
