// Stand-in for Google Play services' AdvertisingIdClient (play-services-ads-identifier). Google
// Play services is not present here, so there is no advertising id.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.os.Looper;

import java.io.IOException;

public class AdvertisingIdClient {
	private AdvertisingIdClient() {
	}

	/**
	 * Like the real one, refuses the main thread. Elsewhere it fails, as Google Play services is
	 * not available to give the id.
	 */
	public static Info getAdvertisingIdInfo(Context context) throws IOException {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
		}
		throw new IOException("Google Play services is not available");
	}

	/** The advertising id and the user's ad tracking choice. None is ever given here. */
	public abstract static class Info {
		public abstract String getId();

		public abstract boolean isLimitAdTrackingEnabled();
	}
}
