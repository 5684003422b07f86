/*
 * Shows a progress dialog while a venue package downloads and runs one of two callbacks when it
 * closes. The constructor subscribes to the venue load finished and failed notifications and
 * completes at once if the venue can already be loaded. When the content animation is built, the
 * custom delegate supplies the progress bar and calls configureAnimation, which starts
 * updateProgress polling every 0.7 seconds until the downloaded bytes reach the total. Finishing
 * or failing cancels the poll, shows a message and dismisses after one second. dialogDidDisappear
 * then runs onComplete, or logs the abort, optionally shows an error and runs onCancelOrError.
 */
package com.welronix.pbachallenge.ui.dialogs;

import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.gamedata.VenuePackageLoader;
import com.welronix.pbachallenge.ui.PowerBar;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.StringUtils;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationUtils;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.animation.AnimationViewCommonDelegate;
import com.welronix.ui.control.AnimationButton;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

public class VenueDownloadingDialog extends ContentDialog {
	private VenueDownloadingDialogDelegate delegate;
	private Location location;
	/**
	 * Receipt for the pending progress poll; finishing, failing and disappearing all cancel it.
	 */
	private Object runReceipt;
	/**
	 * Set only by venueLoadFinished; it decides which callback runs on close and whether the
	 * continue button is shown.
	 */
	private boolean complete;
	private Animation contentAnimation;
	private Runnable onCancelOrError;
	private Runnable onComplete;
	private boolean displayErrorMessageOnClose;
	/**
	 * Starts at -1 so the first poll updates the label and bar even at 0 bytes.
	 */
	private int lastBytes = -1;
	private PowerBar progressBar;
	
	public VenueDownloadingDialog(SaveGame saveGame, Location location, Runnable onCancelOrError, Runnable onComplete) {
		super(saveGame);
		this.location = location;
		this.onCancelOrError = onCancelOrError;
		this.onComplete = onComplete;
		NotificationCenter.getDefaultCenter().addObserver(this, "venueLoadFinished", "PBAVenueLoadFinished", null);
		NotificationCenter.getDefaultCenter().addObserver(this, "venueLoadFailed", "PBAVenueLoadFailed", null);
		progressBar = new PowerBar("powerbar_green");
		progressBar.setValue(0.0f, false);
		// When the venue is already loadable it finishes immediately; contentAnimation is still
		// null then, so the message is skipped and only the dismiss is scheduled.
		if (VenuePackageLoader.getInstance().canLoadLocation(location)) {
			// no need to do any downloading
			venueLoadFinished(null);
		}
	}

	@Override
	protected Dialog.DialogDelegateInterface createDelegate() {
		if (delegate == null) { // only actually create one delegate
			delegate = new VenueDownloadingDialogDelegate();
		}
		return delegate;
	}

	@Override
	protected String getDialogTitle() {
		return "Downloading " + location.getName() + "...";
	}
	
	private void configureAnimation(Animation animation) {
		contentAnimation = animation;
		AnimationSequence downloadingSequence = animation.getSequence("downloadingvenue");
		AnimationUtils.setProperty(animation, downloadingSequence, "venuename", AnimationSequence.Property.TEXT, location.getName());
		
		updateProgress();
	}
	
	private void updateProgress() {
		VenuePackageLoader vpl = VenuePackageLoader.getInstance();
		int downloadedBytes = vpl.downloadedBytesOfObject(location);
		int totalBytes = vpl.sizeOfObject(location);
		// The label changes only when the byte count changes, and the bar only ever moves forward.
		if (downloadedBytes != lastBytes) {
			String sizeText;
			// Once every byte has arrived, the label reads "Processing..." instead of the sizes.
			if (downloadedBytes == totalBytes) {
				sizeText = "Processing...";
			} else {
				sizeText = StringUtils.formatSize(downloadedBytes) + "/" + StringUtils.formatSize(totalBytes);
			}
			AnimationUtils.setProperty(contentAnimation, "downloadingvenue", "venuesize", AnimationSequence.Property.TEXT, sizeText);
			if (downloadedBytes > lastBytes) {
				// The fraction is capped at 1; for example, 3,000,000 of 12,000,000 bytes sets the
				// bar to 0.25.
				progressBar.setValue(Math.min((float) downloadedBytes / (float) totalBytes, 1.0f), true);
				lastBytes = downloadedBytes;
			}
		}
		
		// Reschedules itself every 0.7 seconds while bytes remain and clears the receipt once the
		// download is done.
		if (downloadedBytes < totalBytes) {
			runReceipt = Director.runOnMainThread("updateProgress", this::updateProgress, 0.7f);
		} else {
			runReceipt = null;
		}
	}
	
	private void venueLoadFinished(Notification notification) {
		// A null notification means the constructor called directly; otherwise only notifications
		// whose location is this exact object count.
		if ((notification == null) || (notification.getUserInfo().get("location") == location)) {
			Director.cancelRunOnMainThread(runReceipt);
			complete = true;
			runReceipt = null;
			int totalBytes = VenuePackageLoader.getInstance().sizeOfObject(location);
			// Fills the bar to full if the polling never saw the final byte count.
			if (lastBytes < totalBytes) {
				progressBar.setValue(1.0f, true);
			}
			displayMessageAndClose("Complete");
			setContinueButtonEnabled(true);
		}
	}
	
