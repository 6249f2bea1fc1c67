/*
 * Plans package changes for a TV, runs them over ADB, and checks the results. The planning methods
 * turn a manufacturer, recommendation rules and package statuses into StringTriple changes: name()
 * is the package, group() the command, and the third field the source id. Most of them keep the
 * first change per package through LinkedHashMap.putIfAbsent. applyChanges, executeActions and
 * recoverPackages run changes through a DeviceActionController and publish each ChangeResult with
 * ops.applyChange: first as pending, then as the package's outcome, then again after a final
 * recheck for successful ones. After a failure, if the device check also fails, every later
 * package is marked cancelled without touching the device.
 */
package app.adb;

import app.ThrowHelper;
import app.adb2.BigNumUtil;
import lombok.SneakyThrows;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

// Package tools: apply changes, reapply a profile, run actions
public abstract class PackageActions {
    // Reruns the profile's actions after checking that the profile did not change
    public static List reapplyProfile(
            ProductInfo original,
            String manufacturer,
            PackageEntry entry,
            boolean ignoreProductId,
            DeviceActionController ops
    ) throws IOException, JSONException {
        // The profile's description, not a command name, is passed as the command to
        // executeActions. Any value other than RECOVER or UNINSTALL is checked there like a
        // disable.
        String devId = original.id;
        String exactBrand = original.description;

        boolean supportedNew = SafetyRules.SUPPORTED_DEVICES.contains(devId);
        boolean supportedOld = SafetyRules.SUPPORTED_DEVICES.contains(devId);

        // This branch handles profiles whose id is not one of SafetyRules.SUPPORTED_DEVICES.
        if (!supportedOld && !supportedNew) {
            // The profile must still apply to the manufacturer the caller gives; otherwise
            // PROFILE_CHANGED is raised through ThrowHelper before any device call.
            boolean applies = ProcessParser.appliesTo(original, manufacturer);

            if (!applies) {
                ThrowHelper.throwIoUnchecked("PROFILE_CHANGED");
                return null;
            }

            // Looks the profile up again by id and compares it with equals, so any change in the
            // stored profile since the caller read it stops the run.
            ProductInfo newOriginal = ProcessParser.findEntry(devId);
            if (!newOriginal.equals(original)) {
                ThrowHelper.throwIoUnchecked("PROFILE_CHANGED");
                return null;
            }

            // Runs the profile's own item list without filtering by installation. A package
            // missing from the TV gets findState's fallback state and is recorded as v7_not_found.
            return executeActions(original.items, exactBrand, ops);

        } else {

            // For supported devices there are three gates before anything runs: the stored profile
            // is unchanged, the manufacturer string equals the profile id exactly, and the device
            // detected from entry is that same id.
            ProductInfo newOriginal = ProcessParser.findEntry(devId);
            if (!newOriginal.equals(original)) {
                ThrowHelper.throwIoUnchecked("PROFILE_CHANGED");
                return null;
            }

            if (!devId.equals(manufacturer)) {
                ThrowHelper.throwIoUnchecked("PROFILE_CHANGED");
                return null;
            }

            String currentDev = SafetyRules.detectDevice(entry);
            if (!devId.equals(currentDev)) {
                ThrowHelper.throwIoUnchecked("PROFILE_CHANGED");
                return null;
            }

            // Collects the packages installed on the TV
            Set<String> installedPackages = new HashSet<>();
            // Only installed packages are reapplied, in the order given by listRemovable.
            for (FilterState state : (List<FilterState>) loadPackages(ops)) {
                // A listed FilterState with enabled set counts as installed here.
                if (state.enabled) installedPackages.add(state.label);
            }

            List<String> toReapply = SafetyRules.listRemovable(devId, entry, ignoreProductId)
                    .stream()
                    .filter(pkg -> installedPackages.contains(pkg))
                    .toList();

            return executeActions(toReapply, exactBrand, ops);
        }
    }

    // Gathers the changes for the brand, keeping installed packages only
    public static List resolveChanges(
            String manufacturer,
            List<RecommendationRule> rules,
            PackageEntry entry,
            ArrayList<PackageStatus> items
    ) {
        List changes;

        // Supported manufacturers take their package list straight from SafetyRules, so rules and
        // profiles are ignored.
        if (SafetyRules.SUPPORTED_DEVICES.contains(manufacturer)) {
            changes = SafetyRules.listPackageNames(manufacturer, entry);
        } else {
            // The order of additions sets precedence, because retainEnabled keeps the first change
            // per package. Rule-based DISABLE changes beat profile changes, which beat common
            // ones. For example, if com.x is in a matching rule and in an UNINSTALL profile, the
            // DISABLE from the rule survives.
            changes = new ArrayList<>(combineForBrand(rules, entry, items));
            for (AppProfile profile : (List<AppProfile>) getProfileRules(manufacturer)) {
                changes.addAll(mergeBrandRules(manufacturer, profile.id, items));
            }
            // An empty rule list is passed, so buildChanges adds no rule-based DISABLE changes a
            // second time.
            changes.addAll(mergeCommonChanges(manufacturer, List.of(), items));
        }
        // Drops changes for packages that are not installed and removes duplicate names.
        return retainEnabled(changes, items);
    }

