/*
 * Runs one of three steps on an open AdbConnection, chosen by kind. Inputs and output collections
 * come through loosely typed fields that fetch casts per branch. Kind 0 checks that the profile
 * still fits the device vendor, then fills a device record, a package list, a risk map and
 * per-target risk labels. Kind 1 compares each restore-plan entry's before and after state with
 * the live package state and sorts entries into planned rows or localized messages. Any other kind
 * delegates to MainActivity.applyProfile. Every branch returns an empty string, and results travel
 * only through the output fields.
 */
package app.adb;

import app.ThrowHelper;
import app.adb2.BigNumUtil;
import dev.tvdebloater.adbprobe.MainActivity;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** Connection steps: checks a profile against the device, plans a restore by comparing live package state, or applies a profile. */
public final class RestoreStep implements FileOperation {
    public final int kind;
    public Object results;
    public Serializable rows;
    public Object outLists;
    public Object outMap;
    public MainActivity activity;
    public Object plan;
    public DeviceConfig device;
    public RestoreStep(int kind) { this.kind = kind; }
    @Override public final String fetch(AdbConnection connection) throws IOException, JSONException {
        switch (kind) {
        case 0: {
        MainActivity activity = this.activity;
        ProductInfo profile = (ProductInfo) this.plan;
        PackageEntry[] models = (PackageEntry[]) this.rows;
        DeviceConfig device = this.device;
        List[] packageLists = (List[]) this.outLists;
        HashMap<String, RiskLevel> risks = (HashMap<String, RiskLevel>) this.outMap;
        ArrayList<StringPair> results = (ArrayList<StringPair>) this.results;
        DeviceInfo info = DeviceInfo.collect(connection);
        // A vendor mismatch aborts with PROFILE_CHANGED before any output is written.
        if (!ProcessParser.appliesTo(profile, OfferEligibility.getVendorName(RecommendationLoader.toRecord(info)))) {
            ThrowHelper.throwIoUnchecked("PROFILE_CHANGED");
            return null;
        }
        ArrayList<PackageStatus> packages = activity.logStore.listPackages(connection);
        // Output holders are one-element arrays, and index 0 gets the device record and the mapped
        // package list.
        models[0] = RecommendationLoader.toRecord(info);
        // Device info and id are recorded only for the catalog devices (SafetyRules).
        if (SafetyRules.SUPPORTED_DEVICES.contains(profile.id)) {
            activity.profileDeviceInfo = info;
            activity.profileDeviceId = device.id;
        }
        packageLists[0] = MainActivity.immutableCopy(packages.stream().map(new ItemMapper(14)).toList());
        // Installed packages get a baseline risk from their critical flag; uninstalled ones stay
        // out of the map.
        for (PackageStatus item : packages)
            if (item.installed)
                risks.put(item.packageName, item.critical ? RiskLevel.CRITICAL : RiskLevel.UNKNOWN);
        // A failed risk assessment is ignored, leaving the defaults in place, unless the
        // session was cancelled or timed out.
        try {
            risks.putAll(activity.logStore.collectPackageDumps(connection, packages, profile.items));
        } catch (Exception failure) {
            if (connection.state.finished)
                throw failure;
        }
        // Each profile target must appear in the listed packages, or orElseThrow raises
        // NoSuchElementException.
        for (StringPair target : (List<StringPair>) PackageActions.combineByProfile(profile, packages)) {
            PackageStatus item = packages.stream()
                .filter(candidate -> candidate.packageName.equals(target.key))
                .findFirst()
                .orElseThrow();
            RiskLevel risk = activity.logStore.getRiskLevel(connection, item);
            // Only CRITICAL maps to the critical label; every other level is reported as unknown.
            results.add(new StringPair(target.key, risk == RiskLevel.CRITICAL ? "v77_dynamic_critical" : "v77_dynamic_unknown"));
        }
        return "";
        }
        case 1: {
        MainActivity activity = this.activity;
        List<JSONObject> plan = (List<JSONObject>) this.plan;
        DeviceConfig device = this.device;
        ArrayList<String> results = (ArrayList<String>) this.results;
        ArrayList<JSONObject> rows = (ArrayList<JSONObject>) this.rows;
        Map<String, InstallState> outLists = (LinkedHashMap<String, InstallState>) this.outLists;
        ArrayList<String> outMap = (ArrayList<String>) this.outMap;
        Collection<PackageStatus> packages = activity.logStore.listPackages(connection);
        // A restored entry is skipped before seen.add runs, so it does not block a later
        // unrestored entry for the same package. Apart from that, only the first entry per target
        // is evaluated.
        Set<String> seen = new HashSet<>();
        for (JSONObject r : plan) {
            String pkg = r.optString("target");
            if (r.optBoolean("restored") || !seen.add(pkg))
                continue;
            // An entry recorded for another device id, user or identity aborts the whole step with
            // RESTORE_DEVICE, even after earlier entries were written to the outputs.
            if (!r.optString("device").equals(device.id) || r.optInt("user") != device.userId || !r.optString("identity").equals(device.identity)) {
                ThrowHelper.throwIoUnchecked("RESTORE_DEVICE");
                return null;
            }
            final String packageName = pkg;
            PackageStatus item = packages.stream()
                .filter(candidate -> candidate.packageName.equals(packageName))
                .findFirst()
                .orElse(new PackageStatus(pkg, false, false, false, false));
            JSONObject now = PackageDebloater.packageStateJson(connection, item);
            InstallState before = PackageDebloater.parseState(r.optJSONObject("before"));
            InstallState after = PackageDebloater.parseState(r.optJSONObject("after"));
            InstallState current = PackageDebloater.parseState(now);
            // 1: current matches before, 2: current matches after, 3: matches neither, 4: state unreadable
            int type;
            // Example: if the live state equals the recorded before state, type is 1 and only an
            // unchanged line is added. If it equals the after state, type is 2. A third state
            // gives 3, and the package is also listed in outMap.
            if (before == null || current == null || !before.isValid() || !current.isValid())
                type = 4;
            else if (BigNumUtil.areEqual(before, current))
                type = 1;
            else if (after != null && after.isValid() && BigNumUtil.areEqual(after, current))
                type = 2;
            else
                type = 3;
            if (type == 4 || type == 1)
                results.add(pkg + " · " + activity.localize(type == 4 ? "v77_state_unknown" : "unchanged"));
            else {
                JSONObject beforeJson = r.optJSONObject("before");
                // A non-system package that was installed before, is absent now and has no
                // apkBackup array is reported as backup missing instead of being planned.
                if (beforeJson.optBoolean("installed") && !beforeJson.optBoolean("system") && !item.installed && beforeJson.optJSONArray("apkBackup") == null)
                    results.add(pkg + " · " + activity.localize("v77_backup_missing"));
                else if ((beforeJson.optBoolean("installed") && beforeJson.optInt("enabled", -1) <= 1) || activity.logStore.getRiskLevel(connection, item) != RiskLevel.CRITICAL) {
                    rows.add(r);
                    // outLists maps each planned package to its live state; outMap also lists
                    // those whose live state matched neither snapshot.
                    outLists.put(pkg, PackageDebloater.parseState(now));
                    if (type == 3) outMap.add(pkg);
                }
                else
                    results.add(pkg + " · " + activity.localize("v77_critical"));
            }
        }
        return "";
        }
        default: {
            // The fields carry other types here: plan and rows hold strings, results a JSONObject
            // array and outLists a List array.
            MainActivity.applyProfile(this.activity,
                (String) this.plan,
                this.device,
                (String) this.rows,
                (List) this.outMap,
                (JSONObject[]) this.results,
                (List[]) this.outLists,
                connection);
            return "";
        }
        }
    }
}
