/*
 * Passes a dialog click on to MainActivity.confirmPackageRemoval with the seven field values; the
 * dialog and the button index are ignored, so the fields must be set beforehand.
 */
package app.adb;

import android.content.DialogInterface;

import dev.tvdebloater.adbprobe.MainActivity;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    public MainActivity activity;
    public ArrayList entries;
    public LinkedHashSet selected;
    public DeviceConfig device;
    public String packageName;
    public String apkPath;
    public String label;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MainActivity.confirmPackageRemoval(activity, entries, selected, device, packageName, apkPath, label);
    }
}
