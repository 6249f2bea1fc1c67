/*
 * IOException carrying a message, a cause and a mutable detail string.
 */
package app.adb;

import java.io.IOException;

public final class ProtocolException extends IOException {
  public String detail;

  public ProtocolException(String message, Throwable cause) {
    super(message, cause);
  }
}
