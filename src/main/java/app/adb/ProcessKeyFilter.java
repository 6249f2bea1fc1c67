/*
 * Accepts a ProcessRow only if its userId equals expectedType, its oomScore is at least 900, and
 * its name is in allowedNames but not in blockedNames. Both sets must be non-null.
 */
package app.adb;

import java.util.HashSet;
import java.util.function.Predicate;

public final class ProcessKeyFilter implements Predicate {
    public HashSet allowedNames;
    public int expectedType;
    public HashSet blockedNames;

    @Override
    public final boolean test(Object obj) {
        int targetType = this.expectedType;
        HashSet allowed = this.allowedNames;
        HashSet blocked = this.blockedNames;
        ProcessRow key = (ProcessRow) obj;
        return key.userId() == targetType && key.oomScore() >= 900 && allowed.contains(key.name()) && !blocked.contains(key.name());
    }
}
