/*
 * Consumer that casts each value to String and then discards it.
 */
package app.adb;

import java.util.function.Consumer;

public final class StringSink implements Consumer {

  @Override
  public final void accept(Object object) {
    String value = (String) object;
  }
}
