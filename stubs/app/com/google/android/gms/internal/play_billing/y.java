package com.google.android.gms.internal.play_billing;

import java.util.List;

/**
 * Stands in for the Play Billing library's empty list (O), which a listener gets as its purchases
 * when a call fails.
 */
public final class y {
    public static final t_2 O = t_2.j(List.of());
}
