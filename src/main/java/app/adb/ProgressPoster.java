package app.adb;

import app.crypto.Polynomial;
import app.text.TextFormatter;
import app.handler.Handler2;
import dev.tvdebloater.adbprobe.MainActivity;

/** Runnable that shows a progress status (current/total and a message) on the main activity. */
public final class ProgressPoster implements Runnable {
    /**
     * mode selects the owner's type: 0 means owner is a Polynomial, any other value means a
     * Handler2. Either way its activity must be a MainActivity.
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
            case 0 -> { Polynomial _this = (Polynomial) owner; int current = this.current, total = this.total; String message = this.message; MainActivity activity = (MainActivity) _this.activity; StringBuilder builder = new StringBuilder(); TextFormatter.appendLocalized(activity, "progress", new Object[] { current, total }, builder, " · "); activity.showStatus(builder.append(message).toString()); }
            default -> { Handler2 _this = (Handler2) owner; int current = this.current, total = this.total; String message = this.message; MainActivity activity = (MainActivity) _this.activity; StringBuilder builder = new StringBuilder(); TextFormatter.appendLocalized(activity, "progress", new Object[] { current, total }, builder, " · "); activity.showStatus(builder.append(message).toString()); }
        }
    }
}
