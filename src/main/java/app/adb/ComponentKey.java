package app.adb;

/**
 * One search activity to try on the TV: the intent action to start it with and its component
 * ("package/Class"). The action is held in packageName, the name its callers read it by.
 */
public final class ComponentKey {
    /** The intent action, e.g. "android.search.action.GLOBAL_SEARCH". */
    public final String packageName;
    /** The activity as "package/Class". */
    public final String component;

    public ComponentKey(String packageName, String component) {
        this.packageName = packageName;
        this.component = component;
    }
}
