/*
 * Runs one action chosen by the type fixed at construction, reading its arguments from three
 * untyped slots that each branch casts to its own types. Callers create the task with a type, fill
 * first, second and third, and then hand it to a thread or executor. The slots must hold exactly
 * the types the chosen branch casts to, or run() fails with a ClassCastException. Most branches
 * update MainActivity state and refresh its UI, case 0 schedules a transport event, and every
 * unlisted type launches a billing purchase flow.
 */
package app.tasks;

import app.adb.ActionRunnable;
import app.adb.AppActionTask;
import app.adb.BillingManager;
import app.adb.Command;
import app.adb.DeviceConfig;
import app.adb.HidSession;
import app.adb.InfoDialogTask;
import app.adb.MainActivityTask;
import app.adb.DeviceSnapshot;
import app.adb.ProbeSession;
import app.adb.AdbClient;
import app.adb.TlsSocketConnection;
import app.adb.ShellRunnable;
import app.adb.StringPair;
import app.adb.StartupActionTask;

import android.app.AlertDialog;
import android.app.Dialog;
import android.text.TextUtils;

import app.ThrowHelper;

import backend.TransportBackend;

import com.google.android.gms.internal.play_billing.t_2;

import com.android.billingclient.api.FetchRequest;
import com.android.billingclient.api.ProductParams;
import com.android.billingclient.api.PurchaseClient;

import delivery.DeliveryBackend;

import dev.tvdebloater.adbprobe.MainActivity;

import params.DefaultParams;

import app.text.TextFormatter;

import transport.Destination;
import transport.EventRecord;

import java.lang.invoke.VarHandle;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import org.json.JSONObject;

