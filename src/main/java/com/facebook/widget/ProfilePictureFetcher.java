/*
 * Fetches a profile picture bitmap of the requested size and reports the result through the
 * default notification center. load builds an image request whose callback feeds processResponse,
 * then starts the download on the UI thread. When the answer is a cached redirect and caching is
 * allowed, the bitmap is posted with a flag saying more is coming. Caching is then switched off
 * and load runs again, so the follow-up response cannot trigger another retry. A failure
 * notification is posted only when no bitmap arrived and no retry was started.
 */
package com.facebook.widget;

import android.graphics.Bitmap;
import android.net.Uri;

import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.NotificationCenter;
import com.facebook.internal.ImageDownloader;
import com.facebook.internal.ImageRequest;
import com.facebook.internal.ImageResponse;

public class ProfilePictureFetcher
{
	/**
	 * Passed to the request as setAllowCachedRedirects; processResponse clears it after a cached
	 * redirect so the next load asks for a fresh image.
	 */
	private boolean allowCachedResponse = true;
	
	public static final String LOADED_NOTIFICATION = "CSProfilePictureFetcherLoaded";
	public static final String FAILED_NOTIFICATION = "CSProfilePictureFetcherFailed";
	public static final String LOADED_BITMAP_KEY = "bitmap";
	public static final String LOADING_MORE_KEY = "expectmore";
	
	private String profileID;
	private int queryWidth, queryHeight;
	
	public ProfilePictureFetcher(String profileID, int queryWidth, int queryHeight)
	{
		this.profileID = profileID;
		this.queryHeight = queryHeight;
		this.queryWidth = queryWidth;
	}
	
	public void setAllowCachedResponse(boolean b)
	{
		allowCachedResponse = b;
	}
	
	public boolean getAllowCachedResponse()
	{
		return allowCachedResponse;
	}
	
	public void load()
	{
		// Each load rebuilds the URI from the stored id and size, so a retry asks for the same
		// picture.
		final Uri uri = ImageRequest.getProfilePictureUri(profileID, queryWidth, queryHeight);
		
		final ImageRequest request = new ImageRequest.Builder(ConcreteApplication.getConcreteApplication(), uri).
			setAllowCachedRedirects(allowCachedResponse).
			setCallerTag(this).
			setCallback(new ImageRequest.Callback() {
				public void onCompleted(ImageResponse response) {
					processResponse(response);
				}
			}).build();

		// The request is built on the calling thread, but the download is started through Director
		// on the UI thread.
		Director.runOnUiThread(new Runnable()
		{
			public void run()
			{
				ImageDownloader.downloadAsync(request);
			}
		}, false);
	}
	
	private void processResponse(ImageResponse response)
	{
		Bitmap bitmap = response.getBitmap();
		Exception error = response.getError();

		if (error != null)
			Log.e("Error loading Facebook profile image", error);
			
		// Example: a cached redirect with caching allowed gives true, so the bitmap goes out with
		// expectmore set to true and a second load follows; once caching is off this is always
		// false.
		boolean loadingMore = response.isCachedRedirect() && allowCachedResponse;
		
		if (bitmap != null)
		{
			NotificationCenter.getDefaultCenter().postNotification(LOADED_NOTIFICATION, this, Dictionary.dictionaryWithObjectsAndKeys(bitmap, LOADED_BITMAP_KEY, loadingMore, LOADING_MORE_KEY));
		}
		
		if (loadingMore)
		{
			// Set allowCachedResponse to false so we don't get a second cached redirect, and do another request
			setAllowCachedResponse(false);
			load();
		}
		else if (bitmap == null)
		{
			// Reached only when no bitmap came and no retry was started; any error was already
			// logged above.
			NotificationCenter.getDefaultCenter().postNotification(FAILED_NOTIFICATION, this);
		}
	}
}
