/*
 * Reads a product's JSON listing in the constructor into its id, title, price and description.
 * Malformed JSON throws JSONException.
 */
package com.eldelin.fuugo.core.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the billing service lists them.
 */
public final class SkuDetails {

    public final String sku;
    public final String title;
    public final String price;
    public final String description;

    SkuDetails(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        // Missing keys become empty strings, and the price stays the text as listed, not a number.
        sku = object.optString("productId");
        title = object.optString("title");
        price = object.optString("price");
        description = object.optString("description");
    }

    @Override
    public String toString() {
        return "SkuDetails: " + sku;
    }
}
