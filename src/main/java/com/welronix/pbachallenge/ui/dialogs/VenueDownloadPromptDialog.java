/*
 * Asks the player to confirm downloading a venue package, showing its name, image and download
 * size, plus a price and a Buy button when pinCost is above zero. Pressing the right button marks
 * the download as started, dismisses the dialog, starts the download through VenuePackageLoader,
 * and opens a DownloadingDialog that receives both callbacks. If the dialog disappears any other
 * way, it logs an abort event and runs onCancelOrError. The startedDownload flag stops that path
 * from firing once the download has begun.
 */
package com.welronix.pbachallenge.ui.dialogs;

import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.gamedata.VenuePackageLoader;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.StringUtils;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationUtils;
import com.welronix.ui.animation.AnimationView;

public class VenueDownloadPromptDialog extends ContentDialog
{
	/**
	 * Stays false unless rightButton runs, and dialogDidDisappear checks it to tell a cancel from
	 * a confirmed download.
	 */
	private boolean startedDownload;
	private Location location;
	private int pinCost;
	/**
	 * onCancelOrError is null-checked here before running. Both callbacks are passed on unchanged
	 * to the DownloadingDialog.
	 */
	private Runnable onCancelOrError, onComplete;
	
	public VenueDownloadPromptDialog(SaveGame saveGame, Location location, int pinCost, Runnable onCancelOrError, Runnable onComplete)
	{
		super(saveGame);
		
		this.location = location;
		this.pinCost = pinCost;
		this.onCancelOrError = onCancelOrError;
		this.onComplete = onComplete;
	}
	
	@Override
	protected DialogDelegateInterface createDelegate()
	{
		return new VenueDownloadPromptDialogDelegate();
	}

	@Override
	protected String getContentFileName()
	{
		return "dialogcontent_venuedownload.animation";
	}
	
    @Override
    protected String getDialogTitle()
    {
    	return "Download " + location.getName();
    }
    
    @Override
    protected String getRightButtonTitle()
    {
    	// A pinCost of 0 or below counts as free and shows "Download".
    	if (pinCost > 0)
    	{
    		return "Buy";
    	}
    	else
    	{
    		return "Download";
    	}
    }
	
	private void configureAnimation(Animation animation)
	{
		AnimationSequence seq = animation.getSequence("content");
		// The size text comes from the loader's size for this location, formatted by
		// StringUtils.formatSize.
		AnimationUtils.setProperty(animation, seq, "venuesize", AnimationSequence.Property.TEXT, StringUtils.formatSize(VenuePackageLoader.getInstance().sizeOfObject(location)));
		AnimationUtils.setProperty(animation, seq, "venuename", AnimationSequence.Property.TEXT, location.getName());
		
		String imageName = location.getQuickplayImageName();
		// Swaps the placeholder image in the content animation for this venue's quickplay image,
		// and the image property then selects it.
		AnimationUtils.addSubstituteImage(animation, "location_quickplay_chameleon.ctx", imageName);
		AnimationUtils.setProperty(animation, seq, "venueimage", AnimationSequence.Property.IMAGE_NAME, imageName);
		
		// Show the buy or the free prompt
        AnimationUtils.setProperty(animation, seq, "prompt", AnimationSequence.Property.SEQUENCE_NAME, pinCost > 0 ? "buy" : "free");

		// Update the price
		AnimationUtils.setProperty(animation, "buy", "venueprice", AnimationSequence.Property.TEXT, String.valueOf(pinCost));
	}
	
	@Override
	protected void dialogDidDisappear()
	{
		// Runs after every disappearance, including the one caused by rightButton's own dismiss.
		if (!startedDownload)
		{
			Analytics.logEventWithTarget("Circuit Download Aborted", 2, location.getIdentifier(), "location");
			if (onCancelOrError != null)
			{
				onCancelOrError.run();
			}
		}
	}
	
	private class VenueDownloadPromptDialogDelegate extends DialogDelegate
	{
		@Override
		protected AnimationSequence getCustomViewSequence(AnimationView animationView, AnimatedViewInfo viewInfo, AnimationView customView, Animation childAnimation)
		{
			// The child animation is configured each time its sequence is requested, and the
			// "content" sequence that configureAnimation just filled is returned.
			VenueDownloadPromptDialog.this.configureAnimation(childAnimation);
			return childAnimation.getSequence("content");
		}
		
		@Override
		public void dismiss()
		{
			super.dismiss();
		}
		
		@Override
		public void leftButton()
		{
			super.leftButton();
		}
		
		/**
		 * Called when the user presses the right button.
		 */
		public void rightButton()
		{
			// The flag is set before dismissing, so that dialogDidDisappear sees the download as
			// started and skips the abort event and cancel callback.
			startedDownload = true;
			super.dismiss();
			VenuePackageLoader.getInstance().download(location);
			// The DownloadingDialog takes over progress display and the callbacks for the download
			// already started on the line above.
			new DownloadingDialog<>(saveGame, VenuePackageLoader.getInstance(), location, onCancelOrError, onComplete).display();
		}
	}
}
