package a0;

/**
 * Stands in for the Play Billing 8 model of a product that a details query did not fetch
 * (UnfetchedProduct): its id (b), its type (c) and why (d, a status code).
 */
public final class o_2 {
    public String b;
    public String c;
    public int d;
}
