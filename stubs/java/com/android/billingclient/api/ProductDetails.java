// Stand-in for Google Play Billing Library's ProductDetails. No product is on sale here, so none
// is made.
package com.android.billingclient.api;

public abstract class ProductDetails {
	public abstract String getProductId();

	public abstract OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails();

	/** The price offer of a one-time product. */
	public abstract static class OneTimePurchaseOfferDetails {
		public abstract String getFormattedPrice();

		public abstract String getOfferToken();

		public abstract long getPriceAmountMicros();

		public abstract String getPriceCurrencyCode();
	}
}
