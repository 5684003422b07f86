/*
 * Shows a purchasable bundle as a dialog with the bundle's image and a countdown to its end date,
 * after hiding the main menu. animationCreated dismisses an inactive bundle at once. For an active
 * bundle it logs the view, subscribes to bundle disabling and starts the timer. Buying cancels the
 * timer, schedules the purchase and dismisses. Once the dismissing dialog leaves its window, its
 * observers and timer are dropped and the main menu goes back on screen.
 */
package com.welronix.pbachallenge.ui.dialogs;

import com.welronix.pbachallenge.game.Bundle;
import com.welronix.pbachallenge.sounds.SoundManager;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.pbachallenge.util.TimeUtils;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.Director;
import com.welronix.ui.Window;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

public class BundleDialog extends Dialog
{
	private Bundle bundle;
	private TimeUtils.AnimationCountdownTimer countdownTimer;
	private boolean dismissing;
	
	public BundleDialog(SaveGame saveGame, Bundle bundle)
	{
		super(saveGame);
		this.bundle = bundle;
	}

	@Override
	protected DialogDelegateInterface createDelegate()
	{
		return new BundleDialogDelegate();
	}

	@Override
	protected String getAnimationFileName()
	{
		return "dialog_bundle.animation";
	}

	private void onBundleDisabled(Notification notification)
	{
		// The dismissal is posted to the main thread rather than run inside the notification
		// callback.
		Director.runOnMainThread("Schedule dismiss", this::dismiss);
	}
	
	private class BundleDialogDelegate extends DialogDelegate
	{
		private void buy()
		{
			buyBundle();
		}
		
	}

	@Override
	protected void animationCreated()
	{
		// An inactive bundle is dismissed before any observer, timer or image substitution is set
		// up.
		if (bundle.isActive())
		{
			Analytics.logEvent("Bundle Dialog", bundle.getIdentifier(), "BundleID", String.valueOf(bundle.getKey()), "InstanceID");
			NotificationCenter.getDefaultCenter().addObserver(this, "onBundleDisabled", "disableBundlesButton", (Object)null);
			setupTimer();
			
			String imageURL = bundle.getImageURL();
			AnimationUtils.addSubstituteImage(getAnimation(), "gameBoard_surpriseShowdown_intro_background.ctx", imageURL);
			AnimationUtils.setPropertyInAllSequences(getAnimation(), "dialog_bg_png", AnimationSequence.Property.IMAGE_NAME, imageURL);
		}
		else
		{
			dismiss();
		}
	}

	@Override
	public void display()
	{
		// A main menu already off screen reports no disappearing, so the dialog is displayed at once.
		if (!saveGame.gameScene.getMainMenu().isOnScreen())
		{
			super.display();
			return;
		}
		saveGame.gameScene.getMainMenu().setOnScreen(false);
		// The main menu is hidden first, and the dialog is displayed once it reports disappearing.
		// The observer removes itself, so this happens once.
		NotificationCenter.getDefaultCenter().addObserver(this, "displayAfterMenuHidden", "PBMainMenuViewDidDisappear", null);
	}

	private void displayAfterMenuHidden(Notification notification)
	{
		NotificationCenter.getDefaultCenter().removeObserver(this, "PBMainMenuViewDidDisappear", null);
		super.display();
	}

	@Override
	public void didMoveFromWindow(Window fromWindow)
	{
		super.didMoveFromWindow(fromWindow);
		// Cleanup needs both conditions: leaving a window before dialogWillDisappear, or a window
		// change while still attached, does nothing.
		if (getWindow() == null && dismissing)
		{
			// We're done and removed, so clean up
			NotificationCenter.getDefaultCenter().removeObserver(this);
			cancelTimers();
			saveGame.gameScene.getMainMenu().setOnScreen(true);
		}
	}

	@Override
	protected boolean darkenBackground()
	{
		return false;
	}

	@Override
	protected void dialogWillDisappear()
	{
		dismissing = true;
	}

	private void cancelTimers()
	{
		if (countdownTimer != null)
		{
			countdownTimer.cancel();
			countdownTimer = null;
		}
	}

	private void buyBundle()
	{
		SoundManager.playConfirm();
		cancelTimers();
		// The timer is stopped before the purchase is scheduled on the main thread, and the dialog
		// dismisses without waiting for it.
		Director.runOnMainThread("purchaseBundle", bundle::purchase, 1);
		dismiss();
	}

	private void setupTimer()
	{
		// Converts the end date's milliseconds to whole seconds by integer division, for example
		// 90 500 ms becomes 90 s.
		long endTime = bundle.getEndDate().getTime() / 1000;
		countdownTimer = new TimeUtils.AnimationCountdownTimer(getAnimation(), "Timer", "timerText", endTime, null);
	}

}
