package app.adb;

/**
 * The touchpad wheel's state: the last Y of the scrolling finger and the scroll not yet sent.
 */
public final class Offset {
	public float pendingScroll;
	public float lastY;
}
