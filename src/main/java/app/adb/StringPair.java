/*
 * Immutable key and value pair with value-based equality, hashing and a readable form through
 * TextFormatter's helpers.
 */
package app.adb;

import app.text.TextFormatter;

import java.util.Objects;

public final class StringPair extends TextFormatter {
    public final String key;
    public final String value;

    public StringPair(final String key, final String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public final boolean equals(final Object o) {
        if (o instanceof StringPair) {
            final StringPair stringPair = (StringPair) o;
            // key may be null through Objects.equals, but value must not be, since its own equals
            // and hashCode are called.
            if (Objects.equals(this.key, stringPair.key) && this.value.equals(stringPair.value)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // The value hash is added to TextFormatter.mixHash, seeded from Boolean.hashCode(false)
        // times 31 and mixed with the key.
        return this.value.hashCode() + TextFormatter.mixHash(Boolean.hashCode(false) * 31, 31, this.key);
    }

    @Override
    public final String toString() {
        // "a;b" splits into the labels a and b, paired by index with key and value:
        // StringPair("k", "v") becomes the class prefix followed by "[a=k, b=v]".
        final String str = "a;b";
        final Object[] array = {this.key, this.value};
        final String[] split;
        if (str.length() == 0) {
            split = new String[0];
        } else {
            split = str.split(";");
        }
        final StringBuilder sb = new StringBuilder();
        TextFormatter.appendClassName(StringPair.class, sb, "[");
        for (int i = 0; i < split.length; ++i) {
            sb.append(split[i]);
            sb.append("=");
            sb.append(array[i]);
            if (i != split.length - 1) {
                sb.append(", ");
            }
        }
        return sb.append("]").toString();
    }
}
