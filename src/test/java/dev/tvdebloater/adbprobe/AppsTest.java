/*
 * Drives the apps page through the tap, type and wait steps inherited from TvTestBase against an
 * emulated TV whose package table (tv.state) the tests read and alter directly. Each test first
 * calls openApps, then works through menus with steps and checks both the rendered screen text and
 * the TV's per-user package state afterwards. Every access to tv.state here is made while holding
 * that object's monitor. Journal entries are checked through activity.journal, whose list comes
 * newest first, so the first match of an action is its latest entry.
 */
package dev.tvdebloater.adbprobe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

import tv.TvState;

/** The apps page, one app's actions, app info and APK export, on the stand-in TCL TV. */
public class AppsTest extends TvTestBase {
    /**
     * Package used by most action tests; its label is expected in the optional (green) colour, so
     * the app lets every action run on it.
     */
    static final String NETFLIX = "com.netflix.ninja";

    /** Connects, opens Apps and reloads until the labels read from the TV's APKs show. */
    void openApps() throws Exception {
        startTv();
        startApp();
        // The TV is stored before Connect is tapped, because Connect acts on the saved, selected
        // TV.
        saveTv(false);
        // The count wait alone would let later label assertions run too early; the last wait on a
        // label holds until names read from the APKs are shown.
        steps("tap Connect", "wait Online: TCL 55C745", "tap Apps", "tap Reload", "wait 39 apps loaded", "wait T-Account");
    }

    /** One app's action from its menu, confirmed, until the result shows. */
    void act(String pkg, String action) throws Exception {
        // Each action asks for confirmation, and the wait stops on the result dialog's Close
        // button, so callers tap Close before opening another row.
        steps("tap " + pkg, "tap " + action, "tap Confirm", "wait Close");
    }

    /**
     * User 0's state for pkg, read under the TV state's lock; a package the TV does not know gives
     * a NullPointerException.
     */
    TvState.UserState onTv(String pkg) {
        synchronized (tv.state) {
            return tv.state.packages.get(pkg).user(0);
        }
    }

    /**
     * Rows carry their package name as view tag; a row filtered out of the current tab is not
     * found and gives null.
     */
    ViewGroup row(String pkg) {
        return activity.contentContainer.findViewWithTag(pkg);
    }

    /**
     * Depends on the row layout: child 1 is a group whose first child is the label TextView.
     */
    int labelColor(String pkg) {
        return ((TextView) ((ViewGroup) row(pkg).getChildAt(1)).getChildAt(0)).getCurrentTextColor();
    }

    /**
     * Child 2 of a row is its selection checkbox.
     */
    CheckBox box(String pkg) {
        return (CheckBox) row(pkg).getChildAt(2);
    }

    @Test
    public void listShowsLabelsAndRisksAndNarrowsBySearchTabAndSelection() throws Exception {
        openApps();
        assertTrue(screen().contains("39 apps · 0 selected"));
        assertTrue(screen().contains("Netflix\n" + NETFLIX));
        // Critical red, optional green, unknown amber.
        assertEquals(0xFFFF7A7A, labelColor("android"));
        assertEquals(0xFF38DBC4, labelColor(NETFLIX));
        assertEquals(0xFFFFD166, labelColor("com.android.printspooler"));
        // A critical app's checkbox is disabled, so it can never join a multi-selection.
        assertFalse(box("android").isEnabled());

        steps("tap Disabled apps");
        assertTrue(screen().contains("1 apps · 0 selected\nSelected: 0\nMarket Feedback Agent\ncom.google.android.feedback"));
        steps("tap Menu", "tap Removed apps");
        // With no label read from its APK, the package name is shown twice, as label and as
        // package.
        assertTrue(screen().endsWith("1 apps · 0 selected\nSelected: 0\ncom.tcl.exhibit\ncom.tcl.exhibit"));
        steps("tap User apps");
        assertTrue(screen().endsWith("2 apps · 0 selected\nSelected: 0\nNVIDIA GameStream\ncom.nvidia.nvgamecast\nTED\ncom.ted.android.tv"));

        box("com.ted.android.tv").performClick();
        box("com.nvidia.nvgamecast").performClick();
        assertTrue(screen().contains("2 apps · 2 selected\nSelected: 2"));
        steps("tap Menu", "tap Clear selection");
        assertTrue(screen().contains("2 apps · 0 selected\nSelected: 0"));
        // Clear selection empties the activity's selection set too, not only the counters on
        // screen.
        assertTrue(activity.selectedPackages.isEmpty());

        // A label matches as well as a package name.
        steps("tap Enabled apps", "type Search apps = daydream");
        assertTrue(screen().endsWith("1 apps · 0 selected\nSelected: 0\nBackdrop Daydream\ncom.google.android.backdrop"));
    }

