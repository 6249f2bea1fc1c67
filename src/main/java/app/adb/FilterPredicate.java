/*
 * Predicate whose test depends on kind. Kinds 0 and 1 accept a StringTriple whose name is in the
 * HashSet held in set, or anything when allowAll is true; the default kind judges a
 * RecommendationRule against the PackageEntry held in set.
 */
package app.adb;

import java.util.HashSet;
import java.util.function.Predicate;

public final class FilterPredicate implements Predicate<Object> {
    /**
     * When true, kinds 0 and 1 accept every item, and the default kind also accepts tiers other
     * than basic.
     */
    public boolean allowAll;
    public Object set;
    public final int kind;

    public FilterPredicate(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean test(Object o) {
        int i = kind;
        return switch (i) {
            case 0 -> {
                boolean snapshot = allowAll;
                var names = (HashSet<String>) set;
                var obj = (StringTriple) o;
                // Example: allowAll false and set {"a.b"}, so a triple named "a.b" passes and one
                // named "c.d" fails.
                yield snapshot || names.contains(obj.name());
            }
            case 1 -> {
                boolean objQualifier = allowAll;
                var collection = (HashSet<String>) set;
                var item = (StringTriple) o;
                yield objQualifier || collection.contains(item.name());
            }
            default -> {
                // The default kind keeps a PackageEntry in set. The rule must match the TV and
                // is never "protected". Unless allowAll is set, it must also be "basic".
                var entry = (PackageEntry) set;
                boolean objQualifier = allowAll;
                var rule = (RecommendationRule) o;
                boolean matches = OfferEligibility.matchesRule(rule, entry);
                String tier = rule.tier;
                yield matches && !tier.equals("protected") && (objQualifier || tier.equals("basic"));
            }
        };
    }
}
