package app.adb;

import app.tasks.StoreCursorTask;
import dev.tvdebloater.adbprobe.MainActivity;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The confirm button of the saved-TV maintenance dialogs (ErrorReportTask 5, 8, 11, 13 and
 * MainActivity.confirmDeleteDevice): kind 1 deletes the TV, 2 trims the cache, 4 reboots, 6 forgets
 * the trusted certificate. device is the TV as it was selected when the dialog opened.
 */
public final class DeviceConnectClick implements Runnable {
    public final int kind;
    public MainActivity activity;
    public DeviceConfig device;

    public DeviceConnectClick(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        MainActivity a = activity;
        DeviceConfig d = device;
        switch (kind) {
            case 1: {
                try {
                    // Only the device list changes; journal entries keep its id, name and address,
                    // so they stay listed and can still be restored after saving the TV again.
                    a.journal.removeDevice(d.id);
                    // The deleted TV stops being the current one, with the per-device state that
                    // ProfileSelectListener resets on a switch.
                    if (a.selectedDevice != null && a.selectedDevice.id.equals(d.id)) {
                        a.stopSession();
                        a.dataSource.reset();
                        a.selectedDevice = null;
                        a.allPackages = new ArrayList<>();
                        a.selectedPackages.clear();
                        a.expandedItems.clear();
                        a.historyItems = Collections.emptyList();
                        a.currentProfile = "";
                    }
                    a.refreshDeviceList();
                    a.refreshUi();
                    a.showStatus(a.localize("journal_kept"));
                } catch (Exception e) {
                    a.showErrorDialog(a.describeError(e));
                }
                return;
            }
            case 2: {
                // StoreCursorTask 6 writes the report into text[0] and InfoDialogTask 0 shows it.
                String[] text = {""};
                StoreCursorTask trim = new StoreCursorTask(6);
                trim.target = a;
                trim.extra = d;
                trim.payload = text;
                InfoDialogTask report = new InfoDialogTask(0);
                report.activity = a;
                report.messages = text;
                a.runWithDevice(d, true, trim, report);
                return;
            }
            case 4: {
                // Any RemoteActionTask kind but 1 reboots and journals REBOOT.
                RemoteActionTask reboot = new RemoteActionTask(0);
                reboot.activity = a;
                a.runWithDevice(d, true, reboot, null);
                return;
            }
            default: {
                try {
                    // An empty fingerprint makes the next TLS connect pin the certificate anew
                    // (AdbClient.connect); ActionRunner 2 stores the new one.
                    d.fingerprint = "";
                    a.journal.saveDevice(d);
                    if (a.selectedDevice != null && a.selectedDevice.id.equals(d.id)) a.selectedDevice = d;
                    a.refreshDeviceList();
                    a.refreshUi();
                    a.showStatus(a.localize("saved"));
                } catch (Exception e) {
                    a.showErrorDialog(a.describeError(e));
                }
                return;
            }
        }
    }
}
