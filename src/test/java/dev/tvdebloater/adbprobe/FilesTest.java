/*
 * Drives the app's file browser and APK install against a simulated TV through scripted UI steps.
 * It checks the results in the TV's backing files under the JUnit temporary folder and in the
 * app's journal. connect and openFiles bring the app to a connected TV's files page. tvFile maps
 * an app-side path to the backing file so assertions read the TV's storage directly. tapMenuOf
 * opens a row's menu by walking the page's views. The tests cover making, renaming and deleting a
 * folder, an upload and download round trip, protected paths, a download whose source grows
 * between STAT and RECV, and an APK install with its cache copy.
 */
package dev.tvdebloater.adbprobe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

import tv.Apk;
import tv.FileStore;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FilesTest extends TvTestBase {
    /**
     * Order matters: the TV must be running before the app starts, and saveTv(false) stores its
     * entry so that the Connect tap has a target; the wait holds until the app reports the TV
     * online.
     */
    private void connect() throws Exception {
        startTv();
        startApp();
        saveTv(false);
        steps("tap Connect", "wait Online: TCL 55C745");
    }

    private void openFiles() throws Exception {
        connect();
        steps("tap Files", "wait items");
    }

    /** The TV's file at a path as the app names it (/sdcard/…). */
    private File tvFile(String path) {
        // The result is a plain java.io.File built from "tv/fs" plus FileStore.canonical(path,
        // "/") under the temporary folder, so checks see what the TV stored without going through
        // the app.
        return new File(folder.getRoot(), "tv/fs" + FileStore.canonical(path, "/"));
    }

    /** Lets the app run until its device job is done. */
    private void idle() throws Exception {
        // The do-while settles at least once, so a job that the last tap only queued gets the
        // chance to set jobRunning before the flag is tested; then it keeps settling until the
        // flag clears.
        do user.settle(null); while (activity.jobRunning);
    }

    /** Taps the "⋮" beside the files page row that shows this text. */
    private void tapMenuOf(String row) throws Exception {
        // Only direct children of contentLayout are scanned, and a row qualifies only as a
        // ViewGroup with exactly two children whose first shows the given text.
        for (int i = 0; i < activity.contentLayout.getChildCount(); i++) {
            View child = activity.contentLayout.getChildAt(i);
            // The first child of any two-child group is cast to TextView, so such a row that
            // starts with another view type throws ClassCastException. contentEquals compares the
            // CharSequence, so styled text still matches a plain String.
            if (child instanceof ViewGroup && ((ViewGroup) child).getChildCount() == 2
                    && row.contentEquals(((TextView) ((ViewGroup) child).getChildAt(0)).getText())) {
                ((ViewGroup) child).getChildAt(1).performClick();
                user.settle(null);
                return;
            }
        }
        // Reaching the end of the loop means no row matched, and the test fails with the missing
        // label.
        throw new AssertionError("no row " + row);
    }

    @Test
    public void folderIsListedFirstMadeRenamedAndDeleted() throws Exception {
        openFiles();
        String listed = screen();
        // Folders are marked with ▸ and each is followed by its ⋮ menu, in alphabetical order
        // under the item count; contains rather than equals lets other page text surround the
        // listing.
        assertTrue(listed, listed.contains("5 items\n▸ Android\n⋮\n▸ Download\n⋮\n▸ Movies\n⋮\n▸ Music\n⋮\n▸ Pictures"));
        steps("tap ▸ Download", "wait welcome.txt");
        assertEquals("/sdcard/Download", activity.currentPath);
        steps("tap Up one folder", "wait ▸ Pictures");
        // The new-folder flow takes two Confirm taps before the folder is listed.
        steps("tap New folder", "type New folder = Shows", "tap Confirm", "tap Confirm", "wait ▸ Shows");
        assertTrue(tvFile("/sdcard/Shows").isDirectory());
        tapMenuOf("▸ Shows");
        steps("tap Rename", "type Rename = Series", "tap Confirm", "tap Confirm", "wait ▸ Series");
        // A rename must move the directory: the old path is gone and the new one is a directory.
        assertFalse(tvFile("/sdcard/Shows").exists());
        assertTrue(tvFile("/sdcard/Series").isDirectory());
        tapMenuOf("▸ Series");
        // Waiting for "5 items" means the listing is back to the five folders it started with.
        steps("tap Delete", "tap Confirm", "wait 5 items");
        assertFalse(tvFile("/sdcard/Series").exists());
        // The newest journal entry is the delete, and its status must read verified.
        assertEquals("DELETE_FILE", activity.journal.journalNewestFirst().get(0).getString("action"));
        assertEquals("verified", activity.journal.journalNewestFirst().get(0).getString("status"));
    }

    @Test
    public void uploadedFileArrivesWithItsBytesAndDownloadsBackEqual() throws Exception {
        File local = folder.newFile("clip.bin");
        // Seed 7 makes the 200,000 random bytes identical on every run, so a failure can be
        // reproduced.
        byte[] bytes = new byte[200_000];
        new java.util.Random(7).nextBytes(bytes);
        Files.write(local.toPath(), bytes);
        openFiles();
        steps("tap ▸ Movies", "wait 0 items", "tap Upload a file", "pick " + local);
        // Files are marked ▹, and the size is formatted by the app's own formatSize, so the label
        // matches whatever unit the app picks.
        String row = "▹ clip.bin · " + activity.formatSize(bytes.length);
        user.settle(row);
        // The bytes on the TV side must equal the local file exactly, which catches truncation or
        // corruption in the upload.
        assertArrayEquals(bytes, Files.readAllBytes(tvFile("/sdcard/Movies/clip.bin").toPath()));
        assertEquals("UPLOAD", activity.journal.journalNewestFirst().get(0).getString("action"));

        File saved = new File(folder.getRoot(), "saved.bin");
        steps("tap " + row, "tap Save to the phone", "pick " + saved, "wait Saved");
        // The "Failed" check makes sure that a failure message did not appear alongside "Saved".
        assertFalse(screen().contains("Failed"));
        assertArrayEquals(bytes, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void protectedPathIsRefusedAndADownloadThatChangedSizeFails() throws Exception {
        openFiles();
        steps("type Folder on the TV = /sdcard/Android/data", "tap Open folder", "wait 0 items", "tap New folder",
                "type New folder = mine", "tap Confirm", "tap Confirm", "wait This path is protected and cannot be changed.", "tap Close");
        // The refusal must leave nothing behind on the TV's storage.
        assertFalse(tvFile("/sdcard/Android/data/mine").exists());
        // Shared storage matches names in any case, so DATA is the app data folder too.
        steps("type Folder on the TV = /sdcard/Android", "tap Open folder", "wait ▸ obb", "tap New folder",
                "type New folder = DATA", "tap Confirm", "tap Confirm", "wait This path is protected and cannot be changed.", "tap Close");
        assertFalse(tvFile("/sdcard/Android/DATA").exists());

        // Another writer on the TV appends to the file between the download's STAT and its RECV.
        File welcome = tvFile("/sdcard/Download/welcome.txt");
        // The size is read before the hook appends, so the row label matches the listing the app
        // shows.
        String row = "▹ welcome.txt · " + activity.formatSize(welcome.length());
        // The hook sees each sync request. Only the RECV for welcome.txt appends five bytes, so
        // the size the app learned earlier no longer matches what it receives. The IOException is
        // rethrown unchecked because the lambda cannot throw a checked exception.
        tv.onSync = request -> {
            if (request.equals("RECV /sdcard/Download/welcome.txt")) {
                try {
                    Files.write(welcome.toPath(), "more\n".getBytes(StandardCharsets.UTF_8), java.nio.file.StandardOpenOption.APPEND);
                } catch (java.io.IOException e) {
                    throw new java.io.UncheckedIOException(e);
                }
            }
        };
        // The download must end with the app's "did not confirm" message rather than "Saved".
        steps("type Folder on the TV = /sdcard/Download", "tap Open folder", "wait welcome.txt", "tap " + row,
                "tap Save to the phone", "pick " + folder.getRoot() + "/welcome.txt", "wait The TV did not confirm the change.");
    }

    @Test
    public void apkPickedOnThePhoneInstallsOnTheTvAndCancelDropsItsCopy() throws Exception {
        File apk = folder.newFile("player.apk");
        // Apk.build produces an APK with this package name, version code 12, version name "1.2"
        // and label, which the later checks look for.
        Files.write(apk.toPath(), Apk.build("com.example.player", 12, "1.2", "Example Player"));
        connect();
        steps("tap Tools", "tap Install APK", "pick " + apk, "wait com.example.player");
        // Picking the file leaves exactly one install-* copy in the app's cache while the
        // confirmation is shown.
        assertEquals(1, activity.getCacheDir().listFiles((dir, name) -> name.startsWith("install-")).length);
        steps("tap Cancel");
        assertFalse(tv.state.packages.containsKey("com.example.player"));
        // Cancel must both skip the install and delete that cache copy.
        assertEquals(0, activity.getCacheDir().listFiles((dir, name) -> name.startsWith("install-")).length);
        steps("tap Install APK", "pick " + apk, "wait com.example.player", "tap Confirm");
        // The install runs as a device job after Confirm returns, so the test idles until the job
        // ends before reading the TV's state.
        idle();
        assertTrue(tv.state.packages.get("com.example.player").user(0).installed);
        assertEquals("INSTALL", activity.journal.journalNewestFirst().get(0).getString("action"));
        // After a completed install, the cache copy is removed as well.
        assertEquals(0, activity.getCacheDir().listFiles((dir, name) -> name.startsWith("install-")).length);
        // Reloading the apps page must list the installed app by its label.
        steps("tap Apps", "tap Reload", "wait Example Player");
    }
}
