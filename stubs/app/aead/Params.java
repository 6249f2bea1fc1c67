/*
 * Stand-in for the AEAD parameters of BouncyCastle's TLS record cipher, as the record-protection
 * role of the merged DeviceStore reads them. No registry serves it under this name.
 */
package aead;

public abstract class Params {
    /**
     * Length in bytes that the record role uses for the key, the iv and the tag (16 for the
     * AES-128-GCM suite).
     */
    public int length;

    /** Finishes the cipher and writes its tag into out at offset. */
    public abstract void writeTag(int offset, byte[] out);
}
