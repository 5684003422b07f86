/*
 * Waiting dialog for a multiplayer game that counts down once per tick from the given timeout.
 * Each tick rewrites the large text in every animation sequence. The two action buttons stay
 * hidden until the count reaches zero, and then they appear with explanatory text.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.ui.Director;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.control.DialogView;

public class MultiplayerSyncDialog extends AnimationDialog {
	/**
	 * The 60 default is always replaced by the constructor argument.
	 */
	int timeRemaining = 60;
	public MultiplayerSyncDialog(int timeout) {
		super(DialogView.DialogType.CUSTOM, "Waiting for other player. They may have left the game or the connection may have failed. You can force them to forfeit and finish this game alone when the timer expires (or you can keep waiting.)", new Object[] {
				"Waiting...", "Waiting..." + timeout + "s", "Finish Alone", "Leave Game"
		});
		timeRemaining = timeout;
		// Hidden so the player cannot finish alone or leave before the timer runs out.
		dialogView.getViewWithID("button_grey_L").setVisible(false);
		dialogView.getViewWithID("button_blue_R").setVisible(false);
	}
	
	@Override
	public DialogView showModal() {
		// In the modal variant, the countdown starts through the runnable handed to the base
		// showModal.
		return super.showModal(new Runnable() {
			public void run() {
				continueCountdown();
			}
		});
	}
	
	@Override
	public void showNonModal(Runnable runWhenClosed) {
		continueCountdown();
		super.showNonModal(runWhenClosed);
	}
	
	private void continueCountdown() {
		Director.runOnMainThread(new Runnable() {
			public void run() {
				// Decrements before checking. With a timeout of 3, the ticks show 2s, then 1s, and
				// the third tick reaches 0 and reveals the buttons. The next tick is scheduled
				// only while the dialog is on screen, so the countdown stops once it is gone.
				timeRemaining -= 1;
				if (timeRemaining > 0) {
					AnimationUtils.setPropertyInAllSequences(dialogAnimation, "dialogContentLarge", AnimationSequence.Property.TEXT, "Waiting..." + timeRemaining + "s");
					if (isVisibleOnScreen())
						continueCountdown();
				}
				else {
					AnimationUtils.setPropertyInAllSequences(dialogAnimation, "dialogContentSmall", AnimationSequence.Property.TEXT, "Click \"Finish Alone\" to force the other player to lose and continue this game alone.");
					AnimationUtils.setPropertyInAllSequences(dialogAnimation, "dialogContentLarge", AnimationSequence.Property.TEXT, "Waiting...");
					dialogView.getViewWithID("button_grey_L").setVisible(true);
					dialogView.getViewWithID("button_blue_R").setVisible(true);
				}
			}
		}, 1.0f);
	}
}
