/*
 * Carries a busy and cancel update for one device onto the activity, refreshes its connection
 * status and may start the selected action.
 */
package app.adb;

import dev.tvdebloater.adbprobe.MainActivity;

public final class ActivityStateUpdater implements Runnable {
    public MainActivity activity;
    public String expectedId;
    public boolean busy;
    public boolean cancelRequested;

    @Override
    public final void run() {
        MainActivity ui = activity;
        String id = expectedId;
        boolean busy = this.busy;
        boolean cancelRequested = this.cancelRequested;
        // Updates for a device other than the current selection, or that arrive after the activity
        // is destroyed, are dropped.
        if (!ui.isDestroyed() && ui.selectedDevice != null && ui.selectedDevice.id.equals(id)) {
            ui.busy = busy;
            ui.cancelRequested = cancelRequested;
            ui.updateConnectionStatus();
            // confirmed is set before runSelectedAction, so a later update sees it set and does
            // not start the action a second time.
            if (busy && !ui.jobRunning && !ui.confirmed && (!ui.profileDeviceId.equals(id) || ui.profileDeviceInfo == null)) {
                ui.confirmed = true;
                ui.runSelectedAction();
            }
        }
    }
}
