/*
 * Value type that identifies an app entry by package name, label and an integer flags field.
 * Equality, hashing and the bracketed text form are all derived from these three fields.
 */
package app.adb;

import app.text.TextFormatter;

import java.util.Objects;

public final class AppKey extends TextFormatter {
    public String packageName;
    public String label;
    public int flags;

    @Override
    public final boolean equals(Object o) {
        if (o instanceof AppKey) {
            AppKey other = (AppKey) o;
            // All three fields must match. Objects.equals treats two null package names or two
            // null labels as equal, so keys with null fields still compare without throwing.
            if (flags == other.flags && Objects.equals(packageName, other.packageName) && Objects.equals(label, other.label)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // The flags value is pre-multiplied by 31 and mixed with the package name, and the label's
        // hash is added last. Objects.hashCode gives 0 for a null label.
        int h = TextFormatter.mixHash(flags * 31, 31, packageName);
        return Objects.hashCode(label) + h;
    }

    @Override
    public final String toString() {
        Object[] values = {packageName, label, flags};
        // Field names as listed in the record-style description string.
        String[] names = "a;b;c".length() == 0 ? new String[0] : "a;b;c".split(";");
        StringBuilder builder = new StringBuilder();
        TextFormatter.appendClassName(AppKey.class, builder, "[");
        // Each name is paired with the value at the same index. The separator is left out after
        // the last pair, so the text ends like a=pkg, b=Label, c=0 followed by the closing
        // bracket.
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
