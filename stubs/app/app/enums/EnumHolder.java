/*
 * Stand-in for Kotlin's EnumEntries list over an enum's values, which the merged
 * AppHelpers.wrapEnums builds. No registry serves it under this name.
 */
package app.enums;

public final class EnumHolder {
    /** The enum constants, in declaration order. */
    public Enum[] values;
}
