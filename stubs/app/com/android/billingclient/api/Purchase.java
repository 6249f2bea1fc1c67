package com.android.billingclient.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the Play Billing library's Purchase: a purchase as the store reports it, that is
 * its JSON, the store's signature over the exact text of that JSON, and the parsed JSON. The
 * stand-in store reports only the purchases that test code puts in PurchaseClient.storePurchases;
 * their JSON uses the keys that BillingManager reads ("productIds", "purchaseState",
 * "packageName", "purchaseToken", "acknowledged").
 */
public final class Purchase {
    public final String rawJson;
    public final String signature;
    public final JSONObject parsed;

    public Purchase(String rawJson, String signature) throws JSONException {
        this.rawJson = rawJson;
        this.signature = signature;
        this.parsed = new JSONObject(rawJson);
    }

    /** The ids in "productIds"; empty when the key is missing. */
    public ArrayList<String> getProducts() {
        ArrayList<String> products = new ArrayList<>();
        JSONArray ids = parsed.optJSONArray("productIds");
        for (int index = 0; ids != null && index < ids.length(); index++) {
            products.add(ids.optString(index));
        }
        return products;
    }

    /** "purchaseState" as the app reads it: 1 = purchased, 2 = pending, 0 = unknown. */
    public int getPurchaseState() {
        return parsed.optInt("purchaseState");
    }
}
