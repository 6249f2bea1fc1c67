/*
 * Handles clicks in two dialogs for one app: kind 0 is the command list, and kind 1 is the options
 * list it opens. The creator sets activity, data and item before showing the dialog. Kind 0
 * expects data to be the String[] of labels, and kind 1 expects a DeviceConfig. Kind 1 queues a
 * device task plus a follow-up task that share one holder object.
 */
package app.adb;

import android.app.AlertDialog;
import android.content.DialogInterface;

import app.devicestore.DeviceStore;

import dev.tvdebloater.adbprobe.MainActivity;

import java.lang.invoke.VarHandle;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import app.tasks.StoreCursorTask;

public final class DialogClickHandler implements DialogInterface.OnClickListener {
    public final int kind;
    public MainActivity activity;
    public Object data;
    public PackageStatus item;

    public DialogClickHandler(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: {
                MainActivity activity = this.activity;
                String[] items = (String[]) this.data;
                PackageStatus app = this.item;
                String pkg = app.packageName;
                Set selectedPkgs = activity.selectedPackages;
                // The last entry opens the per-app options instead of running a command.
                if (which == items.length - 1) {
                    // With no selected device, the last entry does nothing.
                    DeviceConfig target = activity.getSelectedDevice();
                    if (target != null) {
                        AlertDialog.Builder optionsDialog = new ScrollDialogBuilder(activity)
                                .setTitle(activity.appLabels.labelFor(pkg));
                        String[] options = new String[]{activity.localize("app_info"), activity.localize("export_apk")};
                        // The new handler gets the device as data and the same app, which is what
                        // the kind 1 branch reads.
                        DialogClickHandler handler = new DialogClickHandler(1);
                        handler.activity = activity;
                        handler.data = target;
                        handler.item = app;
                        VarHandle.storeStoreFence();
                        optionsDialog.setItems(options, handler).show();
                    }
                } else {
                    // Any other entry narrows the selection to this package and uses the index
                    // directly as a Command ordinal. The labels must therefore follow Command's
                    // order: which 2 runs Command.values()[2].
                    selectedPkgs.clear();
                    selectedPkgs.add(pkg);
                    activity.handleAction(Command.values()[which]);
                }
                return;
            }
            default: {
                MainActivity activity = this.activity;
                DeviceConfig device = (DeviceConfig) this.data;
                PackageStatus app = this.item;
                DeviceStore app2 = MainActivity.appComponent;
                if (which == 0) {
                    // A one-element array that starts empty and is passed to both tasks, so the
                    // dialog task can read what the first task stores in it.
                    String[] resultHolder = new String[]{""};
                    StoreCursorTask task = new StoreCursorTask(9);
                    task.target = activity;
                    task.extra = resultHolder;
                    task.payload = app;
                    VarHandle.storeStoreFence();
                    InfoDialogTask dialogTask = new InfoDialogTask(2);
                    dialogTask.activity = activity;
                    dialogTask.messages = resultHolder;
                    VarHandle.storeStoreFence();
                    activity.runWithDevice(device, true, task, dialogTask);
                } else {
                    // The steps list is handed to both the action task and the follow-up, so each
                    // works on the same list.
                    List steps = new ArrayList();
                    AppActionTask task = new AppActionTask(3);
                    task.activity = activity;
                    task.item = device;
                    task.subject = app;
                    task.payload = steps;
                    VarHandle.storeStoreFence();
                    ActionTask followUp = new ActionTask(11);
                    followUp.activity = activity;
                    followUp.second = steps;
                    followUp.first = device;
                    followUp.third = app;
                    VarHandle.storeStoreFence();
                    activity.runWithDevice(device, true, task, followUp);
                }
                return;
            }
        }
    }
}
