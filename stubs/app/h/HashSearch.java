/*
 * Stand-in for androidx.collection's binary search over hash arrays, as BigNumUtil.indexOfKeyHashed
 * calls it. No registry serves it under this name; the JDK does the work.
 */
package h;

import java.util.Arrays;

public final class HashSearch {
    /** Index of value among the first size entries of array, or ~(insertion point) when absent. */
    public static int binarySearch(int size, int value, int[] array) {
        return Arrays.binarySearch(array, 0, size, value);
    }
}
