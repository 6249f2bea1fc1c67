/*
 * The app's input helper, run on the TV (bundled as assets/tvdb-input.jar): AdbInputHelper pushes
 * the jar, checks its SHA-256 on the TV and starts it as the shell user with
 *   CLASSPATH=<jar> app_process / dev.tvdebloater.input.InputHelper text <jar>
 * then exchanges TDI1 frames with it over stdin and stdout (big-endian: magic "TDI1", a type byte,
 * a 4-byte length, the payload). The helper says ready (type 1), then types each text frame
 * (type 8, strict UTF-8, at most 65536 bytes) into the TV's focused field and acknowledges it
 * (type 9). An unknown mode gets an error frame (type 7, "MODE") and status 2; a bad frame gets
 * 7 "MAGIC", "FRAME" or "UTF8" and status 3; text the TV refuses gets 7 "INJECT" and status 4.
 * The end of stdin ends it with status 0; the shell line removes the jar afterwards.
 *
 * Typing: key events cannot carry other scripts (the input dispatcher takes only key downs and ups,
 * and the TV's key map has no keys for them), so the helper puts the text on the TV's clipboard
 * and injects KEYCODE_PASTE, which the focused editor answers by inserting the clip; the clipboard
 * keeps the text afterwards. The shell user may do both, through the clipboard service and the
 * input manager. The Android classes are reached by reflection, so this compiles with plain javac;
 * app_process on a TV loads dex code, so a TV build of the jar adds its classes.dex (d8).
 */
package dev.tvdebloater.input;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

public final class InputHelper {
    /** "TDI1", the first four bytes of every frame. */
    static final int MAGIC = 0x54444931;
    static final int READY = 1;
    static final int ERROR = 7;
    static final int TEXT = 8;
    static final int ACK = 9;
    /** The largest payload, as AdbInputHelper.sendText limits it. */
    static final int MAX_PAYLOAD = 65536;

    private InputHelper() {
    }

    public static void main(String[] args) throws IOException {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(FileDescriptor.out));
        DataInputStream in = new DataInputStream(new FileInputStream(FileDescriptor.in));
        System.exit(run(args.length > 0 ? args[0] : "", in, out));
    }

    /** Serves the frames until stdin ends; returns the exit status. */
    static int run(String mode, DataInputStream in, DataOutputStream out) throws IOException {
        if (!mode.equals("text") && !mode.equals("voice-text")) {
            frame(out, ERROR, "MODE");
            return 2;
        }
        frame(out, READY, "");
        while (true) {
            int magic;
            try {
                magic = in.readInt();
            } catch (EOFException end) {
                return 0;
            }
            if (magic != MAGIC) {
                frame(out, ERROR, "MAGIC");
                return 3;
            }
            byte[] payload;
            int type;
            try {
                type = in.readUnsignedByte();
                int length = in.readInt();
                if (length < 0 || length > MAX_PAYLOAD) {
                    frame(out, ERROR, "FRAME");
                    return 3;
                }
                payload = new byte[length];
                in.readFully(payload);
            } catch (EOFException cut) {
                return 3;
            }
            if (type != TEXT) {
                frame(out, ERROR, "FRAME");
                return 3;
            }
            String text;
            try {
                text = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(payload)).toString();
            } catch (CharacterCodingException e) {
                frame(out, ERROR, "UTF8");
                return 3;
            }
            try {
                if (!text.isEmpty()) type(text);
            } catch (Exception e) {
                frame(out, ERROR, "INJECT");
                return 4;
            }
            frame(out, ACK, "");
        }
    }

    /** Puts the text on the clipboard and pastes it into the focused field, waiting until the paste key went in. */
    static void type(String text) throws Exception {
        Object clip = Class.forName("android.content.ClipData").getMethod("newPlainText", CharSequence.class, CharSequence.class)
                .invoke(null, "tvdb-input", text);
        Object binder = Class.forName("android.os.ServiceManager").getMethod("getService", String.class).invoke(null, "clipboard");
        Object clipboard = Class.forName("android.content.IClipboard$Stub").getMethod("asInterface", Class.forName("android.os.IBinder"))
                .invoke(null, binder);
        // setPrimaryClip's parameters differ between versions: (clip, package[, attribution tag][, user][, device]).
        Method set = null;
        for (Method m : clipboard.getClass().getMethods()) {
            if (m.getName().equals("setPrimaryClip") && (set == null || m.getParameterCount() > set.getParameterCount())) set = m;
        }
        if (set == null) throw new IOException("CLIPBOARD");
        Object[] args = new Object[set.getParameterCount()];
        boolean packageSet = false;
        for (int i = 0; i < args.length; i++) {
            Class<?> type = set.getParameterTypes()[i];
            if (type == int.class) args[i] = 0; // user 0, the default display's device
            else if (type == String.class) {
                args[i] = packageSet ? null : "com.android.shell";
                packageSet = true;
            } else args[i] = i == 0 ? clip : null;
        }
        set.invoke(clipboard, args);

        Object manager;
        Method inject;
        Class<?> inputEvent = Class.forName("android.view.InputEvent");
        try {
            // Android 14 and later keep the injecting side in InputManagerGlobal.
            Class<?> global = Class.forName("android.hardware.input.InputManagerGlobal");
            manager = global.getMethod("getInstance").invoke(null);
            inject = global.getMethod("injectInputEvent", inputEvent, int.class);
        } catch (ReflectiveOperationException older) {
            Class<?> im = Class.forName("android.hardware.input.InputManager");
            manager = im.getMethod("getInstance").invoke(null);
            inject = im.getMethod("injectInputEvent", inputEvent, int.class);
        }
        long now = (Long) Class.forName("android.os.SystemClock").getMethod("uptimeMillis").invoke(null);
        for (int action = 0; action <= 1; action++) {
            // KeyEvent(downTime, eventTime, ACTION_DOWN 0 / ACTION_UP 1, KEYCODE_PASTE 279, repeat 0).
            Object key = Class.forName("android.view.KeyEvent").getConstructor(long.class, long.class, int.class, int.class, int.class)
                    .newInstance(now, now, action, 279, 0);
            // Mode 2: INJECT_INPUT_EVENT_MODE_WAIT_FOR_FINISH, so the acknowledgement follows the paste.
            if (!(Boolean) inject.invoke(manager, key, 2)) throw new IOException("INJECT");
        }
    }

    static void frame(DataOutputStream out, int type, String message) throws IOException {
        byte[] payload = message.getBytes(StandardCharsets.UTF_8);
        out.writeInt(MAGIC);
        out.writeByte(type);
        out.writeInt(payload.length);
        out.write(payload);
        out.flush();
    }
}
