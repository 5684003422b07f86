// Stand-in for Google Play Billing Library's PendingPurchasesParams. No purchase is ever made
// here, pending or not, so the params are only carried.
package com.android.billingclient.api;

public final class PendingPurchasesParams {
	private PendingPurchasesParams() {
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		private Builder() {
		}

		public Builder enableOneTimeProducts() {
			return this;
		}

		public PendingPurchasesParams build() {
			return new PendingPurchasesParams();
		}
	}
}