	private void venueLoadFailed(Notification notification) {
		// complete stays false, so closing takes the cancel path, and the flag makes that path
		// show the error dialog.
		if (notification.getUserInfo().get("location") == location) {
			Director.cancelRunOnMainThread(runReceipt);
			runReceipt = null;
			displayErrorMessageOnClose = true;
			displayMessageAndClose("Error");
		}
	}
	
	private void displayMessageAndClose(String message) {
		if (contentAnimation != null) {
			AnimationUtils.setProperty(contentAnimation, "downloadingvenue", "venuesize", AnimationSequence.Property.TEXT, message);
		}
		// The dismiss waits one second so the message stays readable.
		Director.runOnMainThread("displayMessageAndClose", this::dismiss, 1);
	}
	
	@Override
	protected void dialogWillAppear() {
		// The continue button is enabled and visible only once the download is complete.
		setContinueButtonEnabled(complete);
		super.dialogWillAppear();
	}
	
	private void setContinueButtonEnabled(boolean value) {
		View button = getViewWithID("button_blue_R");
		if (button instanceof AnimationButton) {
			((AnimationButton) button).setDisabled(!value);
			button.setVisible(value);
		}
	}
	
	@Override
	public void dismiss() {
		// Dismissal goes through the delegate that createDelegate makes once and reuses.
		delegate.dismiss();
	}
	
	@Override
	protected void dialogWillDisappear() {
		// Observers are removed as the dialog starts to disappear, so later notifications cannot
		// start another dismiss.
		NotificationCenter.getDefaultCenter().removeObserver(this, "PBAVenueLoadFinished", null);
		NotificationCenter.getDefaultCenter().removeObserver(this, "PBAVenueLoadFailed", null);
	}

	@Override
	protected void dialogDidDisappear() {
		// Runs after a dismiss and after a game reload closes the dialog, so the poll stops either way.
		Director.cancelRunOnMainThread(runReceipt);
		runReceipt = null;
		// When a game reload closes the dialog, neither callback runs.
		if (!getClosedDueToGameReload()) {
			if (complete) {
				if (onComplete != null) {
					onComplete.run();
				}
			} else {
				// Logged on every close before completion, whether the user dismissed the dialog
				// or the download failed.
				Analytics.logEventWithTarget("Circuit Download Aborted", 2, location.getIdentifier(), "location");
				if (displayErrorMessageOnClose) {
					AnimationDialog.showDialog(null, "Error", "Please ensure that you are connected to the internet and try again. If the problem persists, try restarting your device.", "Error Downloading", "OK", null);
				}
				if (onCancelOrError != null) {
					onCancelOrError.run();
				}
			}
		}

		super.dialogDidDisappear();
	}
	
	public boolean getDownloadCompleted() {
		return complete;
	}

	@Override
	protected String getContentFileName() {
		return "dialogcontent_downloadingvenue.animation";
	}
	@Override
	protected String getLeftButtonTitle() {
		return "Dismiss";
	}

	/**
	 * Returns the dialog's progress bar as the custom view for "powerbarGreen" (its updater does
	 * nothing) and configures the content when its sequence is requested.
	 */
	private class VenueDownloadingDialogDelegate extends Dialog.DialogDelegate {
		public VenueDownloadingDialogDelegate() {
			AnimationViewCommonDelegate.CustomViewUpdater updater = new AnimationViewCommonDelegate.CustomViewUpdater() {

				@Override
				public void update(AnimationViewCommonDelegate delegate, String containerID, Dictionary properties,
						AnimationView animationView, AnimatedViewInfo parentInfo,
						View view) {
				}

			};
			AnimationViewCommonDelegate.CustomViewCreator creator = new AnimationViewCommonDelegate.CustomViewCreator() {

				@Override
				public View create(AnimationViewCommonDelegate delegate, String containerID,
						Dictionary properties, AnimationView animationView,
						AnimatedViewInfo parentInfo) {
					return progressBar;
				}

			};
			this.setViewUpdater("powerbarGreen", updater);
			this.setViewCreator("powerbarGreen", creator);
		}

		@Override
		protected AnimationSequence getCustomViewSequence(
				AnimationView parentView, AnimatedViewInfo parentInfo,
				AnimationView containedAnimationView,
				Animation containedAnimation) {
			// This is where contentAnimation is stored and the progress polling begins.
			VenueDownloadingDialog.this.configureAnimation(containedAnimation);
			return containedAnimation.getSequence("downloadingvenue");
		}

		@Override
		public void dismiss() {
			super.dismiss();
		}

		@Override
		public void leftButton() {
			super.leftButton();
		}
		public void rightButton() {
			// The right button only dismisses; since it is enabled only when complete, closing
			// through it leads dialogDidDisappear to run onComplete.
			super.dismiss();
		}
		
		@Override
		protected void updateFocusItem(AnimationView view, AnimatedViewInfo info, View focusView) {
			String id = info.getIdentifier();
			// Excludes the continue button from focus updates.
			if (!id.equals("button_blue_R")) {
				super.updateFocusItem(view, info, focusView);
			}
		}
	}

}
