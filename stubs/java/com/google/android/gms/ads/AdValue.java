// Stand-in for the Google Mobile Ads SDK's AdValue: what an impression earned.
package com.google.android.gms.ads;

public abstract class AdValue {
	public abstract String getCurrencyCode();

	public abstract int getPrecisionType();

	public abstract long getValueMicros();
}
