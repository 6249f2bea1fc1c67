/*
 * Stand-in for BouncyCastle's ASN.1 SEQUENCE, as the merged AppHelpers reads it. No registry serves it
 * under this name; BouncyCastle parses.
 */
package app.asn1;

import org.bouncycastle.asn1.ASN1Sequence;

public class Asn1Sequence extends Asn1Object {
    /** The SEQUENCE encoded in data; an encoding of anything else throws IllegalArgumentException. */
    public static Asn1Sequence parseSequence(byte[] data) {
        ASN1Sequence.getInstance(data);
        Asn1Sequence sequence = new Asn1Sequence();
        sequence.data = data;
        return sequence;
    }

    public static Asn1Sequence castSequence(Asn1Object value) {
        return (Asn1Sequence) value;
    }
}
