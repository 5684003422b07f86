/*
 * Extends the ad animation delegate so animator ads can close themselves after an in-app purchase,
 * show countdowns on labels that carry an expiration timestamp, and pick a nested animation
 * sequence by player level. A static block wraps the registered "button" view updater when the
 * class is initialized: after the original updater runs, each button whose static config sets
 * closeAdOnIAP gets a hidden CloseOnIAPListener child. That child observes "purchaseComplete"
 * while it is in a window and calls close on the delegate. didLoadView and applyStaticConfig both
 * write keyframes at frame 0 of the view's sequence, so their changes apply from the start of
 * playback.
 */
package com.welronix.pbachallenge.util;

import com.welronix.ads.concreteads.AdView;
import com.welronix.ads.concreteads.AdView.AdViewAnimationViewDelegate;
import com.welronix.pbachallenge.ui.PBAAnimationButton;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.pbachallenge.util.IssueManager.IssueType;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.Window;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationSequence.AnimationSequenceAction;
import com.welronix.ui.animation.AnimationSequence.Property;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.animation.AnimationViewCommonDelegate;
import com.welronix.ui.animation.AnimationViewCommonDelegate.CustomViewUpdater;
import com.welronix.ui.control.AnimationButton;
import com.welronix.util.Assert;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyListFetcher;

public class AnimatorAdDelegate extends AdViewAnimationViewDelegate {

	static {
		// The previous updater is captured before being replaced, so the wrapper can run it first
		// and only add behaviour on top.
		final CustomViewUpdater originalButtonUpdater = getCustomViewUpdater("button");
		addCustomViewUpdater("button", new CustomViewUpdater() {
			@Override
			public void update(AnimationViewCommonDelegate delegate, String sequence, Dictionary staticConfig,
					AnimationView animationView, AnimatedViewInfo viewInfo, View subview) {
				originalButtonUpdater.update(delegate, sequence, staticConfig, animationView, viewInfo, subview);
				// The cast requires every "button" subview to be a PBAAnimationButton; any other
				// type throws ClassCastException here.
				AnimationButton button = (PBAAnimationButton) subview;
				if (staticConfig.getBoolean("closeAdOnIAP")) {
					boolean animatorAdDelegate = delegate instanceof AnimatorAdDelegate;
					Assert.isTrue(animatorAdDelegate, "closeAdOnIAP used with non-AnimatorAdDelegate: " + delegate);
					// The instanceof result is checked again so another delegate type is never
					// cast even if the assertion does not halt. The "iapCloser" ID lookup keeps
					// repeated updates of the same button from adding a second listener.
					if (animatorAdDelegate && button.getViewWithID("iapCloser") == null) {
						SaveGame saveGame = SaveManager.getCurrentSaveGameOrNull();
						CloseOnIAPListener iapCloser = new CloseOnIAPListener((AnimatorAdDelegate) delegate);
						iapCloser.setID("iapCloser");
						button.addSubview(iapCloser);
						// The diagnostic with the premium balance is logged only when a save game
						// is loaded.
						if (saveGame != null) {
							IssueManager.LogIssue(IssueType.IAP,
									"Added IAP button listener. pins: " + saveGame.currency.premium.getBalance());
						}
					}
				}

			}
		});
	}

	/**
	 * Has interaction disabled so it never takes touches; it exists only to tie a purchase
	 * observer's lifetime to the button being in a window.
	 */
	private static class CloseOnIAPListener extends View {

		private final AnimatorAdDelegate animationDelegate;

		CloseOnIAPListener(AnimatorAdDelegate animationDelegate) {
			this.animationDelegate = animationDelegate;
			setInteractionEnabled(false);
		}

		private void purchaseComplete(Notification notification) {
			animationDelegate.close();
		}

		@Override
		public void didMoveFromWindow(Window oldParent) {
			// A null old parent means the view has just been added to a window, so observation
			// starts. Any other move drops all of its observations, so a removed button no longer
			// closes the ad.
			if (oldParent == null) {
				NotificationCenter.getDefaultCenter().addObserver(this, "purchaseComplete", "purchaseComplete", null);
			} else {
				NotificationCenter.getDefaultCenter().removeObserver(this);
			}
		}



	}

