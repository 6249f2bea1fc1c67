/*
 * Reacts to a device being picked in a spinner. It resets all per-device state on the activity,
 * restores that device's saved profile, remembers the choice in the "ui" preferences, then redraws
 * and connects. It ignores selections made while the device list is being rebuilt, positions past
 * the end of the list, and picking the device that is already selected.
 */
package app.adb;

import android.view.View;
import android.widget.AdapterView;

import dev.tvdebloater.adbprobe.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public final class DeviceSelectionListener implements AdapterView.OnItemSelectedListener {
  public MainActivity activity;

  @Override
  public final void onItemSelected(AdapterView parent, View view, int position, long id) {
    MainActivity activity = this.activity;
    // updatingDevices skips selection events fired while the adapter is being repopulated, and the
    // size check keeps get(position) in range.
    if (!activity.updatingDevices && position < activity.devices.size()) {
      DeviceConfig device = (DeviceConfig) activity.devices.get(position);
      if (activity.selectedDevice == null || !activity.selectedDevice.id.equals(device.id)) {
        // Switching devices: drop everything loaded for the previous one
        activity.stopSession();
        activity.client = null;
        activity.packageLoader.cancel();
        activity.packageDetails.clear();
        activity.fileLoader.cancel();
        activity.packagesLoaded = false;
        activity.filesLoaded = false;
        activity.infoLoaded = false;
        activity.selectedDevice = device;
        activity.searchResults = Collections.EMPTY_LIST;
        activity.searchQuery = "";
        activity.selectedPackages.clear();
        // The saved profile is stored under a key built from the device id. It is applied only
        // when profiles are enabled and ProcessParser.anyEntryMatches accepts it; otherwise the
        // previous selectedProfile is left unchanged.
        String profile =
            activity.getSharedPreferences("ui", 0).getString("v7_profile_" + device.id, "");
        if (activity.profilesEnabled && ProcessParser.anyEntryMatches(profile)) {
          activity.selectedProfile = profile;
        }
        activity.allPackages = new ArrayList<>();
        activity.packageStates = Map.of();
        activity.expandedItems.clear();
        activity.currentPath = "/sdcard";
        // apply() writes the preference asynchronously, so the selection handler does not wait on
        // storage.
        activity.getSharedPreferences("ui", 0).edit().putString("device", device.id).apply();
        activity.refreshUi();
        // Connecting comes last, after every field tied to the old device has been reset and the
        // UI refreshed.
        activity.connectDevice();
      }
    }
  }

  @Override
  public final void onNothingSelected(AdapterView parent) {}
}
