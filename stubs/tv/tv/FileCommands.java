/*
 * TV stand-in (part of the simulated Android TV in stubs/tv, not a device build): the toybox file
 * tools of the TV's shell over its FileStore: ls, cat, mkdir, rm, rmdir, mv, cp, touch, chmod,
 * sha256sum, md5sum, readlink, realpath, stat. Messages follow toybox ("rm: PATH: No such file or
 * directory"); -- ends the options.
 */
package tv;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

final class FileCommands {
    private FileCommands() {
    }

    /** The words of a call split into single-letter flags and operands. */
    private static final class Args {
        final StringBuilder flags = new StringBuilder();
        final List<String> operands = new ArrayList<>();

        Args(Shell.Call c) {
            boolean options = true;
            for (String a : c.args.subList(1, c.args.size())) {
                if (options && a.equals("--")) { options = false; continue; }
                if (options && a.startsWith("-") && a.length() > 1) flags.append(a.substring(1));
                else operands.add(a);
            }
        }

        boolean has(char f) {
            return flags.indexOf(String.valueOf(f)) >= 0;
        }
    }

    static void register(Map<String, Shell.Command> all) {
        all.put("ls", FileCommands::ls);
        all.put("cat", c -> {
            Args a = new Args(c);
            if (a.operands.isEmpty()) {
                c.in.transferTo(c.rawOut);
                return 0;
            }
            int code = 0;
            for (String name : a.operands) {
                try {
                    c.out.flush();
                    c.rawOut.write(files(c).read(path(c, name)));
                } catch (IOException e) {
                    code = c.fail(1, name + ": " + e.getMessage());
                }
            }
            return code;
        });
        all.put("mkdir", c -> change(c, (a, p, name) -> {
            String e = files(c).mkdir(p, a.has('p'));
            return e == null ? null : "'" + name + "': " + e;
        }));
        all.put("rm", c -> change(c, (a, p, name) -> {
            if (a.has('f') && !files(c).exists(p)) return null;
            String e = files(c).remove(p, a.has('r') || a.has('R'));
            return e == null ? null : name + ": " + e;
        }));
        all.put("rmdir", c -> change(c, (a, p, name) -> {
            List<String> inside = files(c).list(p);
            if (inside == null) return name + ": Not a directory";
            if (!inside.isEmpty()) return name + ": Directory not empty";
            String e = files(c).remove(p, true);
            return e == null ? null : name + ": " + e;
        }));
        // Flags are parsed but unused, so touch -c still creates a missing file, which the real
        // touch does not.
        all.put("touch", c -> change(c, (a, p, name) -> {
            if (files(c).exists(p)) {
                if (!files(c).writable(p)) return name + ": Permission denied";
                files(c).setTime(p, System.currentTimeMillis() / 1000);
                return null;
            }
            String e = files(c).write(p, new byte[0], false);
            return e == null ? null : name + ": " + e;
        }));
        all.put("mv", c -> twoPaths(c, false));
        all.put("cp", c -> twoPaths(c, true));
        all.put("chmod", c -> {
            Args a = new Args(c);
            if (a.operands.size() < 2) return c.fail(1, "Needs 2 arguments");
            int mode;
            try {
                // Only an octal mode is accepted; a symbolic one such as u+x fails here as a bad
                // mode, though the real chmod accepts it.
                mode = Integer.parseInt(a.operands.get(0), 8);
            } catch (NumberFormatException e) {
                return c.fail(1, "bad mode '" + a.operands.get(0) + "'");
            }
            int code = 0;
            synchronized (c.shell.tv.state) {
                for (String name : a.operands.subList(1, a.operands.size())) {
                    String e = files(c).chmod(path(c, name), mode);
                    if (e != null) code = c.fail(1, "chmod '" + name + "' to " + a.operands.get(0) + ": " + e);
                }
                c.shell.tv.state.changed();
            }
            return code;
        });
        all.put("sha256sum", c -> digest(c, "SHA-256"));
        all.put("md5sum", c -> digest(c, "MD5"));
        all.put("readlink", c -> {
            Args a = new Args(c);
            if (a.operands.isEmpty()) return c.fail(1, "Needs 1 argument");
            String name = a.operands.get(0);
            if (a.has('f') || a.has('e') || a.has('m')) {
                String p = path(c, name);
                // -f needs every directory above the last part to exist.
                if (!files(c).isDirectory(p.substring(0, Math.max(1, p.lastIndexOf('/'))))) return 1;
                c.out.print(p + "\n");
                return 0;
            }
            if (!FileStore.isLink(name, c.shell.cwd)) return 1;
            c.out.print(path(c, name) + "\n");
            return 0;
        });
        all.put("realpath", c -> {
            for (String name : new Args(c).operands) c.out.print(path(c, name) + "\n");
            return 0;
        });
        all.put("stat", c -> {
            int code = 0;
            for (String name : new Args(c).operands) {
                FileStore.Stat st = files(c).stat(path(c, name));
                if (st == null) { code = c.fail(1, "'" + name + "': No such file or directory"); continue; }
                // IO Blocks is always 512, Blocks is the size rounded up to 512-byte units, and
                // every entry shows as a directory or a regular file, while a real stat reports
                // what the filesystem holds, symbolic links included.
                c.out.print("  File: " + name + "\n  Size: " + st.size + "\t Blocks: " + (st.size + 511) / 512
                        + "\t IO Blocks: 512\t" + (st.directory() ? "directory" : "regular file") + "\nAccess: ("
                        + String.format("%04o/%s", st.mode & 07777, perms(st)) + ")\nModify: " + time(st.mtime) + "\n");
            }
            return code;
        });
    }

