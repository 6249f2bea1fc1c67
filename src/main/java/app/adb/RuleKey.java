/*
 * Immutable rule entry: kind, label, target, JSON payload and enabled flag.
 */
package app.adb;

import org.json.JSONObject;

public final record RuleKey(
	String kind,
	String label,
	String target,
	JSONObject payload,
	boolean enabled)
{}
