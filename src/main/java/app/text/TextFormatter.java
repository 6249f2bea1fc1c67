package app.text;

import app.adb.SigningCredentials;
import dev.tvdebloater.adbprobe.MainActivity;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Arrays;
import java.util.Date;
import java.util.Objects;

/**
 * Base of the desugared records (the R8 record tag: it only marks them), and the static helpers
 * their equals/hashCode/toString and the screens share: hash steps, the "Name[" head of a record's
 * text, localized text appended to a builder, 32-bit word arithmetic, and the ADB identity's key
 * bytes.
 */
public abstract class TextFormatter {

    /** One step of a record hash: adds o's hash (0 for null) to acc, then multiplies by m. */
    public static int mixHash(int acc, int m, Object o) {
        return (acc + Objects.hashCode(o)) * m;
    }

    /** Starts a record's text with its simple class name, then head (the records pass "["). */
    public static void appendClassName(Class type, StringBuilder sb, String head) {
        sb.append(type.getSimpleName());
        sb.append(head);
    }

    /**
     * Appends the localized text of key, then separator, so whatever the caller appends next
     * starts after it.
     */
    public static void appendLocalized(MainActivity activity, String key, Object[] args, StringBuilder sb,
            String separator) {
        sb.append(activity.localize(key, args));
        sb.append(separator);
    }

    /** Appends the localized text of key last and returns the builder's whole text. */
    public static String appendLocalized(MainActivity activity, String key, Object[] args, StringBuilder sb) {
        sb.append(activity.localize(key, args));
        return sb.toString();
    }

    /**
     * x * y + carry + z for 32-bit words held in longs (all below 2^32), so the sum fits in 64
     * bits unsigned: the low word is the digit, and the result >>> 32 is the carry into the next.
     */
    public static long multiplyAccumulate(long x, long y, long carry, long z) {
        return x * y + carry + z;
    }

    public static String concatIntPair(String first, int firstValue, String second, int secondValue) {
        return first + firstValue + second + secondValue;
    }

    /**
     * Makes a new ADB identity: an RSA key of 2048 bits with exponent 65537 (the size ADB's AUTH
     * public key format and token signatures take), and a self-signed certificate for the TLS
     * connection. The bytes are the PKCS#8 key's length (4 bytes, big-endian), the PKCS#8 key and
     * the DER certificate, as decodeCredentials reads them.
     */
    public static byte[] generateKeyBytes() throws IOException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException, InvalidKeyException, CertificateException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4));
        KeyPair pair = generator.generateKeyPair();
        // Issuer and subject are the same name: the certificate only carries the public key, and
        // the TV trusts the key it was shown at AUTH, not a chain.
        X500Name name = new X500Name("CN=TV Debloater");
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
        long now = System.currentTimeMillis();
        V3TBSCertificateGenerator body = new V3TBSCertificateGenerator();
        // Serial 1: the app issues only this one certificate under its name.
        body.setSerialNumber(new ASN1Integer(BigInteger.ONE));
        body.setSignature(algorithm);
        body.setIssuer(name);
        body.setSubject(name);
        // The identity is kept for as long as the app is installed, so it is valid for 30 years.
        body.setStartDate(new Time(new Date(now)));
        body.setEndDate(new Time(new Date(now + 30L * 365 * 24 * 60 * 60 * 1000)));
        body.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded()));
        TBSCertificate tbs = body.generateTBSCertificate();
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(pair.getPrivate());
        byte[] certificate;
        try {
            signer.update(tbs.getEncoded(ASN1Encoding.DER));
            certificate = new DERSequence(new ASN1Encodable[]{tbs, algorithm, new DERBitString(signer.sign())})
                    .getEncoded(ASN1Encoding.DER);
        } catch (SignatureException e) {
            throw new CertificateException(e);
        }
        byte[] key = pair.getPrivate().getEncoded();
        byte[] bytes = ByteBuffer.allocate(4 + key.length + certificate.length)
                .putInt(key.length).put(key).put(certificate).array();
        // The caller zeroes the returned bytes; this copy of the private key is zeroed here.
        Arrays.fill(key, (byte) 0);
        return bytes;
    }

    /** Reads the bytes generateKeyBytes wrote back into the RSA key and its certificate. */
    public static SigningCredentials decodeCredentials(byte[] bytes)
            throws NoSuchAlgorithmException, InvalidKeySpecException, CertificateException {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        int keyLength = buffer.getInt();
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Arrays.copyOfRange(bytes, 4, 4 + keyLength));
        SigningCredentials credentials = new SigningCredentials();
        credentials.privateKey = KeyFactory.getInstance("RSA").generatePrivate(keySpec);
        credentials.certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(bytes, 4 + keyLength, bytes.length - 4 - keyLength));
        return credentials;
    }
}
