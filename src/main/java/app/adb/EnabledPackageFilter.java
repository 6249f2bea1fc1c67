/*
 * Accepts a package status only when its name is in packages and it is a system app; every mode
 * applies the same test.
 */
package app.adb;

import java.util.List;
import java.util.function.Predicate;

public final class EnabledPackageFilter implements Predicate<PackageStatus> {

	public final int mode;
	public List<String> packages;

	public EnabledPackageFilter(int m0)
	{
		mode = m0;
	}
	@Override
	public final boolean test (PackageStatus t) {
		int m0 = mode;
		switch (m0) {
			default:
			{
				return packages.contains(t.packageName) && t.systemApp;
			}
			case 0: 
			{
				return packages.contains(t.packageName) && t.systemApp;
			}
			
		}
    }
}
