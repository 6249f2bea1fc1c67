/*
 * Turns list items into display text. The constructor's kind chooses how the value is cast:
 * profile, device, package status, package name, command, recommendation rule or string triple.
 * Every branch reads through activity, so it must be set before apply is called. A value of the
 * wrong type fails with ClassCastException.
 */
package app.adb;

import app.text.TextFormatter;
import dev.tvdebloater.adbprobe.MainActivity;

import java.util.Locale;
import java.util.function.Function;

public final class LabelMapper implements Function {
    /**
     * Fixed at construction. Values 0 through 6 each pick a branch; any other value formats a
     * package name the same way as 3.
     */
    public final int kind;
    public MainActivity activity;

    public LabelMapper(final int kind) {
        this.kind = kind;
    }

    @Override
    public Object apply(final Object value) {
        switch (this.kind) {
            case 0: {
                final AppProfile profile = (AppProfile) value;
                return this.activity.profileTitle(profile);
            }
            case 1: {
                final DeviceConfig device = (DeviceConfig) value;
                return device.name + "\n" +
                        device.host + ":" + device.port + " \u00b7 " +
                        this.activity.displayName(this.activity.getSharedPreferences(
                                        "ui",
                                        0)
                                .getString(
                                        "v7_profile_" + device.id,
                                        "Universal"));
            }
            case 2: {
                final PackageStatus removal = (PackageStatus) value;
                return this.activity.appLabels.labelFor(removal.packageName);
            }
            case 3: {
                final String packageName = (String) value;
                return this.activity.appLabels.labelFor(packageName) + "\n" + packageName;
            }
            case 4: {
                final Command command = (Command) value;
                // Commands are looked up by their lower-cased enum name. Locale.ROOT keeps the key
                // the same under locales with special casing rules, such as Turkish dotless i.
                return this.activity.localize(
                        command.name().toLowerCase(Locale.ROOT));
            }
            case 5: {
                final RecommendationRule filter = (RecommendationRule) value;
                return this.activity.localize(filter.purposeKey);
            }
            case 6: {
                StringTriple profile = (StringTriple) value;
                MainActivity activity = this.activity;
                // The result is the triple's name, a middle dot, then the text appendLocalized
                // adds for the lower-cased group key.
                StringBuilder builder = new StringBuilder().append(profile.name()).append(" \u00b7 ");
                return TextFormatter.appendLocalized(
                        activity,
                        profile.group().toLowerCase(Locale.ROOT),
                        new Object[0],
                        builder);
            }
            // Gives the same output as kind 3: the label on one line and the raw package name on
            // the next.
            default: {
                final String packageName = (String) value;
                return this.activity.appLabels.labelFor(packageName) + "\n" + packageName;
            }
        }
    }
}
