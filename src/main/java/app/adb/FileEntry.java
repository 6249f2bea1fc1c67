package app.adb;

/**
 * One file on the TV as the sync protocol lists it: its path or name, whether it is a directory,
 * its size, its mode bits and its modification time.
 */
public final record FileEntry(
	String name,
	boolean isDirectory,
	long size,
	int mode,
	long modifiedTime)
{}
