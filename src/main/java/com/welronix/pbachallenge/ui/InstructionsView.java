/*
 * Full-screen scrolling instructions dialog whose animation file depends on whether this is an
 * Amazon build. Its delegate hands the content scroll view to setScrollView before the default
 * configuration runs, and setScrollView subscribes to that view's scroll notifications. The first
 * time the user reaches the last vertical page of multi-page content, one analytics event is
 * logged.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.ScrollView;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

public class InstructionsView extends FullScreenScrollingDialog {
	private ScrollView scrollView;
	/**
	 * Set once per instance, so the analytics event is logged at most once.
	 */
	private boolean loggedRead;

	@Override
	protected String getAnimationFileName() {
		return MainApplication.getMainApplication().isAmazonBuild() ? "instructions_amazon.animation" : "instructions.animation";
	}

	@Override
	protected String getContentSequenceName() {
		return "instructions";
	}

	@Override
	protected FullScreenScrollingAnimationDelegate createDelegate() {
		return new InstructionsViewDelegate();
	}

	private class InstructionsViewDelegate extends FullScreenScrollingAnimationDelegate {
		@Override
		protected void configureScrollViewContent(AnimationView animationView, AnimatedViewInfo viewInfo, ScrollView scrollView) {
			setScrollView(scrollView);
			super.configureScrollViewContent(animationView, viewInfo, scrollView);
		}
	}
	
	private void setScrollView(ScrollView newScrollView) {
		// Moves the subscription only when the view actually changes, so scrolling in a replaced
		// view no longer counts.
		if (scrollView != newScrollView) {
			if (scrollView != null) {
				NotificationCenter.getDefaultCenter().removeObserver(this, "ScrollViewDidScrollNotification", scrollView);
			}
			scrollView = newScrollView;
			if (newScrollView != null) {
				NotificationCenter.getDefaultCenter().addObserver(this, "scrollViewDidScroll", "ScrollViewDidScrollNotification", newScrollView);
			}
		}
	}
	
	private void scrollViewDidScroll(Notification note) {
		if (!loggedRead) {
			// Single-page content never logs. For example, with 3 pages the event fires once the
			// current page reaches 2, which is 3 - 1.
			boolean isLastPage = scrollView.getPageCountY() > 1;
			if (!loggedRead && isLastPage && scrollView.getCurrentPageY() >= scrollView.getPageCountY() - 1) {
				loggedRead = true;
				Analytics.logEvent("Instructions Completely Read");
			}
		}
	}
}
