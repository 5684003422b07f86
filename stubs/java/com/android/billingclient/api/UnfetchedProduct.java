// Stand-in for Google Play Billing Library 8's UnfetchedProduct: a product whose details could not
// be fetched, and why.
package com.android.billingclient.api;

public final class UnfetchedProduct {
	private final String productId;
	private final int statusCode;

	UnfetchedProduct(String productId, int statusCode) {
		this.productId = productId;
		this.statusCode = statusCode;
	}

	public String getProductId() {
		return productId;
	}

	public int getStatusCode() {
		return statusCode;
	}

	/** Why a product was not fetched. */
	public @interface StatusCode {
		int PRODUCT_NOT_FOUND = 2;
	}
}
