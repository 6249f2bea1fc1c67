/*
 * Callback that runs one request over an AdbConnection and returns its text result.
 */
package app.adb;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

public interface FileOperation {
  String fetch(AdbConnection connection)
      throws IOException, InterruptedException, NoSuchAlgorithmException, JSONException;
}
