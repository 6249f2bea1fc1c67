/*
 * Removes a file from storage when the dialog it is attached to is cancelled. The file field must
 * be set first, because onCancel dereferences it.
 */
package app.adb;

import android.content.DialogInterface;

import app.devicestore.DeviceStore;
import dev.tvdebloater.adbprobe.MainActivity;

import java.io.File;

/**
 * Deletes the file when the dialog is cancelled.
 */
public final class DeleteOnCancelListener implements DialogInterface.OnCancelListener {
    public File file;

    @Override
    public final void onCancel(DialogInterface dialog) {
        DeviceStore store = MainActivity.appComponent;
        file.delete();
    }
}
