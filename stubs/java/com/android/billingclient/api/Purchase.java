// Stand-in for Google Play Billing Library's Purchase: a purchase, read from the purchase data
// JSON it is made from, as the real class does.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Purchase {
	private final String originalJson;
	private final String signature;
	private final JSONObject json;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		this.originalJson = jsonPurchaseInfo;
		this.signature = signature;
		this.json = new JSONObject(jsonPurchaseInfo);
	}

	public String getOrderId() {
		String orderId = json.optString("orderId");
		return orderId.isEmpty() ? null : orderId;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}

	public String getPurchaseToken() {
		return json.optString("token", json.optString("purchaseToken"));
	}

	/** PENDING for a purchase state of 4 in the JSON, else PURCHASED. */
	public int getPurchaseState() {
		return json.optInt("purchaseState", 1) == 4 ? PurchaseState.PENDING : PurchaseState.PURCHASED;
	}

	public boolean isAcknowledged() {
		return json.optBoolean("acknowledged", true);
	}

	/** The product ids: "productIds", else the single "productId". */
	public List<String> getProducts() {
		List<String> products = new ArrayList<>();
		JSONArray ids = json.optJSONArray("productIds");
		if (ids != null) {
			for (int i = 0; i < ids.length(); i++) {
				products.add(ids.optString(i));
			}
		} else if (json.has("productId")) {
			products.add(json.optString("productId"));
		}
		return products;
	}

	/** Purchase states. */
	public @interface PurchaseState {
		int PURCHASED = 1;
		int PENDING = 2;
	}
}
