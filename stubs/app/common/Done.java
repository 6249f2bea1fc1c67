package common;

/** Stands in for Kotlin's Unit: the one value a producer returns when it has nothing to give. */
public final class Done {
    public static final Done INSTANCE = new Done();
}
