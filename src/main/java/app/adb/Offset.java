package app.adb;

/**
 * Mutable holder for a vertical and a horizontal offset.
 */
public final class Offset {
	public float vertical;
	public float horizontal;
}
