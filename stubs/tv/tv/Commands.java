/*
 * TV stand-in (part of the simulated Android TV in stubs/tv, not a device build): the commands
 * the TV's shell knows, by name. This class holds the shell builtins (exit, cd, echo, printf,
 * test/[, command, sh, timeout, ...) and the text tools that filter a pipe (grep, sed, head, tail,
 * wc, sort); FileCommands, PackageCommands, SystemCommands and HelperCommands add the rest.
 */
package tv;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Commands {
    private static final Map<String, Shell.Command> ALL = new TreeMap<>();

    static {
        ALL.put("exit", c -> {
            throw new Shell.Exit(c.arg(1) == null ? c.shell.status : parseInt(c.arg(1), 2) & 0xff);
        });
        ALL.put("true", c -> 0);
        ALL.put(":", c -> 0);
        ALL.put("false", c -> 1);
        ALL.put("cd", c -> {
            String to = FileStore.canonical(c.arg(1) == null ? "/" : c.arg(1), c.shell.cwd);
            if (!c.shell.tv.state.files.isDirectory(to)) return c.fail(1, "/system/bin/sh: cd: " + c.arg(1) + ": No such file or directory");
            c.shell.cwd = to;
            return 0;
        });
        ALL.put("pwd", c -> { c.out.print(c.shell.cwd + "\n"); return 0; });
        ALL.put("export", c -> {
            for (String a : c.args.subList(1, c.args.size())) {
                int eq = a.indexOf('=');
                if (eq > 0) c.shell.vars.put(a.substring(0, eq), a.substring(eq + 1));
            }
            return 0;
        });
        ALL.put("unset", c -> { c.args.subList(1, c.args.size()).forEach(c.shell.vars::remove); return 0; });
        ALL.put("echo", Commands::echo);
        ALL.put("printf", Commands::printf);
        ALL.put("test", c -> test(c, c.args.subList(1, c.args.size())));
        ALL.put("[", c -> {
            if (!"]".equals(c.args.get(c.args.size() - 1))) return c.fail(2, "missing ]");
            return test(c, c.args.subList(1, c.args.size() - 1));
        });
        ALL.put("command", Commands::command);
        ALL.put("which", c -> {
            int code = 0;
            for (String name : c.args.subList(1, c.args.size())) {
                if (find(c.shell.tv.state, name) == null || builtin(name)) code = 1;
                else c.out.print("/system/bin/" + name + "\n");
            }
            return code;
        });
        ALL.put("sh", c -> c.shell.sh(c));
        ALL.put("timeout", Commands::timeout);
        ALL.put("sleep", c -> {
            try {
                Thread.sleep((long) (Double.parseDouble(c.arg(1) == null ? "0" : c.arg(1).replace("s", "")) * 1000));
            } catch (InterruptedException | NumberFormatException ignored) {
            }
            return 0;
        });
        ALL.put("env", c -> {
            c.env.forEach((k, v) -> c.out.print(k + "=" + v + "\n"));
            return 0;
        });
        ALL.put("grep", Commands::grep);
        ALL.put("sed", Commands::sed);
        ALL.put("head", c -> headTail(c, true));
        ALL.put("tail", c -> headTail(c, false));
        ALL.put("wc", c -> {
            String text = input(c, c.args.size() > 1 && !c.arg(c.args.size() - 1).startsWith("-") ? c.arg(c.args.size() - 1) : null);
            if (text == null) return 1;
            long lines = text.chars().filter(ch -> ch == '\n').count();
            if (c.args.contains("-l")) c.out.print(lines + "\n");
            else c.out.print(String.format("%7d %7d %7d%n", lines, text.isBlank() ? 0 : text.trim().split("\\s+").length,
                    text.getBytes(StandardCharsets.UTF_8).length).replace("\r", ""));
            return 0;
        });
        ALL.put("sort", c -> {
            String text = input(c, null);
            List<String> lines = new ArrayList<>(Arrays.asList(text.split("\n")));
            lines.removeIf(String::isEmpty);
            lines.sort(null);
            if (c.args.contains("-r")) java.util.Collections.reverse(lines);
            for (String l : lines) c.out.print(l + "\n");
            return 0;
        });
        FileCommands.register(ALL);
        PackageCommands.register(ALL);
        SystemCommands.register(ALL);
        HelperCommands.register(ALL);
    }

    private Commands() {
    }

    static Shell.Command find(TvState s, String name) {
        return s.missingCommands.contains(name) ? null : ALL.get(name);
    }

    static boolean builtin(String name) {
        return List.of("exit", "cd", "pwd", "export", "unset", "command", ":", "true", "false").contains(name);
    }

    /** Whether a path names a directory where the TV keeps its commands. */
    static boolean onPath(String path) {
        String dir = path.substring(0, path.lastIndexOf('/'));
        return List.of("/system/bin", "/system/xbin", "/vendor/bin", "/product/bin", "/bin").contains(dir);
    }

    static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** The text of the named file, or of stdin when name is null or "-"; null after an error. */
    static String input(Shell.Call c, String name) throws IOException {
        if (name == null || name.equals("-")) return new String(c.in.readAllBytes(), StandardCharsets.UTF_8);
        try {
            return new String(c.shell.tv.state.files.read(FileStore.canonical(name, c.shell.cwd)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            c.fail(1, name + ": " + e.getMessage());
            return null;
        }
    }

    private static int echo(Shell.Call c) {
        List<String> words = new ArrayList<>(c.args.subList(1, c.args.size()));
        boolean newline = true, escapes = false;
        while (!words.isEmpty() && words.get(0).matches("-[neE]+")) {
            String flags = words.remove(0);
            if (flags.contains("n")) newline = false;
            if (flags.contains("e")) escapes = true;
        }
        String text = String.join(" ", words);
        c.out.print((escapes ? unescape(text) : text) + (newline ? "\n" : ""));
        return 0;
    }

    static String unescape(String s) {
        return s.replace("\\n", "\n").replace("\\t", "\t").replace("\\r", "\r").replace("\\\\", "\\");
    }

    /** printf FORMAT ARGS: %s %d %i %x %c %%, backslash escapes; the format repeats for extra args. */
    private static int printf(Shell.Call c) {
        if (c.arg(1) == null) return c.fail(1, "Needs 1 argument");
        String format = c.arg(1);
        List<String> args = c.args.subList(2, c.args.size());
        int used = 0;
        StringBuilder out = new StringBuilder();
        do {
            int consumed = 0;
            for (int i = 0; i < format.length(); i++) {
                char ch = format.charAt(i);
                if (ch == '\\' && i + 1 < format.length()) {
                    char e = format.charAt(++i);
                    out.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == '\\' ? '\\' : e);
                } else if (ch == '%' && i + 1 < format.length()) {
                    Matcher m = Pattern.compile("%([-0 +#]*)(\\d*)(?:\\.(\\d+))?([sdixXc%])").matcher(format).region(i, format.length());
                    if (!m.lookingAt()) { out.append(ch); continue; }
                    i = m.end() - 1;
                    char conv = m.group(4).charAt(0);
                    if (conv == '%') { out.append('%'); continue; }
                    String arg = used + consumed < args.size() ? args.get(used + consumed) : "";
                    consumed++;
                    String spec = "%" + m.group(1) + m.group(2) + (m.group(3) == null ? "" : "." + m.group(3));
                    if (conv == 's') out.append(String.format(spec + "s", arg));
                    else if (conv == 'c') out.append(arg.isEmpty() ? "" : arg.substring(0, 1));
                    else {
                        long v;
                        try {
                            v = arg.isEmpty() ? 0 : Long.decode(arg.trim());
                        } catch (NumberFormatException e) {
                            c.err.print("printf: invalid number '" + arg + "'\n");
                            v = 0;
                        }
                        out.append(String.format(spec + (conv == 'i' ? 'd' : conv), v));
                    }
                } else {
                    out.append(ch);
                }
            }
            used += consumed;
            if (consumed == 0) break;
        } while (used < args.size());
        c.out.print(out);
        return 0;
    }

    /** test / [ : the file, string and number checks, with !, -a and -o. */
    private static int test(Shell.Call c, List<String> a) {
        return eval(c, a) ? 0 : 1;
    }

    private static boolean eval(Shell.Call c, List<String> a) {
        if (a.isEmpty()) return false;
        int or = a.indexOf("-o");
        if (or > 0) return eval(c, a.subList(0, or)) || eval(c, a.subList(or + 1, a.size()));
        int and = a.indexOf("-a");
        if (and > 0 && a.size() > 3) return eval(c, a.subList(0, and)) && eval(c, a.subList(and + 1, a.size()));
        if (a.get(0).equals("!")) return !eval(c, a.subList(1, a.size()));
        if (a.size() == 1) return !a.get(0).isEmpty();
        FileStore files = c.shell.tv.state.files;
        if (a.size() == 2) {
            String op = a.get(0), v = a.get(1);
            String path = FileStore.canonical(v, c.shell.cwd);
            FileStore.Stat st = files.stat(path);
            switch (op) {
                case "-z": return v.isEmpty();
                case "-n": return !v.isEmpty();
                case "-e": return st != null;
                case "-f": return st != null && !st.directory();
                case "-d": return st != null && st.directory();
                case "-s": return st != null && st.size > 0;
                case "-r": return st != null && (st.mode & 0444) != 0;
                case "-w": return st != null && files.writable(path);
                case "-x": return st != null && (st.mode & 0111) != 0;
                case "-L": case "-h": return FileStore.isLink(v, c.shell.cwd);
                default: return false;
            }
        }
        String l = a.get(0), op = a.get(1), r = a.get(2);
        switch (op) {
            case "=": case "==": return l.equals(r);
            case "!=": return !l.equals(r);
            default:
                long x, y;
                try {
                    x = Long.parseLong(l.trim());
                    y = Long.parseLong(r.trim());
                } catch (NumberFormatException e) {
                    c.err.print("/system/bin/sh: " + (l.matches("-?\\d+") ? r : l) + ": bad number\n");
                    return false;
                }
                switch (op) {
                    case "-eq": return x == y;
                    case "-ne": return x != y;
                    case "-lt": return x < y;
                    case "-le": return x <= y;
                    case "-gt": return x > y;
                    case "-ge": return x >= y;
                    default: return false;
                }
        }
    }

    /** command -v NAME: where the shell finds it; command NAME ARGS: runs it. */
    private static int command(Shell.Call c) throws IOException {
        if ("-v".equals(c.arg(1)) || "-V".equals(c.arg(1))) {
            int code = 0;
            for (String name : c.args.subList(2, c.args.size())) {
                if (find(c.shell.tv.state, name) == null) { code = 1; continue; }
                c.out.print((builtin(name) || name.equals("[") ? name : "/system/bin/" + name) + "\n");
            }
            return code;
        }
        if (c.arg(1) == null) return 0;
        return c.shell.call(c.args.subList(1, c.args.size()), c.env, io(c));
    }

    private static Shell.IO io(Shell.Call c) {
        return new Shell.IO(c.in, c.rawOut, c.err);
    }

    /** timeout [-s SIGNAL] [-k D] DURATION COMMAND...: commands here end quickly, so it just runs them. */
    private static int timeout(Shell.Call c) throws IOException {
        int i = 1;
        while (i < c.args.size() && c.arg(i).startsWith("-")) i += c.arg(i).length() == 2 ? 2 : 1;
        if (i + 1 >= c.args.size()) return c.fail(125, "Needs 2 arguments");
        c.out.flush();
        return c.shell.call(c.args.subList(i + 1, c.args.size()), c.env, io(c));
    }

    /** A POSIX bracket class such as [[:space:]] in Java's regex words. */
    static String posixClasses(String re) {
        return re.replace("[:space:]", "\\s").replace("[:digit:]", "\\d").replace("[:alpha:]", "\\p{Alpha}")
                .replace("[:alnum:]", "\\p{Alnum}").replace("[:upper:]", "\\p{Upper}").replace("[:lower:]", "\\p{Lower}")
                .replace("[:punct:]", "\\p{Punct}").replace("[:blank:]", " \\t").replace("[:xdigit:]", "0-9A-Fa-f");
    }

    /** A basic regular expression (sed, grep without -E) as a Java one. */
    static String basic(String re) {
        StringBuilder out = new StringBuilder();
        boolean bracket = false;
        for (int i = 0; i < re.length(); i++) {
            char ch = re.charAt(i);
            if (bracket) {
                out.append(ch);
                if (ch == ']') bracket = false;
            } else if (ch == '[') {
                bracket = true;
                out.append(ch);
                if (i + 1 < re.length() && re.charAt(i + 1) == ']') out.append(re.charAt(++i));
            } else if (ch == '\\' && i + 1 < re.length()) {
                char e = re.charAt(++i);
                out.append("(){}|+?".indexOf(e) >= 0 ? String.valueOf(e) : "\\" + e);
            } else if ("(){}|+?".indexOf(ch) >= 0) {
                out.append('\\').append(ch);
            } else {
                out.append(ch);
            }
        }
        return posixClasses(out.toString());
    }

    private static int grep(Shell.Call c) throws IOException {
        boolean extended = false, fixed = false, ignoreCase = false, invert = false, count = false, quiet = false, number = false, only = false;
        List<String> patterns = new ArrayList<>();
        List<String> files = new ArrayList<>();
        boolean options = true;
        for (int i = 1; i < c.args.size(); i++) {
            String a = c.arg(i);
            if (options && a.equals("--")) { options = false; continue; }
            if (options && a.equals("-e") && i + 1 < c.args.size()) { patterns.add(c.arg(++i)); continue; }
            if (options && a.startsWith("-") && a.length() > 1) {
                for (char f : a.substring(1).toCharArray()) {
                    switch (f) {
                        case 'E': extended = true; break;
                        case 'F': fixed = true; break;
                        case 'i': ignoreCase = true; break;
                        case 'v': invert = true; break;
                        case 'c': count = true; break;
                        case 'q': quiet = true; break;
                        case 'n': number = true; break;
                        case 'o': only = true; break;
                        default: return c.fail(2, "Unknown option '" + f + "'");
                    }
                }
                continue;
            }
            // Without -e the first word is the pattern; the others are files.
            if (patterns.isEmpty()) patterns.add(a);
            else files.add(a);
        }
        if (patterns.isEmpty()) return c.fail(2, "No pattern");
        List<Pattern> res = new ArrayList<>();
        for (String p : patterns) {
            String re = fixed ? Pattern.quote(p) : extended ? posixClasses(p) : basic(p);
            res.add(Pattern.compile(re, ignoreCase ? Pattern.CASE_INSENSITIVE : 0));
        }
        String text = input(c, files.isEmpty() ? null : files.get(0));
        if (text == null) return 2;
        int matches = 0, lineNo = 0;
        for (String line : lines(text)) {
            lineNo++;
            boolean hit = false;
            for (Pattern p : res) {
                Matcher m = p.matcher(line);
                if (m.find()) {
                    hit = true;
                    if (only && !invert && !count && !quiet) { do c.out.print(m.group() + "\n"); while (m.find()); }
                }
            }
            if (hit == invert) continue;
            matches++;
            if (!count && !quiet && !only) c.out.print((number ? lineNo + ":" : "") + line + "\n");
        }
        if (count) c.out.print(matches + "\n");
        return matches > 0 ? 0 : 1;
    }

    /** sed [-n] [-E] -e SCRIPT...: /re/p, /re/d, Np, N,Mp, s/a/b/[g], q. */
    private static int sed(Shell.Call c) throws IOException {
        boolean quietMode = false, extended = false;
        List<String> scripts = new ArrayList<>();
        String file = null;
        for (int i = 1; i < c.args.size(); i++) {
            String a = c.arg(i);
            if (a.equals("-n")) quietMode = true;
            else if (a.equals("-E") || a.equals("-r")) extended = true;
            else if (a.equals("-e") && i + 1 < c.args.size()) scripts.add(c.arg(++i));
            else if (scripts.isEmpty() && !a.startsWith("-")) scripts.add(a);
            else file = a;
        }
        List<String> commands = new ArrayList<>();
        for (String s : scripts) for (String part : s.split("\n|;(?![^/]*/)")) if (!part.isBlank()) commands.add(part.trim());
        String text = input(c, file);
        if (text == null) return 2;
        String[] lines = text.split("\n", -1);
        int total = text.endsWith("\n") ? lines.length - 1 : lines.length;
        for (int n = 0; n < total; n++) {
            String line = lines[n];
            boolean deleted = false, quit = false;
            StringBuilder printed = new StringBuilder();
            for (String cmd : commands) {
                Matcher address = Pattern.compile("^(?:/((?:\\\\/|[^/])*)/|(\\d+)(?:,(\\d+|\\$))?|\\$)?(.*)$").matcher(cmd);
                if (!address.matches()) return c.fail(1, "bad command '" + cmd + "'");
                boolean applies = true;
                if (address.group(1) != null) {
                    String re = address.group(1).replace("\\/", "/");
                    applies = Pattern.compile(extended ? posixClasses(re) : basic(re)).matcher(line).find();
                } else if (address.group(2) != null) {
                    int from = Integer.parseInt(address.group(2));
                    int to = address.group(3) == null ? from : address.group(3).equals("$") ? total : Integer.parseInt(address.group(3));
                    applies = n + 1 >= from && n + 1 <= to;
                } else if (cmd.startsWith("$")) {
                    applies = n == total - 1;
                }
                String action = address.group(4).trim();
                if (!applies) continue;
                if (action.equals("p")) printed.append(line).append('\n');
                else if (action.equals("d")) { deleted = true; break; }
                else if (action.equals("q")) { quit = true; break; }
                else if (action.startsWith("s") && action.length() > 1) {
                    char sep = action.charAt(1);
                    String[] parts = action.substring(2).split(Pattern.quote(String.valueOf(sep)), -1);
                    if (parts.length < 3) return c.fail(1, "unterminated 's' command");
                    Pattern p = Pattern.compile(extended ? posixClasses(parts[0]) : basic(parts[0]));
                    String replacement = parts[1].replace("\\&", "\u0000").replace("&", "$0").replace("\u0000", "&")
                            .replaceAll("\\\\(\\d)", "\\$$1");
                    line = parts[2].contains("g") ? p.matcher(line).replaceAll(replacement) : p.matcher(line).replaceFirst(replacement);
                } else if (!action.isEmpty()) {
                    return c.fail(1, "unknown command '" + action + "'");
                }
            }
            c.out.print(printed);
            if (!deleted && !quietMode) c.out.print(line + "\n");
            if (quit) break;
        }
        return 0;
    }

    /** The lines of a text; a last newline ends the last line and starts none. */
    static List<String> lines(String text) {
        List<String> lines = new ArrayList<>(Arrays.asList(text.split("\n", -1)));
        if (text.isEmpty() || text.endsWith("\n")) lines.remove(lines.size() - 1);
        return lines;
    }

    private static int headTail(Shell.Call c, boolean head) throws IOException {
        int count = 10;
        String file = null;
        for (int i = 1; i < c.args.size(); i++) {
            String a = c.arg(i);
            if (a.equals("-n") && i + 1 < c.args.size()) count = parseInt(c.arg(++i), 10);
            else if (a.matches("-\\d+")) count = Integer.parseInt(a.substring(1));
            else if (a.matches("-n\\d+")) count = Integer.parseInt(a.substring(2));
            else file = a;
        }
        String text = input(c, file);
        if (text == null) return 1;
        List<String> lines = lines(text);
        List<String> part = head ? lines.subList(0, Math.min(count, lines.size()))
                : lines.subList(Math.max(0, lines.size() - count), lines.size());
        for (String l : part) c.out.print(l + "\n");
        return 0;
    }
}
