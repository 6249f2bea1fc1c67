/*
 * TV stand-in (part of the simulated Android TV in stubs/tv, not a device build): the TV's TLS
 * identity for the STLS upgrade. A self-signed RSA certificate, made once with BouncyCastle and
 * kept in the state dir (tls.p12), so that the app's pinned fingerprint stays valid across runs;
 * --new-cert makes a new one, as a reset TV would. The handshake is TLS 1.3 only and asks for the
 * client's certificate; its key is checked against the trusted adb keys after the handshake.
 */
package tv;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V3CertificateGenerator;

public final class TlsIdentity {
    private static final char[] PASSWORD = "adb".toCharArray();

    public final SSLContext context;
    /** The same key and certificate, for the pairing service's own TLS (PairingService). */
    public final PrivateKey key;
    public final X509Certificate certificate;
    /** SHA-256 of the certificate, lowercase hex: what the app pins. */
    public final String fingerprint;

    @SuppressWarnings("deprecation")
    public TlsIdentity(File file, boolean renew, String name) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        if (file.exists() && !renew) {
            try (InputStream in = new FileInputStream(file)) {
                store.load(in, PASSWORD);
            }
        } else {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair pair = generator.generateKeyPair();
            X509V3CertificateGenerator certificate = new X509V3CertificateGenerator();
            X500Principal subject = new X500Principal("CN=" + name.replaceAll("[,=+<>#;\"\\\\]", " "));
            certificate.setSerialNumber(new BigInteger(64, new SecureRandom()));
            certificate.setIssuerDN(subject);
            certificate.setSubjectDN(subject);
            long now = System.currentTimeMillis();
            certificate.setNotBefore(new Date(now - 86_400_000L));
            certificate.setNotAfter(new Date(now + 20L * 365 * 86_400_000L));
            certificate.setPublicKey(pair.getPublic());
            certificate.setSignatureAlgorithm("SHA256withRSA");
            X509Certificate cert = certificate.generate(pair.getPrivate());
            store.load(null, null);
            store.setKeyEntry("adbd", pair.getPrivate(), PASSWORD, new Certificate[] {cert});
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                store.store(out, PASSWORD);
            }
        }
        String alias = store.aliases().nextElement();
        key = (PrivateKey) store.getKey(alias, PASSWORD);
        certificate = (X509Certificate) store.getCertificate(alias);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        // Every client certificate passes the TLS layer; AdbSession then checks its key against the
        // trusted adb keys, as adbd does with the keys from pairing and from "Allow".
        TrustManager anyClient = new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String authType) { }
            @Override public void checkServerTrusted(X509Certificate[] chain, String authType) { }
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        context = SSLContext.getInstance("TLSv1.3");
        context.init(keys.getKeyManagers(), new TrustManager[] {anyClient}, new SecureRandom());
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(store.getCertificate(store.aliases().nextElement()).getEncoded());
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) hex.append(String.format("%02x", b & 0xff));
        fingerprint = hex.toString();
    }

    /** Runs the server side of the handshake over the plain socket and returns the TLS socket. */
    public SSLSocket upgrade(Socket plain) throws Exception {
        SSLSocket tls = (SSLSocket) context.getSocketFactory()
                .createSocket(plain, plain.getInetAddress().getHostAddress(), plain.getPort(), true);
        tls.setUseClientMode(false);
        tls.setEnabledProtocols(new String[] {"TLSv1.3"});
        tls.setNeedClientAuth(true);
        tls.startHandshake();
        return tls;
    }
}
