package app.adb;

import dev.tvdebloater.adbprobe.MainActivity;

/** Kind 1 shows how many bytes a transfer has moved so far (posted by EventDbTask 2 at most every 250 ms). */
public final class ProgressUpdateTask implements Runnable {
    public final int kind;
    public MainActivity activity;
    public long value;

    public ProgressUpdateTask(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        activity.showStatus(activity.localize("transferred", activity.formatSize(value)));
    }
}
