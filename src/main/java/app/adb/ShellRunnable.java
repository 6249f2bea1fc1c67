/*
 * Runs one device job, chosen by the action code, through activity.runWithDevice. Action 0 checks
 * feature access, records the command in a per-device history kept in shared preferences, and
 * starts a shell run. The command's ShellOutput state is shared between the fetcher and the UI
 * callback. Action 1 creates a directory and any other code deletes a file. Both file paths finish
 * with ErrorReportTask(9).
 */
package app.adb;

import app.UiTask;
import dev.tvdebloater.adbprobe.MainActivity;

import java.util.ArrayList;

import org.json.JSONArray;

public final class ShellRunnable implements Runnable {
        public final int action;
        public DeviceConfig device;
        public MainActivity activity;
        public String item;

        public ShellRunnable(int action) {
            this.action = action;
        }

        @Override
        public final void run() {
            switch (action) {
                case 0:
                    {
                        final MainActivity instance = activity;
                        final DeviceConfig d = device;
                        final String cmd = item;
                        String title = instance.localize(
                            "v71_shell"
                        );
                        // If checkFeatureAccess refuses, nothing happens, not even the history update.
                        if (instance.checkFeatureAccess(title, 10)) {
                            String deviceId = d.id;
                            ArrayList
                            <String> history = instance.loadHistory(deviceId);
                            // Removing the command before reinserting it moves a repeated command
                            // to the front instead of duplicating it. For example, history [b, a,
                            // c] with cmd a becomes [a, b, c].
                            history.remove(cmd);
                            history.add(0, cmd);
                            // Only the 20 most recent commands are kept.
                            if (history.size() > 20) history = 
                                new ArrayList<>(history.subList(0, 20));
                            // The history is saved as a JSON array in the shell preferences under
                            // history_ plus the device id. apply writes it asynchronously.
                            instance.getSharedPreferences("shell", 0).edit()
                            .putString("history_" + deviceId, new JSONArray(history).toString()).apply();
                            ShellOutput state = 
                                new ShellOutput(cmd);
                            // The state is registered under the device id before the job starts,
                            // replacing any earlier result for that device.
                            instance.shellResults.put(d.id, state);
                            // Wrapping the value in a one-element array lets the fetcher update it
                            // in place.
                            long[] ticks = {0};
                            // This sets a shared field on the activity to 600000 ms, which is ten
                            // minutes, before the job is queued.
                            instance.timeoutMillis = 600000;
                            RuleTask fetcher = new RuleTask(0);
                            fetcher.activity = instance;
                            fetcher.profile = d;
                            fetcher.serialized = cmd;
                            fetcher.state = state;
                            fetcher.values = ticks;
                            // The completion task receives the same ShellOutput instance the
                            // fetcher writes into.
                            UiTask onDone = new UiTask(3);
                            onDone.target = instance;
                            onDone.arg = state;
                            instance.runWithDevice(
                                d,
                                true,
                                fetcher,
                                onDone
                            );
                        }
                    }
                    break;
                case 1:
                    {
                        MainActivity instance = activity;
                        DeviceConfig device = this.device;
                        String path = item;
                        // Both file actions finish with ErrorReportTask(9), which reloads the page.
                        FileOpTask op = new FileOpTask(0);
                        op.activity = instance;
                        op.item = path;
                        ErrorReportTask task = new ErrorReportTask(9);
                        task.activity = instance;
                        instance.runWithDevice(
                            device,
                            true,
                            op,
                            task
                        );
                    }
                    break;
                default: {
                    MainActivity instance = activity;
                    DeviceConfig device = this.device;
                    String path = item;
                    // This matches case 1 except for FileOpTask(1), which deletes the file at the
                    // path instead of creating a directory.
                    FileOpTask op = new FileOpTask(1);
                    op.activity = instance;
                    op.item = path;
                    ErrorReportTask task = new ErrorReportTask(9);
                    task.activity = instance;
                    instance.runWithDevice(
                        device,
                        true,
                        op,
                        task
                    );
                }
            }
        }
    }
