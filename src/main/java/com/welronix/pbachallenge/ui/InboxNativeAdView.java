/*
 * Shows a native ad inside the game's animation-driven view tree and lays the real Android ad view
 * over it, so the ad library sees the media, icon and call-to-action areas. The constructor starts
 * the "loading" sequence and builds two native wrappers: a pass-through frame that acts as a
 * clipping host, and the UnifiedNativeAdView placed inside it. Once the view enters a window it
 * registers with the shared ads manager, which later calls onAdLoaded or onError. onAdLoaded fills
 * the labels and icon, switches to the "ad" sequence and, after a short delay on the UI thread,
 * sizes the native subviews to match the animation views and binds the ad. A video listener mutes
 * game music while an audible video plays, and leaving the window restores the sound state.
 */
package com.welronix.pbachallenge.ui;

import android.annotation.SuppressLint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.sounds.SoundManager;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.pbachallenge.util.PBANativeAdsManager;
import com.welronix.system.sound.Sound;
import com.welronix.ui.Director;
import com.welronix.ui.Font;
import com.welronix.ui.Image;
import com.welronix.ui.View;
import com.welronix.ui.Window;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.gl.BitmapTextureDataProvider;
import com.welronix.ui.gl.Texture2D;
import com.welronix.ui.view.ImageView;
import com.welronix.ui.view.NativeViewWrapper;
import com.welronix.util.Rect;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.Locale;

public class InboxNativeAdView extends View implements PBANativeAdsManager.PBANativeAdView {
	/**
	 * Scratch buffers reused by isVisibleOnScreen and didMoveFromWindow so no allocation happens
	 * per call; tempPoints holds two x,y pairs.
	 */
	private float[] tempPoints = new float[4];
	private Rect tempRect = new Rect();
	
	private Animation adAnimation;
	private AnimationView animationView;
	/**
	 * Nearest ancestor with clipping enabled, looked up each time the view enters a window; null
	 * means no ancestor clips, so the view counts as visible whenever the superclass says so.
	 */
	private View clipper;
	/**
	 * True until onAdLoaded or onError switches away from the loading sequence; onError does
	 * nothing once it is false.
	 */
	private boolean showingLoading;
	private NativeViewWrapper<PassthroughView> nativeClipper;
	private NativeViewWrapper<UnifiedNativeAdView> nativeViewArea;
	/**
	 * Read and written only inside blocks synchronized on this view, because it is set on the UI
	 * thread and detached on the main thread.
	 */
	private VideoPlaybackAudioMuter muter;

	@SuppressLint("ClickableViewAccessibility")
	public InboxNativeAdView(AnimationView.Delegate delegate) {
		adAnimation = Animation.load("inbox_native_ad.animation");
		animationView = new AnimationView();
		animationView.setDelegate(delegate);
		animationView.setSequence(adAnimation.getSequence("loading"));
		showingLoading = true;
		
		this.addSubview(animationView);
		this.setSize(animationView.getSize());

        // The pass-through host takes no input in the game hierarchy; its native view instead
        // forwards keys and touches to the game's view.
        nativeClipper = new NativeViewWrapper<>((NativeViewWrapper.NativeViewCreator<PassthroughView>) PassthroughView::new);
        nativeClipper.setInteractionEnabled(false);

        // The media, call-to-action and icon child views are registered with the ad container so
        // the ad library treats taps on them as ad interactions; they get no layout here, and
        // their sizes and positions are set in onAdLoaded.
        nativeViewArea = new NativeViewWrapper<>((NativeViewWrapper.NativeViewCreator<UnifiedNativeAdView>) () -> {
            MainApplication activity = MainApplication.getMainApplication();
            UnifiedNativeAdView container = new UnifiedNativeAdView(activity);
            MediaView mediaView = new MediaView(activity);
            container.addView(mediaView);
            container.setMediaView(mediaView);

            android.view.View button = new android.view.View(activity);
            container.addView(button);
            container.setCallToActionView(button);

            android.view.View icon = new android.view.View(activity);
            container.addView(icon);
            container.setIconView(icon);

            return container;
        });
        nativeViewArea.setSize(getSize());
        // Nests the ad view inside the pass-through host's native view, so the ad is limited to
        // the clipper's area.
        nativeViewArea.setTargetParentView(nativeClipper.getNativeView());
	}
	
