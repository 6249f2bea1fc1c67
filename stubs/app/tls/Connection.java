/*
 * Stand-in for BouncyCastle's TLS security parameters, as the record-protection role of the merged
 * DeviceStore (TLS 1.3 traffic secrets) and OfferEligibility.keyExpansion (TLS 1.2 key expansion)
 * read them. No registry serves it under this name.
 */
package tls;

import keys.Key;

public class Connection {
    /** TLS 1.3 traffic secrets for the records read and written; null until the handshake made them. */
    public Key inboundKey;
    public Key outboundKey;
    /** The protocol version the secrets belong to. */
    public int version;

    /** TLS 1.2: the PRF, the master secret, and the two hello randoms that seed key expansion. */
    public Engine engine;
    public Key key;
    public byte[] prefix;
    public byte[] suffix;

    /** The connection's TLS 1.2 PRF. */
    public interface Engine {
        Key expand(Key secret, int length, String label, byte[] seed);
    }
}
