/*
 * Stand-in for Google datatransport's upload step (upload.ReadyListener) that BackgroundTask
 * submits with the uploader's fallback as target. No registry serves it under this name.
 */
package upload;

public class ReadyListener {
    public Object target;

    /** kind selects the step; nothing in this app reads it back. */
    public ReadyListener(int kind) {
    }
}
