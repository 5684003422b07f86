/*
 * Presents the instructions as a full-screen scrolling dialog. The animation file depends on the
 * build, and the "controls" section shows controller, remote or touch help depending on the
 * device. The delegate watches its scroll view and logs a single analytics event once the reader
 * reaches the last page. The delegate also opens the support request dialog and the privacy
 * policy.
 */
package com.welronix.pbachallenge.ui.dialogs;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.support.SupportManager;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.ScrollView;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

public class InstructionsView extends FullScreenScrollingDialog {
	public InstructionsView(SaveGame saveGame) {
		super(saveGame);
	}

	@Override
	protected String getAnimationFileName() {
		return MainApplication.getMainApplication().isAmazonBuild() ? "instructions_amazon.animation" : "instructions.animation";
	}

	@Override
	protected String getContentSequenceName() {
		return "instructions";
	}
	
	@Override
	protected void animationCreated() {
		String sequenceName;
		// TV variants choose between controller and remote help based on whether a controller is
		// present; every other device gets touch help.
		if (MainApplication.getMainApplication().isTVVariant()) {
			sequenceName = MainApplication.getMainApplication().isControllerPresent() ? "controls_controller" : "controls_remote";
		} else {
			sequenceName = "controls_touch";
		}
		AnimationUtils.setProperty(getAnimation(), "instructions", "controls", AnimationSequence.Property.SEQUENCE_NAME, sequenceName);
	}

	@Override
	protected DialogDelegateInterface createDelegate() {
		return new InstructionsViewDelegate(this);
	}
	
	public static class InstructionsViewDelegate extends StaticFullScreenScrollingAnimationDelegate {
		private ScrollView scrollView;
		/**
		 * Makes sure the "completely read" event is logged at most once for each delegate.
		 */
		private boolean loggedRead;
		
		public InstructionsViewDelegate(Dialog dialog) {
			super(dialog);
		}
		
		@Override
		protected void configureScrollViewContent(AnimationView contentAnimationView, AnimatedViewInfo contentNode, ScrollView scrollView, Dictionary contentParams) {
			// The scroll view is stored before the content is configured, so scroll notifications
			// are observed from the start.
			setScrollView(scrollView);
			super.configureScrollViewContent(contentAnimationView, contentNode, scrollView, contentParams);
		}
		
		private void setScrollView(ScrollView scrollView) {
			// Passing the same view again does nothing; a new view moves the observer from the old
			// view to the new one, and null only removes it.
			if (this.scrollView != scrollView) {
				if (this.scrollView != null) {
					NotificationCenter.getDefaultCenter().removeObserver(this, "ScrollViewDidScrollNotification", this.scrollView);
				}
				this.scrollView = scrollView;
				if (this.scrollView != null) {
					NotificationCenter.getDefaultCenter().addObserver(this, "scrollViewDidScroll", "ScrollViewDidScrollNotification", scrollView);
				}
			}
		}

		@SuppressWarnings("unused")
		private void scrollViewDidScroll(Notification notification) {
			if (!loggedRead) {
				// Instructions that fit on one page never need scrolling, so they never log the
				// event.
				boolean needsToScroll = scrollView.getPageCountY() > 1;
				// The event fires when the current page reaches the last page.
				if (!loggedRead && needsToScroll && scrollView.getCurrentPageY() >= scrollView.getPageCountY() - 1) {
					loggedRead = true;
					Analytics.logEvent("Instructions Completely Read");
				}
			}
		}

		@SuppressWarnings("unused")
		private void submitSupportRequest() {
			SupportManager.getInstance().showSupportRequestDialog();
		}

		@SuppressWarnings("unused")
		private void showPrivacyPolicy()
		{
			MainApplication.getMainApplication().showPrivacyPolicy();
		}
	}
}
