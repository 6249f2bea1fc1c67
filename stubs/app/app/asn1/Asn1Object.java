/*
 * Stand-in for BouncyCastle's ASN.1 primitive, as the X.500 name roles of the merged AppHelpers and
 * ProcessParser use it. No registry serves it under this name; BouncyCastle parses.
 */
package app.asn1;

import asn1.AttributeValue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1String;

public class Asn1Object implements AttributeValue {
    /** The DER encoding of the value (subclasses say where theirs differs). */
    public byte[] data;

    /**
     * Parses one DER value. A string type comes back as an Asn1Text holding its text, anything
     * else as an Asn1Object holding its encoding.
     */
    public static Asn1Object fromBytes(byte[] data) throws IOException {
        ASN1Primitive parsed = ASN1Primitive.fromByteArray(data);
        Asn1Object value;
        if (parsed instanceof ASN1String) {
            value = new Asn1Text();
            value.data = ((ASN1String) parsed).getString().getBytes(StandardCharsets.UTF_8);
        } else {
            value = new Asn1Object();
            value.data = parsed.getEncoded();
        }
        return value;
    }

    public byte[] getEncoded() throws IOException {
        return data.clone();
    }

    @Override
    public Asn1Object toAsn1Primitive() {
        return this;
    }
}
