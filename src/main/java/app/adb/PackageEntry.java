package app.adb;

import app.text.TextFormatter;

import java.util.Objects;

/**
 * Value holder; equality and hash use all four fields, and each string may be null.
 */
public final class PackageEntry extends TextFormatter {
  public String name;
  public String label;
  public String path;
  public int size;

  @Override
  public final boolean equals(Object o) {
    if (o instanceof PackageEntry) {
      PackageEntry other = (PackageEntry) o;
      return this.size == other.size
          && Objects.equals(this.name, other.name)
          && Objects.equals(this.label, other.label)
          && Objects.equals(this.path, other.path);
    }
    return false;
  }

  @Override
  public final int hashCode() {
    // size times 31 seeds the mix, name then label follow through mixHash, and path's hash is
    // added last.
    return Objects.hashCode(this.path)
        + TextFormatter.mixHash(
            TextFormatter.mixHash(this.size * 31, 31, this.name), 31, this.label);
  }

  @Override
  public final String toString() {
    String name = this.name;
    String label = this.label;
    String path = this.path;
    Integer size = this.size;
    Object[] objectMethodData = new Object[] {name, label, path, size};
    // Labels a to d map to name, label, path and size in that order.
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
