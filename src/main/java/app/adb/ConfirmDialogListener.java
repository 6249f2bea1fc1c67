/*
 * Handles a confirmation dialog's button press for the main activity. It either restores a whole
 * package list or launches one rule task against the selected device. Fields are assigned after
 * construction and must all be set before the dialog can fire.
 */
package app.adb;

import android.content.DialogInterface;

import app.devicestore.DeviceStore;
import dev.tvdebloater.adbprobe.MainActivity;

import java.lang.invoke.VarHandle;
import java.util.List;

/**
 * Mode 0 restores the whole list; any other mode uses which as an index into list, whose items
 * must be RecommendationRule.
 */
public final class ConfirmDialogListener implements DialogInterface.OnClickListener {
  public final int mode;
  public MainActivity activity;
  public List list;

  public ConfirmDialogListener(int mode) {
    this.mode = mode;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    switch (mode) {
      case 0 -> {
        MainActivity owner = activity;
        List items = list;
        DeviceStore deviceStore = MainActivity.appComponent;
        // The false flag is passed through to restorePackages unchanged, and which is ignored in
        // this mode.
        owner.restorePackages(items, false);
        return;
      }
      default -> {
        MainActivity owner = activity;
        List items = list;
        DeviceStore deviceStore = MainActivity.appComponent;
        RecommendationRule record = (RecommendationRule) items.get(which);
        DeviceConfig device = owner.getSelectedDevice();
        // With no selected device the click does nothing.
        if (device != null) {
          // These one-element arrays are handed to both the task and its failure handler, so each
          // can see values the other writes.
          boolean[] notLoading = new boolean[] {false};
          String[] errorTarget = new String[] {""};
          RuleTask task = new RuleTask(1);
          task.activity = owner;
          task.profile = device;
          task.serialized = notLoading;
          task.state = record;
          task.values = errorTarget;
          // Orders the field writes above before any later store that hands the task to another
          // thread.
          VarHandle.storeStoreFence();
          ActionTask onFailure =
              new ActionTask(8);
          onFailure.activity = owner;
          onFailure.first = errorTarget;
          onFailure.second = record;
          onFailure.third = notLoading;
          VarHandle.storeStoreFence();
          owner.runWithDevice(device, true, task, onFailure);
        }
        return;
      }
    }
  }
}
