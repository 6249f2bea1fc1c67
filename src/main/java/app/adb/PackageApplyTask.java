/*
 * Applies a package change set to a connected device over ADB and journals the run. The caller
 * fills the public fields first. fetch then collects device info, picks the package list, opens a
 * journal entry and optionally stores before and after screenshots. It runs the changes through a
 * DeviceActionController and records the counts and final status. Last, it refreshes the
 * activity's package state, resetting that state if the refresh fails.
 */
package app.adb;

import app.crypto.DebloatAction;
import app.devicestore.DeviceStore;
import app.ThrowHelper;
import dev.tvdebloater.adbprobe.MainActivity;

import java.io.IOException;
import java.lang.invoke.VarHandle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one apply pass over ADB, either from a profile (useProfile) or as a recovery of baseList.
 * Outputs go to result[0] and results[0] for the caller. Fails with PROFILE_CHANGED when the
 * device no longer matches the profile, otherwise returns "".
 */
public final class PackageApplyTask implements FileOperation {
   public MainActivity activity;
   public int userId;
   public boolean useProfile;
   public ProductInfo info;
   public boolean gameStreamOptOut;
   public List baseList;
   public JSONObject[] result;
   public DeviceConfig config;
   /**
    * When true, screenshots are stored on the journal entry before and after the changes.
    */
   public boolean history;
   /**
    * An earlier journal entry whose before image and time are reused instead of taking a new
    * screenshot; may be null.
    */
   public JSONObject before;
   public List[] results;

