/*
 * A Runnable that acts on text typed into a field. Kind 0 treats the text as a directory path to
 * open; any other kind sends the text to the selected device.
 */
package app.adb;

import android.widget.EditText;

import app.tasks.StoreCursorTask;

import dev.tvdebloater.adbprobe.MainActivity;

import java.lang.invoke.VarHandle;

public final class InputSubmitTask implements Runnable {
  public MainActivity activity;
  public EditText field;
  public final int kind;

  public InputSubmitTask(int kind) {
    this.kind = kind;
  }

  @Override
  public final void run() {
    MainActivity activity = this.activity;
    EditText field = this.field;
    switch (kind) {
      case 0 -> {
        try {
          // currentPath is assigned before openDirectory runs, so a failure there leaves the new
          // path set. A failure in normalizePath leaves currentPath unchanged. Either failure
          // shows the invalid-input dialog.
          activity.currentPath = PackageDebloater.normalizePath(field.getText().toString());
          activity.openDirectory();
        } catch (Exception e) {
          activity.showErrorDialog(activity.localize("invalid_input"));
        }
      }
      default -> {
        String text = field.getText().toString();
        // Empty text, or having no selected device, does nothing. Text longer than 16384
        // characters is rejected with an error dialog instead of being sent.
        if (!text.isEmpty()) {
          DeviceConfig device = activity.getSelectedDevice();
          if (device != null) {
            if (text.length() > 16384) {
              activity.showErrorDialog(activity.localize("v72_text_large"));
            } else {
              StoreCursorTask task = new StoreCursorTask(4);
              task.target = activity;
              task.extra = device;
              task.payload = text;
              // The fence publishes the task's fields before runWithDevice may run the task on
              // another thread.
              VarHandle.storeStoreFence();
              activity.runWithDevice(device, true, task, null);
            }
          }
        }
      }
    }
  }
}
