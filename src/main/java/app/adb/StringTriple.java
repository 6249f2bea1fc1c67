/*
 * Immutable holder of three strings: a name, a group and a summary.
 */
package app.adb;

public record StringTriple(String name, String group, String summary) {}
