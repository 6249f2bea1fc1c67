/*
 * Checks three premium-gated features against the simulated TV: batch actions on selected apps,
 * extended action profiles, and opening one package in expert mode. connect brings the app online,
 * pay grants the premium entitlement through expertToggle, and onTv reads a package's user-0 state
 * under the TV state's lock. legacyBatchRefusesAlexa is shared: it produces the report that offers
 * expert mode. The unpaid test walks through each gate and expects a paywall and no change on the
 * TV.
 */
package dev.tvdebloater.adbprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.Purchase;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Map;

import tv.TvState;

/** Batch actions, extended actions and the expert package, each behind its premium gate. */
public class GatedPackageJobsTest extends TvTestBase {
    /**
     * These package names are present on the simulated TV, and the tests read and change their
     * states.
     */
    static final String YOUTUBE = "com.google.android.youtube.tv", MUSIC = "com.google.android.youtube.tvmusic",
            ALEXA = "com.tcl.smartalexa", TCL_HOME = "com.tcl.tv.tclhome_master";

    void connect() throws Exception {
        startTv();
        startApp();
        saveTv(false);
        steps("tap Connect", "wait Online: TCL 55C745");
    }

    /** Test code alone sets the billing stand-in's answer to paid. */
    void pay() throws Exception {
        // The purchase JSON names the premium_lifetime product with purchaseState 1 and
        // acknowledged true; the plain wait step afterwards lets the UI update for the new
        // entitlement.
        activity.expertToggle.grantEntitlement(new Purchase("{\"productIds\":[\"premium_lifetime\"],\"purchaseState\":1,"
                + "\"packageName\":\"dev.tvdebloater.adbprobe\",\"purchaseToken\":\"test-token\",\"acknowledged\":true}", ""));
        steps("wait");
    }

    TvState.UserState onTv(String pkg) {
        // The lock is held while looking up the package, because the TV's state is also changed by
        // the simulated TV as it serves the app.
        synchronized (tv.state) {
            return tv.state.packages.get(pkg).user(0);
        }
    }

    void openExtended(String profile) throws Exception {
        steps("tap Cleanup", "tap TCL", "tap Extended actions", "tap " + profile, "wait Review changes");
    }

    /**
     * Nothing in the app starts a batch of the verified legacy TCL profile (101) yet, so this runs
     * its worker (PackageDebloater.uninstallLegacy) as a device job, on a TV whose keyboard is Alexa:
     * the legacy check refuses the app that holds that role, and the batch changes nothing.
     */
    void legacyBatchRefusesAlexa() throws Exception {
        synchronized (tv.state) {
            // Setting the TV's default input method to this package gives it the keyboard role,
            // which is what the legacy check refuses.
            tv.state.settings.get("secure").put("default_input_method", ALEXA + "/.VoiceInput");
        }
        activity.runWithDevice(activity.getSelectedDevice(), true,
                connection -> activity.logStore.uninstallLegacy(connection, "101", ALEXA), null);
        // The report offers "Open in expert mode", which the callers tap next.
        steps("wait Open in expert mode");
        assertTrue(screen().contains("No changes available.\n" + ALEXA
                + "\nThis app is in use as the home screen or keyboard on the TV and cannot be changed."));
    }

    @Test
    public void batchDisableOfTwoSelectedAppsChangesBothAndReportsThem() throws Exception {
        connect();
        pay();
        // The search narrows the 39 loaded apps to the two whose names match, and Select all then
        // selects both.
        steps("tap Apps", "tap Reload", "wait 39 apps loaded", "type Search apps = youtube", "tap Menu", "tap Select all");
        assertTrue(screen().contains("2 apps · 2 selected"));
        steps("tap Menu", "tap Batch actions", "tap Disable", "tap Confirm", "wait Close");
        assertTrue(screen().contains("Changed: 2 · failed: 0"));
        assertTrue(screen().contains(YOUTUBE + " · Disabled\n" + MUSIC + " · Disabled"));
        // After the batch disable, both packages read enabled 3 on the TV.
        assertEquals(3, onTv(YOUTUBE).enabled);
        assertEquals(3, onTv(MUSIC).enabled);
        // The newest BATCH entry is searched for, rather than taking entry 0, and its results
        // array must hold one entry per changed app.
        JSONObject batch = activity.journal.journalNewestFirst().stream()
                .filter(e -> e.optString("action").equals("BATCH")).findFirst().orElseThrow();
        assertEquals(2, batch.getJSONArray("results").length());
    }

