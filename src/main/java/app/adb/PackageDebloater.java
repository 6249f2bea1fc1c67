/*
 * Manages app packages and shared-storage files on a connected Android device through ADB shell
 * commands, and records most state-changing operations in the DeviceStore journal. listPackages
 * builds a status for each package from several pm queries and marks critical packages. assessRisk
 * and getRiskLevel grade packages from dumpsys output, and applyAction, rollbackPackage and the
 * install methods check those grades before they run a command. Mutating methods append a journal
 * entry before acting, then finish it with an outcome after rechecking device state. assessRisk
 * reads knownPackages and homeAndImeKnown, which only listPackages sets; protectedFilter and
 * pendingActions are never assigned here, so a caller must set them.
 */
package app.adb;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.ThrowHelper;
import app.adb2.BigNumUtil;
import app.devicestore.DeviceStore;
import lombok.SneakyThrows;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PackageDebloater {
    /**
     * Journal store written through appendJournal, finishEntry and putField; its backupDir and
     * parentId fields are cast below to File and ThreadLocal<String>.
     */
    public DeviceStore journal;
    /**
     * Every package name seen with a uid in the last listPackages call; assessRisk counts
     * membership as evidence that the package exists.
     */
    public Set<String> knownPackages;
    /**
     * True only when the last listPackages found both a HOME activity package and a default input
     * method package; assessRisk never grades OPTIONAL without it.
     */
    public boolean homeAndImeKnown;
    /**
     * Caller-supplied test that must accept a package name before assessRisk can grade it
     * OPTIONAL.
     */
    public Predicate<String> protectedFilter;

    static {
        // Runs once at class initialisation and fills the shared DangerousActions.packages set,
        // which listPackages, assessRisk, installApk and rollbackPackage treat as critical.
        DangerousActions.packages = Set.of(
                "android", "com.android.systemui", "com.android.settings", "com.android.shell",
                "com.android.packageinstaller", "com.google.android.packageinstaller",
                "com.android.permissioncontroller", "com.google.android.permissioncontroller",
                "com.android.tv", "com.android.tvinput", "com.google.android.tv.remote.service",
                "com.google.android.inputmethod.latin", "com.android.inputmethod.latin",
                "com.android.bluetooth", "com.android.nfc", "com.android.keychain",
                "com.google.android.gms", "com.google.android.gsf",
                "com.tcl.ttvs", "com.tcl.rc.ota", "com.tcl.versionUpdateApp",
                "com.tcl.tvweishi", "com.tcl.guard", "com.tcl.partnercustomizer",
                "com.xiaomi.android.tvsetup.partnercustomizer", "com.mitv.tvhome.atv", "com.mitv.tvhome.mitvplus");
    }

    /**
     * Approved actions waiting to run, keyed by actionKey; applyAction consumes an entry only when
     * its approval flag, device context and recorded state still match.
     */
    public HashMap<String, RuleKey> pendingActions;

    /**
     * Builds the pendingActions key, e.g. DISABLE with com.example.app gives
     * DISABLE:com.example.app.
     */
    public static String actionKey(Command a, String pkg) {
        return a.name() + ":" + pkg;
    }

    public static final int UNSET_FLAGS = 0;

    /**
     * Rejects relative paths, NUL and line-break characters and any . or .. segment, then
     * collapses runs of slashes, so /sdcard//Movies/a becomes /sdcard/Movies/a.
     */
    public static String normalizePath(String path) {
        if (!path.startsWith("/") || path.contains("\0") || path.contains("\n") || path.contains("\r")) {
            ThrowHelper.throwIoUnchecked("PATH");
            return null;
        }
        // Doubled slashes yield empty segments here; those are allowed and collapsed by the final
        // replace.
        for (String part : path.split("/")) {
            if (part.equals("..") || part.equals(".")) {
                ThrowHelper.throwIoUnchecked("PATH");
                return null;
            }
        }
        return path.replaceAll("/{2,}", "/");
    }

    /**
     * Allows /sdcard/, /storage/emulated/N/, /storage/<volume>/ and /mnt/media_rw/<volume>/ with
     * something below them. Anything under Android/data or Android/obb is rejected anywhere in the
     * path, in any letter case, as shared storage matches names without regard to case.
     */
    public static String checkStoragePath(String path) {
        // Normalising first means the prefix tests below see collapsed slashes and no dot
        // segments, so /sdcard/../data cannot pass the /sdcard/ test.
        path = normalizePath(path);
        // A path fails if it is outside all three roots or, independently, touches Android/data or
        // Android/obb; e.g. /storage/emulated/0/Android/OBB/x fails the case-insensitive last
        // test.
        if (!(path.startsWith("/sdcard/")
                || path.matches("/storage/(emulated/\\d+|[A-Fa-f0-9-]+)/.+")
                || path.matches("/mnt/media_rw/[A-Fa-f0-9-]+/.+"))
                || path.matches("(?i).*/Android/(data|obb)(/.*)?")) {
            ThrowHelper.throwIoUnchecked("FILE_PROTECTED");
            return null;
        }

        return path;
    }

    /**
     * Validates the requested path, resolves it on the device with readlink -f and validates the
     * resolved target as well, so a symlink whose target lies outside the allowed roots is
     * rejected; the normalised requested path, not the resolved one, is returned.
     */
    public static String resolveSafePath(AdbConnection adb, String currentPath) {
        final String path = checkStoragePath(currentPath);

        final var check = "readlink -f " + AdbClient.shellQuote(path);
        String resolved = adb.runShellTrimmed(check);
        // Blank readlink output is rejected rather than treated as a resolvable path.
        if (resolved.isBlank()) {
            ThrowHelper.throwIoUnchecked("FILE_PROTECTED");
            return null;
        }

        checkStoragePath(resolved);
        return path;
    }

    /**
     * Reads the per-user enabled code from dumpsys package and combines it with the list flags
     * from info; enabled stays -1 when no code is found.
     */
    @SneakyThrows
    public static JSONObject queryPackageState(AdbConnection adb, PackageStatus info) {
        final String name = info.packageName;
        final boolean installed = info.installed;

        checkPackageName(name);

        var result = adb.execShell("dumpsys package " + name, 20000);
        String dump = result.stdout();
        int enabled = -1;

        // Only the line for the connection's own user is searched, e.g. 'User 0: installed=true
        // enabled=3' gives enabled 3 for user 0; the colon keeps user 1 from matching a User 10
        // line.
        Matcher m = Pattern.compile("User\\s+" + adb.deviceInfo.userId + ":([^\\r\\n]+)").matcher(dump);
        if (m.find()) {
            Matcher e = Pattern.compile("enabled=(\\d+)").matcher(m.group(1));
            if (e.find()) enabled = Integer.parseInt(e.group(1));
        }

        // An uninstalled package may have no enabled code; an installed one must, or the state
        // counts as unreadable.
        if (installed && enabled < 0) {
            ThrowHelper.throwIoUnchecked("STATE_UNAVAILABLE");
            return null;
        }

        return new JSONObject()
              .put("installed", installed)
              .put("disabled", info.disabled)
              .put("enabled", enabled)
              .put("system", info.systemApp);
    }

    /**
     * Catches any failure of queryPackageState and returns the list flags with stateKnown false,
     * enabled -1 and the error text instead, so callers still get a before-state to journal.
     */
    public static JSONObject packageStateJson(AdbConnection adb, PackageStatus info) throws JSONException {
        try {
            return queryPackageState(adb, info).put("stateKnown", true);
        } catch (Exception e) {
            return new JSONObject()
                  .put("installed", info.installed)
                  .put("disabled", info.disabled)
                  .put("system", info.systemApp)
                  .put("stateKnown", false)
                  .put("enabled", -1)
                  .put("error", e.toString());
        }
    }

    /**
     * Reduces a state JSON to the installed flag and enabled code that applyAction compares; a
     * missing enabled key becomes -1 and null input gives null.
     */
    public static InstallState parseState(JSONObject stateJSON) {
        if (stateJSON == null) return null;

        boolean installed = stateJSON.optBoolean("installed");
        int enabled = stateJSON.optInt("enabled", -1);

        InstallState state = new InstallState();
        state.installed = installed;
        state.enabled = enabled;

        return state;
    }

    /**
     * Runs a pm list command and returns the names from its package: lines. A nonzero exit, an
     * error marker anywhere in the output (even with exit 0), or non-blank output with no package
     * lines fails with STATE_UNAVAILABLE; blank output gives an empty set.
     */
    public static HashSet<String> parsePackageList(AdbConnection adb, String command) {
        var run = adb.execShell(command, 20000);
        String output = run.stdout();

        if (run.exitCode() != 0 || output.matches("(?s).*(Error:|Exception|Unknown command|Unknown option|Failure).*")) {
            ThrowHelper.throwIoUnchecked("STATE_UNAVAILABLE");
            return null;
        }

        var set = new HashSet<String>();
        for (String line : output.split("\\R")) {
            if (!line.startsWith("package:")) continue;

            // Strips the 'package:' prefix; when the line carries a path, as in
            // package:/data/app/base.apk=com.example, only the text after the last = is kept.
            var rawPkg = line.substring(8).trim();
            if (rawPkg.contains("=")) rawPkg = rawPkg.substring(rawPkg.lastIndexOf('=') + 1);

            // Drops trailing fields such as ' uid:10123' so only the name remains.
            var space = rawPkg.indexOf(' ');
            if (space >= 0) rawPkg = rawPkg.substring(0, space);

            set.add(rawPkg);
        }

        if (set.isEmpty() && !output.isBlank()) {
            ThrowHelper.throwIoUnchecked("STATE_UNAVAILABLE");
            return null;
        }

        return set;
    }

    /**
     * Builds the status of every package for the connection's user from four pm list queries, then
     * finds the HOME and input method packages and the packages on system or shared uids, and
     * marks them critical. It also refreshes knownPackages and homeAndImeKnown.
     */
    public ArrayList<PackageStatus> listPackages(AdbConnection adb) {
        var user = adb.deviceInfo.userId;
        final var base = "pm list packages --user " + user;

        // The plain list gives the packages installed for this user, -u adds ones kept on the
        // device but uninstalled for the user, -d gives disabled ones and -s -u system ones.
        HashSet<String> enabled = parsePackageList(adb, base);
        HashSet<String> packages = parsePackageList(adb, base + " -u");

        HashSet<String> disabled = parsePackageList(adb, base + " -d");
        HashSet<String> system = parsePackageList(adb, base + " -s -u");

        if (!enabled.isEmpty()) {
            packages.addAll(enabled);
        }

        // An empty installed list is treated as an unreadable device, not as a device with no
        // packages.
        if (enabled.isEmpty()) {
            ThrowHelper.throwIoUnchecked("STATE_UNAVAILABLE");
            return null;
        }

        final var shellArgs = " -a android.intent.action.MAIN -c android.intent.category.HOME";
        String launcher = "";
        String home = adb.execShell("cmd package resolve-activity --brief --user " + user + shellArgs, 20000).stdout();

        // Falls back to the pm form when the cmd output holds no package/activity component.
        if (!home.contains("/")) home = adb.execShell("pm resolve-activity --brief --user " + user + shellArgs, 20000).stdout();

        // The last line shaped like package/activity wins; if none matches, launcher stays empty
        // and homeAndImeKnown becomes false.
        for (String line : home.split("\\R")) {
            if (line.trim().matches("[a-zA-Z0-9_.]+/[a-zA-Z0-9_.$]+")) {
                launcher = line.trim().split("/")[0];
            }
        }

        // A failed uid query leaves uidOut empty, so no package is added to knownPackages or
        // marked shared.
        var uidRun = adb.execShell(base + " -U", 20000);
        String uidOut = uidRun.exitCode() == 0 ? uidRun.stdout() : "";

        final var users = new HashSet<String>();
        final var shared = new HashSet<String>();
        final var sharedUid = new HashMap<Long, Set<String>>();

        for (String line : uidOut.split("\\R")) {
            Matcher m = Pattern.compile("package:([A-Za-z0-9_.]+) uid:(\\d+)").matcher(line);
            if (!m.find()) continue;
            long _uid;

            try {
                _uid = Long.parseLong(m.group(2));
            } catch (Exception _e) {
                continue;
            }

            users.add(m.group(1));
            sharedUid.computeIfAbsent(_uid, _m -> new HashSet<>()).add(m.group(1));

            // Android uids are userId*100000 plus an app id, and app ids below 10000 belong to the
            // system; e.g. 1000 and 101000 count as shared, 10123 does not.
            if (_uid % 100000 < 10000) shared.add(m.group(1));
        }

        // A uid held by more than one package marks all of its packages as shared.
        for (var kv : sharedUid.values()) if (kv.size() > 1) shared.addAll(kv);

        Set<String> userId = Set.copyOf(users);
        Set<String> sharedIds = Set.copyOf(shared);

        String imeConfig = adb.execShell("settings --user " + user + " get secure default_input_method", 20000).stdout().trim();
        // The setting holds package/service, e.g. com.example.ime/.Service gives com.example.ime;
        // a value without a slash triggers the dumpsys fallback.
        String ime = imeConfig.contains("/") ? imeConfig.split("/")[0] : "";

        if (ime.isBlank()) {
            String inputOut = adb.execShell("dumpsys input_method", 20000).stdout();
            Matcher m = Pattern.compile("(?:mCurMethodId|mSelectedMethodId|mCurId)=([A-Za-z0-9_.]+)/").matcher(inputOut);
            if (m.find()) ime = m.group(1);
        }

        // Both fields are replaced on every call that reaches this point, so they describe the
        // latest device read.
        homeAndImeKnown = !launcher.isBlank() && !ime.isBlank();
        knownPackages = Set.copyOf(userId);

        ArrayList<PackageStatus> packageList = new ArrayList<>();
        for (String pkgName : packages) {
            // Names not shaped like dotted package names are dropped, except the framework package
            // android.
            if (pkgName.equals("android") || pkgName.matches("[a-zA-Z0-9_]+(\\.[a-zA-Z0-9_]+)+")) {
                boolean installed = enabled.contains(pkgName);
                boolean isDisabled = disabled.contains(pkgName);
                boolean isSystem = system.contains(pkgName);
                // Critical means listed in DangerousActions.packages, being the current home or
                // input method package, or being on a system or multi-package uid.
                boolean isCritical = DangerousActions.packages.contains(pkgName) || pkgName.equals(launcher) || pkgName.equals(ime) || sharedIds.contains(pkgName);
                packageList.add(new PackageStatus(pkgName, installed, isDisabled, isSystem, isCritical));
            }
        }

        // Sorted by name so callers get a stable order.
        packageList.sort(java.util.Comparator.comparing(_i -> _i.packageName));
        return packageList;
    }

    /**
     * Grades a package from one dumpsys package section. It is CRITICAL when flagged critical,
     * listed as dangerous, on a system uid or shared user, or when it provides a library.
     * Otherwise it is OPTIONAL only if every readiness check below passes, and UNKNOWN if any
     * fails.
     */
    public RiskLevel assessRisk(PackageStatus packageRecord, String dump) {
        final String packageName = packageRecord.packageName;
        final Set<String> sharedIds = Collections.emptySet();

        // Counts a non-empty libraryNames list or a staticSharedLibName other than null;
        // libraryNames=[] and staticSharedLibName=null do not count.
        final var installedInLib = dump.matches("(?s).*libraryNames=\\[(?!\\]).*")
                || dump.matches("(?s).*staticSharedLibName=(?!null|\\s)[A-Za-z0-9_.]+.*");

        boolean privileged = false;
        Matcher u = Pattern.compile("\\buserId=(\\d+)").matcher(dump);
        if (u.find()) {
            try {
                // An app id below 10000 in any user range, e.g. userId=1000, marks a system uid;
                // an unparsable value leaves privileged false.
                privileged = Long.parseLong(u.group(1)) % 100000 < 10000;
            } catch (NumberFormatException _e) {
                // Keep privileged as false for parse failure
            }
        }

        var keywords = DangerousActions.packages;
        var isDangerous = keywords.contains(packageName) || packageName.equals("") || packageName.equals("");

        boolean inSharedID = privileged || sharedIds.contains(packageName) || dump.contains("sharedUser=SharedUserSetting");
        if (!"".isBlank() && !"".isBlank()) {
            dump.isBlank();
        }

        RiskLevel level = packageRecord.critical || isDangerous || inSharedID || installedInLib ?
                RiskLevel.CRITICAL : RiskLevel.UNKNOWN;

        if (level == RiskLevel.CRITICAL) return level;

        // Either presence in the last package listing or a userId line in the dump counts as
        // evidence that the package exists.
        boolean inKnown = knownPackages.contains(packageName) || Pattern.compile("\\buserId=\\d+").matcher(dump).find();

        // OPTIONAL needs the caller filter to accept the name, a known home and input method,
        // evidence of existence and a non-empty dump.
        if (!protectedFilter.test(packageName) || !homeAndImeKnown || !inKnown
              || dump.isBlank()) return level;

        return RiskLevel.OPTIONAL;
    }

    /**
     * Returns at once for packages already marked critical; otherwise checks the name before it
     * goes into a shell command. A nonzero dumpsys exit grades an empty dump, which can never
     * reach OPTIONAL.
     */
    public RiskLevel getRiskLevel(AdbConnection adb, PackageStatus packageRecord) {
        if (packageRecord.critical) return RiskLevel.CRITICAL;

        final String name = packageRecord.packageName;
        checkPackageName(name);

        var result = adb.execShell("dumpsys package " + name, 20000);
        return assessRisk(packageRecord, result.exitCode() == 0 ? result.stdout() : "");
    }

    /**
     * Grades many packages from one dumpsys pass instead of one call per package. sed cuts the
     * output to Package headers and uid, shared-user and library lines, these are split into
     * sections per package, and each requested installed package is graded with assessRisk. An
     * empty request returns an empty map without touching the device.
     */
    public LinkedHashMap<String, RiskLevel> collectPackageDumps(AdbConnection adb,
          ArrayList<PackageStatus> packageList, List<String> packages) {
        final Set<String> needed = new HashSet<>(packages);
        LinkedHashMap<String, RiskLevel> gathered = new LinkedHashMap<>();

        if (!packages.isEmpty()) {
            var result = adb.execShell("dumpsys package packages | sed -n "
                  + "-e '/^[[:space:]]*Package \\[/p' "
                  + "-e '/^[[:space:]]*userId=/p' "
                  + "-e '/^[[:space:]]*sharedUser=/p' "
                  + "-e '/^[[:space:]]*libraryNames=/p' "
                  + "-e '/^[[:space:]]*staticSharedLibName=/p'", 20000);
            String out = result.exitCode() == 0 ? result.stdout() : "";

            var sections = new LinkedHashMap<String, StringBuilder>();
            // Matches headers such as 'Package [com.example.app] (abc):' and captures the name.
            var pattern = Pattern.compile("^\\s*Package \\[([A-Za-z0-9_.]+)](?: .*|:)?$");
            StringBuilder current = null;

            for (String line : out.split("\\R")) {
                Matcher m = pattern.matcher(line);
                // Lines before the first header belong to no section and are dropped; a repeated
                // header appends to the same section.
                if (m.matches()) current = sections.computeIfAbsent(m.group(1), _k -> new StringBuilder());
                if (current != null) current.append(line).append('\n');
            }

            var dumps = new LinkedHashMap<String, String>();
            sections.forEach((name, builder) -> dumps.put(name, builder.toString()));

            // No sections at all while a requested package is listed means the dump failed, not
            // that the packages have no data.
            if (dumps.isEmpty() && packageList.stream().anyMatch(info -> needed.contains(info.packageName))) {
                ThrowHelper.throwIoUnchecked("STATE_UNAVAILABLE");
                return null;
            }

            for (PackageStatus info : packageList) {
                // Uninstalled and unrequested packages are left out of the result; a requested
                // package with no section is graded on an empty dump.
                if (!info.installed || !needed.contains(info.packageName)) continue;
                gathered.put(info.packageName, assessRisk(info, dumps.getOrDefault(info.packageName, "")));
            }
        }

        return gathered;
    }

    /**
     * Runs one package command after several gates, journals it, then checks the device state.
     * Disable or uninstall of a missing package returns already_absent, a package already in the
     * target state returns unchanged, and a destructive action on a critical package returns
     * protected_skip.
     */
    public String applyAction(AdbConnection adb, Command action,
            String targetName, boolean stateKnownProof) throws IOException, JSONException {
        final var j = journal;

        adb.verifyDevice();
        DeviceConfig identity = adb.deviceInfo;
        PackageStatus info = listPackages(adb).stream().filter(p -> p.packageName.equals(targetName)).findFirst().orElse(null);

        // Uninstall or disable of a package that is unlisted or not installed is journaled with an
        // empty state and returns without any device command.
        if (action != Command.UNINSTALL && action != Command.DISABLE
              || info != null && info.installed) {
            // Restore of an installed but disabled package recurses as ENABLE, which runs its own
            // gates and writes its own journal entry.
            if (action == Command.RESTORE && info != null && info.installed && info.disabled) {
                return applyAction(adb, Command.ENABLE, targetName, stateKnownProof);
            }
        } else {
            j.finishEntry(j.appendJournal(identity, action.name(), targetName,
                  new JSONObject().put("installed", false).put("disabled", false).put("enabled", -1)), "already_absent", "");
            return "already_absent";
        }

        // No-op cases: disabling an already disabled package, enabling an enabled one, restoring
        // an installed one.
        if (info != null && (action == Command.DISABLE && info.installed && info.disabled
                || action == Command.ENABLE && info.installed && !info.disabled
                || action == Command.RESTORE && info.installed)) {
            j.finishEntry(j.appendJournal(identity, action.name(), targetName, packageStateJson(adb, info)), "unchanged", "");
            return "unchanged";
        }

        // This check uses the listing from the top of the method and skips quietly; the recheck
        // after the fresh listing below throws CRITICAL instead.
        if (info != null && getRiskLevel(adb, info) == RiskLevel.CRITICAL
                && (action == Command.DISABLE || action == Command.UNINSTALL
                || action == Command.CLEAR_DATA || action == Command.STOP)) {
            j.finishEntry(j.appendJournal(identity, action.name(), targetName, packageStateJson(adb, info)), "protected_skip", "");
            return "protected_skip";
        }

        // Identity and packages are read again so the later checks use current state; findPackage
        // raises PACKAGE_MISSING if the target is not listed at all.
        adb.verifyDevice();
        ArrayList<PackageStatus> freshPackages = listPackages(adb);
        checkPackageName(targetName);
        PackageStatus freshInfo = findPackage(freshPackages, targetName);

        if (getRiskLevel(adb, freshInfo) == RiskLevel.CRITICAL
                && (action == Command.DISABLE || action == Command.UNINSTALL
                || action == Command.CLEAR_DATA || action == Command.STOP)) {
            ThrowHelper.throwIoUnchecked("CRITICAL");
            return null;
        }

        // Disable, stop, clear data and launch need the package installed for this user; restore
        // and enable of an uninstalled package pass through.
        if (!freshInfo.installed && (action == Command.DISABLE || action == Command.STOP
                || action == Command.CLEAR_DATA || action == Command.LAUNCH)) {
            ThrowHelper.throwIoUnchecked("PACKAGE_MISSING");
            return null;
        }

        // currentState becomes the journal before-state unless a pending approval replaces it.
        JSONObject currentState = packageStateJson(adb, freshInfo);
        String stateKey = actionKey(action, freshInfo.packageName);
        RuleKey pendingInfo = pendingActions.get(stateKey);

        // A pending approval is consumed only if it is approved, was recorded for exactly this
        // contextKey, has the same stateKnown flag, and BigNumUtil.areEqual accepts the parsed
        // recorded and current states; otherwise the action needs review again.
        if (pendingInfo != null) {
            JSONObject pendingState = pendingInfo.payload();
            boolean approved = pendingInfo.enabled();
            boolean pendingDevice = pendingInfo.kind().equals(contextKey(adb));
            final var aS = parseState(pendingState);
            final var bS = parseState(currentState);
            boolean growth = pendingState.optBoolean("stateKnown") == currentState.optBoolean("stateKnown");

            if (!(approved && pendingDevice && growth && BigNumUtil.areEqual(aS, bS))) {
                ThrowHelper.throwIoUnchecked("REVIEW_REQUIRED");
                return null;
            }

            // Removing the entry before the command means each approval is used once, and the
            // approved state, copied through its string form, is journaled as the before-state.
            pendingActions.remove(stateKey);
            currentState = new JSONObject(pendingState.toString());
        } else if (!currentState.optBoolean("stateKnown")) {
            ThrowHelper.throwIoUnchecked("REVIEW_REQUIRED: STATE_UNAVAILABLE");
            return null;
        }

        // The entry is written before the command so an interrupted run still leaves a record;
        // every exit path below finishes it.
        JSONObject entry = j.appendJournal(identity, action.name(), targetName, currentState);
        try {
            String cmd = switch (action) {
                case DISABLE -> "pm disable-user --user " + identity.userId + " " + targetName;
                case UNINSTALL -> "pm uninstall --user " + identity.userId + " " + targetName;
                case RESTORE -> "cmd package install-existing --user " + identity.userId + " " + targetName;
                case ENABLE -> "pm enable --user " + identity.userId + " " + targetName;
                case STOP -> "am force-stop --user " + identity.userId + " " + targetName;
                case CLEAR_DATA -> "pm clear --user " + identity.userId + " " + targetName;
                // Launch needs a concrete activity first; NO_ACTIVITY raised here is inside the
                // try, so the entry finishes as unknown.
                case LAUNCH -> {
                    String activity = resolveLauncherActivity(adb, targetName);
                    yield "am start --user " + identity.userId + " -n " + AdbClient.shellQuote(activity);
                }
            };

            var run = adb.execShell(cmd, 60000);
            String err = run.stderr();
            String out = run.stdout();

            // pm can exit 0 while printing Failure, so output markers are checked too; clear data
            // must also print Success.
            if (run.exitCode() != 0 || out.contains("Failure") || err.contains("Exception")
                    || out.contains("Error:") || (action == Command.CLEAR_DATA && !out.contains("Success"))) {
                throw new IOException("REMOTE_FAIL: " + out + err);
            }

            boolean ok = true;
            // Stop, clear data and launch have no list flag to check; for the other actions a
            // package missing from the new listing is treated as not installed.
            if (action != Command.STOP && action != Command.CLEAR_DATA && action != Command.LAUNCH) {
                final String packageName = targetName;
                var defaultRecord = new PackageStatus(packageName, false, false, freshInfo.systemApp, false);
                PackageStatus after = listPackages(adb).stream().filter(pk -> pk.packageName.equals(packageName)).findFirst().orElse(defaultRecord);

                ok = switch (action) {
                    case DISABLE -> after.disabled && after.installed;
                    case ENABLE -> after.installed && !after.disabled;
                    case UNINSTALL -> !after.installed;
                    case RESTORE -> after.installed;
                    default -> true;
                };

                if (!ok) throw new IOException("POSTCONDITION");

                // With stateKnownProof true the after-state is best effort; with false an
                // installed package showing no enabled code fails the action.
                j.putField(entry, "after", stateKnownProof ? packageStateJson(adb, after) : queryPackageState(adb, after));
            }

            // Force-stop is confirmed from this user's dumpsys line, which must contain
            // stopped=true.
            if (action == Command.STOP) {
                var shell = adb.runShellTrimmed("dumpsys package " + targetName);
                Matcher m = Pattern.compile("User\\s+" + identity.userId + ":([^\\r\\n]+)").matcher(shell);
                if (!m.find() || !m.group(1).contains("stopped=true")) throw new IOException("POSTCONDITION");
            }

            // Clear data and launch cannot be confirmed on the device and are recorded as
            // accepted.
            j.finishEntry(entry, (action == Command.CLEAR_DATA || action == Command.LAUNCH) ? "accepted" : "verified", "");
        } catch (Exception e) {
            // Any failure, including a failed postcondition, leaves the entry as unknown with the
            // error text and is rethrown.
            j.finishEntry(entry, "unknown", e.toString());
            throw e;
        }

        // Restore and enable fall through to verified.
        return switch (action) {
            case DISABLE -> "disabled_result";
            case UNINSTALL -> "removed_result";
            case STOP, CLEAR_DATA, LAUNCH -> "accepted";
            default -> "verified";
        };
    }

    /**
     * Linear lookup by exact name; a missing package raises PACKAGE_MISSING instead of returning
     * null.
     */
    public static PackageStatus findPackage(ArrayList<PackageStatus> packageList, String packageName) {
        for (var p : packageList) if (p.packageName.equals(packageName)) return p;
        ThrowHelper.throwIoUnchecked("PACKAGE_MISSING");
        return null;
    }

    /**
     * Tries the TV launcher category before the ordinary launcher category and returns the first
     * line of the form package/activity for this exact package; quoting the name makes its dots
     * match literally.
     */
    public static String resolveLauncherActivity(AdbConnection adb, String packageName) {
        String[] categories = {"android.intent.category.LEANBACK_LAUNCHER", "android.intent.category.LAUNCHER"};

        for (var category : categories) {
            var run = adb.execShell("cmd package resolve-activity --brief --user " + adb.deviceInfo.userId + " -a android.intent.action.MAIN -c " + category + " " + packageName, 20000);
            String out = run.stdout();

            for (var line : out.split("\\R")) {
                if (line.trim().matches(Pattern.quote(packageName) + "/[A-Za-z0-9_.$]+")) {
                    return line.trim();
                }
            }
        }

        ThrowHelper.throwIoUnchecked("NO_ACTIVITY");
        return null;
    }

    /**
     * Keeps only the text before the first colon and strips characters other than letters, digits,
     * underscore, space, dot and hyphen; e.g. 'REMOTE_FAIL: Failure [x]' becomes REMOTE_FAIL. A
     * null message gives the exception's simple class name.
     */
    public static String sanitizeErrorMessage(Exception e) {
        final String msg = e.getMessage();
        if (msg == null) return e.getClass().getSimpleName();

        final int colon = msg.indexOf(':');
        final String truncated = colon >= 0 ? msg.substring(0, colon) : msg;

        return truncated.replaceAll("[^A-Za-z0-9_ .-]", "");
    }

    /**
     * Joins device id, identity, host:port, TLS flag, fingerprint and user, e.g.
     * id|identity|host:5555|true|fp|0; applyAction requires a pending approval to carry exactly
     * this value.
     */
    public static String contextKey(AdbConnection adb) {
        final var info = adb.deviceInfo;
        return info.id + "|" + info.identity + "|" + info.host + ':' + info.port + '|' + info.useTls
                + '|' + info.fingerprint + '|' + info.userId;
    }

    /**
     * Accepts android or two or more dot-separated parts of letters, digits and underscores, which
     * keeps spaces and shell metacharacters out of the commands that embed the name unquoted.
     */
    public static void checkPackageName(String name) {
        if (!name.equals("android") && !name.matches("[a-zA-Z0-9_]+(\\.[a-zA-Z0-9_]+)+")) {
            ThrowHelper.throwIoUnchecked("PACKAGE_NAME");
        }
    }

    /**
     * Runs DELETE_FILE, MKDIR or RENAME on shared storage after resolving both paths and
     * journaling the destination. The command's own output is not inspected, so a separate test
     * command decides success.
     */
    public void performFileAction(AdbConnection adb, String action, String path, String dest) throws IOException, JSONException {
        final var j = journal;
        adb.verifyDevice();

        path = resolveSafePath(adb, path);
        if (dest != null) dest = resolveSafePath(adb, dest);

        JSONObject e = j.appendJournal(adb.deviceInfo, action, path, new JSONObject().put("destination", dest == null ? "" : dest));

        try {
            adb.runShellTrimmed(switch (action) {
                case "DELETE_FILE" -> "rm -r -- " + AdbClient.shellQuote(path);
                case "MKDIR" -> "mkdir -p " + AdbClient.shellQuote(path);
                // The rename refuses any existing destination or dangling link there, so mv
                // neither overwrites nor moves into a directory.
                case "RENAME" -> "test ! -e " + AdbClient.shellQuote(dest) + " && test ! -L " + AdbClient.shellQuote(dest) + " && mv -- " + AdbClient.shellQuote(path) + " " + AdbClient.shellQuote(dest);
                default -> throw new IOException("ACTION");
            });

            // Delete must leave neither a file nor a link; rename must leave the source gone and
            // the destination present.
            String verify = switch (action) {
                case "DELETE_FILE" -> "test ! -e " + AdbClient.shellQuote(path) + " && test ! -L " + AdbClient.shellQuote(path);
                case "MKDIR" -> "test -d " + AdbClient.shellQuote(path);
                default -> "test ! -e " + AdbClient.shellQuote(path) + " && test -e " + AdbClient.shellQuote(dest);
            };

            if (adb.execShell(verify, 20000).exitCode() != 0) throw new IOException("POSTCONDITION");

            j.finishEntry(e, "verified", "");
        } catch (Exception error) {
            j.finishEntry(e, "unknown", error.toString());
            throw error;
        }
    }

    /**
     * Pushes the stream to a checked storage path with a sync task, then stats the remote file and
     * requires a nonzero mode and a size equal to the bytes sent.
     */
    public void uploadFile(AdbConnection adb, String path, InputStream in) throws IOException, JSONException {
        adb.verifyDevice();
        path = resolveSafePath(adb, path);

        JSONObject e = journal.appendJournal(adb.deviceInfo, "UPLOAD", path, null);
        try {
            EventDbTask push = new EventDbTask(6);
            push.target = path;
            push.state = in;
            long transferred = (Long) adb.runSyncCommand(120000, push);
            ListingTask statTask = new ListingTask(4);
            statTask.path = path;
            FileEntry stat = (FileEntry) adb.runSyncCommand(120000, statTask);

            if (stat.mode() == 0 || stat.size() != transferred) {
                throw new IOException("POSTCONDITION");
            }

            journal.finishEntry(e, "verified", "");
        } catch (Exception error) {
            journal.finishEntry(e, "unknown", error.toString());
            throw error;
        }
    }

    /**
     * Installs one local APK for the connection's user through a uniquely named temporary file in
     * /data/local/tmp, refusing packages in DangerousActions.packages or currently marked
     * critical. The byte count must match the local length and the remote size, pm must print
     * Success, and the package must then be listed as installed. The temporary file is removed in
     * both the success and failure paths.
     */
    public void installApk(AdbConnection adb, File apk, String packageName) throws IOException, JSONException {

        final var j = journal;
        adb.verifyDevice();
        DeviceConfig identity = adb.deviceInfo;

        checkPackageName(packageName);
        if (DangerousActions.packages.contains(packageName)) {
            ThrowHelper.throwIoUnchecked("CRITICAL");
            return;
        }

        for (var pkg : listPackages(adb)) {
            if (pkg.packageName.equals(packageName) && pkg.critical) {
                ThrowHelper.throwIoUnchecked("CRITICAL");
                return;
            }
        }

        String remote = "/data/local/tmp/tvdebloater-" + UUID.randomUUID() + ".apk";
        JSONObject e = j.appendJournal(identity, "INSTALL", packageName, new JSONObject().put("bytes", apk.length()));

        try {
            try (FileInputStream in = new FileInputStream(apk)) {
                FilePushTask push = new FilePushTask(1);
                push.remotePath = remote;
                push.input = in;
                long transferred = (Long) adb.runSyncCommand(120000, push);
                ListingTask statTask = new ListingTask(5);
                statTask.path = remote;
                FileEntry stat = (FileEntry) adb.runSyncCommand(120000, statTask);
                if (transferred != apk.length() || stat.size() != transferred) {
                    throw new IOException("POSTCONDITION");
                }
            }

            var installLine = "pm install -r --user " + identity.userId + ' ' + AdbClient.shellQuote(remote);
            var run = adb.execShell(installLine, 180000);

            if (run.exitCode() != 0 || !run.stdout().contains("Success")) {
                throw new IOException("INSTALL_FAILED");
            }

            if (!findPackage(listPackages(adb), packageName).installed) {
                throw new IOException("POSTCONDITION");
            }

            j.finishEntry(e, "verified", "");
        } catch (Exception error) {
            j.finishEntry(e, "unknown", error.toString());
            throw error;
        } finally {
            try {
                adb.execShell("rm -f -- " + AdbClient.shellQuote(remote), 20000);
            } catch (Exception _e) {
                // Best-effort cleanup
            }
        }
    }

    /**
     * Installs split APK files from the journal's backup directory through a pm install session:
     * create it with the total size, write each split as partN, then commit. On any failure the
     * session is abandoned and the pushed temporary files deleted before rethrowing; after success
     * the temporary files are deleted as well.
     */
    public void installSplitApks(AdbConnection adb, JSONArray splits)
            throws IOException, JSONException {

        File backupDir = (File) journal.backupDir;

        long totalBytes = 0;
        for (int i = 0; i < splits.length(); i++) {
            File file = new File(splits.getString(i));
            // Each split must be a non-empty file whose canonical path lies inside the backup
            // directory, so backupDir/../x is rejected before anything is sent.
            if (!file.getCanonicalPath().startsWith(backupDir.getCanonicalPath() + File.separator) || !file.isFile() || file.length() == 0) {
                ThrowHelper.throwIoUnchecked("BACKUP_MISSING");
                return;
            }
            totalBytes += file.length();
        }

        // -S declares the combined size of all splits, e.g. splits of 4000 and 1500 bytes give -S
        // 5500.
        String cmd = "pm install-create -r --user " + adb.deviceInfo.userId + " -S " + totalBytes;
        var run = adb.runShellTrimmed(cmd);

        // The session id is the first bracketed number, e.g. 'Success: created install session
        // [123]' gives 123.
        Matcher sessionMatcher = Pattern.compile("\\[(\\d+)]").matcher(run);
        if (!sessionMatcher.find()) {
            ThrowHelper.throwIoUnchecked("INSTALL_FAILED");
            return;
        }

        String session = sessionMatcher.group(1);
        ArrayList<String> temporaryPaths = new ArrayList<>();

        try {
            for (int i = 0; i < splits.length(); i++) {
                File file = new File(splits.getString(i));
                String remotePath = "/data/local/tmp/tvdebloater-" + UUID.randomUUID() + ".apk";
                temporaryPaths.add(remotePath);
                try (FileInputStream in = new FileInputStream(file)) {
                    FilePushTask push = new FilePushTask(0);
                    push.remotePath = remotePath;
                    push.input = in;
                    adb.runSyncCommand(120000, push);
                }

                // Each write declares that split's own size and a distinct name, part0, part1 and
                // so on.
                String writeLine = "pm install-write -S " + file.length() + ' ' + session + " part" + i + ' ' + AdbClient.shellQuote(remotePath);

                if (!adb.runShellTrimmed(writeLine).contains("Success")) {
                    throw new IOException("INSTALL_FAILED");
                }
            }

            if (!adb.runShellTrimmed("pm install-commit " + session).contains("Success")) {
                throw new IOException("INSTALL_FAILED");
            }
        } catch (Throwable error) {
            try {
                adb.execShell("pm install-abandon " + session, 20000);
            } catch (Exception _e) {
                // Best-effort cleanup
            }

            for (String tmp : temporaryPaths) {
                try {
                    adb.execShell("rm -f -- " + AdbClient.shellQuote(tmp), 20000);
                } catch (Exception _e) {
                    // Best-effort cleanup
                }
            }

            throw error;
        }

        for (String tmp : temporaryPaths) {
            try {
                adb.execShell("rm -f -- " + AdbClient.shellQuote(tmp), 20000);
            } catch (Exception _e) {
                // Best-effort cleanup
            }
        }
    }

    /**
     * Checks that a legacy uninstall profile still fits the device: the SDK must parse, the device
     * must be a TV on user 0, the manufacturer must map to the given tag, and each package must be
     * in that tag's config. It then collects the packages behind the current home, the input
     * method and services matching adb, network or input terms, and refuses any requested package
     * among them with LEGACY_ACTIVE_ROLE. Installed requested packages must also have a readable
     * state.
     */
    @SneakyThrows
    public void verifyLegacyProfile(AdbConnection adb, String shortTag, List<String> packages) {
        String cancellation = "";
        String ignoredRole = "LEGACY_ROLE_UNAVAILABLE";

        adb.verifyDevice();

        DeviceInfo info = DeviceInfo.collect(adb);
        int sdk;

        // A non-numeric SDK value is reported as PROFILE_CHANGED.
        try {
            sdk = Integer.parseInt(info.sdk);
        } catch (Exception e) {
            ThrowHelper.throwIoUnchecked("PROFILE_CHANGED");
            return;
        }

        String features = adb.runShellTrimmed("pm list features");
        boolean tv = features.contains("android.software.leanback") || features.contains("android.hardware.type.television");

        // Empty or duplicated package lists are rejected outright.
        if (packages.isEmpty() || new HashSet<>(packages).size() != packages.size()) {
            ThrowHelper.throwIoUnchecked("PROFILE_CHANGED");
            return;
        }

        for (var pkg : packages) {
            String vendor = info.manufacturer;
            int userId = adb.deviceInfo.userId;

            // A package failing the SDK, TV, user 0 or tag check stops the whole profile with
            // PROFILE_CHANGED.
            if (sdk > 0 && tv && userId == 0) {
                String norm = vendor.toLowerCase(Locale.ROOT);

                // The lower-cased manufacturer is matched against whole-word vendor patterns and
                // mapped to the one tag allowed for it; an unmatched name maps to an empty tag.
                if (norm.matches(".*\\b(tcl|iffalcon)\\b.*")) cancellation = "TCL";
                else if (norm.matches(".*\\b(philips|tpv|tpvision)\\b.*")) cancellation = "Philips";
                else if (norm.matches(".*\\bxiaomi\\b.*")) cancellation = "Xiaomi";
                else cancellation = "";

                String expectedTag = switch (cancellation) {
                    case "Philips" -> "121";
                    case "Xiaomi" -> "141";
                    case "TCL" -> "101";
                    default -> "";
                };

                // Passes only if the caller's tag equals this manufacturer's tag and
                // BigNumUtil.findConfig lists the package under it.
                if (shortTag.equals(expectedTag) && BigNumUtil.findConfig(shortTag).contains(pkg)) continue;
            }

            ThrowHelper.throwIoUnchecked("PROFILE_CHANGED");
            return;
        }

        // Home and input method are read for user 0 because the checks above already require user
        // 0.
        String home = adb.execShell("cmd package resolve-activity --brief --user 0 -a android.intent.action.MAIN -c android.intent.category.HOME", 20000).stdout();
        if (!home.contains("/")) home = adb.runShellTrimmed("pm resolve-activity --brief --user 0 -a android.intent.action.MAIN -c android.intent.category.HOME");

        String input = adb.runShellTrimmed("settings --user 0 get secure default_input_method");
        String inputOut = adb.runShellTrimmed("dumpsys input_method");

        // Appends the dumpsys input method id lines to the setting value so either source can
        // supply a component.
        for (String line : inputOut.split("\\R")) {
            if (line.contains("mCurMethodId=") || line.contains("mSelectedMethodId=") || line.contains("mCurId=")) {
                input += "\n" + line;
            }
        }

        // Without a recognisable home and input component, or without a service dump, the active
        // roles are unknown and LEGACY_ROLE_UNAVAILABLE is raised.
        if (!home.matches("(?s).*[A-Za-z0-9_.]+/[A-Za-z0-9_.$]+.*") || !input.matches("(?s).*[A-Za-z0-9_.]+/[A-Za-z0-9_.$]+.*")) {
            ThrowHelper.throwIoUnchecked(ignoredRole);
            return;
        }

        String services = adb.runShellTrimmed("dumpsys activity services");
        if (services.isBlank()) {
            ThrowHelper.throwIoUnchecked(ignoredRole);
            return;
        }

        var criticalPackages = new HashSet<String>();
        for (String source : List.of(home, input)) {
            for (String line : source.split("\\R")) {
                Matcher m = Pattern.compile("([A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+)/[A-Za-z0-9_.$]+").matcher(line);
                while (m.find()) criticalPackages.add(m.group(1));
            }
        }

        // Only service record or input method lines that also name adb, network, connectivity,
        // wifi, ethernet or input method terms contribute packages.
        for (String line : services.split("\\R")) {
            String lower = line.toLowerCase(Locale.ROOT);
            if (!(lower.contains("servicerecord") || lower.contains("mcurmethodid")
                    || lower.contains("mselectedmethodid") || lower.contains("mcurid"))) continue;

            if (!lower.matches(".*(adb|adbd|networkstack|connectivity|wifiservice|ethernetservice|inputmethod|mcurmethodid|mselectedmethodid|mcurid).*")) continue;

            Matcher m = Pattern.compile("([A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+)/[A-Za-z0-9_.$]+").matcher(line);
            while (m.find()) criticalPackages.add(m.group(1));
        }

        // These shell and network packages are always added, whatever the dumps show.
        criticalPackages.addAll(Set.of("com.android.shell", "com.android.networkstack",
                "com.google.android.networkstack", "com.android.wifi", "com.android.connectivity.resources"));

        final var critical = Set.copyOf(criticalPackages);
        final var packageInfo = listPackages(adb);

        for (var pkg : packages) {
            if (critical.contains(pkg)) {
                IOException cause = new IOException("LEGACY_ACTIVE_ROLE");

                // The exception carries the code as message and cause and names the blocking
                // package in detail.
                ProtocolException exception = new ProtocolException(cause.getMessage(), cause);
                exception.detail = pkg;

                throw exception;
            }

            PackageStatus listed = packageInfo.stream().filter(p -> p.packageName.equals(pkg)).findFirst().orElse(null);
            // Called only for its failure: an installed package with no readable enabled code
            // raises STATE_UNAVAILABLE.
            if (listed != null && listed.installed) {
                queryPackageState(adb, listed);
            }
        }
    }

    /**
     * Uninstalls one package under a checked legacy profile, then tags the journal entries made by
     * that attempt with the profile and the recovery methods its before-state supports, whether
     * the uninstall succeeds or fails.
     */
    public String uninstallLegacy(AdbConnection adb, String shortTag, String packageName) throws IOException, JSONException {
        verifyLegacyProfile(adb, shortTag, List.of(packageName));

        final var j = journal;
        // Ids of entries that existed before the attempt, so the loops below touch only entries
        // this call added.
        HashSet<String> stamps = new HashSet<>();
        for (JSONObject x : j.journalNewestFirst()) stamps.add(x.optString("id"));

        String result;
        try {
            result = applyAction(adb, Command.UNINSTALL, packageName, true);
        } catch (Throwable _e) {
            for (JSONObject e : j.journalNewestFirst()) {
                if (stamps.contains(e.optString("id")) || !e.optString("target").equals(packageName) || !e.optString("action").equals("UNINSTALL")) continue;

                j.putField(e, "category", "LEGACY_VERIFIED_BASIC");
                j.putField(e, "legacyProfile", shortTag);

                JSONObject before = e.optJSONObject("before");

                JSONArray methods = new JSONArray();
                // A system package can come back with install-existing and a non-empty apkBackup
                // allows a split install; with neither the entry is marked UNAVAILABLE.
                if (before != null && before.optBoolean("system")) methods.put("INSTALL_EXISTING");
                if (before != null && before.optJSONArray("apkBackup") != null && before.optJSONArray("apkBackup").length() > 0) {
                    methods.put("APK_BACKUP");
                }
                if (methods.length() == 0) methods.put("UNAVAILABLE");

                j.putField(e, "recoveryMethods", methods);
            }

            throw _e;
        }

        // Same tagging as the failure path, for a successful uninstall.
        for (JSONObject e : j.journalNewestFirst()) {
            if (stamps.contains(e.optString("id")) || !e.optString("target").equals(packageName) || !e.optString("action").equals("UNINSTALL")) continue;

            j.putField(e, "category", "LEGACY_VERIFIED_BASIC");
            j.putField(e, "legacyProfile", shortTag);

            JSONObject before = e.optJSONObject("before");
            JSONArray methods2 = new JSONArray();

            if (before != null && before.optBoolean("system")) methods2.put("INSTALL_EXISTING");
            if (before != null && before.optJSONArray("apkBackup") != null && before.optJSONArray("apkBackup").length() > 0) {
                methods2.put("APK_BACKUP");
            }

            if (methods2.length() == 0) methods2.put("UNAVAILABLE");
            j.putField(e, "recoveryMethods", methods2);
        }

        return result;
    }

    /**
     * Sets the journal's per-thread parent id, or removes this thread's value when the context is
     * null or blank.
     */
    public void setContext(String ctx) {
        final var stateKep = (ThreadLocal<String>) journal.parentId;
        if (ctx != null && !ctx.isBlank()) stateKep.set(ctx);
        else stateKep.remove();
    }

    /**
     * Reverses a journaled DISABLE, ENABLE, UNINSTALL or RESTORE by returning the package to the
     * entry's before-state. A package recorded as installed is reinstalled if missing and given
     * its recorded enabled code, and a package recorded as absent is uninstalled. The entry must
     * match this device, user and identity. On success the rollback is journaled as verified, the
     * original entry is marked restored, and the result says whether the state actually differed.
     */
    public String rollbackPackage(AdbConnection adb, JSONObject meta) throws IOException, JSONException {
        final String targetName = meta.getString("target");
        Set<String> protectedSet = DangerousActions.packages;

        // A package missing from the list is modelled as not installed, critical only if it is in
        // DangerousActions.packages.
        final var defaultRecord = new PackageStatus(targetName, false, false, false, protectedSet.contains(targetName));
        PackageStatus initialStatus = listPackages(adb).stream().filter(p -> p.packageName.equals(targetName)).findFirst().orElse(defaultRecord);

        // Captured before any check so the final comparison covers the whole call.
        var beforeState = packageStateJson(adb, initialStatus);
        boolean target = meta.optString("device").equals(adb.deviceInfo.id) && meta.optInt("user") == adb.deviceInfo.userId
              && meta.optString("identity").equals(adb.deviceInfo.identity);

        if (!target) {
            ThrowHelper.throwIoUnchecked("RESTORE_DEVICE");
            return null;
        }
        adb.verifyDevice();

        String actionStr = meta.optString("action");
        if (!Set.of("DISABLE", "ENABLE", "UNINSTALL", "RESTORE").contains(actionStr)) {
            ThrowHelper.throwIoUnchecked("NOT_REVERSIBLE");
            return null;
        }

        checkPackageName(targetName);

        JSONObject savedState = meta.getJSONObject("before");
        var defaultRecord1 = new PackageStatus(targetName, false, false, savedState.optBoolean("system"), protectedSet.contains(targetName));
        PackageStatus currentStatus = listPackages(adb).stream().filter(p -> p.packageName.equals(targetName)).findFirst().orElse(defaultRecord1);

        // A critical package may still be put back into an installed state, but never removed.
        if (getRiskLevel(adb, currentStatus) == RiskLevel.CRITICAL && !savedState.optBoolean("installed")) {
            ThrowHelper.throwIoUnchecked("CRITICAL");
            return null;
        }

        JSONObject rollbackTarget = journal.appendJournal(adb.deviceInfo, "ROLLBACK", targetName, packageStateJson(adb, currentStatus));
        try {
            if (savedState.optBoolean("installed")) {
                int enabled = savedState.optInt("enabled", -1);
                // Codes 0 to 4 map to the pm state commands below; -1 or anything else means the
                // before-state was unreadable and nothing is changed.
                if (enabled < 0 || enabled > 4) throw new IOException("STATE_UNAVAILABLE");

                // System packages come back from the system image with install-existing; others
                // need the APK splits saved in the entry's apkBackup.
                if (!currentStatus.installed) {
                    if (savedState.optBoolean("system")) {
                        adb.runShellTrimmed("cmd package install-existing --user " + adb.deviceInfo.userId + ' ' + targetName);
                    } else {
                        installSplitApks(adb, savedState.getJSONArray("apkBackup"));
                    }
                }

                // e.g. a before-state of enabled 3 runs pm disable-user, while 0 runs pm
                // default-state.
                String stateCmd = switch (enabled) {
                    case 0 -> "default-state";
                    case 1 -> "enable";
                    case 2 -> "disable";
                    case 3 -> "disable-user";
                    case 4 -> "disable-until-used";
                    default -> throw new IOException("STATE");
                };

                // A critical package may only be set to default-state or enable.
                if (getRiskLevel(adb, currentStatus) == RiskLevel.CRITICAL && enabled > 1) {
                    throw new IOException("CRITICAL");
                }

                adb.runShellTrimmed("pm " + stateCmd + " --user " + adb.deviceInfo.userId + ' ' + targetName);
            } else {
                if (getRiskLevel(adb, currentStatus) == RiskLevel.CRITICAL) throw new IOException("CRITICAL");
                adb.runShellTrimmed("pm uninstall --user " + adb.deviceInfo.userId + ' ' + targetName);
            }

            var defaultRecord2 = new PackageStatus(targetName, false, false, savedState.optBoolean("system"), protectedSet.contains(targetName));
            PackageStatus restoredStatus = listPackages(adb).stream().filter(p -> p.packageName.equals(targetName)).findFirst().orElse(defaultRecord2);

            // The result must match the before-state: same installed flag and, when installed, the
            // same enabled code.
            JSONObject state = queryPackageState(adb, restoredStatus);
            if (restoredStatus.installed != savedState.optBoolean("installed") || restoredStatus.installed && state.optInt("enabled") != savedState.optInt("enabled")) {
                throw new IOException("POSTCONDITION");
            }

            journal.putField(rollbackTarget, "after", state);
            journal.finishEntry(rollbackTarget, "verified", "");

            // Marks the original entry restored and persists the journal while holding the
            // journal's lock.
            synchronized (journal) {
                meta.put("restored", true);
                journal.persist();
            }
        } catch (Exception e) {
            journal.finishEntry(rollbackTarget, "unknown", e.toString());
            throw e;
        }

        var defaultRecord3 = new PackageStatus(targetName, false, false, false, protectedSet.contains(targetName));
        PackageStatus finalStatus = listPackages(adb).stream().filter(p -> p.packageName.equals(targetName)).findFirst().orElse(defaultRecord3);

        JSONObject afterState = packageStateJson(adb, finalStatus);
        // Returns unchanged when installed, disabled and enabled are all equal between the state
        // read on entry and the final read.
        if (beforeState.optBoolean("installed") == afterState.optBoolean("installed") && beforeState.optBoolean("disabled") == afterState.optBoolean("disabled")
                && beforeState.optInt("enabled") == afterState.optInt("enabled")) {
            return "unchanged";
        }

        return "verified";
    }
}
