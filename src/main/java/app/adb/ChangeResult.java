/*
 * Holds one package change's outcome in final fields; equals, hashCode and toString each read all
 * six fields in declaration order, with hashCode and toString calling TextFormatter helpers.
 */
package app.adb;

import java.util.Objects;
import app.text.TextFormatter;

/**
 * One package change and its outcome: package, action, the states before and after, result and
 * detail. Equality and hashing cover all six fields.
 */
public final class ChangeResult extends TextFormatter {
	public final String packageName;
	public final String action;
	public final FilterState before;
	public final FilterState after;
	public final String result;
	public final String detail;

	public ChangeResult(final String packageName, final String action, final FilterState before, final FilterState after, final String result, final String detail) {
		this.packageName = packageName;
		this.action = action;
		this.before = before;
		this.after = after;
		this.result = result;
		this.detail = detail;
	}

	@Override
	public final boolean equals(final Object o) {
		boolean equal;
		// instanceof is false for null, so equals(null) returns false without a separate check.
		if (o instanceof ChangeResult) {
			final ChangeResult other = (ChangeResult) o;
			// Objects.equals lets any field be null, so two results that both have a null detail
			// match on that field.
			equal = Objects.equals(this.packageName, other.packageName) && Objects.equals(this.action, other.action) && Objects.equals(this.before, other.before) && Objects.equals(this.after, other.after) && Objects.equals(this.result, other.result) && Objects.equals(this.detail, other.detail);
		} else {
			equal = false;
		}
		return equal;
	}

	@Override
	public final int hashCode() {
		// Objects.hashCode counts a null field as 0, and the fields are folded in with factor 31
		// in declaration order, so results that are equal by equals get equal hashes.
		return Objects.hashCode(this.detail) + TextFormatter.mixHash(31 * (Objects.hashCode(this.after) + (31 * (Objects.hashCode(this.before) + TextFormatter.mixHash(Objects.hashCode(this.packageName) * 31, 31, this.action)))), 31, this.result);
	}

	@Override
	public final String toString() {
		final Object[] c = new Object[] { this.packageName, this.action, this.before, this.after, this.result, this.detail };
		String[] a;
		if ("a;b;c;d;e;f".length() == 0) {
			a = new String[0];
		} else {
			a = "a;b;c;d;e;f".split(";");
		}
		final Object clazz = ChangeResult.class;
		final StringBuilder sb = new StringBuilder();
		TextFormatter.appendClassName((Class) clazz, sb, "[");
		// The labels a to f pair by index with the values in c, so packageName prints as a and
		// detail as f, separated by ", ".
		for (int i = 0; i < a.length; ++i) {
			sb.append(a[i]);
			sb.append("=");
			sb.append(c[i]);
			if (i != a.length - 1) {
				sb.append(", ");
			}
		}
		sb.append("]");
		return sb.toString();
	}
}
