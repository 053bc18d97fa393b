/*
 * Parses one purchase's JSON once, in the constructor, and keeps the raw JSON, signature and item
 * type beside the fields read from it. Malformed JSON throws JSONException from the constructor,
 * so no half-built Purchase exists.
 */
package com.eldelin.fuugo.core.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service reports it: its JSON purchase data and signature.
 */
public final class Purchase {

    final String itemType;
    final String originalJson;
    final String signature;
    public final String orderId;
    public final String sku;
    public final String payload;
    public final String token;

    Purchase(String itemType, String json, String signature) throws JSONException {
        JSONObject object = new JSONObject(json);
        this.itemType = itemType;
        this.originalJson = json;
        this.signature = signature;
        // optString gives an empty string for a missing key, so absent fields are "" rather than
        // null.
        orderId = object.optString("orderId");
        sku = object.optString("productId");
        payload = object.optString("developerPayload");
        // Reads "token" first, then "purchaseToken"; when both are missing the token is "".
        token = object.optString("token", object.optString("purchaseToken"));
    }

    @Override
    public String toString() {
        return "Purchase(" + itemType + "): " + originalJson;
    }
}
