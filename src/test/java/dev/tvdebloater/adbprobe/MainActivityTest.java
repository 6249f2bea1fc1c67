/*
 * Builds MainActivity with Robolectric alone, with no simulated TV, and checks the start page, the
 * status text and the page heading. It then checks that Back walks the page history in reverse.
 */
package dev.tvdebloater.adbprobe;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsOnTheDevicesPageAndBackReturnsThere() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("devices", activity.currentPage);
        assertEquals("Ready", activity.statusText.getText().toString());
        // The first child of the content layout is the page heading, compared with the localized
        // "devices" string rather than fixed text.
        assertEquals(activity.localize("devices"), ((TextView) activity.contentLayout.getChildAt(0)).getText().toString());

        // Each showPage call adds to the history, so the two Back presses return first to apps and
        // then to devices.
        activity.showPage("apps");
        activity.showPage("journal");
        activity.onBackPressed();
        assertEquals("apps", activity.currentPage);
        activity.onBackPressed();
        assertEquals("devices", activity.currentPage);
    }
}
