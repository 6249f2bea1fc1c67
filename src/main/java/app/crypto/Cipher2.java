/*
 * Stand-in for BouncyCastle's TLS context, as OfferEligibility.keyExpansion reads the connection's
 * security parameters from it. No registry serves it under this name. (ControllerView and
 * app.crypto.Task name the same class for their own roles; they add their members here:
 * ControllerView's gamepad state below is the app's own code, written from ControllerView's calls.)
 */
package app.crypto;

import app.adb.ProcessParser;
import app.adb.ControllerTouch;
import tls.Connection;

import java.util.HashMap;

public class Cipher2 {
    /** The security parameters of the connection this context belongs to; set by the caller. */
    public Connection connection;

    public Connection openConnection() {
        return connection;
    }

    // ControllerView's role, app code: the on-screen gamepad's state and its HID report.

    /**
     * Pointer id to what that finger holds: a ControllerTouch whose count is a button code (0-11 the
     * buttons, 12 Home, 13-16 the D-pad up, right, down, left) with zero offsets, or a dial (-1
     * left stick, -2 right stick) with the knob's offset in dial radii, each axis in [-1, 1].
     */
    public final HashMap<Integer, ControllerTouch> touches = new HashMap<>();

    /** Hat switch value for D-pad [down - up + 1][right - left + 1]; 8 is the centre (no direction). */
    static final int[][] HAT = {{7, 0, 1}, {6, 8, 2}, {5, 4, 3}};

    /**
     * The 11-byte report for HidTask's gamepad descriptor: 12 button bits and the Home bit, the
     * hat, then X/Y from the left stick and Z/Rz from the right one.
     */
    public byte[] snapshot() {
        int buttons = 0;
        boolean[] pad = new boolean[4];
        float[] axes = new float[4];
        for (ControllerTouch touch : touches.values()) {
            if (touch.count >= 0 && touch.count <= 12) buttons |= 1 << touch.count;
            else if (touch.count >= 13 && touch.count <= 16) pad[touch.count - 13] = true;
            else if (touch.count == -1 || touch.count == -2) {
                int axis = touch.count == -1 ? 0 : 2;
                axes[axis] = touch.scaleX;
                axes[axis + 1] = touch.scaleY;
            }
        }
        int hat = HAT[(pad[2] ? 1 : 0) - (pad[0] ? 1 : 0) + 1][(pad[1] ? 1 : 0) - (pad[3] ? 1 : 0) + 1];
        return ProcessParser.packParams(buttons, hat, axes[0], axes[1], axes[2], axes[3]);
    }
}
