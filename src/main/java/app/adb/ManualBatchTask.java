package app.adb;

import app.devicestore.DeviceStore;
import dev.tvdebloater.adbprobe.MainActivity;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A manual batch, started by ResultDialogTask(1): runs command on each of packages on the TV
 * (PackageDebloater.applyAction) under one journal entry, resultObjects[0], whose children are the
 * per-package entries, and counts the outcomes for the report that ActionRunner(3) shows.
 */
public final class ManualBatchTask implements FileOperation {
    public MainActivity activity;
    /** Gate level the batch passed (1, 3, 6, 8 or 9); held again before every package. */
    public int action;
    /** Batch context: "manual", or the legacy or brand key of a profile batch. */
    public String connectMode;
    public Command command;
    public DeviceConfig device;
    /** Package states recorded for this batch before it started (journaled when there are any). */
    public Map previousStates;
    public List packages;
    /** Verified profile version read from connectMode ("" none). */
    public String verifiedVersion;
    /** Element 0 receives the batch's journal entry. */
    public JSONObject[] resultObjects;
    /**
     * A state change of a manual batch (DISABLE, UNINSTALL, ENABLE, RESTORE): its after state is
     * journaled even when the enabled state cannot be read back (applyAction's stateKnownProof).
     */
    public boolean managed;
    /** Profile the batch belongs to ("" none). */
    public String savedProfile;
    /** Whether beforeImage is the armed comparison whose before screenshot this batch completes. */
    public boolean hasBeforeImage;
    public JSONObject beforeImage;
    /**
     * Outcome counts, in the report's order: changed, failed, protected, not found, accepted,
     * unchanged, cancelled.
     */
    public int[] counts;
    /** One report line per package: "package · result", and the reason of a failure. */
    public StringBuilder log;

    @Override
    public String fetch(AdbConnection connection) throws IOException, JSONException {
        MainActivity activity = this.activity;
        DeviceStore journal = activity.journal;
        PackageDebloater store = activity.logStore;
        activity.requirePremium(action);
        JSONObject entry = journal.appendJournal(device, "BATCH", command.name(), new JSONObject().put("packages", new JSONArray(packages)));
        resultObjects[0] = entry;
        journal.putField(entry, "mode", connectMode);
        if (!savedProfile.isEmpty()) journal.putField(entry, "source", savedProfile);
        if (!verifiedVersion.isEmpty()) journal.putField(entry, "verifiedVersion", verifiedVersion);
        if (!previousStates.isEmpty()) journal.putField(entry, "previousStates", new JSONObject(previousStates));
        JSONArray rows = new JSONArray();
        journal.putField(entry, "results", rows);
        // As in the basic cleanup: the armed comparison's before screenshot is taken over, and a
        // failure is only recorded.
        if (hasBeforeImage) {
            try {
                connection.verifyDevice();
                journal.saveImage(entry, "before", journal.readImage(beforeImage, "before"));
                journal.putField(entry, "beforeTime", beforeImage.optLong("beforeTime"));
                activity.comparisonEntryId = "";
            } catch (Exception failure) {
                journal.putField(entry, "beforeError", failure.toString());
            }
        }
        // Once the TV or the connection is lost, the remaining packages are only recorded as
        // cancelled.
        boolean stop = false;
        try {
            for (Object item : packages) {
                String packageName = (String) item;
                String result = "cancelled";
                String detail = "TARGET_OR_CONNECTION_CHANGED";
                String reason = "";
                if (!stop) {
                    try {
                        activity.requirePremium(action);
                        activity.onDeviceChanged(connection, device);
                        // Links the package's own journal entry to this batch entry.
                        store.setContext(entry.getString("id"));
                        try {
                            result = store.applyAction(connection, command, packageName, managed);
                        } finally {
                            store.setContext("");
                        }
                        detail = "";
                    } catch (Exception failure) {
                        result = "CRITICAL".equals(failure.getMessage()) ? "protected_skip" : "failed";
                        detail = failure.toString();
                        reason = activity.describeError(failure);
                        try {
                            activity.onDeviceChanged(connection, device);
                            connection.verifyDevice();
                        } catch (Exception lost) {
                            stop = true;
                        }
                    }
                }
                counts[switch (result) {
                    case "failed" -> 1;
                    case "protected_skip" -> 2;
                    case "already_absent" -> 3;
                    case "accepted" -> 4;
                    case "unchanged" -> 5;
                    case "cancelled" -> 6;
                    default -> 0;
                }]++;
                rows.put(new JSONObject().put("package", packageName).put("action", command.name()).put("result", result).put("detail", detail));
                journal.putField(entry, "results", rows);
                log.append("\n").append(packageName).append(" · ").append(activity.localize(result));
                if (!reason.isEmpty()) log.append("\n").append(reason);
            }
            if (hasBeforeImage) {
                try {
                    connection.verifyDevice();
                    byte[] screenshot = connection.captureScreenshot();
                    journal.saveImage(entry, "after", screenshot);
                    journal.saveImage(beforeImage, "after", screenshot);
                } catch (Exception failure) {
                    journal.putField(entry, "afterError", failure.toString());
                }
            }
            journal.putField(entry, "changed", counts[0]);
            journal.putField(entry, "errors", counts[1]);
            // Any failure or cancel makes the batch partial; nothing changed or accepted makes it
            // no_confirmed_change.
            journal.finishEntry(entry, counts[1] + counts[6] > 0 ? "partial" : counts[0] + counts[4] == 0 ? "no_confirmed_change" : "verified", log.toString().trim());
        } catch (Exception failure) {
            journal.finishEntry(entry, "unknown", failure.toString());
            throw failure;
        }
        // The list is read again for the page; a failure is only recorded (ActionRunner(3) then
        // empties the history).
        try {
            connection.verifyDevice();
            activity.refreshPackageList(connection);
        } catch (Exception failure) {
            journal.putField(entry, "refreshError", failure.toString());
        }
        return "";
    }
}
