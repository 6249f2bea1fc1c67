/*
 * Builds a String array of the requested length as an IntFunction array generator; every kind
 * value yields the same result.
 */
package app.adb;

import java.util.function.IntFunction;

public final class StringArrayFactory implements IntFunction<String[]> {
    public final int kind;

    public StringArrayFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final String[] apply(int i) {
        return switch (kind) {
            case 0 -> new String[i];
            case 1 -> new String[i];
            case 2 -> new String[i];
            case 3 -> new String[i];
            default -> new String[i];
        };
    }
}
