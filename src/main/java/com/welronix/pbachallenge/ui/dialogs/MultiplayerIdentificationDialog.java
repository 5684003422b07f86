/*
 * Modal dialog that asks how the player should be identified in automatch, reusing the shared
 * identification delegate. Display dims the background and starts modal input handling. Picking an
 * option stores it, blocks further presses and dismisses after a short wait, and modal input stops
 * only when the close sequence finishes.
 */
package com.welronix.pbachallenge.ui.dialogs;

import com.welronix.pbachallenge.ui.MultiplayerIdentificationAnimationDelegate;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.ui.Director;
import com.welronix.ui.action.BackgroundColorAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.util.NotificationCenter;
import com.welronix.util.RGBAColor;

public class MultiplayerIdentificationDialog extends Dialog {
	
	public MultiplayerIdentificationDialog(SaveGame saveGame) {
		super(saveGame);
	}

	@Override
	protected DialogDelegateInterface createDelegate() {
		return new MultiplayerIdentificationDelegate();
	}

	@Override
	public void display () {
		super.display();
		// Fades to 75% opaque black over the same duration as the opening sequence.
		addAction(new BackgroundColorAction(this, getAnimationView().getSequence().getDuration(), new RGBAColor(0, 0, 0, 0.75f)));
		Director.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				Director.startRunningModalInputHandler();
			}
		});
	}
	
	@Override
	protected String getAnimationFileName() {
		return "dialog_gplusmulti.animation";
	}
	
	
	private class MultiplayerIdentificationDelegate extends MultiplayerIdentificationAnimationDelegate implements DialogDelegateInterface {
		
		@Override
		protected void setValue (boolean value) {
			// disable interaction so they don't press buttons twice
			super.setValue(value);
			setInteractionEnabled(false);
			// wait a bit then actually dismiss
			addAction(new WaitAction(0.125f).thenRun(this, "dismiss"));
		}

		@Override
		public void didFinishSequence(AnimationView view, AnimationSequence sequence) {
			// Only the close sequence ends the dialog; this stop pairs with the modal handler
			// started in display.
			if (sequence.getName().equals("dialog close")) {
				performActionsNecessaryOnDialogClose();
				Director.stopRunningModalInputHandler();
			}
		}

		public void dismiss() {
			doDismiss();
			// Drops the name and picture observers added in the base constructor, so the dismissed
			// dialog stops receiving updates.
			NotificationCenter.getDefaultCenter().removeObserver(this);
			// Fades the dim back to fully transparent, timed to the current sequence.
			addAction(new BackgroundColorAction(MultiplayerIdentificationDialog.this, getAnimationView().getSequence().getDuration(), new RGBAColor(0, 0, 0, 0f)));
		}
		
		public void leftButton() {
			// Closes without calling setValue, so neither preference changes.
			dismiss();
		}
		
	}
}