   @Override
   public final String fetch(AdbConnection client) throws IOException, JSONException {
      MainActivity activity = this.activity;
      int userId = this.userId;
      boolean useProfile = this.useProfile;
      ProductInfo info = this.info;
      boolean gameStreamOptOut = this.gameStreamOptOut;
      List baseList = this.baseList;
      JSONObject[] resultJson = this.result;
      DeviceConfig config = this.config;
      boolean history = this.history;
      JSONObject before = this.before;
      List[] resultsList = this.results;
      DeviceStore store = MainActivity.appComponent;
      activity.requirePremium(userId);
      DeviceInfo device = DeviceInfo.collect(client);
      String vendor = OfferEligibility.getVendorName(RecommendationLoader.toRecord(device));

      // The connected device no longer matches the selected profile.
      if (useProfile && !ProcessParser.appliesTo(info, vendor)) {
         // Fails before any journal entry is written, so result[0] keeps whatever the caller put
         // there.
         ThrowHelper.throwIoUnchecked("PROFILE_CHANGED");
         return null;
      }

      List removable;
      if (useProfile) {
         String productId = info.id;
         // Catalog devices get a list recomputed for this device and the game-stream choice. Other
         // profiles use their stored items as they are.
         if (SafetyRules.SUPPORTED_DEVICES.contains(productId)) {
            // The recomputed list depends on the live device record, so two devices under the same
            // profile can get different lists.
            removable = SafetyRules.listRemovable(info.id, RecommendationLoader.toRecord(device), gameStreamOptOut);
         } else {
            removable = info.items;
         }
      } else {
         removable = baseList;
      }

      // Profile runs are journaled under the product id with operation V7_BASIC; recovery runs use
      // target "recovery" and V7_RECOVERY.
      String target;
      if (useProfile) {
         target = info.id;
      } else {
         target = "recovery";
      }

      String operation;
      if (useProfile) {
         operation = "V7_BASIC";
      } else {
         operation = "V7_RECOVERY";
      }

      JSONObject packagesJson = new JSONObject();
      // org.json's put returns the same object, so detail is packagesJson itself, holding
      // {"packages": [...]} built from the chosen list.
      JSONObject detail = packagesJson.put("packages", new JSONArray(removable));
      // The new entry is stored before anything else is written, and every later putField,
      // saveImage and finishEntry call targets resultJson[0].
      resultJson[0] = activity.journal.appendJournal(config, operation, target, detail);
      if (useProfile) {
         DeviceStore journal = activity.journal;
         String token = info.title;
         String productId2 = info.id;
         journal.putField(resultJson[0], "source", token);
         // The choice is keyed by the product id with the "v7_basic_" prefix, so id "abc" gives
         // "v7_basic_abc", and it is stored with the device fingerprint.
         activity.journal.saveCleanupChoice(config, "v7_basic_".concat(productId2), removable, device.fingerprint);
         if (SafetyRules.SUPPORTED_DEVICES.contains(productId2)) {
            // The opt-out is recorded only for catalog devices, the same case in which it fed into
            // the recomputed list.
            activity.journal.putField(resultJson[0], "gameStreamOptOut", gameStreamOptOut);
         }
      }

      JSONArray resultsArray = new JSONArray();
      // The same JSONArray instance is put in the entry and handed to the progress action as its
      // config below.
      activity.journal.putField(resultJson[0], "results", resultsArray);
      PackageDebloater logStore = activity.logStore;
      DeviceSnapshot oldState = DeviceActionController.snapshotOf(config);
      SwitchSupplier supplier = new SwitchSupplier(2);
      supplier.target = activity;
      // The fence orders the field stores above before the stores that hand these objects to the
      // controller.
      VarHandle.storeStoreFence();
      DebloatAction progress = new DebloatAction(3);
      progress.owner = activity;
      progress.coeffs = resultJson;
      progress.level = userId;
      progress.config = resultsArray;
      VarHandle.storeStoreFence();
      DeviceActionController controller = new DeviceActionController(client, logStore, oldState, supplier, progress);

      // Screenshot failures are recorded as beforeError on the entry and never stop the apply.
      if (history) {
         try {
            client.verifyDevice();
            DeviceStore journal = activity.journal;
            // When an earlier entry is given, its before image and beforeTime are copied over, so
            // no new screenshot is captured.
            if (before != null) {
               byte[] image = journal.readImage(before, "before");
               journal.saveImage(resultJson[0], "before", image);
               activity.journal.putField(resultJson[0], "beforeTime", before.optLong("beforeTime"));
               // comparisonEntryId is cleared only on the reuse path.
               activity.comparisonEntryId = "";
            } else {
               byte[] screenshot = client.captureScreenshot();
               journal.saveImage(resultJson[0], "before", screenshot);
            }
         } catch (Exception ex) {
            DeviceStore journal = activity.journal;
            String message = ex.toString();
            journal.putField(resultJson[0], "beforeError", message);
         }
      }

      // If any step here throws, the entry is closed with status "unknown" and the exception text,
      // and the exception is rethrown.
      try {
         if (useProfile) {
            resultsList[0] = PackageActions.reapplyProfile(info, vendor, RecommendationLoader.toRecord(device), gameStreamOptOut, controller);
         } else {
            resultsList[0] = PackageActions.recoverPackages(baseList, controller);
         }

         if (history) {
            try {
               client.verifyDevice();
               byte[] screenshot = client.captureScreenshot();
               activity.journal.saveImage(resultJson[0], "after", screenshot);
               if (before != null) {
                  // Saving the same after image on the earlier entry as well gives both entries a
                  // matching after image.
                  activity.journal.saveImage(before, "after", screenshot);
               }
            } catch (Exception ex) {
               activity.journal.putField(resultJson[0], "afterError", ex.toString());
            }
         }

         String summary = activity.buildSummaryText(resultsList[0]);
         long changed = PackageActions.countMatching(resultsList[0]);
         activity.journal.putField(resultJson[0], "changed", changed);
         ResultFilter errorFilter = new ResultFilter(7);
         long errors = resultsList[0].stream().filter(errorFilter).count();
         activity.journal.putField(resultJson[0], "errors", errors);
         // The partial check runs first. Otherwise a zero match count gives no_confirmed_change,
         // and any other count, such as 3, gives verified.
         String status;
         if (PackageActions.containsMatch(resultsList[0])) {
            status = "partial";
         } else if (PackageActions.countMatching(resultsList[0]) == 0L) {
            status = "no_confirmed_change";
         } else {
            status = "verified";
         }

         activity.journal.finishEntry(resultJson[0], status, summary);
      } catch (Exception ex) {
         activity.journal.finishEntry(resultJson[0], "unknown", ex.toString());
         throw ex;
      }

      // This refresh runs after the entry is finished. A failure here only clears the activity's
      // lists and profile and puts the message in pendingLabel, so the task still returns
      // normally.
      try {
         client.verifyDevice();
         activity.refreshPackageList(client);
         activity.historyItems = MainActivity.immutableCopy(activity.allPackages);
         activity.currentProfile = config.id;
         activity.pendingLabel = "";
      } catch (Exception ex) {
         activity.historyItems = Collections.emptyList();
         activity.currentProfile = "";
         activity.pendingLabel = ex.toString();
         activity.allPackages = new ArrayList<>();
      }

      return "";
   }
}
