/*
 * Checks the settings page. The chosen language survives both a recreated activity and a restart.
 * Expert mode is saved, but it is dropped when the entitlement is revoked at start. A running
 * shell job can be cancelled while back walks the page stack. The About, Sources, licence and
 * store-link entries also behave correctly with no browser and with no licence file. restartApp
 * stands for a fresh launch inside one test: it destroys the activity and builds a new one over
 * the same application preferences.
 */
package dev.tvdebloater.adbprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.FileNotFoundException;

/** Settings: language, expert mode, cancelling the running job, back; about, licences, sources, the store link. */
public class SettingsTest extends TvTestBase {
    /**
     * A minimal premium purchase body for grantEntitlement, enough to unlock expert mode and the
     * tools.
     */
    static final String PURCHASE = "{\"productIds\":[\"premium_lifetime\"],\"purchaseState\":1}";

    private void restartApp() throws Exception {
        // The old activity goes through pause, stop and destroy before the new one is built, the
        // same order that stop() in the base uses.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Both the test's field and the user driver must point at the new activity, or later steps
        // would act on the destroyed one.
        activity = user.activity = controller.get();
        user.settle(null);
    }

    private String locale() {
        // The first locale of the current configuration, as a language tag such as en-US or en.
        return activity.getResources().getConfiguration().getLocales().get(0).toLanguageTag();
    }

    @Test
    public void chosenLanguageIsAppliedAndKeptAcrossARestart() throws Exception {
        startApp();
        MainActivity before = activity;
        assertEquals("en-US", locale());
        steps("tap Settings", "tap Language", "tap English");
        // Picking a language recreates the activity inside the same controller, so the new
        // instance has to be fetched again.
        activity = user.activity = controller.get();
        assertNotSame(before, activity);
        assertEquals("en", activity.getSharedPreferences("ui", 0).getString("language", ""));
        assertEquals("en", locale());
        restartApp();
        assertEquals("en", locale());
    }

    @Test
    public void expertModeSticksUntilSwitchedOffOrTheEntitlementGoes() throws Exception {
        startApp();
        SharedPreferences ui = activity.getSharedPreferences("ui", 0);
        activity.expertToggle.grantEntitlement(new Purchase(PURCHASE, "test"));
        steps("tap Settings", "tap Expert mode", "wait Turn expert mode off");
        assertTrue(activity.expertMode && ui.getBoolean("expert_mode", false));
        steps("tap Turn expert mode off");
        // Reading with a default of true proves the stored value is false and not just missing.
        assertFalse(activity.expertMode || ui.getBoolean("expert_mode", true));
        steps("tap Expert mode");
        assertTrue(ui.getBoolean("expert_mode", false));
        restartApp();
        // The store holds no purchase: the entitlement is revoked at the start, and expert mode with it.
        assertFalse(activity.expertMode || ui.getBoolean("expert_mode", true));
        steps("tap Settings");
        assertFalse(screen().contains("Turn expert mode off"));
    }

    @Test
    public void cancelStopsTheRunningJobAndBackWalksToTheDevicesPage() throws Exception {
        startTv();
        startApp();
        saveTv(false);
        steps("tap Connect", "wait Online: TCL 55C745");
        activity.expertToggle.grantEntitlement(new Purchase(PURCHASE, "test"));
        long started = System.currentTimeMillis();
        // The empty quotes split the word in the typed command, so "underway" appears only in the
        // output and the wait passes only once the job is running; sleep 30 keeps it running.
        steps("tap Settings", "tap Tools", "tap ADB shell", "type Command = echo under\"\"way; sleep 30", "tap Run", "wait underway");
        assertTrue(activity.jobRunning);
        // Back works while the job runs; the page buttons do not.
        steps("back", "back");
        assertEquals("settings", activity.currentPage);
        steps("tap Cancel the running job", "wait Close");
        // The cancelled job ends as failed, with the Cancelled note just above Close.
        assertTrue(screen().endsWith("Failed\nCancelled\nClose"));
        steps("tap Close");
        assertFalse(activity.jobRunning);
        // Finishing in under 25 seconds proves the cancel cut the 30-second sleep short.
        assertTrue(System.currentTimeMillis() - started < 25_000);
        // Settings was opened from the TV's connection page, which Add TV opened from the devices page.
        steps("back");
        assertEquals("connection", activity.currentPage);
        steps("back");
        assertEquals("devices", activity.currentPage);
        // At the devices page, back has not finished the activity yet; one more back does.
        assertFalse(activity.isFinishing());
        steps("back");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aboutSourcesLicencesAndTheStoreLink() throws Exception {
        startApp();
        steps("tap Settings", "tap About");
        assertTrue(screen().contains(activity.localize("about_text")));
        steps("tap Sources");
        assertTrue(screen().contains("Where the profile data comes from"));
        steps("tap Close", "tap Close", "tap Open-source licenses");
        assertTrue(screen().contains("bcprov-jdk18on"));
        steps("tap Close", "tap Rate on the store");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Only the scheme is checked: the store link must be an https web link.
        assertEquals("https", view.getData().getScheme());
        // Nothing on the device opens a web link.
        shadowOf(activity.getApplication()).checkActivities(true);
        steps("tap Rate on the store");
        // The failed start shows the app's no_browser text instead.
        assertTrue(screen().contains(activity.localize("no_browser")));
    }

    /** The host's assets without the licences file, as a build that left it out. */
    @Implements(value = AssetManager.class, minSdk = 34)
    public static class WithoutNotices extends ShadowArscAssetManager14 {
        /**
         * Opening THIRD_PARTY_NOTICES.txt throws FileNotFoundException; every other name goes on
         * to the ShadowArscAssetManager10 implementation.
         */
        @Implementation
        protected static long nativeOpenAsset(long ptr, String name, int mode) throws FileNotFoundException {
            if (name.equals("THIRD_PARTY_NOTICES.txt")) throw new FileNotFoundException(name);
            return ShadowArscAssetManager10.nativeOpenAsset(ptr, name, mode);
        }
    }

    @Test
    @Config(shadows = WithoutNotices.class)
    public void licencesWithoutTheirFileShowALocalError() throws Exception {
        startApp();
        steps("tap Settings", "tap Open-source licenses");
        // A missing licence file shows the app's local_error text.
        assertTrue(screen().contains(activity.localize("local_error")));
    }
}
