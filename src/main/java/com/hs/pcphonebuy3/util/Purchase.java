/*
 * Parses the purchase JSON once, in the package-private constructor, and keeps both the raw text,
 * for toString, and the fields the getters return.
 */
package com.hs.pcphonebuy3.util;

import org.json.JSONException;
import org.json.JSONObject;

/** An in-app purchase, read from the purchase JSON that the billing service gives. */
public class Purchase {
	private final String json, orderId, sku, token, developerPayload;
	private final long purchaseTime;

	Purchase(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		this.json = json;
		// The opt getters give an empty string or 0 for a missing key, so the constructor throws
		// only on text that isn't a JSON object.
		orderId = o.optString("orderId");
		sku = o.optString("productId");
		purchaseTime = o.optLong("purchaseTime");
		token = o.optString("purchaseToken");
		developerPayload = o.optString("developerPayload");
	}

	public String getOrderId() {
		return orderId;
	}

	public String getSku() {
		return sku;
	}

	public long getPurchaseTime() {
		return purchaseTime;
	}

	public String getToken() {
		return token;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	@Override
	public String toString() {
		return "Purchase: " + json;
	}
}
