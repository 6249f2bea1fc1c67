/*
 * Starts either a profile apply or a package recovery batch on user 0 of a device by filling a
 * PackageApplyTask and a UiUpdateTask and passing both to runWithDevice. It first passes a
 * feature-access check. For a profile, it looks for the newest journal entry whose id equals
 * comparisonEntryId, that has a before image but no after image, and that matches the device, user
 * and identity. That entry goes to the task as its before state. When no profile is set, packages
 * must be non-null.
 */
package app.adb;

import app.adb2.BigNumUtil;
import dev.tvdebloater.adbprobe.MainActivity;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/** Confirms and starts a profile apply or a package recovery batch on the primary user of a device. */
public final class BatchStarter implements Runnable {
    public MainActivity activity;
    public DeviceConfig device;
    public ProductInfo profile;
    public List packages;
    public boolean keepData;
    public boolean partialRestore;
    public boolean restoreAll;
    @Override public final void run() {
            MainActivity activity = this.activity;
            DeviceConfig device = this.device;
            ProductInfo profile = this.profile;
            List packages = this.packages;
            boolean partialRestore = this.partialRestore;
            boolean restoreAll = this.restoreAll;
            boolean keepData = this.keepData;
            // A missing device or any user other than 0 returns with no message.
            if (device == null || device.userId != 0) return;
            boolean useProfile = profile != null;
            // Mode 1 for a profile, 8 for a single package without restoreAll, 9 otherwise. The
            // same number drives the feature check and becomes task.userId.
            int removalMode = useProfile ? 1 : (packages.size() <= 1 && !restoreAll ? 8 : 9);
            if (!activity.checkFeatureAccess(activity.localize(useProfile ? "v7_basic" : "v7_recovery"), removalMode)) return;
            // Latest journal entry of the current batch that has a before image but no after image yet
            JSONObject beforeImage = null;
            if (useProfile) {
                // Entries come newest first, so break keeps the latest match.
                for (JSONObject entry : (List<JSONObject>) activity.journal.journalNewestFirst())
                    if (entry.optString("id").equals(activity.comparisonEntryId) && entry.has("beforeImage")
                            && !entry.has("afterImage")
                            && BigNumUtil.matchesIdentity(entry.optString("device"),
                                entry.optInt("user"), entry.optString("identity"),
                                device.id, device.userId, device.identity)) {
                        beforeImage = entry;
                        break;
                    }
            }
            // Only true for profile runs, and then only when partialRestore is set or a matching
            // before image was found.
            boolean originalBatch = useProfile && (partialRestore || beforeImage != null);
            // changes and mutex are one-element holders the task can fill; changes is also shared
            // with the UI update.
            List[] changes = new List[]{Collections.EMPTY_LIST};
            JSONObject[] mutex = new JSONObject[1];
            int total = useProfile ? profile.items.size() : packages.size();
            // Timeout is three minutes plus 90 seconds per item, capped at 30 minutes, counted
            // over the profile items or the package list.
            activity.timeoutMillis = Math.min(1800000L, 180000L + total * 90000L);
            PackageApplyTask task = new PackageApplyTask();
            task.activity = activity;
            task.userId = removalMode;
            task.useProfile = useProfile;
            task.info = profile;
            task.gameStreamOptOut = keepData;
            task.baseList = packages;
            task.result = mutex;
            task.config = device;
            task.history = originalBatch;
            task.before = beforeImage;
            task.results = changes;
            UiUpdateTask update = new UiUpdateTask(3);
            update.activity = activity;
            update.flag = useProfile;
            update.payload = changes;
            activity.runWithDevice(device, true, task, update);
    }
}