    // Builds all changes for the brand (one per package name)
    public static List buildChanges(String manufacturer, List<RecommendationRule> rules, List<PackageStatus> items) {
        // Supported manufacturers turn their SafetyRules plan into changes through the numbered
        // ItemMapper; rules and items are not used.
        if (SafetyRules.SUPPORTED_DEVICES.contains(manufacturer)) {
            return SafetyRules.buildPlan(manufacturer).stream()
                    .flatMap(new ItemMapper(16))
                    .toList();
        }

        List<StringTriple> changes = new ArrayList<>();
        for (RecommendationRule rule : rules) {
            // Every rule yields a DISABLE change, whether or not its package is installed or the
            // rule matches the TV.
            changes.add(new StringTriple(rule.packageName, "DISABLE", rule.id));
        }

        for (AppProfile profile : (List<AppProfile>) getProfileRules(manufacturer)) {
            List<String> pkgs = profile.packages;
            String id = profile.id;
            Command action = profile.command;

            // Listed profile packages are added even when they are not installed.
            for (String pkg : pkgs) {
                changes.add(new StringTriple(pkg, action.name(), id));
            }

            // Installed packages that match the profile's pattern but are not listed are added
            // after the listed ones, with the same command and id.
            for (PackageStatus item : items) {
                if (item.installed && profile.matchesPackage(item.packageName) && !profile.packages.contains(item.packageName)) {
                    changes.add(new StringTriple(item.packageName, action.name(), id));
                }
            }
        }

        Map<String, StringTriple> deduplicated = new LinkedHashMap<>();
        for (StringTriple change : changes) {
            // First change per package name wins. Rule DISABLE changes therefore override profile
            // commands, and earlier profiles override later ones.
            deduplicated.putIfAbsent(change.name(), change);
        }

        return List.copyOf(deduplicated.values());
    }

    // Counts the entries that match
    public static long countMatching(List states) {
        return states.stream()
                .filter(new ResultFilter(6))
                .count();
    }

    // Makes DISABLE changes for the installed packages that fit the rules
    public static List combineForBrand(
            List<RecommendationRule> rules,
            PackageEntry entry,
            ArrayList<PackageStatus> items
    ) {
        // Only installed package names can receive a change.
        Set<String> selected = new HashSet<>();
        for (PackageStatus item : items) {
            if (item.installed) selected.add(item.packageName);
        }

        Map<String, StringTriple> filtered = new LinkedHashMap<>();

        for (RecommendationRule rule : rules) {
            boolean matches = OfferEligibility.matchesRule(rule, entry);

            String target = rule.packageName;

            // The rule's package is the package of the change. A rule contributes only when it
            // matches the TV and that package is installed, and the first rule per name wins.
            if (matches && selected.contains(target)) {
                filtered.putIfAbsent(target, new StringTriple(target, "DISABLE", rule.id));
            }
        }

        // Result keeps the order of the first matching rule for each package.
        return List.copyOf(filtered.values());
    }

    // Merges the common package changes
    public static List mergeCommonChanges(
            String manufacturer,
            List<RecommendationRule> rules,
            List<PackageStatus> items
    ) {
        // Supported manufacturers get buildChanges unchanged, with no vendor additions.
        if (SafetyRules.SUPPORTED_DEVICES.contains(manufacturer)) {
            return buildChanges(manufacturer, rules, items);
        }

        Map<String, StringTriple> filtered = new LinkedHashMap<>();
        // buildChanges output is already unique by name, so putIfAbsent here only decides which
        // vendor packages can still be added.
        for (StringTriple change : (List<StringTriple>) buildChanges(manufacturer, rules, items)) {
            filtered.putIfAbsent(change.name(), change);
        }

        for (AppProfile profile : (List<AppProfile>) DescriptionCache.vendorProfiles) {
            for (String pkg : (List<String>) profile.packages) {
                // Vendor profile packages are added whether installed or not and tagged with the
                // source id "common"; callers such as resolveChanges filter out uninstalled ones
                // later.
                filtered.putIfAbsent(pkg, new StringTriple(pkg, profile.command.name(), "common"));
            }
        }
        return List.copyOf(filtered.values());
    }

