/*
 * Stand-in for BouncyCastle's TLS protocol version, as the record-protection role of the merged
 * DeviceStore passes it to the record header. No registry serves it under this name.
 */
package tls;

public final class Record {
    /** The version as the record header carries it; 0x0303 for TLS 1.2 and 1.3 records. */
    public int version;
}
