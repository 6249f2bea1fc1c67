/*
 * Stand-in for the ML-DSA (Dilithium) parameter set that the polynomial role of the merged
 * app.crypto.DebloatAction reads. No registry serves it under this name.
 */
package app.pqc;

import app.xof.XofProvider;

public class LatticeParams {
    /** The set's digest source, shared by its polynomials. */
    public XofProvider xof;
    /** Number of nonzero (+1 or -1) coefficients of the challenge polynomial: 39, 49 or 60. */
    public int tau;
    /** Bound of the secret coefficients: 2 or 4. */
    public int eta;
}
