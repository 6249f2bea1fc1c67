package a0;

import java.util.List;

import org.json.JSONObject;

/**
 * Stands in for the Play Billing 8 model of a product's details (ProductDetails): its id (c), its
 * type (d, "inapp" for a one-time product), its one-time offers (i) and the JSON that the store
 * sent for it.
 */
public final class k {
    public String c;
    public String d;
    public List<j_2> i;
    public JSONObject json;

    /** The product's first one-time offer, or null when it has none. */
    public j_2 getOfferDetails() {
        return i == null || i.isEmpty() ? null : i.get(0);
    }
}