    // Filters the package changes by profile
    public static List combineByProfile(
            ProductInfo entry,
            ArrayList items
    ) {
        // The filter reads context, so it is set before the stream runs. Filtering, mapping and
        // sort key all come from the numbered helper objects.
        RuleFilter filter = new RuleFilter(1);
        filter.context = entry;
        return items.stream()
                .filter(filter)
                .map(new ItemMapper(1))
                .sorted(Comparator.comparing(new ItemMapper(2)))
                .toList();
    }

    // Picks the names of packages that are not critical
    public static LinkedHashSet selectNonCritical(List<StringTriple> applied, Map<String, RiskLevel> safetyMap) {
        // A LinkedHashSet keeps the order of applied and lists a name once even if several changes
        // share it.
        LinkedHashSet names = new LinkedHashSet();
        for (StringTriple item : applied) {
            String name = item.name();
            // Names with no entry in safetyMap are skipped as well as CRITICAL ones, so only names
            // with a known non-critical level are returned.
            if (!safetyMap.containsKey(name)) continue;
            RiskLevel risk = safetyMap.get(name);
            if (risk == RiskLevel.CRITICAL) continue;
            names.add(name);
        }
        return names;
    }

    // Removes duplicates by their key fields
    public static List dedupeServices(List<DiscoveredService> devices) {
        Map<String, DiscoveredService> seen = new LinkedHashMap<>();

        for (DiscoveredService device : devices) {
            String ip = device.hostAddress;
            int port = device.port;
            String type = device.serviceType;

            // The key uses the normalized service type, so "_ADB._tcp.local." and "_adb._tcp" on
            // the same host and port give the same key, for example "host|5555|0". All unknown
            // types map to -1 and so collapse together per host and port. The first device seen
            // per key is kept.
            String key = ip + "|" + port + "|" + serviceTypeOf(type);
            seen.putIfAbsent(key, device);
        }
        // Stream sorting is stable for this ordered stream, so devices with equal sort keys keep
        // their first-seen order.
        return seen.values().stream().sorted(Comparator.<DiscoveredService>comparingInt(new SizeKeyExtractor())).toList();
    }

    // Keeps only the changes of installed packages
    public static List retainEnabled(List<StringTriple> changes, ArrayList<PackageStatus> items) {
        Set<String> selectedPackages = new HashSet<>();
        for (PackageStatus item : items) {
            if (item.installed) selectedPackages.add(item.packageName);
        }

        // Keeps change order and the first change per installed name. For example,
        // [(a,DISABLE),(b,UNINSTALL),(a,UNINSTALL)] with a and b installed gives
        // [(a,DISABLE),(b,UNINSTALL)].
        Map<String, StringTriple> map = new LinkedHashMap();
        for (StringTriple change : changes) {
            if (selectedPackages.contains(change.name())) {
                map.putIfAbsent(change.name(), change);
            }
        }
        return List.copyOf(map.values());
    }

    // Makes the changes of installed packages under the given rules
    @SneakyThrows
    public static List mergeBrandRules(
            String manufacturer,
            String selectedId,
            ArrayList<PackageStatus> items
    ) {
        // Picks the manufacturer's first profile whose id matches selectedId. If there is none,
        // the exception from ProfileChangedSupplier is thrown; @SneakyThrows lets a checked
        // exception pass without a throws clause.
        ValueFilterPredicate idFilter = new ValueFilterPredicate(2);
        idFilter.value = selectedId;
        AppProfile baseProfile = (AppProfile) ((List<AppProfile>) getProfileRules(manufacturer)).stream()
                .filter(idFilter)
                .findFirst()
                .orElseThrow(new ProfileChangedSupplier(0));

        ArrayList<String> selected = new ArrayList();
        for (PackageStatus item : items) {
            if (!item.installed) continue;
            // A package qualifies if it is installed and either listed in the profile or matched
            // by its pattern.
            if (!baseProfile.packages.contains(item.packageName) && !baseProfile.matchesPackage(item.packageName)) continue;
            selected.add(item.packageName);
        }

        // Only the profile with id "100" prunes selected packages further. The removal filter is
        // configured with whether any item passes ResultFilter(1).
        if (baseProfile.id.equals("100")) {
            boolean anyMatched = items.stream().anyMatch(new ResultFilter(1));
            BooleanFilter removalFilter = new BooleanFilter(1);
            removalFilter.skipTitleRead = anyMatched;
            selected.removeIf(removalFilter);
        }
        Set<String> allowed = new HashSet<>(selected);

        // Output order puts the profile's listed packages first in list order, then the other
        // qualifying packages in items order. For example, packages [b,a] and items [a,c,b], all
        // allowed, give b,a,c.
        LinkedHashSet<String> ordered = new LinkedHashSet<>();
        for (String pkg : (List<String>) baseProfile.packages) {
            if (allowed.contains(pkg)) ordered.add(pkg);
        }

        for (PackageStatus item : items) {
            if (allowed.contains(item.packageName)) {
                ordered.add(item.packageName);
            }
        }

        // Every change carries the profile's command and id.
        return ordered.stream()
                .map((pkg) -> new StringTriple(pkg, baseProfile.command.name(), baseProfile.id))
                .toList();
    }

