/*
 * Stand-in for the curve parameters that BouncyCastle's named-curve tables hold, as
 * OfferEligibility.findDescriptor returns them. No registry serves it under this name.
 */
package descriptor;

public class Descriptor {
}
