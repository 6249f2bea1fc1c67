/*
 * Stand-in for the trust manager of the TLS code the app bundled, as ProcessParser.getSslContext
 * builds it: it accepts every peer certificate, since no CA vouches for a TV (the ADB identity
 * check and certificate pinning happen elsewhere). No registry serves it under this name; it hands
 * on to the JDK's X509TrustManager.
 */
package tls;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public final class AcceptingTrustManager implements X509TrustManager {
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
