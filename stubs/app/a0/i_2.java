package a0;

/**
 * Stands in for two Play Billing 8 model classes that the build merged, told apart by kind.
 * Kind 1, a product-details answer: i = the fetched products (a List of k), j = the products not
 * fetched (a List of o_2). Kind 0, an offer's time window: i = its start, j = its end, each a
 * Long of epoch milliseconds, or null when open.
 */
public final class i_2 {
    public final int kind;
    public final Object i;
    public final Object j;

    public i_2(int kind, Object i, Object j) {
        this.kind = kind;
        this.i = i;
        this.j = j;
    }
}
