/*
 * Keeps a set of entry names in step with a checkbox and shows the new count. Ticking adds the
 * name unless risk is CRITICAL, and unticking or ticking a CRITICAL entry removes it.
 */
package app.adb;

import android.widget.CompoundButton;
import android.widget.TextView;

import dev.tvdebloater.adbprobe.MainActivity;

import java.util.LinkedHashSet;

public final class RiskSelectionListener implements CompoundButton.OnCheckedChangeListener {
    public MainActivity activity;
    public RiskLevel risk;
    public LinkedHashSet selected;
    public StringTriple entry;
    public TextView countView;

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        if (checked && risk != RiskLevel.CRITICAL) {
            selected.add(entry.name());
        } else {
            selected.remove(entry.name());
        }
        countView.setText(activity.localize("v7_selected_count", selected.size()));
    }
}