	@Override
	public boolean isVisibleOnScreen() {
		if (!super.isVisibleOnScreen()) {
			return false;
		}
		if (clipper == null) {
			return true;
		}
		
		// for the two left corners of this view, figure out where they are in the clipper's local coordinates.
		// If any of them are within the clipper rect, we're partially visible
		tempPoints[0] = tempPoints[1] = tempPoints[2] = 0;
		// The two points are the top-left (0,0) and bottom-left (0,height); for a height of 120
		// they are (0,0) and (0,120) before being converted into the clipper's space.
		tempPoints[3] = this.getHeight();
		View.convertPoints(tempPoints, this, clipper);
		Rect clipRect = clipper.getRect(tempRect);
		// The converted points are in the clipper's local space, so its rect is moved to the
		// origin to compare against them.
		clipRect.setPosition(0, 0);
		for (int i = 0; i < 2; i++) {
			if (clipRect.contains(tempPoints[i * 2], tempPoints[i * 2 + 1])) {
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public void didMoveFromWindow(Window oldWindow) {
		if (this.getWindow() != null) {
			// Walks up the superviews until one clips its content; that view's rect later defines
			// the native host's area.
			this.clipper = getSuperview();
			while (this.clipper != null && !this.clipper.getClippingEnabled()) {
				this.clipper = this.clipper.getSuperview();
			}
			Director.runOnUiThread(() -> PBANativeAdsManager.getSharedManager().addNativeAdView(this), false);

            // The clipper's rect is in its superview's coordinates, so it is converted into window
            // coordinates in tempRect; with no clipper, no native host is added.
            Rect rect = this.clipper == null ? null : View.convertRect(this.clipper.getRect(tempRect), this.clipper.getSuperview(), getWindow(), tempRect);
            if (rect != null) {
                nativeClipper.setRect(tempRect);
                getWindow().addSubview(nativeClipper);
            }
		} else {
			PBANativeAdsManager.getSharedManager().removeNativeAdView(this);
            nativeClipper.removeFromParent();

			// need to turn off video ads' music suppressing if we leave our window
			Sound.otherAudioMayHaveFinished();
			SoundManager.initializeSoundStates();
		}
		super.didMoveFromWindow(oldWindow);
	}

	private void setTextInLabel(String text, String viewID) {
		// The font comes from the label's font-name property in any sequence, so sanitize can drop
		// characters that font cannot draw.
		Font font = adAnimation.getFontNamed(AnimationUtils.getStringPropertyInAnySequence(adAnimation, viewID, AnimationSequence.Property.FONT_NAME));
		text = sanitize(text, font);
		
		// Writes the text into the "ad" sequence, which onAdLoaded switches to after all labels
		// are set.
		com.welronix.ui.animation.AnimationUtils.setProperty(adAnimation, "ad", viewID, AnimationSequence.Property.TEXT, text);
	}
	
	@Override
	public void onAdLoaded(UnifiedNativeAd nativeAd) {
		// An ad without a headline is ignored and the loading sequence stays on screen.
		if (nativeAd.getHeadline() == null) {
			return;
		}
		Director.runOnMainThread("onAdLoaded", () -> {
			setTextInLabel(nativeAd.getHeadline(), "title");
			setTextInLabel(nativeAd.getBody(), "body");
			// Prefers the "socialContext" extra and falls back to the advertiser name when that
			// extra is missing or empty.
			String facebookSocialContext = nativeAd.getExtras().getString("socialContext");
			if (facebookSocialContext == null || facebookSocialContext.length() == 0) {
				facebookSocialContext = nativeAd.getAdvertiser();
			}
			setTextInLabel(facebookSocialContext, "socialcontext");
			setTextInLabel(nativeAd.getCallToAction(), "calltoaction");
			animationView.setSequence(adAnimation.getSequence("ad"));
			showingLoading = false;
			
			synchronized (InboxNativeAdView.this) {
				// Detaching the previous ad's muter also resumes other audio, so a replaced video
				// cannot leave the music muted.
				if (muter != null) {
					muter.detach();
					muter = null;
				}
			}
			
			ImageView iconView = (ImageView) getViewWithID("icon");
			// Cleared first so a previous ad's icon does not linger when the new ad has no bitmap
			// icon.
			iconView.setImage(null);
			if (nativeAd.getIcon() != null) {
				Drawable iconDrawable = nativeAd.getIcon().getDrawable();
				if (iconDrawable instanceof BitmapDrawable) {
					// The texture ID combines the icon URI with its intrinsic size, e.g. a 64x64
					// icon gives "csnativead:<uri>:64:64".
					String iconTexID = String.format(Locale.US, "csnativead:%s:%d:%d", nativeAd.getIcon().getUri(), iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight());
					Texture2D iconTex = Texture2D.createTextureWithProvider(BitmapTextureDataProvider.createWithBitmap(((BitmapDrawable) iconDrawable).getBitmap(), BitmapTextureDataProvider.Format.RGBA8888), iconTexID);
					if (iconTex != null) {
						iconView.setImage(new Image(iconTex));
					}
				}
			}

		    addSubview(nativeViewArea);
            getViewWithID("body").setClippingEnabled(true);
			// Runs on the UI thread after a 0.1 second delay; each native child takes the rect of
			// the animation view with the matching ID, so touch areas line up with the drawn
			// content.
			Director.runOnUiThread(() -> {
				nativeViewArea.getNativeView().getCallToActionView().setLayoutParams(createLayoutParams("activate_button"));
				nativeViewArea.getNativeView().getMediaView().setLayoutParams(createLayoutParams("coverImage"));
				nativeViewArea.getNativeView().getIconView().setLayoutParams(createLayoutParams("icon"));
				nativeViewArea.getNativeView().setNativeAd(nativeAd);
				
				VideoController videoController = nativeAd.getVideoController();
				// A muter is attached only when the ad carries video.
				if (videoController.hasVideoContent()) {
					synchronized (InboxNativeAdView.this) {
						videoController.setVideoLifecycleCallbacks(muter = new VideoPlaybackAudioMuter(videoController));
					}
				}
			}, 0.1f);
		});
	}
	
	/**
	 * Builds FrameLayout params from an animation view's rect by truncation, e.g. x 10.7, y 20.2,
	 * width 100.9, height 50.5 gives margins 10 and 20 and a size of 100x50.
	 */
	private FrameLayout.LayoutParams createLayoutParams(String viewID) {
		Rect rect = animationView.getViewWithID(viewID).getRect(new Rect());
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) rect.width, (int) rect.height);
		params.leftMargin = (int) rect.x;
		params.topMargin = (int) rect.y;
		return params;
	}
	
	/**
	 * Maps dashes, the ellipsis and the middle dot to ASCII and normalizes line endings before
	 * filtering by font; null text is returned as null.
	 */
	private static String sanitize(String text, Font font) {
		if (text == null)
		{
			return null;
		}
		
		text = text.replace('\u2013', '-'); // en-dash
		text = text.replace('\u2014', '-'); // em-dash
		text = text.replace("\u2026", "..."); // ellipsis
        text = text.replace('\u00b7', '-'); // middot

        // CRLF must be handled before a lone CR, otherwise "\r\n" would become "\n\n".
        text = text.replace("\r\n", "\n"); // CRLF => LF
        text = text.replace('\r', '\n'); // lone CR => LF

		text = font.removeInvalidCharacters(text);
		
		return text;
	}
	
	@Override
	public void onError(int adState) {
		// Errors that arrive after an ad or the static fallback is showing are ignored.
		if (!showingLoading) {
			return;
		}
		Director.runOnMainThread("onError", () -> {
			if (nativeViewArea != null) {
				nativeViewArea.removeFromParent();
			}
			// Falls back to the "staticAd" sequence after removing the native overlay.
			animationView.setSequence(adAnimation.getSequence("staticAd"));
			showingLoading = false;
		});
	}
	
	/**
	 * Video listener that mutes game music while the video plays with sound, and restores it on
	 * pause, end or mute.
	 */
	private static class VideoPlaybackAudioMuter extends VideoController.VideoLifecycleCallbacks {
		private VideoController video;
		VideoPlaybackAudioMuter(VideoController video) {
			this.video = video;
		}
		public void detach() {
			resumeOtherAudio();
			// Once video is null, muteOtherAudio does nothing, though later resume calls still
			// post their restore.
			video = null;
		}
		
		private void muteOtherAudio() {
			if (video != null) {
				// playback state 1: playing
				if (!video.isMuted() && video.getPlaybackState() == 1) {
					Director.runOnMainThread("muteOtherAudio", () -> SoundManager.setMusicMuted(true));
				}
			}
		}
		
		private void resumeOtherAudio() {
			Director.runOnMainThread("resumeOtherAudio", () -> {
				Sound.otherAudioMayHaveFinished();
				SoundManager.initializeSoundStates();
			}, Sound.isOtherAudioPlaying() ? 0.1f : 0);
		}

        public void Start() {
            muteOtherAudio();
        }

        @Override
        public void onVideoPlay() {
            muteOtherAudio();
        }

        @Override
        public void onVideoPause() {
            resumeOtherAudio();
        }

        @Override
        public void onVideoEnd() {
            resumeOtherAudio();
        }

        @Override
        public void onVideoMute(boolean b) {
            // True means the video was muted, so game audio comes back; unmuting re-runs the
            // playing check.
            if (b) {
                resumeOtherAudio();
            } else {
                muteOtherAudio();
            }
        }
    }

    /**
     * FrameLayout hosting the native ad view; it lets its children handle key and touch events
     * first, then forwards the same events to the game's main view.
     */
    private static class PassthroughView extends FrameLayout {
	    /**
	     * Captured when the host is constructed and used as the target of every forwarded event.
	     */
	    private android.view.View parentView = Director.getView();
	    private int my_pos_on_screen[] = new int[2];

        public PassthroughView() {
            super(MainApplication.getMainApplication());
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            super.onKeyDown(keyCode, event);
            return parentView.onKeyDown(keyCode, event);
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            super.onKeyUp(keyCode, event);
            return parentView.onKeyUp(keyCode, event);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            super.dispatchTouchEvent(event);
            // The event is shifted by this view's screen position before it reaches the game view;
            // offsetLocation changes the same event object that the children already received.
            getLocationOnScreen(my_pos_on_screen);
            event.offsetLocation(my_pos_on_screen[0], my_pos_on_screen[1]);
            return parentView.dispatchTouchEvent(event);
        }
    }
}
