// Stand-in for the Google Mobile Ads SDK's NativeAd (older formats package), for its Image type.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;
import android.net.Uri;

public abstract class NativeAd {
	/** An image asset of a native ad. */
	public abstract static class Image {
		public abstract Drawable getDrawable();

		public abstract Uri getUri();
	}
}
