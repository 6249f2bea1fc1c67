package app.adb;

import android.view.View;

import app.devicestore.DeviceStore;
import dev.tvdebloater.adbprobe.MainActivity;

/**
 * With busy set, clicks are dropped while owner.jobRunning is true; otherwise action always runs.
 */
public final class GuardedClickListener implements View.OnClickListener {
  public MainActivity activity;
  public boolean busy;
  public Runnable action;

  @Override
  public final void onClick(View v) {
    MainActivity owner = activity;
    boolean guarded = busy;
    Runnable task = action;
    if (guarded) {
      if (owner.jobRunning) {
        return;
      }
    } else {
      DeviceStore deviceStore = MainActivity.appComponent;
    }
    task.run();
  }
}
