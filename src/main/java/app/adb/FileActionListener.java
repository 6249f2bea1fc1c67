/*
 * Handles a click on a file entry's option dialog by turning the chosen index into export, rename
 * or delete, each working on the same device and path. Export leaves the device and path on the
 * activity and then asks for a destination document. Rename and delete build callback objects that
 * carry the device and path and hand them to an input dialog or a confirmation dialog.
 */
package app.adb;

import android.content.DialogInterface;

import app.text.TextFormatter;
import dev.tvdebloater.adbprobe.MainActivity;

import java.lang.invoke.VarHandle;

public final class FileActionListener implements DialogInterface.OnClickListener {
    public MainActivity activity;
    public boolean isDirectory;
    public DeviceConfig device;
    public String path;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MainActivity deviceActivity = this.activity;
        boolean directory = this.isDirectory;
        DeviceConfig selectedDevice = this.device;
        String filePath = this.path;
        // For a directory, the export option is absent, so each index shifts up by one and index 0
        // means rename.
        if (directory) {
            which++;
        }
        if (which == 0) {
            // The device and path are stored on the activity before createExportFile, which itself
            // receives only a MIME type and a suggested name.
            deviceActivity.pendingDevice = selectedDevice;
            deviceActivity.pendingPath = filePath;
            deviceActivity.createExportFile(
                    102,
                    "application/octet-stream",
                    filePath.substring(filePath.lastIndexOf('/') + 1));
        } else if (which == 1) {
            RenameCallback prompt = new RenameCallback();
            prompt.activity = deviceActivity;
            prompt.path = filePath;
            prompt.target = selectedDevice;
            // The fence orders the writes to the callback's fields before the object is handed to
            // the dialog.
            VarHandle.storeStoreFence();
            deviceActivity.showInputDialog("rename", prompt);
        } else {
            // Any other index leads here: 2 for files, or 1 before the shift for directories. The
            // message is the path, a blank line, then the text appendLocalized adds for
            // delete_warning.
            StringBuilder builder = new StringBuilder().append(filePath).append("\n\n");
            final String confirmation = TextFormatter.appendLocalized(
                    deviceActivity,
                    "delete_warning",
                    new Object[0],
                    builder);
            ShellRunnable deleteTask = new ShellRunnable(2);
            deleteTask.activity = deviceActivity;
            deleteTask.device = selectedDevice;
            deleteTask.item = filePath;
            VarHandle.storeStoreFence();
            deviceActivity.showConfirm(
                    "delete_file",
                    confirmation,
                    deleteTask);
        }
    }
}
