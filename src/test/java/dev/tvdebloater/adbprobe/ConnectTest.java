/*
 * Checks how the app saves a TV, reconnects to it after an activity restart, and refuses input or
 * devices that do not match. Tests restart the TV server on the same port with other options, so
 * the same saved entry meets a new certificate, a device without TV features, or another serial
 * number. restartApp rebuilds the activity so that only what the app persisted survives, and
 * strings are looked up through localize so assertions hold in any language.
 */
package dev.tvdebloater.adbprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.adb.DeviceConfig;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ConnectTest extends TvTestBase {
    @Test
    public void savedTvIsKeptAcrossARestartAndBadInputIsRefused() throws Exception {
        startTv();
        startApp();
        String invalid = activity.localize("invalid_input");
        steps("tap Add TV", "type Name = Living room", "type Address (IP or host name) = bad host",
                "type ADB port = " + tv.port(), "tap Save TV");
        assertTrue(screen().contains(invalid));
        // 70000 is above 65535, the largest TCP port, so the form is refused again.
        steps("type Address (IP or host name) = 127.0.0.1", "type ADB port = 70000", "tap Save TV");
        assertTrue(screen().contains(invalid));
        // Neither refused attempt stored a device.
        assertTrue(activity.journal.listDevices().isEmpty());
        steps("type ADB port = " + tv.port(), "tap Save TV");
        // Saving does not connect, so the new TV shows as offline.
        assertTrue(screen().contains("Offline: Living room"));
        restartApp();
        steps("tap Saved TVs");
        assertTrue(screen().contains("Living room\n127.0.0.1:" + tv.port()));
    }

    @Test
    public void savedTvConnectsAndComesBackOnlineAfterARestartWithTheSameKey() throws Exception {
        startTv();
        startApp();
        DeviceConfig tvConfig = saveTv(false);
        assertEquals("127.0.0.1", tvConfig.host);
        steps("tap Connect", "wait Online: TCL 55C745");
        // The first connection had the TV accept exactly one key.
        assertEquals(1, tv.keys.keys.size());
        restartApp();
        // The selected TV comes back from prefs and is polled; its signature is accepted, so the
        // TV was not asked to allow another key.
        steps("wait Online: TCL 55C745");
        assertTrue(screen().contains("Living room"));
        assertEquals(1, tv.keys.keys.size());
    }

    @Test
    public void tlsConnectionPinsTheTvsCertificateAndRefusesANewOne() throws Exception {
        startTv();
        startApp();
        int port = connectOverTls();
        // The TLS connection pins the TV's certificate fingerprint on the selected device.
        assertEquals(tv.tls.fingerprint, activity.selectedDevice.fingerprint);
        tv.close();
        // Same port, but TLS required and a new certificate: the pinned fingerprint no longer
        // matches, so Connect must report the change.
        startTv("--port", Integer.toString(port), "--tls-required", "--new-cert");
        steps("tap Connect", "wait " + activity.localize("CERT_CHANGED"));
    }

    @Test
    public void aDeviceThatIsNoTvOrAnotherTvIsRefused() throws Exception {
        startTv("--no-tv-features");
        startApp();
        saveTv(false);
        // A device without TV features is refused with its own message.
        steps("tap Connect", "wait " + activity.localize("V7_NOT_TV"), "tap Close");
        int port = tv.port();
        tv.close();
        startTv("--port", Integer.toString(port));
        steps("tap Connect", "wait Online: TCL 55C745");
        tv.close();
        // Another serial on the same address is reported as a changed device rather than accepted.
        startTv("--port", Integer.toString(port), "--serial", "OTHER0001");
        steps("tap Connect", "wait " + activity.localize("DEVICE_CHANGED"));
        // The saved identity stays that of the first TV.
        assertEquals("TCL55C745A1B2C3", activity.journal.listDevices().get(0).identity);
    }

    /**
     * Runs the full lifecycle to destroy, builds a fresh activity and points the user helper at
     * it, so later steps act on the new instance.
     */
    private void restartApp() throws Exception {
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = user.activity = controller.get();
        user.settle(null);
    }
}
