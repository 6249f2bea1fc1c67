/*
 * Handles the TLS handshake checks for TlsSocketConnection. checkServerTrusted hashes the first
 * certificate in the chain and stores its hex fingerprint on pinStore. Client checks do nothing,
 * and the list of accepted issuers is empty.
 */
package app.adb;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.net.ssl.X509TrustManager;

public final class PinningTrustManager implements X509TrustManager {
    public TlsSocketConnection pinStore;

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authenticationType) {
    }

    // Records the SHA-256 fingerprint of the server certificate for later comparison.
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authenticationType)
            throws CertificateException {
        // An empty chain has no leaf certificate to hash, so it fails the handshake.
        if (chain.length == 0) {
            throw new CertificateException("Empty server certificate");
        }
        try {
            // The DER encoding of chain[0], the server's own certificate, is hashed to 32 bytes.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded());
            StringBuilder fingerprint = new StringBuilder();
            for (byte fingerprintByte : digest) {
                // Masking with 255 makes each byte unsigned so %02x prints two lowercase digits;
                // byte -1 becomes 255, printed as "ff". 32 bytes give a 64-character string.
                fingerprint.append(
                        String.format(
                                Locale.ROOT,
                                "%02x",
                                fingerprintByte & 255));
            }
            this.pinStore.serverFingerprint = fingerprint.toString();
        } catch (GeneralSecurityException error) {
            // A missing algorithm or an encoding failure is rethrown as CertificateException, the
            // only checked exception this method may throw.
            throw new CertificateException(error);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
