/*
 * Filters StringTriple entries by whether their name is among the packages
 * SafetyRules.getPackagesFor returns for packageName and filter. Mode 0 keeps members, and any
 * other mode keeps non-members.
 */
package app.adb;

import java.util.function.Predicate;

public final class ContainsFilter implements Predicate {
    public String packageName;
    public final int mode;
    public PackageEntry filter;

    public ContainsFilter(int mode) {
        this.mode = mode;
    }

    @Override
    public final boolean test(Object obj) {
        switch (mode) {
            case 0:
                String rootName = this.packageName;
                PackageEntry selection = this.filter;
                StringTriple entry = (StringTriple) obj;
                // The set is fetched again on every test call, so results follow later changes to
                // packageName or filter.
                return SafetyRules.getPackagesFor(rootName, selection).contains(entry.name());
            default:
                String targetName = this.packageName;
                PackageEntry selected = this.filter;
                StringTriple item = (StringTriple) obj;
                return !SafetyRules.getPackagesFor(targetName, selected).contains(item.name());
        }
    }
}
