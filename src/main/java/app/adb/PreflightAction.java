/*
 * Runs one of two steps and then onDone: kind 0 saves the device and makes it the selected one
 * with empty package, selection, expansion and history state, and any other kind checks that the
 * device still matches the selected one and approves every pending action. activity, device and
 * onDone must be set before run.
 */
package app.adb;

import app.adb2.BigNumUtil;

import dev.tvdebloater.adbprobe.MainActivity;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Runs one of two device steps for {@link MainActivity}, selected by {@code kind}, and then
 * {@link #onDone}.
 */
public final class PreflightAction implements Runnable {
    /**
     * 0 runs the save-and-select branch, and any other value runs the match-and-approve branch.
     */
    public final int kind;

    public MainActivity activity;
    public DeviceConfig device;
    public Runnable onDone;

    public PreflightAction(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: 
                {
                    
                    {
                        try {
                            // Identity is cleared before saving. If saving throws,
                            // selectedDevice and the lists stay unchanged and onDone is skipped.
                            device.identity = "";
                            activity.journal.saveDevice(device);
                            activity.selectedDevice = device;
                            // Package, selection, expansion, history and profile state are all
                            // reset, so nothing from the previous device remains before the device
                            // list is redrawn.
                            activity.allPackages = new ArrayList<>();
                            activity.selectedPackages.clear();
                            activity.expandedItems.clear();
                            activity.historyItems = Collections.emptyList();
                            activity.currentProfile = "";
                            activity.refreshDeviceList();
                            onDone.run();
                        } catch (Exception e) {
                            activity.showErrorDialog(activity.describeError(e));
                        }
                    }
                    return;
                }
            default: 
                {
                    
                    {
                        // Devices are compared by their DeviceActionController snapshots through
                        // BigNumUtil.areEqual; with no selected device or a mismatch, a status
                        // message is shown and onDone is skipped.
                        if ((activity.selectedDevice == null || !BigNumUtil.areEqual(DeviceActionController.snapshotOf(device), DeviceActionController.snapshotOf(activity.selectedDevice)))) {
                            activity.showStatus(activity.localize("no_device"));
                            return;
                        }
                        // Every pending action is approved before onDone runs.
                        activity.logStore.pendingActions.replaceAll(new ResultCopier());
                        onDone.run();
                    }
                    return;
                }
        }
    }
}
