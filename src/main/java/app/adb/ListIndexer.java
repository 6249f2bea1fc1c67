package app.adb;

import java.util.List;
import java.util.function.ToIntFunction;

/** Maps an item to its index in the package list stored under {@code key}. */
public final class ListIndexer implements ToIntFunction {
    public String key;

    public ListIndexer() {}

    @Override
    public final int applyAsInt(Object row) {
        // Returns -1 for a row not in the list. A key with no list throws NullPointerException.
        return ((List) PackageLists.brandAppPackages.get(key)).indexOf((String) row);
    }
}
