/*
 * Stand-in for BouncyCastle's ASN.1 tagged value, as the merged AppHelpers reads it. No registry
 * serves it under this name; BouncyCastle parses.
 */
package app.asn1;

import org.bouncycastle.asn1.ASN1TaggedObject;

public class Asn1TaggedObject {
    /** The tag class bits: 0x40 application, 0x80 context-specific, 0xC0 private. */
    public int tagNo;
    /** The DER encoding of the tagged value. */
    public byte[] data;

    /** The tagged value encoded in data; an encoding of anything else throws IllegalArgumentException. */
    public static Asn1TaggedObject fromBytes(byte[] data) {
        Asn1TaggedObject tagged = new Asn1TaggedObject();
        tagged.tagNo = ASN1TaggedObject.getInstance(data).getTagClass();
        tagged.data = data;
        return tagged;
    }
}
