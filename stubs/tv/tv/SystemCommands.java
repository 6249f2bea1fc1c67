/*
 * TV stand-in (part of the simulated Android TV in stubs/tv, not a device build): the system
 * commands of the TV's shell, answered from and applied to the TV state: getprop, setprop,
 * settings, dumpsys (package, input, input_method, activity, window, meminfo), am (start,
 * force-stop, kill, kill-all, broadcast), monkey, input (keyevent, text, tap, swipe), screencap,
 * uiautomator dump, wm, ip, df, ps, kill, id, whoami, uname, date, uptime, reboot.
 */
package tv;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import tv.TvState.Pkg;
import tv.TvState.Proc;

final class SystemCommands {
    /** Key names that input keyevent takes besides numbers. */
    private static final Map<String, Integer> KEYS = new LinkedHashMap<>();

    static {
        Object[] keys = {"HOME", 3, "BACK", 4, "DPAD_UP", 19, "DPAD_DOWN", 20, "DPAD_LEFT", 21, "DPAD_RIGHT", 22,
                "DPAD_CENTER", 23, "VOLUME_UP", 24, "VOLUME_DOWN", 25, "POWER", 26, "TAB", 61, "SPACE", 62, "ENTER", 66,
                "DEL", 67, "MENU", 82, "SEARCH", 84, "MEDIA_PLAY_PAUSE", 85, "MEDIA_STOP", 86, "MEDIA_NEXT", 87,
                "MEDIA_PREVIOUS", 88, "MEDIA_REWIND", 89, "MEDIA_FAST_FORWARD", 90, "VOLUME_MUTE", 164, "CHANNEL_UP", 166,
                "CHANNEL_DOWN", 167, "TV", 170, "GUIDE", 172, "SETTINGS", 176, "TV_INPUT", 178, "SLEEP", 223,
                "WAKEUP", 224, "ASSIST", 219, "VOICE_ASSIST", 231, "ESCAPE", 111};
        for (int i = 0; i < keys.length; i += 2) KEYS.put((String) keys[i], (Integer) keys[i + 1]);
        for (char ch = 'A'; ch <= 'Z'; ch++) KEYS.put(String.valueOf(ch), 29 + ch - 'A');
        for (char ch = '0'; ch <= '9'; ch++) KEYS.put(String.valueOf(ch), 7 + ch - '0');
    }

    private SystemCommands() {
    }

