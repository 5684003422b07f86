/*
 * Shows a waiting dialog with a countdown while the other player is unresponsive, and hides the
 * finish-alone and leave buttons until the countdown expires. Both show methods record a start
 * time and call continueCountdown, which reschedules itself once per second while the dialog is
 * visible. getTimeRemaining works from the elapsed clock rather than from the tick counter.
 */
package com.welronix.pbachallenge.ui.dialogs;

import android.os.SystemClock;

import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.ui.Director;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.control.DialogView;

public class MultiplayerSyncDialog extends AnimationDialog
{
	/**
	 * Whole seconds shown in the label. The constructor rounds the given time up, so 12.3 becomes
	 * 13.
	 */
	int timeRemaining = 60;
	long timerStartTime = 0;
	/**
	 * The exact starting value, used by getTimeRemaining.
	 */
	float initialTimeRemaining;
	
	public MultiplayerSyncDialog(float timeRemaining) 
	{
		super(DialogView.DialogType.CUSTOM, 
				"Waiting for other player. They may have left the game or the connection may have failed. You can force them to forfeit and finish this game alone when the timer expires (or you can keep waiting.)",
				null, 
				"Waiting...", 
				"Waiting..."+(int)Math.ceil(timeRemaining)+"s", 
				"Finish Alone", 
				"Leave Game");
		this.timeRemaining = (int)Math.ceil(timeRemaining);
		this.initialTimeRemaining = timeRemaining;
		// Both action buttons stay hidden until the countdown reaches zero.
		dialogView.getViewWithID("button_grey_L").setVisible(false);
		dialogView.getViewWithID("button_blue_R").setVisible(false);
	}

	@Override
	public DialogView showModal()
	{
		return super.showModal(new Runnable() {
			@Override
			public void run()
			{
				// In modal mode the clock starts inside the callback passed to showModal, not
				// before the call.
				timerStartTime = SystemClock.elapsedRealtime();
				continueCountdown();
			}
		});
	}
	
	@Override
	public void showNonModal(Runnable runAfterShowing)
	{
		timerStartTime = SystemClock.elapsedRealtime();
		continueCountdown();
		super.showNonModal(runAfterShowing);
	}
	
	private void continueCountdown()
	{
		Director.runOnMainThread("continueCountdown", ()->{
			// The count is lowered before it is shown, so a start of 13 displays 12 after the
			// first second. At 0 the text changes and the buttons appear, and no further tick is
			// scheduled. Ticks also stop once the dialog is not visible.
			timeRemaining--;
			if (timeRemaining > 0) {
				AnimationUtils.setPropertyInAllSequences(dialogAnimation, "dialogContentLarge", AnimationSequence.Property.TEXT, "Waiting..."+timeRemaining+"s");
				if (isVisibleOnScreen())
					continueCountdown();
			} else {
				AnimationUtils.setPropertyInAllSequences(dialogAnimation, "dialogContentSmall", AnimationSequence.Property.TEXT, "Click \"Finish Alone\" to force the other player to lose and continue this game alone.");
				AnimationUtils.setPropertyInAllSequences(dialogAnimation, "dialogContentLarge", AnimationSequence.Property.TEXT, "Waiting...");
				dialogView.getViewWithID("button_grey_L").setVisible(true);
				dialogView.getViewWithID("button_blue_R").setVisible(true);
			}
		}, 1f);
	}
	
	public float getTimeRemaining()
	{
		if (timerStartTime == 0)
			return initialTimeRemaining;
		// For example, a start of 20.0 with 5,500 ms elapsed gives 14.5. The result is clamped at
		// 0 once more time than that has passed.
		return Math.max(0, initialTimeRemaining-(SystemClock.elapsedRealtime()-timerStartTime)*0.001f);
	}

}
