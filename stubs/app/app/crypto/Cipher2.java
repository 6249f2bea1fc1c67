/*
 * Stand-in for BouncyCastle's TLS context, as OfferEligibility.keyExpansion reads the connection's
 * security parameters from it. No registry serves it under this name. (ControllerView and
 * app.crypto.Task name the same class for their own roles; they add their members here.)
 */
package app.crypto;

import tls.Connection;

public class Cipher2 {
    /** The security parameters of the connection this context belongs to; set by the caller. */
    public Connection connection;

    public Connection openConnection() {
        return connection;
    }
}
