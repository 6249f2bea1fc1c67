package a0;

/**
 * Stands in for the Play Billing 8 model of a one-time offer (OneTimePurchaseOfferDetails): its
 * formatted price (a, e.g. "€4.99"), the token that buys it, its offer id (c, null for the base
 * offer), its purchase-option id (d), the window when it may be bought (f, an i_2 of kind 0, or
 * null for always), and its pre-order (h) and rental (i) terms, null when it is neither.
 */
public final class j_2 {
    public String a;
    public String offerToken;
    public String c;
    public String d;
    public i_2 f;
    public Object h;
    public Object i;
}
