/*
 * Mutable record of a package's name, label, fingerprint and sdk number. It has null-tolerant
 * field equality, a hash built from all four fields and a labelled text form.
 */
package app.adb;

import app.text.TextFormatter;

import java.util.Objects;

public final class PackageEntry extends TextFormatter {
  /**
   * Fields are public and mutable, so changing one after the entry sits in a hash-based collection
   * changes its hash and can lose it there.
   */
  public String name;
  public String label;
  public String fingerprint;
  public int sdk;

  @Override
  public final boolean equals(Object o) {
    if (o instanceof PackageEntry) {
      PackageEntry other = (PackageEntry) o;
      // Objects.equals treats two null fields as equal, so entries with missing strings can still
      // match.
      return this.sdk == other.sdk
          && Objects.equals(this.name, other.name)
          && Objects.equals(this.label, other.label)
          && Objects.equals(this.fingerprint, other.fingerprint);
    }
    return false;
  }

  @Override
  public final int hashCode() {
    // sdk times 31 seeds the mix, name then label follow through mixHash, and fingerprint's hash is
    // added last.
    return Objects.hashCode(this.fingerprint)
        + TextFormatter.mixHash(
            TextFormatter.mixHash(this.sdk * 31, 31, this.name), 31, this.label);
  }

  @Override
  public final String toString() {
    String name = this.name;
    String label = this.label;
    String fingerprint = this.fingerprint;
    Integer sdk = this.sdk;
    // Null strings are appended as the text null.
    Object[] objectMethodData = new Object[] {name, label, fingerprint, sdk};
    // Labels a to d map to name, label, fingerprint and sdk in that order.
    String[] names =
        ("a;b;c;d").length() == 0 ? new String[0] : ("a;b;c;d").split(";");
    StringBuilder descriptor = new StringBuilder();
    TextFormatter.appendClassName(PackageEntry.class, descriptor, "[");
    for (int i = 0; i < names.length; i++) {
      descriptor.append(names[i]);
      descriptor.append("=");
      descriptor.append(objectMethodData[i]);
      if (i != names.length - 1) {
        descriptor.append(", ");
      }
    }
    return descriptor.append("]").toString();
  }
}
