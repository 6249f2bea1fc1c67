/*
 * Drives the app against a simulated TV through scripted UI steps to check the vendor-profile
 * features: picking a profile before and after a TV is saved, a profile's basic cleanup and its
 * undo through recovery, the NVIDIA GameStream opt-in with before/after screenshots, manual
 * recommendations, and refusal when the TV's brand no longer matches the profile. Each test calls
 * startTv before startApp. Changes to tv.state that a test makes are wrapped in synchronized
 * (tv.state). Results are checked in three places: the screen text, the TV's per-user package
 * state, and the newest journal entry of the action with its per-package result rows.
 */
package dev.tvdebloater.adbprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import tv.TvState;

/** The TV's vendor profile, its basic cleanup, recovery and manual recommendations. */
public class VendorProfileTest extends TvTestBase {
    /**
     * Saves the TV and connects; model must be the text the app shows once online, e.g. "TCL
     * 55C745" by default or "NVIDIA SHIELD Android TV" after the props are changed.
     */
    private void connect(String model) throws Exception {
        saveTv(false);
        steps("tap Connect", "wait Online: " + model);
    }

    private TvState.UserState user0(String packageName) {
        // Reads the TV-side state for user 0, which is where cleanup removes or disables an app.
        return tv.state.packages.get(packageName).user(0);
    }

    /** The newest journal entry of this action, or null. */
    private JSONObject entry(String action) {
        // Because the journal is walked newest first, the first match is the latest run, so a
        // second cleanup in the same test reads its own entry.
        for (JSONObject entry : activity.journal.journalNewestFirst()) if (entry.optString("action").equals(action)) return entry;
        return null;
    }

    private JSONObject row(JSONObject entry, String packageName) {
        JSONArray rows = entry.optJSONArray("results");
        // Each row of the entry's "results" array holds one package with its result and its before
        // and after state.
        for (int i = 0; i < rows.length(); i++) if (rows.optJSONObject(i).optString("package").equals(packageName)) return rows.optJSONObject(i);
        return null;
    }

    @Test
    public void theVendorPickedBeforeAndAfterConnectingIsTheTvsProfile() throws Exception {
        startTv();
        startApp();
        // First run: the vendor is picked before any TV exists, then the TV is set up from there.
        steps("tap Cleanup", "tap TCL", "wait Profile: TCL. Now connect the TV", "type Name = Living room",
                "type Address (IP or host name) = 127.0.0.1", "type ADB port = " + tv.port(),
                "tap Secure connection (TLS, wireless debugging)", "tap Save TV", "tap Connect", "wait Online: TCL 55C745");
        String id = activity.selectedDevice.id;
        // The profile is stored per device under "v7_profile_" plus the device id; the "" default
        // makes a missing key fail the check.
        assertEquals("TCL", activity.getSharedPreferences("ui", 0).getString("v7_profile_" + id, ""));
        steps("tap Devices");
        assertTrue(screen().contains("127.0.0.1:" + tv.port() + " \u00b7 TCL"));
        // With the TV set up, a new pick replaces its profile and shows what the profile offers.
        steps("tap Cleanup", "tap Sony");
        assertTrue(screen().contains("TV profiles\nSony\nTV: Living room"));
        assertTrue(screen().contains("Basic cleanup\nRecovery"));
        assertEquals("Sony", activity.getSharedPreferences("ui", 0).getString("v7_profile_" + id, ""));
    }

