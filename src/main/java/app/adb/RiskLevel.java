/*
 * Three risk categories; ordinal order runs CRITICAL, OPTIONAL, then UNKNOWN.
 */
package app.adb;

public enum RiskLevel {
    CRITICAL,
    OPTIONAL,
    UNKNOWN;

    private RiskLevel() {
    }
}
