/*
 * Stand-in for Google datatransport's backend settings (app.transport.TransportConfig), which no
 * registry serves under this name. Own code from its caller, TaskHandler.postRequest.
 */
package app.transport;

import app.parse.RequestBody;

import java.io.Writer;

public class TransportConfig {
    /** Read timeout in ms. */
    public int readTimeout;
    public Encoder encoder;

    /** Writes a request body as JSON. */
    public interface Encoder {
        void write(RequestBody body, Writer out);
    }
}
