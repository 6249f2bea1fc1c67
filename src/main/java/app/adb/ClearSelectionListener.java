package app.adb;

import dev.tvdebloater.adbprobe.MainActivity;

import java.util.ArrayList;

/**
 * Kind 2 shows the restore plan that StoreCursorTask 2 collected for device: the apps that the
 * journal's verified changes would put back, one a line.
 */
public final class ClearSelectionListener implements Runnable {
    public final int kind;
    public MainActivity activity;
    public ArrayList<CharSequence> lines;
    /** The time of the newest change in the plan; -1 when the journal has none. */
    public long[] lastSeen;
    public DeviceConfig device;

    public ClearSelectionListener(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        activity.showMessage(activity.localize("restore_plan"), lines.isEmpty()
                ? activity.localize("no_changes_available")
                : device.name + "\n\n" + String.join("\n", lines));
    }
}
