/*
 * Click handler that runs its action only when the activity is not busy, so clicks during a
 * running operation are dropped. Both kind branches behave the same way.
 */
package app.adb;

import android.view.View;

import dev.tvdebloater.adbprobe.MainActivity;

public final class ClickActionListener implements View.OnClickListener {
  public MainActivity activity;
  public Runnable action;
  public final int kind;

  public ClickActionListener(int kind) {
    this.kind = kind;
  }

  @Override
  public final void onClick(View view) {
    switch (kind) {
      case 0 -> {
        // Ignore clicks while an operation is running
        if (!activity.busy) {
          action.run();
        }
      }
      default -> {
        if (!activity.busy) {
          action.run();
        }
      }
    }
  }
}