    static FileStore files(Shell.Call c) {
        return c.shell.tv.state.files;
    }

    static String path(Shell.Call c, String name) {
        return FileStore.canonical(name, c.shell.cwd);
    }

    private interface Change {
        /** Does the change for one operand; the message after "tool: " when it fails. */
        String apply(Args a, String path, String name) throws IOException;
    }

    /** Runs a change for every operand under the state's lock, then saves the state. */
    private static int change(Shell.Call c, Change change) throws IOException {
        Args a = new Args(c);
        if (a.operands.isEmpty()) return c.fail(1, "Needs 1 argument");
        int code = 0;
        synchronized (c.shell.tv.state) {
            for (String name : a.operands) {
                String e = change.apply(a, path(c, name), name);
                if (e != null) code = c.fail(1, e);
            }
            c.shell.tv.state.changed();
        }
        return code;
    }

    private static int twoPaths(Shell.Call c, boolean copy) throws IOException {
        Args a = new Args(c);
        if (a.operands.size() != 2) return c.fail(1, "Needs 2 arguments");
        String from = path(c, a.operands.get(0)), to = path(c, a.operands.get(1));
        FileStore files = files(c);
        synchronized (c.shell.tv.state) {
            String e;
            if (copy) {
                byte[] data;
                try {
                    data = files.read(from);
                } catch (IOException x) {
                    return c.fail(1, "'" + a.operands.get(0) + "': " + x.getMessage());
                }
                if (files.isDirectory(to)) to = to + "/" + from.substring(from.lastIndexOf('/') + 1);
                e = files.write(to, data, false);
            } else {
                e = files.move(from, to);
            }
            c.shell.tv.state.changed();
            if (e != null) return c.fail(1, "'" + a.operands.get(0) + "' to '" + a.operands.get(1) + "': " + e);
        }
        return 0;
    }

    private static int digest(Shell.Call c, String algorithm) throws IOException {
        int code = 0;
        for (String name : new Args(c).operands) {
            try {
                byte[] hash = MessageDigest.getInstance(algorithm).digest(files(c).read(path(c, name)));
                StringBuilder hex = new StringBuilder();
                for (byte b : hash) hex.append(String.format("%02x", b & 0xff));
                c.out.print(hex + "  " + name + "\n");
            } catch (IOException e) {
                code = c.fail(1, name + ": " + e.getMessage());
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
        return code;
    }

    private static int ls(Shell.Call c) {
        Args a = new Args(c);
        List<String> names = a.operands.isEmpty() ? List.of(".") : a.operands;
        int code = 0;
        for (String name : names) {
            String p = path(c, name);
            FileStore.Stat st = files(c).stat(p);
            if (st == null) { code = c.fail(1, name + ": No such file or directory"); continue; }
            if (names.size() > 1 && st.directory() && !a.has('d')) c.out.print(name + ":\n");
            if (!st.directory() || a.has('d')) {
                c.out.print((a.has('l') ? longLine(st, name) : name) + "\n");
                continue;
            }
            List<String> entries = new ArrayList<>();
            if (a.has('a')) { entries.add("."); entries.add(".."); }
            for (String e : files(c).list(p)) if (a.has('a') || a.has('A') || !e.startsWith(".")) entries.add(e);
            for (String e : entries) {
                FileStore.Stat est = files(c).stat(FileStore.canonical(p + "/" + e, "/"));
                c.out.print((a.has('l') && est != null ? longLine(est, e) : e) + "\n");
            }
        }
        return code;
    }

    private static String longLine(FileStore.Stat st, String name) {
        // Owner, group and link count are fixed here (root, sdcard_rw, and 2 for a directory or 1
        // otherwise), unlike a real ls -l, which prints each file's own owner, group and link
        // count.
        return String.format("%s %2d %-8s %-8s %8d %s %s", (st.directory() ? "d" : "-") + perms(st), st.directory() ? 2 : 1,
                "root", "sdcard_rw", st.size, time(st.mtime), name);
    }

    private static String perms(FileStore.Stat st) {
        StringBuilder out = new StringBuilder();
        for (int shift = 6; shift >= 0; shift -= 3) {
            int bits = (st.mode >> shift) & 7;
            out.append((bits & 4) != 0 ? 'r' : '-').append((bits & 2) != 0 ? 'w' : '-').append((bits & 1) != 0 ? 'x' : '-');
        }
        return out.toString();
    }

    private static String time(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(seconds * 1000));
    }
}
