/*
 * Stand-in for BouncyCastle's ASN.1 OCTET STRING, as the merged AppHelpers reads it. No registry
 * serves it under this name; BouncyCastle parses.
 */
package app.asn1;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1TaggedObject;

public class Asn1OctetString extends Asn1Object {
    /** Reads an OCTET STRING out of a tagged value. */
    public static final Parser PARSER = new Parser();

    /** The OCTET STRING encoded in data; an encoding of anything else throws IllegalArgumentException. */
    public static Asn1OctetString parseOctets(byte[] data) {
        ASN1OctetString.getInstance(data);
        Asn1OctetString octets = new Asn1OctetString();
        octets.data = data;
        return octets;
    }

    public static Asn1OctetString castOctets(Asn1Object value) {
        return (Asn1OctetString) value;
    }

    public static final class Parser {
        /** explicit: the tag wraps a whole OCTET STRING; otherwise the tag replaces its own. */
        public Asn1Object parseTagged(Asn1TaggedObject tagged, boolean explicit) {
            try {
                Asn1OctetString octets = new Asn1OctetString();
                octets.data = ASN1OctetString.getInstance(ASN1TaggedObject.getInstance(tagged.data), explicit).getEncoded();
                return octets;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
