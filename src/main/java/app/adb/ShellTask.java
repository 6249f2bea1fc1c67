/*
 * Performs one of two jobs, chosen by the action code. Action 0 writes input to a ShellSession on
 * the calling thread, then posts the outcome to the UI thread. Any other code asks the activity to
 * run a package action on a device with a fixed list of packages.
 */
package app.adb;

import app.UiTask;
import dev.tvdebloater.adbprobe.MainActivity;

import java.util.List;

public final class ShellTask implements Runnable {
        public final int action;
        public Object subject;
        public Object item;
        public boolean skipTitleRead;
        public MainActivity activity;

        public ShellTask(int action) {
            this.action = action;
        }

        @Override
        public final void run() {
            switch (action) {
                case 0:
                    {
                        final MainActivity instance = activity;
                        ShellSession session = (ShellSession) subject;
                        String input = (String) item;
                        boolean flag = skipTitleRead;
                        // On success, StartupActionTask(12) is posted to the UI thread. Any
                        // exception is caught and handed to UiTask(9) there, so no failure escapes
                        // run.
                        try {
                            session.writeInput(
                                    input,
                                    flag
                            );
                            StartupActionTask done = new StartupActionTask(12);
                            done.activity = instance;
                            instance.runOnUiThread(done);
                        } catch (Exception e) {
                            UiTask failed = new UiTask(9);
                            failed.target = instance;
                            failed.arg = e;
                            instance.runOnUiThread(failed);
                        }
                    }
                    break;
                default:
                    {
                        final MainActivity instance = activity;
                        // For this action, subject must be a DeviceConfig and item a List of
                        // package names; otherwise the casts throw ClassCastException.
                        boolean readTitleFlag = skipTitleRead;
                        DeviceConfig d = (DeviceConfig) subject;
                        // List.copyOf takes an immutable snapshot, so later changes to the
                        // caller's list do not affect the action. A null element throws
                        // NullPointerException.
                        instance.runPackageAction(d, null, List.copyOf((List<String>) item), false, readTitleFlag, false);
                    }
                    break;
            }
        }
    }
