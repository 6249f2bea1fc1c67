/*
 * Runs the touchpad page against a TV that records virtual HID devices and the reports they
 * receive. Synthetic MotionEvents go straight to the ScrollTouchView found on the page. The
 * reports the TV receives are compared as a single string and polled with until, since they arrive
 * asynchronously. A second test checks the message shown when the TV has no HID support.
 */
package dev.tvdebloater.adbprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.adb.ScrollTouchView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

public class TouchpadTest extends TvTestBase {
    /** The reports that the TV's HID device received, oldest first. */
    static String reports(tv.TvStandIn tv) {
        // Each kept entry is a map, and only its "report" value is collected, under the lock on
        // tv.state; the list's toString form is what the test compares.
        List<Object> all = new ArrayList<>();
        synchronized (tv.state) {
            for (Object kept : tv.state.hidReports) all.add(((Map<?, ?>) kept).get("report"));
        }
        return all.toString();
    }

    static void until(BooleanSupplier done) throws InterruptedException {
        // Polls up to 100 times at 100 ms, about ten seconds; the assertion after the loop checks
        // once more, so a success at the last moment still passes.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(done.getAsBoolean());
    }

    /**
     * Depth-first search over the children in order; it returns the first view of the type, or
     * null if there is none.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** One touch event on the view: the action with the pointers at x0, y0, x1, y1, … */
    static void touch(View view, long time, int action, float... xy) {
        // n rounds down, so an odd trailing coordinate is ignored; each pointer gets its index as
        // its id and a finger as its tool type.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down time 0, no meta or button state, precision 1, device 0 and a touchscreen source;
        // the event came from the pool, so it is recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(0, time, action, n, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private void openTouchpad(String... tvOptions) throws Exception {
        startTv(tvOptions);
        startApp();
        saveTv(false);
        steps("tap Connect", "wait Online: TCL 55C745", "tap Remote control", "tap Touchpad", "tap Start the touchpad");
    }

    @Test
    public void dragMovesThePointerTwoFingersScrollATapClicks() throws Exception {
        openTouchpad();
        steps("wait Connected to the TV");
        // The app registers its HID device on the TV under a name that starts with "TV Debloater
        // Mouse ".
        assertTrue(tv.state.hidDevices.values().iterator().next().startsWith("TV Debloater Mouse "));
        ScrollTouchView pad = find(activity.contentLayout, ScrollTouchView.class);
        // Positions are given in dp and scaled by the density, so the distances hold at any
        // display density.
        float dp = pad.getResources().getDisplayMetrics().density;
        // A drag of 101 by 41 dp moves the pointer 0.65 units per dp: 65 by 26.
        touch(pad, 0, MotionEvent.ACTION_DOWN, 10 * dp, 10 * dp);
        // 101 × 0.65 = 65.65 and 41 × 0.65 = 26.65, and both are cut to whole units.
        touch(pad, 50, MotionEvent.ACTION_MOVE, 111 * dp, 51 * dp);
        touch(pad, 100, MotionEvent.ACTION_UP, 111 * dp, 51 * dp);
        // Two fingers 43 dp up: three wheel steps (one per 14 dp) up.
        touch(pad, 1000, MotionEvent.ACTION_DOWN, 10 * dp, 100 * dp);
        // Pointer index 1 is encoded above ACTION_POINTER_INDEX_SHIFT; both fingers start at y =
        // 100 dp, 50 dp apart.
        touch(pad, 1010, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10 * dp, 100 * dp, 60 * dp, 100 * dp);
        touch(pad, 1050, MotionEvent.ACTION_MOVE, 10 * dp, 57 * dp, 60 * dp, 57 * dp);
        touch(pad, 1100, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10 * dp, 57 * dp, 60 * dp, 57 * dp);
        // 100 − 57 = 43 dp, and 43 / 14 ≈ 3.07, so three whole steps.
        touch(pad, 1110, MotionEvent.ACTION_UP, 10 * dp, 57 * dp);
        // A short tap in place: a left click, pressed then released.
        touch(pad, 2000, MotionEvent.ACTION_DOWN, 50 * dp, 50 * dp);
        touch(pad, 2050, MotionEvent.ACTION_UP, 50 * dp, 50 * dp);
        // Each report holds four values, the buttons, x and y movement, and the wheel, as the drag
        // (65, 26), the scroll (3) and the click (1, then 0) show; an all-zero report comes first.
        String expected = "[[0, 0, 0, 0], [0, 65, 26, 0], [0, 0, 0, 3], [1, 0, 0, 0], [0, 0, 0, 0]]";
        until(() -> reports(tv).equals(expected));

        steps("tap Stop the touchpad", "wait Start the touchpad");
        // Stopping removes the HID device from the TV.
        until(() -> tv.state.hidDevices.isEmpty());
    }

    @Test
    public void aTvWithoutHidShowsTheUnavailableMessage() throws Exception {
        // The TV runs without HID support.
        openTouchpad("--without", "hid");
        steps("wait Virtual input devices (touchpad, gamepad) are not available on this TV.");
        assertTrue(screen().contains("Start the touchpad"));
        // No report reached the TV.
        assertEquals("[]", reports(tv));
    }
}
