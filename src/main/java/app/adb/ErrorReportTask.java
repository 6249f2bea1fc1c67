/*
 * Runs one small main-screen operation on a MainActivity, chosen by a fixed action code in a
 * switch, so one Runnable class serves many buttons and callbacks. The creator must assign
 * activity before run, since nearly every branch dereferences it. Several branches ask for
 * confirmation first: they build a DeviceConnectClick holding a mode number and the selected
 * device, and pass it to showConfirm. The two longest branches are different. Case 10 validates
 * the device form and saves it to the journal. Case 12 validates pairing input and hands a
 * PairTask to jobExecutor.
 */
package app.adb;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import dev.tvdebloater.adbprobe.MainActivity;
import app.text.TextFormatter;
import app.util.InputValidation;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

// Runs one of several small actions of the main screen, chosen by action.
public final class ErrorReportTask implements Runnable {
    /**
     * Selects the branch in run. Any value outside 0 to 28 falls to default, which stops the
     * session and refreshes the screen.
     */
    public final int action;
    public MainActivity activity;

    public ErrorReportTask(int action) { this.action = action; }

    @Override public final void run() {
        switch (this.action) {
    case 0: activity.setRemoteMode(3); return;
    case 1: activity.showPage("advanced"); return;
    case 2: activity.showGuideStep(0); return;
    case 3: activity.showPage("profile_start"); return;
    case 4: activity.restoreAll(); return;
    // Nothing happens when getSelectedDevice returns null. Otherwise the reboot_warning text is
    // localized with the device name, and a DeviceConnectClick with mode 4 carrying that device
    // becomes the confirm listener.
    case 5: { DeviceConfig d = activity.getSelectedDevice(); if (d != null) { String message = activity.localize("reboot_warning", d.name); DeviceConnectClick confirm = new DeviceConnectClick(4); confirm.activity = activity; confirm.device = d; activity.showConfirm("reboot", message, confirm); } return; }
    case 6: MainActivity.toggleExpertMode(activity); return;
    case 7: activity.renderContent(activity.contentContainer); return;
    // Follows the same pattern as the reboot branch, but with the cache_confirm text and a
    // DeviceConnectClick built with mode 2.
    case 8: { DeviceConfig d = activity.getSelectedDevice(); if (d != null) { String message = activity.localize("cache_confirm"); DeviceConnectClick confirm = new DeviceConnectClick(2); confirm.activity = activity; confirm.device = d; activity.showConfirm("cache_storage", message, confirm); } return; }
    case 9: activity.openDirectory(); return;
    case 10: try {
                // The name is trimmed here, so a name made only of spaces counts as blank below
                // and is replaced by the localized new_tv label.
                String name = activity.nameInput.getText().toString().trim();
                // Any exception from normalizeHost or parsePort reaches the catch at the end of
                // this case and shows invalid_input.
                String host = InputValidation.normalizeHost(activity.addressInput.getText().toString());
                int port = InputValidation.parsePort(activity.connectPortInput.getText().toString());
                // Empty or non-numeric text throws here and ends as the invalid_input status; so
                // does a userId outside 0 to 99999.
                int userId = Integer.parseInt(activity.userIdInput.getText().toString());
                String label = name.isBlank() ? activity.localize("new_tv") : name;
                if (userId < 0 || userId > 99999) throw new IllegalArgumentException();
                // The TLS setting is read straight from the checkbox. Every other field comes from
                // the validated values above.
                DeviceConfig edited = new DeviceConfig(label, host, port, activity.tlsCheckBox.isChecked(), userId);
                DeviceConfig previous = activity.selectedDevice;
                // Editing keeps the previous id, fingerprint and autoTransport flag. Only a new entry
                // has its id added to addedDeviceIds.
                if (previous != null) {
                    edited.id = previous.id;
                    edited.fingerprint = previous.fingerprint;
                    edited.autoTransport = previous.autoTransport;
                } else activity.addedDeviceIds.add(edited.id);
                // The device is saved before the data source is reset and before any screen field
                // changes, so a failed save leaves the old selection in place.
                activity.journal.saveDevice(edited);
                activity.dataSource.reset();
                // These resets run only after saveDevice and reset both return; an exception in
                // either leaves the screen state as it was.
                activity.busy = false;
                activity.cancelRequested = false;
                activity.confirmed = false;
                activity.exportApk = false;
                activity.selectedDevice = edited;
                // The package list and the package selection are emptied so that nothing carries
                // over to the saved device.
                activity.allPackages = new ArrayList<>();
                activity.selectedPackages.clear();
                activity.refreshDeviceList();
                // currentPage is set before refreshUi so that the refresh draws the connection
                // page.
                activity.currentPage = "connection";
                activity.refreshUi();
                activity.showStatus(activity.localize("saved"));
            } catch (Exception e) { activity.showStatus(activity.localize("invalid_input")); } return;
    // The confirmation text is the device name, a newline, and then the localized journal_kept
    // text appended by TextFormatter. The DeviceConnectClick uses mode 1.
    case 11: { DeviceConfig d = activity.getSelectedDevice(); if (d != null) { StringBuilder text = new StringBuilder().append(d.name).append("\n"); String message = TextFormatter.appendLocalized(activity, "journal_kept", new Object[0], text); DeviceConnectClick confirm = new DeviceConnectClick(1); confirm.activity = activity; confirm.device = d; activity.showConfirm("delete_device", message, confirm); } return; }
    case 12: try {
                String host = InputValidation.normalizeHost(activity.addressInput.getText().toString());
                String code = activity.pairingCodeInput.getText().toString();
                int port = InputValidation.parsePort(activity.pairingPortInput.getText().toString());
                // The pairing field is cleared before the code is checked, so a rejected code is
                // also wiped from the input.
                activity.pairingCodeInput.setText("");
                // Accepts exactly six ASCII digits. For example, "123456" passes, while "12345" or
                // "123456 " throws and shows invalid_input.
                if (!code.matches("[0-9]{6}")) throw new IllegalArgumentException();
                // If the permission check fails, the branch returns without any status message and
                // without setting busy.
                if (!activity.checkLocalNetworkPermission()) return;
                // Busy is set before the PairTask is queued. The task gets a fresh session from
                // actionExecutor and runs on jobExecutor, not on this thread.
                activity.setBusy(true);
                ProbeSession session = activity.actionExecutor.newSession();
                PairTask pairTask = new PairTask();
                pairTask.activity = activity;
                pairTask.host = host;
                pairTask.port = port;
                pairTask.pairingCode = code;
                pairTask.session = session;
                activity.jobExecutor.submit(pairTask); return;
            } catch (Exception e) { activity.showStatus(activity.localize("invalid_input")); return; }
    // Uses the same confirmation pattern with the forget_trust_help text and a DeviceConnectClick
    // with mode 6.
    case 13: { DeviceConfig d = activity.getSelectedDevice(); if (d != null) { String message = activity.localize("forget_trust_help"); DeviceConnectClick confirm = new DeviceConnectClick(6); confirm.activity = activity; confirm.device = d; activity.showConfirm("forget_trust", message, confirm); } return; }
    // Entry 0 is the device-language choice and the LanguageList entries follow it, so each list
    // index is one higher than that language's index in LanguageList.
    case 14: { List<String> langs = new ArrayList<>(); langs.add(activity.localize("device_language")); langs.addAll(LanguageList.languages);
                    AlertDialog.Builder builder = new ScrollDialogBuilder(activity).setTitle(activity.localize("language"));
                    MainMenuClickListener languagePicked = new MainMenuClickListener(2); languagePicked.activity = activity;
                    // The cancel button has a null listener, so pressing it only dismisses the
                    // dialog.
                    builder.setItems(langs.toArray(new String[0]), languagePicked).setNegativeButton(activity.localize("cancel"), null).show(); return; }
    case 15: { LinearLayout about = new LinearLayout(activity); about.setOrientation(LinearLayout.VERTICAL); about.setPadding(activity.dpToPx(20), activity.dpToPx(12), activity.dpToPx(20), activity.dpToPx(12));
                    activity.addTitle(about, "TV Debloater");
                    // If the version lookup fails, the exception is swallowed and the dialog
                    // appears without the version line. PackageInfoFlags.of is available only from
                    // API 33.
                    try { PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.PackageInfoFlags.of(0L)); activity.addHint(about, activity.localize("version_info", pi.versionName, pi.getLongVersionCode())); } catch (Exception ignored) {}
                    activity.addHint(about, activity.localize("about_text"));
                    Button sources = new Button(activity);
                    activity.styleButton(sources);
                    sources.setText(activity.localize("sources"));
                    about.addView(sources);
                    MenuClickListener ok = new MenuClickListener(3); ok.activity = activity;
                    sources.setOnClickListener(ok);
                    ScrollView aboutScroll = new ScrollView(activity);
                    aboutScroll.addView(about);
                    new ScrollDialogBuilder(activity).setTitle(activity.localize("about")).setView(aboutScroll).setPositiveButton(activity.localize("close"), null).show(); return; }
    // The whole asset is read into memory and decoded as UTF-8. try-with-resources closes the
    // stream, and any failure while opening or reading shows local_error.
    case 16: try (InputStream notices = activity.getAssets().open("THIRD_PARTY_NOTICES.txt")) { activity.showMessage(activity.localize("licenses"), new String(notices.readAllBytes(), StandardCharsets.UTF_8)); } catch (Exception e) { activity.showMessage(activity.localize("failed"), activity.localize("local_error")); } return;
    // Does the same as case 2 and opens guide step 0.
    case 17: activity.showGuideStep(0); return;
    case 18: activity.runOperation(activity.getSelectedDevice()); return;
    case 19: activity.showPage("comparisons"); return;
    case 20: {
                // Moves currentPath up one level. "/a/b" becomes "/a", "/a" gives divider 0 and
                // becomes "/", and a path with no slash gives -1 and also becomes "/".
                int divider = activity.currentPath.lastIndexOf('/');
                activity.currentPath = divider <= 0 ? "/" : activity.currentPath.substring(0, divider);
                activity.openDirectory();
                return;
            }
    // The DirectoryCreator is handed to showInputDialog as the callback for the mkdir input.
    case 21: { DirectoryCreator creator = new DirectoryCreator(); creator.activity = activity; activity.showInputDialog("mkdir", creator); return; }
    // pendingDevice and pendingPath are set even when no device is selected. The picker, with
    // request code 101, opens only when a device is selected.
    case 22: activity.pendingDevice = activity.getSelectedDevice();
                    activity.pendingPath = activity.currentPath;
                    // The chosen document comes back to the activity's onActivityResult under
                    // request code 101.
                    if (activity.pendingDevice != null) activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), 101);
                    return;
    case 23: activity.refreshUi(); activity.loadMetadata(); return;
    // The isDestroyed guard makes a timeout that fires after the activity is gone do nothing.
    case 24: if (!activity.isDestroyed()) { activity.setBusy(false); activity.showMessage(activity.localize("failed"), activity.localize("local_timeout")); } return;
    case 25: this.activity.sendKeyCode(1); return;
    case 26: this.activity.sendKeyCode(2); return;
    // Feeds packed bytes to the client only when it exists. Cases 27 and 28 differ only in the
    // last value passed to packBytes, 1 or -1.
    case 27: if (activity.client != null) activity.client.feed(false, ProcessParser.packBytes(0, 0, 0, 1)); return;
    case 28: if (activity.client != null) activity.client.feed(false, ProcessParser.packBytes(0, 0, 0, -1)); return;
    // Stops the session, then refreshes so the screen reflects the stopped state.
    default: this.activity.stopSession();
                    activity.refreshUi();
                    return;
        }
    }
}
