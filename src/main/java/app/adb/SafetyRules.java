/*
 * Static package catalog keyed two ways, by supported device name and by hardware codename, with
 * helpers that identify the device from a PackageEntry and derive package lists from it.
 * detectCodename finds a codename in the entry's text, and detectDevice maps that codename back to
 * a device name. listRemovable, getPackagesFor and listPackageNames return an empty list unless
 * the requested name matches what detectDevice reports for the entry. buildPlan works from the
 * name alone and wraps the extra codename packages into one AppProfile, whose id listPackageNames
 * reuses. Every table is built with List.of or Map.ofEntries and cannot be modified.
 */
package app.adb;

import java.lang.invoke.VarHandle;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public abstract class SafetyRules {
    /**
     * Names accepted by listRemovable, buildPlan and listPackageNames; any other name makes them
     * return an empty list.
     */
    public static final List SUPPORTED_DEVICES = List.of("Google TV", "NVIDIA Shield", "onn.");
    /**
     * Maps each supported name to its codenames; buildPlan walks these lists in order, and
     * detectDevice turns a detected codename back into a name through this map.
     */
    public static final Map DEVICE_CODENAMES = Map.ofEntries(
        Map.entry("Google TV", List.of("kirkwood", "sabrina", "boreal")),
        Map.entry("NVIDIA Shield", List.of("darcy", "sif", "mdarcy")),
        Map.entry("onn.", List.of("coffey", "yoc"))
    );
    /**
     * Per-name package lists: listRemovable starts from these, and buildPlan removes them from the
     * merged codename lists.
     */
    public static final Map DEVICE_PACKAGES = Map.ofEntries(
        Map.entry("Google TV", List.of("com.android.tv.feedbackconsent", "com.google.android.adservices.api", "com.google.android.ext.adservices.api", "com.google.android.federatedcompute", "com.google.android.feedback", "com.google.android.ondevicepersonalization.services", "com.google.android.play.games", "com.google.android.tv.remotecontrol.logging", "com.google.android.videos", "com.google.android.apps.tv.dreamx")),
        Map.entry("NVIDIA Shield", List.of("com.nvidia.feedback", "com.nvidia.stats", "com.nvidia.diagtools", "com.nvidia.developerwidget", "com.nvidia.tegrazone3", "com.nvidia.nvgamecast", "com.nvidia.shield.beta", "com.nvidia.shieldbeta", "com.nvidia.shield.registration", "com.nvidia.shield.welcome")),
        Map.entry("onn.", List.of("com.android.adservices.api", "com.android.federatedcompute.services", "com.android.ondevicepersonalization.services", "com.android.printspooler", "com.android.tv.feedbackconsent", "com.google.android.feedback", "com.google.android.play.games", "com.google.android.videos", "com.google.android.apps.tv.dreamx", "com.google.android.youtube.tvmusic"))
    );
    /**
     * Per-codename package lists. Its keys are the only values detectCodename can return besides
     * an empty string, and each key is lowercase letters only, matched against lowercased text.
     */
    public static final Map CODENAME_PACKAGES = Map.ofEntries(
        Map.entry("kirkwood", List.of("com.android.tv.feedbackconsent", "com.google.android.adservices.api", "com.google.android.ext.adservices.api", "com.google.android.federatedcompute", "com.google.android.feedback", "com.google.android.marvin.talkback", "com.google.android.ondevicepersonalization.services", "com.google.android.play.games", "com.google.android.tungsten.setupwraith", "com.google.android.tv.remotecontrol.logging", "com.google.android.videos")),
        Map.entry("sabrina", List.of("com.android.printspooler", "com.android.tv.feedbackconsent", "com.google.android.adservices.api", "com.google.android.apps.tv.dreamx", "com.google.android.apps.tv.netoscope", "com.google.android.backdrop", "com.google.android.ext.adservices.api", "com.google.android.federatedcompute", "com.google.android.feedback", "com.google.android.marvin.talkback", "com.google.android.ondevicepersonalization.services", "com.google.android.play.games", "com.google.android.tungsten.setupwraith", "com.google.android.tv.remotecontrol.logging", "com.google.android.videos")),
        Map.entry("boreal", List.of("android.autoinstalls.config.google.gtvpai", "com.android.printspooler", "com.android.tv.feedbackconsent", "com.google.android.adservices.api", "com.google.android.apps.tv.dreamx", "com.google.android.backdrop", "com.google.android.ext.adservices.api", "com.google.android.federatedcompute", "com.google.android.feedback", "com.google.android.marvin.talkback", "com.google.android.ondevicepersonalization.services", "com.google.android.play.games", "com.google.android.tungsten.setupwraith", "com.google.android.tv.remotecontrol.logging", "com.google.android.videos")),
        Map.entry("darcy", List.of("air.com.vudu.air.DownloaderTablet", "android.autoinstalls.config.nvidia", "com.android.bluetoothmidiservice", "com.android.cts.ctsshim", "com.android.cts.priv.ctsshim", "com.android.dynsystem", "com.android.hotspot2.osulogin", "com.android.printspooler", "com.google.android.apps.nbu.smartconnect.tv", "com.google.android.feedback", "com.google.android.onetimeinitializer", "com.google.android.play.games", "com.google.android.tvlauncher", "com.google.android.videos", "com.google.android.youtube.tvunplugged", "com.imdbtv.livingroom", "com.nvidia.developerwidget", "com.nvidia.diagtools", "com.nvidia.factory", "com.nvidia.factorybundling", "com.nvidia.factorysyschecker", "com.nvidia.feedback", "com.nvidia.inputviewer", "com.nvidia.nvgamecast", "com.nvidia.osc", "com.nvidia.shield.beta", "com.nvidia.shield.registration", "com.nvidia.shield.welcome", "com.nvidia.shieldbeta", "com.nvidia.stats", "com.nvidia.tegraprofiler.security", "com.nvidia.tegrazone3")),
        Map.entry("sif", List.of("android.autoinstalls.config.nvidia", "com.android.bluetoothmidiservice", "com.android.cts.ctsshim", "com.android.cts.priv.ctsshim", "com.android.dynsystem", "com.android.gallery3d", "com.android.hotspot2.osulogin", "com.android.wallpaperbackup", "com.google.android.apps.nbu.smartconnect.tv", "com.google.android.backdrop", "com.google.android.onetimeinitializer", "com.google.android.tv", "com.google.android.tvlauncher", "com.nvidia.KeyComboOta", "com.nvidia.NvCPLUpdater", "com.nvidia.developerwidget", "com.nvidia.diagtools", "com.nvidia.factory", "com.nvidia.factorybundling", "com.nvidia.factorysyschecker", "com.nvidia.feedback", "com.nvidia.inputviewer", "com.nvidia.ota", "com.nvidia.shield.beta", "com.nvidia.shield.nas", "com.nvidia.shield.registration", "com.nvidia.shield.smbauth", "com.nvidia.shield.smbserver", "com.nvidia.shield.welcome", "com.nvidia.shieldbeta", "com.nvidia.stats", "com.nvidia.tegraprofiler.security", "com.nvidia.tegrazone3")),
        Map.entry("mdarcy", List.of("android.autoinstalls.config.nvidia", "com.android.gallery3d", "com.android.printspooler", "com.google.android.feedback", "com.google.android.tvlauncher", "com.nvidia.diagtools", "com.nvidia.feedback", "com.nvidia.nvgamecast", "com.nvidia.stats", "com.nvidia.tegrazone3")),
        Map.entry("coffey", List.of("com.android.adservices.api", "com.android.federatedcompute.services", "com.android.ondevicepersonalization.services", "com.android.printspooler", "com.android.tv.feedbackconsent", "com.google.android.apps.mediashell", "com.google.android.apps.tv.dreamx", "com.google.android.feedback", "com.google.android.marvin.talkback", "com.google.android.play.games", "com.google.android.tungsten.setupwraith", "com.google.android.youtube.tv", "com.google.android.youtube.tvmusic", "com.netflix.ninja", "com.netflix.tokenmanager")),
        Map.entry("yoc", List.of("com.android.adservices.api", "com.android.federatedcompute.services", "com.android.ondevicepersonalization.services", "com.android.printspooler", "com.android.tv.feedbackconsent", "com.google.android.feedback", "com.google.android.marvin.talkback", "com.google.android.play.games", "com.google.android.tungsten.setupwraith", "com.google.android.videos"))
    );

    /**
     * Returns names from the device's own list that pass three filters applied in order: one given
     * the codename's package set, one given the codename, and one given onlyInstalled. The name
     * must be supported and must equal what detectDevice finds in info before any filtering
     * happens.
     */
    public static List listRemovable(String deviceName, PackageEntry info, boolean onlyInstalled) {
        if (!SUPPORTED_DEVICES.contains(deviceName)) {
            return Collections.EMPTY_LIST;
        }
        if (!deviceName.equals(detectDevice(info))) {
            return Collections.EMPTY_LIST;
        }
        String codename = detectCodename(info);
        // The lookup uses get, not getOrDefault, so the detected codename must be a key here;
        // HashSet's copy constructor throws NullPointerException for a null list.
        Set codenamePackages = new HashSet((List) CODENAME_PACKAGES.get(codename));
        List packages = (List) DEVICE_PACKAGES.getOrDefault(deviceName, Collections.EMPTY_LIST);
        Stream stream = packages.stream();
        SelectionFilter filter = new SelectionFilter(2);
        filter.ids = codenamePackages;
        VarHandle.storeStoreFence();
        Stream filtered = stream.filter(filter);
        ValueFilterPredicate predicate = new ValueFilterPredicate(14);
        predicate.value = codename;
        VarHandle.storeStoreFence();
        Stream filtered2 = filtered.filter(predicate);
        BooleanFilter installedFilter = new BooleanFilter(0);
        installedFilter.skipTitleRead = onlyInstalled;
        VarHandle.storeStoreFence();
        Stream filtered3 = filtered2.filter(installedFilter);
        // Stream.toList returns an unmodifiable list in encounter order, so results keep the order
        // of the device's package list.
        return filtered3.toList();
    }

    /**
     * Takes the codename found in info, keeps the DEVICE_CODENAMES entries accepted by a filter
     * bound to that codename and maps the first to its key. With no match the result is the
     * literal Universal, which is not a supported name and so fails the guards of the other
     * methods.
     */
    public static String detectDevice(PackageEntry info) {
        String codename = detectCodename(info);
        Stream entries = DEVICE_CODENAMES.entrySet().stream();
        ValueFilterPredicate codenameFilter = new ValueFilterPredicate(16);
        codenameFilter.value = codename;
        VarHandle.storeStoreFence();
        Stream filtered = entries.filter(codenameFilter);
        ItemMapper keyMapper = new ItemMapper(15);
        Stream mapped = filtered.map(keyMapper);
        // Map.ofEntries gives no fixed iteration order, so if several entries pass the filter,
        // which key comes first is unspecified.
        java.util.Optional first = mapped.findFirst();
        return (String) first.orElse("Universal");
    }

    /**
     * Null info yields an empty string, the same result as finding no codename.
     */
    public static String detectCodename(PackageEntry info) {
        if (info == null) {
            return "";
        }
        // Joining with single spaces makes each field's edge a word boundary, so a codename cannot
        // form across two adjoining fields; a null field is appended as the text null.
        StringBuilder text = new StringBuilder();
        text.append(info.name);
        text.append(" ");
        text.append(info.label);
        text.append(" ");
        text.append(info.fingerprint);
        // Without lowercasing, an uppercase letter next to a codename would pass the
        // lowercase-only lookarounds as a boundary; Locale.ROOT keeps the result independent of
        // the device locale.
        String lower = text.toString().toLowerCase(Locale.ROOT);
        // A codename only counts when it is not part of a longer alphanumeric word.
        for (String codename : (Set<String>) CODENAME_PACKAGES.keySet()) {
            // Keys go into the pattern unquoted, which matches them literally while they hold only
            // letters. When the text holds one key as the tail of a longer key, the preceding
            // letter fails the lookbehind, so only the longer key matches. Keys are tried in the
            // map's unspecified iteration order and the first hit is returned.
            if (Pattern.compile("(?<![a-z0-9])" + codename + "(?![a-z0-9])").matcher(lower).find()) {
                return codename;
            }
        }
        return "";
    }

    /**
     * Returns the detected codename's package list passed through a filter bound to deviceName, or
     * an empty list when deviceName differs from what detectDevice reports; an unknown codename
     * falls back to an empty list through getOrDefault.
     */
    public static List getPackagesFor(String deviceName, PackageEntry info) {
        if (!deviceName.equals(detectDevice(info))) {
            return Collections.EMPTY_LIST;
        }
        String codename = detectCodename(info);
        List packages = (List) CODENAME_PACKAGES.getOrDefault(codename, Collections.EMPTY_LIST);
        Stream stream = packages.stream();
        ValueFilterPredicate skipCurrent = new ValueFilterPredicate(15);
        skipCurrent.value = deviceName;
        VarHandle.storeStoreFence();
        Stream filtered = stream.filter(skipCurrent);
        List result = filtered.toList();
        return result;
    }

    public static List buildPlan(String deviceName) {
        if (!SUPPORTED_DEVICES.contains(deviceName)) {
            return Collections.EMPTY_LIST;
        }
        // LinkedHashSet keeps first-seen order across the codename lists and drops duplicates,
        // e.g. lists [p, q] and [q, r] merge to p, q, r.
        Set orderedPackages = new LinkedHashSet();
        List<String> deviceCodenames = (List<String>) DEVICE_CODENAMES.get(deviceName);
        for (String codename : deviceCodenames) {
            List codenamePackages = (List) CODENAME_PACKAGES.get(codename);
            orderedPackages.addAll(codenamePackages);
        }
        List currentPackages = (List) DEVICE_PACKAGES.getOrDefault(deviceName, Collections.EMPTY_LIST);
        // Packages already in the device's own list are removed, so the plan holds only codename
        // packages beyond that list.
        orderedPackages.removeAll(currentPackages);
        // List.copyOf gives an unmodifiable snapshot, which is passed twice to AppProfile.
        List packageList = List.copyOf(orderedPackages);
        // The id lowercases the name and replaces each run of non-letters with one underscore,
        // e.g. Abc Def. becomes abc_def_ after the v719_cp3_ prefix.
        List action = List.of(new AppProfile("v719_cp3_" + deviceName.toLowerCase(Locale.ROOT).replaceAll("[^a-z]+", "_"), deviceName, deviceName, packageList, packageList, Command.DISABLE, "", "change_warning"));
        // For a supported name the returned list always has exactly one profile.
        return action;
    }

    public static List listPackageNames(String deviceName, PackageEntry info) {
        if (!SafetyRules.SUPPORTED_DEVICES.contains(deviceName)) {
            return Collections.EMPTY_LIST;
        }
        List actions = SafetyRules.buildPlan(deviceName);
        // Index 0 exists because the supported-name check above is the same guard buildPlan
        // applies.
        AppProfile action = (AppProfile) actions.get(0);
        String actionId = action.id;
        List packages = SafetyRules.getPackagesFor(deviceName, info);
        Stream stream = packages.stream();
        // Each package is mapped by an EventMapper bound to the profile id, so every result is
        // built with the id of buildPlan's single profile.
        EventMapper idMapper = new EventMapper(2);
        idMapper.source = actionId;
        VarHandle.storeStoreFence();
        Stream names = stream.map(idMapper);
        List result = names.toList();
        return result;
    }

}
