/*
 * Connects the app to a test TV and checks two things: remote keys reach the TV as key events in
 * the order they were tapped, and the power key is sent only after the user confirms it.
 */
package dev.tvdebloater.adbprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

public class RemoteTest extends TvTestBase {
    /**
     * saveTv(false) turns the TLS option off, so the connection uses plain adb; the wait text is
     * the name the TV reports once it is online.
     */
    private void openRemote() throws Exception {
        startTv();
        startApp();
        saveTv(false);
        steps("tap Connect", "wait Online: TCL 55C745", "tap Remote control");
    }

    private List<String> tvInput() {
        // inputLog is copied under the lock on tv.state, so the returned list stays fixed while
        // the TV keeps logging.
        synchronized (tv.state) {
            return List.copyOf(tv.state.inputLog);
        }
    }

    @Test
    public void keysReachTheTvInOrderAndAreJournaled() throws Exception {
        openRemote();
        steps("tap ▲", "wait Request sent to the TV", "tap Home", "wait Request sent to the TV",
                "tap Back", "wait Request sent to the TV");
        assertEquals(List.of("keyevent 19", "keyevent 3", "keyevent 4"), tvInput());
        JSONObject last = activity.journal.journalNewestFirst().get(0);
        assertEquals("REMOTE", last.getString("action"));
        // The journal is newest first, so entry 0 is the Back tap, which sends key code 4.
        assertEquals("4", last.getString("target"));
        assertEquals("accepted", last.getString("status"));
    }

    @Test
    public void powerAsksFirstAndIsSentOnlyWhenConfirmed() throws Exception {
        openRemote();
        steps("tap Power");
        assertTrue(screen().contains("Send the power key? The TV may switch off"));
        steps("tap Cancel", "wait");
        // Cancel must leave no key in the log and leave the screen on.
        assertEquals(List.of(), tvInput());
        assertTrue(tv.state.screenOn);
        steps("tap Power", "tap Confirm", "wait Request sent to the TV");
        assertEquals(List.of("keyevent 26"), tvInput());
        assertFalse(tv.state.screenOn);
    }
}
