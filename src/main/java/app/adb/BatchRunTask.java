/*
 * Runs one of three device jobs over an ADB connection, chosen by kind. Kinds 0 and 1 hand the
 * stored fields to static MainActivity loaders. Any other kind rolls back each selected journal
 * entry in turn: it posts progress to the UI thread, keeps per-outcome counts and a text report in
 * objects the caller owns, and at the end refreshes the package list and records the profile id.
 * fetch returns an empty string for every kind, so results reach the caller only through the
 * shared fields.
 */
package app.adb;

import app.devicestore.DeviceStore;
import dev.tvdebloater.adbprobe.MainActivity;

import java.io.IOException;
import java.io.Serializable;
import java.lang.invoke.VarHandle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONObject;

import app.adb2.BigNumUtil;
import app.text.TextFormatter;

public final class BatchRunTask implements FileOperation {
    public final int kind;
    public MainActivity activity;
    /**
     * Untyped slots whose meaning depends on kind. On the rollback path, values is an int[3] of
     * counters, report is a StringBuilder and state is a DeviceConfig; kinds 0 and 1 cast them
     * differently.
     */
    public Serializable values;
    public ArrayList items;
    public LinkedHashMap targets;
    public Serializable report;
    public Object state;

    public BatchRunTask(int i) {
        this.kind = i;
    }

    @Override
    public final String fetch(AdbConnection adbConnection) {
        switch (this.kind) {
            case 0:
                MainActivity.loadPackagesInto(this.activity, (String) this.values, this.items, (ArrayList) this.report, this.targets, (String[]) this.state, adbConnection);
                return "";
            case 1:
                MainActivity.loadCommonPackages(this.activity, (String) this.values, (String) this.report, this.items, this.targets, (HashMap) this.state, adbConnection);
                return "";
            default: {
                MainActivity mainActivity = this.activity;
                ArrayList<JSONObject> list = (ArrayList<JSONObject>) this.items;
                LinkedHashMap linkedHashMap = this.targets;
                // Counter slots: index 0 counts rollbacks with any result other than "unchanged",
                // index 1 counts "unchanged", and index 2 counts failures. Example: one restored,
                // one unchanged and one mismatched entry leave {1, 1, 1}.
                int[] iArr = (int[]) this.values;
                StringBuilder sb = (StringBuilder) this.report;
                DeviceConfig profile = (DeviceConfig) this.state;
                DeviceStore store = MainActivity.appComponent;
                int done = 0;
                for (JSONObject entry : list) {
                    adbConnection.verifyDevice();
                    String pkg = entry.optString("target");
                    // The progress number is 1-based, so the UI sees 1..n for n entries.
                    done++;
                    BackgroundTask progress = new BackgroundTask(1);
                    progress.target = mainActivity;
                    progress.code = done;
                    progress.payload = list;
                    progress.extra = pkg;
                    // The fence publishes the task's fields before the task is handed to the UI
                    // thread.
                    VarHandle.storeStoreFence();
                    mainActivity.runOnUiThread(progress);
                    try {
                        ValueFilterPredicate predicate = new ValueFilterPredicate(11);
                        predicate.value = pkg;
                        VarHandle.storeStoreFence();
                        // Looks up the live status of the package. A package that is not listed is
                        // treated as a status with all four flags false.
                        PackageStatus options = (PackageStatus) mainActivity.logStore.listPackages(adbConnection).stream().filter(predicate).findFirst()
                            .orElse(new PackageStatus(pkg, false, false, false, false));
                        InstallState state2 = (InstallState) linkedHashMap.get(pkg);
                        // The package's present state must equal the state recorded in targets.
                        // Otherwise the rollback is refused, and the catch below counts and
                        // reports the entry as failed.
                        if (!BigNumUtil.areEqual(state2, PackageDebloater.parseState(PackageDebloater.packageStateJson(adbConnection, options)))) throw new IOException("REVIEW_REQUIRED");
                        String rollbackPackage = mainActivity.logStore.rollbackPackage(adbConnection, entry);
                        iArr[rollbackPackage.equals("unchanged") ? 1 : 0] = iArr[rollbackPackage.equals("unchanged") ? 1 : 0] + 1;
                        sb.append("\n").append(pkg).append(" · ").append(mainActivity.localize(rollbackPackage));
                    } catch (Exception th) {
                        adbConnection.verifyDevice();
                        iArr[2] = iArr[2] + 1;
                        sb.append("\n").append(pkg).append(" · ");
                        TextFormatter.appendLocalized(mainActivity, "failed", new Object[0], sb, "\n");
                        sb.append(mainActivity.describeError(th));
                    }
                }
                // Runs after the loop so that the history snapshot is taken from the refreshed
                // package list.
                mainActivity.refreshPackageList(adbConnection);
                mainActivity.historyItems = MainActivity.immutableCopy(mainActivity.allPackages);
                mainActivity.currentProfile = profile.id;
                return "";
            }
        }
    }
}
