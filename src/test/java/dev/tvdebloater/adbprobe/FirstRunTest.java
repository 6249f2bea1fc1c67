package dev.tvdebloater.adbprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import host.AndroidKeyStoreHost;

import org.junit.Test;
import org.robolectric.Robolectric;

/** A new user's first start: the welcome and safety notice, then the guide. */
public class FirstRunTest extends TvTestBase {
    /** Starts the app, or starts it again, without TvTestBase's acknowledgement. */
    private void start() throws Exception {
        AndroidKeyStoreHost.install();
        if (controller != null) controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = user.activity = controller.get();
        user.settle(null);
    }

    @Test
    public void noticeShowsUntilAcknowledgedAndTheGuideStepsToTheNextPage() throws Exception {
        startTv();
        start();
        String welcome = activity.localize("welcome_title");
        assertTrue(screen().contains(welcome));
        // Dismissed is not acknowledged: it comes back.
        steps("back");
        start();
        assertTrue(screen().contains(welcome));
        steps("tap I understand");
        SharedPreferences ui = activity.getSharedPreferences("ui", 0);
        assertTrue(ui.getBoolean("v4_safety_ack", false));
        steps("tap Next", "tap Next", "tap Back");
        assertTrue(screen().contains(activity.localize("guide_title_1")));
        steps("tap Next", "tap Next", "tap Next");
        assertTrue(screen().contains(activity.localize("guide_title_4")));
        assertFalse(ui.getBoolean("v4_guide_done", false));
        steps("tap Done");
        assertTrue(ui.getBoolean("v4_guide_done", false));
        // No TV yet: the guide ends on the first-run profile choice.
        assertEquals("profile_start", activity.currentPage);

        start();
        assertFalse(screen().contains(welcome));
        // With a TV set up (connected once), the guide ends on its connection page.
        saveTv(false);
        steps("tap Connect", "wait Online: TCL 55C745", "tap Devices", "tap Guide", "tap Next", "tap Next", "tap Next", "tap Next", "tap Done");
        assertEquals("connection", activity.currentPage);
    }
}
