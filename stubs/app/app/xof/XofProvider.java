/*
 * Stand-in for the lattice parameters' source of extendable output, as the merged
 * app.crypto.DebloatAction reads it. No registry serves it under this name.
 */
package app.xof;

import org.bouncycastle.crypto.Xof;

public class XofProvider {
    /** The SHAKE256 digest shared by the polynomials of one parameter set; set by the caller. */
    public Xof shake;
}
