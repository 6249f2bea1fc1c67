/*
 * Two UI-thread jobs chosen by kind. Kind 0 starts a batch restore. With nothing to restore it
 * only shows the collected warnings. Otherwise it wraps an ActionRunner in an ActionTask and
 * either runs it at once or, when conflicts were found, lists them in a confirmation dialog that
 * runs the task on acceptance. Any other kind selects all batch rows except critical ones.
 */
package app.adb;

import android.widget.CheckBox;
import android.widget.TextView;

import app.devicestore.DeviceStore;
import dev.tvdebloater.adbprobe.MainActivity;

import java.lang.invoke.VarHandle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import app.text.TextFormatter;

public final class BatchTask implements Runnable {
    public final int kind;
    public MainActivity activity;
    public ArrayList items;
    /**
     * Field meanings depend on kind. For kind 0, state holds the conflict list and conflictList
     * holds the DeviceConfig. For select-all, state is the risk map and conflictList is the
     * selection set.
     */
    public ArrayList warnings;
    public Object state;
    public Object conflictList;
    public Object countView;

    public BatchTask(int i) {
        this.kind = i;
    }

    @Override
    public final void run() {
        switch(this.kind) {
            case 0: {
                MainActivity mainActivity = this.activity;
                ArrayList list = this.items;
                ArrayList list2 = this.warnings;
                DeviceConfig appEntry = (DeviceConfig) this.conflictList;
                LinkedHashMap linkedHashMap = (LinkedHashMap) this.countView;
                ArrayList arrayList2 = (ArrayList) this.state;
                DeviceStore store = MainActivity.appComponent;
                // With an empty work list, only the warnings are shown, one per line, and nothing
                // runs.
                if (list.isEmpty()) {
                    mainActivity.showMessage(mainActivity.localize("v77_exact_undo"), String.join("\n", list2));
                    return;
                }
                ActionRunner runner = new ActionRunner(4);
                runner.activity = mainActivity;
                runner.subject = appEntry;
                runner.source = list;
                runner.detail = linkedHashMap;
                runner.extra = list2;
                VarHandle.storeStoreFence();
                // The ActionTask carries the runner as its third argument, so both paths below
                // start the same work.
                ActionTask actionTask = new ActionTask(7);
                actionTask.activity = mainActivity;
                actionTask.first = list;
                actionTask.second = list2;
                actionTask.third = runner;
                VarHandle.storeStoreFence();
                // When there are no conflicts, no confirmation is needed and the task runs at
                // once.
                if (arrayList2.isEmpty()) {
                    actionTask.run();
                    return;
                }
                StringBuilder stringBuilder = new StringBuilder();
                TextFormatter.appendLocalized(mainActivity, "v77_conflict_warning", new Object[0], stringBuilder, "\n\n");
                stringBuilder.append(String.join("\n", arrayList2));
                mainActivity.showConfirm("v77_conflict_title", stringBuilder.toString(), actionTask);
                return;
            }
            default: {
                // Batch select-all helper: iterate selectableRows, add non-CRITICAL to selectedSet,
                // then check all enabled CheckBoxes in batchCheckboxes, then update summary count.
                MainActivity mainActivitySel = this.activity;
                ArrayList<StringTriple> selectableRows = this.items;
                HashMap<String, RiskLevel> riskMap = (HashMap<String, RiskLevel>) this.state;
                Set<String> selectedSet = (LinkedHashSet<String>) this.conflictList;
                ArrayList<CheckBox> batchCheckboxes = this.warnings;
                TextView summaryView = (TextView) this.countView;
                DeviceStore store = MainActivity.appComponent;
                for (StringTriple row : selectableRows) {
                    // A name missing from riskMap gives null, which is not CRITICAL, so unknown
                    // rows are selected too.
                    if (riskMap.get(row.name()) != RiskLevel.CRITICAL) {
                        // The set ignores names that are already selected, so repeating select-all
                        // does not inflate the count.
                        selectedSet.add(row.name());
                    }
                }
                for (CheckBox cb : batchCheckboxes) {
                    // Disabled boxes are left unchanged. This pass does not consult the risk map.
                    if (cb.isEnabled()) {
                        cb.setChecked(true);
                    }
                }
                // The count is the size of the whole selection set, including names selected
                // before this call.
                summaryView.setText(mainActivitySel.localize("v7_selected_count", Integer.valueOf(selectedSet.size())));
                return;
            }
        }
    }
}
