/*
 * TV stand-in (part of the simulated Android TV in stubs/tv, not a device build): the package
 * manager's shell side, "pm …" and "cmd package …" (the same commands), and "dumpsys package",
 * answered from the TV's packages and their per-user states: list packages/features/users, path,
 * enable/disable-user/disable/default-state/disable-until-used, uninstall, install-existing,
 * clear, trim-caches, install, install-create/-write/-commit/-abandon, resolve-activity,
 * query-activities. Output and failures look like the framework's.
 */
package tv;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tv.TvState.Pkg;
import tv.TvState.UserState;

/**
 * Answers pm and cmd package from TvState, holding its lock for each subcommand. Each subcommand
 * reads its words through Words, checks the package and user, changes the package's per-user
 * state, and calls changed(). Output and exit codes are written in the framework's form. Install
 * sessions live in a static map that lasts only for this process, so install-create, install-write
 * and install-commit must run in that order within one run.
 */
final class PackageCommands {
    /** Install sessions of this run: session id -> its APKs by split name. */
    private static final Map<Integer, Map<String, byte[]>> SESSIONS = new LinkedHashMap<>();

    private PackageCommands() {
    }

    static void register(Map<String, Shell.Command> all) {
        all.put("pm", c -> pm(c, c.args.subList(1, c.args.size())));
        all.put("cmd", c -> {
            if (c.arg(1) == null) return c.fail(20, "No service specified; use -l to list all running services.");
            if (c.arg(1).equals("-l")) {
                c.out.print("Currently running services:\n  activity\n  input\n  package\n  settings\n");
                return 0;
            }
            if (c.arg(1).equals("package")) return pm(c, c.args.subList(2, c.args.size()));
            if (c.arg(1).equals("settings")) return SystemCommands.settings(c, c.args.subList(2, c.args.size()));
            return c.fail(20, "Can't find service: " + c.arg(1));
        });
    }

    /** The words after "pm": flags, --user N and operands. */
    private static final class Words {
        final List<String> flags = new ArrayList<>();
        final List<String> operands = new ArrayList<>();
        final Map<String, String> values = new LinkedHashMap<>();
        int user = 0;

        Words(List<String> words, String... valued) {
            List<String> takesValue = List.of(valued);
            for (int i = 0; i < words.size(); i++) {
                String w = words.get(i);
                if (w.equals("--user") && i + 1 < words.size()) {
                    String u = words.get(++i);
                    user = u.equals("current") || u.equals("all") ? 0 : Commands.parseInt(u, -1);
                } else if (takesValue.contains(w) && i + 1 < words.size()) {
                    values.merge(w, words.get(++i), (a, b) -> a + "\n" + b);
                } else if (w.startsWith("-") && w.length() > 1 && operands.isEmpty()) {
                    flags.add(w);
                } else {
                    operands.add(w);
                }
            }
        }

        boolean has(String flag) {
            return flags.contains(flag);
        }
    }

    static int pm(Shell.Call c, List<String> words) throws IOException {
        TvState state = c.shell.tv.state;
        String sub = words.isEmpty() ? "help" : words.get(0);
        List<String> rest = words.subList(Math.min(1, words.size()), words.size());
        synchronized (state) {
            // --without pm:SUB: this firmware's pm has no SUB; it is unknown and left out of the help.
            switch (state.missingCommands.contains("pm:" + sub) ? "" : sub) {
                case "list": return list(c, state, rest);
                case "path": return path(c, state, new Words(rest));
                case "enable": return setEnabled(c, state, new Words(rest), 1, "enable", "enabled");
                case "disable": return setEnabled(c, state, new Words(rest), 2, "disable", "disabled");
                case "disable-user": return setEnabled(c, state, new Words(rest), 3, "disable-user", "disabled-user");
                case "disable-until-used": return setEnabled(c, state, new Words(rest), 4, "disable-until-used", "disabled-until-used");
                case "default-state": return setEnabled(c, state, new Words(rest), 0, "default-state", "default");
                case "uninstall": return uninstall(c, state, new Words(rest));
                case "install-existing": return installExisting(c, state, new Words(rest));
                case "clear": return clear(c, state, new Words(rest));
                case "trim-caches": return trimCaches(c, state, rest);
                case "install": return install(c, state, new Words(rest, "-i", "-S", "--install-reason"));
                case "install-create": return installCreate(c, state);
                case "install-write": return installWrite(c, state, new Words(rest, "-S"));
                case "install-commit": return installCommit(c, state, new Words(rest));
                case "install-abandon": return installAbandon(c, rest);
                case "resolve-activity": return resolve(c, state, rest, false);
                case "query-activities": return resolve(c, state, rest, true);
                case "dump": return dump(c, state, rest.isEmpty() ? null : rest.get(0));
                case "help": case "-h":
                    String help = HELP;
                    for (String w : state.missingCommands) if (w.startsWith("pm:")) help = help.replaceAll("(?m)^  " + w.substring(3) + " .*\n(    .*\n)*", "");
                    c.out.print(help);
                    return 0;
                default:
                    c.err.print("Unknown command: " + sub + "\n");
                    return 255;
            }
        }
    }