    // Gets the brand's rules
    public static List<AppProfile> getProfileRules(String manufacturer) {
        // An unknown manufacturer raises PROFILE_CHANGED through ThrowHelper before any rules are
        // built.
        if (!ProcessParser.anyEntryMatches(manufacturer)) {
            ThrowHelper.throwIllegalArgumentMessage("PROFILE_CHANGED");
            return null;
        }

        // Supported manufacturers use the SafetyRules plan instead of vendor and custom profiles.
        if (SafetyRules.SUPPORTED_DEVICES.contains(manufacturer)) {
            return SafetyRules.buildPlan(manufacturer);
        }

        // Only the vendor-rule lookup maps "Universal" to "Android". The group test further down
        // still compares against the manufacturer as given.
        String vendorKey = manufacturer.equals("Universal") ? "Android" : manufacturer;

        ValueFilterPredicate vendorFilter = new ValueFilterPredicate(1);
        vendorFilter.value = vendorKey;
        List vendorRules = ProcessParser.buildVendorRules().stream()
                .filter(vendorFilter)
                .toList();

        ArrayList finalProfiles = new ArrayList(vendorRules);

        // Built-in package lists for four brands, each merged below with the first matching
        // preloaded vendor profile.
        List customProfiles = List.of(
                BigNumUtil.createConfig("Sony",
                        List.of(
                                "com.sony.dtv.bivlinfo",
                                "com.sony.dtv.customersupport",
                                "com.sony.dtv.smarthelp",
                                "com.sony.dtv.imanual"
                        )
                ),
                BigNumUtil.createConfig("Hisense",
                        List.of(
                                "com.hisense.business.ad",
                                "com.hisense.service.message",
                                "com.hisense.widget.pro",
                                "com.hisense.tv.weather",
                                "com.hisense.electronictutorial"
                        )
                ),
                BigNumUtil.createConfig("Sharp",
                        List.of(
                                "jp.co.sharp.av.android.cocorovision",
                                "jp.co.sharp.av.android.chranking",
                                "jp.co.sharp.av.android.aquoscity",
                                "jp.co.sharp.av.android.living_camera_app"
                        )
                ),
                BigNumUtil.createConfig("Skyworth",
                        List.of(
                                "com.coocaa.screensaver",
                                "com.coocaa.sport",
                                "com.coocaa.educate"
                        )
                )
        );

        List baseVendors = DescriptionCache.vendorProfiles;

        ArrayList mergedCustom = new ArrayList();

        Set<String> usedPreloadedIds = new HashSet<>();

        for (AppProfile custom : (List<AppProfile>) customProfiles) {

            RuleFilter matchFilter = new RuleFilter(0);
            matchFilter.context = custom;
            // Takes the first preloaded profile that RuleFilter(0) accepts for this custom
            // profile, or null if none does.
            AppProfile bestMatch = (AppProfile) baseVendors.stream()
                    .filter(matchFilter)
                    .findFirst()
                    .orElse(null);

            // With a match, the package list is the union of both profiles' packages; without one,
            // only the custom packages are used.
            List combinedPackages = bestMatch == null ? custom.packages : BigNumUtil.union(custom.packages, bestMatch.packages);

            // The merged profile keeps the custom profile's id, group, command, pattern and
            // warning, and widens allPackages by the combined list.
            AppProfile newProfile = new AppProfile(
                    custom.id,
                    custom.group,
                    custom.platform,
                    combinedPackages,
                    BigNumUtil.union(custom.allPackages, combinedPackages),
                    custom.command,
                    custom.packagePattern,
                    custom.warning
            );

            mergedCustom.add(newProfile);

            // Recording the matched id keeps that preloaded profile from being added a second time
            // in the loop below.
            if (bestMatch != null) {
                usedPreloadedIds.add(bestMatch.id);
            }
        }

        // Preloaded profiles that no custom profile absorbed are added after the custom ones, in
        // their own order.
        for (AppProfile base : (List<AppProfile>) baseVendors) {
            if (!usedPreloadedIds.contains(base.id)) {
                mergedCustom.add(base);
            }
        }

        List safeCustomRules = List.copyOf(mergedCustom);

        for (AppProfile profile : (List<AppProfile>) safeCustomRules) {
            // Profiles in the generic "Android" group are kept for every manufacturer in addition
            // to the manufacturer's own group.
            if (profile.group.equals(manufacturer) || profile.group.equals("Android")) {
                finalProfiles.add(profile);
            }
        }

        // Brands with a system package list get one more profile that uninstalls those packages.
        List brandSpecificPkgs = (List) PackageLists.brandSystemPackages.getOrDefault(manufacturer, List.of());

        List transferProfiles = List.of();
        if (!brandSpecificPkgs.isEmpty()) {
            // Locale.ROOT keeps the id independent of the device locale. For example, "Sony" gives
            // "v719_transfer_sony".
            transferProfiles = List.of(new AppProfile(
                    "v719_transfer_" + manufacturer.toLowerCase(Locale.ROOT),
                    manufacturer,
                    manufacturer,
                    brandSpecificPkgs,
                    brandSpecificPkgs,
                    Command.UNINSTALL,
                    "",
                    "change_warning"
            ));
        }

        // Added last, so where its packages repeat earlier profiles, the first-wins dedupe in
        // buildChanges keeps the earlier profile's change.
        finalProfiles.addAll(transferProfiles);

        return List.copyOf(finalProfiles);
    }

