package dev.tvdebloater.adbprobe;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import app.adb.DeviceConfig;

import host.AndroidKeyStoreHost;
import host.HostStart;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import tv.TvStandIn;

import java.util.ArrayList;
import java.util.List;

/**
 * The app as its user runs it: MainActivity under Robolectric with the host's parts, a TV
 * stand-in on 127.0.0.1, and the user's steps played through HostStart ("tap …", "type … = …",
 * "back", "wait …").
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public abstract class TvTestBase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected TvStandIn tv;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected final HostStart user = new HostStart();

    /** Starts a TV stand-in with these extra options, keeping its state in this test's folder. */
    protected TvStandIn startTv(String... options) throws Exception {
        List<String> args = new ArrayList<>(List.of("--port", "0", "--state", folder.getRoot() + "/tv"));
        args.addAll(List.of(options));
        return tv = TvStandIn.start(args.toArray(new String[0]));
    }

    /** Starts the app past its first-run notice and guide. */
    protected MainActivity startApp() throws Exception {
        AndroidKeyStoreHost.install();
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("ui", 0).edit().putBoolean("v4_safety_ack", true).putBoolean("v4_guide_done", true).apply();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = user.activity = controller.get();
        user.settle(null);
        return activity;
    }

    /** Saves the TV stand-in as the selected TV, as the connection page's form does. */
    protected DeviceConfig saveTv(boolean tls) throws Exception {
        steps("tap Add TV", "type Name = Living room", "type Address (IP or host name) = 127.0.0.1",
                "type ADB port = " + tv.port());
        if (!tls) steps("tap Secure connection (TLS, wireless debugging)");
        steps("tap Save TV");
        return activity.selectedDevice;
    }

    /**
     * Saves the TV, allows the app's key once over plain adb, then connects to it again as a
     * TLS-only TV on the same port, which it returns.
     */
    protected int connectOverTls() throws Exception {
        saveTv(false);
        // Allowed once over plain adb, then the TV turns to wireless debugging (TLS only).
        steps("tap Connect", "wait Online: TCL 55C745");
        int port = tv.port();
        tv.close();
        startTv("--port", Integer.toString(port), "--tls-required");
        steps("tap Secure connection (TLS, wireless debugging)", "tap Save TV", "tap Connect", "wait Online: TCL 55C745");
        return port;
    }

    protected void steps(String... lines) throws Exception {
        for (String line : lines) user.step(line);
    }

    protected String screen() {
        return String.join("\n", user.texts());
    }

    /** Taps the button showing button in the page's row (a list entry) whose text contains row. */
    protected void tapInRow(String row, String button) throws Exception {
        android.view.View text = find(activity.contentLayout, v -> v.toString().contains(row));
        if (text == null) throw new AssertionError("no row " + row);
        android.view.View click = find((android.view.View) text.getParent(), v -> v.toString().equals(button));
        if (click == null) throw new AssertionError("no " + button + " in " + row);
        click.performClick();
        user.settle(null);
    }

    private static android.view.View find(android.view.View view, java.util.function.Predicate<CharSequence> text) {
        if (view instanceof android.widget.TextView && text.test(((android.widget.TextView) view).getText())) return view;
        if (!(view instanceof android.view.ViewGroup)) return null;
        android.view.ViewGroup group = (android.view.ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            android.view.View found = find(group.getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @After
    public void stop() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        if (tv != null) tv.close();
    }
}
