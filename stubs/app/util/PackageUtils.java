package util;

import android.os.Bundle;
import android.os.Parcelable;

import common.KeyValue;

import java.io.Serializable;

/** Stands in for the androidx.core helpers that the merged code calls through this name. */
public final class PackageUtils {

    /**
     * Stands in for androidx.core's bundleOf: a bundle with each pair's value under its key. Null,
     * parcelable and serializable values are kept; any other value is refused.
     */
    public static Bundle bundleOf(KeyValue... pairs) {
        Bundle bundle = new Bundle(pairs.length);
        for (KeyValue pair : pairs) {
            if (pair.value == null) {
                bundle.putString(pair.key, null);
            } else if (pair.value instanceof Parcelable) {
                bundle.putParcelable(pair.key, (Parcelable) pair.value);
            } else if (pair.value instanceof Serializable) {
                bundle.putSerializable(pair.key, (Serializable) pair.value);
            } else {
                throw new IllegalArgumentException("Illegal value type " + pair.value.getClass().getName() + " for key \"" + pair.key + "\"");
            }
        }
        return bundle;
    }
}
