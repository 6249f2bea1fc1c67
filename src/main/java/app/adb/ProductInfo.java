/*
 * Value type holding a product id, title, description and item list, with equals, hashCode and
 * toString built over all four. id, title and description are dereferenced directly, so they must
 * be non-null for equals and hashCode; items may be null.
 */
package app.adb;

import app.text.TextFormatter;

import java.util.List;
import java.util.Objects;

public final class ProductInfo extends TextFormatter {
    public final String id;
    public final String title;
    public final String description;
    public final List items;

    public ProductInfo(String id, String title, String description, List items) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.items = items;
    }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof ProductInfo) {
            ProductInfo other = (ProductInfo) o;
            // Objects.equals lets two null item lists compare equal.
            if (id.equals(other.id) && title.equals(other.title) && description.equals(other.description)
                    && Objects.equals(items, other.items)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Folds as ((id*31 + title)*31 + description)*31 + items, with null items counting 0, over
        // the same four fields that equals compares.
        int hash = id.hashCode() * 31;
        int hash1 = (title.hashCode() + hash) * 31;
        int hash2 = (description.hashCode() + hash1) * 31;
        return Objects.hashCode(items) + hash2;
    }

    @Override
    public final String toString() {
        Object[] values = new Object[4];
        int i = 0;
        values[0] = id;
        values[1] = title;
        values[2] = description;
        values[3] = items;
        // Component labels as recorded for this class
        String[] names;
        // The label string is not empty, so the split branch runs and yields a, b, c and d, paired
        // with the values by index.
        if ("a;b;c;d".length() == 0) {
            names = new String[0];
        } else {
            names = "a;b;c;d".split(";");
        }
        StringBuilder builder = new StringBuilder();
        TextFormatter.appendClassName(ProductInfo.class, builder, "[");
        // Example: id "p1", title "T", description "D" and items [x] append "a=p1, b=T, c=D,
        // d=[x]" after whatever appendClassName writes, and then "]".
        for (; i < names.length; i++) {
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
