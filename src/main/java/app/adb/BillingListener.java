/*
 * Implementations report numeric errors, process a ChangeResult that may throw IOException or
 * JSONException, and can be closed.
 */
package app.adb;

import java.io.IOException;

import org.json.JSONException;

public interface BillingListener {
    void onError(int category, int code, String message);

    String getName();

    void process(ChangeResult details) throws IOException, JSONException;

    void close();

}
