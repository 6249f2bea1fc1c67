/*
 * Stand-in for BouncyCastle's X.500 attribute type and value, as the X.500 name role of the merged
 * ProcessParser builds and writes it. No registry serves it under this name; BouncyCastle encodes.
 */
package dn;

import app.asn1.Asn1Object;
import app.asn1.Asn1ObjectIdentifier;

import asn1.AttributeValue;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ASN1Encodable;

public class AttributeAssertion implements AttributeValue {
    public final Asn1ObjectIdentifier type;
    public final Asn1Object value;

    public AttributeAssertion(Asn1ObjectIdentifier type, Asn1Object value) {
        this.type = type;
        this.value = value;
    }

    /** The SEQUENCE of the type and the value. */
    @Override
    public Asn1Object toAsn1Primitive() {
        try {
            Asn1Object sequence = new Asn1Object();
            sequence.data = new DERSequence(new ASN1Encodable[] {
                    new ASN1ObjectIdentifier(type.getId()), ASN1Primitive.fromByteArray(value.getEncoded())}).getEncoded();
            return sequence;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
