/*
 * Shows a dialog with a scrolling panel whose content switches between the mail list, social, help
 * and about pages, each loaded from an animation file into one reused content view. The inner
 * delegate gets the scroll view and builds its content view in configureScrollViewContent, and
 * every page method relies on those two fields through showScrollingContent. Each time the dialog
 * appears it opens the mail page. A static flag shared by all instances records whether the mail
 * list is on screen. Opening the mail page sets the flag; switching to another page or the dialog
 * disappearing clears it and posts INBOX_STOPPED_DISPLAYING.
 */
package com.welronix.pbachallenge.ui.dialogs;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.gameservices.AchievementManager;
import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.pbachallenge.ui.PBAAnimationButton;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.ScrollView;
import com.welronix.util.Dictionary;
import com.welronix.util.NotificationCenter;

public class InboxDialog extends Dialog {
	/**
	 * Posted when the InboxDialog stops showing the mail list.
	 */
	public static final String INBOX_STOPPED_DISPLAYING = "inboxStoppedDisplaying";
	
	/**
	 * Static, so it is shared by every InboxDialog instance; it is true only from mail() until
	 * another page opens or the dialog disappears.
	 */
	private static boolean inboxDisplaying;
	public static boolean isInboxDisplaying() {
		return inboxDisplaying;
	}

	public InboxDialog(SaveGame saveGame) {
		super(saveGame);
	}
	
	@Override
	protected String getAnimationFileName() {
		// The superclean build uses its own dialog layout; dialogWillAppear and mail() make the
		// same switch.
		if (MainApplication.getMainApplication().isSuperclean()) {
			return "dialog_inbox_clean.animation";
		}
		return "dialog_inbox.animation";
	}

	@Override
	protected DialogDelegateInterface createDelegate() {
		return new InboxDialogDelegate();
	}
	
	@Override
	protected void dialogWillAppear() {
		// The mail radio button is selected only outside superclean mode, but the mail page is
		// opened in both modes, so the dialog always starts on mail.
		if (!MainApplication.getMainApplication().isSuperclean()) {
			((PBAAnimationButton)getViewWithID("radio_button_mail")).setSelected(true);
		}
		((InboxDialogDelegate)delegate).mail();
	}
	
	@Override
	protected void dialogDidDisappear() {
		// Posts every time the dialog disappears, whichever page was showing.
		setInboxNoLongerDisplaying();
	}
	
	/**
	 * Called both on page switches and on disappearance, so observers can receive the notification
	 * even when the flag was already false.
	 */
	private void setInboxNoLongerDisplaying() {
		inboxDisplaying = false;
		NotificationCenter.getDefaultCenter().postNotificationOnMainThread(INBOX_STOPPED_DISPLAYING, this);
	}
	
	/**
	 * Owns the single scroll view and content view that all pages share; each page method swaps
	 * the sequence shown in that content view.
	 */
	private class InboxDialogDelegate extends DialogDelegate {
		
		private ScrollView scrollView;
		private AnimationView scrollViewContent;
		
		private AnimationDelegate currentDelegate;

		private void social() {
			setInboxNoLongerDisplaying();
			Analytics.logEvent("View Shown", "Social", "view");
			showScrollingContent(getAnimation().getSequence("social"), null);
		}
		
		private void mail() {
			// Set before the list is built, so isInboxDisplaying() reports true for the whole time
			// the mail page is shown.
			inboxDisplaying = true;
			Analytics.logEvent("View Shown", "Mail", "view");
			Analytics.logEvent("Inbox Opened");
			AchievementManager.unlock(AchievementManager.StandardAchievement.INBOX);
	        Animation animation = Animation.load(MainApplication.getMainApplication().isSuperclean() ? "inbox_list_clean.animation" : "inbox_list.animation", true);

	        // setupInbox edits this sequence in place to match the current item count, and only
	        // then is it shown.
	        AnimationSequence list = animation.getSequence("list");
			InboxViewDelegate helper = new InboxViewDelegate(InboxDialog.this);
			helper.setupInbox(list);
			showScrollingContent(list, helper);
		}
		
		private void help() {
			setInboxNoLongerDisplaying();
			Analytics.logEvent("View Shown", "Help", "view");
			Animation animation = null;
			if(MainApplication.getMainApplication().isAmazonBuild())
				animation = Animation.load("instructions_amazon.animation", true);
			else
				animation = Animation.load("instructions.animation", true);
			
			InstructionsView.InstructionsViewDelegate helper = new InstructionsView.InstructionsViewDelegate(InboxDialog.this);
			showScrollingContent(animation.getSequence("instructions"), helper);
		}
		
		private void about() {
			setInboxNoLongerDisplaying();
			Analytics.logEvent("View Shown", "About", "view");
			Animation animation = Animation.load("about.animation", true);
			
			AboutView.AboutViewDelegate helper = new AboutView.AboutViewDelegate(InboxDialog.this);
			helper.setupAboutAnimation(animation);
			
			showScrollingContent(animation.getSequence("aboutInfo"), helper);
		}
		
		private void facebook() {
			AchievementManager.unlock(AchievementManager.StandardAchievement.FACEBOOK);
			MainApplication.getMainApplication().gotoURL("http://www.gamestudio.example/redir/pbavc_android_facebook.html");
		}

		private void twitter() {
			AchievementManager.unlock(AchievementManager.StandardAchievement.TWITTER);
			MainApplication.getMainApplication().gotoURL("http://www.gamestudio.example/redir/pbavc_android_twitter.html");
		}
		
		private void rightButton() {
			dismiss();
		}
		
		/**
		 * With no helper, the dialog delegate itself serves the sequence's views. This is how the
		 * social page is handled.
		 */
		private void showScrollingContent(AnimationSequence sequence, AnimationDelegate helper) {
			if (helper != null) {
				scrollViewContent.setDelegate(helper);
			} else {
				scrollViewContent.setDelegate(this);
			}
			scrollViewContent.setSequence(sequence);
			// The wrapper takes the scroll view's width and the content's height so that it can
			// scroll vertically. Centering example: scroll width 600 and content width 500 give x
			// = 50.
			scrollViewContent.getSuperview().setSize(scrollView.getWidth(), scrollViewContent.getHeight());
			scrollViewContent.setX((scrollView.getWidth() - scrollViewContent.getWidth())/2.0f);
			// The scroll extent is recomputed for the new content height, then the view jumps to
			// the top at once and also issues an animated scroll to the same page.
			scrollView.resetScrollSize();
			scrollView.scrollToPage(0, 0, false);
			scrollView.scrollToPage(0, 0, true);
		}
		
		@Override
		protected void configureScrollViewContent(AnimationView parent,	AnimatedViewInfo parentInfo, ScrollView scrollView, Dictionary dict) {
			// Sets the only assignments of scrollView and scrollViewContent; a page method that
			// ran before this would dereference null fields.
			this.scrollView = scrollView;
			View content = scrollView.getContentView();
			// Clears whatever the layout put in the scroll view, leaving one content view that is
			// reused for every page.
			content.removeAllSubviews();
			scrollViewContent = new AnimationView();
			scrollViewContent.setCullRenderingOfClippedViews(true);
			content.addSubview(scrollViewContent);
			scrollView.setClippingEnabled(true);
		}
	}
}
