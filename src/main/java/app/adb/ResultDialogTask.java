/*
 * Runs one of two follow-ups on the activity, chosen by mode, and reads its inputs from the
 * untyped target, data and extra fields. Mode 0 finishes an operation: it clears the busy state,
 * runs a success callback or reports the failure, and for a ProtocolException shows a dialog
 * naming the package and a localized reason. Any other mode prepares a manual batch for a device,
 * command and package list: it picks a confirmation level, checks feature access, and hands a
 * ManualBatchTask and an ActionRunner to runWithDevice.
 */
package app.adb;

import android.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import app.adb2.BigNumUtil;
import app.crypto.AppHelpers;
import app.devicestore.DeviceStore;
import app.tasks.DispatchTask;
import dev.tvdebloater.adbprobe.MainActivity;

import java.lang.invoke.VarHandle;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public final class ResultDialogTask implements Runnable {
   public final int mode;
   public boolean success;
   public MainActivity activity;
   public Object target;
   public Object data;
   public Object extra;

   public ResultDialogTask(int mode) {
      this.mode = mode;
   }

   @Override
   public final void run() {
      int confirmLevel = 8;
      switch(this.mode) {
      case 0: {
         MainActivity activity = this.activity;
         boolean success = this.success;
         Runnable onSuccess = (Runnable)this.target;
         String message = (String)this.data;
         Exception error = (Exception)this.extra;
         DeviceStore appComponent = MainActivity.appComponent;
         // Nothing is shown once the activity is destroyed.
         if (!activity.isDestroyed()) {
            activity.setBusy(false);
            // On success, target is an optional callback, run after the busy state is cleared.
            if (success && onSuccess != null) {
               onSuccess.run();
            }

            if (!success) {
               activity.showStatus(message);
               // A failure also clears the activity's confirmed flag.
               activity.confirmed = false;
               if (error instanceof ProtocolException) {
                  ProtocolException protocolError = (ProtocolException)error;
                  String packageName = protocolError.detail;
                  Exception cause = (Exception)protocolError.getCause();
                  String reason;
                  // sanitizeErrorMessage reduces the cause to a code. LEGACY_ACTIVE_ROLE has its
                  // own text, four other codes map to reason keys, and any other code falls back
                  // to reason_state.
                  if (PackageDebloater.sanitizeErrorMessage(cause).equals("LEGACY_ACTIVE_ROLE")) {
                     reason = activity.localize("legacy_active_role");
                  } else {
                     String reasonKey;
                     switch(PackageDebloater.sanitizeErrorMessage(cause)) {
                     case "CRITICAL":
                        reasonKey = "reason_policy";
                        break;
                     case "CANDIDATE_SHARED_UID":
                        reasonKey = "reason_shared_uid";
                        break;
                     case "CANDIDATE_PRIVILEGED":
                        reasonKey = "reason_privileged";
                        break;
                     case "CANDIDATE_LIBRARY":
                        reasonKey = "reason_library";
                        break;
                     default:
                        reasonKey = "reason_state";
                     }
                     reason = activity.localize(reasonKey);
                  }

                  // The map holds only this one package, so the dialog gets one hint and one
                  // button labelled with the open_expert_package text, backed by DispatchTask mode
                  // 5.
                  Map reasons = Map.of(packageName, reason);
                  LinearLayout layout = new LinearLayout(activity);
                  layout.setOrientation(LinearLayout.VERTICAL);
                  layout.setPadding(activity.dpToPx(16), activity.dpToPx(8), activity.dpToPx(16), activity.dpToPx(8));
                  activity.addHint(layout, activity.localize("no_changes_available"));
                  // filled once the dialog exists so the buttons can dismiss it
                  AlertDialog[] dialogs = new AlertDialog[]{null};

                  for (Map.Entry entry : (Set<Map.Entry>)reasons.entrySet()) {
                     activity.addHint(layout, (String)entry.getKey() + "\n" + (String)entry.getValue());
                     String buttonLabel = activity.localize("open_expert_package");
                     DispatchTask openPackage = new DispatchTask(5);
                     openPackage.first = activity;
                     openPackage.second = dialogs;
                     openPackage.third = entry;
                     VarHandle.storeStoreFence();
                     activity.addWideButton(layout, buttonLabel, openPackage);
                  }

                  ScrollView scrollView = new ScrollView(activity);
                  scrollView.addView(layout);
                  (dialogs[0] = (new ScrollDialogBuilder(activity)).setTitle(activity.displayName("Universal")).setView(scrollView).setPositiveButton(activity.localize("close"), null).create()).show();
               } else {
                  // Failures other than ProtocolException show the message in an error dialog.
                  activity.showErrorDialog(message);
               }
            } else if (!message.isBlank()) {
               activity.showStatus(message);
            }
         }

         return;
      }
      default: {
         MainActivity activity = this.activity;
         DeviceConfig device = (DeviceConfig)this.target;
         Command command = (Command)this.data;
         List packages = (List)this.extra;
         boolean success = this.success;
         DeviceStore appComponent = MainActivity.appComponent;
         StringBuilder log = new StringBuilder();
         // The seven counters, the log and the one-slot result array are handed to both the batch
         // task and the runner below.
         int[] counts = new int[]{0, 0, 0, 0, 0, 0, 0};
         JSONObject[] resultObjects = new JSONObject[]{null};
         String connectMode = activity.connectMode;
         // The confirmation level is 6 after success. It stays 8 for a failed RESTORE whose
         // resultCodeFor is already 8. Otherwise it is the activity's result code in manual mode,
         // 3 when the connect mode has no legacy verified version and no known brand, and 1 in the
         // remaining cases.
         if (success) {
            confirmLevel = 6;
         } else if (command != Command.RESTORE || activity.resultCodeFor(command, packages) != 8) {
            if (connectMode.equals("manual")) {
               confirmLevel = activity.resultCodeFor(command, packages);
            } else if (BigNumUtil.parseLegacyVerifiedVersion(connectMode).isBlank() && !AppHelpers.matchesKnownBrand(connectMode)) {
               confirmLevel = 3;
            } else {
               confirmLevel = 1;
            }
         }

         if (activity.checkFeatureAccess(activity.localize("batch_actions"), confirmLevel)) {
            String verifiedVersion = BigNumUtil.parseLegacyVerifiedVersion(connectMode);
            // Success counts as expert mode here, and managed can be true only in manual mode.
            boolean expert = activity.expertMode || success;
            String commandName = command.name();
            boolean managed = connectMode.equals("manual") && OfferEligibility.isManagedAction(commandName, expert);
            // Pending states and the last profile are copied out before being reset, so the batch
            // gets the values as they were and the activity starts again with empty ones.
            Map previousStates = Map.copyOf(activity.pendingStates);
            String savedProfile = activity.lastProfile;
            activity.pendingStates = new LinkedHashMap<>();
            activity.lastProfile = "";
            String batchId = activity.comparisonEntryId;
            ArrayList journal = activity.journal.journalNewestFirst();
            int size = journal.size();

            JSONObject beforeImage = null;
            // The journal is newest first, so the most recent entry with this batch id, a before
            // image and a matching device identity is used.
            for (int index = 0; index < size; ++index) {
               JSONObject entry = (JSONObject)journal.get(index);
               if (entry.optString("id").equals(batchId) && entry.has("beforeImage") && BigNumUtil.matchesIdentity(entry.optString("device"), entry.optInt("user"), entry.optString("identity"), device.id, device.userId, device.identity)) {
                  beforeImage = entry;
                  break;
               }
            }

            boolean hasBeforeImage = beforeImage != null;
            // The earlier connect mode is kept in a local for the task before the activity
            // switches to manual.
            activity.connectMode = "manual";
            // The timeout is 90 s per package plus 180 s, capped at 30 min: 5 packages give 630000
            // ms, and 19 give 1890000, cut to 1800000.
            activity.timeoutMillis = Math.min(1800000L, (long)packages.size() * 90000L + 180000L);
            ManualBatchTask task = new ManualBatchTask();
            task.activity = activity;
            task.action = confirmLevel;
            task.connectMode = connectMode;
            task.command = command;
            task.device = device;
            task.previousStates = previousStates;
            task.packages = packages;
            task.verifiedVersion = verifiedVersion;
            task.resultObjects = resultObjects;
            task.managed = managed;
            task.savedProfile = savedProfile;
            task.hasBeforeImage = hasBeforeImage;
            task.beforeImage = beforeImage;
            task.counts = counts;
            task.log = log;
            VarHandle.storeStoreFence();
            ActionRunner runner = new ActionRunner(3);
            runner.activity = activity;
            runner.subject = device;
            runner.source = resultObjects;
            runner.detail = counts;
            runner.extra = log;
            VarHandle.storeStoreFence();
            activity.runWithDevice(device, true, task, runner);
         }

         return;
      }
      }
   }
}
