/*
 * Runs one of three device operations chosen by mode; what serialized, state and values hold
 * depends on that mode. Mode 0 runs a shell command through a ShellSession, records it as a SHELL
 * journal entry and posts UI tasks. Mode 1 writes a rule-detail text and a presence flag into
 * caller-supplied arrays. Any other mode re-checks the device and rejects a pending package change
 * with PROFILE_CHANGED. The activity and profile fields must be set before fetch.
 */
package app.adb;

import dev.tvdebloater.adbprobe.MainActivity;

import app.ThrowHelper;
import app.crypto.ActivityHolder;

import java.io.IOException;
import java.io.Serializable;
import java.lang.invoke.VarHandle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.json.JSONException;
import org.json.JSONObject;

public final class RuleTask implements FileOperation 
{
	public final int mode;
	public MainActivity activity;
	public DeviceConfig profile;
	public Serializable serialized;
	public Object state;
	public Object values;

	public RuleTask(int m0)
	{
		mode = m0;
	}

	@Override
	public final String fetch(AdbConnection connection) throws IOException, JSONException
	{
		int m0 = mode;
		String out= null;
		switch(m0)
		{
			case 0:
			{
				MainActivity a0 = activity;
				DeviceConfig p0= profile;
				String t0 = (String) serialized;
				ShellOutput sh = (ShellOutput) state;
				long[] timings = (long[]) values;

				a0.requirePremium(10);
				// The entry is appended before the command runs, so every outcome, including an
				// exception, can be written back to it.
				JSONObject entry =
				a0.journal.appendJournal(p0,"SHELL",t0,null);
				try
				{
					DeferredAction acc = new DeferredAction(1);
					acc.activity = a0;
					acc.response = connection;
					acc.device = p0;
					// Each storeStoreFence keeps the preceding field writes from being reordered
					// after the object is handed to another component or thread.
					VarHandle.storeStoreFence();
					ShellSession terminal = new ShellSession();
					terminal.executor = connection;
					terminal.guard = acc;
					VarHandle.storeStoreFence();
					try
					{
						StartupActionTask act2 = new StartupActionTask(17);
						act2.activity = a0;
						VarHandle.storeStoreFence();
						terminal.onReady = act2;

						// activeTask and connection point at the live session only while the
						// command runs; the finally block clears both.
						a0.activeTask = terminal;
						a0.connection = terminal;

						sh.legacy = !connection.hasShellV2();

						StartupActionTask act3 = new StartupActionTask(12);
						act3.activity = a0;
						VarHandle.storeStoreFence();
						a0.runOnUiThread(act3);

						AppActionTask act = new AppActionTask(2);
						act.activity = a0;
						act.subject = sh;
						act.payload = timings;
						act.item = p0;
						VarHandle.storeStoreFence();
						// The returned code becomes the exit code: 0 marks the entry accepted, and
						// any other value marks it failed.
						int code = terminal.execute(t0,act);

						sh.exitCode = code;
						a0.fillShellResult(entry,sh);
						a0.journal.finishEntry(entry,code==0? "accepted":"failed","");
					}
					catch (Throwable th)
					{
						// The session is closed on every path; a failure while closing is attached
						// as suppressed, so the original error still propagates.
						try { terminal.close(); }
						catch (Throwable sup) { th.addSuppressed(sup); }
						throw th;
					}
					terminal.close();
					
				}
				catch (Exception e)
				{
					// Exceptions leave the entry with status "unknown" and the error text in the
					// shell result, and are then rethrown.
					sh.failure= e.toString();
					a0.fillShellResult(entry,sh);
					a0.journal.finishEntry(entry,"unknown","");
					throw e;
				}
				finally
				{
					a0.activeTask = null;
					a0.connection = null;

					// The refresh task is posted whether the command succeeded or threw.
					RefreshTask act4 = new RefreshTask(0);
					act4.activity = a0;
					act4.target = p0;
					act4.result = sh;
					VarHandle.storeStoreFence();
					a0.runOnUiThread(act4);
				}
				return "";
			}
			// show rule details
			case 1:
			{
				final MainActivity a0 = activity;
				final DeviceConfig device = profile;
				final RecommendationRule rule = (RecommendationRule) state;
				final String[] out2 = (String[]) values;
				final boolean[] present = (boolean[]) serialized;

				// The package list and device info are refreshed before the rule is evaluated, and
				// are kept on the activity along with this device's id.
				a0.allPackages = a0.logStore.listPackages(connection);

				DeviceInfo device2 = a0.profileDeviceInfo = DeviceInfo.collect(connection);
				a0.profileDeviceId = device.id ;
				final ActivityHolder rl = a0.adbSession;
				final String target = OfferEligibility.getVendorName(RecommendationLoader.toRecord(device2));

				// first known profile for this vendor, else the generic Android profile
				ProbeRecord profile = null;
				for (final Object item : (ArrayList) rl.profiles)
				{
					if (((ProbeRecord) item).vendor().equals(target))
					{
						profile = (ProbeRecord) item;
						break;
					}
				}
				if (profile == null)
				{
					profile = new ProbeRecord("Android", Collections.EMPTY_LIST, "", false);
				}

				// Matched only when the vendor profile label equals the rule's vendor and some
				// installed package's name equals rule.packageName.
				boolean matched = true;
				if (profile.vendor().equals(rule.vendor)) 
				{
					final Stream stream = a0.allPackages.stream();
					final RuleFilter filter = new RuleFilter(6);
					filter.context = rule;
					if (!stream.anyMatch(filter))
					{
						matched = false;
					}
				}
				else
				{
					matched = false;
				}
				// Results go back through one-element arrays: present[0] holds the match and
				// out2[0] the text.
				present[0] = matched;

				final StringBuilder pkg = new StringBuilder();

				pkg.append(a0.localize(rule.purposeKey)).append("\n\n");

				// conditions
				pkg.append(a0.localize("rule_conditions")).append("\n");

				pkg.append(a0.localize(rule.conditionsKey)).append("\n\n");

				// risk
				pkg.append(a0.localize("rule_risk")).append("\n");

				pkg.append(a0.localize(rule.riskKey)).append("\n\n");

				// action
				pkg.append(a0.localize("rule_action")).append("\n");
				pkg.append(a0.localize(rule.actionKey)).append("\n\n");

				// restore
				pkg.append(a0.localize("rule_restore")).append("\n");

				pkg.append(a0.localize(rule.recoveryKey)).append("\n\n");
				pkg.append(a0.localize("manual_no_auto")).append("\n\n");
				pkg.append(rule.packageName).append("\n");
					
				final String result;

				// Example: the vendor profile equals rule.vendor but no installed package is named
				// rule.packageName, so present[0] is false and the text ends with v7_not_found; a
				// vendor mismatch gives v6_profile_mismatch instead.
				if (present[0])
				{
					result = a0.localize("rule_present");
				}
				else if (profile.vendor().equals(rule.vendor))
				{
					result = a0.localize("v7_not_found");
				}
				else 
				{
					result = a0.localize("v6_profile_mismatch");
				}

				pkg.append(result);
					
				out2[0] = pkg.toString();
				return "";
			}
			// check that the device profile has not changed
			default:
			{
				MainActivity a0 = activity;
				DeviceConfig profile = this.profile;
				String name = (String) serialized;
				final String name2 = (String) state;
				List<StringTriple> pkgs = (List) values;

				final DeviceInfo device = DeviceInfo.collect(connection);

				// Only a user 0 profile gets past this point; any other user id is rejected before
				// the remaining checks.
				if (profile.userId != 0) {
					ThrowHelper.throwIoUnchecked("PROFILE_CHANGED");
					return out;
				}
				final PackageEntry rec = RecommendationLoader.toRecord(device);
				final String target = OfferEligibility.getVendorName(rec);
				// The option named by serialized must apply to the vendor the device currently
				// reports.
				final ProductInfo option =
					ProcessParser.findEntry( name);

				if (!ProcessParser.appliesTo(option, target)) {
						ThrowHelper.throwIoUnchecked("PROFILE_CHANGED");
						return out;
				}

				final ActivityHolder loader = (ActivityHolder) a0.adbSession;

				// The rules are snapshotted with List.copyOf, so the check works on an
				// unmodifiable copy.
				final List rules = List.copyOf(((RecommendationLoader) loader.recommendations).rules);
				
				// Last check: the change between the two names must be allowed for these packages,
				// rules and the device record.
				if (!PackageActions.isChangeAllowed(name, name2, pkgs, rules,rec)) {
						ThrowHelper.throwIoUnchecked("PROFILE_CHANGED");
						return out;
				}
				return "";
			}
		}
	}
}
