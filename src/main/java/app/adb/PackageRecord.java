package app.adb;

import app.text.TextFormatter;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Value record over nine fields; equality and hash use all of them. Text fields may be null, but
 * permissions must not be, or equals and hashCode throw.
 */
public final class PackageRecord extends TextFormatter {
  public String packageName;
  public String label;
  public String version;
  public String installer;
  public String status;
  public String category;
  public String path;
  public String source;
  public ArrayList permissions;
  /**
   * Tier of the rule: "basic" rules are offered by default, "protected" ones never, any other
   * only when every rule is asked for (RecommendationLoader.matchRules). Not part of equality.
   */
  public String buildId;
  /** Lowest and highest SDK level the rule applies to, 0 for no bound (OfferEligibility.matchesRule). */
  public int minSize;
  public int maxSize;

  @Override
  public final boolean equals(Object o) {
    if (o instanceof PackageRecord) {
      PackageRecord other = (PackageRecord) o;
      return Objects.equals(packageName, other.packageName)
          && Objects.equals(label, other.label)
          && Objects.equals(version, other.version)
          && Objects.equals(installer, other.installer)
          && Objects.equals(status, other.status)
          && Objects.equals(category, other.category)
          && Objects.equals(path, other.path)
          && Objects.equals(source, other.source)
          && permissions.equals(other.permissions);
    }
    return false;
  }

  @Override
  public final int hashCode() {
    // Fields pass through nested mixHash calls with factor 31, seeded by packageName's hash times
    // 31; permissions' hash is added outside the chain.
    return permissions.hashCode()
        + TextFormatter.mixHash(
            TextFormatter.mixHash(
                TextFormatter.mixHash(
                    TextFormatter.mixHash(
                        TextFormatter.mixHash(
                            TextFormatter.mixHash(
                                TextFormatter.mixHash(
                                    Objects.hashCode(packageName) * 31, 31, label),
                                31,
                                version),
                            31,
                            installer),
                        31,
                        status),
                    31,
                    category),
                31,
                path),
            31,
            source);
  }

  @Override
  public final String toString() {
    String packageName = this.packageName;
    String label = this.label;
    String version = this.version;
    String installer = this.installer;
    String status = this.status;
    String category = this.category;
    String path = this.path;
    String source = this.source;
    ArrayList permissions = this.permissions;
    // Array order must match the labels below; adding a field means extending both.
    Object[] objectMethodData =
        new Object[] {
          packageName, label, version, installer, status, category, path, source, permissions
        };
    // Single letters label the nine values in declaration order, from a for packageName to i for
    // permissions.
    String[] names =
        ("a;b;c;d;e;f;g;h;i").length() == 0 ? new String[0] : ("a;b;c;d;e;f;g;h;i").split(";");
    StringBuilder descriptor = new StringBuilder();
    TextFormatter.appendClassName(PackageRecord.class, descriptor, "[");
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