    @Test
    public void extendedDialogWarnsOfACriticalAppAndAppliesTheRest() throws Exception {
        connect();
        pay();
        openExtended("TCL cytv_tcl · Disable");
        // The page behind the dialog now shows that profile, under its title.
        assertTrue(screen().contains("TCL cytv_tcl · Disable\nReload"));
        assertTrue(screen().contains("Selected: 4"));
        // Meanwhile TCL Home becomes the TV's launcher, which makes it critical.
        synchronized (tv.state) {
            tv.state.preferredHome = TCL_HOME + "/.HomeActivity";
        }
        steps("tap Review changes", "wait Confirm");
        assertTrue(screen().contains(TCL_HOME + "\nCritical: needed by the system, not changed"));
        steps("tap Confirm", "wait Close");
        // The other three packages in the profile are applied and read enabled 3.
        for (String pkg : new String[]{"com.tcl.gallery", "com.tcl.notereminder", ALEXA}) {
            assertTrue(screen().contains(pkg + "\nDisabled"));
            assertEquals(3, onTv(pkg).enabled);
        }
        assertTrue(screen().contains(TCL_HOME + "\nProtected, skipped"));
        // The critical package is reported as skipped, and its state stays at 0.
        assertEquals(0, onTv(TCL_HOME).enabled);

        // The page's common list, reloaded after its dialog: the manual rules that fit this TV,
        // each of which the review accepts.
        steps("tap Close", "tap Common extended actions", "wait Review changes", "back", "tap Reload", "wait Select all",
                "tap Select all", "tap Review changes", "wait Close");
        assertTrue(screen().contains("Extended actions \u00b7 Common extended actions\ncom.tcl.messagebox\nDisabled"));
        assertEquals(3, onTv("com.tcl.messagebox").enabled);
        assertEquals(3, onTv("com.tcl.usercenter").enabled);
    }

    @Test
    public void expertPackageOpensTheAppsPageFilteredToIt() throws Exception {
        connect();
        pay();
        legacyBatchRefusesAlexa();
        // Confirming opens the apps page searched and filtered down to the refused package,
        // already selected.
        steps("tap Open in expert mode", "tap Confirm", "wait 1 apps · 1 selected");
        assertEquals(ALEXA, activity.searchQuery);
        // The row ends with the app's label and then its package name; the second form allows the
        // package name to be shown as the label.
        assertTrue(screen().endsWith("Alexa\n" + ALEXA) || screen().endsWith(ALEXA + "\n" + ALEXA));
        // Entering through this path also stores expert_mode as on in the ui preferences.
        assertTrue(activity.getSharedPreferences("ui", 0).getBoolean("expert_mode", false));
    }

    @Test
    public void eachStopsAtItsPaywallUnpaid() throws Exception {
        connect();
        steps("tap Apps", "tap Reload", "wait 39 apps loaded", "tap Menu", "tap Batch actions");
        // Unpaid, Batch actions shows the premium page titled with that feature.
        assertTrue(screen().contains("Premium\nBatch actions\n"));
        assertTrue(screen().contains("Buy premium"));
        steps("back", "tap Menu", "tap Select all", "wait Buy premium", "back");
        // Select all also stops at the paywall, and nothing is left selected.
        assertTrue(activity.selectedPackages.isEmpty());

        openExtended("TCL cytv_tcl · Disable");
        steps("tap Review changes", "wait Buy premium");
        assertTrue(screen().contains("Premium\nExtended actions · TCL cytv_tcl · Disable\n"));
        // The profile's package is unchanged on the TV because review stopped at the paywall.
        assertEquals(0, onTv("com.tcl.gallery").enabled);
        steps("back", "back");

        legacyBatchRefusesAlexa();
        steps("tap Open in expert mode", "wait Buy premium");
        assertTrue(screen().contains("Premium\nExpert mode\n"));
        // The expert-mode paywall leaves expertMode off.
        assertFalse(activity.expertMode);
    }
}
