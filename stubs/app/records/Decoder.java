/*
 * Stand-in for BouncyCastle's TLS record cipher interface, which the merged DeviceStore implements
 * in its record-protection role. No registry serves it under this name.
 */
package records;

import java.io.IOException;

import tls.Record;

public interface Decoder {
    /** Bytes that a record of length plaintext bytes takes once protected. */
    int recordSize(int length);

    Frame decryptRecord(long epoch, short type, Record record, byte[] data, int length) throws IOException;

    boolean isReady();

    void rekeyOutbound() throws IOException;

    Packet encryptRecord(long epoch, short contentType, Record record, byte[] plaintext, int offset, int length) throws IOException;

    void rekeyInbound() throws IOException;
}
