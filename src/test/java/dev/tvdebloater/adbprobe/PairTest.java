/*
 * Pairs the app with a TLS-only simulated TV through its pairing port and code, then connects. The
 * first test pairs and connects, and the second checks how malformed and wrong codes are handled.
 * The TV is started with pairing port 0, and the port it reports through tv.pairingPort() is typed
 * into the app.
 */
package dev.tvdebloater.adbprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PairTest extends TvTestBase {
    @Test
    public void pairedTvConnectsOverTlsWithoutThePrompt() throws Exception {
        startTv("--tls-required", "--pairing-port", "0", "--pairing-code", "482913");
        startApp();
        saveTv(true);
        // The code typed matches the one the TV was started with, so pairing succeeds.
        steps("type Pairing code (6 digits) = 482913", "type Pairing port = " + tv.pairingPort(), "tap Pair",
                "wait " + activity.localize("paired"));
        // Pairing stores exactly one key on the TV.
        assertEquals(1, tv.keys.keys.size());
        // The TLS-only port lets in paired keys alone; there is no prompt to allow.
        steps("tap Connect", "wait Online: TCL 55C745");
        // After connecting, the app has pinned the TV's certificate fingerprint.
        assertEquals(tv.tls.fingerprint, activity.selectedDevice.fingerprint);
    }

    @Test
    public void malformedCodesAreRefusedAndAWrongCodeTrustsNothing() throws Exception {
        startTv("--tls-required", "--pairing-port", "0", "--pairing-code", "482913");
        startApp();
        saveTv(true);
        // A five-digit code and one with a letter are both refused by the app as invalid input.
        for (String code : new String[] {"12345", "12a456"}) {
            steps("type Pairing code (6 digits) = " + code, "type Pairing port = " + tv.pairingPort(), "tap Pair");
            assertTrue(screen().contains(activity.localize("invalid_input")));
        }
        // A well-formed but wrong code reaches the TV, which leads the app to its PIN message; the
        // TV then holds no keys.
        steps("type Pairing code (6 digits) = 123456", "type Pairing port = " + tv.pairingPort(), "tap Pair",
                "wait " + activity.localize("PIN"));
        assertTrue(tv.keys.keys.isEmpty());
    }
}
