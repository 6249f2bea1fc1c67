/*
 * Handles a choice from a list dialog by kind. Kind 0 copies the chosen string into the activity's
 * input field when one exists. Any other kind switches to the chosen device: it stops the current
 * session, clears every per-device selection and cache, restores the profile saved for that device
 * and opens the connection page. While jobRunning is set the choice is ignored.
 */
package app.adb;

import android.content.DialogInterface;

import dev.tvdebloater.adbprobe.MainActivity;

import java.util.ArrayList;
import java.util.Collections;

public final class ProfileSelectListener implements DialogInterface.OnClickListener {
    public MainActivity activity;
    public ArrayList items;
    public final int kind;

    public ProfileSelectListener(final int kind) {
        this.kind = kind;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int index) {
        switch (this.kind) {
            case 0: {
                final MainActivity activity = this.activity;
                final ArrayList list = this.items;
                if (activity.inputField != null) {
                    // index must be valid for items; the string replaces the field's text.
                    activity.inputField.setText((CharSequence) list.get(index));
                    break;
                }
                break;
            }
            default: {
                final MainActivity activity2 = this.activity;
                final ArrayList items = this.items;
                // Selection is ignored while jobRunning is set.
                if (!activity2.jobRunning) {
                    final DeviceConfig appEntry = (DeviceConfig) items.get(index);
                    // The old session and executor are shut down before selectedDevice changes, so
                    // no work continues against the previous device.
                    activity2.stopSession();
                    activity2.dataSource.reset();
                    activity2.actionExecutor.disconnect();
                    activity2.busy = false;
                    activity2.cancelRequested = false;
                    activity2.confirmed = false;
                    activity2.selectedDevice = appEntry;
                    activity2.allPackages = new ArrayList();
                    activity2.selectedPackages.clear();
                    activity2.enabledPackages.clear();
                    activity2.packagePaths.clear();
                    activity2.expandedItems.clear();
                    activity2.historyItems = Collections.emptyList();
                    activity2.currentProfile = "";
                    activity2.cacheStore = null;
                    // The saved profile is keyed by device id, such as "v7_profile_tv1" for id
                    // tv1, and defaults to "Universal".
                    activity2.selectedProfile = activity2.getSharedPreferences("ui", 0).getString("v7_profile_" + appEntry.id, "Universal");
                    // A saved profile that no longer matches any known entry also falls back to
                    // "Universal".
                    if (!ProcessParser.anyEntryMatches(activity2.selectedProfile)) {
                        activity2.selectedProfile = "Universal";
                    }
                    // The page is set to "connection" before the refresh draws it, and the
                    // selected action runs last.
                    activity2.refreshDeviceList();
                    activity2.currentPage = "connection";
                    activity2.refreshUi();
                    activity2.runSelectedAction();
                    break;
                }
                break;
            }
        }
    }
}
