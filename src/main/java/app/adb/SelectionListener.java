/*
 * Keeps the activity's set of selected package names in step with a checkbox, then refreshes the
 * selection and app-count labels.
 */
package app.adb;

import android.widget.CompoundButton;
import android.widget.TextView;

import dev.tvdebloater.adbprobe.MainActivity;

import java.util.Set;

public final class SelectionListener implements CompoundButton.OnCheckedChangeListener {
  public PackageStatus entry;
  public MainActivity activity;

  @Override
  public final void onCheckedChanged(CompoundButton buttonView, boolean checked) {
    MainActivity captured = activity;
    PackageStatus record = entry;
    Set<String> target = captured.selectedPackages;
    String packageName = record.packageName;
    if (checked) {
      // Set semantics make repeated checks or unchecks of one package harmless.
      target.add(packageName);
    } else {
      target.remove(packageName);
    }
    TextView countText = captured.selectedCountView;
    // Either label may be absent, and a null view is simply skipped.
    if (countText != null) {
      countText.setText(captured.localize("v7_selected_count", target.size()));
    }
    TextView status = captured.appCountView;
    if (status != null) {
      status.setText(
          captured.localize("app_count", captured.getVisiblePackages().size(), target.size()));
    }
  }
}
