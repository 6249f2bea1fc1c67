package app.adb;

import android.view.View;

import dev.tvdebloater.adbprobe.MainActivity;

/**
 * Opens the action menu for entry only while owner.busy4 is false; mode is never read.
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
    if (!owner.busy4) {
      owner.showActionMenu(item);
    }
  }
}
