// Stand-in for Google Play Billing Library 8's BillingClient. The billing service connects, but
// this app has no products on sale and the user owns none: product queries return every product
// as not found, purchase queries return none, and consuming or acknowledging answers ITEM_NOT_OWNED.
// Answers arrive on the main thread, as the real library delivers them.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
	private BillingClient() {
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public void startConnection(BillingClientStateListener listener) {
		post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
	}

	public void endConnection() {
	}

	/** No product can be sold, so the purchase screen never opens. */
	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "The requested product is not available for purchase.");
	}

	public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
		List<UnfetchedProduct> unfetched = new ArrayList<>();
		for (QueryProductDetailsParams.Product product : params.products) {
			unfetched.add(new UnfetchedProduct(product.productId, UnfetchedProduct.StatusCode.PRODUCT_NOT_FOUND));
		}
		QueryProductDetailsResult result = new QueryProductDetailsResult(Collections.emptyList(), unfetched);
		post(() -> listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), result));
	}

	public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
		post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), new ArrayList<>()));
	}

	public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
		post(() -> listener.onConsumeResponse(notOwned(), params.purchaseToken));
	}

	public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
		post(() -> listener.onAcknowledgePurchaseResponse(notOwned()));
	}

	private static BillingResult notOwned() {
		return new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "The item is not owned by the user.");
	}

	private static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	public static final class Builder {
		private Builder() {
		}

		/** Purchase updates come only from a purchase screen, which never opens here. */
		public Builder setListener(PurchasesUpdatedListener listener) {
			return this;
		}

		public Builder enablePendingPurchases(PendingPurchasesParams params) {
			return this;
		}

		public BillingClient build() {
			return new BillingClient();
		}
	}

	/** Response codes of billing calls. */
	public @interface BillingResponseCode {
		int OK = 0;
		int USER_CANCELED = 1;
		int BILLING_UNAVAILABLE = 3;
		int ITEM_UNAVAILABLE = 4;
		int ITEM_ALREADY_OWNED = 7;
		int ITEM_NOT_OWNED = 8;
	}

	/** Kinds of product. */
	public @interface ProductType {
		String INAPP = "inapp";
	}
}
