/*
 * Bundles three device jobs into one reusable object whose untyped fields item, subject and
 * payload are cast to different types depending on the entry point and kind. runIfNotCancelled
 * forwards a device change to the activity unless a speech session was cancelled. onData collects
 * streamed shell output and throttles UI refreshes. fetch with kind 1 kills the listed packages'
 * processes and journals available memory before and after, while any other kind lists a package's
 * APK paths. Callers must fill activity, item, subject and payload with the types the chosen path
 * casts to before invoking it.
 */
package app.adb;

import app.ThrowHelper;
import app.devicestore.DeviceStore;

import app.text.TextFormatter;

import dev.tvdebloater.adbprobe.MainActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppActionTask implements FileOperation, DataListener {
    public MainActivity activity;
    public DeviceConfig item;
    /**
     * subject and payload hold a SpeechSession and AdbConnection, a ShellOutput and long array, a
     * package list and report array, or a PackageStatus and path list, depending on which method
     * and kind run.
     */
    public Object subject;
    public Object payload;
    /**
     * Only fetch reads kind: 1 selects the memory reclaim run, and every other value selects path
     * listing.
     */
    public final int kind;

    public AppActionTask(int kind) {
        this.kind = kind;
    }

    public void runIfNotCancelled() {
        MainActivity a = activity;
        SpeechSession session = (SpeechSession) subject;
        AdbConnection c = (AdbConnection) payload;
        DeviceConfig d = item;
        DeviceStore store = MainActivity.appComponent;
        // Forwards to onDeviceChanged only while the session is live; a cancelled session is
        // handed to ThrowHelper with the code CANCELLED instead.
        if (!session.cancelled) {
            a.onDeviceChanged(c, d);
            return;
        }
        ThrowHelper.throwIoUnchecked("CANCELLED");
    }

    @Override
    public void onData(int type, byte[] buffer) {
        MainActivity a = activity;
        ShellOutput r = (ShellOutput) subject;
        // A one-element array shared across calls, so the time of the previous refresh survives
        // from one chunk to the next.
        long[] last = (long[]) payload;
        DeviceConfig current = item;
        DeviceStore store = MainActivity.appComponent;
        // Every chunk is appended before the throttle check, so a skipped refresh loses no data
        // and the next refresh shows it.
        r.append(type, buffer);
        long now = System.currentTimeMillis();
        // Refreshes at most once per 150 ms: with last[0] at 1000, a chunk at 1100 posts nothing,
        // and a chunk at 1151 posts a RefreshTask and stores 1151.
        if (now - last[0] > 150L) {
            last[0] = now;
            RefreshTask update = new RefreshTask(1);
            update.activity = a;
            update.target = current;
            update.result = r;
            a.runOnUiThread(update);
        }
    }

    @Override
    public String fetch(AdbConnection c) throws IOException, JSONException {
        switch (kind) {
            case 1: {
                MainActivity a = activity;
                ArrayList<String> pkgs = (ArrayList<String>) subject;
                DeviceConfig device = item;
                String[] reportOut = (String[]) payload;
                ProcessScanner pp = a.adbBridge;
                c.verifyDevice();
                // The starting reading is journaled before the loop, so the entry exists even if a
                // later step fails; a negative reading is only rejected after the loop.
                long memBefore = ProcessScanner.readAvailableMemory(c);
                JSONObject session = pp.journal.appendJournal(c.deviceInfo, "RAM_CACHED", "", new JSONObject().put("memAvailableBytes", memBefore));
                JSONArray packageResults = new JSONArray();
                pp.journal.putField(session, "requested", new JSONArray(pkgs));
                pp.journal.putField(session, "results", packageResults);
                int endedPackages;
                int retainedPackages;
                int packageErrors;
                long memAfter;
                long difference;
                try {
                    long reclaimedKilobytes;
                    endedPackages = 0;
                    retainedPackages = 0;
                    packageErrors = 0;
                    int size = pkgs.size();
                    int index = 0;
                    while (index < size) {
                        String packageName = pkgs.get(index);
                        index++;
                        // Cancellation is checked per package. Remaining packages get a cancelled
                        // row and count as retained instead of ending the loop, so every requested
                        // package gets a result.
                        if (c.state.finished) {
                            packageResults.put(new JSONObject().put("package", packageName).put("result", "cancelled"));
                            pp.journal.flush();
                            retainedPackages++;
                            continue;
                        }
                        List<ProcessRow> beforeProcesses = pp.findProcesses(c, packageName);
                        // A package with no running processes gets no kill command and is also
                        // counted as retained.
                        if (beforeProcesses.isEmpty()) {
                            packageResults.put(new JSONObject().put("package", packageName).put("result", "ram_not_eligible"));
                            pp.journal.flush();
                            retainedPackages++;
                            continue;
                        }
                        JSONArray processObjects = new JSONArray();
                        for (ProcessRow processItem : beforeProcesses) {
                            processObjects.put(new JSONObject().put("pid", processItem.pid()).put("name", processItem.name()).put("user", processItem.userId()).put("oom", processItem.oomScore()));
                        }
                        JSONObject processObject = new JSONObject().put("package", packageName).put("before", processObjects);
                        packageResults.put(processObject);
                        pp.journal.flush();
                        try {
                            int userId = c.deviceInfo.userId;
                            String command;
                            // The command is built only for a non-negative user id, a dotted name
                            // such as com.example.app (at least two segments of letters, digits or
                            // underscores) and a package not in ProtectedPackages; anything else
                            // is handed to ThrowHelper with CRITICAL instead.
                            if (userId >= 0 && packageName.matches("[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)+") && !ProtectedPackages.isProtectedPackage(packageName)) {
                                command = "am kill --user " + userId + " " + packageName;
                            } else {
                                ThrowHelper.throwIoUnchecked("CRITICAL");
                                command = null;
                            }
                            CommandResult result = c.execShell(command, 15000L);
                            processObject.put("exit", result.exitCode())
                                    .put("output", result.stdout() + result.stderr());
                            // The process list is read again after the kill and reduced to
                            // ProcessParser keys; the collector checks the original processes
                            // against these keys to give originalProcessesGone.
                            ArrayList<ProcessRow> afterProcesses = ProcessScanner.listProcesses(c);
                            HashSet<String> afterIds = new HashSet<>();
                            for (ProcessRow afterProcess : afterProcesses) {
                                afterIds.add(ProcessParser.processKey(afterProcess));
                            }
                            ProcessIdCollector goneFilter = new ProcessIdCollector(1);
                            goneFilter.keys = afterIds;
                            long goneCount = beforeProcesses.stream().filter(goneFilter).count();
                            processObject.put("originalProcessesGone", goneCount);
                            // The failure check comes first, so a non-zero exit or "Exception" in
                            // stderr counts as an error even if the processes vanished. Ended
                            // needs every original process gone: 3 before and 2 gone gives
                            // ram_not_ended.
                            if (result.exitCode() != 0 || result.stderr().contains("Exception")) {
                                packageErrors++;
                                processObject.put("result", "failed");
                            } else if (goneCount == beforeProcesses.size()) {
                                endedPackages++;
                                processObject.put("result", "ram_process_ended");
                            } else {
                                retainedPackages++;
                                processObject.put("result", "ram_not_ended");
                            }
                            pp.journal.flush();
                        } catch (Exception packageError) {
                            packageErrors++;
                            processObject.put("result", "failed").put("detail", packageError.toString());
                            pp.journal.flush();
                        }
                    }
                    memAfter = ProcessScanner.readAvailableMemory(c);
                    pp.journal.putField(session, "memAvailableAfter", memAfter);
                    DeviceStore deviceStore = pp.journal;
                    // A negative reading from either measurement aborts with
                    // MEASUREMENT_UNAVAILABLE. Otherwise difference is after minus before: 400000
                    // before and 520000 after gives 120000, and a drop gives a negative value.
                    if (memBefore < 0L || memAfter < 0L) {
                        throw new IOException("MEASUREMENT_UNAVAILABLE");
                    } else {
                        reclaimedKilobytes = memAfter - memBefore;
                    }
                    difference = reclaimedKilobytes;
                    deviceStore.putField(session, "difference", reclaimedKilobytes);
                    deviceStore.putField(session, "endedPackages", endedPackages);
                    deviceStore.putField(session, "retainedPackages", retainedPackages);
                    deviceStore.putField(session, "errors", packageErrors);
                    // Precedence is cancelled, then partial when any error occurred, then
                    // no_confirmed_change when nothing ended, else measured.
                    pp.journal.finishEntry(session, c.state.finished ? "cancelled" : packageErrors > 0 ? "partial" : endedPackages == 0 ? "no_confirmed_change" : "measured", "");
                } catch (Exception failure) {
                    pp.journal.finishEntry(session, "unknown", failure.toString());
                    throw failure;
                }
                // The cached profile memory is updated only when the profile belongs to the device
                // just processed.
                if (a.profileDeviceInfo != null && a.profileDeviceId.equals(device.id)) {
                    a.profileDeviceInfo.memAvailableBytes = memAfter;
                }
                // The report is a localized summary line, then one line per package with its
                // localized result and app label, then a blank line and the notice. It goes out
                // through reportOut[0], and the method returns an empty string.
                StringBuilder report = new StringBuilder(a.localize("ram_numbers", new Object[]{a.formatSize(memBefore), a.formatSize(memAfter), a.formatSignedSize(difference), endedPackages, retainedPackages, packageErrors}));
                for (int i = 0; i < packageResults.length(); i++) {
                    JSONObject packageResult = packageResults.getJSONObject(i);
                    report.append("\n");
                    TextFormatter.appendLocalized(a, packageResult.optString("result"), new Object[0], report, " · ");
                    report.append(a.appLabels.labelFor(packageResult.optString("package")));
                }
                StringBuilder tail = report.append("\n\n");
                reportOut[0] = TextFormatter.appendLocalized(a, "ram_notice", new Object[0], tail);
                return "";
            }
            default: {
                MainActivity a = activity;
                DeviceConfig d = item;
                PackageStatus request = (PackageStatus) subject;
                ArrayList<String> paths = (ArrayList<String>) payload;
                DeviceStore deviceStore = MainActivity.appComponent;
                int userId = d.userId;
                String packageName = request.packageName;
                // The name is checked before it is placed into the pm path shell command.
                PackageDebloater.checkPackageName(packageName);
                String output = c.runShellTrimmed("pm path --user " + userId + " " + packageName);
                for (String line : output.split("\\R")) {
                    if (line.startsWith("package:")) {
                        // substring(8) drops the eight-character "package:" prefix, and other
                        // lines are ignored; paths are appended to the caller's list, which is not
                        // cleared first.
                        paths.add(PackageDebloater.normalizePath(line.substring(8).trim()));
                    }
                }
                String status;
                // Returns the localized ready text when at least one path was found; an empty list
                // is handed to ThrowHelper with PACKAGE_MISSING.
                if (!paths.isEmpty()) {
                    status = a.localize("ready");
                } else {
                    ThrowHelper.throwIoUnchecked("PACKAGE_MISSING");
                    status = null;
                }
                return status;
            }
        }
    }
}