    // Whether any entry matches
    public static boolean containsMatch(List states) {
        long brandMatches = states.stream()
                .filter(new ResultFilter(7))
                .count();

        // True when either filter finds at least one entry.
        return brandMatches > 0 || states.stream().anyMatch(new ResultFilter(8));
    }

    // Reads the current package states of the TV
    public static List loadPackages(DeviceActionController ops) {
        // The listing is bracketed by device checks, so an error from either check propagates
        // instead of a list being returned.
        ops.checkDevice();

        List<FilterState> entries = ops.listEntries();

        ops.checkDevice();

        return entries;
    }

    // Checks the package names, then restores them
    public static List recoverPackages(List<String> names, DeviceActionController ops) throws IOException, JSONException {
        // Rejects an empty list and duplicates: the set size differs from the list size when a
        // name repeats, for example [a.b, a.b] gives 1 against 2.
        if (names.isEmpty() || new LinkedHashSet<>(names).size() != names.size()) {
            ThrowHelper.throwIoUnchecked("PACKAGE_NAME");
            return null;
        }

        for (String name : names) {
            // A name must be "android" or two or more dot-separated runs of letters, digits or
            // underscores. "com.example" passes; "example" and "com..x" fail.
            boolean valid = name.equals("android") || name.matches("[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)+");
            if (!valid) {
                ThrowHelper.throwIoUnchecked("PACKAGE_NAME");
                return null;
            }
        }

        // Every name is validated before any device call, so one bad name stops the whole restore.
        return executeActions(List.copyOf(names), "RECOVER", ops);
    }

    // Filters, then sorts
    public static List sortPackages(List packages) {
        return packages.stream()
                .filter(new ResultFilter(5))
                .sorted(Comparator.comparing(new ItemMapper(6)))
                .toList();
    }

