/*
 * Stand-in for BouncyCastle's ASN.1 UTF8String, as the X.500 name roles of the merged AppHelpers and
 * ProcessParser use it. No registry serves it under this name.
 */
package app.asn1;

import asn1.StringValue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.bouncycastle.asn1.DERUTF8String;

public class Asn1Text extends Asn1Object implements StringValue {
    // data holds the text as UTF-8, not an encoding.

    @Override
    public String getString() {
        return new String(data, StandardCharsets.UTF_8);
    }

    @Override
    public byte[] getEncoded() throws IOException {
        return new DERUTF8String(getString()).getEncoded();
    }
}
