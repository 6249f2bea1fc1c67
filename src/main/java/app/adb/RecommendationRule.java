package app.adb;

import app.text.TextFormatter;

import java.util.ArrayList;
import java.util.Objects;

/**
 * One manual recommendation rule: its id, vendor, package and the string keys of its texts.
 * Equality and hash use the first nine fields. Text fields may be null, but
 * sources must not be, or equals and hashCode throw.
 */
public final class RecommendationRule extends TextFormatter {
  public String id;
  public String vendor;
  public String packageName;
  public String purposeKey;
  public String conditionsKey;
  public String riskKey;
  public String actionKey;
  public String recoveryKey;
  public ArrayList sources;
  /**
   * Tier of the rule: "basic" rules are offered by default, "protected" ones never, any other
   * only when every rule is asked for (RecommendationLoader.matchRules). Not part of equality.
   */
  public String tier;
  /** Lowest and highest SDK level the rule applies to, 0 for no bound (OfferEligibility.matchesRule). */
  public int minSdk;
  public int maxSdk;

  @Override
  public final boolean equals(Object o) {
    if (o instanceof RecommendationRule) {
      RecommendationRule other = (RecommendationRule) o;
      return Objects.equals(id, other.id)
          && Objects.equals(vendor, other.vendor)
          && Objects.equals(packageName, other.packageName)
          && Objects.equals(purposeKey, other.purposeKey)
          && Objects.equals(conditionsKey, other.conditionsKey)
          && Objects.equals(riskKey, other.riskKey)
          && Objects.equals(actionKey, other.actionKey)
          && Objects.equals(recoveryKey, other.recoveryKey)
          && sources.equals(other.sources);
    }
    return false;
  }

  @Override
  public final int hashCode() {
    // Fields pass through nested mixHash calls with factor 31, seeded by id's hash times
    // 31; sources' hash is added outside the chain.
    return sources.hashCode()
        + TextFormatter.mixHash(
            TextFormatter.mixHash(
                TextFormatter.mixHash(
                    TextFormatter.mixHash(
                        TextFormatter.mixHash(
                            TextFormatter.mixHash(
                                TextFormatter.mixHash(
                                    Objects.hashCode(id) * 31, 31, vendor),
                                31,
                                packageName),
                            31,
                            purposeKey),
                        31,
                        conditionsKey),
                    31,
                    riskKey),
                31,
                actionKey),
            31,
            recoveryKey);
  }

  @Override
  public final String toString() {
    String id = this.id;
    String vendor = this.vendor;
    String packageName = this.packageName;
    String purposeKey = this.purposeKey;
    String conditionsKey = this.conditionsKey;
    String riskKey = this.riskKey;
    String actionKey = this.actionKey;
    String recoveryKey = this.recoveryKey;
    ArrayList sources = this.sources;
    // Array order must match the labels below; adding a field means extending both.
    Object[] objectMethodData =
        new Object[] {
          id, vendor, packageName, purposeKey, conditionsKey, riskKey, actionKey, recoveryKey, sources
        };
    // Single letters vendor the nine values in declaration order, from a for id to i for
    // sources.
    String[] names =
        ("a;b;c;d;e;f;g;h;i").length() == 0 ? new String[0] : ("a;b;c;d;e;f;g;h;i").split(";");
    StringBuilder descriptor = new StringBuilder();
    TextFormatter.appendClassName(RecommendationRule.class, descriptor, "[");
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
