package app.adb;

/**
 * Record of a named entry with start and end times and a count.
 */
public final record TimedEntry(
	String name,
	boolean flag,
	long startTime,
	int count,
	long endTime)
{}
