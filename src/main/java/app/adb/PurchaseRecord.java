/*
 * Holds one purchase's fields with value-based equality. Both equals and hashCode cover all seven
 * fields, so records with identical data act as the same key in maps and sets. toString prints the
 * fields under single-letter labels.
 */
package app.adb;

import java.util.Objects;
import app.text.TextFormatter;

public final class PurchaseRecord extends TextFormatter {
	public String productId;
	public String offerId;
	public int purchaseState;
	public String orderId;
	public boolean acknowledged;
	public boolean autoRenewing;
	public String purchaseToken;

	@Override
	public final boolean equals(final Object o) {
		boolean equal;
		if (o instanceof PurchaseRecord) {
			final PurchaseRecord other = (PurchaseRecord) o;
			// The booleans and the int are compared first, then the four strings through
			// Objects.equals, so a null field matches only null.
			equal = (this.acknowledged == other.acknowledged && this.autoRenewing == other.autoRenewing && this.purchaseState == other.purchaseState && Objects.equals(this.productId, other.productId) && Objects.equals(this.offerId, other.offerId) && Objects.equals(this.orderId, other.orderId) && Objects.equals(this.purchaseToken, other.purchaseToken));
		} else {
			equal = false;
		}
		return equal;
	}

	@Override
	public final int hashCode() {
		final boolean acknowledged = this.acknowledged;
		final boolean autoRenewing = this.autoRenewing;
		final int purchaseState = this.purchaseState;
		final String productId = this.productId;
		final String offerId = this.offerId;
		final String orderId = this.orderId;
		final String purchaseToken = this.purchaseToken;
		int hash = Boolean.hashCode(acknowledged);
		// The booleans and purchaseState are folded with multiplier 31, and the three middle
		// strings are mixed in through TextFormatter.mixHash. The token's hash is added last
		// through Objects.hashCode, which gives 0 for a null token.
		return Objects.hashCode(purchaseToken) + TextFormatter.mixHash(TextFormatter.mixHash(TextFormatter.mixHash((purchaseState + ((hash * 31 + Boolean.hashCode(autoRenewing)) * 31)) * 31, 31, productId), 31, offerId), 31, orderId);
	}

	@Override
	public final String toString() {
		final String productId = this.productId;
		final String offerId = this.offerId;
		final Integer purchaseState = this.purchaseState;
		final String orderId = this.orderId;
		final Boolean acknowledged = this.acknowledged;
		final Boolean autoRenewing = this.autoRenewing;
		final String purchaseToken = this.purchaseToken;
		String[] a;
		if ("a;b;c;d;e;f;g".length() == 0) {
			a = new String[0];
		} else {
			// The labels a to g pair by position with array c, so productId prints as a and
			// purchaseToken as g; reordering either array shifts every label.
			a = "a;b;c;d;e;f;g".split(";");
		}
		final Object clazz = PurchaseRecord.class;
		final StringBuilder sb = new StringBuilder();
		TextFormatter.appendClassName((Class) clazz, sb, "[");
		final Object[] c = { productId, offerId, purchaseState, orderId, acknowledged, autoRenewing, purchaseToken };
		for (int i = 0; i < a.length; ++i) {
			sb.append(a[i]);
			sb.append("=");
			sb.append(c[i]);
			// The separator is left out after the last pair, so the text ends with "g=" and the
			// token, then "]".
			if (i != a.length - 1) {
				sb.append(", ");
			}
		}
		sb.append("]");
		return sb.toString();
	}
}
