/*
 * Stand-in for BouncyCastle's TLS crypto parameters, as the record-protection role of the merged
 * DeviceStore reads the connection from them. No registry serves it under this name.
 */
package tls;

public interface Session {
    Connection connection();
}
