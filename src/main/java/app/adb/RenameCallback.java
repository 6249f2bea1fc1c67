package app.adb;

import dev.tvdebloater.adbprobe.MainActivity;

import java.util.function.Consumer;

/**
 * Takes the name entered for a rename and asks for confirmation before anything changes. The
 * rename itself runs in ActionTask(9).
 */
public final class RenameCallback implements Consumer {
        public MainActivity activity;
        public String path;
        public DeviceConfig target;

        @Override
        public final void accept(Object name) {
            // path must contain '/'. Otherwise lastIndexOf returns -1 and substring throws.
            MainActivity instance = activity;
            String path = this.path;
            DeviceConfig target = this.target;
            String newName = (String) name;
            // A relative name is resolved against the directory of the renamed entry.
            if (!newName.startsWith("/")) newName = MainActivity.joinPath(path.substring(0, path.lastIndexOf('/')), newName);
            String dst = newName;
            String text = path + "\n→ " + dst;
            ActionTask task = new ActionTask(9);
            task.activity = instance;
            task.first = target;
            task.second = path;
            task.third = dst;
            instance.showConfirm("rename", text, task);
        }
    }
