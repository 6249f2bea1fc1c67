/*
 * A single Predicate whose test is chosen by mode. Before use, context must hold the value that
 * mode compares against, typed as that mode casts it. The modes cover profile groups, package
 * statuses, journal entries, filter states and device keys, so the argument type also depends on
 * mode.
 */
package app.adb;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import org.json.JSONObject;

public final class RuleFilter implements Predicate<Object> 
{
	public final int mode;
	public Object context;

	public RuleFilter(int m0)
	{
		mode = m0;
	}
	@Override
	public final boolean test(Object arg1)
	{
		int m0 = mode;
		switch(m0)
		{
			case 0: return (((AppProfile) arg1).group.equals(((AppProfile) context).group));
			case 1:
			{
				final ProductInfo freeview = (ProductInfo) context;
				final PackageStatus entry = (PackageStatus) arg1;

				if (entry.installed) 
				{

					// The lowercased name is only used for the substring checks; items is
					// searched with the exact package name.
					final String brand = freeview.title;
					final String name = entry.packageName.toLowerCase(Locale.ROOT);
					final boolean known =
						( brand.equals("101") && name.contains("uk.co.freeview") ) ||
						( brand.equals("121") && name.contains("org.droidtv.nettvapp") );

					// True only for a selected, known package that items lacks.
					if (known)
							return !freeview.items.contains(entry.packageName);
				}
				return false;
			}
			
			case 2: 
			{
				return ((PackageStatus) arg1).packageName.equals(((StringPair) context).key);

			}

			case 3: return ((((LinkedHashSet) context).contains(((StringTriple) arg1).name())));
			case 4: {
				// Mode 4 keeps journal entries whose "device" value is the context device's id.
				return ((JSONObject)arg1).optString("device").equals(((DeviceConfig) context).id);

			}

			case 5:
			{
				// Mode 5 looks the name up in the first list of the context array and accepts it
				// only if that state is enabled.
				final List pkgs = ((List[]) context) [0];
				final String name = ((String) arg1);
				final FilterState state = PackageActions.findState(name,pkgs);
				
				return state.enabled == true;
			}
			case 6: {
				// Compares the package name against the rule's package, not its vendor.
				return ((PackageStatus) arg1).packageName.equals(((RecommendationRule) context).packageName) && ((PackageStatus)arg1).installed;
			}
			case 7: return ((FilterState) arg1).label.equals(((ProcessRow) context).name());
			default:
			{
				final DeviceKey current = (DeviceKey) context;
				final DeviceKey next = (DeviceKey) arg1;

				// The default mode finds a different device key (other deviceId) with the same
				// identity, TLS setting and fingerprint as the current one.
				return !next.deviceId().equals(current.deviceId())
					&& next.identity().equals(current.identity())
					&& next.useTls() == current.useTls()
					&& next.fingerprint().equals(current.fingerprint());
			}

		}
	}
}
