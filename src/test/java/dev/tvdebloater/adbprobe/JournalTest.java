/*
 * Makes app changes through the apps page and then checks the journal page: its listing and
 * details, JSON export, undo of one operation, restore of the rest, a conflict when an app has
 * changed since, and a refusal when the app is gone. change performs one confirmed action and
 * returns only after the app reports it verified. onTv reads a package's user-0 state under the TV
 * state's lock. The export goes through ACTION_CREATE_DOCUMENT, answered by Robolectric's shadow
 * activity with a temporary file.
 */
package dev.tvdebloater.adbprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

import tv.TvState;

public class JournalTest extends TvTestBase {
    private static final String TED = "com.ted.android.tv", NETFLIX = "com.netflix.ninja";

    private void connect() throws Exception {
        startTv();
        startApp();
        saveTv(false);
        // The wait for the first package shows that the app list finished loading before any test
        // changes apps.
        steps("tap Connect", "wait Online: TCL 55C745", "tap Apps", "tap Reload", "wait " + TED);
    }

    /** One app's action from the apps page, confirmed, until its result dialog is closed. */
    private void change(String pkg, String action) throws Exception {
        // Waiting for "All changes verified" before Close means each call leaves a verified
        // journal entry behind.
        steps("tap Apps", "wait " + pkg, "tap " + pkg, "tap " + action, "wait Confirm", "tap Confirm",
                "wait All changes verified", "tap Close");
    }

    private TvState.UserState onTv(String pkg) {
        synchronized (tv.state) {
            return tv.state.packages.get(pkg).user(0);
        }
    }

    @Test
    public void journalListsTheChangesWithDetailsAndExportsAsJson() throws Exception {
        connect();
        change(TED, "Disable");
        change(NETFLIX, "Uninstall");
        steps("tap Journal", "wait");
        assertTrue(screen().contains("DISABLE " + TED + " · Verified"));
        assertTrue(screen().contains("UNINSTALL " + NETFLIX + " · Verified"));
        // The single uninstall is journaled as a batch operation, and its details list the package
        // with "Removed for user".
        tapInRow("BATCH UNINSTALL", "Details");
        assertTrue(screen(), screen().contains(NETFLIX + "\nRemoved for user"));
        steps("back", "tap Export journal (JSON)");
        // The shadow hands back the activity the app started; receiveResult then answers it with a
        // file URI, as the document picker would.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.intent.getAction());
        assertEquals("application/json", asked.intent.getType());
        File file = folder.newFile("journal.json");
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        steps("wait Saved");
        // The exported document wraps the entries in a "journal" array, and each entry's action
        // and target are joined into "ACTION target" lines to check that both changes are present.
        JSONArray journal = new JSONObject(Files.readString(file.toPath())).getJSONArray("journal");
        StringBuilder targets = new StringBuilder();
        for (int i = 0; i < journal.length(); i++) targets.append(journal.getJSONObject(i).optString("action")).append(' ')
                .append(journal.getJSONObject(i).optString("target")).append('\n');
        assertTrue(targets.toString(), targets.toString().contains("DISABLE " + TED) && targets.toString().contains("UNINSTALL " + NETFLIX));
    }

    @Test
    public void undoRestoresExactlyThatAppAndRestoreAllTheRest() throws Exception {
        connect();
        change(NETFLIX, "Uninstall");
        change(TED, "Disable");
        // After the disable, the first package reads enabled 3.
        assertEquals(3, onTv(TED).enabled);
        steps("tap Journal", "wait");
        // The operation's report undoes its apps after two confirms: the operation, then the apps.
        tapInRow("BATCH DISABLE", "Details");
        steps("tap Undo", "wait Confirm", "tap Confirm", "wait Undo changes", "tap Confirm", "wait");
        // Undo touches only that operation's app: the first package reads 0 again, while the
        // uninstalled one stays gone.
        assertEquals(0, onTv(TED).enabled);
        assertFalse(onTv(NETFLIX).installed);
        assertTrue(screen().contains("DISABLE " + TED + " · Verified · Restored"));
        // The restore plan lists the remaining app, and going back from it changes nothing.
        steps("tap Restore plan", "wait " + NETFLIX + " · Restore", "back");
        assertFalse(onTv(NETFLIX).installed);
        // The apps reload comes first so that Restore all works from the current list; only after
        // its final Restore is the app installed again.
        steps("tap Apps", "tap Reload", "wait", "tap Journal", "tap Restore all", "wait " + NETFLIX, "tap Restore", "wait");
        assertTrue(onTv(NETFLIX).installed);
    }

    @Test
    public void anAppChangedSinceIsAConflictLeftAloneUntilConfirmed() throws Exception {
        connect();
        change(NETFLIX, "Disable");
        steps("tap Disabled apps");
        change(NETFLIX, "Uninstall");
        steps("tap Journal", "wait");
        // The disable is undone after a later uninstall of the same app, so the app reports it as
        // changed since then and acts only after a further confirm.
        tapInRow("DISABLE " + NETFLIX, "Undo");
        steps("tap Confirm", "wait Apps changed since then");
        assertTrue(screen().contains(NETFLIX));
        assertFalse(onTv(NETFLIX).installed);
        // Once confirmed, the app is reinstalled, and its enabled state reads 0.
        steps("tap Confirm", "wait Undo changes", "tap Confirm", "wait");
        assertTrue(onTv(NETFLIX).installed);
        assertEquals(0, onTv(NETFLIX).enabled);
    }

    @Test
    public void undoOfAnAppThatIsGoneIsRefused() throws Exception {
        connect();
        change(TED, "Disable");
        steps("tap Disabled apps");
        change(TED, "Uninstall");
        assertFalse(tv.state.packages.containsKey(TED));
        steps("tap Journal", "wait");
        tapInRow("DISABLE " + TED, "Undo");
        // With the package gone and no APK backup, undo is refused: the package stays absent and
        // the entry is not marked Restored.
        steps("tap Confirm", "wait No APK backup, cannot be reinstalled");
        assertFalse(tv.state.packages.containsKey(TED));
        assertFalse(screen().contains("Restored"));
    }
}
