/*
 * TV stand-in (part of the simulated Android TV in stubs/tv, not a device build): the two
 * long-running tools that talk over stdin and stdout.
 *   hid -        reads JSON commands, one per line: {"id":N,"command":"register","name":…,
 *                "descriptor":[…]} adds a virtual input device (dumpsys input lists it),
 *                {"id":N,"command":"report","report":[…]} is kept as the device's last input,
 *                {"command":"delay","duration":ms} waits; at the end of stdin the devices go.
 *   app_process  runs the app's input helper when CLASSPATH names its jar: the helper side of the
 *                TDI1 frames (big-endian: magic "TDI1", a type byte, a length, the payload).
 *                It says ready (type 1), then answers each text frame (type 8, strict UTF-8) by
 *                typing the text into the focused field and acknowledging it (type 9); a bad frame
 *                gets an error frame (type 7, a message) and ends the helper with status 3; text
 *                while the screen is off, with no window to take it, gets 7 "INJECT" and status 4.
 */
package tv;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class HelperCommands {
    private static final int MAGIC = 0x54444931;
    private static final String HELPER_CLASS = "dev.tvdebloater.input.InputHelper";

    private HelperCommands() {
    }

    static void register(Map<String, Shell.Command> all) {
        all.put("hid", HelperCommands::hid);
        all.put("app_process", HelperCommands::appProcess);
    }

    private static int hid(Shell.Call c) throws IOException {
        if (c.arg(1) == null) return c.fail(1, "usage: hid FILE (- for stdin)");
        TvState s = c.shell.tv.state;
        Map<Object, Integer> mine = new LinkedHashMap<>();
        String text = null;
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        try {
            byte[] source = "-".equals(c.arg(1)) ? null : s.files.read(FileStore.canonical(c.arg(1), c.shell.cwd));
            java.io.InputStream in = source == null ? c.in : new ByteArrayInputStream(source);
            for (int b; (b = in.read()) >= 0; ) {
                if (b != '\n') { line.write(b); continue; }
                text = line.toString(StandardCharsets.UTF_8).trim();
                line.reset();
                if (!text.isEmpty()) event(c, s, mine, TvState.map(Json.parse(text)));
            }
            text = line.toString(StandardCharsets.UTF_8).trim();
            if (!text.isEmpty()) event(c, s, mine, TvState.map(Json.parse(text)));
            return 0;
        } catch (IllegalArgumentException e) {
            c.err.print("Exception in thread \"main\" java.lang.IllegalStateException: Invalid JSON: " + text + "\n");
            return 1;
        } finally {
            // The tool's end closes its uhid devices, and the input framework forgets them.
            synchronized (s) {
                for (Integer device : mine.values()) s.hidDevices.remove(device);
                s.changed();
            }
        }
    }

    private static void event(Shell.Call c, TvState s, Map<Object, Integer> mine, Map<String, Object> e) {
        String command = String.valueOf(e.get("command"));
        synchronized (s) {
            switch (command) {
                case "register": {
                    if (!(e.get("descriptor") instanceof List) || ((List<?>) e.get("descriptor")).isEmpty()) {
                        throw new IllegalArgumentException("register without a descriptor");
                    }
                    int device = s.nextInputDevice++;
                    mine.put(e.get("id"), device);
                    s.hidDevices.put(device, String.valueOf(e.get("name")));
                    s.logInput("hid register " + e.get("name"));
                    break;
                }
                case "report": {
                    Integer device = mine.get(e.get("id"));
                    if (device == null) {
                        c.err.print("Unknown device id " + e.get("id") + "\n");
                        return;
                    }
                    Map<String, Object> kept = new LinkedHashMap<>();
                    kept.put("device", s.hidDevices.get(device));
                    kept.put("report", new ArrayList<>(TvState.list(e.get("report"))));
                    s.hidReports.add(kept);
                    while (s.hidReports.size() > 20) s.hidReports.remove(0);
                    break;
                }
                case "delay":
                    try {
                        Thread.sleep(Math.min(5000, TvState.num(e.get("duration"), 0)));
                    } catch (InterruptedException ignored) {
                    }
                    return;
                default:
                    c.err.print("Unknown command \"" + command + "\". Ignoring event.\n");
                    return;
            }
            s.changed();
        }
    }

    private static int appProcess(Shell.Call c) throws IOException {
        String classpath = c.env.getOrDefault("CLASSPATH", "");
        String main = c.args.size() > 2 ? c.arg(2) : null;
        TvState s = c.shell.tv.state;
        byte[] jar;
        try {
            jar = classpath.isEmpty() ? null : s.files.read(FileStore.canonical(classpath, c.shell.cwd));
        } catch (IOException e) {
            jar = null;
        }
        if (!HELPER_CLASS.equals(main) || jar == null || !holdsHelper(jar)) {
            c.err.print("Error: Could not find or load main class " + main + "\n"
                    + "Caused by: java.lang.ClassNotFoundException: " + main + "\n");
            return 1;
        }
        String mode = c.arg(3);
        DataOutputStream out = new DataOutputStream(c.rawOut);
        if (!"text".equals(mode) && !"voice-text".equals(mode)) {
            frame(out, 7, "MODE");
            return 2;
        }
        frame(out, 1, "");
        DataInputStream in = new DataInputStream(c.in);
        while (true) {
            int magic;
            try {
                magic = in.readInt();
            } catch (EOFException end) {
                return 0;
            }
            int type;
            byte[] payload;
            try {
                if (magic != MAGIC) {
                    frame(out, 7, "MAGIC");
                    return 3;
                }
                type = in.readUnsignedByte();
                int length = in.readInt();
                if (length < 0 || length > 65536) {
                    frame(out, 7, "FRAME");
                    return 3;
                }
                payload = new byte[length];
                in.readFully(payload);
            } catch (EOFException cut) {
                return 3;
            }
            if (type != 8) {
                frame(out, 7, "FRAME");
                return 3;
            }
            String text;
            try {
                text = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(payload)).toString();
            } catch (CharacterCodingException e) {
                frame(out, 7, "UTF8");
                return 3;
            }
            synchronized (s) {
                if (!s.screenOn) {
                    frame(out, 7, "INJECT");
                    return 4;
                }
                s.focusedText += text;
                s.logInput("helper text " + text);
                s.changed();
            }
            frame(out, 9, "");
        }
    }

    /** Whether the jar could hold the helper: a zip with its dex code or its class. */
    private static boolean holdsHelper(byte[] jar) {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(jar))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.getName().equals("classes.dex") || e.getName().equals(HELPER_CLASS.replace('.', '/') + ".class")) return true;
            }
        } catch (IOException e) {
            return false;
        }
        return false;
    }

    private static void frame(DataOutputStream out, int type, String message) throws IOException {
        byte[] payload = message.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(whole);
        d.writeInt(MAGIC);
        d.writeByte(type);
        d.writeInt(payload.length);
        d.write(payload);
        out.write(whole.toByteArray());
        out.flush();
    }
}
