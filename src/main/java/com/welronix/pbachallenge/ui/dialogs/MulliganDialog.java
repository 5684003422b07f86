/*
 * Shows a timed dialog that offers a rewarded video in exchange for a mulligan, and reports the
 * outcome once through a callback. display fills in the texts and starts a one-second countdown;
 * when the countdown reaches zero, or the left button is pressed, the delegate records a cancel
 * action and dismisses. The chosen action is kept in the shared action field and acted on only
 * after the dismiss sequence finishes: a watch action plays the ad, and any action other than none
 * reports false. finish hands the result to the callback and then clears it, so later paths report
 * nothing.
 */
package com.welronix.pbachallenge.ui.dialogs;

import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.AdManager;
import com.welronix.ui.View;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.RepeatAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationUtils;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.AnimationButton;
import com.welronix.ui.control.DialogView;
import com.welronix.util.Dictionary;

import java.util.Locale;

public class MulliganDialog extends Dialog
{

	/**
	 * Set by the delegate just before dismiss and read in didFinishSequence. It starts at 0, which
	 * equals ACTION_NONE, so a sequence that ends before any choice does nothing.
	 */
	private int action;

	public interface MulliganDialogCallback {
		/**
		 * A Mulligan Dialog callback.
		 *
		 * @param mulliganIssued true if a rewarded video was watched to completion.
		 */
		public void run(boolean mulliganIssued);
	}

	private String titleText;
	private String warningText;
	private String retryText;
	private String dismissText;
	private MulliganDialogCallback completion;
	/**
	 * Shown as :SS. display also passes the current value, 30 at that point, as the repeat count
	 * of the tick action.
	 */
	private int secondsRemaining = 30;
	private MulliganDelegate delegate;

	public MulliganDialog(SaveGame saveGame, String titleText, String warningText, String retryText, String dismissText, MulliganDialogCallback completion) {
		super(saveGame);
		this.titleText = titleText;
		this.warningText = warningText;
		this.retryText = retryText;
		this.dismissText = dismissText;
		this.completion = completion;

		// Loads the ad for the same placement that watchVideo later shows, ahead of the dismiss
		// animation.
		AdManager.preloadAd(saveGame, AdManager.Point.MULLIGAN_WATCH_VIDEO);
	}

	@Override
	protected String getAnimationFileName() {
		return "dialog_mulligan.animation";
	}

	@Override
	protected DialogDelegate createDelegate() {
		// The delegate is kept in a field as well as returned, because the countdown in display
		// calls its timeUp.
		return delegate = new MulliganDelegate();
	}

	@Override
	public void display () {
		super.display();
		// Each label is set in every sequence, so the text holds whichever sequence plays.
		AnimationUtils.setPropertyInAllSequences(getAnimation(), "dialogTitle", AnimationSequence.Property.TEXT, titleText);
		AnimationUtils.setPropertyInAllSequences(getAnimation(), "dialogContentSmall", AnimationSequence.Property.TEXT, warningText);
		AnimationUtils.setPropertyInAllSequences(getAnimation(), "dialogContentLarge1", AnimationSequence.Property.TEXT, retryText);
		// Each tick lowers the count and shows it with two digits, so 9 becomes :09. At 0 the
		// delegate cancels exactly as the left button does.
		addAction(new RepeatAction(new SequenceAction(new WaitAction(1), new CallFunctionAction(()-> {

			secondsRemaining -= 1;
			com.welronix.pbachallenge.util.AnimationUtils.setPropertyInAllSequences(getAnimation(), "dialogContentSmall1", AnimationSequence.Property.TEXT, String.format(Locale.US, ":%02d", secondsRemaining));

			if (secondsRemaining == 0) {
				delegate.timeUp();
			}

		})), secondsRemaining));
	}

	private class MulliganDelegate extends DialogDelegate {

		private static final int ACTION_NONE = 0;
		private static final int ACTION_WATCH = 1;
		private static final int ACTION_CANCEL = 2;

		/**
		 * Runs after any sequence ends, including the dismiss sequence. Acting here rather than in
		 * the button handlers lets the dialog finish animating out before the ad or the callback
		 * runs.
		 */
		@Override
		public void didFinishSequence(AnimationView animationView, AnimationSequence sequence) {
			super.didFinishSequence(animationView, sequence);

			if (action == ACTION_WATCH) {
				watchVideo();
			} else if (action != ACTION_NONE) {
				finish(false);
			}

		}

		@Override
		protected void configureAnimationButton(AnimationView animationView, AnimatedViewInfo viewInfo, AnimationButton button, Dictionary info, String sequence) {
			super.configureAnimationButton(animationView, viewInfo, button, info, sequence);
			// The offer-wall button keeps only its main title; its second title and its currency
			// icon are removed.
			if(viewInfo.getIdentifier().equals("button_tapjoy")){
				Animation animation = button.getAnimation();
				com.welronix.pbachallenge.util.AnimationUtils.removeView(animation, "buttonTitle2");
				com.welronix.pbachallenge.util.AnimationUtils.removeView(animation, "currency_pin_small_rotated_png");
			}
		}

		@Override
		public void applyStaticConfig(AnimationView animationView, AnimatedViewInfo viewInfo, View target) {
			super.applyStaticConfig(animationView, viewInfo, target);
			// The grey left button shows the caller's dismissText.
			if(viewInfo.getIdentifier().equals("button_grey_L"))
				((AnimationButton)target).setTitle(dismissText);
		}

		@Override
		public void leftButton () {
			action = ACTION_CANCEL;
			dismiss();
		}

		private void watch () {
			action = ACTION_WATCH;
			dismiss();
		}

		/**
		 * Has the same effect as leftButton, so a timeout reports false to the callback.
		 */
		public void timeUp() {
			action = ACTION_CANCEL;
			dismiss();
		}

		private void watchVideo(){
			// COMPLETED grants the mulligan. CONTENT_UNAVAILABLE opens a retry dialog that either
			// calls watchVideo again or reports false. Every other result reports false.
			AdManager.watchAd(saveGame, AdManager.Point.MULLIGAN_WATCH_VIDEO, (game, point, result) -> {
				switch(result){
					case COMPLETED:
						finish(true);
						break;
					case CONTENT_UNAVAILABLE:
						AnimationDialog dialog = AnimationDialog.createDialog(null, "Video unavailable", "Unable to load video.", "Try again?", "Retry", "Cancel");
						dialog.showNonModal(()-> {
							if(dialog.getResult() == DialogView.DialogResult.OK)
								watchVideo();
							else
								finish(false);
						});
						break;
					default:
						finish(false);
				}
			});
		}

		private void finish(boolean mulliganIssued){
			// The null guard means retries, timeouts and repeated sequence ends deliver at most
			// one result.
			if(completion != null) {
				completion.run(mulliganIssued);
				completion = null; // only run one time
			}
		}
	}

}
