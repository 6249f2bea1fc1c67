/*
 * Stand-in for BouncyCastle's fatal TLS alert, as the record-protection role of the merged
 * DeviceStore raises it. No registry serves it under this name.
 */
package tls;

import java.io.IOException;

public class ProtocolException extends IOException {
    /** The TLS alert description, e.g. 20 bad_record_mac, 50 decode_error, 80 internal_error. */
    public final short alert;

    public ProtocolException(short alert, String message, Throwable cause) {
        super(message == null ? "TLS alert " + alert : message, cause);
        this.alert = alert;
    }
}