    private static final String HELP = "Package manager (package) commands:\n"
            + "  help\n    Print this help text.\n"
            + "  path [--user USER_ID] PACKAGE\n    Print the path to the .apk of the given PACKAGE.\n"
            + "  dump PACKAGE\n    Print various system state associated with the given PACKAGE.\n"
            + "  list features\n    Prints all features of the system.\n"
            + "  list packages [-f] [-d] [-e] [-s] [-3] [-i] [-l] [-u] [-U] [--user USER_ID] [FILTER]\n"
            + "    Prints all packages; optionally only those whose name contains the text in FILTER.\n"
            + "  list users\n    Lists the current users.\n"
            + "  resolve-activity [--brief] [--user USER_ID] INTENT\n  query-activities [--brief] [--user USER_ID] INTENT\n"
            + "  install [-r] [-d] [-g] [--user USER_ID] PATH\n  install-create [-r] [--user USER_ID] [-S BYTES]\n"
            + "  install-write [-S BYTES] SESSION_ID SPLIT_NAME PATH\n  install-commit SESSION_ID\n  install-abandon SESSION_ID\n"
            + "  install-existing [--user USER_ID] PACKAGE\n"
            + "  uninstall [-k] [--user USER_ID] PACKAGE\n"
            + "  clear [--user USER_ID] PACKAGE\n    Deletes all data associated with a package.\n"
            + "  enable [--user USER_ID] PACKAGE_OR_COMPONENT\n  disable [--user USER_ID] PACKAGE_OR_COMPONENT\n"
            + "  disable-user [--user USER_ID] PACKAGE_OR_COMPONENT\n  disable-until-used [--user USER_ID] PACKAGE_OR_COMPONENT\n"
            + "  default-state [--user USER_ID] PACKAGE_OR_COMPONENT\n"
            + "  trim-caches DESIRED_FREE_SPACE [internal|UUID]\n    Trim cache files to reach the given free space.\n";

    private static int list(Shell.Call c, TvState state, List<String> rest) {
        String what = rest.isEmpty() ? "" : rest.get(0);
        Words w = new Words(rest.subList(Math.min(1, rest.size()), rest.size()));
        switch (what) {
            case "features":
                for (String f : state.systemFeatures()) c.out.print("feature:" + f + "\n");
                return 0;
            case "users":
                c.out.print("Users:\n");
                // Each user is printed with the same fixed flags and as running, whatever its real
                // state; the framework prints each user's own flags and running state.
                for (int u : state.users) c.out.print("\tUserInfo{" + u + ":" + (u == 0 ? "Owner" : "User " + u) + ":c13} running\n");
                return 0;
            case "packages":
                break;
            default:
                c.err.print("Error: unknown list type '" + what + "'\n");
                return 255;
        }
        if (!state.users.contains(w.user)) {
            c.err.print("Error: user " + w.user + " does not exist\n");
            return 255;
        }
        String filter = w.operands.isEmpty() ? "" : w.operands.get(0);
        String letters = String.join("", w.flags).replace("-", "");
        for (Pkg p : state.packages.values()) {
            UserState u = p.user(w.user);
            // -u also lists packages that were removed for the user but stay on the TV.
            if (!u.installed && letters.indexOf('u') < 0) continue;
            boolean disabled = u.enabled >= 2;
            if (letters.indexOf('d') >= 0 && (!disabled || !u.installed)) continue;
            if (letters.indexOf('e') >= 0 && (disabled || !u.installed)) continue;
            if (letters.indexOf('s') >= 0 && !p.system) continue;
            if (letters.indexOf('3') >= 0 && p.system) continue;
            if (!p.name.contains(filter)) continue;
            StringBuilder line = new StringBuilder("package:");
            if (letters.indexOf('f') >= 0) line.append(p.apk()).append('=');
            line.append(p.name);
            if (letters.indexOf('i') >= 0) line.append("  installer=").append(p.installer);
            if (letters.indexOf('U') >= 0) line.append(" uid:").append(w.user * 100000 + p.uid % 100000);
            c.out.print(line + "\n");
        }
        return 0;
    }