    static void register(Map<String, Shell.Command> all) {
        all.put("getprop", c -> {
            TvState s = c.shell.tv.state;
            synchronized (s) {
                if (c.arg(1) == null) {
                    for (String k : s.visibleProps()) c.out.print("[" + k + "]: [" + s.prop(k) + "]\n");
                } else {
                    String v = s.prop(c.arg(1));
                    c.out.print((v.isEmpty() && c.arg(2) != null ? c.arg(2) : v) + "\n");
                }
            }
            return 0;
        });
        all.put("setprop", c -> {
            if (c.args.size() != 3) return c.fail(1, "need 2 arguments");
            TvState s = c.shell.tv.state;
            // The shell user may set debug and persist properties, never read-only ones.
            if (c.arg(1).startsWith("ro.") || !(c.arg(1).startsWith("debug.") || c.arg(1).startsWith("persist.") || c.arg(1).startsWith("log."))) {
                c.err.print("Failed to set property '" + c.arg(1) + "' to '" + c.arg(2) + "'.\nSee dmesg for error reason.\n");
                return 1;
            }
            synchronized (s) {
                s.props.put(c.arg(1), c.arg(2));
                s.changed();
            }
            return 0;
        });
        all.put("settings", c -> settings(c, c.args.subList(1, c.args.size())));
        all.put("dumpsys", SystemCommands::dumpsys);
        all.put("am", SystemCommands::am);
        all.put("monkey", SystemCommands::monkey);
        all.put("input", SystemCommands::input);
        all.put("screencap", SystemCommands::screencap);
        all.put("uiautomator", SystemCommands::uiautomator);
        all.put("wm", SystemCommands::wm);
        all.put("ip", SystemCommands::ip);
        all.put("df", SystemCommands::df);
        all.put("ps", SystemCommands::ps);
        // Every pid is refused with Operation not permitted, even processes the shell user owns,
        // which kill on Android would signal; option words are skipped, and the status is 1 once
        // any pid was given.
        all.put("kill", c -> {
            int code = 0;
            for (String a : c.args.subList(1, c.args.size())) {
                if (a.startsWith("-")) continue;
                code = c.fail(1, "pid " + a + ": Operation not permitted");
            }
            return code;
        });
        all.put("id", c -> {
            c.out.print("uid=2000(shell) gid=2000(shell) groups=2000(shell),1004(input),1007(log),1011(adb),1015(sdcard_rw),"
                    + "1028(sdcard_r),1078(ext_data_rw),1079(ext_obb_rw),3001(net_bt_admin),3002(net_bt),3003(inet),"
                    + "3006(net_bw_stats),3009(readproc),3011(uhid),3012(readtracefs) context=u:r:shell:s0\n");
            return 0;
        });
        all.put("whoami", c -> { c.out.print("shell\n"); return 0; });
        all.put("uname", c -> {
            TvState s = c.shell.tv.state;
            String release = s.props.getOrDefault("ro.kernel.version", "5.4.210");
            String machine = s.prop("ro.product.cpu.abi").startsWith("arm64") ? "aarch64" : "armv8l";
            if (c.args.contains("-a")) c.out.print("Linux localhost " + release + " #1 SMP PREEMPT " + machine + " Toybox\n");
            else if (c.args.contains("-r")) c.out.print(release + "\n");
            else if (c.args.contains("-m")) c.out.print(machine + "\n");
            else c.out.print("Linux\n");
            return 0;
        });
        all.put("date", c -> {
            // Only the +%s format is honoured; any other argument prints the default layout in
            // UTC, whereas Android's date takes any +FORMAT and uses the device time zone.
            if ("+%s".equals(c.arg(1))) c.out.print(System.currentTimeMillis() / 1000 + "\n");
            else {
                SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ROOT);
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                c.out.print(f.format(new Date()) + "\n");
            }
            return 0;
        });
        all.put("uptime", c -> {
            long up = (System.currentTimeMillis() - c.shell.tv.state.bootTimeMillis) / 1000;
            SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss", Locale.ROOT);
            // The load averages are fixed numbers, where uptime on Android reads them from the
            // kernel.
            c.out.print(String.format(" %s up %d days, %2d:%02d,  0 users,  load average: 0.52, 0.41, 0.38%n",
                    f.format(new Date()), up / 86400, up / 3600 % 24, up / 60 % 60).replace("\r", ""));
            return 0;
        });
        all.put("reboot", c -> {
            // The exit status reaches the client first; a second later the TV goes down and every
            // connection drops.
            Thread later = new Thread(() -> {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                }
                c.shell.tv.reboot();
            }, "tv-reboot");
            later.setDaemon(true);
            later.start();
            return 0;
        });
    }

    /** settings [--user N] get|put|delete|list NAMESPACE [KEY [VALUE]]. */
    static int settings(Shell.Call c, List<String> words) {
        List<String> w = new ArrayList<>(words);
        if (w.size() >= 2 && w.get(0).equals("--user")) w = w.subList(2, w.size());
        if (w.size() < 2) {
            c.err.print("usage:  settings [--user <USER_ID> | current] get namespace key\n");
            return 1;
        }
        String verb = w.get(0), ns = w.get(1);
        if (!List.of("global", "secure", "system").contains(ns)) {
            c.err.print("Invalid namespace '" + ns + "'\n");
            return 255;
        }
        TvState s = c.shell.tv.state;
        synchronized (s) {
            Map<String, String> values = s.settings.computeIfAbsent(ns, k -> new TreeMap<>());
            switch (verb) {
                case "get":
                    c.out.print((w.size() > 2 ? values.getOrDefault(w.get(2), "null") : "null") + "\n");
                    return 0;
                case "put":
                    if (w.size() < 4) return c.fail(255, "put needs a key and a value");
                    values.put(w.get(2), w.get(3));
                    s.changed();
                    return 0;
                case "delete":
                    c.out.print("Deleted " + (w.size() > 2 && values.remove(w.get(2)) != null ? 1 : 0) + " rows\n");
                    s.changed();
                    return 0;
                case "list":
                    values.forEach((k, v) -> c.out.print(k + "=" + v + "\n"));
                    return 0;
                default:
                    c.err.print("Invalid command: " + verb + "\n");
                    return 255;
            }
        }
    }

    private static int dumpsys(Shell.Call c) {
        TvState s = c.shell.tv.state;
        String service = c.arg(1);
        // With no service named, only this list of service names is printed, whereas Android's
        // dumpsys with no arguments dumps every running service.
        if (service == null) {
            c.out.print("Currently running services:\n  activity\n  input\n  input_method\n  meminfo\n  package\n  window\n");
            return 0;
        }
        if (service.equals("package")) return PackageCommands.dump(c, s, c.arg(2));
        StringBuilder out = new StringBuilder();
        synchronized (s) {
            switch (service) {
                case "input":
                    out.append("INPUT MANAGER (dumpsys input)\n\nInput Manager State:\n  Interactive: ").append(s.screenOn)
                            .append("\n\nEvent Hub State:\n  BuiltInKeyboardId: -2\n  Devices:\n    -1: Virtual\n")
                            .append("    3: ").append(s.prop("ro.product.model")).append(" Remote\n");
                    s.hidDevices.forEach((id, name) -> out.append("    ").append(id).append(": ").append(name).append('\n'));
                    out.append("\nInput Reader State (Nums of device: ").append(2 + s.hidDevices.size()).append("):\n")
                            .append("  Device -1: Virtual\n  Device 3: ").append(s.prop("ro.product.model")).append(" Remote\n");
                    s.hidDevices.forEach((id, name) -> out.append("  Device ").append(id).append(": ").append(name)
                            .append("\n    Generation: ").append(id * 2).append("\n    IsExternal: true\n"));
                    break;
                case "input_method": {
                    String ime = s.settings.getOrDefault("secure", Map.of()).getOrDefault("default_input_method", "");
                    out.append("Current Input Method Manager state:\n  Input Methods:\n    ").append(ime).append('\n')
                            .append("  mCurMethodId=").append(ime).append("\n  mCurId=").append(ime)
                            .append(" mHaveConnection=true mBoundToMethod=true\n");
                    break;
                }
                case "activity":
                    activity(s, c.arg(2), out);
                    break;
                case "window":
                    out.append("WINDOW MANAGER WINDOWS (dumpsys window windows)\n  mCurrentFocus=Window{1a2b3c u0 ")
                            .append(s.foreground).append("}\n  mFocusedApp=ActivityRecord{4d5e6f u0 ").append(s.foreground)
                            .append(" t12}\n");
                    break;
                case "meminfo": {
                    long total = ((Number) s.memory.getOrDefault("totalKb", 2000000L)).longValue();
                    out.append("Total PSS by process:\n");
                    // Each process's rssKb is printed as its PSS here, where Android's meminfo
                    // measures PSS separately from RSS.
                    for (Proc p : s.processes) out.append(String.format("%,12dK: %s (pid %d)%n", p.rssKb, p.name, p.pid));
                    out.append(String.format("%nTotal RAM: %,dK%n Free RAM: %,dK%n Used RAM: %,dK%n", total,
                            Math.max(0, total - s.usedMemoryKb()), s.usedMemoryKb()));
                    break;
                }
                default:
                    out.append("Can't find service: ").append(service).append('\n');
            }
        }
        c.out.print(out.toString().replace("\r", ""));
        return 0;
    }

    private static void activity(TvState s, String what, StringBuilder out) {
        String record = "ActivityRecord{" + Integer.toHexString(s.foreground.hashCode() & 0xfffffff) + " u0 " + s.foreground + " t12}";
        if (what == null || what.equals("activities") || what.equals("a")) {
            out.append("ACTIVITY MANAGER ACTIVITIES (dumpsys activity activities)\nDisplay #0 (activities from top to bottom):\n")
                    .append("  * Task{c0ffee #12 type=standard A=").append(s.foreground.split("/")[0]).append("}\n")
                    .append("    topResumedActivity=").append(record).append('\n')
                    .append("  ResumedActivity: ").append(record).append("\n  mResumedActivity: ").append(record).append('\n');
        }
        if (what == null || what.equals("services") || what.equals("s")) {
            out.append("ACTIVITY MANAGER SERVICES (dumpsys activity services)\n  User 0 active services:\n");
            for (Proc p : s.processes) {
                Pkg pkg = p.pkg == null ? null : s.packages.get(p.pkg);
                if (pkg == null) continue;
                for (String svc : pkg.services) {
                    out.append("  * ServiceRecord{").append(Integer.toHexString((pkg.name + svc).hashCode() & 0xfffffff))
                            .append(" u0 ").append(pkg.name).append('/').append(svc).append("}\n")
                            .append("    intent={cmp=").append(pkg.name).append('/').append(svc).append("}\n")
                            .append("    packageName=").append(pkg.name).append("\n    processName=").append(p.name)
                            .append("\n    app=ProcessRecord{").append(Integer.toHexString(p.pid)).append(' ').append(p.pid)
                            .append(':').append(p.name).append('/').append(p.user).append("}\n");
                }
            }
        }
        if (what != null && (what.equals("processes") || what.equals("p"))) {
            out.append("ACTIVITY MANAGER RUNNING PROCESSES (dumpsys activity processes)\n");
            for (Proc p : s.processes) {
                out.append("  *APP* ProcessRecord{").append(Integer.toHexString(p.pid)).append(' ').append(p.pid).append(':')
                        .append(p.name).append('/').append(p.user).append("}\n");
            }
        }
    }

    /** The words of an am or monkey intent: --user, -a, -c, -n, -d, extras; the rest. */
    private static final class Intent {
        int user;
        String action;
        final List<String> categories = new ArrayList<>();
        String component;
        String data;
        final Map<String, String> extras = new LinkedHashMap<>();
        final List<String> flags = new ArrayList<>();
        final List<String> rest = new ArrayList<>();

        Intent(List<String> words) {
            for (int i = 0; i < words.size(); i++) {
                String w = words.get(i);
                String next = i + 1 < words.size() ? words.get(i + 1) : "";
                switch (w) {
                    case "--user": user = Commands.parseInt(next.equals("current") ? "0" : next, 0); i++; break;
                    case "-a": action = next; i++; break;
                    case "-c": categories.add(next); i++; break;
                    case "-n": component = next; i++; break;
                    case "-d": data = next; i++; break;
                    case "-f": case "-t": i++; break;
                    case "--es": case "--ez": case "--ei": case "--el": case "--ef": case "--eu":
                        extras.put(next, i + 2 < words.size() ? words.get(i + 2) : "");
                        i += 2;
                        break;
                    default:
                        if (w.startsWith("-")) flags.add(w);
                        else rest.add(w);
                }
            }
            if (component == null && !rest.isEmpty() && rest.get(0).contains("/")) component = rest.get(0);
        }

        @Override
        public String toString() {
            StringBuilder b = new StringBuilder("Intent { ");
            if (action != null) b.append("act=").append(action).append(' ');
            if (!categories.isEmpty()) b.append("cat=[").append(String.join(",", categories)).append("] ");
            if (data != null) b.append("dat=").append(data).append(' ');
            if (component != null) b.append("cmp=").append(component).append(' ');
            if (!extras.isEmpty()) b.append("(has extras) ");
            return b.append('}').toString();
        }
    }

    private static int am(Shell.Call c) {
        String verb = c.arg(1) == null ? "" : c.arg(1);
        TvState s = c.shell.tv.state;
        Intent intent = new Intent(c.args.subList(Math.min(2, c.args.size()), c.args.size()));
        synchronized (s) {
            switch (verb) {
                case "start": case "start-activity":
                    return start(c, s, intent, intent.flags.contains("-W"));
                case "force-stop": {
                    if (intent.rest.isEmpty()) return c.fail(255, "Error: no package specified");
                    Pkg p = s.packages.get(intent.rest.get(0));
                    if (p != null) {
                        s.kill(p.name, false);
                        p.user(intent.user).stopped = true;
                        s.changed();
                    }
                    return 0;
                }
                case "kill": {
                    if (intent.rest.isEmpty()) return c.fail(255, "Error: no package specified");
                    // Only processes that are safe to kill go: not the one on screen, not persistent ones.
                    String pkg = intent.rest.get(0);
                    if (!s.foreground.startsWith(pkg + "/")) s.processes.removeIf(p -> pkg.equals(p.pkg) && !p.persistent);
                    s.changed();
                    return 0;
                }
                case "kill-all":
                    s.processes.removeIf(p -> p.pkg != null && !p.persistent && !s.foreground.startsWith(p.pkg + "/"));
                    s.changed();
                    return 0;
                // broadcast only echoes the intent and reports result=0 without running any
                // receiver, unlike am broadcast on Android, which delivers it.
                case "broadcast":
                    c.out.print("Broadcasting: " + intent + "\nBroadcast completed: result=0\n");
                    return 0;
                case "get-current-user":
                    c.out.print("0\n");
                    return 0;
                default:
                    c.err.print("Error: Unknown command: " + verb + "\n");
                    return 255;
            }
        }
    }

    /** Brings the intent's activity to the screen, starting its process. */
    private static int start(Shell.Call c, TvState s, Intent intent, boolean wait) {
        c.out.print("Starting: " + intent + "\n");
        List<String> found = intent.component != null
                ? s.resolve(intent.user, null, List.of(), null, intent.component)
                : s.resolve(intent.user, intent.action, intent.categories, null, null);
        if (found.isEmpty()) {
            if (intent.component != null) {
                c.err.print("Error type 3\nError: Activity class {" + TvState.className(intent.component) + "} does not exist.\n");
            } else {
                c.err.print("Error: Activity not started, unable to resolve " + intent + "\n");
            }
            return 1;
        }
        String component = found.get(0);
        if (!s.screenOn) s.screenOn = true;
        show(s, component, intent.user);
        s.searchQuery = intent.extras.getOrDefault("query", intent.extras.getOrDefault("user_query", ""));
        s.changed();
        // The -W timings and LaunchState COLD are fixed values, not measured as am start -W does
        // on Android.
        if (wait) c.out.print("Status: ok\nLaunchState: COLD\nActivity: " + component + "\nTotalTime: 612\nWaitTime: 618\nComplete\n");
        return 0;
    }

    static void show(TvState s, String component, int user) {
        Pkg p = s.packages.get(component.split("/")[0]);
        s.foreground = component;
        if (p != null) {
            s.ensureProcess(p, user);
            p.user(user).stopped = false;
        }
    }

    private static int monkey(Shell.Call c) {
        String pkg = null;
        List<String> categories = new ArrayList<>();
        for (int i = 1; i < c.args.size(); i++) {
            if (c.arg(i).equals("-p") && i + 1 < c.args.size()) pkg = c.arg(++i);
            else if (c.arg(i).equals("-c") && i + 1 < c.args.size()) categories.add(c.arg(++i));
        }
        TvState s = c.shell.tv.state;
        synchronized (s) {
            List<String> found = new ArrayList<>();
            for (String cat : categories.isEmpty() ? List.of("android.intent.category.LEANBACK_LAUNCHER", "android.intent.category.LAUNCHER") : categories) {
                found.addAll(s.resolve(0, "android.intent.action.MAIN", List.of(cat), pkg, null));
            }
            if (found.isEmpty()) {
                c.out.print("** No activities found to run, monkey aborted.\n");
                return 252;
            }
            show(s, found.get(0), 0);
            s.searchQuery = "";
            s.changed();
        }
        // Event counts and other monkey options are ignored and one event is always reported: the
        // first resolved launcher activity is brought to the screen, rather than a stream of
        // random events being injected as by monkey on Android.
        c.out.print("  bash arg: -p\n  bash arg: " + pkg + "\nEvents injected: 1\n## Network stats: elapsed time=18ms\n");
        return 0;
    }

    private static int input(Shell.Call c) {
        List<String> a = new ArrayList<>(c.args.subList(1, c.args.size()));
        if (!a.isEmpty() && List.of("keyboard", "dpad", "touchscreen", "mouse", "gamepad", "touchpad", "stylus", "trackball", "joystick")
                .contains(a.get(0))) a.remove(0);
        if (a.isEmpty()) return c.fail(1, "Usage: input [<source>] <command> [<arg>...]");
        TvState s = c.shell.tv.state;
        synchronized (s) {
            switch (a.get(0)) {
                case "keyevent": case "press": {
                    List<String> keys = a.subList(1, a.size());
                    for (String k : keys) {
                        if (k.startsWith("--")) continue;
                        Integer code = k.matches("\\d+") ? Integer.valueOf(k) : KEYS.get(k.replaceFirst("^KEYCODE_", ""));
                        if (code == null) {
                            c.err.print("Error: Invalid arguments for command: keyevent\n");
                            return 1;
                        }
                        key(s, code);
                    }
                    break;
                }
                case "text": {
                    if (a.size() < 2) {
                        c.err.print("Error: Invalid arguments for command: text\n");
                        return 1;
                    }
                    // input text turns %s into a space, as on Android.
                    String text = String.join(" ", a.subList(1, a.size())).replace("%s", " ");
                    s.focusedText += text;
                    s.logInput("text " + text);
                    break;
                }
                // These commands are only logged and change nothing else in the TV state, whereas
                // Android injects the touch or motion events.
                case "tap": case "swipe": case "draganddrop": case "roll": case "motionevent": case "keycombination":
                    s.logInput(String.join(" ", a));
                    break;
                default:
                    c.err.print("Error: Unknown command: " + a.get(0) + "\n");
                    return 1;
            }
            s.changed();
        }
        return 0;
    }

    /** What a key does on the TV: HOME and BACK leave the app, POWER toggles the screen, typing keys edit the field. */
    private static void key(TvState s, int code) {
        s.logInput("keyevent " + code);
        switch (code) {
            case 3: case 4:
                // BACK goes straight to the home activity unless it is already in front, rather
                // than back one step in the app's activity stack as on Android.
                if (code == 3 || !s.foreground.equals(s.home())) {
                    String home = s.home();
                    if (!home.isEmpty()) show(s, home, 0);
                    s.searchQuery = "";
                }
                break;
            case 26: s.screenOn = !s.screenOn; break;
            case 223: s.screenOn = false; break;
            case 224: s.screenOn = true; break;
            case 62: s.focusedText += " "; break;
            case 67: if (!s.focusedText.isEmpty()) s.focusedText = s.focusedText.substring(0, s.focusedText.length() - 1); break;
            default:
                if (code >= 29 && code <= 54) s.focusedText += (char) ('a' + code - 29);
                else if (code >= 7 && code <= 16) s.focusedText += (char) ('0' + code - 7);
        }
    }

    private static int screencap(Shell.Call c) throws IOException {
        boolean png = false;
        String file = null;
        for (int i = 1; i < c.args.size(); i++) {
            String a = c.arg(i);
            if (a.equals("-p")) png = true;
            else if (a.equals("-d") || a.equals("-a")) i++;
            else if (!a.startsWith("-")) file = a;
        }
        TvState s = c.shell.tv.state;
        byte[] image;
        synchronized (s) {
            image = png || file != null && file.endsWith(".png") ? Screen.png(s) : Screen.raw(s);
        }
        if (file == null) {
            c.out.flush();
            c.rawOut.write(image);
            return 0;
        }
        synchronized (s) {
            String error = s.files.write(FileStore.canonical(file, c.shell.cwd), image, false);
            if (error != null) {
                c.err.print("Error opening file: " + file + " (" + error + ")\n");
                return 1;
            }
            s.changed();
        }
        return 0;
    }

    private static int uiautomator(Shell.Call c) {
        if (!"dump".equals(c.arg(1))) {
            c.err.print("Usage: uiautomator <subcommand> [options]\n\nAvailable subcommands:\n\nhelp: displays help message\n\n"
                    + "dump: creates an XML dump of current UI hierarchy\n");
            return 1;
        }
        String file = "/sdcard/window_dump.xml";
        for (String a : c.args.subList(2, c.args.size())) if (!a.startsWith("-")) file = a;
        TvState s = c.shell.tv.state;
        synchronized (s) {
            if (!s.screenOn) {
                c.err.print("ERROR: null root node returned by UiTestAutomationBridge.\n");
                return 1;
            }
            String error = s.files.write(FileStore.canonical(file, c.shell.cwd), Screen.hierarchy(s).getBytes(java.nio.charset.StandardCharsets.UTF_8), false);
            if (error != null) {
                c.err.print("ERROR: could not write " + file + ": " + error + "\n");
                return 1;
            }
            s.changed();
        }
        c.out.print("UI hierchary dumped to: " + file + "\n");
        return 0;
    }

    private static int wm(Shell.Call c) {
        TvState s = c.shell.tv.state;
        synchronized (s) {
            String verb = c.arg(1) == null ? "" : c.arg(1);
            if (verb.equals("size")) {
                String value = c.arg(2);
                if (value != null && value.equals("reset")) s.display.remove("override");
                else if (value != null && value.matches("\\d+x\\d+")) s.display.put("override", value);
                else if (value == null) {
                    c.out.print("Physical size: " + s.display.get("width") + "x" + s.display.get("height") + "\n");
                    if (s.display.containsKey("override")) c.out.print("Override size: " + s.display.get("override") + "\n");
                    return 0;
                } else {
                    c.err.print("Error: bad size " + value + "\n");
                    return 255;
                }
                s.changed();
                return 0;
            }
            // Any value after density is ignored and nothing is set, unlike wm density N on
            // Android, which sets an override density.
            if (verb.equals("density")) {
                c.out.print("Physical density: " + s.display.getOrDefault("density", 320) + "\n");
                return 0;
            }
            c.err.print("Error: unknown command '" + verb + "'\n");
            return 255;
        }
    }

    private static int ip(Shell.Call c) {
        List<String> a = new ArrayList<>(c.args.subList(1, c.args.size()));
        boolean oneline = a.remove("-o");
        a.remove("-4");
        String object = a.isEmpty() ? "" : a.get(0);
        TvState s = c.shell.tv.state;
        Map<String, Object> net = s.network;
        String iface = String.valueOf(net.getOrDefault("iface", "eth0")), address = String.valueOf(net.getOrDefault("address", ""));
        String gateway = String.valueOf(net.getOrDefault("gateway", ""));
        if (object.startsWith("a")) {
            boolean global = a.contains("global");
            String sep = oneline ? "\\" : "\n";
            if (!global) c.out.print("1: lo    inet 127.0.0.1/8 scope host lo" + sep + "       valid_lft forever preferred_lft forever\n");
            if (!address.isEmpty()) {
                c.out.print("2: " + iface + "    inet " + address + " brd " + broadcast(address) + " scope global " + iface + sep
                        + "       valid_lft forever preferred_lft forever\n");
            }
            return 0;
        }
        if (object.startsWith("r")) {
            if (!gateway.isEmpty()) c.out.print("default via " + gateway + " dev " + iface + " proto dhcp\n");
            if (!a.contains("default") && !address.isEmpty()) {
                c.out.print(address.replaceAll("\\.\\d+/", ".0/") + " dev " + iface + " proto kernel scope link src "
                        + address.split("/")[0] + "\n");
            }
            return 0;
        }
        if (object.startsWith("l")) {
            c.out.print("1: lo: <LOOPBACK,UP,LOWER_UP> mtu 65536\n2: " + iface + ": <BROADCAST,MULTICAST,UP,LOWER_UP> mtu 1500\n"
                    + "    link/ether " + net.getOrDefault("mac", "00:00:00:00:00:00") + "\n");
            return 0;
        }
        c.err.print("Object \"" + object + "\" is unknown, try \"ip help\".\n");
        return 1;
    }

    /**
     * Only a /24 prefix yields a .255 broadcast address, and any other prefix or none gives back
     * the bare address, whereas on Android the broadcast address follows from any prefix length.
     */
    private static String broadcast(String cidr) {
        String[] parts = cidr.split("/");
        String[] octets = parts[0].split("\\.");
        return parts.length > 1 && parts[1].equals("24") && octets.length == 4 ? octets[0] + "." + octets[1] + "." + octets[2] + ".255" : parts[0];
    }

    private static int df(Shell.Call c) {
        TvState s = c.shell.tv.state;
        boolean human = c.args.contains("-h");
        List<String> paths = new ArrayList<>();
        for (String a : c.args.subList(1, c.args.size())) if (!a.startsWith("-")) paths.add(a);
        long[] data;
        synchronized (s) {
            data = s.dataUsage();
        }
        long systemTotal = ((Number) s.storage.getOrDefault("systemTotalKb", 1800000L)).longValue();
        Map<String, long[]> mounts = new LinkedHashMap<>();
        // The root mount always shows 4000 KB available instead of figures read from the file
        // system as df on Android does.
        mounts.put("/", new long[] {systemTotal, systemTotal - 4000});
        mounts.put("/data", data);
        mounts.put("/storage/emulated", data);
        c.out.print(human ? "Filesystem      Size  Used Avail Use% Mounted on\n" : "Filesystem      1K-blocks    Used Available Use% Mounted on\n");
        int code = 0;
        List<String> wanted = paths.isEmpty() ? new ArrayList<>(mounts.keySet()) : paths;
        for (String p : wanted) {
            String canonical = FileStore.canonical(p, c.shell.cwd);
            if (!paths.isEmpty() && !s.files.exists(canonical)) { code = c.fail(1, p + ": No such file or directory"); continue; }
            String mount = canonical.startsWith("/data") ? "/data" : canonical.startsWith("/storage") ? "/storage/emulated" : "/";
            long[] m = mounts.get(mount);
            String device = mount.equals("/") ? "/dev/block/dm-0" : mount.equals("/data") ? "/dev/block/dm-40" : "/dev/fuse";
            long pct = m[0] == 0 ? 0 : (m[1] * 100 + m[0] - 1) / m[0];
            if (human) c.out.print(String.format("%-15s %5s %5s %5s %3d%% %s%n", device, size(m[0]), size(m[1]), size(m[0] - m[1]), pct, mount));
            else c.out.print(String.format("%-15s %10d %7d %9d %3d%% %s%n", device, m[0], m[1], m[0] - m[1], pct, mount));
        }
        return code;
    }

    private static String size(long kb) {
        return kb >= 1048576 ? String.format(Locale.ROOT, "%.1fG", kb / 1048576.0) : kb >= 1024 ? (kb / 1024) + "M" : kb + "K";
    }

    /** toybox ps: -A for all processes, -o FIELD,… for columns, -p PID; else the shell's own. */
    private static int ps(Shell.Call c) {
        boolean all = false;
        List<String> fields = new ArrayList<>(List.of("USER", "PID", "PPID", "VSZ", "RSS", "WCHAN", "ADDR", "S", "NAME"));
        List<String> pids = new ArrayList<>();
        for (int i = 1; i < c.args.size(); i++) {
            String a = c.arg(i);
            if (a.equals("-A") || a.equals("-e")) all = true;
            else if (a.equals("-o") && i + 1 < c.args.size()) {
                fields = new ArrayList<>(List.of(c.arg(++i).toUpperCase(Locale.ROOT).split("[, ]+")));
            } else if (a.equals("-p") && i + 1 < c.args.size()) {
                pids.addAll(List.of(c.arg(++i).split(",")));
                all = true;
            }
        }
        TvState s = c.shell.tv.state;
        List<Proc> rows = new ArrayList<>();
        synchronized (s) {
            if (all) rows.addAll(s.processes);
            // The shell and ps themselves, as in any ps listing.
            for (String name : List.of("sh", "ps")) {
                Proc p = new Proc();
                p.pid = name.equals("sh") ? 4242 : 4243;
                p.ppid = name.equals("sh") ? 1 : 4242;
                p.user = "shell";
                p.name = name;
                p.rssKb = name.equals("sh") ? 2300 : 3100;
                rows.add(p);
            }
        }
        if (!pids.isEmpty()) rows.removeIf(p -> !pids.contains(String.valueOf(p.pid)));
        StringBuilder out = new StringBuilder();
        for (String f : fields) {
            if (!List.of("USER", "UID", "PID", "PPID", "VSZ", "RSS", "WCHAN", "ADDR", "S", "NAME", "CMD", "CMDLINE", "ARGS", "COMM",
                    "COMMAND", "%CPU", "TIME").contains(f)) return c.fail(1, "bad -o " + f);
            boolean right = List.of("PID", "PPID", "VSZ", "RSS", "UID", "TIME", "%CPU").contains(f);
            out.append(String.format(right ? "%8s " : f.equals("USER") ? "%-10s " : f.equals("WCHAN") ? "%-22s " : "%s ", f));
        }
        out.setLength(out.length() - 1);
        out.append('\n');
        for (Proc p : rows) {
            StringBuilder line = new StringBuilder();
            for (String f : fields) {
                String v;
                switch (f) {
                    case "USER": v = p.user; break;
                    case "UID": v = String.valueOf(uidOf(s, p)); break;
                    case "PID": v = String.valueOf(p.pid); break;
                    case "PPID": v = String.valueOf(p.ppid); break;
                    // VSZ is taken as eight times RSS, and WCHAN, ADDR, state, %CPU and TIME are
                    // the same for every row, where toybox ps reads each from /proc.
                    case "VSZ": v = String.valueOf(p.rssKb * 8); break;
                    case "RSS": v = String.valueOf(p.rssKb); break;
                    case "WCHAN": v = "do_epoll_wait"; break;
                    case "ADDR": v = "0"; break;
                    case "S": v = "S"; break;
                    case "%CPU": v = "0.0"; break;
                    case "TIME": v = "00:00:01"; break;
                    default: v = p.name;
                }
                boolean right = List.of("PID", "PPID", "VSZ", "RSS", "UID", "TIME", "%CPU").contains(f);
                line.append(String.format(right ? "%8s " : f.equals("USER") ? "%-10s " : f.equals("WCHAN") ? "%-22s " : "%s ", v));
            }
            line.setLength(line.length() - 1);
            out.append(line).append('\n');
        }
        c.out.print(out);
        return 0;
    }

    private static int uidOf(TvState s, Proc p) {
        Pkg pkg = p.pkg == null ? null : s.packages.get(p.pkg);
        if (pkg != null) return pkg.uid;
        switch (p.user) {
            case "system": return 1000;
            case "shell": return 2000;
            case "radio": return 1001;
            default: return 0;
        }
    }
}
