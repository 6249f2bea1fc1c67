/*
 * TV stand-in (part of the simulated Android TV in stubs/tv, not a device build): a small sh, the
 * part of the TV's /system/bin/sh that the app's command lines need. It parses quoting ('…', "…",
 * backslash), $VAR ${VAR} $? $(…), VAR=value, ; & && || | ! ( … ) { …; }, if/elif/else/fi,
 * while/until/for, redirections (> >> < n> n>&m to files or /dev/null), and runs each command
 * against the TV state: builtins here, the rest from Commands. Pipes run one stage after the other,
 * each reading the output of the one before. Unknown commands fail as mksh does, with exit 127.
 */
package tv;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Shell {
    /** Where a command reads and writes. */
    public static final class IO {
        public InputStream in;
        public OutputStream out;
        public OutputStream err;

        IO(InputStream in, OutputStream out, OutputStream err) {
            this.in = in;
            this.out = out;
            this.err = err;
        }
    }

    /** One command to run: its words and streams, as a Commands entry gets it. */
    public static final class Call {
        public Shell shell;
        public List<String> args;
        public Map<String, String> env;
        public InputStream in;
        /** The raw output, for commands that write bytes (the input helper's frames, PNGs). */
        public OutputStream rawOut;
        public PrintStream out;
        public PrintStream err;

        public String arg(int i) {
            return i < args.size() ? args.get(i) : null;
        }

        /** Prints "name: message" on stderr and gives status, as toybox tools do. */
        public int fail(int status, String message) {
            err.print(args.get(0) + ": " + message + "\n");
            return status;
        }
    }

    /** A command that runs against the TV. */
    public interface Command {
        int run(Call call) throws IOException;
    }

    /** exit N: ends the shell, or the ( … ) subshell it runs in. */
    static final class Exit extends RuntimeException {
        final int status;

        Exit(int status) {
            super(null, null, false, false);
            this.status = status;
        }
    }

    public final TvStandIn tv;
    public final Map<String, String> vars = new LinkedHashMap<>();
    public String cwd = "/";
    public int status;

    public Shell(TvStandIn tv) {
        this.tv = tv;
        vars.put("PATH", "/product/bin:/apex/com.android.runtime/bin:/system/bin:/system/xbin:/vendor/bin");
        vars.put("HOME", "/");
        vars.put("USER", "shell");
        vars.put("HOSTNAME", tv.state.prop("ro.product.device"));
    }

    private Shell copy() {
        Shell s = new Shell(tv);
        s.vars.putAll(vars);
        s.cwd = cwd;
        s.status = status;
        return s;
    }

    /** Runs a command line to its end and gives its exit status. */
    public int run(String script, InputStream in, OutputStream out, OutputStream err) {
        IO io = new IO(in, out, err);
        try {
            Node node = new Parser(script).parseScript();
            status = node.exec(this, io);
        } catch (Exit e) {
            status = e.status;
        } catch (SyntaxError e) {
            print(err, "/system/bin/sh: " + e.getMessage() + "\n");
            status = 1;
        } catch (IOException e) {
            status = 1;
        } catch (RuntimeException e) {
            // A tool that trips over its input fails like a crashing one, with 255.
            print(err, "/system/bin/sh: " + e + "\n");
            status = 255;
        }
        try {
            out.flush();
            err.flush();
        } catch (IOException ignored) {
        }
        tv.log("sh: " + script.replace('\n', ' ') + "  -> exit " + status);
        return status;
    }

    /**
     * A shell without a command: one command line at a time from stdin until it ends or exit. On a
     * terminal (pty) it shows a prompt, echoes what is typed and ends lines with \r\n.
     */
    public int interactive(InputStream in, OutputStream rawOut, OutputStream rawErr, boolean pty) {
        OutputStream out = pty ? new Terminal(rawOut) : rawOut;
        OutputStream err = pty ? new Terminal(rawErr) : rawErr;
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        try {
            if (pty) print(out, prompt());
            out.flush();
            for (int c; (c = in.read()) >= 0; ) {
                if (c == 0x7f || c == 8) {
                    // Backspace on a terminal: the last character goes, on the screen too.
                    byte[] kept = line.toByteArray();
                    line.reset();
                    if (kept.length > 0) {
                        line.write(kept, 0, kept.length - 1);
                        if (pty) print(rawOut, "\b \b");
                    }
                    continue;
                }
                if (c != '\n' && c != '\r') {
                    line.write(c);
                    if (pty) rawOut.write(c);
                    continue;
                }
                if (pty) print(rawOut, "\r\n");
                String text = line.toString(StandardCharsets.UTF_8);
                line.reset();
                if (!text.isBlank()) {
                    IO io = new IO(in, out, err);
                    try {
                        // Each line typed here is parsed on its own, so a construct spread over
                        // several lines (an if or while whose then or do comes on a later line) is
                        // a syntax error here, where sh would show a continuation prompt and keep
                        // reading.
                        status = new Parser(text).parseScript().exec(this, io);
                    } catch (Exit e) {
                        return e.status;
                    } catch (SyntaxError e) {
                        print(err, "/system/bin/sh: " + e.getMessage() + "\n");
                        status = 1;
                    } catch (RuntimeException e) {
                        print(err, "/system/bin/sh: " + e + "\n");
                        status = 255;
                    }
                }
                if (pty) print(out, prompt());
                out.flush();
            }
        } catch (IOException ignored) {
        }
        return status;
    }

    /** Output to a terminal: each \n becomes \r\n, as a pty does. */
    static final class Terminal extends java.io.FilterOutputStream {
        Terminal(OutputStream out) {
            super(out);
        }

        @Override
        public void write(int b) throws IOException {
            if (b == '\n') out.write('\r');
            out.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            ByteArrayOutputStream converted = new ByteArrayOutputStream(len + 16);
            for (int i = off; i < off + len; i++) {
                if (b[i] == '\n') converted.write('\r');
                converted.write(b[i]);
            }
            out.write(converted.toByteArray());
        }
    }

    private String prompt() {
        return tv.state.prop("ro.product.device") + ":" + cwd + " $ ";
    }

    static void print(OutputStream out, String text) {
        try {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
        }
    }

    // ---------------------------------------------------------------- syntax tree

    interface Node {
        int exec(Shell sh, IO io) throws IOException;
    }

    static final class SyntaxError extends RuntimeException {
        SyntaxError(String message) {
            super(message);
        }
    }

    /** A word as written (quotes kept), or an operator. */
    static final class Token {
        final boolean op;
        final String text;
        /** For a redirection operator: the file descriptor written before it, or -1. */
        int fd = -1;

        Token(boolean op, String text) {
            this.op = op;
            this.text = text;
        }

        boolean is(String s) {
            return text.equals(s);
        }
    }

    static final class Redirect {
        int fd;
        String op;
        String target;
    }

    static final class Simple implements Node {
        final List<String> assigns = new ArrayList<>();
        final List<String> words = new ArrayList<>();
        final List<Redirect> redirects = new ArrayList<>();

        @Override
        public int exec(Shell sh, IO io) throws IOException {
            List<String> argv = new ArrayList<>();
            for (String w : words) argv.addAll(sh.expand(w));
            Map<String, String> assigned = new LinkedHashMap<>();
            for (String a : assigns) {
                int eq = a.indexOf('=');
                assigned.put(a.substring(0, eq), String.join(" ", sh.expandJoined(a.substring(eq + 1))));
            }
            IO own = sh.redirect(io, redirects);
            if (own == null) return 1;
            try {
                if (argv.isEmpty()) {
                    sh.vars.putAll(assigned);
                    return 0;
                }
                Map<String, String> env = new LinkedHashMap<>(sh.vars);
                env.putAll(assigned);
                return sh.call(argv, env, own);
            } finally {
                sh.finish(own, io);
            }
        }
    }

    static final class Pipeline implements Node {
        final List<Node> stages = new ArrayList<>();
        boolean negate;

        @Override
        public int exec(Shell sh, IO io) throws IOException {
            InputStream in = io.in;
            int code = 0;
            // Unlike sh, which runs a pipeline's stages at the same time, each stage here runs to
            // its end before the next starts, and its whole output is held in memory. A stage that
            // never finishes, or one whose reader would stop early, holds up the rest.
            for (int i = 0; i < stages.size(); i++) {
                boolean last = i == stages.size() - 1;
                ByteArrayOutputStream buffer = last ? null : new ByteArrayOutputStream();
                // Stages run in this same shell, so an assignment in a stage stays set, and an
                // exit in any stage ends the whole shell. In sh a stage before the last runs in a
                // subshell, so neither would reach the shell.
                code = stages.get(i).exec(sh, new IO(in, last ? io.out : buffer, io.err));
                if (!last) in = new ByteArrayInputStream(buffer.toByteArray());
            }
            return negate ? (code == 0 ? 1 : 0) : code;
        }
    }

    static final class AndOr implements Node {
        final List<Node> parts = new ArrayList<>();
        final List<String> ops = new ArrayList<>();

        @Override
        public int exec(Shell sh, IO io) throws IOException {
            int code = parts.get(0).exec(sh, io);
            sh.status = code;
            for (int i = 0; i < ops.size(); i++) {
                if (ops.get(i).equals("&&") == (code == 0)) {
                    code = parts.get(i + 1).exec(sh, io);
                    sh.status = code;
                }
            }
            return code;
        }
    }

    static final class Sequence implements Node {
        final List<Node> items = new ArrayList<>();

        @Override
        public int exec(Shell sh, IO io) throws IOException {
            int code = 0;
            for (Node n : items) {
                code = n.exec(sh, io);
                sh.status = code;
            }
            return code;
        }
    }

    /** ( … ): runs in a copy of the shell; exit leaves only the copy. With redirections. */
    static final class Compound implements Node {
        Node body;
        boolean subshell;
        final List<Redirect> redirects = new ArrayList<>();

        @Override
        public int exec(Shell sh, IO io) throws IOException {
            IO own = sh.redirect(io, redirects);
            if (own == null) return 1;
            try {
                if (!subshell) return body.exec(sh, own);
                Shell inner = sh.copy();
                try {
                    return body.exec(inner, own);
                } catch (Exit e) {
                    return e.status;
                }
            } finally {
                sh.finish(own, io);
            }
        }
    }

    static final class If implements Node {
        final List<Node> conditions = new ArrayList<>();
        final List<Node> bodies = new ArrayList<>();
        Node otherwise;

        @Override
        public int exec(Shell sh, IO io) throws IOException {
            for (int i = 0; i < conditions.size(); i++) {
                int c = conditions.get(i).exec(sh, io);
                sh.status = c;
                if (c == 0) return bodies.get(i).exec(sh, io);
            }
            return otherwise == null ? 0 : otherwise.exec(sh, io);
        }
    }

    static final class Loop implements Node {
        Node condition;
        Node body;
        boolean until;
        /** for NAME in WORDS: the loop variable and the words. */
        String variable;
        List<String> items;

        @Override
        public int exec(Shell sh, IO io) throws IOException {
            int code = 0;
            if (variable != null) {
                List<String> values = new ArrayList<>();
                for (String w : items) values.addAll(sh.expand(w));
                for (String v : values) {
                    sh.vars.put(variable, v);
                    code = body.exec(sh, io);
                }
                return code;
            }
            // A bound keeps a runaway loop from holding the TV forever.
            for (int round = 0; round < 100_000; round++) {
                int c = condition.exec(sh, io);
                if ((c == 0) == until) break;
                code = body.exec(sh, io);
            }
            // A loop cut off by the bound ends without any message and gives the status of its
            // last body run; sh sets no such limit.
            return code;
        }
    }

    // ---------------------------------------------------------------- parser

    static final class Parser {
        private final List<Token> tokens;
        private int pos;

        Parser(String text) {
            tokens = lex(text);
        }

        Node parseScript() {
            Node n = parseList(Set.of());
            if (pos < tokens.size()) throw new SyntaxError("syntax error: '" + tokens.get(pos).text + "' unexpected");
            return n;
        }

        private Token peek() {
            return pos < tokens.size() ? tokens.get(pos) : null;
        }

        private boolean at(String text) {
            Token t = peek();
            return t != null && t.is(text);
        }

        private void expect(String text) {
            if (!at(text)) throw new SyntaxError("syntax error: '" + text + "' expected");
            pos++;
        }

        private void skipNewlines() {
            while (at("\n")) pos++;
        }

        private Node parseList(Set<String> ends) {
            Sequence seq = new Sequence();
            while (true) {
                while (at("\n") || at(";")) pos++;
                Token t = peek();
                if (t == null || ends.contains(t.text)) break;
                seq.items.add(parseAndOr());
                // A trailing & only separates commands here. The command before it still runs in
                // the foreground to its end, where sh would start it in the background.
                if (at(";") || at("\n") || at("&")) pos++;
                else if (peek() != null && !ends.contains(peek().text)) throw new SyntaxError("syntax error: '" + peek().text + "' unexpected");
            }
            return seq;
        }

        private Node parseAndOr() {
            AndOr n = new AndOr();
            n.parts.add(parsePipeline());
            while (at("&&") || at("||")) {
                n.ops.add(tokens.get(pos++).text);
                skipNewlines();
                n.parts.add(parsePipeline());
            }
            return n;
        }

        private Node parsePipeline() {
            Pipeline p = new Pipeline();
            if (at("!")) { pos++; p.negate = true; }
            p.stages.add(parseCommand());
            while (at("|")) {
                pos++;
                skipNewlines();
                p.stages.add(parseCommand());
            }
            return p;
        }

        private Node parseCommand() {
            Token t = peek();
            if (t == null) throw new SyntaxError("syntax error: unexpected end of line");
            if (t.op && t.is("(")) {
                pos++;
                Compound c = new Compound();
                c.subshell = true;
                c.body = parseList(Set.of(")"));
                expect(")");
                redirects(c.redirects);
                return c;
            }
            if (!t.op && t.is("{")) {
                pos++;
                Compound c = new Compound();
                c.body = parseList(Set.of("}"));
                expect("}");
                redirects(c.redirects);
                return c;
            }
            if (!t.op && t.is("if")) {
                pos++;
                If n = new If();
                n.conditions.add(parseList(Set.of("then")));
                expect("then");
                n.bodies.add(parseList(Set.of("elif", "else", "fi")));
                while (at("elif")) {
                    pos++;
                    n.conditions.add(parseList(Set.of("then")));
                    expect("then");
                    n.bodies.add(parseList(Set.of("elif", "else", "fi")));
                }
                if (at("else")) {
                    pos++;
                    n.otherwise = parseList(Set.of("fi"));
                }
                expect("fi");
                return n;
            }
            if (!t.op && (t.is("while") || t.is("until"))) {
                pos++;
                Loop n = new Loop();
                n.until = t.is("until");
                n.condition = parseList(Set.of("do"));
                expect("do");
                n.body = parseList(Set.of("done"));
                expect("done");
                return n;
            }
            if (!t.op && t.is("for")) {
                pos++;
                Loop n = new Loop();
                Token name = tokens.get(pos++);
                n.variable = name.text;
                n.items = new ArrayList<>();
                if (at("in")) {
                    pos++;
                    while (peek() != null && !peek().op) n.items.add(tokens.get(pos++).text);
                }
                while (at(";") || at("\n")) pos++;
                expect("do");
                n.body = parseList(Set.of("done"));
                expect("done");
                return n;
            }
            Simple s = new Simple();
            while (true) {
                Token w = peek();
                // A function definition such as f() { …; } is not parsed: the word stops at "(",
                // and parseList then rejects that token as unexpected.
                if (w == null || w.op && !isRedirect(w)) break;
                if (isRedirect(w)) {
                    redirects(s.redirects);
                    continue;
                }
                pos++;
                if (s.words.isEmpty() && w.text.matches("[A-Za-z_][A-Za-z0-9_]*=.*")) s.assigns.add(w.text);
                else s.words.add(w.text);
            }
            if (s.words.isEmpty() && s.assigns.isEmpty() && s.redirects.isEmpty()) {
                throw new SyntaxError("syntax error: '" + (peek() == null ? "newline" : peek().text) + "' unexpected");
            }
            return s;
        }

        private static boolean isRedirect(Token t) {
            return t.op && (t.text.startsWith(">") || t.text.startsWith("<"));
        }

        private void redirects(List<Redirect> into) {
            while (peek() != null && isRedirect(peek())) {
                Token op = tokens.get(pos++);
                Token target = peek();
                if (target == null || target.op) throw new SyntaxError("syntax error: redirection without a file");
                pos++;
                Redirect r = new Redirect();
                r.fd = op.fd >= 0 ? op.fd : op.text.startsWith("<") ? 0 : 1;
                r.op = op.text;
                r.target = target.text;
                into.add(r);
            }
        }
    }

    /** Splits a command line into words (quotes kept for expansion) and operators. */
    static List<Token> lex(String s) {
        List<Token> out = new ArrayList<>();
        int i = 0, n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (c == ' ' || c == '\t') { i++; continue; }
            if (c == '\\' && i + 1 < n && s.charAt(i + 1) == '\n') { i += 2; continue; }
            if (c == '#') {
                while (i < n && s.charAt(i) != '\n') i++;
                continue;
            }
            if (c == '\n' || c == ';' || c == '(' || c == ')') { out.add(new Token(true, String.valueOf(c))); i++; continue; }
            if (c == '&' || c == '|') {
                boolean twice = i + 1 < n && s.charAt(i + 1) == c;
                out.add(new Token(true, twice ? "" + c + c : String.valueOf(c)));
                i += twice ? 2 : 1;
                continue;
            }
            if (c == '<' || c == '>') {
                String op = String.valueOf(c);
                // Only a second ">" or a "&" is joined to the operator. A here-document's <<
                // therefore becomes two "<" tokens, and redirects() rejects it as a redirection
                // without a file.
                if (i + 1 < n && (s.charAt(i + 1) == '>' && c == '>' || s.charAt(i + 1) == '&')) op += s.charAt(i + 1);
                Token t = new Token(true, op);
                // "2>": digits written right before the operator name the descriptor.
                Token before = out.isEmpty() ? null : out.get(out.size() - 1);
                if (before != null && !before.op && before.text.matches("\\d") && i > 0 && Character.isDigit(s.charAt(i - 1))) {
                    out.remove(out.size() - 1);
                    t.fd = Integer.parseInt(before.text);
                }
                out.add(t);
                i += op.length();
                continue;
            }
            int start = i;
            while (i < n) {
                c = s.charAt(i);
                if (" \t\n;&|()<>".indexOf(c) >= 0) break;
                if (c == '\\') { i += 2; continue; }
                if (c == '\'') {
                    int end = s.indexOf('\'', i + 1);
                    if (end < 0) throw new SyntaxError("syntax error: unterminated '");
                    i = end + 1;
                    continue;
                }
                if (c == '"') {
                    i++;
                    while (i < n && s.charAt(i) != '"') {
                        if (s.charAt(i) == '\\') i++;
                        else if (s.charAt(i) == '$' && i + 1 < n && s.charAt(i + 1) == '(') i = skipParens(s, i + 1) - 1;
                        i++;
                    }
                    if (i >= n) throw new SyntaxError("syntax error: unterminated \"");
                    i++;
                    continue;
                }
                if (c == '$' && i + 1 < n && s.charAt(i + 1) == '(') { i = skipParens(s, i + 1); continue; }
                if (c == '$' && i + 1 < n && s.charAt(i + 1) == '{') {
                    int end = s.indexOf('}', i);
                    i = end < 0 ? n : end + 1;
                    continue;
                }
                i++;
            }
            out.add(new Token(false, s.substring(start, Math.min(i, n))));
        }
        return out;
    }

    /** The index after the ')' that closes the '(' at open. */
    private static int skipParens(String s, int open) {
        int depth = 0;
        for (int i = open; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'') { i = s.indexOf('\'', i + 1); if (i < 0) break; continue; }
            if (c == '(') depth++;
            if (c == ')' && --depth == 0) return i + 1;
        }
        throw new SyntaxError("syntax error: unterminated $(");
    }

    // ---------------------------------------------------------------- expansion

    /** A written word as arguments: quotes removed, variables and $(…) expanded, unquoted results split. */
    List<String> expand(String word) throws IOException {
        // Backquotes, ~ and glob characters such as * and ? are kept as written here, where sh
        // would run the command substitution, expand to the home directory or match file names.
        List<String> fields = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean have = false;
        int i = 0, n = word.length();
        while (i < n) {
            char c = word.charAt(i);
            if (c == '\'') {
                int end = word.indexOf('\'', i + 1);
                cur.append(word, i + 1, end);
                have = true;
                i = end + 1;
            } else if (c == '"') {
                have = true;
                i++;
                while (i < n && word.charAt(i) != '"') {
                    char d = word.charAt(i);
                    if (d == '\\' && i + 1 < n && "$`\"\\\n".indexOf(word.charAt(i + 1)) >= 0) {
                        cur.append(word.charAt(i + 1));
                        i += 2;
                    } else if (d == '$') {
                        int[] end = new int[1];
                        cur.append(dollar(word, i, end));
                        i = end[0];
                    } else {
                        cur.append(d);
                        i++;
                    }
                }
                i++;
            } else if (c == '\\') {
                if (i + 1 < n) cur.append(word.charAt(i + 1));
                have = true;
                i += 2;
            } else if (c == '$' && i + 1 < n && (Character.isLetterOrDigit(word.charAt(i + 1)) || "_?#${(@*!".indexOf(word.charAt(i + 1)) >= 0)) {
                int[] end = new int[1];
                String value = dollar(word, i, end);
                i = end[0];
                // Splitting always uses space, tab and newline and ignores IFS. For example, with
                // X set to "a  b", $X gives the two fields a and b.
                String[] parts = value.split("[ \t\n]+", -1);
                for (int p = 0; p < parts.length; p++) {
                    if (p > 0 && (have || cur.length() > 0)) {
                        fields.add(cur.toString());
                        cur.setLength(0);
                        have = false;
                    }
                    cur.append(parts[p]);
                    if (!parts[p].isEmpty()) have = true;
                }
            } else {
                cur.append(c);
                have = true;
                i++;
            }
        }
        if (have || cur.length() > 0) fields.add(cur.toString());
        return fields;
    }

    /** An assignment's value: expanded, never split. */
    List<String> expandJoined(String word) throws IOException {
        // Because the value goes through expand first, unquoted whitespace runs inside it shrink
        // to a single space. With X set to "a  b", Y=$X stores "a b", where sh keeps the value as
        // it is.
        return List.of(String.join(" ", expand(word.isEmpty() ? "''" : word)));
    }

    /** The value of the $-expression at word[i]; end[0] is set to the index after it. */
    private String dollar(String word, int i, int[] end) throws IOException {
        int n = word.length();
        char c = i + 1 < n ? word.charAt(i + 1) : ' ';
        if (c == '(') {
            int close = skipParens(word, i + 1);
            end[0] = close;
            ByteArrayOutputStream captured = new ByteArrayOutputStream();
            Shell inner = copy();
            inner.runQuiet(word.substring(i + 2, close - 1), captured);
            status = inner.status;
            return captured.toString(StandardCharsets.UTF_8).replaceAll("\n+$", "");
        }
        if (c == '{') {
            int close = word.indexOf('}', i);
            end[0] = close + 1;
            String inside = word.substring(i + 2, close);
            int dash = inside.indexOf(":-");
            if (dash >= 0) {
                String v = var(inside.substring(0, dash));
                return v.isEmpty() ? String.join(" ", expand(inside.substring(dash + 2))) : v;
            }
            // Only the :- form is understood. Other forms, such as ${#X} or ${X%suffix}, are
            // looked up as variable names with those characters in them, and so give "".
            return var(inside);
        }
        if ("?#$!@*".indexOf(c) >= 0 || Character.isDigit(c)) {
            end[0] = i + 2;
            return var(String.valueOf(c));
        }
        if (!Character.isLetter(c) && c != '_') {
            end[0] = i + 1;
            return "$";
        }
        int j = i + 1;
        while (j < n && (Character.isLetterOrDigit(word.charAt(j)) || word.charAt(j) == '_')) j++;
        end[0] = j;
        return var(word.substring(i + 1, j));
    }

    private String var(String name) {
        switch (name) {
            case "?": return String.valueOf(status);
            // A fixed number, not a process id as in sh.
            case "$": return "4242";
            // Always 0. Neither sh -c nor a script file sets positional parameters here, so $1 and
            // the rest are empty unless a variable of that name has been set.
            case "#": return "0";
            case "0": return "/system/bin/sh";
            case "PWD": return cwd;
            default: return vars.getOrDefault(name, "");
        }
    }

    private void runQuiet(String script, OutputStream out) {
        try {
            // $(…) reads from an empty stdin, and its stderr is thrown away. In sh the substituted
            // command's stderr still reaches the shell's stderr.
            status = new Parser(script).parseScript().exec(this, new IO(InputStream.nullInputStream(), out, OutputStream.nullOutputStream()));
        } catch (Exit e) {
            status = e.status;
        } catch (IOException | SyntaxError e) {
            status = 1;
        }
    }

    // ---------------------------------------------------------------- running

    /** Opens a command's redirections; null (after an error message) when one cannot be opened. */
    IO redirect(IO io, List<Redirect> redirects) throws IOException {
        if (redirects.isEmpty()) return io;
        IO own = new IO(io.in, io.out, io.err);
        for (Redirect r : redirects) {
            String target = String.join(" ", expand(r.target));
            if (r.op.equals(">&") || r.op.equals("<&")) {
                // Duplicating onto a descriptor other than 1 or 2 is silently ignored, and so is a
                // source descriptor other than 1 or 2. sh would report a bad file descriptor
                // instead.
                OutputStream to = target.equals("1") ? own.out : target.equals("2") ? own.err : null;
                if (r.fd == 1 && to != null) own.out = to;
                else if (r.fd == 2 && to != null) own.err = to;
                continue;
            }
            if (r.op.equals("<")) {
                if (target.equals("/dev/null")) { own.in = InputStream.nullInputStream(); continue; }
                try {
                    own.in = new ByteArrayInputStream(tv.state.files.read(FileStore.canonical(target, cwd)));
                } catch (IOException e) {
                    print(io.err, "/system/bin/sh: " + target + ": " + e.getMessage() + "\n");
                    return null;
                }
                continue;
            }
            OutputStream to;
            if (target.equals("/dev/null")) to = OutputStream.nullOutputStream();
            else {
                String path = FileStore.canonical(target, cwd);
                String error;
                synchronized (tv.state) {
                    error = tv.state.files.write(path, new byte[0], r.op.equals(">>"));
                }
                if (error != null) {
                    print(io.err, "/system/bin/sh: can't create " + target + ": " + error + "\n");
                    return null;
                }
                // Unlike sh, which writes to the file as the command runs, output is gathered in
                // memory and stored by finish() when the command ends. Until then the file is
                // empty, having just been truncated or left as it was for >>.
                to = new FileSink(path);
            }
            if (r.fd == 2) own.err = to;
            else own.out = to;
        }
        return own;
    }

    /** Writes what went into redirected files once the command is done. */
    void finish(IO own, IO outer) {
        for (OutputStream o : new OutputStream[] {own.out, own.err}) {
            if (o instanceof FileSink && o != outer.out && o != outer.err) ((FileSink) o).store();
        }
    }

    /** Output into a file on the TV; stored when the command ends (appending after truncation). */
    final class FileSink extends ByteArrayOutputStream {
        final String path;

        FileSink(String path) {
            this.path = path;
        }

        void store() {
            synchronized (tv.state) {
                tv.state.files.write(path, toByteArray(), true);
                reset();
                tv.state.changed();
            }
        }
    }

    /** Runs one command with its words: a builtin, a TV command, or "not found". */
    public int call(List<String> argv, Map<String, String> env, IO io) throws IOException {
        String name = argv.get(0);
        if (name.contains("/")) name = name.substring(name.lastIndexOf('/') + 1);
        Call c = new Call();
        c.shell = this;
        c.args = new ArrayList<>(argv);
        c.args.set(0, name);
        c.env = env;
        c.in = io.in;
        c.rawOut = io.out;
        c.out = new PrintStream(io.out, false, StandardCharsets.UTF_8);
        c.err = new PrintStream(io.err, false, StandardCharsets.UTF_8);
        try {
            Command command = argv.get(0).contains("/") && !Commands.onPath(argv.get(0)) ? null : Commands.find(tv.state, name);
            if (command == null) {
                c.err.print("/system/bin/sh: " + argv.get(0) + ": inaccessible or not found\n");
                return 127;
            }
            return command.run(c);
        } finally {
            c.out.flush();
            c.err.flush();
        }
    }

    /** sh [-c SCRIPT | FILE]: a shell inside the shell. */
    int sh(Call c) throws IOException {
        Shell inner = copy();
        String script;
        // Words after the script are ignored; in sh they would set $0, $1 and the rest.
        if ("-c".equals(c.arg(1))) {
            if (c.arg(2) == null) return c.fail(2, "-c: option requires an argument");
            script = c.arg(2);
        } else if (c.arg(1) != null) {
            try {
                script = new String(tv.state.files.read(FileStore.canonical(c.arg(1), cwd)), StandardCharsets.UTF_8);
            } catch (IOException e) {
                c.err.print("/system/bin/sh: " + c.arg(1) + ": " + e.getMessage() + "\n");
                return 127;
            }
        } else {
            script = new String(c.in.readAllBytes(), StandardCharsets.UTF_8);
        }
        c.out.flush();
        try {
            return new Parser(script).parseScript().exec(inner, new IO(c.in, c.rawOut, c.err));
        } catch (Exit e) {
            return e.status;
        } catch (SyntaxError e) {
            c.err.print("/system/bin/sh: " + e.getMessage() + "\n");
            return 2;
        }
    }
}
