/*
 * Mutable value holder for a touch count and two scale factors, with field-wise equality, a
 * matching hash and a labelled text form.
 */
package app.adb;

import app.text.TextFormatter;

public final class ControllerTouch extends TextFormatter {
  public int count;
  public float scaleX;
  public float scaleY;

  @Override
  public final boolean equals(Object o) {
    if (o instanceof ControllerTouch) {
      ControllerTouch other = (ControllerTouch) o;
      return count == other.count && scaleX == other.scaleX && scaleY == other.scaleY;
    }
    return false;
  }

  @Override
  public final int hashCode() {
    // Example: count 2 with both scales 0f gives (0 + 62) * 31 = 1922, and adding 0 for scaleY
    // leaves 1922.
    int partial = (Float.hashCode(scaleX) + count * 31) * 31;
    return Float.hashCode(scaleY) + partial;
  }

  @Override
  public final String toString() {
    Integer count = this.count;
    Float scaleX = this.scaleX;
    Float scaleY = this.scaleY;
    Object[] objectMethodData = new Object[] {count, scaleX, scaleY};
    // Labels a, b and c pair by index with count, scaleX and scaleY.
    String[] names =
        ("a;b;c").length() == 0 ? new String[0] : ("a;b;c").split(";");
    StringBuilder descriptor = new StringBuilder();
    TextFormatter.appendClassName(ControllerTouch.class, descriptor, "[");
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
