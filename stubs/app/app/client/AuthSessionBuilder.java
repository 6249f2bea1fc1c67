/*
 * Stand-in for the bundled ADB client library's connection builder (app.client.AuthSessionBuilder),
 * which no registry serves. Own code from its caller, AdbClient.connect, which sets the
 * fields and calls build().
 */
package app.client;

import app.auth.AuthSession;
import app.transport.Transport;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public final class AuthSessionBuilder {
    /** The Android API level the session speaks for (see ShellPump.sdkLevel). */
    public int version;
    /** The connected socket the session talks over. */
    public Transport connection;
    public PrivateKey privateKey;
    public X509Certificate certificate;
    /** The name the TV shows beside the app's key. */
    public String deviceName;

    /** Starts the session: its reader thread, then the CNXN. Authorization is awaited separately. */
    public AuthSession build() throws IOException {
        return new AuthSession(connection, version, privateKey, certificate, deviceName);
    }
}