    @Test
    public void basicCleanupRemovesTheProfilesAppsSkipsCriticalOnesAndRecoveryBringsThemBack() throws Exception {
        startTv();
        // On this TV the reminder app runs under the system uid, which makes it critical.
        synchronized (tv.state) {
            tv.state.packages.get("com.tcl.notereminder").uid = 1000;
        }
        startApp();
        connect("TCL 55C745");
        steps("tap Cleanup", "tap TCL", "tap Basic cleanup", "wait Run full cleanup");
        assertTrue(screen().contains("com.tcl.gallery\nUninstall"));
        // A profile app that the TV lacks is listed as not found instead of being planned.
        assertTrue(screen().contains("tv.wuaki.apptv\nNot found on this TV"));
        // The GameStream option appears only for the NVIDIA profile, as the Shield test shows.
        assertFalse(screen().contains("GameStream"));
        // Waiting for tv.wuaki.apptv, the last row, makes sure the whole result list is on screen
        // before the checks.
        steps("tap Run full cleanup", "wait Basic cleanup\ntv.wuaki.apptv");
        assertTrue(screen().contains("com.tcl.gallery\nRemoved for user"));
        assertTrue(screen().contains("com.tcl.notereminder\nProtected, skipped"));
        assertTrue(screen().contains("com.google.android.feedback\nRemoved for user"));
        assertFalse(user0("com.tcl.gallery").installed);
        assertFalse(user0("com.google.android.feedback").installed);
        assertTrue(user0("com.tcl.notereminder").installed);
        // The journal entry holds each app's state before and after, as the TV had it.
        JSONObject basic = entry("V7_BASIC");
        assertEquals("TCL", basic.getString("target"));
        // The status is "partial" because the reminder app was skipped as protected.
        assertEquals("partial", basic.getString("status"));
        JSONObject gallery = row(basic, "com.tcl.gallery");
        assertTrue(gallery.getJSONObject("before").getBoolean("installed"));
        assertFalse(gallery.getJSONObject("after").getBoolean("installed"));
        JSONObject reminder = row(basic, "com.tcl.notereminder");
        assertEquals("protected_skip", reminder.getString("result"));

        // Recovery restores the apps that the cleanup removed; the skipped reminder was never
        // removed, so it is not checked here.
        steps("tap Close", "tap Recovery", "tap Undo the basic cleanup", "tap Confirm", "wait Recovery\ntv.wuaki.apptv");
        assertTrue(screen().contains("com.tcl.gallery\nRestored"));
        assertTrue(screen().contains("com.google.android.feedback\nRestored"));
        assertTrue(user0("com.tcl.gallery").installed);
        assertTrue(user0("com.google.android.feedback").installed);
        assertEquals("recovery", entry("V7_RECOVERY").getString("target"));
    }

    @Test
    public void aShieldKeepsGameStreamUnlessTickedAndTheComparisonKeepsBothScreenshots() throws Exception {
        startTv();
        synchronized (tv.state) {
            tv.state.props.put("ro.product.manufacturer", "NVIDIA");
            tv.state.props.put("ro.product.model", "SHIELD Android TV");
            // These props make the app identify the TV as a SHIELD, so the NVIDIA profile matches
            // it.
            tv.state.props.put("ro.build.fingerprint", "NVIDIA/mdarcy/mdarcy:11/RQ1A.210105.003/7094531_2971.7725:user/release-keys");
        }
        startApp();
        connect("NVIDIA SHIELD Android TV");
        steps("tap Cleanup", "tap NVIDIA Shield", "tap Basic cleanup", "wait Run full cleanup");
        assertTrue(screen().contains("com.nvidia.nvgamecast\nDisable"));
        steps("tap Take before/after screenshots for comparison", "tap Run full cleanup", "wait Close");
        // Nothing to change: the results say so, as the journal does.
        assertTrue(screen().endsWith("Basic cleanup\nNo confirmed change\nClose"));
        // GameStream stays in its default state (0) because the opt-out box was not ticked.
        assertEquals(0, user0("com.nvidia.nvgamecast").enabled);
        JSONObject kept = entry("V7_BASIC");
        assertFalse(kept.getBoolean("gameStreamOptOut"));
        // Both screenshots are stored with the journal entry and read back by its "before" and
        // "after" keys.
        assertTrue(activity.journal.readImage(kept, "before").length > 0);
        assertTrue(activity.journal.readImage(kept, "after").length > 0);

        steps("tap Close", "tap Basic cleanup", "wait Run full cleanup", "tap Also turn off NVIDIA GameStream (game casting)",
                "tap Run full cleanup", "wait Close");
        assertTrue(screen().contains("com.nvidia.nvgamecast\nDisabled"));
        // 3 is Android's disabled-by-user state, the same value VoiceSearchTest sets to disable an
        // app.
        assertEquals(3, user0("com.nvidia.nvgamecast").enabled);
        assertTrue(entry("V7_BASIC").getBoolean("gameStreamOptOut"));
        // The screenshot box was not ticked on this run, so the entry has no image key; the choice
        // does not carry over between dialogs.
        assertFalse(entry("V7_BASIC").has("beforeImage"));
    }