    private static Pkg known(Shell.Call c, TvState state, Words w, String command) {
        if (w.operands.isEmpty()) {
            c.err.print("Error: package name not specified\n");
            return null;
        }
        // A component such as pkg/.Main is cut down to its package here, so enable and disable
        // change the whole package and print "Package … new state". The framework changes only
        // that component and reports it as a Component.
        String name = w.operands.get(0).split("/")[0];
        Pkg p = state.packages.get(name);
        if (p == null || !p.user(w.user).installed && !command.equals("install-existing") && !command.equals("uninstall")) {
            c.err.print("Exception occurred while executing '" + command + "':\njava.lang.IllegalArgumentException: Unknown package: "
                    + name + "\n\tat com.android.server.pm.PackageManagerShellCommand.onCommand\n");
            return null;
        }
        return p;
    }

    private static int path(Shell.Call c, TvState state, Words w) {
        if (w.operands.isEmpty()) return c.fail(255, "Error: package name not specified");
        Pkg p = state.packages.get(w.operands.get(0));
        if (p == null || !p.user(w.user).installed) return 1;
        c.out.print("package:" + p.apk() + "\n");
        return 0;
    }

    private static int setEnabled(Shell.Call c, TvState state, Words w, int value, String command, String word) {
        Pkg p = known(c, state, w, command);
        if (p == null) return 255;
        if (p.protectedPkg && value >= 2) {
            c.err.print("Exception occurred while executing '" + command + "':\njava.lang.SecurityException: Cannot disable a "
                    + "protected package: " + p.name + "\n");
            return 255;
        }
        p.user(w.user).enabled = value;
        if (value >= 2) {
            state.kill(p.name, false);
            p.user(w.user).stopped = true;
        }
        state.changed();
        c.out.print("Package " + p.name + " new state: " + word + "\n");
        return 0;
    }

    private static int uninstall(Shell.Call c, TvState state, Words w) {
        Pkg p = w.operands.isEmpty() ? null : state.packages.get(w.operands.get(0));
        if (p == null || !p.user(w.user).installed) {
            c.out.print("Failure [DELETE_FAILED_INTERNAL_ERROR]\n");
            return 1;
        }
        if (p.protectedPkg) {
            c.out.print("Failure [DELETE_FAILED_USER_RESTRICTED]\n");
            return 1;
        }
        state.kill(p.name, false);
        UserState u = p.user(w.user);
        u.installed = false;
        u.enabled = 0;
        u.stopped = true;
        if (!w.has("-k")) p.dataKb = 0;
        p.cacheKb = 0;
        // An app that came with the TV stays on it (install-existing brings it back); any other
        // leaves once no user has it.
        boolean anyUser = p.users.values().stream().anyMatch(s -> s.installed);
        if (!p.system && !anyUser) {
            state.packages.remove(p.name);
            state.files.erase(p.path);
        }
        state.changed();
        c.out.print("Success\n");
        return 0;
    }

    private static int installExisting(Shell.Call c, TvState state, Words w) {
        Pkg p = w.operands.isEmpty() ? null : state.packages.get(w.operands.get(0));
        if (p == null) {
            c.out.print("Package " + (w.operands.isEmpty() ? "" : w.operands.get(0)) + " doesn't exist\n");
            return 1;
        }
        UserState u = p.user(w.user);
        u.installed = true;
        u.stopped = true;
        state.changed();
        c.out.print("Package " + p.name + " installed for user: " + w.user + "\n");
        return 0;
    }

