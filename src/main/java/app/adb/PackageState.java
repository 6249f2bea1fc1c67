package app.adb;

import app.text.TextFormatter;

import java.util.Objects;

/**
 * Value holder whose equality covers all six fields.
 */
public final class PackageState extends TextFormatter {
    public String label;
    public String address;
    public int version;
    public boolean enabled;
    public int priority;
    public String profile;

    @Override
    public boolean equals(Object other) {
        if (other instanceof PackageState) {
            PackageState state = (PackageState) other;
            return this.enabled == state.enabled
                    && this.version == state.version
                    && this.priority == state.priority
                    && Objects.equals(this.label, state.label)
                    && Objects.equals(this.address, state.address)
                    && Objects.equals(this.profile, state.profile);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same six fields as equals, so states that compare equal also hash equal.
        int hash = TextFormatter.mixHash(
                TextFormatter.mixHash(
                        ((Boolean.hashCode(this.enabled) * 31 + this.version) * 31 + this.priority) * 31,
                        31,
                        this.label),
                31,
                this.address);
        return Objects.hashCode(this.profile) + hash;
    }

    @Override
    public String toString() {
        // Values are paired with names by index. The name list must have the same order and count
        // (six) as this array.
        Object[] values = new Object[] {
                this.label, this.address, this.version, this.enabled, this.priority, this.profile
        };
        String[] names;
        if ("a;b;c;d;e;f".length() == 0) {
            names = new String[0];
        } else {
            names = "a;b;c;d;e;f".split(";");
        }
        StringBuilder builder = new StringBuilder();
        TextFormatter.appendClassName(PackageState.class, builder, "[");
        for (int i = 0; i < names.length; i++) {
            builder.append(names[i]);
            builder.append("=");
            builder.append(values[i]);
            if (i != names.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }
}
