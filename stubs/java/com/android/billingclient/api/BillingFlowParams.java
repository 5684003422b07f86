// Stand-in for Google Play Billing Library's BillingFlowParams: what a purchase screen sells.
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams {
	private BillingFlowParams() {
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		private Builder() {
		}

		/**
		 * This stub drops the list, while the real builder keeps it so the purchase screen knows
		 * what to sell.
		 */
		public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
			return this;
		}

		public BillingFlowParams build() {
			return new BillingFlowParams();
		}
	}

	/** One product offer to sell. */
	public static final class ProductDetailsParams {
		private ProductDetailsParams() {
		}

		public static Builder newBuilder() {
			return new Builder();
		}

		public static final class Builder {
			private Builder() {
			}

			public Builder setProductDetails(ProductDetails productDetails) {
				return this;
			}

			public Builder setOfferToken(String offerToken) {
				return this;
			}

			public ProductDetailsParams build() {
				return new ProductDetailsParams();
			}
		}
	}
}
