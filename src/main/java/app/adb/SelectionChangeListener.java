/*
 * A checkbox listener that keeps the activity's set of selected package names in step with one
 * item and refreshes the count label.
 */
package app.adb;

import android.widget.CompoundButton;
import android.widget.TextView;

import dev.tvdebloater.adbprobe.MainActivity;

import java.util.Set;

public final class SelectionChangeListener implements CompoundButton.OnCheckedChangeListener {
  public MainActivity activity;
  public FilterState item;
  public TextView countView;

  @Override
  public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
    MainActivity activity = this.activity;
    FilterState item = this.item;
    TextView countView = this.countView;
    Set selected = activity.selectedPackages;
    String packageName = item.label;
    // Because selectedPackages is a set, checking an item twice or unchecking an absent one
    // changes nothing. The count shown is the set's size after the change.
    if (isChecked) {
      selected.add(packageName);
    } else {
      selected.remove(packageName);
    }
    // With no count view attached, only the set is updated.
    if (countView != null) {
      countView.setText(
          activity.localize("v7_selected_count", Integer.valueOf(selected.size())));
    }
  }
}
