/*
 * Exercises the Tools page's maintenance actions against the simulated TV: hardware diagnostics,
 * ending cached processes, cache trim, reboot, and trust pinning with TV deletion. openTools
 * starts the app and saves the TV but starts no TV, so each test calls startTv first. runs checks
 * the TV's process list under its lock. Journal entries are read newest first to check the
 * recorded action and status.
 */
package dev.tvdebloater.adbprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;


import java.util.List;

/** Diagnostics, RAM cleanup, cache trim and reboot on the Tools page. */
public class MaintenanceTest extends TvTestBase {
    private void openTools() throws Exception {
        startApp();
        saveTv(false);
        steps("tap Tools");
    }

    private boolean runs(String process) {
        synchronized (tv.state) {
            // A process counts only on an exact name match.
            return tv.state.processes.stream().anyMatch(p -> p.name.equals(process));
        }
    }

    @Test
    public void diagnosticsShowsTheTvsHardware() throws Exception {
        startTv();
        openTools();
        steps("tap Diagnostics", "tap Read hardware info", "wait Processor:");
        String screen = screen();
        // Expected strings are built from the TV's own properties, so the checks follow whatever
        // values the TV reports.
        assertTrue(screen.contains("Processor: " + tv.state.prop("ro.soc.model")));
        assertTrue(screen.contains("CPU cores: " + tv.state.cpu.get("cores")));
        assertTrue(screen.contains("ABIs: " + tv.state.prop("ro.product.cpu.abilist")));
        assertTrue(screen.contains(tv.state.network.get("iface") + " · " + tv.state.network.get("address")));
        assertTrue(screen.contains("Screen: " + tv.state.display.get("width") + " × " + tv.state.display.get("height")));
    }

    @Test
    public void ramCleanupEndsTheEligibleProcessesAndShowsMemoryBeforeAndAfter() throws Exception {
        startTv();
        openTools();
        steps("tap Free RAM", "wait Confirm");
        // Protected apps are not offered; persistent ones are offered but the TV keeps them.
        assertFalse(screen().contains("com.google.android.tv.remote.service"));
        assertTrue(screen().contains("com.netflix.ninja"));
        steps("tap Confirm", "wait Available RAM before");
        assertTrue(screen().contains("Processes ended · com.netflix.ninja"));
        assertTrue(screen().contains("Still running · com.android.systemui"));
        // Both listed and unlisted eligible processes must have ended, while systemui and the
        // protected service keep running.
        assertFalse(runs("com.netflix.ninja") || runs("com.tcl.guard"));
        assertTrue(runs("com.android.systemui") && runs("com.google.android.tv.remote.service"));
        JSONObject entry = activity.journal.journalNewestFirst().get(0);
        assertEquals("RAM_CACHED", entry.getString("action"));
        assertEquals("measured", entry.getString("status"));
        // The measured entry must show more available memory after cleanup than in its before
        // snapshot.
        assertTrue(entry.getLong("memAvailableAfter") > entry.getJSONObject("before").getLong("memAvailableBytes"));
    }

    @Test
    public void cacheTrimShowsTheGainThenNoneAndATvWithoutTrimCachesIsRefused() throws Exception {
        startTv();
        openTools();
        steps("tap Clear cache", "tap Confirm", "wait Free before");
        assertTrue(screen().contains("Storage space was freed."));
        synchronized (tv.state) {
            // After the trim, every package on the TV reports cacheKb 0.
            assertTrue(tv.state.packages.values().stream().allMatch(p -> p.cacheKb == 0));
        }
        JSONObject entry = activity.journal.journalNewestFirst().get(0);
        assertEquals("CACHE_STORAGE", entry.getString("action"));
        assertEquals("command_measured", entry.getString("status"));
        // A second trim finds nothing left and reports that no space was freed.
        steps("tap Close", "tap Clear cache", "tap Confirm", "wait Free before");
        assertTrue(screen().contains("No storage space was freed."));
        steps("tap Close");

        // The TV is restarted on the same port so that the saved entry still reaches it, this time
        // without pm trim-caches support.
        int port = tv.port();
        tv.close();
        startTv("--port", Integer.toString(port), "--without", "pm:trim-caches");
        // The planted 50,000 KB cache gives the trim something to free, and it is still there
        // after the refusal.
        tv.state.packages.get("com.netflix.ninja").cacheKb = 50_000;
        steps("tap Clear cache", "tap Confirm", "wait " + activity.localize("CACHE_UNSUPPORTED"));
        assertEquals(50_000, tv.state.packages.get("com.netflix.ninja").cacheKb);
        // Only the two earlier trims are journaled, so the refused trim leaves no entry.
        assertEquals(2, activity.journal.journalNewestFirst().size());
    }

    @Test
    public void rebootAsksFirstThenTheTvRestartsAndItIsJournaled() throws Exception {
        startTv();
        openTools();
        long booted = tv.state.bootTimeMillis;
        // Cancel keeps the boot time and writes no journal entry.
        steps("tap Restart TV", "wait Restart Living room now?", "tap Cancel");
        assertEquals(booted, tv.state.bootTimeMillis);
        assertTrue(activity.journal.journalNewestFirst().isEmpty());
        steps("tap Restart TV", "tap Confirm", "wait Request sent to the TV");
        // The TV goes down a second after it answered.
        for (int i = 0; i < 50 && tv.state.bootTimeMillis == booted; i++) Thread.sleep(100);
        assertNotEquals(booted, tv.state.bootTimeMillis);
        List<JSONObject> journal = activity.journal.journalNewestFirst();
        assertEquals("REBOOT", journal.get(0).getString("action"));
        assertEquals("accepted", journal.get(0).getString("status"));
    }

    @Test
    public void forgottenCertificateIsPinnedAnewAndADeletedTvKeepsItsJournal() throws Exception {
        startTv();
        startApp();
        // The returned port is reused below so that the reset TV answers at the same address.
        int port = connectOverTls();
        String pinned = activity.selectedDevice.fingerprint;
        assertEquals(tv.tls.fingerprint, pinned);
        tv.close();
        // A reset TV: a new certificate, which the pin would refuse.
        startTv("--port", Integer.toString(port), "--tls-required", "--new-cert");
        steps("tap Forget trust", "tap Confirm");
        // Forget trust clears the stored fingerprint to an empty string.
        assertEquals("", activity.journal.listDevices().get(0).fingerprint);
        steps("tap Connect");
        // The loop allows up to 50 wait steps for the app to pin the new certificate after
        // connecting.
        for (int i = 0; i < 50 && !tv.tls.fingerprint.equals(activity.selectedDevice.fingerprint); i++) steps("wait");
        assertNotEquals(pinned, tv.tls.fingerprint);
        assertEquals(tv.tls.fingerprint, activity.journal.listDevices().get(0).fingerprint);

        String id = activity.selectedDevice.id;
        // A reboot is journaled first; then the TV is deleted, which must leave its REBOOT entry
        // and device id in the journal.
        steps("tap Tools", "tap Restart TV", "tap Confirm", "wait Request sent to the TV", "tap Devices", "tap Edit TV",
                "tap Delete TV", "tap Confirm");
        assertTrue(activity.journal.listDevices().isEmpty());
        assertEquals(null, activity.selectedDevice);
        steps("tap Devices");
        assertTrue(screen().contains(activity.localize("no_saved_tvs")));
        JSONObject entry = activity.journal.journalNewestFirst().get(0);
        assertEquals("REBOOT", entry.getString("action"));
        assertEquals(id, entry.getString("device"));
        steps("tap Journal");
        assertTrue(screen().contains("REBOOT · "));
    }
}
