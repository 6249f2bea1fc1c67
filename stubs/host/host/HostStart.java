/*
 * Host stand-in: the start. Plays the part of the phone or TV that hosts the app: it launches
 * MainActivity under Robolectric and performs a user's steps, one a line, read from the file named
 * by -Dsteps (or standard input when it is "-"):
 *   tap TEXT          taps the view that shows TEXT (a list row taps its list item; "\n" in
 *                     TEXT is a line break)
 *   type HINT = TEXT  types TEXT into the field whose hint or text is HINT
 *   back              presses back (on the top dialog if one is shown)
 *   wait [TEXT]       lets the app run until it is idle, or until TEXT shows (60 s at most)
 *   say WORDS         speaks WORDS to the phone's recognizer once it listens (SpeechHost)
 *   pick FILE         answers the document picker that the app opened, as the phone's user would,
 *                     with FILE on the phone: the document to open, or the new one to save into
 * After the start and each step it prints the texts on the screen and writes a PNG of it into
 * -Dscreens (default target/start). Everything that the app creates, the app creates.
 * The host's part: the AndroidKeyStore that a phone provides (AndroidKeyStoreHost), its speech
 * recognizer with the microphone allowed (SpeechHost), and a TV on
 * the network: the TV stand-in (stubs/tv) on 127.0.0.1, port -Dtv.port (default 5555), with
 * wireless-debugging pairing on -Dtv.pairingPort (default 5556) and code -Dtv.code (default
 * 123456); -Dtv.args adds options (e.g. "--no-tv-features"), -Dtv=off starts none. The network
 * announces that TV over NSD (NsdHost): its adb port (as _adb-tls-connect._tcp with --tls-required,
 * else _adb._tcp) and its pairing port; -Dnsd=off announces nothing, -Dnsd=fail fails discovery.
 * Time passes for the app as it does for the host: the main looper's clock follows the real one.
 */
