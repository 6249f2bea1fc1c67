package app.adb;

/**
 * Equality and hashing use all four components, so keys that differ only in diskFull are distinct.
 */
public record ScanKey(String deviceId, String uid, String age, boolean diskFull) {}
