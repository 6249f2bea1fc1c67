/*
 * Dispatches on the kind fixed at construction, reading the activity and JSON payload that the
 * caller assigns before run; every branch dereferences activity, so it must be set first. Kinds 1,
 * 4 and 8 show a comparison, and kind 6 refreshes the UI before doing the same. Kinds 0 and 3 turn
 * the payload's results array into a per-package report or a journal summary. Kind 7 either offers
 * to save a device rebuilt from the payload or asks to confirm an undo that runs a kind-2 instance
 * of this class. Any other kind asks to confirm a capture through a DispatchTask.
 */
package app.adb;

import app.text.TextFormatter;
import app.tasks.DispatchTask;
import dev.tvdebloater.adbprobe.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Runnable whose work is chosen by kind and applied to the activity and its payload.
 */
public final class ActionRunnable implements Runnable {
    /**
     * Final, so one instance always takes the same branch; the callers set activity and payload
     * separately.
     */
    public final int kind;
    public MainActivity activity;
    public JSONObject payload;

    public ActionRunnable(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        // Kinds outside 0 to 8 all fall through to the default capture branch.
        switch (kind) {
            case 0: {
                var a = activity;
                var data = payload;
                var device = a.journal.findDevice(data.optString("device"));
                if (device != null) {
                    // optInt gives 0 when "user" is absent, so the found device's user id is
                    // overwritten even then; with no match, the report is still shown with a null
                    // device.
                    device.userId = data.optInt("user");
                }
                var content = new StringBuilder();
                var results = data.optJSONArray("results");
                if (results != null) {
                    for (var index = 0; index < results.length(); index++) {
                        var row = results.optJSONObject(index);
                        // Null rows are skipped, as in the journal summary.
                        if (row == null) continue;
                        content.append(row.optString("package")).append("\n");
                        // A missing result is reported as "unknown"; the localized text is
                        // followed by a newline.
                        TextFormatter.appendLocalized(a, row.optString("result", "unknown"), new Object[0], content, "\n");
                        // The detail line is added only when it is not blank, so a row
                        // {package:"a", result:"done"} gives "a", the localized "done", then a
                        // blank line.
                        if (!row.optString("detail").isBlank()) {
                            content.append(row.optString("detail")).append("\n");
                        }
                        content.append("\n");
                    }
                }
                a.showReport(device, data, content.toString());
                break;
            }
            case 1:
                activity.showComparison(payload);
                break;
            case 2:
                activity.undoEntries(List.of(payload));
                break;
            case 3: {
                var a = activity;
                var data = payload;
                var rows = new ArrayList<ChangeResult>();
                var results = data.optJSONArray("results");
                if (results != null) {
                    for (var index = 0; index < results.length(); index++) {
                        var row = results.optJSONObject(index);
                        if (row != null) {
                            // Missing results default to "pending"; the two null arguments are
                            // left empty for the summary.
                            rows.add(new ChangeResult(row.optString("package"), row.optString("action"), null, null, row.optString("result", "pending"), row.optString("detail")));
                        }
                    }
                }
                // With no usable rows, the message is just the localized status, which defaults to
                // "unknown".
                a.showMessage(a.localize("journal"), rows.isEmpty() ? a.localize(data.optString("status", "unknown")) : a.buildSummaryText(rows));
                break;
            }
            case 4:
                activity.showComparison(payload);
                break;
            case 5:
                MainActivity.undoRemoval(activity, payload);
                break;
            case 6:
                activity.refreshUi();
                activity.showComparison(payload);
                break;
            case 7: {
                var a = activity;
                var data = payload;
                var device = a.journal.findDevice(data.optString("device"));
                if (device == null) {
                    // No saved device matches: rebuild one from the payload and offer to save it
                    try {
                        // Fields absent from the payload get org.json defaults ("" or 0), except
                        // tls, which defaults to true.
                        var json = new JSONObject().put("id", data.optString("device"))
                                .put("name", data.optString("deviceName")).put("host", data.optString("host"))
                                .put("port", data.optInt("port")).put("user", data.optInt("user"))
                                .put("tls", data.optBoolean("tls", true))
                                .put("identity", data.optString("identity"))
                                .put("fingerprint", data.optString("fingerprint"));
                        // If building the config throws, the catch below shows the missing-device
                        // message instead of the save prompt.
                        var restored = new DeviceConfig(json);
                        var message = new StringBuilder()
                                .append(a.localize("operation_target", restored.name, restored.userId)).append("\n")
                                .append(restored.host).append(":").append(restored.port).toString();
                        var save = new PreflightAction(0);
                        save.activity = a;
                        save.device = restored;
                        // After the device is saved, the UI is refreshed.
                        save.onDone = a::refreshUi;
                        a.showConfirm("save_device", message, save);
                    } catch (Exception exception) {
                        a.showMessage(a.localize("missing_saved_device"));
                    }
                } else {
                    // Unlike the default branch, this sets the user id directly on the found
                    // device object.
                    device.userId = data.optInt("user");
                    var content = new StringBuilder();
                    TextFormatter.appendLocalized(a, "operation_target", new Object[]{device.name, device.userId}, content, "\n");
                    content.append(data.optString("target")).append("\n");
                    TextFormatter.appendLocalized(a, "recovery_help", new Object[0], content, "\n");
                    // The overload without a separator returns the finished message text used in
                    // the confirm dialog.
                    var message = TextFormatter.appendLocalized(a, "expert_risk", new Object[0], content);
                    // Confirming runs kind 2, which passes this same payload to undoEntries as a
                    // one-element list.
                    var undo = new ActionRunnable(2);
                    undo.activity = a;
                    undo.payload = data;
                    a.showConfirm("undo", message, undo);
                }
                break;
            }
            case 8:
                activity.showComparison(payload);
                break;
            default: {
                var a = activity;
                var data = payload;
                var device = a.journal.findDevice(data.optString("device"));
                if (device != null) {
                    DeviceConfig selected;
                    try {
                        // Rebuilding from toJson gives a separate object, so the user id set below
                        // does not change the found device.
                        selected = new DeviceConfig(device.toJson());
                    } catch (Exception exception) {
                        a.showMessage(a.localize("failed"), a.describeError(exception));
                        // Returns from run, so no capture prompt follows a failed copy.
                        return;
                    }
                    selected.userId = data.optInt("user");
                    var message = a.localize("operation_target", selected.name, selected.userId);
                    // The task gets the activity, the device copy and the payload; it runs only if
                    // the user confirms.
                    var capture = new DispatchTask(3);
                    capture.first = a;
                    capture.second = selected;
                    capture.third = data;
                    a.showConfirm("capture_after", message, capture);
                }
                break;
            }
        }
    }
}
