/*
 * Runs commands on the TV through the app's ADB shell page, which sits behind the premium gate.
 * The tests cover streamed stdout and stderr with the exit code, the journal entry, a per-device
 * history of at most 20 commands, copy and clear, input for a running command, the fallback for
 * TVs without shell v2, and the paywall when unpaid. openShell does not start a TV, so each test
 * that connects calls startTv first.
 */
package dev.tvdebloater.adbprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;

import com.android.billingclient.api.Purchase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ShellTest extends TvTestBase {
    /** Connects to the stand-in, grants premium as test code alone, and opens the shell page. */
    private void openShell() throws Exception {
        startApp();
        saveTv(false);
        steps("tap Connect", "wait Online: TCL 55C745");
        // The grant is made directly, with no store purchase, so Tools leads to the shell page.
        activity.expertToggle.grantEntitlement(new Purchase("{\"productIds\":[\"premium_lifetime\"],\"purchaseState\":1}", "test"));
        steps("tap Tools", "tap ADB shell", "wait Run");
    }

    @Test
    public void commandStreamsOutputIsJournaledKeptInHistoryAndCopied() throws Exception {
        startTv();
        // A full history of 20: the new command goes in front and the oldest drops out.
        JSONArray full = new JSONArray();
        for (int i = 0; i < 20; i++) full.put("echo " + i);
        String command = "echo hi; echo err >&2; exit 3";
        openShell();
        String id = activity.selectedDevice.id;
        // History is kept per device under history_ plus the device id, as a JSON array with the
        // newest command first.
        activity.getSharedPreferences("shell", Context.MODE_PRIVATE).edit().putString("history_" + id, full.toString()).commit();
        steps("type Command = " + command, "tap Run", "wait Exit code: 3");
        assertTrue(screen().contains("$ " + command + "\nhi\nerr\nExit code: 3"));
        JSONObject entry = activity.journal.journalNewestFirst().get(0);
        assertEquals("SHELL", entry.getString("action"));
        assertEquals(command, entry.getString("target"));
        // Exit code 3 makes the entry failed; stdout holds only "hi\n" because "err" went to
        // stderr.
        assertEquals("failed", entry.getString("status"));
        assertEquals("hi\n", entry.getString("stdout"));
        JSONArray history = new JSONArray(activity.getSharedPreferences("shell", Context.MODE_PRIVATE).getString("history_" + id, ""));
        assertEquals(20, history.length());
        assertEquals(command, history.getString(0));
        // Before the run, echo 0 to echo 19 sat at indexes 0 to 19. After it, the command is at 0,
        // echo 0 to echo 18 are at 1 to 19, and echo 19 is dropped.
        assertEquals("echo 18", history.getString(19));

        steps("type Command = ls", "tap History", "tap " + command);
        // Picking from the history replaces the typed "ls" instead of adding to it.
        assertEquals(command, activity.inputField.getText().toString());

        steps("tap Copy output", "wait Copied to the clipboard");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("$ " + command + "\nhi\nerr"));
        steps("tap Clear output");
        assertFalse(screen().contains("Exit code"));
    }

    @Test
    public void typedInputReachesTheCommandUntilEndOfInput() throws Exception {
        startTv();
        openShell();
        steps("type Command = cat", "tap Run", "wait");
        steps("type Input for the running command = ping", "tap Send line");
        // cat copies the sent line to its output; it keeps running until input ends, so no exit
        // code shows yet.
        user.settle("\nping");
        assertFalse(screen().contains("Exit code"));
        steps("tap End input", "wait Exit code: 0");
        assertEquals("accepted", activity.journal.journalNewestFirst().get(0).getString("status"));
        // Run is enabled again once the command has exited.
        assertTrue(activity.shellRunButton.isEnabled());
    }

    @Test
    public void withoutShellV2TheCommandRunsLegacyWithItsExitCodeAndNoInput() throws Exception {
        // shell_v2 is removed before the app connects, so the app sees a TV without it.
        startTv().state.adbFeatures.remove("shell_v2");
        openShell();
        steps("type Command = echo hi; cat /sdcard/none; exit 3", "tap Run", "wait Exit code: 3");
        String shown = activity.statusLabel.getText().toString();
        assertTrue(shown, shown.contains("hi\n"));
        assertTrue(shown, shown.contains("No such file or directory"));
        // Both the output and the error text show, along with exit code 3 and a note about the
        // missing shell v2.
        assertTrue(shown, shown.contains("This TV has no shell v2"));
        // Send line stays disabled, since no input can go to a legacy command.
        assertFalse(activity.shellSendButton.isEnabled());
    }

    @Test
    public void unpaidTheShellStopsAtThePaywall() throws Exception {
        startApp();
        steps("tap Tools", "tap ADB shell", "wait Buy premium");
        // Without premium, the shell page is never reached.
        assertNotEquals("shell", activity.currentPage);
    }
}