    // Runs the actual changes
    public static List applyChanges(
            List changes,
            DeviceActionController ops
    ) throws IOException, JSONException {
        // An empty change list is an error, not a no-op.
        if (changes.isEmpty()) {
            ThrowHelper.throwIoUnchecked("PACKAGE_MISSING");
            return null;
        }

        // The whole list is validated before the first device action. A repeated package or a
        // command other than DISABLE or UNINSTALL aborts with nothing run.
        Set<String> seen = new HashSet<>();
        for (StringTriple change : (List<StringTriple>) changes) {
            boolean isUnique = seen.add(change.name());
            boolean isValidCmd = Set.of("DISABLE", "UNINSTALL").contains(change.group());
            if (!isUnique || !isValidCmd) {
                ThrowHelper.throwIoUnchecked("PROFILE_CHANGED");
                return null;
            }
        }

        List<ChangeResult> results = new ArrayList<>();
        boolean stop = false;

        for (StringTriple change : (List<StringTriple>) changes) {
            // Defaults for this package: failed with an empty detail, or cancelled with
            // TARGET_OR_CONNECTION_CHANGED once stop is set, in which case the device is not
            // touched.
            String state = (stop) ? "cancelled" : "failed";
            String verifyResult = (stop) ? "TARGET_OR_CONNECTION_CHANGED" : "";

            FilterState oldState = null;
            FilterState newState = null;

            if (!stop) {
                try {
                    // Progress goes out through reporter.onError with a 1-based index and the
                    // total count.
                    ops.reporter.onError(results.size() + 1, changes.size(), change.name());

                    ops.checkDevice();

                    // The state before the change comes from a fresh listing between two device
                    // checks.
                    oldState = findState(change.name(), ops.listEntries());

                    ops.checkDevice();

                    // A pending result is published before the command runs, so listeners see the
                    // package before its outcome.
                    ops.applyChange(new ChangeResult(change.name(), change.group(), oldState, null, "pending", ""));

                    if (oldState.enabled) {
                        // A DISABLE on a package that is already hidden is recorded as unchanged
                        // and no command is sent.
                        if (change.group().equals("DISABLE") && oldState.hidden) {
                            state = "unchanged";
                            newState = oldState;
                        } else {

                            ops.checkDevice();
                            ops.runAction(change.group(), change.name());

                            ops.checkDevice();
                            newState = findState(change.name(), ops.listEntries());

                            ops.checkDevice();

                            // UNINSTALL succeeds only if the package is gone from the listing;
                            // DISABLE succeeds only if it is still listed and now hidden.
                            boolean failed;
                            if (change.group().equals("UNINSTALL")) {
                                failed = newState.enabled;
                            } else {
                                failed = !newState.enabled || !newState.hidden;
                            }

                            // A failed postcondition goes to the catch below, which leaves the
                            // state as failed.
                            if (failed) throw new IOException("POSTCONDITION");

                            state = (change.group().equals("UNINSTALL")) ? "removed_result" : "disabled_result";
                        }
                    } else {
                        // Not installed: recorded as v7_not_found, with the before state repeated
                        // as the after state.
                        state = "v7_not_found";
                        newState = oldState;
                    }

                } catch (Exception e) {
                    // Any exception becomes the detail text. An exception whose message is exactly
                    // "CRITICAL" turns the state into protected_skip.
                    verifyResult = e.toString();
                    if ("CRITICAL".equals(e.getMessage())) {
                        state = "protected_skip";
                    }

                    // If the device check also fails after an error, this package stays failed and
                    // every later package is cancelled.
                    try {
                        ops.checkDevice();
                    } catch (Exception e2) {
                        verifyResult += " | " + e2;
                        stop = true;
                    }
                }
            }
            // Each change gets exactly one outcome result, cancelled ones included, and it is
            // published right away.
            ChangeResult entry = new ChangeResult(change.name(), change.group(), oldState, newState, state, verifyResult);
            results.add(entry);
            ops.applyChange(entry);
        }

        List finalEntries = null;

        String finalCheckErr = "";
        // Any error while taking the final listing leaves finalEntries null; its text is kept for
        // the recheck details.
        try {
            ops.checkDevice();
            finalEntries = ops.listEntries();
            ops.checkDevice();
        } catch (Exception e) {
            finalCheckErr = e.toString();
        }

        for (int i = 0; i < results.size(); ++i) {
            ChangeResult temp = results.get(i);

            // Only successful outcomes are rechecked. Unchanged, v7_not_found, protected_skip,
            // failed and cancelled results are kept as they are.
            boolean isHandledAction = Set.of("removed_result", "disabled_result", "restored").contains(temp.result);
            if (!isHandledAction) continue;

            // postCheckState is null only when the final listing failed, which makes verification
            // fail.
            final FilterState postCheckState = (finalEntries == null) ? null : findState(temp.packageName, finalEntries);
            boolean verified = false;

            if (postCheckState != null) {
                if (temp.action.equals("UNINSTALL")) {
                    verified = !postCheckState.enabled;
                } else {
                    verified = postCheckState.enabled && postCheckState.hidden;
                }
            }

            // A result that fails the recheck becomes failed with
            // FINAL_RECHECK_UNAVAILABLE_OR_CHANGED plus the listing error. That error is empty
            // when the listing worked but the package no longer matched.
            ChangeResult finalRes = new ChangeResult(
                    temp.packageName,
                    temp.action,
                    temp.before,
                    postCheckState,
                    (verified) ? temp.result : "failed",
                    (verified) ? temp.detail : "FINAL_RECHECK_UNAVAILABLE_OR_CHANGED " + finalCheckErr
            );

            results.set(i, finalRes);
            ops.applyChange(finalRes);
        }

        return List.copyOf(results);
    }

