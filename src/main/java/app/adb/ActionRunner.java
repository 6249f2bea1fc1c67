/*
 * Runs one of five UI actions chosen by the kind given to the constructor, reading its inputs from
 * the untyped activity, subject, detail, source and extra fields, which the creator must fill
 * before run. Kind 0 adds supplied packages to a selection, kind 1 starts a batch action on a
 * snapshot of the selection, kind 2 stores a newly read device identity, and kind 3 clears
 * selection state and shows a batch report. Any other kind sets a timeout and hands a BatchRunTask
 * plus a DispatchTask completion to runWithDevice.
 */
package app.adb;

import android.widget.TextView;

import app.text.TextFormatter;
import app.tasks.DispatchTask;
import dev.tvdebloater.adbprobe.MainActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.json.JSONObject;

/** UI callbacks for batch selection, batch actions, device identity updates and batch result reports. */
public final class ActionRunner implements Runnable {
    /**
     * Picks the branch of run: 0 to 3 have their own cases, and every other value takes the
     * default batch-launch branch.
     */
    public final int kind;
    public MainActivity activity;
    /**
     * What subject, detail, source and extra hold depends on kind, and each branch casts them to
     * its own types, so a mismatched assignment fails with ClassCastException when run executes.
     */
    public Object subject;
    public Object detail;
    public Object source;
    public Object extra;
    public ActionRunner(int kind) { this.kind = kind; }
    @Override public final void run() {
        switch (kind) {
        case 0: {
        MainActivity activity = this.activity;
        Set<String> selected = (Set<String>) this.subject;
        Supplier supplier = (Supplier) this.source;
        Runnable callback = (Runnable) this.detail;
        TextView count = (TextView) this.extra;
        // Only if checkFeatureAccess allows batch actions (argument 6) are packages added, the
        // callback run and the count label redrawn.
        if (activity.checkFeatureAccess(activity.localize("batch_actions"), 6)) {
            // Adding to a Set drops duplicates, so the label shows the distinct count: {a, b, x}
            // plus supplied {b, c, d} gives 5.
            selected.addAll((Collection) supplier.get());
            callback.run();
            count.setText(activity.localize("v7_selected_count", selected.size()));
        }
        return;
        }
        case 1: {
        MainActivity activity = this.activity;
        Set<String> selection = (Set<String>) this.subject;
        Runnable callback = (Runnable) this.detail;
        DeviceConfig device = (DeviceConfig) this.source;
        Command operation = (Command) this.extra;
        // An empty selection only shows a status message, and the feature check is never
        // consulted.
        if (selection.isEmpty()) {
            activity.showStatus(activity.localize("choose_packages"));
        } else if (activity.checkFeatureAccess(activity.localize("batch_actions"), 6)) {
            // List.copyOf fixes the chosen packages at this moment, so later changes to the set do
            // not affect this batch.
            List<String> chosen = List.copyOf(selection);
            // Here the callback may be null, while kind 0 calls it with no null check.
            if (callback != null) callback.run();
            activity.runBatchAction(device, operation, chosen);
        }
        return;
        }
        case 2: {
        MainActivity activity = this.activity;
        DeviceConfig device = (DeviceConfig) this.subject;
        // Identity, fingerprint and device info arrive as one-element holders, and only index 0 is
        // read.
        String[] identity = (String[]) this.source;
        String[] fingerprint = (String[]) this.detail;
        DeviceInfo[] info = (DeviceInfo[]) this.extra;
        try {
            // The TV keeps the identity and fingerprint that were read.
            device.identity = identity[0];
            device.fingerprint = fingerprint[0];
            // Only placeholder names are replaced: the localized new_tv name, or a name starting
            // with adb- or _adb, becomes manufacturer and model joined by a space. A name the user
            // chose is kept.
            if (device.name.equals(activity.localize("new_tv")) || device.name.startsWith("adb-") || device.name.startsWith("_adb"))
                device.name = info[0].manufacturer + " " + info[0].model;
            // Any exception from the save, the list refresh, the reselection or the preview ends
            // the sequence and is shown as a status message.
            activity.journal.saveDevice(device);
            activity.selectedDevice = device;
            activity.refreshDeviceList();
            activity.selectDevice(device);
            activity.triggerPreview();
        } catch (Exception base) { activity.showStatus(activity.describeError(base)); }
        return;
        }
        case 3: {
        MainActivity activity = this.activity;
        DeviceConfig device = (DeviceConfig) this.subject;
        JSONObject[] results = (JSONObject[]) this.source;
        int[] counts = (int[]) this.detail;
        StringBuilder report = (StringBuilder) this.extra;
        // Selection and expanded rows are cleared for every user, but the history snapshot is
        // rebuilt only for user 0.
        activity.selectedPackages.clear();
        activity.expandedItems.clear();
        if (device.userId == 0) {
            // A refreshError key empties the history and keeps the error text as pendingLabel;
            // otherwise history becomes an immutable copy of allPackages tied to the device id.
            if (results[0] != null && results[0].has("refreshError")) {
                activity.historyItems = Collections.EMPTY_LIST;
                activity.currentProfile = "";
                activity.pendingLabel = results[0].optString("refreshError");
            } else {
                activity.historyItems = MainActivity.immutableCopy(activity.allPackages);
                activity.currentProfile = device.id;
                activity.pendingLabel = "";
            }
        }
        activity.refreshUi();
        // Unlike the null-checked read above, this path requires results[0] to be non-null.
        JSONObject result = results[0];
        String reportText = report.toString();
        StringBuilder builder = new StringBuilder();
        // Only a status of exactly verified gives the verified title; any other status, including
        // a missing one, gives the partial title.
        TextFormatter.appendLocalized(activity, result.optString("status").equals("verified") ? "v5_verified_title" : "v5_partial_title", new Object[0], builder, "\n\n");
        // counts needs at least seven entries: 0 to 3 fill the batch line, then 4, 5 and 6 fill
        // the accepted, unchanged and cancelled lines, and the report text follows after a blank
        // line.
        TextFormatter.appendLocalized(activity, "batch_counts", new Object[]{counts[0], counts[1], counts[2], counts[3]}, builder, "\n");
        TextFormatter.appendLocalized(activity, "report_accepted", new Object[]{counts[4]}, builder, "\n");
        TextFormatter.appendLocalized(activity, "unchanged_count", new Object[]{counts[5]}, builder, "\n");
        TextFormatter.appendLocalized(activity, "cancelled_count", new Object[]{counts[6]}, builder, "\n\n");
        activity.showReport(device, result, builder.append(reportText).toString());
        return;
        }
        default: {
        MainActivity activity = this.activity;
        DeviceConfig device = (DeviceConfig) this.subject;
        ArrayList items = (ArrayList) this.source;
        LinkedHashMap targets = (LinkedHashMap) this.detail;
        // The counters are shared by the task and the completion. Index 1 starts at the number of
        // existing report lines, and 0 and 2 start at zero.
        int[] counts = new int[3];
        counts[0] = 0;
        ArrayList<String> lines = (ArrayList<String>) this.extra;
        counts[1] = lines.size();
        counts[2] = 0;
        StringBuilder report = new StringBuilder(String.join("\n", lines));
        // Three minutes plus 90 seconds per item, capped at 30 minutes: 5 items give 180000 +
        // 450000 = 630000 ms, and 18 or more reach the 1800000 ms cap.
        activity.timeoutMillis = Math.min(1800000L, 180000L + items.size() * 90000L);
        BatchRunTask task = new BatchRunTask(2);
        task.activity = activity;
        task.items = items;
        task.targets = targets;
        task.values = counts;
        task.report = report;
        task.state = device;
        // The completion gets the same counts array and report builder as the task, so it reads
        // what the batch wrote into them.
        DispatchTask done = new DispatchTask(11);
        done.first = activity;
        done.second = counts;
        done.third = report;
        activity.runWithDevice(device, true, task, done);
        return;
        }
    }
    }
}
