// Stand-in for the Google Mobile Ads SDK's VideoController: the video of a native ad. Ads don't
// fill here, so none is made.
package com.google.android.gms.ads;

public abstract class VideoController {
	public abstract int getPlaybackState();

	public abstract boolean hasVideoContent();

	public abstract boolean isMuted();

	public abstract void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks);

	/** Events of the video's playback. */
	public abstract static class VideoLifecycleCallbacks {
		public void onVideoPlay() {
		}

		public void onVideoPause() {
		}

		public void onVideoEnd() {
		}

		public void onVideoMute(boolean muted) {
		}
	}
}
