/*
 * Runnable that performs one action chosen by kind, reading target and arg as the objects that
 * case casts them to, so both must be assigned with matching types before run. The actions run
 * from registering the back-dispatch observer and fitting an alert dialog to its viewport, through
 * turning a discovered ADB service into a saved, connected device, to refreshing screens,
 * checkboxes and profiles, starting speech recognition, guarding billing tasks, ending timed-out
 * sessions and finishing a scheduled job. Several cases first compare arg with the activity's
 * current selection, page or session and drop results that no longer apply.
 */
package app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdServiceInfo;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.ProxyBillingActivityV2;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import app.adb.SpeechState;

import dev.tvdebloater.adbprobe.MainActivity;

import app.adb.AdbConnection;
import app.adb.AdbClient;
import app.adb.BillingManager;
import app.adb.DeviceConfig;
import app.adb.ShellOutput;
import app.adb.DiscoveredService;
import app.adb.FilterState;
import app.adb.InsetsPaddingListener;
import app.adb.NsdResolveListener;
import app.adb.PackageActions;
import app.adb.ProbeSession;
import app.adb.ProductInfo;
import app.adb.RecognitionCallback;
import app.adb.ScrollDialogBuilder;
import app.adb.SpeechSession;
import app.crypto.ProductResponse;
import app.devicestore.DeviceStore;
import lifecycle.ObserverRegistry;