    // Runs the command on each package, then checks the results again
    public static List executeActions(
            List pkgs,
            String cmd,
            DeviceActionController ops
    ) throws IOException, JSONException {
        List<ChangeResult> results = new ArrayList<>();
        boolean stop = false;

        for (String pkg : (List<String>) pkgs) {
            // Once stopped, the remaining packages are recorded as cancelled without touching the
            // device.
            if (stop) {
                ChangeResult entry = new ChangeResult(pkg, cmd, null, null, "cancelled", "TARGET_OR_CONNECTION_CHANGED");
                results.add(entry);
                ops.applyChange(entry);
                continue;
            }

            String state = "failed";
            String verifyResult = "";

            FilterState oldState = null;
            FilterState newState = null;

            try {
                ops.reporter.onError(results.size() + 1, pkgs.size(), pkg);

                // loadPackages wraps the listing in device checks, so a failing check lands in the
                // catch below.
                oldState = findState(pkg, loadPackages(ops));
                ops.applyChange(new ChangeResult(pkg, cmd, oldState, null, "pending", ""));

                if (cmd.equals("RECOVER")) {
                    // A package that is installed and visible needs no restore.
                    if (oldState.enabled && !oldState.hidden) {
                        state = "unchanged";
                        newState = oldState;
                    } else if (oldState.enabled || oldState.locked) {

                        // A package that is locked but not installed is restored first. One that
                        // is installed but hidden skips this step.
                        if (!oldState.enabled) {
                            ops.checkDevice();
                            ops.runAction("RESTORE", pkg);
                        }

                        newState = findState(pkg, loadPackages(ops));
                        // After the restore the package must appear in the listing before it is
                        // enabled.
                        if (!newState.enabled) throw new IOException("POSTCONDITION");

                        if (newState.hidden) {
                            ops.checkDevice();
                            ops.runAction("ENABLE", pkg);
                        }

                        newState = findState(pkg, loadPackages(ops));
                        // The end state for RECOVER must be installed and not hidden.
                        if (!newState.enabled || newState.hidden) {
                            throw new IOException("POSTCONDITION");
                        }

                        state = "restored";
                    } else {
                        // Neither installed nor locked means there is nothing to restore.
                        state = "v7_not_found";
                        newState = oldState;
                    }
                } else {
                    // Non-RECOVER commands follow the same rules as in applyChanges. No command
                    // whitelist is checked here, so anything other than UNINSTALL gets the disable
                    // postcondition.
                    if (oldState.enabled) {
                        if (cmd.equals("DISABLE") && oldState.hidden) {
                            state = "unchanged";
                            newState = oldState;
                        } else {

                            ops.checkDevice();
                            ops.runAction(cmd, pkg);

                            newState = findState(pkg, loadPackages(ops));

                            boolean failed;
                            if (cmd.equals("UNINSTALL")) {
                                failed = newState.enabled;
                            } else {
                                failed = !newState.enabled || !newState.hidden;
                            }

                            if (failed) throw new IOException("POSTCONDITION");

                            state = (cmd.equals("UNINSTALL")) ? "removed_result" : "disabled_result";
                        }
                    } else {
                        state = "v7_not_found";
                        newState = oldState;
                    }
                }
            } catch (Exception e) {
                verifyResult = e.toString();
                if ("CRITICAL".equals(e.getMessage())) {
                    state = "protected_skip";
                }

                try {
                    ops.checkDevice();
                } catch (Exception e2) {
                    verifyResult += " | " + e2;
                    stop = true;
                }
            }

            ChangeResult temp = new ChangeResult(pkg, cmd, oldState, newState, state, verifyResult);
            results.add(temp);
            ops.applyChange(temp);
        }
        List finalEntries;

        String finalCheckErr = "";
        try {
            finalEntries = loadPackages(ops);
        } catch (Exception e) {
            finalEntries = null;
            finalCheckErr = e.toString();
        }

        for (int i = 0; i < results.size(); ++i) {
            ChangeResult temp = results.get(i);

            boolean isHandledAction = Set.of("removed_result", "disabled_result", "restored").contains(temp.result);
            if (!isHandledAction) continue;

            final FilterState postCheckState = (finalEntries == null) ? null : findState(temp.packageName, finalEntries);

            boolean verified = false;
            String act = temp.action;

            if (postCheckState != null) {
                // Per-action final check: RECOVER needs the package present and visible, UNINSTALL
                // needs it gone, and every other command needs it present and hidden.
                verified = (act.equals("RECOVER")) ? (postCheckState.enabled && !postCheckState.hidden) :
                        act.equals("UNINSTALL") ? (!postCheckState.enabled) :
                                (postCheckState.enabled && postCheckState.hidden);
            }

            ChangeResult finalRes = new ChangeResult(
                    temp.packageName,
                    temp.action,
                    temp.before,
                    postCheckState,
                    (verified) ? temp.result : "failed",
                    (verified) ? temp.detail : "FINAL_RECHECK_UNAVAILABLE_OR_CHANGED " + finalCheckErr
            );

            results.set(i, finalRes);
            ops.applyChange(finalRes);
        }

        return List.copyOf(results);
    }

