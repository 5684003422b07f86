package com.welronix.system.purchasing.googleV4To6;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The rules GooglePurchaseV4To6 applies to Play Billing products, offers and purchase states.
 */
final class GooglePlayProductOffers {
	private GooglePlayProductOffers() {
	}

	/**
	 * The first product of a purchase, or null when it lists none.
	 */
	static String firstProductId(List<String> products) {
		return products == null || products.isEmpty() ? null : products.get(0);
	}

	/**
	 * A details query failed unless it answered OK with a result.
	 */
	static boolean productQueryFailed(int responseCode, boolean resultMissing) {
		return responseCode != BillingClient.BillingResponseCode.OK || resultMissing;
	}

	/**
	 * The one-time purchase offer of a product, or null when it has none.
	 */
	static ProductDetails.OneTimePurchaseOfferDetails firstOffer(ProductDetails details) {
		return details.getOneTimePurchaseOfferDetails();
	}

	/**
	 * Only a PURCHASED purchase is granted; a pending one waits for its next update.
	 */
	static boolean shouldGrant(int purchaseState) {
		return purchaseState == Purchase.PurchaseState.PURCHASED;
	}

	/**
	 * A purchased token is reported as completed unless this process has already consumed it.
	 */
	static boolean shouldNotifyRestore(int purchaseState, String token, Set<String> recentlyConsumedTokens) {
		return shouldGrant(purchaseState) && !recentlyConsumedTokens.contains(token);
	}

	/**
	 * Prices come in micros: 990000 is 0.99.
	 */
	static double amountFromMicros(long micros) {
		return micros / 1000000.0;
	}

	/**
	 * The ISO 4217 code in upper case; a missing code throws NullPointerException, which the caller
	 * reports as missing product info.
	 */
	static String analyticsCurrency(String currencyCode) {
		return currencyCode.toUpperCase(Locale.US);
	}
}
