package app.adb;

import java.util.Objects;
import app.text.TextFormatter;

/**
 * Immutable price value; equality and hashing cover all six fields.
 */
public final class PriceDetails extends TextFormatter {
	public final String title;
	public final String description;
	public final FilterState originalPrice;
	public final FilterState discountPrice;
	public final String currencyCode;
	public final String priceText;

	public PriceDetails(final String title, final String description, final FilterState originalPrice, final FilterState discountPrice, final String currencyCode, final String priceText) {
		this.title = title;
		this.description = description;
		this.originalPrice = originalPrice;
		this.discountPrice = discountPrice;
		this.currencyCode = currencyCode;
		this.priceText = priceText;
	}

	@Override
	public final boolean equals(final Object o) {
		boolean equal;
		if (o instanceof PriceDetails) {
			final PriceDetails other = (PriceDetails) o;
			equal = Objects.equals(this.title, other.title) && Objects.equals(this.description, other.description) && Objects.equals(this.originalPrice, other.originalPrice) && Objects.equals(this.discountPrice, other.discountPrice) && Objects.equals(this.currencyCode, other.currencyCode) && Objects.equals(this.priceText, other.priceText);
		} else {
			equal = false;
		}
		return equal;
	}

	@Override
	public final int hashCode() {
		// Hashes the same fields that equals compares, so equal instances hash alike. Change both
		// together.
		return Objects.hashCode(this.priceText) + TextFormatter.mixHash(31 * (Objects.hashCode(this.discountPrice) + (31 * (Objects.hashCode(this.originalPrice) + TextFormatter.mixHash(Objects.hashCode(this.title) * 31, 31, this.description)))), 31, this.currencyCode);
	}

	@Override
	public final String toString() {
		// Values must stay in the same order as the key names below.
		final Object[] c = new Object[] { this.title, this.description, this.originalPrice, this.discountPrice, this.currencyCode, this.priceText };
		String[] a;
		if ("a;b;c;d;e;f".length() == 0) {
			a = new String[0];
		} else {
			// Six short key names pair with the six values by position. Adding a field needs a
			// name here and a value above.
			a = "a;b;c;d;e;f".split(";");
		}
		final Object clazz = PriceDetails.class;
		final StringBuilder sb = new StringBuilder();
		TextFormatter.appendClassName((Class) clazz, sb, "[");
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
