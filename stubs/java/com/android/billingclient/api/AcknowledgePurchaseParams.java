// Stand-in for Google Play Billing Library's AcknowledgePurchaseParams: the purchase to
// acknowledge.
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams {
	private AcknowledgePurchaseParams() {
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		private Builder() {
		}

		public Builder setPurchaseToken(String purchaseToken) {
			return this;
		}

		public AcknowledgePurchaseParams build() {
			return new AcknowledgePurchaseParams();
		}
	}
}
