// Stand-in for the Google Mobile Ads SDK's AdapterStatus: one mediation adapter's state.
package com.google.android.gms.ads.initialization;

public interface AdapterStatus {
	String getDescription();

	int getLatency();
}
