// Stand-in for Google Play Billing Library's QueryProductDetailsParams: the products to look up.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class QueryProductDetailsParams {
	final List<Product> products;

	private QueryProductDetailsParams(List<Product> products) {
		this.products = products;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		private List<Product> products = new ArrayList<>();

		private Builder() {
		}

		public Builder setProductList(List<Product> productList) {
			products = new ArrayList<>(productList);
			return this;
		}

		public QueryProductDetailsParams build() {
			return new QueryProductDetailsParams(products);
		}
	}

	/** One product to look up. */
	public static final class Product {
		final String productId;

		private Product(String productId) {
			this.productId = productId;
		}

		public static Builder newBuilder() {
			return new Builder();
		}

		public static final class Builder {
			private String productId;

			private Builder() {
			}

			public Builder setProductId(String productId) {
				this.productId = productId;
				return this;
			}

			/**
			 * This stub ignores the product type, while the real builder stores it and its build()
			 * requires it.
			 */
			public Builder setProductType(String productType) {
				return this;
			}

			public Product build() {
				return new Product(productId);
			}
		}
	}
}
