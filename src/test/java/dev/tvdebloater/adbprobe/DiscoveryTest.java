/*
 * Announces the TV's ADB and pairing services on the test's NSD host, then checks that Find TVs
 * lists each as name, address and kind. Tapping a pairing entry fills the pairing form, and
 * tapping an ADB entry connects. Leaving the page must release the multicast lock and all
 * discovery listeners, and an empty or failed search shows its own message.
 */
package dev.tvdebloater.adbprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.nsd.NsdManager;

import host.NsdHost;

import org.junit.Test;

public class DiscoveryTest extends TvTestBase {
    @Test
    public void foundTvsAreListedAndATapFillsThePairingFormOrConnects() throws Exception {
        startTv("--pairing-port", "0", "--pairing-code", "482913");
        String name = "adb-TCL55C745A1B2C3-standin";
        user.nsd.announce(name, "_adb._tcp", tv.port());
        user.nsd.announce(name, "_adb-tls-pairing._tcp", tv.pairingPort());
        startApp();
        String pairing = name + "\n127.0.0.1:" + tv.pairingPort() + " \u00b7 Pairing";
        String adb = name + "\n127.0.0.1:" + tv.port() + " \u00b7 ADB";
        steps("tap Find TVs", "wait " + adb, "wait " + pairing, "tap " + pairing);
        // The pairing tap fills host, the usual ADB port 5555 and the pairing port, and turns TLS
        // on.
        assertTrue(screen().contains("[127.0.0.1]\n[5555]"));
        assertTrue(screen().contains("[" + tv.pairingPort() + "]"));
        assertTrue(activity.tlsCheckBox.isChecked());
        steps("tap Find TVs", "wait " + adb, "tap " + adb, "wait Online: TCL 55C745");
        // Connecting from the found entry had the TV accept one key.
        assertEquals(1, tv.keys.keys.size());
        // Leaving the page let go of the multicast lock and the discovery listeners.
        NsdManager nsd = activity.getSystemService(NsdManager.class);
        // Each service type must have no listener left, whether the shadow reports null or an
        // empty list.
        for (String type : NsdHost.ADB_TYPES) assertTrue(shadowOf(nsd).getDiscoveryListeners(type) == null || shadowOf(nsd).getDiscoveryListeners(type).isEmpty());
        assertFalse(activity.deviceLink.multicastLock.isHeld());
    }

    @Test
    public void noTvFoundOrAFailedSearchIsSaid() throws Exception {
        startApp();
        steps("tap Find TVs", "wait " + activity.localize("discovery_none"), "back");
        // With the NSD host set to fail, the search reports an error instead of an empty result.
        user.nsd.failing = true;
        steps("tap Find TVs", "wait " + activity.localize("discovery_error"));
    }
}
