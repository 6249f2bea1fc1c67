/*
 * Types text on a connected TV from the remote page and checks what reaches the focused field.
 * ASCII text is typed directly, with a tab sent as a key press. Other text goes through a helper
 * jar, which the app pushes, runs and then removes from the TV. The tests also cover the length
 * limit and the helper's failure messages.
 */
package dev.tvdebloater.adbprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class SendTextTest extends TvTestBase {
    private void openRemote() throws Exception {
        startTv();
        startApp();
        saveTv(false);
        steps("tap Connect", "wait Online: TCL 55C745", "tap Remote control");
    }

    private String typed() {
        // Read under the lock on tv.state.
        synchronized (tv.state) {
            return tv.state.focusedText;
        }
    }

    /** Waits until the helper's jar is gone from the TV again (the app removes it after each run). */
    private void noJarLeft() throws Exception {
        // Polls up to 50 times at 100 ms, about five seconds, for any file whose name starts with
        // tvdb-input; the assertion after the loop prints the folder listing if it fails.
        for (int i = 0; i < 50 && tv.state.files.list("/data/local/tmp").stream().anyMatch(f -> f.startsWith("tvdb-input")); i++) {
            Thread.sleep(100);
        }
        assertFalse(tv.state.files.list("/data/local/tmp").toString(),
                tv.state.files.list("/data/local/tmp").stream().anyMatch(f -> f.startsWith("tvdb-input")));
    }

    @Test
    public void asciiTextIsTypedWithItsSpacesQuotesAndKeys() throws Exception {
        openRemote();
        steps("type Text to type on the TV = it's \"hello  world\" 100%s\tok", "tap Send text", "wait Text sent to the TV");
        // The tab is missing from the text because it goes as key code 61, the tab key; the double
        // space, the quotes and %s arrive unchanged.
        assertEquals("it's \"hello  world\" 100%sok", typed());
        assertTrue(tv.state.inputLog.contains("keyevent 61"));
        JSONObject entry = activity.journal.journalNewestFirst().get(0);
        assertEquals("REMOTE", entry.getString("action"));
        assertEquals("TEXT", entry.getString("target"));
        assertEquals("accepted", entry.getString("status"));
    }

    @Test
    public void otherTextGoesThroughTheHelperJar() throws Exception {
        openRemote();
        steps("type Text to type on the TV = Привет, мир", "tap Send text", "wait Text sent to the TV");
        assertEquals("Привет, мир", typed());
        // The TV logs text typed by the helper with the "helper text" prefix.
        assertTrue(tv.state.inputLog.contains("helper text Привет, мир"));
        noJarLeft();
    }

    @Test
    public void emptyTextSendsNothingAndOverLongTextIsRefused() throws Exception {
        openRemote();
        steps("tap Send text", "wait");
        // With an empty field, no request is made and nothing is journaled.
        assertTrue(activity.journal.journalNewestFirst().isEmpty());
        // 16385 characters is one past the limit, so the text is refused before anything is sent
        // or journaled; 16384 below is accepted in full.
        steps("type Text to type on the TV = " + "a".repeat(16385), "tap Send text", "wait The text is too long.");
        assertTrue(activity.journal.journalNewestFirst().isEmpty());
        steps("back", "type Text to type on the TV = " + "a".repeat(16384), "tap Send text", "wait Text sent to the TV");
        assertEquals(16384, typed().length());
    }

    @Test
    public void helperChecksumFailureAndErrorFrameShowTheirMessage() throws Exception {
        openRemote();
        // A TV without sha256sum cannot prove the pushed jar: the helper never runs.
        tv.state.missingCommands.add("sha256sum");
        // Without sha256sum the pushed jar cannot be checked, and the app reports that helper text
        // input is unsupported.
        steps("type Text to type on the TV = Привет", "tap Send text", "wait Text input through the helper is not supported on this TV.");
        // Nothing was typed, so the helper never ran.
        assertTrue(tv.state.inputLog.isEmpty());
        noJarLeft();
        // With the screen off the helper answers the text with an error frame.
        tv.state.missingCommands.clear();
        tv.state.screenOn = false;
        steps("back", "tap Send text", "wait Text input through the helper is not supported on this TV.");
        assertEquals("", typed());
        // The helper's error frame is journaled with the status unknown.
        assertEquals("unknown", activity.journal.journalNewestFirst().get(0).getString("status"));
        noJarLeft();
    }
}
