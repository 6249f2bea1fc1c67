/*
 * Stand-in for BouncyCastle's TLS secret, as the record-protection role of the merged DeviceStore
 * and OfferEligibility's key expansion use it. No registry serves it under this name.
 */
package keys;

public class Key {
    /** The secret bytes, set by the caller. */
    public byte[] value;

    /** A copy, so the caller cannot change the secret. */
    public byte[] toBytes() {
        return value.clone();
    }
}
