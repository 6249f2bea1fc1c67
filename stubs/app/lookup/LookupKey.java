/*
 * Stand-in for the key under which BouncyCastle's named-curve tables register their curves, as
 * OfferEligibility.findDescriptor looks them up. No registry serves it under this name.
 */
package lookup;

public class LookupKey {
}
