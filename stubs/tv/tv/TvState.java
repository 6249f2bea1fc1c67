/*
 * TV stand-in (part of the simulated Android TV in stubs/tv, not a device build): everything the
 * simulated TV knows. It starts from the seed (stubs/tv/seed.json) or, when the state dir already
 * has one, from <state dir>/state.json, and every change that a command makes is written back
 * there, so that a second run sees the same TV. Commands read and change it under its lock.
 */
package tv;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class TvState {
    /** One user's view of a package, as dumpsys prints it on its "User N:" line. */
    public static final class UserState {
        public boolean installed = true;
        /** 0 default, 1 enabled, 2 disabled, 3 disabled-user, 4 disabled-until-used. */
        public int enabled;
        public boolean stopped;
        public boolean hidden;
    }

    /** An activity and the intent actions and categories it answers. */
    public static final class Activity {
        public String name;
        public List<String> actions = new ArrayList<>();
        public List<String> categories = new ArrayList<>();
    }

    public static final class Pkg {
        public String name;
        public String label;
        public String versionName;
        public long versionCode;
        /** The directory of the APK (codePath). */
        public String path;
        public boolean system;
        /** A protected package refuses disable and uninstall, as the framework's own do. */
        public boolean protectedPkg;
        public int uid;
        public String sharedUser;
        public String installer;
        public long dataKb;
        public long cacheKb;
        /** Memory of its process while it runs. */
        public long rssKb;
        public List<Activity> activities = new ArrayList<>();
        public List<String> services = new ArrayList<>();
        public Map<Integer, UserState> users = new TreeMap<>();

        public String apk() {
            if (path.endsWith(".apk")) return path;
            return path + "/" + (path.startsWith("/data/app/") ? "base.apk" : path.substring(path.lastIndexOf('/') + 1) + ".apk");
        }

        public UserState user(int user) {
            return users.computeIfAbsent(user, u -> new UserState());
        }

        public boolean usable(int user) {
            UserState u = users.get(user);
            return u != null && u.installed && u.enabled <= 1;
        }
    }

    public static final class Proc {
        public int pid;
        public int ppid;
        public String user;
        public String name;
        public long rssKb;
        /** The package whose process this is; null for native and system processes. */
        public String pkg;
        public boolean persistent;
    }

    public final File dir;
    public final FileStore files;
    public final Map<String, String> props = new TreeMap<>();
    public final List<String> features = new ArrayList<>();
    public final List<String> adbFeatures = new ArrayList<>();
    public final List<Integer> users = new ArrayList<>();
    /** Settings by namespace (global, secure, system) and key. */
    public final Map<String, Map<String, String>> settings = new TreeMap<>();
    public final Map<String, Pkg> packages = new TreeMap<>();
    public final List<Proc> processes = new ArrayList<>();
    public Map<String, Object> display = new LinkedHashMap<>();
    public Map<String, Object> network = new LinkedHashMap<>();
    public Map<String, Object> cpu = new LinkedHashMap<>();
    public Map<String, Object> memory = new LinkedHashMap<>();
    public Map<String, Object> storage = new LinkedHashMap<>();
    /** The resumed activity, "package/class". */
    public String foreground = "";
    public String preferredHome = "";
    public boolean screenOn = true;
    /** Text in the focused field: what input text and the input helper typed. */
    public String focusedText = "";
    /** The query of the last search intent, shown by the search app. */
    public String searchQuery = "";
    public final List<String> inputLog = new ArrayList<>();
    /** Virtual input devices that hid registered, by device id: their name. */
    public final Map<Integer, String> hidDevices = new TreeMap<>();
    /** The last HID reports, newest last: {"device": name, "report": [...]}. */
    public final List<Object> hidReports = new ArrayList<>();
    public long bootTimeMillis = System.currentTimeMillis();
    public int nextPid = 4000;
    public int nextInputDevice = 10;
    public int nextInstallSession = 100;
    /** --no-tv-features: this run hides the TV features and characteristic, without storing that. */
    public boolean hideTvFeatures;
    /** --serial: this run's serial number, when given. */
    public String serialOverride;
    /** --without: commands that this TV's firmware leaves out (e.g. hid), for this run. */
    public final java.util.Set<String> missingCommands = new java.util.TreeSet<>();

    public TvState(File dir) {
        this.dir = dir;
        this.files = new FileStore(new File(dir, "fs"), this);
    }

    /** Loads the state dir's state.json if there is one, else the seed, whose files it lays down. */
    public void load(File seed) throws IOException {
        File saved = new File(dir, "state.json");
        boolean fresh = !saved.exists();
        File from = fresh ? seed : saved;
        Map<String, Object> root = map(Json.parse(Files.readString(from.toPath(), StandardCharsets.UTF_8)));
        map(root.get("props")).forEach((k, v) -> props.put(k, String.valueOf(v)));
        list(root.get("features")).forEach(f -> features.add((String) f));
        list(root.get("adbFeatures")).forEach(f -> adbFeatures.add((String) f));
        list(root.getOrDefault("users", List.of(0L))).forEach(u -> users.add(((Number) u).intValue()));
        map(root.get("settings")).forEach((ns, values) -> {
            Map<String, String> m = new TreeMap<>();
            map(values).forEach((k, v) -> m.put(k, String.valueOf(v)));
            settings.put(ns, m);
        });
        display = map(root.get("display"));
        network = map(root.get("network"));
        cpu = map(root.get("cpu"));
        memory = map(root.get("memory"));
        storage = map(root.get("storage"));
        for (Object o : list(root.get("packages"))) {
            Pkg p = pkgFrom(map(o));
            packages.put(p.name, p);
        }
        for (Object o : list(root.get("processes"))) processes.add(procFrom(map(o)));
        foreground = str(root.get("foreground"), "");
        preferredHome = str(root.get("preferredHome"), "");
        screenOn = !Boolean.FALSE.equals(root.get("screenOn"));
        focusedText = str(root.get("focusedText"), "");
        searchQuery = str(root.get("searchQuery"), "");
        list(root.get("inputLog")).forEach(s -> inputLog.add((String) s));
        list(root.get("hidReports")).forEach(hidReports::add);
        Map<String, Object> counters = map(root.get("counters"));
        nextPid = num(counters.get("nextPid"), nextPid);
        nextInputDevice = num(counters.get("nextInputDevice"), nextInputDevice);
        nextInstallSession = num(counters.get("nextInstallSession"), nextInstallSession);
        Object modes = root.get("fileModes");
        map(modes).forEach((k, v) -> files.modes.put(k, ((Number) v).intValue()));
        if (root.get("bootTimeMillis") instanceof Number) bootTimeMillis = ((Number) root.get("bootTimeMillis")).longValue();
        if (fresh) {
            // The seed's files: "path/" is a directory, other values are the file's text.
            map(root.get("files")).forEach((path, content) -> {
                try {
                    if (path.endsWith("/")) files.makeDirs(FileStore.canonical(path, "/"));
                    else files.put(FileStore.canonical(path, "/"), String.valueOf(content).getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            });
            for (Pkg p : packages.values()) files.put(p.apk(), Apk.build(p.name, p.versionCode, p.versionName, p.label));
            complete();
            if (foreground.isEmpty()) foreground = home();
            save();
        }
    }

    private static Pkg pkgFrom(Map<String, Object> m) {
        Pkg p = new Pkg();
        p.name = (String) m.get("name");
        p.label = str(m.get("label"), p.name);
        p.versionName = str(m.get("versionName"), "1.0");
        p.versionCode = ((Number) m.getOrDefault("versionCode", 1L)).longValue();
        p.system = Boolean.TRUE.equals(m.get("system"));
        p.protectedPkg = Boolean.TRUE.equals(m.get("protected"));
        p.path = str(m.get("path"), p.system ? "/system/app/" + p.name : "/data/app/" + p.name + "-1");
        p.uid = num(m.get("uid"), 10000);
        p.sharedUser = (String) m.get("sharedUser");
        p.installer = (String) m.get("installer");
        p.dataKb = num(m.get("dataKb"), 1024);
        p.cacheKb = num(m.get("cacheKb"), 0);
        p.rssKb = num(m.get("rssKb"), 60000);
        for (Object o : list(m.get("activities"))) {
            Map<String, Object> a = map(o);
            Activity act = new Activity();
            act.name = (String) a.get("name");
            list(a.get("actions")).forEach(x -> act.actions.add((String) x));
            list(a.get("categories")).forEach(x -> act.categories.add((String) x));
            p.activities.add(act);
        }
        list(m.get("services")).forEach(s -> p.services.add((String) s));
        map(m.get("users")).forEach((u, v) -> {
            Map<String, Object> s = map(v);
            UserState us = new UserState();
            us.installed = !Boolean.FALSE.equals(s.get("installed"));
            us.enabled = num(s.get("enabled"), 0);
            us.stopped = Boolean.TRUE.equals(s.get("stopped"));
            us.hidden = Boolean.TRUE.equals(s.get("hidden"));
            p.users.put(Integer.parseInt(u), us);
        });
        return p;
    }

    private static Proc procFrom(Map<String, Object> m) {
        Proc p = new Proc();
        p.pid = num(m.get("pid"), 0);
        p.ppid = num(m.get("ppid"), 1);
        p.user = str(m.get("user"), "root");
        p.name = (String) m.get("name");
        p.rssKb = num(m.get("rssKb"), 4000);
        p.pkg = (String) m.get("package");
        p.persistent = Boolean.TRUE.equals(m.get("persistent"));
        return p;
    }

    /** Fills in what the seed leaves out: every package has a state for every user. */
    public void complete() {
        for (Pkg p : packages.values()) for (int u : users) p.user(u);
        for (Proc proc : processes) {
            Pkg p = proc.pkg == null ? null : packages.get(proc.pkg);
            if (p != null && proc.user.equals("root")) proc.user = appUser(0, p.uid);
        }
    }

    /** Writes the whole state to <state dir>/state.json. */
    public synchronized void save() {
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("props", new TreeMap<>(props));
        root.put("features", features);
        root.put("adbFeatures", adbFeatures);
        root.put("users", users);
        root.put("settings", settings);
        root.put("display", display);
        root.put("network", network);
        root.put("cpu", cpu);
        root.put("memory", memory);
        root.put("storage", storage);
        List<Object> pkgs = new ArrayList<>();
        for (Pkg p : packages.values()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("name", p.name);
            m.put("label", p.label);
            m.put("versionName", p.versionName);
            m.put("versionCode", p.versionCode);
            m.put("path", p.path);
            m.put("system", p.system);
            if (p.protectedPkg) m.put("protected", true);
            m.put("uid", p.uid);
            if (p.sharedUser != null) m.put("sharedUser", p.sharedUser);
            if (p.installer != null) m.put("installer", p.installer);
            m.put("dataKb", p.dataKb);
            m.put("cacheKb", p.cacheKb);
            m.put("rssKb", p.rssKb);
            List<Object> acts = new ArrayList<>();
            for (Activity a : p.activities) {
                Map<String, Object> am = new LinkedHashMap<>();
                am.put("name", a.name);
                am.put("actions", a.actions);
                am.put("categories", a.categories);
                acts.add(am);
            }
            if (!acts.isEmpty()) m.put("activities", acts);
            if (!p.services.isEmpty()) m.put("services", p.services);
            Map<String, Object> us = new LinkedHashMap<>();
            p.users.forEach((u, s) -> {
                Map<String, Object> sm = new LinkedHashMap<>();
                sm.put("installed", s.installed);
                sm.put("enabled", s.enabled);
                sm.put("stopped", s.stopped);
                sm.put("hidden", s.hidden);
                us.put(String.valueOf(u), sm);
            });
            m.put("users", us);
            pkgs.add(m);
        }
        root.put("packages", pkgs);
        List<Object> procs = new ArrayList<>();
        for (Proc p : processes) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("pid", p.pid);
            m.put("ppid", p.ppid);
            m.put("user", p.user);
            m.put("name", p.name);
            m.put("rssKb", p.rssKb);
            if (p.pkg != null) m.put("package", p.pkg);
            if (p.persistent) m.put("persistent", true);
            procs.add(m);
        }
        root.put("processes", procs);
        root.put("foreground", foreground);
        root.put("preferredHome", preferredHome);
        root.put("screenOn", screenOn);
        root.put("focusedText", focusedText);
        root.put("searchQuery", searchQuery);
        root.put("inputLog", inputLog);
        root.put("hidReports", hidReports);
        root.put("bootTimeMillis", bootTimeMillis);
        root.put("fileModes", files.modes);
        Map<String, Object> counters = new LinkedHashMap<>();
        counters.put("nextPid", nextPid);
        counters.put("nextInputDevice", nextInputDevice);
        counters.put("nextInstallSession", nextInstallSession);
        root.put("counters", counters);
        try {
            dir.mkdirs();
            File tmp = new File(dir, "state.json.tmp");
            Files.writeString(tmp.toPath(), Json.write(root), StandardCharsets.UTF_8);
            Files.move(tmp.toPath(), new File(dir, "state.json").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException("cannot save the TV state: " + e, e);
        }
    }

    /** Marks a change: the state file is written at once (it is small). */
    public synchronized void changed() {
        save();
    }

    // ---- derived views ----

    public String prop(String key) {
        if (serialOverride != null && (key.equals("ro.serialno") || key.equals("ro.boot.serialno"))) return serialOverride;
        if (hideTvFeatures && key.equals("ro.build.characteristics")) return "default";
        return props.getOrDefault(key, "");
    }

    public List<String> visibleProps() {
        List<String> keys = new ArrayList<>(props.keySet());
        if (serialOverride != null) for (String k : List.of("ro.serialno", "ro.boot.serialno")) if (!keys.contains(k)) keys.add(k);
        keys.sort(null);
        return keys;
    }

    public List<String> systemFeatures() {
        List<String> out = new ArrayList<>(features);
        if (hideTvFeatures) out.removeIf(f -> f.equals("android.software.leanback") || f.equals("android.hardware.type.television")
                || f.equals("android.software.leanback_only") || f.equals("android.software.live_tv"));
        return out;
    }

    /** The CNXN banner: system type, then properties and adb features after "::". */
    public synchronized String banner() {
        return "device::ro.product.name=" + prop("ro.product.name") + ";ro.product.model=" + prop("ro.product.model")
                + ";ro.product.device=" + prop("ro.product.device") + ";features=" + String.join(",", adbFeatures);
    }

    public static String appUser(int user, int uid) {
        int app = uid % 100000;
        // Only uids 1000, 1001 and 2000 get a name here, and every other uid below 10000 prints as
        // root, while Android names many more system uids (for example media or bluetooth). An app
        // uid is named as on Android: uid 10057 for user 0 gives app 10057 and the name u0_a57.
        if (app < 10000) return app == 1000 ? "system" : app == 1001 ? "radio" : app == 2000 ? "shell" : "root";
        return "u" + user + "_a" + (app - 10000);
    }

    public long usedMemoryKb() {
        long used = ((Number) memory.getOrDefault("kernelKb", 400000L)).longValue();
        for (Proc p : processes) used += p.rssKb;
        return used;
    }

    /** /data in KB: {total, used}; used counts the packages' data and caches and the user's files. */
    public long[] dataUsage() {
        long total = ((Number) storage.getOrDefault("dataTotalKb", 8000000L)).longValue();
        long used = ((Number) storage.getOrDefault("dataBaseUsedKb", 3000000L)).longValue();
        for (Pkg p : packages.values()) used += p.dataKb + p.cacheKb;
        used += treeKb(files.root);
        return new long[] {total, Math.min(total, used)};
    }

    private static long treeKb(File f) {
        if (f.isFile()) return (f.length() + 1023) / 1024;
        long sum = 0;
        File[] children = f.listFiles();
        if (children != null) for (File c : children) sum += treeKb(c);
        return sum;
    }

    /** Text of the generated /proc files; null for other paths. */
    public synchronized String procFile(String path) {
        switch (path) {
            case "/proc/meminfo": {
                long total = ((Number) memory.getOrDefault("totalKb", 2000000L)).longValue();
                long available = Math.max(0, total - usedMemoryKb());
                // Free, buffers and cached are fixed fractions of what the processes leave, not
                // counts measured as a kernel's would be. With 2000000 kB total and 1200000 kB
                // used, available is 800000, free is 200000, buffers is 20000 and cached is
                // 580000. Swap is always half the total and all of it free.
                long free = available / 4, buffers = available / 40, cached = available - free - buffers;
                return String.format("MemTotal:       %8d kB%nMemFree:        %8d kB%nMemAvailable:   %8d kB%n"
                        + "Buffers:        %8d kB%nCached:         %8d kB%nSwapCached:     %8d kB%nSwapTotal:      %8d kB%n"
                        + "SwapFree:       %8d kB%n", total, free, available, buffers, cached, 0, total / 2, total / 2)
                        .replace("\r", "");
            }
            case "/proc/cpuinfo": {
                StringBuilder out = new StringBuilder();
                int cores = num(cpu.get("cores"), 4);
                for (int i = 0; i < cores; i++) {
                    // Every core gets the same fixed BogoMIPS, feature and CPU part lines, where a
                    // real kernel reports each core's own values.
                    out.append("processor\t: ").append(i).append('\n')
                            .append("model name\t: ").append(cpu.getOrDefault("model", "ARMv8 Processor")).append('\n')
                            .append("BogoMIPS\t: 48.00\nFeatures\t: fp asimd evtstrm aes pmull sha1 sha2 crc32 cpuid\n")
                            .append("CPU implementer\t: 0x41\nCPU architecture: 8\nCPU part\t: 0xd03\n\n");
                }
                return out.append("Hardware\t: ").append(cpu.getOrDefault("hardware", prop("ro.hardware"))).append('\n').toString();
            }
            case "/proc/uptime": {
                double up = (System.currentTimeMillis() - bootTimeMillis) / 1000.0;
                // The idle time is always 3.1 times the uptime, a fixed factor, while the kernel
                // counts real idle time summed over the cores.
                return String.format(java.util.Locale.ROOT, "%.2f %.2f%n", up, up * 3.1).replace("\r", "");
            }
            case "/proc/version":
                // Only the version part comes from the properties, and the rest of the line is
                // fixed text, unlike a device's kernel string.
                return "Linux version " + props.getOrDefault("ro.kernel.version", "5.4.210") + " (build@tv) #1 SMP PREEMPT\n";
            default:
                return null;
        }
    }

    // ---- activities and processes ----

    /** Activities that answer the intent, in package order: installed and enabled for the user. */
    public List<String> resolve(int user, String action, List<String> categories, String pkg, String component) {
        List<String> out = new ArrayList<>();
        // Matches come in package name order, since the packages map is sorted, and no intent
        // filter priority is weighed, unlike Android's resolver, which ranks matches by priority.
        for (Pkg p : packages.values()) {
            if (!p.usable(user) || pkg != null && !p.name.equals(pkg)) continue;
            for (Activity a : p.activities) {
                String full = p.name + "/" + a.name;
                if (component != null && !className(component).equals(className(full))) continue;
                // Printed short, as Android does: "pkg/.Cls" when the class is inside the package.
                if (a.name.startsWith(p.name + ".")) full = p.name + "/" + a.name.substring(p.name.length());
                if (action != null && !a.actions.contains(action)) continue;
                if (!a.categories.containsAll(categories)) continue;
                out.add(full);
            }
        }
        return out;
    }

    /** "pkg/.Cls" or "pkg/pkg.Cls" → "pkg/pkg.Cls"; a bare "pkg/cls" part → the full class. */
    public static String className(String component) {
        int slash = component.indexOf('/');
        if (slash < 0) return component;
        String pkg = component.substring(0, slash), cls = component.substring(slash + 1);
        return pkg + "/" + (cls.startsWith(".") ? pkg + cls : cls);
    }

    /** The home activity for user 0: the preferred one if it can still run, else the first. */
    public String home() {
        List<String> homes = resolve(0, "android.intent.action.MAIN", List.of("android.intent.category.HOME"), null, null);
        for (String h : homes) if (className(h).equals(className(preferredHome))) return h;
        // With no preferred home that can still run, the first match in package order is taken
        // instead of asking the user to choose, as Android would.
        return homes.isEmpty() ? "" : homes.get(0);
    }

    public List<Proc> processesOf(String pkg) {
        List<Proc> out = new ArrayList<>();
        for (Proc p : processes) if (pkg.equals(p.pkg)) out.add(p);
        return out;
    }

    /** Starts the package's process if it has none (as the activity manager would). */
    public void ensureProcess(Pkg p, int user) {
        if (!processesOf(p.name).isEmpty()) return;
        Proc proc = new Proc();
        proc.pid = nextPid++;
        // When no zygote or zygote64 process is in the list, the new process gets pid 1 as its
        // parent.
        proc.ppid = zygotePid();
        proc.user = appUser(user, p.uid);
        proc.name = p.name;
        proc.rssKb = p.rssKb;
        proc.pkg = p.name;
        processes.add(proc);
    }

    private int zygotePid() {
        for (Proc p : processes) if (p.name.equals("zygote") || p.name.equals("zygote64")) return p.pid;
        return 1;
    }

    /** Ends the package's processes; with keepForeground, not the one on screen. */
    public int kill(String pkg, boolean keepForeground) {
        if (keepForeground && foreground.startsWith(pkg + "/")) return 0;
        List<Proc> gone = processesOf(pkg);
        processes.removeAll(gone);
        if (foreground.startsWith(pkg + "/")) foreground = home();
        return gone.size();
    }

    /** A fresh boot: app processes that are not persistent are gone, home is on screen. */
    public synchronized void boot() {
        bootTimeMillis = System.currentTimeMillis();
        processes.removeIf(p -> p.pkg != null && !p.persistent);
        hidDevices.clear();
        focusedText = "";
        searchQuery = "";
        screenOn = true;
        foreground = home();
        Pkg launcher = foreground.isEmpty() ? null : packages.get(foreground.split("/")[0]);
        if (launcher != null) ensureProcess(launcher, 0);
        save();
    }

    public void logInput(String what) {
        inputLog.add(what);
        while (inputLog.size() > 50) inputLog.remove(0);
    }

    // ---- JSON helpers ----

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<>();
    }

    static String str(Object o, String fallback) {
        return o == null ? fallback : String.valueOf(o);
    }

    static int num(Object o, int fallback) {
        return o instanceof Number ? ((Number) o).intValue() : fallback;
    }
}
