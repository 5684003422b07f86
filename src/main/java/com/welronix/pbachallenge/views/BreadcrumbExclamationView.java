/*
 * Shows an exclamation animation that can be switched on or off, either at once or with a short
 * intro or fade. A delegate swaps in the steady "breadcrumb_exclamation" sequence whenever any
 * sequence finishes, so the intro flows into it and the steady one restarts itself.
 */
package com.welronix.pbachallenge.views;

import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.ui.View;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.FadeAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;

public class BreadcrumbExclamationView extends View {
	/**
	 * Starts true because the constructor already plays the steady sequence.
	 */
	private boolean exclamationShowing = true;
	private AnimationView animationView;
	private BreadcrumbExclamationAnimationDelegate delegate;

	/**
	 * Loaded once and shared by every instance.
	 */
	private static Animation animation = Animation.load("breadcrumb_exclamation.animation", false); //$NON-NLS-1$

	private class BreadcrumbExclamationAnimationDelegate extends AnimationDelegate {
		public void didFinishSequence(AnimationView about, AnimationSequence animationView) {
			AnimationSequence theSequence = animation.getSequence("breadcrumb_exclamation"); //$NON-NLS-1$
			about.setSequence(theSequence);
		}
	}

	public BreadcrumbExclamationView() {
		animationView = new AnimationView();
		delegate = new BreadcrumbExclamationAnimationDelegate();
		animationView.setDelegate(delegate);
		AnimationSequence theSequence = animation.getSequence("breadcrumb_exclamation"); //$NON-NLS-1$
		animationView.setSequence(theSequence);
		addSubview(animationView);
		setInteractionEnabled(false);
		sizeToFit();
	}

	public void setExclamationShowing(boolean showing, boolean animate) {
		// A call that asks for the current state does nothing.
		if (exclamationShowing != showing) {
			exclamationShowing = showing;

			// Cancels a running fade-out so that it cannot hide the view after it has been shown
			// again.
			removeAllActions();

			if (animate) {
				if (exclamationShowing) {
					// Opacity is reset because a cancelled fade may have left the view partly
					// transparent.
					setOpacity(1.0f);
					setVisible(true);
					AnimationSequence theSequence = animation.getSequence("breadcrumb_exclamation_in"); //$NON-NLS-1$
					animationView.setSequence(theSequence);
				} else {
					addAction(new SequenceAction(new FadeAction(BreadcrumbExclamationView.this, 0.25f, 0.0f),
							new CallFunctionAction(new Runnable() {
								public void run() {
									setVisible(false);
									// Once hidden, no sequence is left playing for the finish
									// delegate to restart.
									animationView.setSequence(null);
								}
							})));
				}
			} else {
				if (exclamationShowing) {
					setOpacity(1.0f);
					setVisible(true);
					AnimationSequence theSequence = animation.getSequence("breadcrumb_exclamation"); //$NON-NLS-1$
					animationView.setSequence(theSequence);
				} else {
					setVisible(false);
					animationView.setSequence(null);
				}
			}
		}
	}

}
