package app.adb;

/** Value with generated equality. */
public record NamedCount(int count, String title, String subtitle) {}
