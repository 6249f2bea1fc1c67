package com.google.android.gms.internal.play_billing;

import java.util.AbstractList;
import java.util.List;

/**
 * Stands in for the Play Billing library's unmodifiable list, in which its parameter objects keep
 * the products they are given.
 */
public final class t_2 extends AbstractList<Object> {
    private final Object[] items;

    t_2(Object[] items) {
        this.items = items;
    }

    /** An unmodifiable copy of list. */
    public static t_2 j(List list) {
        return new t_2(list.toArray());
    }

    @Override
    public Object get(int index) {
        return items[index];
    }

    @Override
    public int size() {
        return items.length;
    }
}
