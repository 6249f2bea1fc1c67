/*
 * Checks the screenshot page from end to end: the capture from the TV, the preview bytes held in
 * activity.iconBytes, saving through a create-document request, sharing through a content URI,
 * refusing damaged files, and before/after comparisons stored in the journal. Hooks on tv.onSync
 * change the TV's file during the app's file-sync requests, which fakes a damaged capture. tvTmp
 * checks that no capture file is left in the TV's temp folder afterwards.
 */
package dev.tvdebloater.adbprobe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

public class ScreenshotTest extends TvTestBase {
    /**
     * Package of an app on the TV; the comparison test disables it so that the TV changes between
     * the two captures.
     */
    private static final String TED = "com.ted.android.tv";

    private void openShots() throws Exception {
        startTv();
        startApp();
        saveTv(false);
        steps("tap Connect", "wait Online: TCL 55C745", "tap Screenshots");
    }

    /** The TV's temporary files, where screencap writes. */
    private String[] tvTmp() {
        synchronized (tv.state) {
            // The TV's /data/local/tmp is mirrored under the state folder that startTv set up; it
            // is listed under the lock on tv.state, like the other reads of the TV's state.
            return new File(folder.getRoot(), "tv/fs/data/local/tmp").list((dir, name) -> name.startsWith("tvdebloater-shot-"));
        }
    }

    @Test
    public void screenshotShowsSavesAsPngAndShares() throws Exception {
        openShots();
        steps("tap Take screenshot", "wait Screenshot ready");
        byte[] png = activity.iconBytes;
        // Decoding has to succeed and give the capture's full width of 1920 pixels.
        assertEquals(1920, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
        assertTrue(screen().contains("Save as PNG"));
        // The temporary capture file is already gone from the TV by the time the preview shows.
        assertEquals(0, tvTmp().length);
        steps("tap Save as PNG");
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.intent.getAction());
        assertEquals("image/png", asked.intent.getType());
        File file = folder.newFile("shot.png");
        // Answers the app's create-document request as if the user had picked this file, so the
        // save writes into it.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        steps("wait Saved");
        assertArrayEquals(png, Files.readAllBytes(file.toPath()));
        steps("tap Share");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // Only the first 47 characters are fixed, which is the scheme, the authority and the
        // slash; the rest of the URI is left to the app.
        assertEquals("content://dev.tvdebloater.adbprobe.screenshots/", uri.toString().substring(0, 47));
        // The resolver reaches the app's provider for this URI, which must report the PNG type and
        // return the same bytes as the preview.
        assertEquals("image/png", activity.getContentResolver().getType(uri));
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(png, in.readAllBytes());
        }
    }

    @Test
    public void truncatedOrInvalidPngFromTheTvIsRefused() throws Exception {
        openShots();
        // Between the app's STAT and its pull the file loses its end.
        tv.onSync = request -> {
            // Only pull requests are changed; substring(5) drops the four-letter request name and
            // the separator after it, which leaves the path on the TV, mapped under tv/fs.
            if (!request.startsWith("RECV")) return;
            File shot = new File(folder.getRoot(), "tv/fs" + request.substring(5));
            try {
                byte[] whole = Files.readAllBytes(shot.toPath());
                // After the size was read, the file is cut in half, so for example a 1000-byte
                // capture arrives as 500 bytes.
                Files.write(shot.toPath(), Arrays.copyOf(whole, whole.length / 2));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        };
        steps("tap Take screenshot", "wait The TV returned an invalid screenshot.");
        // A refused capture leaves no preview bytes behind.
        assertNull(activity.iconBytes);
        steps("tap Close");
        // A file of the same size that is no PNG.
        tv.onSync = request -> {
            // This time the file is replaced when its size is asked for and keeps its length, so
            // the size check passes and only the content check can catch it.
            if (!request.startsWith("STA")) return;
            File shot = new File(folder.getRoot(), "tv/fs" + request.substring(5));
            try {
                byte[] junk = new byte[(int) shot.length()];
                Arrays.fill(junk, (byte) 'x');
                Files.write(shot.toPath(), junk);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        };
        steps("tap Take screenshot", "wait The TV returned an invalid screenshot.");
        assertNull(activity.iconBytes);
        // Even after both failures, no capture file stays in the TV's temp folder.
        assertEquals(0, tvTmp().length);
    }

    @Test
    public void comparisonShowsBeforeAndAfterSideBySide() throws Exception {
        openShots();
        steps("tap Before/after comparisons", "tap Take before screenshot", "wait Before screenshot saved");
        JSONObject armed = activity.journal.journalNewestFirst().get(0);
        assertEquals("COMPARISON", armed.getString("action"));
        // The armed comparison names its before image after its own id.
        assertEquals(armed.getString("id") + "-before.png", armed.getString("beforeImage"));
        // The next change on the TV takes the after screenshot for the armed comparison.
        steps("tap Apps", "tap Reload", "wait " + TED, "tap " + TED, "tap Disable", "wait Confirm", "tap Confirm",
                "wait All changes verified", "tap Close", "tap Screenshots", "tap Before/after comparisons");
        // After coming back, the comparison shows as saved, so disabling the app above took the
        // after screenshot.
        assertTrue(screen().contains("COMPARISON · Saved"));
        tapInRow("COMPARISON", "Before/after comparisons");
        assertTrue(screen(), screen().contains("Before\nAfter"));
        byte[] before = activity.journal.readImage(armed, "before"), after = activity.journal.readImage(armed, "after");
        assertEquals(1920, BitmapFactory.decodeByteArray(after, 0, after.length).getWidth());
        // The bytes differ, so the after image is a new capture and not a copy of the before
        // image.
        assertFalse(Arrays.equals(before, after));
    }

    @Test
    public void captureAfterIsRefusedForAnotherTv() throws Exception {
        openShots();
        steps("tap Before/after comparisons", "tap Take before screenshot", "wait Before screenshot saved");
        JSONObject armed = activity.journal.journalNewestFirst().get(0);
        // The new TV listens on the same port, so the saved entry still reaches it, but it reports
        // the serial OTHER0001.
        int port = tv.port();
        tv.close();
        startTv("--port", String.valueOf(port), "--serial", "OTHER0001");
        steps("tap Take after screenshot", "wait Confirm", "tap Confirm", "wait");
        // The after capture is refused for a TV whose serial differs from the TV the comparison
        // was armed on.
        assertFalse(armed.has("afterImage"));
        tv.close();
        startTv("--port", String.valueOf(port));
        // Back on the first TV with its default serial, the same step completes the comparison.
        steps("tap Close", "tap Take after screenshot", "wait Confirm", "tap Confirm", "wait After");
        assertTrue(armed.has("afterImage"));
    }
}
