package app.adb;

import android.view.View;

import dev.tvdebloater.adbprobe.MainActivity;

/**
 * Click handler for a row; all fields must be set before a click arrives. Nothing happens while
 * activity.jobRunning is true.
 */
public final class RowClickListener implements View.OnClickListener {
    public final int kind;
    public MainActivity activity;
    public FileEntry entry;
    public String path;
    public DeviceConfig device;

    public RowClickListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onClick(View clickedView) {
        if (this.kind != 0) {
            MainActivity activity = this.activity;
            DeviceConfig device = this.device;
            String address = this.path;
            FileEntry endpoint = this.entry;
            if (!activity.jobRunning) {
                activity.showFileMenu(device, address, endpoint.isDirectory());
                return;
            }
            return;
        }
        MainActivity activity = this.activity;
        FileEntry state = this.entry;
        String address = this.path;
        DeviceConfig device = this.device;
        if (!activity.jobRunning) {
            // A directory becomes the current path and is opened. A file opens its menu.
            if (state.isDirectory()) {
                activity.currentPath = address;
                activity.openDirectory();
            } else {
                activity.showFileMenu(device, address, false);
            }
        }
    }
}
