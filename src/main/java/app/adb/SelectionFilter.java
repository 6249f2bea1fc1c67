package app.adb;

import java.util.Set;
import java.util.function.Predicate;

/**
 * Keeps a package name that is in ids. SafetyRules.listRemovable builds kind 2 to keep only the
 * device packages that the detected codename has; kind picks nothing else.
 */
public final class SelectionFilter implements Predicate {
    public final int kind;
    public Set ids;

    public SelectionFilter(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean test(Object packageName) {
        return ids.contains((String) packageName);
    }
}
