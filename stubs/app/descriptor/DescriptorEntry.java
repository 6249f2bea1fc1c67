/*
 * Stand-in for an entry of BouncyCastle's named-curve tables: it makes its curve parameters when
 * first asked. No registry serves it under this name.
 */
package descriptor;

public abstract class DescriptorEntry {
    public abstract Descriptor descriptor();
}
