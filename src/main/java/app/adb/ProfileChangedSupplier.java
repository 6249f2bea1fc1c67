/*
 * Supplies a new exception with the message PROFILE_CHANGED on each call: an IOException for kinds
 * 0 and 1, and an IllegalArgumentException otherwise. The exception is returned, not thrown.
 */
package app.adb;

import java.io.IOException;
import java.util.function.Supplier;

public final class ProfileChangedSupplier implements Supplier {
  public final int kind;

  public ProfileChangedSupplier(int kind) {
    this.kind = kind;
  }

  @Override
  public final Object get() {
    return switch (kind) {
      case 0 ->
          new IOException("PROFILE_CHANGED");
      case 1 ->
          new IOException("PROFILE_CHANGED");
      default ->
          new IllegalArgumentException("PROFILE_CHANGED");
    };
  }
}