import java.io.IOException;
import java.lang.invoke.VarHandle;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class UiTask implements Runnable {
    public Object target;
    public Object arg;
    public final int kind;

    public UiTask(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                ProxyBillingActivityV2 proxyBillingActivityV2 =
                        (ProxyBillingActivityV2) this.target;
                TaskHolder holder = (TaskHolder) this.arg;
                // Same registration as the main-thread branch of ActivityStateSupplier, run here
                // after being posted to the main looper.
                ObserverRegistry registry = proxyBillingActivityV2.a_3;
                OnCreateObserver observer =
                        new OnCreateObserver();
                observer.holder = holder;
                observer.activity = proxyBillingActivityV2;
                VarHandle.storeStoreFence();
                registry.addObserver(observer);
                return;
            }
            case 1: {
                ScrollDialogBuilder builder = (ScrollDialogBuilder) this.target;
                // viewportSnapshot holds the last applied screen width and visible height and is
                // updated in place, so the caller must pass the same array on each run.
                int[] viewportSnapshot = (int[]) this.arg;
                Context context = builder.context;
                int screenWidth =
                        context.getResources().getDisplayMetrics().widthPixels;
                int visibleViewport = builder.getVisibleHeight();
                // Nothing changed since the last layout, so the dialog is left as it is.
                if (viewportSnapshot[0] == screenWidth && viewportSnapshot[1] == visibleViewport) {
                    return;
                }
                // The snapshot is updated before the window check, so a run without a window still
                // makes an identical next run return early.
                viewportSnapshot[0] = screenWidth;
                viewportSnapshot[1] = visibleViewport;
                Window window = builder.dialog.getWindow();
                if (window == null) {
                    return;
                }
                window.getDecorView().setLayoutDirection(
                        context.getResources().getConfiguration().getLayoutDirection());
                // 16 is SOFT_INPUT_ADJUST_RESIZE, which lets the window resize when the soft
                // keyboard appears.
                window.setSoftInputMode(16);
                int availableScreenWidth = context.getResources().getDisplayMetrics().widthPixels - builder.dpToPx(32.0f);
                // The width is the screen less dpToPx(32), clamped between dpToPx(200) and
                // dpToPx(560): with those at 64, 400 and 1120 pixels, a 1080 pixel screen gives
                // 1016, while a 400 pixel screen gives 336, which is raised to 400.
                int windowWidth =
                        Math.max(builder.dpToPx(200.0f), Math.min(builder.dpToPx(560.0f), availableScreenWidth));
                // -2 is WRAP_CONTENT, so the height follows the content.
                window.setLayout(windowWidth, -2);
                // The positive button is tried first, then negative, then neutral; any one found
                // gives access to its parent layout.
                View anchorButton = builder.dialog.getButton(-1);
                if (anchorButton == null) {
                    anchorButton = builder.dialog.getButton(-2);
                }
                if (anchorButton == null) {
                    anchorButton = builder.dialog.getButton(-3);
                }
                if (anchorButton != null && anchorButton.getParent() instanceof LinearLayout) {
                    LinearLayout linearLayout = (LinearLayout) anchorButton.getParent();
                    ArrayList<View> buttons2 = new ArrayList<>();
                    ArrayList<View> others = new ArrayList<>();
                    int i = 0;
                    while (i < linearLayout.getChildCount()) {
                        View child = linearLayout.getChildAt(i);
                        // Visibility 8 is GONE: hidden buttons go into neither list and are not
                        // measured, while every non-button child is collected in others.
                        if ((child instanceof Button) && child.getVisibility() != 8) {
                            buttons2.add(child);
                        } else if (!(child instanceof Button)) {
                            others.add(child);
                        }
                        ++i;
                    }
                    int buttonCount = buttons2.size();
                    int[] buttonWidths = new int[buttonCount];
                    int i8 = 0;
                    while (i8 < buttonCount) {
                        Button button = (Button) buttons2.get(i8);
                        int minimumButtonWidth = builder.dpToPx(64.0f);
                        int textWidth = (int) Math.ceil(button.getPaint().measureText(button.getText().toString()));
                        // Each width is the padded text width, but never less than dpToPx(64).
                        buttonWidths[i8] = Math.max(minimumButtonWidth, button.getPaddingLeft() + textWidth + button.getPaddingRight());
                        ++i8;
                    }
                    int maxButtonWidth = Math.min(builder.dpToPx(560.0f), availableScreenWidth);
                    // Buttons share the clamped dialog width minus the layout's own horizontal
                    // padding.
                    int availableWidth = maxButtonWidth - linearLayout.getPaddingLeft() - linearLayout.getPaddingRight();
                    int gap = builder.dpToPx(8.0f);
                    // Widths are summed as a long, with one gap between each pair: three buttons
                    // of 150, 200 and 180 pixels with a 16 pixel gap need 32 plus 530, 562 pixels,
                    // so with 500 available they are stacked.
                    long totalWidth = (long) Math.max(0, buttonCount - 1) * gap;
                    i = 0;
                    while (i < buttonCount) {
                        totalWidth += (long) Math.max(0, buttonWidths[i]);
                        ++i;
                    }
                    // Buttons that do not fit side by side are stacked vertically.
                    int orientation = totalWidth > availableWidth ? 1 : 0;
                    linearLayout.setOrientation(orientation);
                    // 8388629 is END combined with CENTER_VERTICAL.
                    linearLayout.setGravity(8388629);
                    int otherCount = others.size();
                    for (int o = 0; o < otherCount; ++o) {
                        View view = others.get(o);
                        // In vertical mode non-button children are set GONE; side by side they are
                        // made VISIBLE again, so a later wider viewport restores them.
                        view.setVisibility(orientation != 0 ? 8 : 0);
                    }
                    int buttonTotal = buttons2.size();
                    i8 = 0;
                    while (i8 < buttonTotal) {
                        Button button2 = (Button) buttons2.get(i8);
                        button2.setSingleLine(false);
                        // Wrapping without ellipsis lets long labels show in full, up to three
                        // lines when stacked and two side by side.
                        button2.setMaxLines(orientation != 0 ? 3 : 2);
                        button2.setEllipsize(null);
                        button2.setMinHeight(builder.dpToPx(48.0f));
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
                        // 8388613 is END, and these wrap-content parameters replace any earlier
                        // ones on each run.
                        lp.gravity = 8388613;
                        lp.setMargins(builder.dpToPx(4.0f), builder.dpToPx(2.0f), builder.dpToPx(4.0f), builder.dpToPx(2.0f));
                        button2.setLayoutParams(lp);
                        ++i8;
                    }
                }
                // The title view is found by the platform's resource name; the instanceof test
                // also covers a missing view.
                int titleId = context.getResources().getIdentifier("alertTitle", "id", "android");
                View titleView = builder.dialog.findViewById(titleId);
                if (titleView instanceof TextView) {
                    TextView title = (TextView) titleView;
                    title.setSingleLine(false);
                    title.setMaxLines(4);
                    title.setEllipsize(null);
                }
                View decorView = window.getDecorView();
                InsetsPaddingListener insetsListener = new InsetsPaddingListener(0);
                insetsListener.owner = builder;
                VarHandle.storeStoreFence();
                // The listener replaces any earlier one on the decor view, so repeated runs do not
                // stack listeners.
                decorView.setOnApplyWindowInsetsListener(insetsListener);
                View scrollContainer = builder.scrollContainer;
                if (scrollContainer != null) {
                    DispatchTask task = new DispatchTask(1);
                    task.payload = scrollContainer;
                    VarHandle.storeStoreFence();
                    // Posted rather than run at once, so the task runs on a later turn of the UI
                    // thread's queue, after these layout changes.
                    scrollContainer.post(task);
                }
                return;
            }
            case 2: {
                MainActivity mainActivity =
                        (MainActivity) this.target;
                DiscoveredService discoveredService = (DiscoveredService) this.arg;
                // Ignored while jobRunning is set, before the current link is closed.
                if (mainActivity.jobRunning) {
                    return;
                }
                // The link is closed before any branch, so even the pairing and error paths leave
                // no connection open.
                mainActivity.deviceLink.close();
                int serviceKind = PackageActions.serviceTypeOf(discoveredService.serviceType);
                // Kind 2 only fills the pairing form with the service's host and port, turns TLS
                // on and focuses the code field; no device is saved or connected.
                if (serviceKind == 2) {
                    mainActivity.resetState();
                    mainActivity.addressInput.setText(discoveredService.hostAddress);
                    mainActivity.pairingPortInput.setText(Integer.toString(discoveredService.port));
                    mainActivity.tlsCheckBox.setChecked(true);
                    mainActivity.pairingCodeInput.requestFocus();
                    return;
                }
                if (serviceKind < 0) {
                    mainActivity.showStatus(mainActivity.localize("discovery_error"));
                    return;
                }
                String serviceName = discoveredService.serviceName;
                String hostAddress = discoveredService.hostAddress;
                int port = discoveredService.port;
                String serviceType = discoveredService.serviceType;
                ArrayList rows = mainActivity.journal.listDevices();
                int inputType = PackageActions.serviceTypeOf(serviceType);
                // serviceKind here is neither 2 nor negative, so only kinds 0 and 1 pass this
                // check.
                if (inputType != 0 && inputType != 1) {
                    ThrowHelper.throwIllegalArgumentMessage("ADB_SERVICE");
                    return;
                }
                // Reuse a saved device on the same host and port, preferring the best match for the service type.
                DeviceConfig row = null;
                int n2 = 0;
                for (int n3 = rows.size(); n2 < n3; ++n2) {
                    DeviceConfig candidate = (DeviceConfig) rows.get(n2);
                    if (!candidate.host.equals(hostAddress)) continue;
                    if (candidate.port != port) continue;
                    if (inputType == 0 && !candidate.fingerprint.isBlank()) continue;
                    if (inputType == 1 && !candidate.useTls && candidate.fingerprint.isBlank()) continue;
                    // For example, with inputType 0 and rows A (TLS, blank fingerprint) then B (no
                    // TLS, blank fingerprint) on the same host and port, A is taken first and B
                    // replaces it because it does not use TLS.
                    if (row == null || inputType == 0 && !candidate.useTls && row.useTls || inputType == 1 && !candidate.fingerprint.isBlank() && row.fingerprint.isBlank()) {
                        row = candidate;
                    }
                }
                // With no match a new config is created, with TLS set only for inputType 1.
                DeviceConfig existing = (row == null ? new DeviceConfig(serviceName, hostAddress, port, inputType == 1, 0) : row);
                if (inputType != 0 && inputType != 1) {
                    ThrowHelper.throwIllegalArgumentMessage("ADB_SERVICE");
                    return;
                }
                // A fingerprint keeps TLS on even for inputType 0, and autoTransport is set only
                // for inputType 0.
                existing.useTls = (inputType == 1 || !existing.fingerprint.isBlank());
                existing.autoTransport = (inputType == 0);
                try {
                    // Any exception from here through connectDevice shows a failure message; steps
                    // that already ran are kept.
                    mainActivity.dataSource.reset();
                    mainActivity.busy = false;
                    mainActivity.cancelRequested = false;
                    mainActivity.confirmed = false;
                    // Checked before saveDevice, because afterwards the lookup would always find
                    // the entry and addedDeviceIds would never grow.
                    if (mainActivity.journal.findDevice(existing.id) == null) {
                        mainActivity.addedDeviceIds.add(existing.id);
                    }
                    mainActivity.journal.saveDevice(existing);
                    mainActivity.selectedDevice = existing;
                    mainActivity.refreshDeviceList();
                    // Without canOperate the user is sent to profile_connect instead of the device
                    // list.
                    mainActivity.currentPage = mainActivity.canOperate ? "devices" : "profile_connect";
                    mainActivity.refreshUi();
                    mainActivity.connectDevice();
                    return;
                }
                catch (Exception e2) {
                    mainActivity.showMessage(mainActivity.localize("failed"), mainActivity.describeError(e2));
                    return;
                }
            }
            case 3: {
                MainActivity mainActivity = (MainActivity) this.target;
                ShellOutput e = (ShellOutput) this.arg;
                // Output that arrives while another page is shown, or before the label exists, is
                // dropped.
                if (!mainActivity.currentPage.equals("shell")) return;
                TextView statusLabel = mainActivity.statusLabel;
                if (statusLabel == null) return;
                statusLabel.setText(mainActivity.formatShellOutput(e));
                return;
            }
            case 4: {
                MainActivity mainActivity =
                        (MainActivity) this.target;
                AdbConnection connection = (AdbConnection) this.arg;
                AdbClient actionExecutor = mainActivity.actionExecutor;
                ProbeSession state = connection.state;
                // Only the session this connection belongs to is torn down; if the executor has
                // moved on to a newer session, nothing happens.
                if (actionExecutor.session == state) {
                    actionExecutor.disconnect();
                }
                return;
            }
            case 5: {
                MainActivity mainActivity =
                        (MainActivity) this.target;
                Dialog dialog = (AlertDialog) this.arg;
                DeviceStore appComponent = MainActivity.appComponent;
                // The dialog is closed before the operation on lastDevice starts.
                dialog.dismiss();
                mainActivity.runOperation(mainActivity.lastDevice);
                return;
            }
            case 6: {
                MainActivity mainActivity =
                        (MainActivity) this.target;
                ArrayList childRefs = (ArrayList) this.arg;
                DeviceStore appComponent = MainActivity.appComponent;
                int n = childRefs.size();
                int i = 0;
                while (i < n) {
                    CheckBox checkBox = (CheckBox) childRefs.get(i);
                    // Each checkbox's tag is its key: a box tagged "x" is checked exactly when
                    // expandedItems contains "x", and unchecked otherwise.
                    checkBox.setChecked(mainActivity.expandedItems.contains((String) checkBox.getTag()));
                    ++i;
                }
                return;
            }
            case 7: {
                ArrayList childRefs = (ArrayList) this.target;
                Set selected = (LinkedHashSet) this.arg;
                DeviceStore appComponent = MainActivity.appComponent;
                int i = 0;
                for (int n = childRefs.size(); i < n; ++i) {
                    CheckBox checkBox = (CheckBox) childRefs.get(i);
                    // Same rule as the previous case, but against the selection set passed in arg.
                    checkBox.setChecked(selected.contains((String) checkBox.getTag()));
                }
                return;
            }
            case 8: {
                MainActivity mainActivity =
                        (MainActivity) this.target;
                FilterState filter = (FilterState) this.arg;
                DeviceStore appComponent = MainActivity.appComponent;
                // Only the package named by the filter's label is restored, with false as the
                // second argument.
                mainActivity.restorePackages(List.of(filter.label), false);
                return;
            }
            case 9: {
                MainActivity mainActivity =
                        (MainActivity) this.target;
                Exception e = (Exception) this.arg;
                DeviceStore appComponent = MainActivity.appComponent;
                // describeError turns the exception into the text shown in the dialog.
                mainActivity.showErrorDialog(mainActivity.describeError(e));
                return;
            }
            case 10: {
                MainActivity mainActivity =
                        (MainActivity) this.target;
                ProductInfo product = (ProductInfo) this.arg;
                DeviceStore appComponent = MainActivity.appComponent;
                mainActivity.selectedProfile = product.id;
                // apply writes the preference asynchronously; the field already holds the new id
                // for the page shown next.
                mainActivity.getSharedPreferences("ui", 0).edit().putString("v7_selected_profile", mainActivity.selectedProfile).apply();
                String page;
                if (mainActivity.canOperate) {
                    mainActivity.refreshProfiles();
                    page = "profiles";
                } else {
                    page = "profile_connect";
                }
                // With canOperate the profiles list is refreshed and shown; otherwise
                // profile_connect is shown.
                mainActivity.showPage(page);
                return;
            }
            case 11: {
                MainActivity mainActivity =
                        (MainActivity) this.target;
                Map.Entry entry = (Map.Entry) this.arg;
                DeviceStore appComponent = MainActivity.appComponent;
                // Only the entry's key is passed to startRefresh.
                mainActivity.startRefresh((String) entry.getKey());
                return;
            }
            case 12: {
                ProductResponse loadToken = (ProductResponse) this.target;
                DeviceConfig device = (DeviceConfig) this.arg;
                // A late result is dropped if the activity is gone, no device or another device is
                // selected, the page is not apps, or a job is running, so it never redraws a
                // different view.
                if (((MainActivity) loadToken.activity).isDestroyed()) return;
                if (((MainActivity) loadToken.activity).selectedDevice == null) return;
                if (!((MainActivity) loadToken.activity).selectedDevice.id.equals(device.id)) return;
                if (!((MainActivity) loadToken.activity).currentPage.equals("apps")) return;
                MainActivity mainActivity14 = (MainActivity) loadToken.activity;
                if (mainActivity14.jobRunning) return;
                // The empty label is cleared and hidden before the content is rendered.
                mainActivity14.emptyLabel.setText("");
                ((MainActivity) loadToken.activity).emptyLabel.setVisibility(8);
                MainActivity owner = (MainActivity) loadToken.activity;
                owner.renderContent(owner.contentContainer);
                return;
            }
            case 13: {
                SpeechSession session = (SpeechSession) this.target;
                String language = (String) this.arg;
                // A cancelled session or a finished state tears down the recognizer instead of
                // starting one.
                if (!session.cancelled && !session.state.isFinished()) {
                    try {
                        session.poller.reset();
                        if (!SpeechRecognizer.isRecognitionAvailable(session.context)) {
                            session.handleResult("UNAVAILABLE");
                        } else {
                            SpeechState state = session.state;
                            // Only the caller that moves the state from 1 to 2 starts listening.
                            boolean claimed = false;
                            synchronized (state) {
                                if (state.phase == 1) {
                                    state.phase = 2;
                                    claimed = true;
                                }
                            }
                            if (!claimed) {
                                // A caller that lost the claim only counts down doneLatch and
                                // starts nothing.
                                session.doneLatch.countDown();
                                return;
                            }
                            SpeechRecognizer recognizer = session.recognizer = SpeechRecognizer.createSpeechRecognizer(session.context);
                            RecognitionCallback listener = new RecognitionCallback();
                            listener.session = session;
                            VarHandle.storeStoreFence();
                            recognizer.setRecognitionListener(listener);
                            Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
                            // Free-form model in the requested language, with no partial results
                            // and a single result.
                            intent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
                            intent.putExtra("android.speech.extra.LANGUAGE", language);
                            intent.putExtra("android.speech.extra.PARTIAL_RESULTS", false);
                            intent.putExtra("android.speech.extra.MAX_RESULTS", 1);
                            // The startup task is queued on the session's handler to run 30000 ms
                            // later, before listening starts, so it stays queued even if
                            // startListening throws.
                            session.handler.postDelayed(session.startupTask, 30_000L);
                            session.recognizer.startListening(intent);
                        }
                    }
                    catch (Exception e3) {
                        // A SecurityException is reported as PERMISSION and any other exception as
                        // UNAVAILABLE.
                        session.handleResult(e3 instanceof SecurityException ? "PERMISSION" : "UNAVAILABLE");
                    }
                } else {
                    session.state.cancel();
                    session.destroyRecognizer();
                }
                return;
            }
            case 14: {
                BillingManager manager = (BillingManager) this.target;
                Runnable task2 = (Runnable) this.arg;
                // The task runs only while the manager is open and its activity is not destroyed;
                // otherwise it is dropped.
                if (manager.closed) return;
                if (manager.activity.isDestroyed()) return;
                task2.run();
                return;
            }
            case 15: {
                NsdResolveListener nsdResolveListener = (NsdResolveListener) this.target;
                NsdServiceInfo serviceInfo = (NsdServiceInfo) this.arg;
                // The resolved info is handed on with 0 as the second argument.
                nsdResolveListener.handleResolution(serviceInfo, 0);
                return;
            }
            case 16: {
                AdbClient adbConnection = (AdbClient) this.target;
                ProbeSession session = (ProbeSession) this.arg;
                // A timeout for a session that is no longer current is ignored.
                if (adbConnection.session != session) return;
                session.timedOut = true;
                session.finished = true;
                // Both flags are set before the socket closes, so they are already in place when
                // the close ends any blocked read or write on it.
                Socket socket = adbConnection.socket;
                if (socket == null) return;
                try {
                    socket.close();
                }
                catch (IOException ignored) {
                    // The session is abandoned; a failing close changes nothing.
                }
                return;
            }
            default: {
                JobService jobService = (JobInfoSchedulerService) this.target;
                JobParameters params = (JobParameters) this.arg;
                int schedulerCode = JobInfoSchedulerService.a;
                // false asks the scheduler not to reschedule the job.
                jobService.jobFinished(params, false);
                return;
            }
        }
    }
}
