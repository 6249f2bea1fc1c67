package app.adb;

/**
 * Equality and hashing use all four components, so keys that differ only in useTls are distinct.
 */
public record DeviceKey(String deviceId, String identity, String fingerprint, boolean useTls) {}
