/*
 * Immutable value pairing before and after image strings with device, identity, flags and
 * timestamps.
 */
package app.adb;

public final record ComparisonRecord(
	String beforeImage,
	String afterImage,
	String device,
	String identity,
	boolean hasBefore,
	boolean hasAfter,
	Long createdAt,
	Long updatedAt)
{}