package host;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import dev.tvdebloater.adbprobe.MainActivity;
import tv.TvStandIn;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class HostStart {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(HostStart.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    public MainActivity activity;
    /** The network's service discovery, answered whenever the app runs. */
    public final NsdHost nsd = new NsdHost();

    @Test
    public void start() throws Exception {
        String steps = System.getProperty("steps", "-");
        BufferedReader in = steps.equals("-")
                ? new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))
                : Files.newBufferedReader(Paths.get(steps));
        File screens = new File(System.getProperty("screens", "target/start"));
        screens.mkdirs();
        AndroidKeyStoreHost.install();
        SpeechHost.install();
        TvStandIn tv = null;
        if (!System.getProperty("tv", "on").equals("off")) {
            List<String> options = new ArrayList<>(List.of("--port", System.getProperty("tv.port", "5555"),
                    "--state", System.getProperty("tv.state", "target/tv-state"),
                    "--pairing-port", System.getProperty("tv.pairingPort", "5556"),
                    "--pairing-code", System.getProperty("tv.code", "123456")));
            String extra = System.getProperty("tv.args", "").trim();
            if (!extra.isEmpty()) options.addAll(List.of(extra.split("\\s+")));
            tv = TvStandIn.start(options.toArray(new String[0]));
            String name = "adb-" + tv.state.prop("ro.serialno") + "-standin";
            if (!System.getProperty("nsd", "on").equals("off")) {
                nsd.announce(name, tv.tlsRequired ? "_adb-tls-connect._tcp" : "_adb._tcp", tv.port());
                nsd.announce(name, "_adb-tls-pairing._tcp", tv.pairingPort());
            }
        }
        nsd.failing = System.getProperty("nsd", "on").equals("fail");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(null);
        int n = 0;
        report(n, "start", screens);
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            step(line);
            report(++n, line, screens);
        }
        if (tv != null) tv.close();
    }

    public void step(String line) throws Exception {
        String verb = line.split(" ", 2)[0];
        // "\n" in a step stands for a line break of the text (e.g. a two-line row).
        String arg = line.length() > verb.length() ? line.substring(verb.length()).trim().replace("\\n", "\n") : "";
        switch (verb) {
            case "tap": {
                View view = find(arg, false);
                if (view == null) throw new AssertionError("nothing shows " + arg);
                if (view.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) view.getParent();
                    int position = list.getPositionForView(view);
                    list.performItemClick(view, position, list.getItemIdAtPosition(position));
                } else {
                    View target = view;
                    while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
                    target.performClick();
                }
                settle(null);
                break;
            }
            case "type": {
                int eq = arg.indexOf(" = ");
                if (eq < 0) throw new AssertionError("type HINT = TEXT");
                View field = find(arg.substring(0, eq), true);
                if (field == null) throw new AssertionError("no field " + arg.substring(0, eq));
                field.requestFocus();
                ((EditText) field).setText(arg.substring(eq + 3));
                settle(null);
                break;
            }
            case "back": {
                Dialog top = topDialog();
                if (top != null) top.onBackPressed(); else activity.onBackPressed();
                settle(null);
                break;
            }
            case "wait":
                settle(arg.isEmpty() ? null : arg);
                break;
            case "pick": {
                org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
                if (asked == null) throw new AssertionError("no document picker is open");
                File file = new File(arg).getAbsoluteFile();
                android.net.Uri uri = android.net.Uri.fromFile(file);
                // Saving into a new document: the picker makes it, and its provider hands the app a
                // stream onto it (Robolectric's ParcelFileDescriptor cannot close on Java 17 without
                // --add-opens java.base/java.io).
                if (android.content.Intent.ACTION_CREATE_DOCUMENT.equals(asked.intent.getAction())) {
                    file.createNewFile();
                    shadowOf(activity.getContentResolver()).registerOutputStreamSupplier(uri, () -> {
                        try {
                            return new FileOutputStream(file);
                        } catch (java.io.FileNotFoundException e) {
                            throw new java.io.UncheckedIOException(e);
                        }
                    });
                }
                shadowOf(activity).receiveResult(asked.intent, android.app.Activity.RESULT_OK, new android.content.Intent().setData(uri));
                settle(null);
                break;
            }
            case "say": {
                long end = System.currentTimeMillis() + 60_000;
                while (SpeechHost.listening() == null && System.currentTimeMillis() < end) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(100);
                }
                if (SpeechHost.listening() == null) throw new AssertionError("no recognizer listens");
                SpeechHost.say(SpeechHost.listening(), arg);
                settle(null);
                break;
            }
            default:
                throw new AssertionError("unknown step " + line);
        }
    }

    /** Runs the main looper, as the host would, until the screen stays the same or shows text. */
    public void settle(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        String last = null;
        int same = 0;
        while (System.currentTimeMillis() < end) {
            nsd.answer(RuntimeEnvironment.getApplication());
            long time = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(clock == 0 ? 0 : Math.max(0, time - clock)));
            clock = time;
            String now = String.join("\n", texts());
            if (text != null ? now.contains(text) : now.equals(last) && ++same >= 5) return;
            if (!now.equals(last)) same = 0;
            last = now;
            Thread.sleep(100);
        }
        if (text != null) throw new AssertionError("never showed " + text);
    }

    /** The real time up to which the app's clock has run (0 before the first settle). */
    private long clock;

    Dialog topDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
        return null;
    }

    /** The windows on screen, the top one last. */
    List<View> roots() {
        List<View> roots = new ArrayList<>();
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        for (String name : global.getViewRootNames()) {
            View root = global.getRootView(name);
            if (root != null && root.isShown()) roots.add(root);
        }
        return roots;
    }

    View find(String text, boolean field) {
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = find(roots.get(i), text, field);
            if (found != null) return found;
        }
        return null;
    }

    View find(View view, String text, boolean field) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && (view instanceof EditText) == field) {
            TextView t = (TextView) view;
            if (text.contentEquals(t.getText()) || field && t.getHint() != null && text.contentEquals(t.getHint())) return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text, field);
                if (found != null) return found;
            }
        }
        return null;
    }

    public List<String> texts() {
        List<String> out = new ArrayList<>();
        for (View root : roots()) collect(root, out);
        return out;
    }

    void collect(View view, List<String> out) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            CharSequence text = t.getText();
            if (text.length() == 0 && t.getHint() != null) out.add("[" + t.getHint() + "]");
            else if (text.length() > 0) out.add(view instanceof EditText ? "[" + text + "]" : text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    void report(int n, String step, File screens) throws Exception {
        System.out.println("== " + n + ": " + step);
        for (String text : texts()) System.out.println("  " + text.replace("\n", "\n  "));
        List<View> roots = roots();
        View base = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, base.getWidth()), Math.max(1, base.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View root : roots) {
            canvas.save();
            canvas.translate((base.getWidth() - root.getWidth()) / 2f, (base.getHeight() - root.getHeight()) / 2f);
            root.draw(canvas);
            canvas.restore();
        }
        File png = new File(screens, String.format("step-%02d.png", n));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  (screen: " + png + ")");
    }
}
