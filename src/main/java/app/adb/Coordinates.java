/*
 * Mutable pair of double values x and y with no behavior.
 */
package app.adb;

public final class Coordinates { public double x, y; }
