/*
 * Stand-in for the first of the named-curve tables that OfferEligibility.findDescriptor consults. No
 * registry serves it under this name.
 */
package descriptor;

import java.util.Hashtable;
import java.util.Map;

import lookup.LookupKey;

public final class PrimaryRegistry {
    /** Entries by key; the app registers none. */
    public static final Map<LookupKey, DescriptorEntry> entries = new Hashtable<>();
}
