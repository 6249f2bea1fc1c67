/*
 * Stand-in for BouncyCastle's elliptic curve as the curve configuration in the merged
 * app.crypto.DebloatAction (createCurve) copies it. No registry serves it under this name.
 */
package app.curve;

public abstract class Curve {
    /** Coordinate system of the points, as a BouncyCastle coordinate-system code. */
    public int coordinateSystem;
    /** The curve's endomorphism, or null; the merged code casts it from its own field. */
    public Object endomorphism;
    public Multiplier multiplier;

    public abstract boolean supportsCoordinateSystem(int coordinateSystem);

    /** A new curve with the same parameters, which the configuration then changes. */
    public abstract Curve cloneCurve();
}
