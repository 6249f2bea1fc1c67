/*
 * Keeps a shared set of selected keys in step with one checkbox and updates a count label.
 * Checking adds the key and unchecking removes it, so repeated events of the same state leave the
 * set unchanged. The label shows the set's size after the change and is skipped when no label is
 * given.
 */
package app.adb;

import android.widget.CompoundButton;
import android.widget.TextView;

import app.devicestore.DeviceStore;

import dev.tvdebloater.adbprobe.MainActivity;

import java.util.LinkedHashSet;
import java.util.Set;

public final class SelectionCheckListener implements CompoundButton.OnCheckedChangeListener {
    public MainActivity activity;
    public String key;
    public TextView countView;
    public LinkedHashSet selectedItems;

    @Override
    public final void onCheckedChanged(final CompoundButton compoundButton, final boolean b) {
        final MainActivity activity = this.activity;
        final Set set = this.selectedItems;
        final String key = this.key;
        final TextView countView = this.countView;
        final DeviceStore appComponent = MainActivity.appComponent;
        if (b) {
            set.add(key);
        } else {
            set.remove(key);
        }
        if (countView != null) {
            // The count is the whole set's size, so every checkbox sharing the set shows the same
            // total.
            countView.setText(activity.localize("v7_selected_count", set.size()));
        }
    }
}