    private static int clear(Shell.Call c, TvState state, Words w) {
        Pkg p = w.operands.isEmpty() ? null : state.packages.get(w.operands.get(0));
        if (p == null || !p.user(w.user).installed || p.protectedPkg) {
            c.out.print("Failed\n");
            return 1;
        }
        state.kill(p.name, false);
        p.dataKb = 0;
        p.cacheKb = 0;
        p.user(w.user).stopped = true;
        state.changed();
        c.out.print("Success\n");
        return 0;
    }

    private static int trimCaches(Shell.Call c, TvState state, List<String> rest) {
        if (rest.isEmpty()) {
            c.err.print("Error: no size specified\n");
            return 255;
        }
        long wanted;
        try {
            // A K, M or G suffix is only stripped, so "500M" is read as 500, while the framework
            // multiplies by the unit. The volume operand after the size is never read.
            wanted = Long.parseLong(rest.get(0).replaceAll("[KkMmGg]$", ""));
        } catch (NumberFormatException e) {
            c.err.print("Error: expected number at: " + rest.get(0) + "\n");
            return 255;
        }
        // Caches go, largest first, until the wanted free space is reached or none are left.
        List<Pkg> byCache = new ArrayList<>(state.packages.values());
        byCache.sort((a, b) -> Long.compare(b.cacheKb, a.cacheKb));
        for (Pkg p : byCache) {
            long[] usage = state.dataUsage();
            if ((usage[0] - usage[1]) * 1024 >= wanted) break;
            p.cacheKb = 0;
        }
        state.changed();
        return 0;
    }

    private static int install(Shell.Call c, TvState state, Words w) throws IOException {
        if (w.operands.isEmpty() && w.values.containsKey("-S")) w.operands.add("-");
        if (w.operands.isEmpty()) {
            c.err.print("Error: no package specified\n");
            return 255;
        }
        byte[] apk = read(c, state, w.operands.get(0), w.values.get("-S"));
        if (apk == null) return 255;
        Map<String, byte[]> splits = new LinkedHashMap<>();
        splits.put("base", apk);
        return commit(c, state, splits, w.user, w.has("-d"));
    }

    /** Installs (or updates) the package that the base APK names; prints Success or Failure. */
    private static int commit(Shell.Call c, TvState state, Map<String, byte[]> splits, int user, boolean downgrade) {
        // Only the first split is parsed, and only that one is stored as the package's APK; any
        // other split of a session is dropped. The framework installs every split of the session.
        Apk.Info info = splits.isEmpty() ? null : Apk.read(splits.values().iterator().next());
        if (info == null) {
            c.out.print("Failure [INSTALL_PARSE_FAILED_NOT_APK: Failed to parse APK]\n");
            return 1;
        }
        Pkg p = state.packages.get(info.packageName);
        if (p != null && p.versionCode > info.versionCode && !downgrade) {
            c.out.print("Failure [INSTALL_FAILED_VERSION_DOWNGRADE: Downgrade detected: Update version code "
                    + info.versionCode + " is older than current " + p.versionCode + "]\n");
            return 1;
        }
        if (p == null) {
            p = new Pkg();
            p.name = info.packageName;
            p.label = info.label.isEmpty() ? info.packageName : info.label;
            p.uid = nextUid(state);
            p.dataKb = 256;
            p.rssKb = 60000;
            for (int u : state.users) p.user(u).installed = u == user;
            state.packages.put(p.name, p);
        }
        p.versionCode = info.versionCode;
        p.versionName = info.versionName;
        // An update replaces the APK in /data/app; the copy that came with the TV stays in /system.
        if (p.path != null && p.path.startsWith("/data/app/")) state.files.erase(p.path);
        p.path = "/data/app/" + p.name + "-" + Integer.toHexString((int) (System.nanoTime() & 0xffffff));
        UserState u = p.user(user);
        u.installed = true;
        u.stopped = true;
        state.kill(p.name, false);
        try {
            byte[] base = splits.values().iterator().next();
            state.files.put(p.apk(), base);
        } catch (IOException e) {
            c.out.print("Failure [INSTALL_FAILED_INSUFFICIENT_STORAGE]\n");
            return 1;
        }
        state.changed();
        c.out.print("Success\n");
        return 0;
    }

