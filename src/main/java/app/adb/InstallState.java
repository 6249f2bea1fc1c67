/*
 * Holds an installed flag and an enabled code as a value type with field-based equality, a hash, a
 * text form and a range check.
 */
package app.adb;

import app.text.TextFormatter;

public final class InstallState extends TextFormatter {
    public boolean installed;
    public int enabled;

    /**
     * Equality and hash both use exactly installed and enabled, keeping them consistent.
     */
    @Override
    public boolean equals(Object value) {
        if (!(value instanceof InstallState)) {
            return false;
        }
        InstallState other = (InstallState) value;
        return installed == other.installed && enabled == other.enabled;
    }

    @Override
    public int hashCode() {
        // For installed true and enabled 2, the hash is 31 * 1231 + 2 = 38163.
        int result = Boolean.hashCode(installed);
        result = 31 * result + enabled;
        return result;
    }

    @Override
    public String toString() {
        Object[] values = {installed, enabled};
        // The labels are the fixed strings a and b, printed in field order after whatever
        // appendClassName writes, e.g. a=true, b=3 followed by a closing bracket.
        String[] names = "a;b".split(";");
        StringBuilder builder = new StringBuilder();
        TextFormatter.appendClassName(InstallState.class, builder, "[");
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

    public boolean isValid() {
        // enabled is only checked when installed; valid range is 0 to 4 inclusive.
        return !installed || enabled >= 0 && enabled <= 4;
    }
}
