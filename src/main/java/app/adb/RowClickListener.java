package app.adb;

import android.view.View;

import dev.tvdebloater.adbprobe.MainActivity;

/**
 * Click handler for a row; all fields must be set before a click arrives. Nothing happens while
 * activity.busy4 is true.
 */
public final class RowClickListener implements View.OnClickListener {
    public final int kind;
    public MainActivity activity;
    public TimedEntry state;
    public String packageName;
    public DeviceConfig item;

    public RowClickListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onClick(View clickedView) {
        if (this.kind != 0) {
            MainActivity activity = this.activity;
            DeviceConfig device = this.item;
            String address = this.packageName;
            TimedEntry endpoint = this.state;
            if (!activity.busy4) {
                activity.showFileMenu(device, address, endpoint.flag());
                return;
            }
            return;
        }
        MainActivity activity = this.activity;
        TimedEntry state = this.state;
        String address = this.packageName;
        DeviceConfig device = this.item;
        if (!activity.busy4) {
            // A set flag makes this row's key current and reloads. Otherwise the menu opens with
            // the flag false.
            if (state.flag()) {
                activity.currentPath = address;
                activity.openDirectory();
            } else {
                activity.showFileMenu(device, address, false);
            }
        }
    }
}
