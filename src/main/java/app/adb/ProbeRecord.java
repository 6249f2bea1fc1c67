/*
 * Immutable record of a vendor string, a raw List of rules and two more components.
 */
package app.adb;

import java.util.List;

public final record ProbeRecord(String vendor, List rules, String c, boolean d) { }
