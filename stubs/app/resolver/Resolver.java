/*
 * Stand-in for the curve source that OfferEligibility.findDescriptor asks after its tables. No
 * registry serves it under this name.
 */
package resolver;

import descriptor.Descriptor;

import lookup.LookupKey;

public final class Resolver {
    /** The parameters for key, or null; this stand-in knows no curves. */
    public static Descriptor resolve(LookupKey key) {
        return null;
    }
}
