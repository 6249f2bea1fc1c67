/*
 * Stand-in for the third of the named-curve tables that OfferEligibility.findDescriptor consults. No
 * registry serves it under this name.
 */
package tertiary;

import descriptor.DescriptorEntry;

import java.util.Hashtable;
import java.util.Map;

import lookup.LookupKey;

public final class TertiaryRegistry {
    /** Entries by key; the app registers none. */
    public static final Map<LookupKey, DescriptorEntry> entries = new Hashtable<>();
}