    @Test
    public void manualRecommendationsListTheVendorsRulesWithTheirDetailsOnThisTv() throws Exception {
        startTv();
        startApp();
        connect("TCL 55C745");
        // A rule of this vendor whose app the TV lacks, and a rule of another vendor.
        steps("tap Cleanup", "tap TCL", "tap Manual recommendations", "tap TCL", "tap TCL Browser: the maker's web browser",
                "wait com.tcl.browser");
        assertTrue(screen().contains("com.tcl.browser\nNot found on this TV"));
        // With the rule's app absent, no Open app button is shown.
        assertFalse(screen().contains("Open app"));
        steps("tap Close", "tap Manual recommendations", "tap Google TV",
                "tap Ambient Mode: the Google TV screensaver", "wait com.google.android.apps.tv.dreamx");
        // A rule from another vendor's profile on a TCL TV shows the localized profile-mismatch
        // text.
        assertTrue(screen().contains(activity.localize("v6_profile_mismatch")));
        // A rule whose app is on the TV: its details, and its app opens on the Apps page.
        steps("tap Close", "tap Manual recommendations", "tap TCL", "tap T-Guard: the maker's cleaner and security scanner",
                "wait Open app");
        String details = screen();
        assertTrue(details.contains("When it applies:\nWhen you do not use the maker's cleaner"));
        assertTrue(details.contains("Risk:\nMedium: some of the maker's menus"));
        assertTrue(details.contains("What to do:\nDisable it on the Apps page."));
        assertTrue(details.contains("How to undo:\nEnable it again on the Apps page"));
        assertTrue(details.contains("com.tcl.guard\nThis app is installed on the connected TV."));
        steps("tap Open app");
        // Open app moves to the Apps page with the rule's package as the search query.
        assertEquals("com.tcl.guard", activity.searchQuery);
        assertEquals("apps", activity.currentPage);
    }

    @Test
    public void aChangedProfileIsRefusedAndAFailingAppDoesNotStopTheBatch() throws Exception {
        startTv();
        startApp();
        connect("TCL 55C745");
        // The localized PROFILE_CHANGED text serves as the wait target in both refusals below.
        String changed = activity.localize("PROFILE_CHANGED");
        // A profile of another brand is refused before anything is listed.
        steps("tap Cleanup", "tap Sony", "tap Basic cleanup", "wait " + changed, "tap Close");
        // The TV changes brand while the cleanup dialog is open: nothing is changed or journaled.
        steps("tap Change profile", "tap TCL", "tap Basic cleanup", "wait Run full cleanup");
        synchronized (tv.state) {
            // The brand changes after the plan was listed but before it runs, so the run checks
            // the TV's identity again.
            tv.state.props.put("ro.product.manufacturer", "Sony");
            tv.state.props.put("ro.product.model", "KD-55X80K");
        }
        steps("tap Run full cleanup", "wait " + changed, "tap Close");
        assertTrue(user0("com.tcl.gallery").installed);
        // No V7_BASIC entry exists, so the refused run wrote nothing to the journal.
        assertNull(entry("V7_BASIC"));
        // Back to TCL, with an app the TV refuses to remove: the batch goes on past it.
        synchronized (tv.state) {
            tv.state.props.put("ro.product.manufacturer", "TCL");
            tv.state.props.put("ro.product.model", "55C745");
            // protectedPkg makes the simulated TV refuse to remove the gallery app.
            tv.state.packages.get("com.tcl.gallery").protectedPkg = true;
        }
        steps("tap Basic cleanup", "wait Run full cleanup", "tap Run full cleanup", "wait Basic cleanup\ntv.wuaki.apptv");
        assertTrue(screen().contains("com.tcl.gallery\n" + activity.localize("failed")));
        // Here the reminder's uid was left unchanged, so it is removed instead of skipped as
        // protected.
        assertTrue(screen().contains("com.tcl.notereminder\nRemoved for user"));
        assertTrue(user0("com.tcl.gallery").installed);
        assertFalse(user0("com.tcl.notereminder").installed);
        assertEquals("partial", entry("V7_BASIC").getString("status"));
    }
}
