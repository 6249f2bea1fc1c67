/*
 * Stand-in for the androidx Parcelable that the merged OfferEligibility.getResultParcel reads
 * from a Bundle (androidx BundleCompat). No registry serves it under this name; only its class
 * is used.
 */
package parcel;

import android.os.Parcelable;

public abstract class ResultParcel implements Parcelable {
}
