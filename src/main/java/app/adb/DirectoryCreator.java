/*
 * Takes a folder name, joins it onto the activity's current path and asks the user to confirm a
 * mkdir on the selected device. Only the confirmed ShellRunnable of kind 1 carries out the work.
 */
package app.adb;

import dev.tvdebloater.adbprobe.MainActivity;

import java.util.function.Consumer;

public final class DirectoryCreator implements Consumer {
        public MainActivity activity;

        @Override
        public final void accept(Object value) {
            MainActivity activity = this.activity;
            String name = (String) value;
            DeviceConfig shellTarget = activity.getSelectedDevice();
            String target = MainActivity.joinPath(activity.currentPath, name);
            ShellRunnable mkdirTask = new ShellRunnable(1);
            mkdirTask.activity = activity;
            mkdirTask.device = shellTarget;
            mkdirTask.item = target;
            activity.showConfirm("mkdir", target, mkdirTask);
        }

}