    // Maps an ADB mDNS service type to a number; an unknown type gives -1
    public static int serviceTypeOf(String raw) {
        // Normalizes by trimming, lowercasing, stripping trailing dots, then one trailing
        // ".local". For example, "_ADB-TLS-CONNECT._tcp.local." becomes "_adb-tls-connect._tcp"
        // and maps to 1.
        String t = raw.trim().toLowerCase(Locale.ROOT).replaceAll("\\.+$", "").replaceFirst("\\.local$", "");
        return switch (t) {
            case "_adb._tcp" -> 0;
            case "_adb-tls-pairing._tcp" -> 2;
            case "_adb-tls-connect._tcp" -> 1;
            default -> -1;
        };
    }

    // Finds a package's state, or a default state when it is not listed
    public static FilterState findState(String pkg, List<FilterState> infos) {
        // The first listed entry matching the package wins. A missing package gets a fallback with
        // false for each boolean argument instead of null, so callers can read its flags without a
        // null check.
        ValueFilterPredicate filter = new ValueFilterPredicate(27);
        filter.value = pkg;
        return (FilterState) infos.stream()
                .filter(filter)
                .findFirst()
                .orElse(new FilterState(pkg, false, false, false));
    }

    // Checks whether the change list may run
    public static boolean isChangeAllowed(
            String manufacturer,
            String prefix,
            List<StringTriple> items,
            List<RecommendationRule> rules,
            PackageEntry entry
    ) {
        // For supported manufacturers, any item accepted by the brand filter rejects the whole
        // list.
        if (SafetyRules.SUPPORTED_DEVICES.contains(manufacturer)) {
            ContainsFilter brandFilter = new ContainsFilter(1);
            brandFilter.packageName = manufacturer;
            brandFilter.filter = entry;
            boolean containsBrandSpecific = items.stream().anyMatch(brandFilter);

            if (containsBrandSpecific) {
                return false;
            }
        }

        // An empty list is never allowed.
        if (items.isEmpty()) return false;

        // Every item must give a distinct key from ItemMapper(3); one repeated key rejects the
        // list.
        int uniques = new HashSet<>(items.stream()
                .map(new ItemMapper(3))
                .toList())
                .size();

        if (uniques != items.size()) return false;

        // Prefix "common" requires every item to pass the matcher built from the rules and the TV
        // entry.
        if (prefix.equals("common")) {
            PairFilterPredicate commonMatcher = new PairFilterPredicate(2);
            commonMatcher.first = rules;
            commonMatcher.second = entry;
            return items.stream().allMatch(commonMatcher);
        } else {
            // Any other prefix is treated as a profile id. At least one of the manufacturer's
            // profiles with that id must accept the items; an unknown manufacturer raises through
            // getProfileRules.
            ValueFilterPredicate idFilter = new ValueFilterPredicate(3);
            idFilter.value = prefix;
            PairFilterPredicate profileMatcher = new PairFilterPredicate(3);
            profileMatcher.second = items;
            profileMatcher.first = prefix;
            return getProfileRules(manufacturer).stream()
                    .filter(idFilter)
                    .anyMatch(profileMatcher);
        }
    }

    // Checks the connection's TLS requirement and certificate fingerprint
    public static void verifySignature(DeviceConfig device, String fingerprint, boolean requireTls) {
        boolean useTls = device.useTls;
        boolean autoTransport = device.autoTransport;

        // Since && binds tighter than ||, this branch runs when requireTls is set, or when the
        // stored fingerprint is blank and TLS is off or transport is automatic. A whitespace-only
        // stored fingerprint counts as blank here but is non-empty below, so it is still compared.
        if (device.fingerprint.isBlank() && (!useTls || autoTransport) || requireTls) {
            if (!device.fingerprint.isEmpty() && !device.fingerprint.equals(fingerprint)) {
                ThrowHelper.throwIoUnchecked("CERT_CHANGED");
            }
            return;
        }

        // Any case outside the condition above raises TLS_REQUIRED, whether or not the
        // fingerprints agree.
        ThrowHelper.throwIoUnchecked("TLS_REQUIRED");
    }
}
