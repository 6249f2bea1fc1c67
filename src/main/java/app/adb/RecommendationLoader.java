/*
 * Loads debloat recommendation rules from a bundled JSON asset and matches them against a device
 * and its package states. The asset-reading constructor fills rules once, in file order; the
 * no-argument constructor leaves rules null, so findByPackage, matchRules and listPackages need an
 * instance built from the asset.
 */
package app.adb;

import dev.tvdebloater.adbprobe.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.VarHandle;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RecommendationLoader {
    public ArrayList rules;

    public RecommendationLoader(MainActivity activity) throws IOException, JSONException {
        this.rules = new ArrayList();
        JSONArray ruleArray;
        // The asset must hold a JSON object with a rules array; malformed text or a missing key
        // throws JSONException, a missing asset throws IOException, and in either case no loader
        // is built.
        try (InputStream asset = activity.getAssets().open("manual-recommendations.json")) {
            ruleArray = (new JSONObject(new String(asset.readAllBytes(), StandardCharsets.UTF_8))).getJSONArray("rules");
        }

        for (int index = 0; index < ruleArray.length(); ++index) {
            JSONObject rule = ruleArray.getJSONObject(index);
            ArrayList sources = new ArrayList();
            JSONArray sourceArray = rule.getJSONArray("sources");

            for (int sourceIndex = 0; sourceIndex < sourceArray.length(); ++sourceIndex) {
                sources.add(sourceArray.getString(sourceIndex));
            }

            ArrayList rules = this.rules;
            // Every string field is required, because getString throws on a missing one, while
            // minSdk and maxSdk fall back to 0 through optInt.
            String id = rule.getString("id");
            String vendor = rule.getString("vendor");
            String packageName = rule.getString("package");
            String purposeKey = rule.getString("purposeKey");
            String conditionsKey = rule.getString("conditionsKey");
            String riskKey = rule.getString("riskKey");
            String actionKey = rule.getString("actionKey");
            String recoveryKey = rule.getString("recoveryKey");
            RecommendationRule record = new RecommendationRule();
            record.id = id;
            record.vendor = vendor;
            record.packageName = packageName;
            record.purposeKey = purposeKey;
            record.conditionsKey = conditionsKey;
            record.riskKey = riskKey;
            record.actionKey = actionKey;
            record.recoveryKey = recoveryKey;
            record.sources = sources;
            record.tier = rule.getString("tier");
            record.minSdk = rule.optInt("minSdk");
            record.maxSdk = rule.optInt("maxSdk");
            VarHandle.storeStoreFence();
            rules.add(record);
        }

    }

    public RecommendationLoader() {
    }

    /**
     * Copies device identity into a PackageEntry, with the manufacturer as name and the model as
     * label; an SDK string that does not parse as an int, or a null one, becomes 0.
     */
    public static PackageEntry toRecord(DeviceInfo info) {
        int sdk;
        try {
            sdk = Integer.parseInt(info.sdk);
        } catch (Exception e) {
            sdk = 0;
        }

        String manufacturer = info.manufacturer;
        String model = info.model;
        String fingerprint = info.fingerprint;
        PackageEntry entry = new PackageEntry();
        entry.name = manufacturer;
        entry.label = model;
        entry.fingerprint = fingerprint;
        entry.sdk = sdk;
        VarHandle.storeStoreFence();
        return entry;
    }

    /**
     * Compares the key with v5_base_ followed by each known vendor name in lower case, with each
     * run of non-letters turned into an underscore and a trailing underscore dropped. NVIDIA
     * Shield gives v5_base_nvidia_shield and onn. gives v5_base_onn; a key matching no vendor
     * returns Universal.
     */
    public static String vendorFromKey(String key) {
        for (String vendor : List.of("Sony", "NVIDIA Shield", "Google TV", "onn.", "Universal", "TCL", "Philips", "Xiaomi")) {
            if (("v5_base_" + vendor.toLowerCase(Locale.ROOT).replaceAll("[^a-z]+", "_").replaceAll("_$", "")).equals(key)) {
                return vendor;
            }
        }

        return "Universal";
    }

    /**
     * Filters with ValueFilterPredicate mode 12 carrying the package name; Stream.toList returns
     * an unmodifiable list in rule order.
     */
    public List findByPackage(String packageName) {
        Stream stream = this.rules.stream();
        ValueFilterPredicate filter = new ValueFilterPredicate(12);
        filter.value = packageName;
        VarHandle.storeStoreFence();
        return stream.filter(filter).toList();
    }

    /**
     * Rules that pass FilterPredicate mode 2 for this device and allowAll are checked in file
     * order against package states from ItemMapper mode 17, and at most one rule per package name
     * is kept.
     */
    public List matchRules(DeviceInfo info, ArrayList packages, boolean allowAll) {
        Collection rules = (Collection)this.rules;
        PackageEntry device = toRecord(info);
        List states = packages.stream().map(new ItemMapper(17)).toList();
        LinkedHashMap matches = new LinkedHashMap();
        Stream stream = rules.stream();
        FilterPredicate filter = new FilterPredicate(2);
        filter.set = device;
        filter.allowAll = allowAll;
        VarHandle.storeStoreFence();

        for (RecommendationRule rule : (List<RecommendationRule>)stream.filter(filter).toList()) {
            for (FilterState state : (List<FilterState>)states) {
                String stateName = state.label;
                String ruleKey = rule.packageName;
                // Only installed, enabled, non-critical, unprotected packages can match.
                if (stateName.equals(ruleKey) && state.enabled && !state.hidden && !state.locked && !ProtectedPackages.isProtectedPackage(state.label)) {
                    RecommendationRule existing = (RecommendationRule)matches.get(ruleKey);
                    // a "basic" rule already kept wins, and a non-basic rule never replaces another
                    if (existing != null && (existing.tier.equals("basic") || !rule.tier.equals("basic"))) {
                        break;
                    }

                    matches.put(ruleKey, rule);
                    // After the first state that fits, no more states are checked for this rule.
                    break;
                }
            }
        }

        // List.copyOf returns an unmodifiable list of the kept rules.
        return List.copyOf(matches.values());
    }

    public List listPackages() {
        // distinct keeps the first occurrence of each mapped value, in rule order.
        return this.rules.stream().map(new ItemMapper(13)).distinct().toList();
    }
}