    @Test
    public void eachActionChangesTheTvAndTheListAndIsJournaled() throws Exception {
        openApps();
        act(NETFLIX, "Disable");
        assertTrue(screen().contains(NETFLIX + " · Disabled"));
        // 3 is the platform's disabled-by-user enabled state; the journal's before value 0 is the
        // default state.
        assertEquals(3, onTv(NETFLIX).enabled);
        steps("tap Close", "tap Disabled apps");
        assertTrue(screen().contains("Netflix\n" + NETFLIX));
        JSONObject disable = activity.journal.journalNewestFirst().stream()
                .filter(e -> e.optString("action").equals("DISABLE")).findFirst().orElseThrow();
        assertEquals(NETFLIX, disable.optString("target"));
        assertEquals(0, disable.getJSONObject("before").getInt("enabled"));
        assertTrue(disable.getJSONObject("after").getBoolean("disabled"));

        act(NETFLIX, "Enable");
        // Enable is followed by a re-check of the TV, so the result reads Verified and the state
        // is 1, enabled.
        assertTrue(screen().contains(NETFLIX + " · Verified"));
        assertEquals(1, onTv(NETFLIX).enabled);
        steps("tap Close", "tap All apps");
        // Uninstall removes the package for user 0 only; it then shows under Removed apps, from
        // where Restore installs it again.
        act(NETFLIX, "Uninstall");
        assertTrue(screen().contains(NETFLIX + " · Removed for user"));
        assertFalse(onTv(NETFLIX).installed);
        steps("tap Close", "tap Removed apps");
        assertTrue(screen().contains("Netflix\n" + NETFLIX));
        act(NETFLIX, "Restore");
        assertTrue(onTv(NETFLIX).installed);

        steps("tap Close", "tap All apps");
        act(NETFLIX, "Launch");
        // Launch is only confirmed as accepted; the proof is the TV's foreground component, which
        // begins with the package and a slash.
        assertTrue(screen().contains(NETFLIX + " · Accepted by the TV"));
        synchronized (tv.state) {
            assertTrue(tv.state.foreground.startsWith(NETFLIX + "/"));
        }
        steps("tap Close");
        act(NETFLIX, "Force stop");
        assertTrue(screen().contains(NETFLIX + " · Accepted by the TV"));
        assertTrue(onTv(NETFLIX).stopped);
        synchronized (tv.state) {
            // Data is seeded so that the zero checked after Clear data shows the command really
            // ran.
            tv.state.packages.get(NETFLIX).dataKb = 5000;
        }
        steps("tap Close");
        act(NETFLIX, "Clear data");
        assertTrue(screen().contains(NETFLIX + " · Accepted by the TV"));
        synchronized (tv.state) {
            assertEquals(0, tv.state.packages.get(NETFLIX).dataKb);
        }
    }

    @Test
    public void criticalAppIsRefusedAndAFailedCommandIsReported() throws Exception {
        openApps();
        // The critical app is refused inside the app: nothing reaches the TV, its state stays 0
        // and no journal entry is written.
        steps("tap com.tcl.guard", "tap Disable", "wait Close");
        assertTrue(screen().contains("Failed\nCritical: needed by the system, not changed\n\ncom.tcl.guard"));
        assertEquals(0, onTv("com.tcl.guard").enabled);
        assertTrue(activity.journal.journalNewestFirst().isEmpty());

        // pm enable of an app removed for the user fails on the TV, whatever its exit code says.
        steps("tap Close", "tap Removed apps");
        act("com.tcl.exhibit", "Enable");
        assertTrue(screen().contains("Changed: 0 · failed: 1"));
        assertTrue(screen().contains("com.tcl.exhibit · Failed\nThe TV did not accept the command."));
        JSONObject enable = activity.journal.journalNewestFirst().stream()
                .filter(e -> e.optString("action").equals("ENABLE")).findFirst().orElseThrow();
        // A command whose outcome the app cannot confirm is journaled with status unknown, not as
        // success.
        assertEquals("unknown", enable.optString("status"));
        assertFalse(onTv("com.tcl.exhibit").installed);
    }

    @Test
    public void appInfoShowsTheTvsDumpsys() throws Exception {
        openApps();
        steps("tap " + NETFLIX, "tap Details", "tap App info", "wait Technical output");
        assertTrue(screen().contains("Package [" + NETFLIX + "]"));
        assertTrue(screen().contains("versionName=8.0.1"));
    }

    @Test
    public void exportedApkLandsInTheChosenFileWithTheTvsBytes() throws Exception {
        openApps();
        String apk = "/system/app/Netflix_Activation/Netflix_Activation.apk";
        // Export APK lists the package's APK paths; tapping one asks the phone for a new document.
        steps("tap " + NETFLIX, "tap Details", "tap Export APK", "wait " + apk, "tap " + apk);
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.intent.getAction());
        // The suggested file name is the package, a hyphen and the APK's file name.
        assertEquals(NETFLIX + "-Netflix_Activation.apk", asked.intent.getStringExtra(Intent.EXTRA_TITLE));
        // The phone's document picker makes the new document and answers with it.
        File file = folder.newFile("export.apk");
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        steps("wait Saved");
        byte[] onTv;
        synchronized (tv.state) {
            // The TV's copy is read under the lock and compared byte for byte with the exported
            // file.
            onTv = tv.state.files.read(apk);
        }
        assertArrayEquals(onTv, Files.readAllBytes(file.toPath()));
    }
}
