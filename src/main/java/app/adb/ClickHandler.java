package app.adb;

import android.view.View;

import dev.tvdebloater.adbprobe.MainActivity;

/**
 * Opens the action menu for entry only while owner.jobRunning is false; mode is never read.
 */
public final class ClickHandler implements View.OnClickListener {
  public final int mode;
  public MainActivity activity;
  public PackageStatus entry;

  public ClickHandler(int mode) {
    this.mode = mode;
  }

  @Override
  public final void onClick(View v) {
    MainActivity owner = activity;
    PackageStatus item = entry;
    if (!owner.jobRunning) {
      owner.showActionMenu(item);
    }
  }
}
