// Stand-in for Google Play services' ImageManager, which loads player images from Play services.
// Play services is not present here, so no image loads: the listener gets no drawable.
package com.google.android.gms.common.images;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

public final class ImageManager {
	private ImageManager() {
	}

	public static ImageManager create(Context context) {
		return new ImageManager();
	}

	/** Calls the listener on the main thread with a null drawable that is not the requested one. */
	public void loadImage(OnImageLoadedListener listener, Uri uri) {
		new Handler(Looper.getMainLooper()).post(() -> listener.onImageLoaded(uri, null, false));
	}

	public interface OnImageLoadedListener {
		void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable);
	}
}
