package app.adb;

import app.text.TextFormatter;

public final class ModeState extends TextFormatter {
    public boolean enabled;
    public int level;

    /**
     * Equality and hash both use exactly enabled and level, keeping them consistent.
     */
    @Override
    public boolean equals(Object value) {
        if (!(value instanceof ModeState)) {
            return false;
        }
        ModeState other = (ModeState) value;
        return enabled == other.enabled && level == other.level;
    }

    @Override
    public int hashCode() {
        int result = Boolean.hashCode(enabled);
        result = 31 * result + level;
        return result;
    }

    @Override
    public String toString() {
        // Printed under the names a and b in that order, for example "a=true, b=2".
        Object[] values = {enabled, level};
        String[] names = "a;b".split(";");
        StringBuilder builder = new StringBuilder();
        TextFormatter.appendClassName(ModeState.class, builder, "[");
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
        // level is only checked when enabled; valid range is 0 to 4 inclusive.
        return !enabled || level >= 0 && level <= 4;
    }
}
