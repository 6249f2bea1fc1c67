/*
 * Filters items by a rule fixed at construction: kind picks which item type is cast and which of
 * its fields is compared with value (a brand, platform, id, package name, vendor, codename or
 * lowercase query). value must be set before test runs. Most kinds compare with the field's
 * equals, so a null value just fails to match, while a null field throws.
 */
package app.adb;

import app.devicestore.DeviceStore;
import dev.tvdebloater.adbprobe.MainActivity;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/** Predicate whose test is chosen by kind and compares items against {@code value}. */
public final class ValueFilterPredicate implements Predicate {
    /**
     * The item's expected type depends on kind. Passing any other type throws ClassCastException.
     */
    public final int kind;
    /**
     * Read on every call, so changing it retargets the same predicate.
     */
    public String value;

    public ValueFilterPredicate(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean test(Object item) {
        return switch (kind) {
            // Keeps packages not listed for the brand in value. An unknown brand keeps everything.
            case 0 -> !((List) PackageLists.brandSystemPackages
                    .getOrDefault(value, Collections.EMPTY_LIST))
                    .contains((String) item);
            // Kind 1 keeps profiles for the platform in value or for "Android", minus three fixed
            // ids. With value "TV", platform "Android" and id "7" it passes, but id "121" fails.
            case 1 ->
                    (((AppProfile) item).platform.equals(value) || ((AppProfile) item).platform.equals("Android")) &&
                            !Set.of("101", "121", "141").contains(((AppProfile) item).id);
            // Kinds 2 to 7 are exact, case-sensitive AppProfile id matches.
            case 2 -> ((AppProfile) item).id.equals(value);
            case 3 -> ((AppProfile) item).id.equals(value);
            case 4 -> ((AppProfile) item).id.equals(value);
            case 5 -> {
                DeviceStore appComponent = MainActivity.appComponent;
                yield ((AppProfile) item).id.equals(value);
            }
            case 6 -> {
                DeviceStore appComponent = MainActivity.appComponent;
                yield ((AppProfile) item).id.equals(value);
            }
            case 7 -> {
                DeviceStore appComponent = MainActivity.appComponent;
                yield ((AppProfile) item).id.equals(value);
            }
            case 8 -> {
                DeviceStore appComponent = MainActivity.appComponent;
                // Kinds 8, 11 and 19 to 26 match a PackageStatus by package name alone.
                yield ((PackageStatus) item).packageName.equals(value);
            }
            case 9 -> {
                DeviceStore appComponent = MainActivity.appComponent;
                // Kinds 9 and 10 also need the package installed, so a matching but uninstalled
                // name is rejected.
                yield ((PackageStatus) item).packageName.equals(value) && ((PackageStatus) item).installed;
            }
            case 10 -> {
                DeviceStore appComponent = MainActivity.appComponent;
                yield ((PackageStatus) item).packageName.equals(value) && ((PackageStatus) item).installed;
            }
            case 11 -> {
                DeviceStore appComponent = MainActivity.appComponent;
                yield ((PackageStatus) item).packageName.equals(value);
            }
            // Kind 12 keeps recommendation rules whose vendor equals value.
            case 12 -> ((RecommendationRule) item).vendor.equals(value);
            // Kind 13 keeps only non-system, non-critical packages. A null value accepts all of
            // them, otherwise only the one named.
            case 13 ->
                    !((PackageStatus) item).systemApp && !((PackageStatus) item).critical && (value == null || value.equals(((PackageStatus) item).packageName));
            // Kind 14 drops that one package only when value is "kirkwood". Other names
            // short-circuit to true without reading value.
            case 14 ->
                    !((String) item).equals("com.google.android.apps.tv.dreamx") || !value.equals("kirkwood");
            // Kind 15 works like kind 0 over SafetyRules.DEVICE_PACKAGES: names listed for the
            // codename in value are dropped, and an unknown codename drops none.
            case 15 -> !((List) SafetyRules.DEVICE_PACKAGES
                    .getOrDefault(value, Collections.EMPTY_LIST))
                    .contains((String) item);
            // Accepts map entries whose list contains value.
            case 16 -> ((List) ((Map.Entry) item).getValue()).contains(value);
            // Only the name is lowercased, so value must already be lowercase to match. A null
            // value throws.
            case 17 -> ((StringTriple) item).name().toLowerCase(Locale.ROOT).contains(value);
            // Kind 18 runs the same substring search as kind 17.
            case 18 -> ((StringTriple) item).name().toLowerCase(Locale.ROOT).contains(value);
            case 19 -> ((PackageStatus) item).packageName.equals(value);
            case 20 -> ((PackageStatus) item).packageName.equals(value);
            case 21 -> ((PackageStatus) item).packageName.equals(value);
            case 22 -> ((PackageStatus) item).packageName.equals(value);
            case 23 -> ((PackageStatus) item).packageName.equals(value);
            case 24 -> ((PackageStatus) item).packageName.equals(value);
            case 25 -> ((PackageStatus) item).packageName.equals(value);
            case 26 -> ((PackageStatus) item).packageName.equals(value);
            // Kind 27 matches a FilterState by exact label.
            case 27 -> ((FilterState) item).label.equals(value);
            case 28 -> ((ProductInfo) item).id.equals(value);
            // Kinds above 28 and negative kinds compare product ids, the same as kind 28.
            default -> ((ProductInfo) item).id.equals(value);
        };
    }
}
