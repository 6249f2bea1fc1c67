/*
 * Shows one of three informational dialogs for the main activity, chosen by mode, with the first
 * entry of messages as the body text.
 */
package app.adb;

import android.app.AlertDialog;

import app.text.TextFormatter;
import app.devicestore.DeviceStore;
import dev.tvdebloater.adbprobe.MainActivity;

public final class InfoDialogTask implements Runnable {
  public final int mode;
  public MainActivity activity;
  /**
   * Only index 0 is read, so the array needs at least one element.
   */
  public String[] messages;

  public InfoDialogTask(int mode) {
    this.mode = mode;
  }

  @Override
  public final void run() {
    switch (mode) {
      case 0 -> {
        MainActivity owner = activity;
        String[] texts = messages;
        DeviceStore deviceStore = MainActivity.appComponent;
        // Modes 0 and 1 differ only in the localized title key passed to showMessage.
        owner.showMessage(owner.localize("cache_storage"), texts[0]);
        return;
      }
      case 1 -> {
        MainActivity owner = activity;
        String[] texts = messages;
        DeviceStore deviceStore = MainActivity.appComponent;
        owner.showMessage(owner.localize("ram_result"), texts[0]);
        return;
      }
      default -> {
        MainActivity owner = activity;
        String[] texts = messages;
        DeviceStore deviceStore = MainActivity.appComponent;
        AlertDialog.Builder builder =
            new ScrollDialogBuilder(owner)
                .setTitle(owner.localize("app_info"));
        StringBuilder body = new StringBuilder();
        // The body starts with the localized technical_output text, built with a newline argument,
        // and the message follows it.
        TextFormatter.appendLocalized(owner, "technical_output", new Object[0], body, "\n");
        body.append(texts[0]);
        builder
            .setMessage(body.toString())
            .setPositiveButton(owner.localize("close"), null)
            .show();
        return;
      }
    }
  }
}
