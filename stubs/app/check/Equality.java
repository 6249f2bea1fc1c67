package check;

/** Stands in for Kotlin's Intrinsics.areEqual: equals that lets either side be null. */
public final class Equality {
    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }
}
