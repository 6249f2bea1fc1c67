/*
 * Immutable description of a gamepad button: a name, an integer size and two scale factors.
 * Instances are compared field by field and printed with short labels.
 */
package app.adb;

import app.text.TextFormatter;

public final class GamepadButton extends TextFormatter {
  public final String name;
  public final int size;
  public final float scaleX;
  public final float scaleY;

  public GamepadButton(String name, int size, float scaleX, float scaleY) {
    this.name = name;
    this.size = size;
    this.scaleX = scaleX;
    this.scaleY = scaleY;
  }

  @Override
  public final boolean equals(Object o) {
    if (o instanceof GamepadButton) {
      GamepadButton other = (GamepadButton) o;
      // Primitive fields are compared first, so the string comparison runs only when they already
      // match.
      return size == other.size
          && scaleX == other.scaleX
          && scaleY == other.scaleY
          && name.equals(other.name);
    }
    return false;
  }

  @Override
  public final int hashCode() {
    // Example: size 1, both scales 0f and name "A" give 31, then 961, then 29791, and adding the
    // name hash 65 yields 29856.
    int partial = size * 31;
    int withScaleX = (Float.hashCode(scaleX) + partial) * 31;
    int withScaleY = (Float.hashCode(scaleY) + withScaleX) * 31;
    return name.hashCode() + withScaleY;
  }

  @Override
  public final String toString() {
    Integer size = this.size;
    Float scaleX = this.scaleX;
    Float scaleY = this.scaleY;
    Object[] objectMethodData = new Object[] {name, size, scaleX, scaleY};
    // Labels a to d pair by index with name, size, scaleX and scaleY.
    String[] names =
        ("a;b;c;d").length() == 0 ? new String[0] : ("a;b;c;d").split(";");
    StringBuilder descriptor = new StringBuilder();
    TextFormatter.appendClassName(GamepadButton.class, descriptor, "[");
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
