/*
 * Runs one of many main-screen actions on a MainActivity, chosen by a fixed action code. These
 * include page switches, pickers and exports, onboarding, expert mode, and starting device work.
 * activity must be set before run. Some branches defer work: case 17 posts case 12 to the UI
 * thread, case 5 posts a stop task to the speech session's handler, and case 27 wires two
 * callbacks around runWithDevice with shared state.
 */
package app.adb;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import dev.tvdebloater.adbprobe.MainActivity;
import app.tasks.StoreCursorTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

// Runs one of several small UI actions of the main screen, chosen by action.
public final class StartupActionTask implements Runnable {
    public final int action;
    public MainActivity activity;

    public StartupActionTask(int action) { this.action = action; }

    @Override public final void run() {
        switch (this.action) {
    case 0: activity.showScreenshot(); return;
    // The dialog appears only while the v4_safety_ack preference is false. Nothing in this branch
    // writes that flag, and because the dialog is cancelable, dismissing it without Understood
    // leaves the flag unchanged.
    case 1: if (!activity.getSharedPreferences("ui", Context.MODE_PRIVATE).getBoolean("v4_safety_ack", false)) {
            LinearLayout c = new LinearLayout(activity);
            c.setOrientation(LinearLayout.VERTICAL);
            c.setPadding(activity.dpToPx(20), activity.dpToPx(10), activity.dpToPx(20), activity.dpToPx(12));
            activity.addHint(c, activity.localize("welcome_body"));
            activity.addHint(c, activity.localize("safety_onboarding"));
            ScrollView scroll = new ScrollView(activity); scroll.addView(c);
            AlertDialog.Builder builder = new ScrollDialogBuilder(activity).setTitle(activity.localize("welcome_title")).setView(scroll).setCancelable(true);
            String understood = activity.localize("understood");
            MainMenuClickListener acknowledged = new MainMenuClickListener(0); acknowledged.activity = activity;
            builder.setPositiveButton(understood, acknowledged).show();
            }
                return;
    // Every condition is checked when the task runs, so the discovery_none text replaces the
    // actions only if discovery is still the current page, still has no results, and the layout
    // exists.
    case 2: if (!activity.isDestroyed() && activity.currentPage.equals("discovery") && activity.discoveredDevices.isEmpty() && activity.actionsLayout != null) {
                activity.actionsLayout.removeAllViews(); TextView empty = new TextView(activity); empty.setText(activity.localize("discovery_none")); empty.setTextSize(14); activity.actionsLayout.addView(empty);
            }
                return;
    case 3: activity.showPage("recovery"); return;
    case 4: activity.startRecordingTask(); return;
    // The cancel button is disabled first to block repeated presses. The stop request,
    // SpeechTimeoutTask with 3, runs on the session's own handler rather than on this thread.
    case 5: { SpeechSession s = activity.activeWorker;
                if (s != null) {
                    activity.cancelButton.setEnabled(false);
                    SpeechTimeoutTask stop = new SpeechTimeoutTask(3); stop.service = s;
                    s.handler.post(stop);
                }
                return; }
    case 6: if (!activity.isDestroyed()) { activity.setBusy(false); activity.showStatus(activity.localize("timeout_unknown")); activity.showMessage(activity.localize("failed"), activity.localize("timeout_unknown")); } return;
    // Runs only if checkFeatureAccess passes with 4. The preference is written with apply, which
    // saves asynchronously. Selection and search are reset, retryCount becomes 2, and
    // restoreLatest runs only when the apps page is current.
    case 7: if (activity.checkFeatureAccess(activity.localize("expert_mode"), 4)) { activity.expertMode = true; activity.getSharedPreferences("ui", Context.MODE_PRIVATE).edit().putBoolean("expert_mode", true).apply(); activity.selectedPackages.clear(); activity.retryCount = 2; activity.searchQuery = ""; activity.refreshUi(); if (activity.currentPage.equals("apps")) activity.restoreLatest(); } return;
    case 8: activity.showPage("recovery"); return;
    case 9: activity.openPanel(); return;
    case 10: activity.createExportFile(103, "image/png", "TV-" + System.currentTimeMillis() + ".png"); return;
    // iconBytes is written to a PNG in cache/screenshots, named with the current milliseconds so
    // that each share gets a new file.
    case 11: try { File dir = new File(activity.getCacheDir(), "screenshots"); dir.mkdirs(); File file = new File(dir, "TV-" + System.currentTimeMillis() + ".png");
                        try (OutputStream out = new FileOutputStream(file)) { out.write(activity.iconBytes); }
                        // The content URI uses the package name plus ".screenshots" as its
                        // authority and the file name as its only path segment.
                        Uri contentUri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(activity.getPackageName() + ".screenshots").appendPath(file.getName()).build();
                        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, contentUri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // The read-grant flag and the ClipData together let the app chosen in the
                        // chooser open the URI.
                        share.setClipData(ClipData.newRawUri("PNG", contentUri)); activity.startActivity(Intent.createChooser(share, activity.localize("share")));
                    } catch (Exception e) { activity.showMessage(activity.localize("failed"), activity.describeError(e)); } return;
    case 12: activity.updateButtons(); return;
    case 13: activity.startSession(false); return;
    // The status depends on awaitingResult: cancelled when it is true, and apk_error otherwise.
    case 14: if (!activity.isDestroyed()) { activity.setBusy(false); activity.showStatus(activity.localize(activity.awaitingResult ? "cancelled" : "apk_error")); } return;
    case 15: activity.showPage("remote"); return;
    case 16: activity.showPage("shots"); return;
    case 17: { StartupActionTask update = new StartupActionTask(12); update.activity = activity; activity.runOnUiThread(update); return; }
    case 18: activity.showPage("files"); return;
    case 19: activity.pendingDevice = activity.getSelectedDevice();
                // pendingDevice is overwritten even when it is null. The APK picker opens only for
                // a selected device, and its result arrives under request code 100.
                if (activity.pendingDevice != null) activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("application/vnd.android.package-archive").addCategory(Intent.CATEGORY_OPENABLE), 100);
                return;
    case 20: activity.showPage("diagnostics"); return;
    case 21: activity.showPage("journal"); return;
    case 22: activity.showPage("recovery"); return;
    case 23: activity.showPage("gamepad"); return;
    case 24: if (activity.checkFeatureAccess(activity.localize("v71_shell"), 10)) activity.showPage("shell"); return;
    case 25: MainActivity.showSavedTvs(this.activity); return;
    case 26: activity.createExportFile(104, "application/json", "TV-Debloater-journal.json"); return;
    case 27: { DeviceConfig d = activity.getSelectedDevice();
                        if (d != null) {
                            ArrayList<CharSequence> lines = new ArrayList<>();
                            // The one-element array gives onLine and onDone one shared mutable
                            // value, starting at -1.
                            long[] lastSeen = {-1L};
                            // timeoutMillis is raised to 600000 ms, which is ten minutes, before
                            // runWithDevice starts.
                            activity.timeoutMillis = 600000L;
                            StoreCursorTask onLine = new StoreCursorTask(2); onLine.target = activity; onLine.extra = lastSeen; onLine.payload = lines;
                            // onDone receives the same lines list and the same lastSeen array that
                            // onLine fills.
                            ClearSelectionListener onDone = new ClearSelectionListener(2); onDone.activity = activity; onDone.lines = lines; onDone.lastSeen = lastSeen; onDone.device = d;
                            activity.runWithDevice(d, true, onLine, onDone);
                        }
                        return; }
    case 28: activity.showMessage(activity.localize("v71_gamepad"), activity.hidStatus); return;
    // Any action not matched above runs the profile restore.
    default: MainActivity.runProfileRestore(activity);
        }
    }
}
