/*
 * Immutable value holding a label and three flags, with equality, hashing and a text form built
 * over all four fields.
 */
package app.adb;

import app.text.TextFormatter;

import java.util.Objects;

public final class FilterState extends TextFormatter {
    public final String label;
    public final boolean enabled;
    public final boolean hidden;
    public final boolean locked;

    public FilterState(String label, boolean enabled, boolean hidden, boolean locked) {
        this.label = label;
        this.enabled = enabled;
        this.hidden = hidden;
        this.locked = locked;
    }

    @Override
    public final boolean equals(Object other) {
        // The instanceof test also rejects null. Labels are compared with Objects.equals, so two
        // null labels count as equal.
        if (!(other instanceof FilterState)) return false;
        FilterState that = (FilterState) other;
        return this.enabled == that.enabled
            && this.hidden == that.hidden
            && this.locked == that.locked
            && Objects.equals(this.label, that.label);
    }

    @Override
    public final int hashCode() {
        // Combines the same four fields that equals compares, so equal states produce the same
        // hash.
        int h = Boolean.hashCode(this.enabled);
        h = 31 * h + Boolean.hashCode(this.hidden);
        h = 31 * h + Boolean.hashCode(this.locked);
        return 31 * h + Objects.hashCode(this.label);
    }

    @Override
    public final String toString() {
        Boolean b1 = this.enabled;
        Boolean b2 = this.hidden;
        Boolean b3 = this.locked;
        Object[] args = new Object[]{this.label, b1, b2, b3};
        // Field names appear in the text as a, b, c and d, in constructor order.
        String fmt = "a;b;c;d";
        String[] names = fmt.length() == 0 ? new String[0] : fmt.split(";");

        Class<?> cls = FilterState.class;
        StringBuilder sb = new StringBuilder();
        // After the class name and "[", the pairs follow as name=value separated by ", ", then
        // "]". For example, label "tv" with flags true, false, false gives a=tv, b=true, c=false,
        // d=false inside the brackets.
        TextFormatter.appendClassName(cls, sb, "[");
        for (int i = 0; i < names.length; i++) {
            sb.append(names[i]);
            sb.append("=");
            sb.append(args[i]);
            if (i != names.length - 1) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }
}
