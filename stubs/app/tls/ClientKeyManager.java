/*
 * Stand-in for the client key manager of the TLS code the app bundled, as ProcessParser.getSslContext
 * builds it for mutual TLS: it presents the app's ADB identity (key and certificate) as the client
 * certificate. No registry serves it under this name; it hands on to the JDK's
 * X509ExtendedKeyManager. Nothing in the tree calls getSslContext: the ADB TLS upgrade
 * (TlsSocketConnection) builds its own context and pairing runs on app.auth.PairingSession.
 */
package tls;

import app.adb.SigningCredentials;
import app.adb2.BigNumUtil;
import app.crypto.KeyFileStore;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509ExtendedKeyManager;

public final class ClientKeyManager extends X509ExtendedKeyManager {
    /** The one alias: the app has a single ADB identity. */
    static final String ALIAS = "adb";

    /** The wrapped identity file and its AndroidKeyStore key, opened on first use. */
    final KeyFileStore wrapper;
    private SigningCredentials credentials;

    public ClientKeyManager(KeyFileStore wrapper) {
        this.wrapper = wrapper;
    }

    /** The identity, or null when it can't be opened (then no client certificate is sent). */
    synchronized SigningCredentials credentials() {
        if (credentials == null) {
            try {
                credentials = BigNumUtil.loadOrCreateAdbKey(wrapper);
            } catch (Exception e) {
                return null;
            }
        }
        return credentials;
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return "RSA".equals(keyType) && credentials() != null ? new String[] {ALIAS} : null;
    }

    @Override
    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
        for (String keyType : keyTypes) {
            if (getClientAliases(keyType, issuers) != null) return ALIAS;
        }
        return null;
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return null;
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return null;
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        SigningCredentials c = ALIAS.equals(alias) ? credentials() : null;
        return c == null ? null : new X509Certificate[] {c.certificate};
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        SigningCredentials c = ALIAS.equals(alias) ? credentials() : null;
        return c == null ? null : c.privateKey;
    }
}
