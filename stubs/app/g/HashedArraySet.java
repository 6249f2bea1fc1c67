/*
 * Stand-in for androidx.collection's ArraySet as BigNumUtil.indexOfKeyHashed reads it. No registry
 * serves it under this name.
 */
package g;

public class HashedArraySet {
    /** Number of entries in use. */
    public int size;
    /** Hash codes of the keys, sorted ascending; only the first size entries are in use. */
    public int[] hashes;
    /** The keys, in the order of their hashes. */
    public Object[] keys;
}