public final class DispatchTask
implements Runnable {
    /**
     * Argument slots filled by the caller before run(). Their meaning depends on type; for case 8,
     * first is the activity, second the package list and third the device config.
     */
    public Object first;
    public Object second;
    public Object third;
    // Selects which action run() performs.
    public final int type;

    /**
     * The type cannot change after construction, so one instance always performs the same action.
     */
    public DispatchTask(int n) {
        this.type = n;
    }

    @Override
    public final void run() {
        int kind = this.type;
        int conflict = 1;
        switch (kind) {
            // Any type other than 0 through 15 lands here. first is the BillingManager, second the
            // product details and third the chosen offer.
            default: {
                BillingManager manager = (BillingManager)this.first;
                a0.k details = (a0.k)this.second;
                a0.j_2 offer = (a0.j_2)this.third;
                // When buying is blocked, the in-progress flag is cleared and an already-owned
                // message is shown, so nothing is launched.
                if (manager.buyBlocked) {
                    manager.purchaseInProgress = false;
                    manager.messages.showMessage("billing_already_owned");
                    return;
                }
                PurchaseClient client = manager.billingClient;
                MainActivity activity = manager.activity;
                if (details.getOfferDetails() != null) {
                    String oneTimeToken = details.getOfferDetails().offerToken;
                }
                // The token comes from the selected offer, not from the product's own offer
                // details.
                String offerToken = offer.offerToken;
                // A null or empty offer token stops the flow through
                // ThrowHelper.throwIllegalArgumentMessage. The return is reached only if it returns.
                if (TextUtils.isEmpty(offerToken)) {
                    ThrowHelper.throwIllegalArgumentMessage("offerToken can not be empty");
                    return;
                }
                ProductParams params = new ProductParams();
                params.productDetails = details;
                params.offerToken = offerToken;
                // The fence keeps the field writes above ordered before any later store that
                // shares the object; each task built below follows the same pattern.
                VarHandle.storeStoreFence();
                // The one-element list is copied into a mutable ArrayList, and every entry must be
                // non-null, as the loop below checks.
                List<ProductParams> list = List.of(params);
                ArrayList<ProductParams> paramsList = new ArrayList<>(list);
                if (paramsList.isEmpty()) {
                    ThrowHelper.throwIllegalArgumentMessage("Details of the products must be provided.");
                    return;
                }
                int size = paramsList.size();
                int index = 0;
                while (index < size) {
                    ProductParams item = paramsList.get(index);
                    index++;
                    if (item == null) {
                        ThrowHelper.throwIllegalArgumentMessage("ProductDetailsParams cannot be null.");
                        return;
                    }
                }
                FetchRequest request = new FetchRequest(0);
                // optString yields an empty string when packageName is absent, so packageNameSet
                // is true only if the first product's JSON carries a non-empty package name.
                request.packageNameSet = !paramsList.get(0).productDetails.json.optString("packageName").isEmpty();
                int oldPurchaseGiven = TextUtils.isEmpty(null) && TextUtils.isEmpty(null) ? 0 : conflict;
                boolean noExternalId = TextUtils.isEmpty(null);
                if (oldPurchaseGiven != 0 && !noExternalId) {
                    ThrowHelper.throwIllegalArgumentMessage("Please provide Old SKU purchase information(token/id) or original external transaction id, not both.");
                    return;
                }
                // Each launch gets fresh update parameters and an empty extra-items list.
                request.updateParams = new DefaultParams();
                request.extraItems = new ArrayList<>();
                request.productParams = t_2.j(paramsList);
                // The result is logged before handling. A non-zero code clears the in-progress
                // flag, and handlePurchaseResult runs for every code.
                FetchRequest result = client.launch(activity, request);
                manager.logResponse("LAUNCH", result);
                if (result.responseCode != 0) {
                    manager.purchaseInProgress = false;
                }
                manager.handlePurchaseResult(result);
                return;
            }
            // Adopts the first connection in the devices array as the active one and copies host,
            // name and server fingerprint onto the activity. lastAddress is set to match the new
            // address before the UI refresh.
            case 15: {
                MainActivity mainActivity = (MainActivity)this.first;
                TlsSocketConnection[] devices = (TlsSocketConnection[])this.second;
                DeviceConfig deviceConfig = (DeviceConfig)this.third;
                Object object = MainActivity.appComponent;
                TlsSocketConnection device = mainActivity.connectedDevice = devices[0];
                String address = mainActivity.connectedAddress = deviceConfig.host;
                mainActivity.connectedLabel = deviceConfig.name;
                mainActivity.connectedFingerprint = device.serverFingerprint;
                mainActivity.lastAddress = address;
                mainActivity.refreshUi();
                return;
            }
            case 14: {
                MainActivity mainActivity = (MainActivity)this.first;
                AtomicBoolean atomicBoolean = (AtomicBoolean)this.second;
                ProbeSession session = (ProbeSession)this.third;
                Object object = MainActivity.appComponent;
                // Only the first caller cancels the probe.
                if (atomicBoolean.compareAndSet(false, true)) {
                    // Marking the session finished also silences case 1, which shows status only
                    // for unfinished sessions.
                    session.finished = true;
                    AdbClient runner = mainActivity.actionExecutor;
                    // The executor is disconnected only while it still holds this probe's session,
                    // so a newer session keeps running.
                    if (runner.session == session) {
                        runner.disconnect();
                    }
                    MainActivity.release(mainActivity.pendingProbe);
                    StartupActionTask uiTask = new StartupActionTask(6);
                    uiTask.activity = mainActivity;
                    VarHandle.storeStoreFence();
                    // runOnUiThread runs the follow-up directly when already on the UI thread, and
                    // otherwise queues it there.
                    mainActivity.runOnUiThread(uiTask);
                }
                return;
            }
            // Clears the package selection and the expanded rows before refreshing. It then shows
            // a message titled by second, with a summary built from the first list in third.
            case 13: {
                MainActivity context2 = (MainActivity)this.first;
                String string = (String)this.second;
                List[] listArray = (List[])this.third;
                context2.selectedPackages.clear();
                context2.expandedItems.clear();
                context2.refreshUi();
                context2.showMessage(string, context2.buildSummaryText(listArray[0]));
                return;
            }
            case 12: {
                MainActivity mainActivity = (MainActivity)this.first;
                DeviceConfig deviceConfig = (DeviceConfig)this.second;
                Command command = (Command)this.third;
                Object object = MainActivity.appComponent;
                try {
                    // The user id is reset to 0 before saving. Saving, selecting, refreshing and
                    // running the command happen in that order, so a failed save leaves the
                    // previous selection untouched.
                    deviceConfig.userId = 0;
                    mainActivity.journal.saveDevice(deviceConfig);
                    mainActivity.selectedDevice = deviceConfig;
                    mainActivity.refreshDeviceList();
                    mainActivity.handleAction(command);
                    return;
                }
                catch (Exception exception) {
                    mainActivity.showMessage(mainActivity.localize("failed"), mainActivity.describeError(exception));
                    return;
                }
            }
            case 11: {
                MainActivity context = (MainActivity)this.first;
                Object[] objectArray2 = new Object[3];
                int[] counts = (int[])this.second;
                StringBuilder stringBuilder = (StringBuilder)this.third;
                Object object = MainActivity.appComponent;
                context.refreshUi();
                String string = context.localize("v77_exact_undo");
                StringBuilder sb = new StringBuilder();
                // counts must hold at least three entries, which become the format arguments for
                // v7_summary; the details text from third is appended after the localized summary.
                objectArray2[0] = counts[0];
                objectArray2[1] = counts[1];
                objectArray2[2] = counts[2];
                TextFormatter.appendLocalized(context, "v7_summary", objectArray2, sb, "\n\n");
                context.showMessage(string, sb.append(stringBuilder.toString()).toString());
                return;
            }
            case 10: {
                MainActivity mainActivity = (MainActivity)this.first;
                HidSession[] hidSessionArray = (HidSession[])this.second;
                String string = (String)this.third;
                Object object = MainActivity.appComponent;
                // Updates reaching a destroyed activity, or coming from a HID session that is no
                // longer the current client, are dropped so a stale session cannot overwrite the
                // status.
                if (mainActivity.isDestroyed()) return;
                if (mainActivity.client != hidSessionArray[0]) return;
                mainActivity.active = false;
                mainActivity.hidStatus = string;
                mainActivity.refreshUi();
                return;
            }
            case 9: {
                MainActivity mainActivity = (MainActivity)this.first;
                ArrayList arrayList = (ArrayList)this.second;
                Command command = (Command)this.third;
                Object object = MainActivity.appComponent;
                // A non-empty problem list blocks the command, and the failure dialog lists the
                // problems one per line after the v77_critical text. Only an empty list lets the
                // command run.
                if (!arrayList.isEmpty()) {
                    String string = mainActivity.localize("failed");
                    StringBuilder sb = new StringBuilder();
                    TextFormatter.appendLocalized(mainActivity, "v77_critical", new Object[0], sb, "\n\n");
                    mainActivity.showMessage(string, sb.append(String.join("\n", arrayList)).toString());
                    return;
                }
                mainActivity.runAction(command);
                return;
            }
            case 8: {
                MainActivity mainActivity = (MainActivity)this.first;
                ArrayList arrayList = (ArrayList)this.second;
                DeviceConfig deviceConfig = (DeviceConfig)this.third;
                Object object = MainActivity.appComponent;
                // One-element array shared as the action task's payload and the dialog task's
                // messages, so both tasks see the same slot.
                String[] status = {""};
                // Scale the timeout with the number of packages, capped at 30 minutes.
                mainActivity.timeoutMillis = Math.min(1800000L, 180000L + (long)arrayList.size() * 45000L);
                // With 10 packages the timeout is 180000 + 450000 = 630000 ms, and from 36
                // packages on the sum reaches the 1800000 ms cap.
                AppActionTask appActionTask = new AppActionTask(1);
                appActionTask.activity = mainActivity;
                appActionTask.subject = arrayList;
                appActionTask.item = deviceConfig;
                appActionTask.payload = status;
                VarHandle.storeStoreFence();
                InfoDialogTask infoDialogTask = new InfoDialogTask(1);
                infoDialogTask.activity = mainActivity;
                infoDialogTask.messages = status;
                VarHandle.storeStoreFence();
                mainActivity.runWithDevice(deviceConfig, true, appActionTask, infoDialogTask);
                return;
            }
            case 7: {
                MainActivity context4 = (MainActivity)this.first;
                Dialog dialog = (AlertDialog)this.second;
                JSONObject jSONObject = (JSONObject)this.third;
                Object object = MainActivity.appComponent;
                // The dialog is dismissed before the comparison view opens for the JSON in third.
                dialog.dismiss();
                context4.showComparison(jSONObject);
                return;
            }
            case 6: {
                MainActivity context2 = (MainActivity)this.first;
                AlertDialog[] alertDialogArray = (AlertDialog[])this.second;
                StringPair stringPair = (StringPair)this.third;
                Object object = MainActivity.appComponent;
                // The dialog slot may be empty, hence the null check.
                Dialog dialog = alertDialogArray[0];
                if (dialog != null) {
                    dialog.dismiss();
                }
                // Sets the retry count to 2 and the search query to the pair's key before
                // switching to the apps page.
                context2.retryCount = 2;
                context2.searchQuery = stringPair.key;
                context2.showPage("apps");
                return;
            }
            case 5: {
                MainActivity context2 = (MainActivity)this.first;
                AlertDialog[] alertDialogArray = (AlertDialog[])this.second;
                Map.Entry entry = (Map.Entry)this.third;
                Object object = MainActivity.appComponent;
                Dialog dialog = alertDialogArray[0];
                if (dialog != null) {
                    dialog.dismiss();
                }
                // The dialog is already closed even if the expert-mode access check below refuses
                // and returns.
                String string = (String)entry.getKey();
                if (!context2.checkFeatureAccess(context2.localize("expert_mode"), 4)) return;
                // The confirmation text is the key, a blank line, the expert_risk text and then
                // the expert_selection_only text; the task carrying the key is handed to
                // showConfirm with it.
                MainActivityTask mainActivityTask = new MainActivityTask(3);
                mainActivityTask.activity = context2;
                mainActivityTask.argument = string;
                VarHandle.storeStoreFence();
                StringBuilder sb = new StringBuilder();
                sb.append(string);
                sb.append("\n\n");
                TextFormatter.appendLocalized(context2, "expert_risk", new Object[0], sb, "\n\n");
                context2.showConfirm("open_expert_package", TextFormatter.appendLocalized(context2, "expert_selection_only", new Object[0], sb), mainActivityTask);
                return;
            }
            case 4: {
                MainActivity mainActivity = (MainActivity)this.first;
                DeviceSnapshot packageState = (DeviceSnapshot)this.second;
                ShellRunnable shellRunnable = (ShellRunnable)this.third;
                // The snapshot is added to blockedPackages before shellRunnable runs synchronously
                // on this thread.
                mainActivity.blockedPackages.add(packageState);
                shellRunnable.run();
                return;
            }
            case 3: {
                MainActivity context2 = (MainActivity)this.first;
                DeviceConfig deviceConfig = (DeviceConfig)this.second;
                JSONObject jSONObject = (JSONObject)this.third;
                Object object = MainActivity.appComponent;
                // Both tasks receive the same JSON object and are passed to runWithDevice with
                // true, as in case 8.
                StoreCursorTask sessionRunnable = new StoreCursorTask(5);
                sessionRunnable.target = context2;
                sessionRunnable.extra = jSONObject;
                sessionRunnable.payload = deviceConfig;
                VarHandle.storeStoreFence();
                ActionRunnable actionRunnable = new ActionRunnable(6);
                actionRunnable.activity = context2;
                actionRunnable.payload = jSONObject;
                VarHandle.storeStoreFence();
                context2.runWithDevice(deviceConfig, true, sessionRunnable, actionRunnable);
                return;
            }
            case 2: {
                MainActivity context2 = (MainActivity)this.first;
                Command command = (Command)this.second;
                List list = (List)this.third;
                Object object = MainActivity.appComponent;
                // Runs the command over the list in third on whichever device is currently
                // selected.
                context2.runBatchAction(context2.getSelectedDevice(), command, list);
                return;
            }
            case 1: {
                MainActivity context2 = (MainActivity)this.first;
                ProbeSession session = (ProbeSession)this.second;
                String string = (String)this.third;
                // Status text appears only while the activity waits for a probe whose session is
                // unfinished, so messages arriving after case 14 cancelled it are ignored.
                if (context2.waitingForProbe && !session.finished) {
                    context2.showStatus(context2.localize(string));
                }
                return;
            }
            case 0: {
                DispatchContext context3 = (DispatchContext)this.first;
                Destination destination = (Destination)this.second;
                String string = destination.backendName;
                EventRecord event = (EventRecord)this.third;
                Logger logger = DispatchContext.LOG;
                try {
                    // Backends are looked up by the destination's backend name; an unregistered
                    // name logs a warning and schedules nothing.
                    TransportBackend backend = context3.storage.get(string);
                    if (backend == null) {
                        String message = "Transport backend '" + string + "' is not registered";
                        logger.warning(message);
                        new IllegalArgumentException(message);
                    } else {
                        // The backend is cast to DeliveryBackend to prepare the event. The backup
                        // store task receives the prepared record, not the original, together with
                        // the context and destination.
                        EventRecord prepared = ((DeliveryBackend) backend).prepare(event);
                        l0.h_2 store = context3.backupStore;
                        StoreCursorTask task = new StoreCursorTask(0);
                        task.target = context3;
                        task.extra = destination;
                        task.payload = prepared;
                        VarHandle.storeStoreFence();
                        store.execute(task);
                    }
                }
                catch (Exception exception) {
                    logger.warning("Error scheduling event " + exception.getMessage());
                }
                return;
            }
        }
    }
}
