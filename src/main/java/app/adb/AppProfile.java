package app.adb;

import java.util.List;
import java.util.Locale;

/**
 * One vendor cleanup profile (ProcessParser.buildVendorRules, DescriptionCache.vendorProfiles,
 * SafetyRules.buildPlan, BigNumUtil.createConfig): its id, brand and device, the packages it
 * covers and those it acts on, the command, an optional package pattern and an optional warning.
 */
public final class AppProfile {
    /** Profile id, e.g. "101" or "cytv_sony"; changes made by the profile carry it as their group. */
    public final String id;
    /** Brand the profile belongs to ("Android" for every brand). */
    public final String group;
    /** Device family the profile targets; equal to group in every profile built. */
    public final String platform;
    public final List packages;
    public final List allPackages;
    public final Command command;
    /**
     * Optional package-name fragment: an installed package whose lower-cased name contains it also
     * belongs to the profile, e.g. "uk.co.freeview" for TCL's profile 101. Empty for none.
     */
    public final String packagePattern;
    /** Localization key of the warning shown with the profile, or empty. */
    public final String warning;

    public AppProfile(String id, String group, String platform, List packages, List allPackages, Command command, String packagePattern, String warning) {
        this.id = id;
        this.group = group;
        this.platform = platform;
        this.packages = packages;
        this.allPackages = allPackages;
        this.command = command;
        this.packagePattern = packagePattern;
        this.warning = warning;
    }

    /** Whether packageName contains the profile's packagePattern; listed packages are not checked. */
    public boolean matchesPackage(String packageName) {
        return !packagePattern.isEmpty() && packageName.toLowerCase(Locale.ROOT).contains(packagePattern);
    }
}
