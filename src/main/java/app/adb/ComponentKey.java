package app.adb;

/**
 * One search activity to try on the TV: the intent action to start it with and its component
 * ("package/Class").
 */
public final class ComponentKey {
    /** The intent action, e.g. "android.search.action.GLOBAL_SEARCH". */
    public final String action;
    /** The activity as "package/Class". */
    public final String component;

    public ComponentKey(String action, String component) {
        this.action = action;
        this.component = component;
    }
}
