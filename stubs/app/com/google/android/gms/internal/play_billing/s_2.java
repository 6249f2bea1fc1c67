package com.google.android.gms.internal.play_billing;

import android.util.Log;

/** Stands in for the Play Billing library's logger: i logs a warning with its cause. */
public final class s_2 {
    public static void i(String tag, String message, Throwable error) {
        Log.w(tag, message, error);
    }
}
