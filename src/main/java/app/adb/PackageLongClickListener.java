package app.adb;

import android.view.View;

import dev.tvdebloater.adbprobe.MainActivity;

public final class PackageLongClickListener implements View.OnLongClickListener {
    public MainActivity activity;
    public String deviceId;

    @Override
    public final boolean onLongClick(final View view) {
        final MainActivity activity = this.activity;
        final String deviceId = this.deviceId;
        final DeviceConfig entry = activity.journal.findDevice(deviceId);
        // Nothing happens if no entry matches or jobRunning is set. True is still returned, so the long
        // press is always consumed.
        if (entry != null && !activity.jobRunning) {
            activity.confirmDeleteDevice(entry);
        }
        return true;
    }
}
