/*
 * Runs a three-step chain on a device, chosen by mode. Step 0 runs RuleTask mode 2 and queues step
 * 1. Step 1 checks access, then processes the listed packages with their commands and queues step
 * 2. Step 2 checks access again and runs a RestoreStep, with DispatchTask mode 13 to handle the
 * result. Each step is a new instance whose fields are copied from the last, and the copies shift
 * between field names so that step 2 gets back the same packageName, label and identity that step
 * 0 had.
 */
package app.adb;

import app.devicestore.DeviceStore;
import app.tasks.DispatchTask;
import dev.tvdebloater.adbprobe.MainActivity;

import java.lang.invoke.VarHandle;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

public final class ReviewChainTask implements Runnable {
   public final int mode;
   public MainActivity activity;
   public String packageName;
   public List items;
   public DeviceConfig target;
   public String label;
   public String identity;

   public ReviewChainTask(int mode) {
      this.mode = mode;
   }

   @Override
   public final void run() {
      switch(this.mode) {
      case 0: {
         MainActivity activity = this.activity;
         DeviceConfig target = this.target;
         String packageName = this.packageName;
         String label = this.label;
         String identity = this.identity;
         List items = this.items;
         DeviceStore appComponent = MainActivity.appComponent;
         RuleTask ruleTask = new RuleTask(2);
         ruleTask.activity = activity;
         ruleTask.profile = target;
         ruleTask.serialized = packageName;
         ruleTask.state = label;
         ruleTask.values = items;
         VarHandle.storeStoreFence();
         ReviewChainTask confirmStep = new ReviewChainTask(1);
         confirmStep.activity = activity;
         // Step 1 receives identity as packageName, packageName as label and label as identity; it
         // rotates them back when it builds step 2.
         confirmStep.packageName = identity;
         confirmStep.items = items;
         confirmStep.target = target;
         confirmStep.label = packageName;
         confirmStep.identity = label;
         VarHandle.storeStoreFence();
         activity.runWithDevice(target, true, ruleTask, confirmStep);
         break;
      }
      case 1: {
         MainActivity activity = this.activity;
         String packageName = this.packageName;
         List items = this.items;
         DeviceConfig target = this.target;
         String label = this.label;
         String identity = this.identity;
         DeviceStore appComponent = MainActivity.appComponent;
         // Here packageName holds step 0's identity, which gates access at level 3.
         if (activity.checkFeatureAccess(packageName, 3)) {
            LinkedHashMap commands = new LinkedHashMap();

            // Commands are keyed by item name in list order. A repeated name keeps its first
            // position but its last command, and a group that names no Command makes valueOf throw
            // IllegalArgumentException.
            for (StringTriple item : (List<StringTriple>)items) {
               commands.put(item.name(), Command.valueOf(item.group()));
            }

            ReviewChainTask restoreStep = new ReviewChainTask(2);
            restoreStep.activity = activity;
            restoreStep.target = target;
            restoreStep.packageName = label;
            restoreStep.label = identity;
            restoreStep.identity = packageName;
            restoreStep.items = items;
            VarHandle.storeStoreFence();
            activity.processPackages(target, commands, restoreStep);
         }
         break;
      }
      default: {
         MainActivity activity = this.activity;
         DeviceConfig target = this.target;
         String packageName = this.packageName;
         String label = this.label;
         String identity = this.identity;
         List items = this.items;
         DeviceStore appComponent = MainActivity.appComponent;
         // identity again holds step 0's identity, so both steps check the same value.
         if (activity.checkFeatureAccess(identity, 3)) {
            // outLists, which starts as an empty list, goes to both the restore step and onDone,
            // while results goes only to the restore step.
            List[] outLists = new List[]{Collections.emptyList()};
            JSONObject[] results = new JSONObject[]{null};
            // The same timeout rule as the batch path applies: 90 s per item plus 180 s, at most
            // 30 min.
            activity.timeoutMillis = Math.min(1800000L, (long)items.size() * 90000L + 180000L);
            RestoreStep restoreStep = new RestoreStep(2);
            restoreStep.activity = activity;
            restoreStep.plan = packageName;
            restoreStep.device = target;
            restoreStep.rows = label;
            restoreStep.outMap = items;
            restoreStep.results = results;
            restoreStep.outLists = outLists;
            VarHandle.storeStoreFence();
            DispatchTask onDone = new DispatchTask(13);
            onDone.first = activity;
            onDone.second = identity;
            onDone.third = outLists;
            VarHandle.storeStoreFence();
            activity.runWithDevice(target, true, restoreStep, onDone);
         }
      }
      }

   }
}
