/*
 * Parses one subscription object of the user JSON. Every field except id is optional and defaults
 * to an empty string or false. The version-2 fields are read only when apiVersion is 2. Equality
 * and hashing use id alone.
 */
package com.eldelin.fuugo.core.account;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One subscription of the user JSON. Version 2 adds the auth expiry, CDN id, expiry policy and a
 * message; "time_left" is in seconds ("" when unknown), "expiration_date" in epoch milliseconds.
 */
public final class Subscription {
	public String title, id, bundleId, androidSku, type, hash, authInfo, authExpiry = "", cdnId = "", expiryPolicyType = "";
	public String expirationDate, timeLeft, messageType = "", messageTitle = "", messageBody = "", price, currency;
	public boolean active, hasMessage;

	public Subscription(JSONObject json, int apiVersion) throws JSONException {
		// getString throws JSONException when "id" is missing, so an entry without an id fails the
		// whole constructor instead of yielding a blank subscription.
		id = json.getString("id");
		title = json.optString("title");
		bundleId = json.optString("bundle_id");
		androidSku = json.optString("android_sku");
		type = json.optString("type");
		hash = json.optString("hash");
		authInfo = json.optString("auth_info");
		expirationDate = json.optString("expiration_date");
		timeLeft = json.optString("time_left");
		price = json.optString("price");
		currency = json.optString("currency");
		active = json.optBoolean("active");
		// With any other apiVersion, for example 1, the version-2 fields keep their "" defaults
		// and hasMessage stays false.
		if (apiVersion == 2) {
			authExpiry = json.optString("auth_expiry");
			cdnId = json.optString("cdn_id");
			expiryPolicyType = json.optString("expiry_policy_type");
			JSONObject message = json.optJSONObject("message");
			// A "message" that is not a JSON object counts as absent, so the three message fields
			// stay "".
			hasMessage = message != null;
			if (hasMessage) {
				messageType = message.optString("type");
				messageTitle = message.optString("title");
				messageBody = message.optString("body");
			}
		}
	}

	@Override
	public boolean equals(Object other) {
		// Two subscriptions with the same id are equal even when their other fields differ, so a
		// set keeps only one of them.
		return other instanceof Subscription && id.equals(((Subscription) other).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return "Subscription@id=" + id + ", title=" + title;
	}
}
