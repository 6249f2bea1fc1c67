/*
 * Runs one of fifteen steps chosen by kind: batch package actions, selection resets, dialogs for
 * restore, RAM, undo, recommendations and APK export, a file browser listing, device jobs, and an
 * APK install pipeline. The caller sets activity and the three untyped slots before run, and each
 * kind casts them to its own types, so a slot of the wrong type fails with ClassCastException. The
 * default kind copies a content URI into a cache file, reads its package name, and then posts a
 * kind 4 task with the file, device and package name through runOnUiThread.
 */
package app.adb;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.Gravity;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.tasks.StoreCursorTask;
import app.text.TextFormatter;

import dev.tvdebloater.adbprobe.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;

import org.json.JSONObject;

/**
 * Runs one of several UI and background steps for {@link MainActivity}, selected by {@code kind}.
 * The values each step works on are kept in {@link #first}, {@link #second} and {@link #third}.
 */
public final class ActionTask implements Runnable {
    /**
     * Values 0 through 13 have their own branches in run; any other value runs the APK copy step.
     */
    public final int kind;

    /**
     * Must be set before run, because every branch uses it.
     */
    public MainActivity activity;
    /**
     * Holds a DeviceConfig for most kinds; kinds 1 and 5 put a selection set here, kind 7 a list,
     * and kind 8 a String array whose element 0 is the dialog text.
     */
    public Object first;
    public Object second;
    public Object third;

