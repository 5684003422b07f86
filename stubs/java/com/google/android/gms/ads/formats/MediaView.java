// Stand-in for the Google Mobile Ads SDK's MediaView: where a native ad's image or video shows.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {
	public MediaView(Context context) {
		super(context);
	}
}
