package app.adb;

/** Composite key: uses generated equals/hashCode. */
public record ItemKey(int userId, int profile, String name, String path, int flags) {}