    private static int nextUid(TvState state) {
        int uid = 10100;
        for (Pkg p : state.packages.values()) uid = Math.max(uid, p.uid % 100000 + 1);
        return uid;
    }

    /**
     * install-create reads none of its options here, so --user and -S are ignored and the commit
     * always installs for user 0. The framework installs for the user the session was created
     * with.
     */
    private static int installCreate(Shell.Call c, TvState state) {
        int id = state.nextInstallSession++;
        SESSIONS.put(id, new LinkedHashMap<>());
        state.changed();
        c.out.print("Success: created install session [" + id + "]\n");
        return 0;
    }

    private static int installWrite(Shell.Call c, TvState state, Words w) throws IOException {
        if (w.operands.size() < 3) {
            c.err.print("Error: expected SESSION_ID SPLIT_NAME PATH\n");
            return 255;
        }
        Map<String, byte[]> session = SESSIONS.get(Commands.parseInt(w.operands.get(0), -1));
        if (session == null) {
            c.err.print("Error: invalid session id " + w.operands.get(0) + "\n");
            return 255;
        }
        byte[] data = read(c, state, w.operands.get(2), w.values.get("-S"));
        if (data == null) return 255;
        session.put(w.operands.get(1), data);
        c.out.print("Success: streamed " + data.length + " bytes\n");
        return 0;
    }

    /** An APK from a file on the TV, or from stdin when the path is "-" (adb install streams it). */
    private static byte[] read(Shell.Call c, TvState state, String path, String size) throws IOException {
        if (path.equals("-")) {
            int length = size == null ? -1 : Commands.parseInt(size, -1);
            byte[] data = length < 0 ? c.in.readAllBytes() : c.in.readNBytes(length);
            if (length >= 0 && data.length != length) {
                c.err.print("Error: expected " + length + " bytes on stdin, got " + data.length + "\n");
                return null;
            }
            return data;
        }
        try {
            return state.files.read(FileStore.canonical(path, c.shell.cwd));
        } catch (IOException e) {
            c.err.print("Error: Unable to open file: " + path + "\nConsider using a file under /data/local/tmp/\n");
            return null;
        }
    }

    private static int installCommit(Shell.Call c, TvState state, Words w) {
        Map<String, byte[]> session = w.operands.isEmpty() ? null : SESSIONS.remove(Commands.parseInt(w.operands.get(0), -1));
        if (session == null) {
            c.err.print("Error: invalid session id\n");
            return 255;
        }
        return commit(c, state, session, 0, false);
    }

    private static int installAbandon(Shell.Call c, List<String> rest) {
        if (rest.isEmpty() || SESSIONS.remove(Commands.parseInt(rest.get(0), -1)) == null) {
            c.err.print("Error: invalid session id\n");
            return 255;
        }
        c.out.print("Success\n");
        return 0;
    }

    /** resolve-activity / query-activities with -a ACTION, -c CATEGORY, -n COMPONENT, -p PACKAGE. */
    private static int resolve(Shell.Call c, TvState state, List<String> rest, boolean all) {
        // -d and -t are taken as valued options but play no part in matching, while the framework
        // also matches an intent's data and type.
        Words w = new Words(rest, "-a", "-c", "-n", "-p", "-d", "-t", "-f", "--es", "--ez", "--ei");
        String action = w.values.get("-a");
        List<String> categories = w.values.containsKey("-c") ? List.of(w.values.get("-c").split("\n")) : List.of();
        String pkg = w.values.get("-p"), component = w.values.get("-n");
        for (String operand : w.operands) {
            if (operand.contains("/")) component = operand;
            else if (operand.matches("[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)+")) pkg = operand;
        }
        List<String> found = state.resolve(w.user, action, categories, pkg, component);
        boolean home = "android.intent.action.MAIN".equals(action) && categories.contains("android.intent.category.HOME");
        if (!all && home && pkg == null && found.size() > 1) found = List.of(state.home());
        String detail = "priority=0 preferredOrder=0 match=0x108000 specificIndex=-1 isDefault=";
        if (!all) {
            if (found.isEmpty()) {
                c.out.print("No activity found\n");
                return 0;
            }
            c.out.print(detail + "true\n" + found.get(0) + "\n");
            return 0;
        }
        if (found.isEmpty()) {
            c.out.print("No activities found\n");
            return 0;
        }
        c.out.print(found.size() + " activities found:\n");
        for (int i = 0; i < found.size(); i++) {
            c.out.print("  Activity #" + i + ":\n    " + detail + "false\n    " + found.get(i) + "\n");
        }
        return 0;
    }

