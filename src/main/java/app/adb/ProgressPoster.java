package app.adb;

import app.crypto.DebloatAction;
import app.text.TextFormatter;
import dev.tvdebloater.adbprobe.MainActivity;

/** Runnable that shows a progress status (current/total and a message) on the main activity. */
public final class ProgressPoster implements Runnable {
    /**
     * mode 0 is posted by the package-change reporter (DebloatAction), whose owner must be a
     * MainActivity; no other mode is posted, and any other value runs the same way.
     */
    public final int mode;
    public BillingListener owner;
    public int current, total;
    public String message;

    public ProgressPoster(int mode) { this.mode = mode; }

    @Override public void run() {
        switch (mode) {
            // The text is the formatted "progress" string for current and total, then " · ", then
            // message.
            case 0 -> { DebloatAction _this = (DebloatAction) owner; int current = this.current, total = this.total; String message = this.message; MainActivity activity = (MainActivity) _this.owner; StringBuilder builder = new StringBuilder(); TextFormatter.appendLocalized(activity, "progress", new Object[] { current, total }, builder, " · "); activity.showStatus(builder.append(message).toString()); }
            default -> { DebloatAction _this = (DebloatAction) owner; int current = this.current, total = this.total; String message = this.message; MainActivity activity = (MainActivity) _this.owner; StringBuilder builder = new StringBuilder(); TextFormatter.appendLocalized(activity, "progress", new Object[] { current, total }, builder, " · "); activity.showStatus(builder.append(message).toString()); }
        }
    }
}
