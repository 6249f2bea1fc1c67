/*
 * Performs one of three device operations, chosen by the mode set at construction. Mode 0 captures
 * a screenshot for display. Mode 1 stores a "before" screenshot in a COMPARISON journal entry. Any
 * other mode loads the package list. The activity and device fields must be set before fetch, and
 * results are written into MainActivity fields rather than returned.
 */
package app.adb;

import dev.tvdebloater.adbprobe.MainActivity;

import app.adb2.BigNumUtil;

import java.io.IOException;
import java.lang.invoke.VarHandle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class ComparisonTask implements FileOperation 
{
	public final int mode;
	public MainActivity activity;
	public DeviceConfig device;

	public ComparisonTask(int m0)
	{
		mode = m0;
	}
	@Override
	public final String fetch(AdbConnection connection) throws IOException, JSONException
	{
		int m0 = mode;

		switch (m0) {
			case 0: 
			{
				MainActivity a0 = activity;
				DeviceConfig d0= device;

				a0.iconBytes = connection.captureScreenshot();

				a0.lastDevice = d0;
				return a0.localize("screenshot_ready");
			}
			case 1: 
			{
				MainActivity a0 = activity;
				DeviceConfig d0= device;

				final byte[] before = connection.captureScreenshot();
				final List<PurchaseRecord> matchingTargets = new ArrayList<>();
				// PurchaseRecord only holds journal fields here: productId is the entry id,
				// offerId the device, purchaseState the user, orderId the identity,
				// acknowledged/autoRenewing whether before/after images exist, and purchaseToken
				// the status.
				ArrayList<JSONObject> entries = a0.journal.journalNewestFirst();
				
				for (JSONObject item : entries) {
					if (item.optString("action").equals("COMPARISON")) {
						PurchaseRecord p0= new PurchaseRecord();
						p0.productId = item.optString("id");
						p0.offerId = item.optString("device");
						p0.purchaseState = item.optInt("user");
						p0.orderId = item.optString("identity");
						p0.acknowledged = item.has("beforeImage");
						p0.autoRenewing = item.has("afterImage");
						p0.purchaseToken = item.optString("status");
						VarHandle.storeStoreFence();
						matchingTargets.add(p0);
					}
				}
				final String deviceId=d0.id ;
				final int pred = d0.userId;
				String id = "";
				final String found = d0.identity;
				for (final PurchaseRecord target:
					matchingTargets
					) {
					// Picks the newest COMPARISON entry that has a before image but no after
					// image, is not failed, and whose device, user and identity satisfy
					// matchesIdentity for this device; the list is newest first, so the first hit
					// wins.
					if (target.acknowledged && !target.autoRenewing && !target.purchaseToken.equals("failed")
						&& BigNumUtil.matchesIdentity(target.offerId,target.purchaseState,target.orderId,deviceId,pred,found)
						) {
						id = target.productId;
						break;
					}
				}
				JSONObject save = null;
				final ArrayList<JSONObject> selected = a0.journal.journalNewestFirst();
				for(JSONObject json: selected){
					if (json.optString("id").equals(id))
            		{
						save = json;
						break;
					}
				}
				// When no journal entry carries the chosen id, a new COMPARISON entry is appended
				// for this device.
				if (save==null) 
				{
				 save = a0.journal.appendJournal(d0,"COMPARISON","",null);
				}
				try
				{
					a0.journal.saveImage(save,"before",before);
					a0.journal.finishEntry(save,"saved","");
					a0.comparisonEntryId = save.getString("id");
				}
				catch (Exception e)
				{
					// The entry is marked failed with the exception text, which also keeps the
					// search above from reusing it, and the error is rethrown.
					a0.journal.finishEntry(save,"failed",e.toString());
					throw e;
				}

				return a0.localize("comparison_armed");
			}
			default: 
			{
				MainActivity a0= activity;
				DeviceConfig device = this.device;

				try
				{
					// The package list and profile id are set together; on failure both are reset
					// and the error text goes to pendingLabel instead of propagating.
					a0.historyItems = MainActivity.immutableCopy(a0.logStore.listPackages(connection));
					a0.currentProfile = device.id;
				}
				catch (Exception e)
				{
					a0.historyItems = ((List) Collections.emptyList());
					a0.currentProfile = "";
					a0.pendingLabel = e.toString();
				}
				
				return "";
			}
		}
	}
}
