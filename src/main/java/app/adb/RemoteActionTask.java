/*
 * Runs a remote command for the activity over an ADB connection, chosen by kind. Kind 1 reloads
 * the package list and reports how many packages are visible. Any other kind reboots the device
 * and records the outcome in the journal. postStatus posts a busy and cancel state for a device id
 * to the UI thread.
 */
package app.adb;

import app.devicestore.DeviceStore;
import dev.tvdebloater.adbprobe.MainActivity;

import java.io.IOException;
import java.lang.invoke.VarHandle;

import org.json.JSONException;
import org.json.JSONObject;

public final class RemoteActionTask implements FileOperation {
    public MainActivity activity;
    public final int kind;

    public RemoteActionTask(int i) {
        this.kind = i;
    }

    public void postStatus(String deviceId, boolean busy, boolean cancelRequested) {
        MainActivity main = activity;
        DeviceStore store = MainActivity.appComponent;
        ActivityStateUpdater updater = new ActivityStateUpdater();
        updater.activity = main;
        updater.expectedId = deviceId;
        updater.busy = busy;
        updater.cancelRequested = cancelRequested;
        // The fence publishes the updater's fields before the UI thread reads them.
        VarHandle.storeStoreFence();
        main.runOnUiThread(updater);
    }

    @Override
    public String fetch(AdbConnection connection) throws IOException, JSONException {
        switch (this.kind) {
            case 1: {
                // Remote task: refresh package list
                DeviceStore store = MainActivity.appComponent;
                activity.refreshPackageList(connection);
                return activity.localize("loaded", new Object[] { activity.getVisiblePackages().size() });
            }
            default: {
                // Remote task: reboot the device and record the outcome in the journal.
                PackageDebloater labelStore = activity.logStore;
                connection.verifyDevice();
                DeviceStore journal = labelStore.journal;
                // The journal entry is written before the command runs, so the attempt is recorded
                // even if the call fails.
                JSONObject entry = journal.appendJournal(connection.deviceInfo, "REBOOT", "", null);
                int count;
                try {
                    // Waits up to 15 seconds for the reboot command.
                    count = connection.execShell("reboot", 15000L).exitCode();
                    journal.finishEntry(entry, count == 0 ? "accepted" : "failed", "");
                } catch (Exception error) {
                    // Any error of the command or the journal finishes the entry as unknown and
                    // is rethrown.
                    journal.finishEntry(entry, "unknown", error.toString()); throw error;
                }
                // On a nonzero exit the entry is already marked failed; the failure is then raised
                // to the caller.
                if (count != 0) throw new IOException("REMOTE_FAIL");
                return activity.localize("request_sent");
            }
        }
    }
}