    public ActionTask(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: 
                {
                    
                    {
                        // If the batch feature check with argument 6 fails, the branch returns
                        // before any state is changed.
                        if (!activity.checkFeatureAccess(activity.localize("batch_actions"), 6)) return;
                        // The three resets happen before queuePackageActions, so it starts with
                        // empty pending states and profile in manual mode.
                        activity.connectMode = "manual";
                        activity.pendingStates = new LinkedHashMap<>();
                        activity.lastProfile = "";
                        activity.queuePackageActions((DeviceConfig) first, (Command) second, (List) third, true);
                    }
                    return;
                }
            case 1: 
                {
                    
                    {
                        // The set is cleared before the callback in second runs, so the count
                        // written to third is set.size() as it stands after that callback.
                        Set set = (Set) first;
                        set.clear();
                        ((Runnable) second).run();
                        ((TextView) third).setText(activity.localize("v7_selected_count", set.size()));
                    }
                    return;
                }
            case 2: 
                {
                    
                    {
                        MainActivity.showRamNotice(activity, (ArrayList) second, (long[]) third, (DeviceConfig) first);
                    }
                    return;
                }
            case 3: 
                {
                    
                    {
                        MainActivity.onRestoreResult(activity, (AlertDialog) second, (DeviceConfig) first, (JSONObject) third);
                    }
                    return;
                }
            case 4: 
                {
                    
                    {
                        // Confirmation step posted by the default kind; if the activity is already
                        // destroyed, the temp APK in second is deleted because no dialog will hold
                        // it.
                        File file = (File) second;
                        DeviceConfig device = (DeviceConfig) first;
                        String packageName = (String) third;
                        if ((activity.isDestroyed())) {
                            file.delete();
                            return;
                        }
                        activity.setBusy(false);
                        StringBuilder message = new StringBuilder();
                        // The message has the localized target line for the device name and user
                        // id, followed by the package name, the file size such as 2048 B, and the
                        // install warning.
                        TextFormatter.appendLocalized(activity, "operation_target", new Object[]{device.name, device.userId}, message, "\n");
                        message.append(packageName).append("\n").append(file.length()).append(" B\n")
                            .append(activity.localize("install_warning"));
                        // The cancel button, the confirm button and the cancel listener each get
                        // the temp file, and confirm also gets the device and package name.
                        DialogClickAction cancel = new DialogClickAction(0);
                        cancel.target = file;
                        DialogActionListener confirm = new DialogActionListener(0);
                        confirm.activity = activity;
                        confirm.subject = device;
                        confirm.payload = file;
                        confirm.detail = packageName;
                        DeleteOnCancelListener onCancel = new DeleteOnCancelListener();
                        onCancel.file = file;
                        new ScrollDialogBuilder(activity)
                            .setTitle(activity.localize("install_apk"))
                            .setMessage(message.toString())
                            .setNegativeButton(activity.localize("cancel"), cancel)
                            .setPositiveButton(activity.localize("confirm"), confirm)
                            .setOnCancelListener(onCancel)
                            .show();
                    }
                    return;
                }
            case 5: 
                {
                    
                    {
                        ((LinkedHashSet) first).clear();
                        // setChecked(false) notifies any checked-change listener on a box that was
                        // ticked; the set was already cleared, and the count is then written as 0
                        // rather than read from the set.
                        for (CheckBox checkBox : (ArrayList<CheckBox>) second) {
                            checkBox.setChecked(false);
                        }
                        ((TextView) third).setText(activity.localize("v7_selected_count", 0));
                    }
                    return;
                }
            case 6: 
                {
                    
                    {
                        // third lists preflight findings; with none, the kind 1 PreflightAction
                        // runs at once, otherwise the same action is handed to a review dialog.
                        ArrayList list = (ArrayList) third;
                        PreflightAction action = new PreflightAction(1);
                        action.activity = activity;
                        action.device = (DeviceConfig) first;
                        action.onDone = (Runnable) second;
                        if (list.isEmpty()) {
                            action.run();
                        } else {
                            StringBuilder builder = new StringBuilder(activity.localize("v77_preflight"));
                            for (Object item : list) {
                                // Each entry holds a heading and a text key separated by '|'.
                                String[] parts = ((String) item).split("\\|", 2);
                                builder.append("\n\n");
                                // For an entry such as Heading|some_key, the text gets a blank
                                // line, Heading, a newline and the localized some_key; each entry
                                // must contain '|' so that parts[1] exists.
                                builder.append(parts[0]);
                                builder.append("\n");
                                builder.append(activity.localize(parts[1]));
                            }
                            activity.showConfirm("review_changes", builder.toString(), action);
                        }
                    }
                    return;
                }
            case 7: 
                {
                    
                    {
                        MainActivity.confirmUndo(activity, (ArrayList) first, (ArrayList) second, (ActionRunner) third);
                    }
                    return;
                }
            case 8: 
                {
                    
                    {
                        TextView text = new TextView(activity);
                        // Only element 0 of the array in first is shown, and element 0 of the
                        // boolean array in third decides whether an open-app button is added.
                        text.setText(((String[]) first)[0]);
                        text.setPadding(activity.dpToPx(18), activity.dpToPx(12), activity.dpToPx(18), activity.dpToPx(12));
                        // Wrapping the text in a ScrollView lets long text scroll inside the
                        // dialog.
                        ScrollView scroll = new ScrollView(activity);
                        scroll.addView(text);
                        AlertDialog.Builder builder = new ScrollDialogBuilder(activity)
                            .setTitle(activity.localize(((RecommendationRule) second).purposeKey)).setView(scroll)
                            .setNegativeButton(activity.localize("close"), null);
                        if (((boolean[]) third)[0]) {
                            String openLabel = activity.localize("open_app");
                            PayloadClickHandler open = new PayloadClickHandler(2);
                            open.activity = activity;
                            open.payload = (RecommendationRule) second;
                            builder.setPositiveButton(openLabel, open);
                        }
                        builder.show();
                    }
                    return;
                }
            case 9: 
                {
                    
                    {
                        // The StoreCursorTask of kind 10 takes the two strings in second and third
                        // as extra and payload and runs against the device in first.
                        StoreCursorTask job = new StoreCursorTask(10);
                        job.target = activity;
                        job.extra = (String) second;
                        job.payload = (String) third;
                        ErrorReportTask callback = new ErrorReportTask(9);
                        callback.activity = activity;
                        // Kinds 9 and 13 both run their job against the device with an
                        // ErrorReportTask of kind 9, which reloads the page.
                        activity.runWithDevice((DeviceConfig) first, true, job, callback);
                    }
                    return;
                }
            case 10: 
                {
                    
                    {
                        // Same as kind 0 except there is no feature check and false is passed as
                        // the last queue argument.
                        activity.connectMode = "manual";
                        activity.pendingStates = new LinkedHashMap<>();
                        activity.lastProfile = "";
                        activity.queuePackageActions((DeviceConfig) first, (Command) second, (ArrayList) third, false);
                    }
                    return;
                }
            case 11: 
                {
                    
                    {
                        // Each path in second becomes a list item; the kind 2 listener gets the
                        // whole list, the device and the PackageStatus from third, and the click
                        // index picks the path.
                        ArrayList<String> paths = (ArrayList<String>) second;
                        DialogActionListener choice = new DialogActionListener(2);
                        choice.activity = activity;
                        choice.subject = (DeviceConfig) first;
                        choice.payload = paths;
                        choice.detail = (PackageStatus) third;
                        new ScrollDialogBuilder(activity).setTitle(activity.localize("export_apk"))
                            .setItems((CharSequence[]) paths.toArray(new String[0]), choice).show();
                    }
                    return;
                }
            case 12: 
                {
                    
                    {
                        // listing is an array whose element 0 holds the entries; the page is
                        // switched to files and refreshed before the rows are appended to
                        // contentLayout.
                        List<FileEntry>[] listing = (List<FileEntry>[]) second;
                        String directory = (String) third;
                        DeviceConfig device = (DeviceConfig) first;
                        activity.currentPage = "files";
                        activity.refreshUi();
                        activity.addLogLine(activity.localize("directory_items", listing[0].size()));
                        for (FileEntry entry : listing[0]) {
                            // The full path comes from joining the directory in third with the
                            // entry name, and the row button and its menu both use it.
                            String path = MainActivity.joinPath(directory, entry.name());
                            LinearLayout row = new LinearLayout(activity);
                            row.setGravity(Gravity.CENTER_VERTICAL);
                            activity.contentLayout.addView(row);
                            Button item = new Button(activity);
                            activity.styleButton(item);
                            item.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                            // Directories show a filled marker and no size; files show a hollow
                            // marker, then a middle dot and formatSize of the byte count.
                            item.setText((entry.isDirectory() ? "▸ " : "▹ ") + entry.name() + (entry.isDirectory() ? "" : " · " + activity.formatSize(entry.size())));
                            item.setMaxLines(2);
                            item.setTextSize(13);
                            // Width 0 with weight 1 and height -2 (WRAP_CONTENT) lets the button
                            // take all the width left beside the menu glyph.
                            row.addView(item, new LinearLayout.LayoutParams(0, -2, 1));
                            // Kind 0 handles taps on the name and kind 1 handles taps on the ⋮
                            // glyph; both get the same entry, path and device.
                            RowClickListener open = new RowClickListener(0);
                            open.activity = activity;
                            open.entry = entry;
                            open.path = path;
                            open.device = device;
                            item.setOnClickListener(open);
                            TextView more = new TextView(activity);
                            more.setText("⋮");
                            more.setTextSize(26);
                            more.setPadding(activity.dpToPx(14), activity.dpToPx(8), activity.dpToPx(14), activity.dpToPx(8));
                            row.addView(more);
                            RowClickListener menu = new RowClickListener(1);
                            menu.activity = activity;
                            menu.device = device;
                            menu.path = path;
                            menu.entry = entry;
                            more.setOnClickListener(menu);
                        }
                    }
                    return;
                }
            case 13: 
                {
                    
                    {
                        FileTransferTask job = new FileTransferTask(0);
                        job.activity = activity;
                        job.uri = (Uri) second;
                        job.path = (String) third;
                        ErrorReportTask callback = new ErrorReportTask(9);
                        callback.activity = activity;
                        activity.runWithDevice((DeviceConfig) first, true, job, callback);
                    }
                    return;
                }
            default: 
                {
                    
                    {
                        // third is a scheduled future set by the caller; it is cancelled on both
                        // the success path and the failure path.
                        Uri uri = (Uri) second;
                        Future<?> future = (ScheduledFuture<?>) third;
                        DeviceConfig device = (DeviceConfig) first;
                        File temp = null;
                        try {
                            // The content is copied into the cache directory as install-*.apk, so
                            // the package manager can parse it from a file path.
                            temp = File.createTempFile("install-", ".apk", activity.getCacheDir());
                            try (InputStream input = activity.getContentResolver().openInputStream(uri);
                                 OutputStream output = new FileOutputStream(temp)) {
                                if (input == null) throw new IOException();
                                // The open stream is stored in activity.connection while copying
                                // and set back to null on both exits.
                                activity.connection = input;
                                byte[] buffer = new byte[65536]; long total = 0; int count;
                                // Reads in 64 KiB chunks and checks the running total before each
                                // write, so a source of 1 GiB plus one byte fails with at most 1
                                // GiB written.
                                while ((count = input.read(buffer)) != -1) {
                                    // If awaitingResult is set during the copy, the copy stops
                                    // with a CANCELLED IOException, which the catch turns into
                                    // cleanup.
                                    if (activity.awaitingResult) throw new IOException("CANCELLED");
                                    // Archives larger than 1 GiB are rejected.
                                    total += count; if (total > 1024L * 1024L * 1024L) throw new IOException(); output.write(buffer, 0, count);
                                }
                            }
                            // A null parse result, meaning the file is not a readable archive,
                            // fails the same way as an I/O error.
                            PackageInfo archive = activity.getPackageManager().getPackageArchiveInfo(temp.getAbsolutePath(), PackageManager.PackageInfoFlags.of(0));
                            if (archive == null) throw new IOException(); String packageName = archive.packageName;
                            // awaitingResult is checked again after parsing, so a cancel that
                            // comes after the last read still stops the install.
                            future.cancel(false); activity.connection = null; if (activity.awaitingResult) throw new IOException("CANCELLED");
                            // From here on the kind 4 task owns the temp file, and it either shows
                            // the dialog or deletes the file.
                            ActionTask confirm = new ActionTask(4);
                            confirm.activity = activity;
                            confirm.second = temp;
                            confirm.first = device;
                            confirm.third = packageName;
                            activity.runOnUiThread(confirm);
                        } catch (Exception e) {
                            future.cancel(false);
                            activity.connection = null;
                            if (temp != null) temp.delete();
                            StartupActionTask failure = new StartupActionTask(14);
                            failure.activity = activity;
                            activity.runOnUiThread(failure);
                        }
                    }
                    return;
                }
        }
    }
}
