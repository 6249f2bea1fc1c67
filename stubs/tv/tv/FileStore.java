/*
 * TV stand-in (part of the simulated Android TV in stubs/tv, not a device build): the TV's file
 * system. Regular files and directories live under <state dir>/fs, so they stay for the next run;
 * /proc files are made from the TV state when read. /sdcard and /storage/self/primary lead to
 * /storage/emulated/0, as on a TV. The shell user may write only below /storage/emulated/0 and
 * /data/local/tmp; elsewhere it reads.
 */
package tv;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class FileStore {
    public static final String PRIMARY = "/storage/emulated/0";
    public static final int S_IFDIR = 0040000;
    public static final int S_IFREG = 0100000;
    public static final int S_IFLNK = 0120000;

    /** What stat tells about one path. */
    public static final class Stat {
        public int mode;
        public long size;
        public long mtime;
        public boolean directory() { return (mode & 0170000) == S_IFDIR; }
    }

    public final File root;
    public final TvState state;
    /** Modes that chmod or a push set, by canonical path; other paths get their area's default. */
    public final Map<String, Integer> modes = new TreeMap<>();

    public FileStore(File root, TvState state) {
        this.root = root;
        this.state = state;
    }

    /** The absolute, normalized path on the TV, with the /sdcard links followed. */
    public static String canonical(String path, String cwd) {
        if (!path.startsWith("/")) path = (cwd.endsWith("/") ? cwd : cwd + "/") + path;
        Deque<String> parts = new ArrayDeque<>();
        for (String part : path.split("/")) {
            if (part.isEmpty() || part.equals(".")) continue;
            if (part.equals("..")) { parts.pollLast(); continue; }
            parts.add(part);
        }
        String joined = "/" + String.join("/", parts);
        for (String link : List.of("/sdcard", "/storage/self/primary", "/mnt/sdcard")) {
            if (joined.equals(link) || joined.startsWith(link + "/")) joined = PRIMARY + joined.substring(link.length());
        }
        return joined;
    }

    /** Whether the path, as written, is one of the TV's symbolic links. */
    public static boolean isLink(String path, String cwd) {
        String plain = path.startsWith("/") ? path.replaceAll("/+$", "") : cwd + "/" + path;
        return List.of("/sdcard", "/storage/self/primary", "/mnt/sdcard").contains(plain.replaceAll("/{2,}", "/"));
    }

    private File host(String canonical) {
        return canonical.equals("/") ? root : new File(root, canonical.substring(1));
    }

    public boolean writable(String canonical) {
        return canonical.startsWith(PRIMARY + "/") || canonical.startsWith("/data/local/tmp/");
    }

    /** The error text that a write below canonical gets, as toybox prints it. */
    public String denied(String canonical) {
        return canonical.startsWith("/system") || canonical.startsWith("/vendor") || canonical.startsWith("/product")
                ? "Read-only file system" : "Permission denied";
    }

    public Stat stat(String canonical) {
        String virtual = state.procFile(canonical);
        Stat st = new Stat();
        if (virtual != null) {
            st.mode = S_IFREG | 0444;
            st.size = virtual.getBytes(StandardCharsets.UTF_8).length;
            st.mtime = System.currentTimeMillis() / 1000;
            return st;
        }
        if (canonical.equals("/proc")) {
            st.mode = S_IFDIR | 0555;
            return st;
        }
        File f = host(canonical);
        if (!f.exists()) return null;
        st.mode = modes.getOrDefault(canonical, defaultMode(canonical, f.isDirectory()))
                | (f.isDirectory() ? S_IFDIR : S_IFREG);
        st.size = f.isDirectory() ? 4096 : f.length();
        st.mtime = f.lastModified() / 1000;
        return st;
    }

    private int defaultMode(String canonical, boolean dir) {
        if (canonical.startsWith(PRIMARY)) return dir ? 0771 : 0660;
        if (canonical.startsWith("/data/local/tmp")) return dir ? 0771 : 0644;
        return dir ? 0755 : 0644;
    }

    public boolean exists(String canonical) {
        return stat(canonical) != null;
    }

    public boolean isDirectory(String canonical) {
        Stat st = stat(canonical);
        return st != null && st.directory();
    }

    public byte[] read(String canonical) throws IOException {
        String virtual = state.procFile(canonical);
        if (virtual != null) return virtual.getBytes(StandardCharsets.UTF_8);
        File f = host(canonical);
        if (!f.exists()) throw new IOException("No such file or directory");
        if (f.isDirectory()) throw new IOException("Is a directory");
        if ((stat(canonical).mode & 0444) == 0) throw new IOException("Permission denied");
        return Files.readAllBytes(f.toPath());
    }

    /** Names in a directory, sorted; null when it is no directory. */
    public List<String> list(String canonical) {
        if (canonical.equals("/proc")) return List.of("cpuinfo", "meminfo", "uptime", "version");
        File f = host(canonical);
        String[] names = f.list();
        if (names == null) return null;
        List<String> out = new ArrayList<>(Arrays.asList(names));
        if (canonical.equals("/")) out.add("proc");
        out.sort(null);
        return out;
    }

    /** Writes a file for the shell user; the error text when that is not allowed. */
    public String write(String canonical, byte[] data, boolean append) {
        if (!writable(canonical)) return denied(canonical);
        File f = host(canonical);
        if (!f.getParentFile().isDirectory()) return "No such file or directory";
        if (f.isDirectory()) return "Is a directory";
        try {
            if (append) Files.write(f.toPath(), data, java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
            else Files.write(f.toPath(), data);
        } catch (IOException e) {
            return e.getMessage();
        }
        return null;
    }

    /** Writes a file for the TV itself (seed files, APKs, screenshots), making its directories. */
    public void put(String canonical, byte[] data) throws IOException {
        File f = host(canonical);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }

    public void setTime(String canonical, long seconds) {
        host(canonical).setLastModified(seconds * 1000);
    }

    public String mkdir(String canonical, boolean parents) {
        // mkdir -p accepts a directory that is already there; anything else that is there fails.
        if (exists(canonical)) return parents && isDirectory(canonical) ? null : "File exists";
        if (!writable(canonical + "/")) return denied(canonical);
        File f = host(canonical);
        boolean made = parents ? f.mkdirs() : f.mkdir();
        return made ? null : "No such file or directory";
    }

    /** Dirs for the TV itself. */
    public void makeDirs(String canonical) {
        host(canonical).mkdirs();
    }

    public String remove(String canonical, boolean recursive) {
        if (!exists(canonical)) return "No such file or directory";
        if (!writable(canonical)) return denied(canonical);
        File f = host(canonical);
        if (f.isDirectory() && !recursive) return "Is a directory";
        deleteTree(f);
        modes.keySet().removeIf(p -> p.equals(canonical) || p.startsWith(canonical + "/"));
        return null;
    }

    /** Removes a path for the TV itself (an uninstalled app's directory), whoever may write there. */
    public void erase(String canonical) {
        deleteTree(host(canonical));
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        f.delete();
    }

    public String move(String from, String to) {
        if (!exists(from)) return "No such file or directory";
        if (!writable(from)) return denied(from);
        if (isDirectory(to)) to = to + "/" + from.substring(from.lastIndexOf('/') + 1);
        if (!writable(to)) return denied(to);
        try {
            Files.move(host(from).toPath(), host(to).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            return "No such file or directory";
        }
        Integer mode = modes.remove(from);
        if (mode != null) modes.put(to, mode);
        return null;
    }

    public String chmod(String canonical, int mode) {
        if (!exists(canonical)) return "No such file or directory";
        if (!writable(canonical)) return "Operation not permitted";
        modes.put(canonical, mode & 07777);
        return null;
    }
}
