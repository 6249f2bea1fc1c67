/*
 * Keeps one package's selection in the activity's shared selectedPackages2 set and mirrors it onto
 * every CheckBox registered under that package name, then refreshes the selected-count label.
 */
package app.adb;

import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import dev.tvdebloater.adbprobe.MainActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class CheckBoxSyncListener implements CompoundButton.OnCheckedChangeListener {
    public MainActivity activity;
    public boolean selectable;
    public PackageEntry item;
    public HashMap<String, List<CheckBox>> viewsByKey;
    public TextView countLabel;

    @Override
    public void onCheckedChanged(CompoundButton button, boolean selected) {
        MainActivity a = activity;
        boolean selectable = this.selectable;
        String k = item.name;
        HashMap<String, List<CheckBox>> map = viewsByKey;
        TextView tv = countLabel;
        Set<String> s = a.selectedPackages2;
        // Adds only when the box was ticked and selectable is set; every other case removes the key.
        if (selected && selectable) {
            s.add(k);
        } else {
            s.remove(k);
        }
        boolean state = s.contains(k);
        // map.get(k) must hold a list for the name, or the iterator call fails. Only boxes that
        // differ are changed, so if this listener is attached to them, the re-entry finds them
        // already matching and stops.
        for (Iterator<CheckBox> iterator = map.get(k).iterator(); iterator.hasNext(); ) {
            CheckBox cb = iterator.next();
            if (cb.isChecked() != state) {
                cb.setChecked(state);
            }
        }
        tv.setText(a.localize("v7_selected_count", s.size()));
    }
}
