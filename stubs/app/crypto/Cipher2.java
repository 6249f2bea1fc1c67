/*
 * Stand-in for BouncyCastle's TLS AEAD cipher implementation, as the record-protection role of the
 * merged DeviceStore calls it. No registry serves it under this name.
 */
package crypto;

public abstract class Cipher2 {
    /**
     * An aead.Params for a record cipher; a tls.Session for the outer cipher that owns the
     * connection.
     */
    public Object params;

    public abstract void setKey(byte[] key, int offset, int length);

    /** Starts a new record with the current key. */
    public abstract void reset();

    /** Feeds nonce, additional data and payload, in that order. */
    public abstract void update(byte[] data, int offset, int length);

    /** Ends the record and returns its tag. */
    public abstract byte[] doFinal();

    /** Ends the use of the current keys, before the next ones are derived. */
    public abstract void finish();
}
