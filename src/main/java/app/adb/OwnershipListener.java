/*
 * Serves two roles chosen by how the fields are filled. As a purchase listener, owner is a
 * BillingManager and keyCode holds the query token compared with purchaseQueryId. As a file
 * operation, owner is the MainActivity and keyCode is sent to the device as an input key event,
 * with a journal entry around it. Ownership replies grant the entitlement only through a purchase
 * that passes verification; otherwise the entitlement is revoked and the UI may be told about a
 * pending or unverified paid purchase.
 */
package app.adb;

import com.android.billingclient.api.FetchRequest;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseListener;
import dev.tvdebloater.adbprobe.MainActivity;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

/** Callback holder used both for the ownership query and for sending a remote key. */
public final class OwnershipListener implements FileOperation, PurchaseListener {
    public Object owner;
    public int keyCode;

    @Override
    public void onPurchaseResult(FetchRequest result, List list) {
        var m = (BillingManager) owner;
        var token = keyCode;
        // Replies after close, or from an older query whose token no longer matches
        // purchaseQueryId, are dropped.
        if (m.closed || token != m.purchaseQueryId) return;
        m.logResponse("OWNERSHIP", result);
        // A non-zero response code posts BillingTask 14 and leaves the entitlement unchanged.
        if (result.responseCode != 0) {
            var task = new BillingTask(14);
            task.manager = m;
            m.runOnUi(task);
            return;
        }
        m.log("OWNERSHIP count=" + list.size());
        var foundPending = false;
        Purchase verified = null;
        var foundPaid = false;
        for (var purchase : (List<Purchase>) list) {
            if (purchase.getProducts().contains("premium_lifetime")) {
                m.log("OWNERSHIP state=" + purchase.getPurchaseState() + " acknowledged=" + purchase.parsed.optBoolean("acknowledged", true));
                // 2 = pending, 1 = purchased
                if (purchase.getPurchaseState() == 2) {
                    foundPending = true;
                } else if (m.verifyPurchase(purchase)) {
                    verified = purchase;
                } else if (purchase.getPurchaseState() == 1) {
                    foundPaid = true;
                }
            }
        }
        // Any verified purchase wins over pending or paid-but-unverified ones found in the loop.
        if (verified != null) {
            m.processPurchase(verified, token);
            return;
        }
        // Revocation happens whenever nothing verified, even if no task is posted after it.
        m.revokeEntitlement();
        if (foundPending) {
            var task = new BillingTask(15);
            task.manager = m;
            m.runOnUi(task);
        } else if (foundPaid) {
            var task = new BillingTask(16);
            task.manager = m;
            m.runOnUi(task);
        }
    }

    @Override
    public String fetch(AdbConnection connection) throws IOException, JSONException {
        var a = (MainActivity) owner;
        var key = keyCode;
        // The entry is opened before the command, so a failure can still be recorded.
        var entry = a.journal.appendJournal(connection.deviceInfo, "REMOTE", Integer.toString(key), null);
        try {
            connection.runShellTrimmed("input keyevent " + key);
            a.journal.finishEntry(entry, "accepted", "");
            return a.localize("request_sent");
        } catch (Exception error) {
            // The failure is journaled as "unknown" with a sanitized message and then rethrown to
            // the caller.
            a.journal.finishEntry(entry, "unknown", PackageDebloater.sanitizeErrorMessage(error));
            throw error;
        }
    }
}