	public AnimatorAdDelegate(AdView adView) {
		super(adView);
	}

	@Override
	public View didLoadView(AnimationView animationView, View view, AnimatedViewInfo viewInfo) {
		// Only labels are handled. A positive expirationTimestamp installs a frame-0 action that
		// starts a countdown and also sets frame-0 text to the formatted expiration date.
		if (viewInfo.getType() == AnimatedViewInfo.Type.LABEL) {
			final Dictionary staticConfig = animationView.getSequence().getStaticConfig(viewInfo);
			final long expirationTimestamp = staticConfig.getLong("expirationTimestamp");
			if (expirationTimestamp > 0) {
				animationView.getSequence().addKeyFrame(viewInfo, Property.ACTIONS, 0,
						new AnimationSequenceAction() {

							@Override
							public void run(AnimationSequence sequence, AnimatedViewInfo info, View subview) {
								// this ensures that this action is only run once (even if there's a loop)
								sequence.removeKeyFrame(info, Property.ACTIONS, 0);
								// The countdown continues only while the base timer condition
								// holds and the label is visible on screen.
								TimeUtils.createCountdownTimer(new TimeUtils.AnimationCountdownTimer(
										sequence.getAnimation(), sequence.getName(), info.getIdentifier(),
										expirationTimestamp, null) {
									@Override
									public boolean shouldContinueTimer() {
										return super.shouldContinueTimer() && subview.isVisibleOnScreen();
									}
								});
							}
						});
				animationView.getSequence().setProperty(viewInfo, Property.TEXT, 0,
						TimeUtils.getDisplayExpirationDate(expirationTimestamp));
			}
		}
		return view;
	}

	@Override
	public void applyStaticConfig(AnimationView animationView, AnimatedViewInfo viewInfo, View subview) {
		super.applyStaticConfig(animationView, viewInfo, subview);

		// For nested animation views, static config keys of the form "levelN" map a minimum player
		// level to a sequence name.
		if (viewInfo.getType() == AnimatedViewInfo.Type.ANIMATION_VIEW) {
			final int playerLevel;
			final Dictionary staticConfig = animationView.getSequence().getStaticConfig(viewInfo);

			RunnableWithResult<Integer> levelResult = new RunnableWithResult<Integer>() {
				@Override
				public void run() {
					SaveGame saveGame = SaveManager.getCurrentSaveGameOrNull();
					if (saveGame != null) {
						this.result = saveGame.experienceManager.getLevel();
					} else {
						this.result = 1;
						Log.w("Save game unavailable for checking player level when loading animator ad.");
					}
				}
			};
			// result is read right after this call, so the code depends on runOnMainThread waiting
			// for the runnable when passed true. Without a save game, the level is 1.
			Director.runOnMainThread("applyStaticConfig", levelResult, true);
			playerLevel = levelResult.result;
			int bestMatch = 0;
			String bestSequence = null;
			// With level1→"a", level5→"b", level10→"c" and player level 7, bestMatch goes 1 then
			// 5, and "b" wins. Non-numeric suffixes become -1 and never match. On equal levels,
			// the later key in iteration wins because of >=.
			for (String key : staticConfig.keySet()) {
				if (key.length() > 5 && key.startsWith("level")) {
					int sequenceLevel = PropertyListFetcher.convertToInt(key.substring(5), -1);
					if (sequenceLevel <= playerLevel && sequenceLevel >= bestMatch) {
						bestMatch = sequenceLevel;
						bestSequence = staticConfig.getString(key);
					}
				}
			}
			// The chosen name is applied only if the animation actually has that sequence;
			// otherwise the view's sequence is left as it was.
			if (bestSequence != null && animationView.getSequence().getAnimation().getSequence(bestSequence) != null) {
				animationView.getSequence().addKeyFrame(viewInfo, Property.SEQUENCE_NAME, 0, bestSequence);
			}
		}

	}

	public String getAnalyticsSourceForButton(PBAAnimationButton button) {
		// Builds an analytics source such as "ad:NAME@POINT" from the ad view's name and ad point.
		return String.format("ad:%s@%s", adView.getAdName(), adView.getAdPoint());
	}

}
