/*
 * Stand-in for the bundled ADB client library's transport interface (app.transport.Transport),
 * which no registry serves. Own code from its one implementer, app.adb.TlsSocketConnection, and the
 * reader loop in app.DispatchTask: the byte streams of one connection, which startTls() replaces
 * with TLS streams when the peer sends STLS.
 */
package app.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Transport {
    InputStream getInputStream();

    OutputStream getOutputStream();

    void startTls() throws IOException;

    void close() throws IOException;
}
