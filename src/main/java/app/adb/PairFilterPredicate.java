/*
 * Tests one stream element in one of seven ways, chosen by kind, against two captured objects held
 * in first and second. Callers set first and second after construction and before the predicate is
 * used, and each kind casts them and the tested value to its own types. A mismatch throws
 * ClassCastException. Kinds 2 and 3 compose the others: for each tested element they build a fresh
 * kind 1 or kind 0 predicate around it and run that over a captured list.
 */
package app.adb;

import dev.tvdebloater.adbprobe.MainActivity;

import java.lang.invoke.VarHandle;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

public final class PairFilterPredicate implements Predicate {
    /**
     * Fixed at construction; it selects the switch branch on every test call.
     */
    public final int kind;
    public Object first;
    public Object second;

    /**
     * first and second stay null here and must be assigned before test runs.
     */
    public PairFilterPredicate(final int kind) {
        this.kind = kind;
    }

    @Override
    public boolean test(final Object value) {
        switch (this.kind) {
            case 0: {
                final String label = (String) this.first;
                final AppProfile profile = (AppProfile) this.second;
                final StringTriple triple = (StringTriple) value;
                // Requires the same group, an action equal to the profile's action enum name, and
                // a package listed in the profile or matched by it.
                return triple.summary().equals(label) &&
                        triple.group().equals(profile.command.name()) &&
                        (profile.packages.contains(triple.name()) || profile.matchesPackage(triple.name()));
            }
            case 1: {
                final StringTriple triple = (StringTriple) this.first;
                final PackageEntry entry = (PackageEntry) this.second;
                // The rule's id must equal the triple's summary and its packageName the triple's
                // name, and OfferEligibility must then accept the rule for the entry.
                final RecommendationRule device = (RecommendationRule) value;
                return device.id.equals(triple.summary()) &&
                        device.packageName.equals(triple.name()) &&
                        OfferEligibility.matchesRule(device, entry);
            }
            case 2: {
                final Collection devices = (List) this.first;
                final PackageEntry entry = (PackageEntry) this.second;
                final StringTriple triple = (StringTriple) value;
                // Only DISABLE entries can match, and only when at least one device satisfies kind
                // 1 for this entry.
                if (triple.group().equals("DISABLE")) {
                    final Stream stream = devices.stream();
                    // The inner predicate captures this triple, so the stream asks whether any
                    // device rule matches it.
                    final PairFilterPredicate matcher = new PairFilterPredicate(1);
                    matcher.first = triple;
                    matcher.second = entry;
                    // The fence orders the two field stores before the matcher is passed to the
                    // stream.
                    VarHandle.storeStoreFence();
                    return stream.anyMatch(matcher);
                }
                return false;
            }
            case 3: {
                final Collection profiles = (List) this.second;
                final String type = (String) this.first;
                final AppProfile profile = (AppProfile) value;
                final Stream stream = profiles.stream();
                // Each kind 0 check tests one triple of the list against this profile with the
                // captured label. The profile passes only if every triple agrees with it.
                final PairFilterPredicate matcher = new PairFilterPredicate(0);
                matcher.first = type;
                matcher.second = profile;
                VarHandle.storeStoreFence();
                // allMatch is true for an empty profile list.
                return stream.allMatch(matcher);
            }
            case 4: {
                final MainActivity activity = (MainActivity) this.first;
                final DeviceConfig device = (DeviceConfig) this.second;
                final String packageName = (String) value;
                // Passes when findUndoRecord returns a non-null result for this device and
                // package.
                return activity.findUndoRecord(device, packageName) != null;
            }
            case 5: {
                // The DeviceInfo is turned into a record by RecommendationLoader.toRecord, so the
                // same eligibility check as kind 1 can judge the rule.
                final DeviceInfo info = (DeviceInfo) this.second;
                final String profile = (String) this.first;
                final RecommendationRule device = (RecommendationRule) value;
                // The "Universal" profile additionally requires the device's package set to
                // contain "*".
                return OfferEligibility.matchesRule(device, RecommendationLoader.toRecord(info)) &&
                        (!profile.equals("Universal") || device.vendor.contains("*"));
            }
            case 6: {
                final String name = (String) this.first;
                final String type = (String) this.second;
                final DiscoveredService service = (DiscoveredService) value;
                // Both fields must match exactly, so a service with the right name but another
                // type is rejected.
                return service.serviceName.equals(name) &&
                        service.serviceType.equals(type);
            }
            // Reached for any kind other than 0 to 6. If the label map has the key "ads", a triple
            // with summary "ads" keys as "ads", while one with summary "misc" keys as "common".
            // The triple passes when that key equals the entry's key.
            default: {
                final Map labels = (LinkedHashMap) this.first;
                final Map.Entry entry = (Map.Entry) this.second;
                final StringTriple triple = (StringTriple) value;
                // Groups that are not keys in the label map are counted under "common".
                final String key = labels.containsKey(triple.summary()) ? triple.summary() : "common";
                return key.equals(entry.getKey());
            }
        }
    }
}
