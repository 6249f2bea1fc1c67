package com.google.android.gms.internal.play_billing;

/**
 * Stands in for the Play Billing library's checked exception that ThrowHelper.throwUnchecked
 * throws with a message.
 */
public final class h2_2 extends Exception {
    public h2_2(String message) {
        super(message);
    }
}