    /** dumpsys package [packages | PACKAGE]: the packages' sections. */
    static int dump(Shell.Call c, TvState state, String which) {
        synchronized (state) {
            List<Pkg> chosen = new ArrayList<>();
            if (which == null || which.equals("packages") || which.equals("p")) chosen.addAll(state.packages.values());
            else if (state.packages.containsKey(which)) chosen.add(state.packages.get(which));
            if (chosen.isEmpty()) {
                c.out.print("Dexopt state:\n  Unable to find package: " + which + "\n");
                return 0;
            }
            StringBuilder out = new StringBuilder();
            if (chosen.size() == 1) {
                Pkg p = chosen.get(0);
                out.append("Activity Resolver Table:\n  Non-Data Actions:\n");
                for (TvState.Activity a : p.activities) {
                    for (String act : a.actions) {
                        out.append("      ").append(act).append(":\n        ").append(Integer.toHexString(p.name.hashCode() ^ a.name.hashCode()))
                                .append(' ').append(p.name).append('/').append(a.name).append(" filter\n");
                    }
                }
                out.append('\n');
            }
            out.append("Packages:\n");
            SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            for (Pkg p : chosen) {
                String hash = Integer.toHexString(p.name.hashCode() & 0xfffffff);
                out.append("  Package [").append(p.name).append("] (").append(hash).append("):\n");
                out.append("    userId=").append(p.uid).append('\n');
                if (p.sharedUser != null) out.append("    sharedUser=SharedUserSetting{").append(hash).append(' ').append(p.sharedUser)
                        .append('/').append(p.uid).append("}\n");
                out.append("    pkg=Package{").append(hash).append(' ').append(p.name).append("}\n");
                out.append("    codePath=").append(p.path).append('\n');
                out.append("    resourcePath=").append(p.path).append('\n');
                out.append("    legacyNativeLibraryDir=").append(p.path).append("/lib\n");
                out.append("    primaryCpuAbi=").append(state.prop("ro.product.cpu.abi")).append('\n');
                out.append("    versionCode=").append(p.versionCode).append(" minSdk=24 targetSdk=").append(state.prop("ro.build.version.sdk")).append('\n');
                out.append("    versionName=").append(p.versionName).append('\n');
                out.append("    splits=[base]\n    apkSigningVersion=3\n");
                out.append("    flags=[ ").append(p.system ? "SYSTEM " : "").append("HAS_CODE ALLOW_CLEAR_USER_DATA ALLOW_BACKUP ]\n");
                // These install and update times are fixed offsets of 30 days and 3 days before
                // boot, and minSdk and ceDataInode are made up in the same way. The framework
                // reports the values it keeps for each package.
                out.append("    timeStamp=").append(time.format(new Date(state.bootTimeMillis - 86_400_000L * 30))).append('\n');
                out.append("    lastUpdateTime=").append(time.format(new Date(state.bootTimeMillis - 86_400_000L * 3))).append('\n');
                if (p.installer != null) out.append("    installerPackageName=").append(p.installer).append('\n');
                out.append("    dataDir=/data/user/0/").append(p.name).append('\n');
                for (Map.Entry<Integer, UserState> e : p.users.entrySet()) {
                    UserState u = e.getValue();
                    out.append("    User ").append(e.getKey()).append(": ceDataInode=").append(Math.abs(p.name.hashCode() % 100000))
                            .append(" installed=").append(u.installed).append(" hidden=").append(u.hidden)
                            .append(" suspended=false distractionFlags=0 stopped=").append(u.stopped)
                            .append(" notLaunched=").append(u.stopped).append(" enabled=").append(u.enabled)
                            .append(" instant=false virtual=false\n");
                }
            }
            c.out.print(out);
            return 0;
        }
    }
}
