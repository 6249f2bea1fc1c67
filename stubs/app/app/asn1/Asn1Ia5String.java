/*
 * Stand-in for BouncyCastle's ASN.1 IA5String, as the merged AppHelpers builds it. No registry serves
 * it under this name; BouncyCastle encodes.
 */
package app.asn1;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.bouncycastle.asn1.DERIA5String;

public class Asn1Ia5String extends Asn1Object {
    public Asn1Ia5String(String text) {
        try {
            data = new DERIA5String(text).getEncoded();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
