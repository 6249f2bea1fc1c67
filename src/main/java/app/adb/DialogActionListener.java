/*
 * Handles a dialog button click in one of three ways chosen by kind. Kind 0 runs a StoreCursorTask
 * for a file and name against a device. Kind 1 validates typed text before passing it to a
 * consumer. Any other kind treats the clicked index as a choice from an APK path list and starts
 * an export.
 */
package app.adb;

import android.content.DialogInterface;
import android.widget.EditText;

import app.devicestore.DeviceStore;
import app.tasks.StoreCursorTask;

import dev.tvdebloater.adbprobe.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.function.Consumer;

public final class DialogActionListener implements DialogInterface.OnClickListener {
    public MainActivity activity;
    public Object detail;
    public Object subject;
    public Object payload;
    public final int kind;

    public DialogActionListener(int kind) {
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface d, int w) {
        switch (kind) {
            case 0: {
                DeviceConfig device = (DeviceConfig) subject;
                File file = (File) payload;
                String name = (String) detail;
                DeviceStore store = MainActivity.appComponent;
                // The task receives the activity, the file and the name, and runWithDevice runs it
                // against the chosen device.
                StoreCursorTask task = new StoreCursorTask(3);
                task.target = activity;
                task.extra = file;
                task.payload = name;
                activity.runWithDevice(device, true, task, null);
                return;
            }
            case 1: {
                EditText input = (EditText) subject;
                String event = (String) detail;
                Consumer<String> action = (Consumer<String>) payload;
                DeviceStore store = MainActivity.appComponent;
                String value = input.getText().toString().trim();
                // Rejects an empty value, "." or "..", a newline, and a slash unless the event is
                // rename; a rejected value only shows invalid_input and leaves the consumer
                // uncalled.
                if (value.isEmpty() || value.equals(".") || value.equals("..")
                        || (!event.equals("rename") && value.contains("/"))
                        || value.contains("\n")) {
                    activity.showStatus(activity.localize("invalid_input"));
                    return;
                }
                action.accept(value);
                return;
            }
            default: {
                DeviceConfig device = (DeviceConfig) subject;
                ArrayList<String> paths = (ArrayList<String>) payload;
                PackageStatus options = (PackageStatus) detail;
                activity.pendingDevice = device;
                // Here w is the index of the clicked list item, so it selects the matching path;
                // the device and path are kept on the activity for when the export file is
                // created.
                String path = paths.get(w);
                activity.pendingPath = path;
                // Uses the text after the last slash, or the whole path if there is none. For
                // example, package com.example with path /data/app/x/base.apk suggests
                // com.example-base.apk under request code 102.
                String fileName = path.substring(path.lastIndexOf('/') + 1);
                activity.createExportFile(102, "application/vnd.android.package-archive",
                        options.packageName + "-" + fileName);
                return;
            }
        }
    }
}
