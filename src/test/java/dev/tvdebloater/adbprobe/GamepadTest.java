/*
 * Starts the app's gamepad against the simulated TV, presses its controls with multi-touch events
 * sent through TouchpadTest's helpers, and checks the HID reports that the TV received. It then
 * stops the gamepad and waits until the TV holds no HID device.
 */
package dev.tvdebloater.adbprobe;

import static dev.tvdebloater.adbprobe.TouchpadTest.find;
import static dev.tvdebloater.adbprobe.TouchpadTest.reports;
import static dev.tvdebloater.adbprobe.TouchpadTest.touch;
import static dev.tvdebloater.adbprobe.TouchpadTest.until;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import app.adb.ControllerView;

import org.junit.Test;

public class GamepadTest extends TvTestBase {
    @Test
    public void buttonsAndSticksReachTheTvsGamepadUntilItStops() throws Exception {
        startTv();
        startApp();
        saveTv(false);
        steps("tap Connect", "wait Online: TCL 55C745", "tap Tools", "tap Gamepad", "tap Start the gamepad",
                "wait Connected to the TV");
        // Starting the gamepad registers a HID device on the TV whose name begins with the
        // gamepad's name.
        assertTrue(tv.state.hidDevices.values().iterator().next().startsWith("TV Debloater Gamepad "));
        ControllerView pad = find(activity.contentLayout, ControllerView.class);
        float w = pad.getWidth(), h = pad.getHeight();
        // The left stick pushed fully right (X = 32767, little-endian) while A (button bit 0) is held.
        float stickX = 0.17f * w, stickY = 0.59f * h, aX = 0.885f * w, aY = 0.74f * h, r = pad.getDialRadius();
        // Shifting 1 into the pointer-index bits makes the POINTER_DOWN and POINTER_UP actions
        // refer to the second finger, at index 1.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // Timeline: the first finger lands on the stick at 0 ms, the second on A at 20 ms, the
        // stick moves right by the dial radius at 60 ms, A lifts at 100 ms and the stick finger
        // lifts at 120 ms.
        touch(pad, 0, MotionEvent.ACTION_DOWN, stickX, stickY);
        touch(pad, 20, MotionEvent.ACTION_POINTER_DOWN | second, stickX, stickY, aX, aY);
        touch(pad, 60, MotionEvent.ACTION_MOVE, stickX + r, stickY, aX, aY);
        touch(pad, 100, MotionEvent.ACTION_POINTER_UP | second, stickX + r, stickY, aX, aY);
        touch(pad, 120, MotionEvent.ACTION_UP, stickX + r, stickY);
        // The last three reports must be: stick right with A held, stick right with A released,
        // then everything back to rest. until polls because the reports reach the TV
        // asynchronously.
        until(() -> reports(tv).endsWith("[1, 0, 8, 255, 127, 0, 0, 0, 0, 0, 0], [0, 0, 8, 255, 127, 0, 0, 0, 0, 0, 0], "
                + "[0, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0]]"));
        // Before the stick moved, a report with A held and the stick centred must also have been
        // sent.
        assertTrue(reports(tv), reports(tv).contains("[1, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0]"));

        // Stopping must return the page to its start button; the later poll then waits until the
        // TV drops the HID device.
        steps("tap Stop the gamepad", "wait Start the gamepad");
        until(() -> tv.state.hidDevices.isEmpty());
    }
}
