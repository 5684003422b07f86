/*
 * Small "Loading" dialog with only a Cancel button. display takes a callback that runs if the user
 * cancels; the callback runs at most once and is then cleared. Content clipping is turned on for
 * the open and close sequences.
 */
package com.welronix.pbachallenge.ui.dialogs;

import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationUtils;

public class LoadingDialog extends ContentDialog {
	private Runnable cancelCallback;
	
	public LoadingDialog(SaveGame saveGame) {
		super(saveGame);
	}

	@Override
	protected DialogDelegateInterface createDelegate() {
		return new Delegate();
	}

	@Override
	protected DialogSize getDialogSize() {
		return DialogSize.SMALL;
	}

	@Override
	protected String getContentFileName() {
		return "dialogcontent_loading.animation";
	}

	@Override
	protected String getRightButtonTitle() {
		// A null title means no right button.
		return null;
	}

	@Override
	protected String getLeftButtonTitle() {
		return "Cancel";
	}

	@Override
	protected String getDialogTitle() {
		return "Loading";
	}

	@Override
	protected void animationCreated() {
		super.animationCreated();
		// Clips the content during both the open and the close animation sequences.
		AnimationUtils.setProperty(getAnimation(), "dialog open", "contentseq", AnimationSequence.Property.CLIPPING, 1);
		AnimationUtils.setProperty(getAnimation(), "dialog close", "contentseq", AnimationSequence.Property.CLIPPING, 1);
	}
	
	public void display(Runnable cancelCallback) {
		// The callback has to be stored before the dialog is shown, so a quick Cancel still finds
		// it.
		this.cancelCallback = cancelCallback;
		super.display();
	}
	
	protected void canceled() {
		if (cancelCallback != null) {
			cancelCallback.run();
			// Cleared after running, so a repeated cancel does nothing.
			cancelCallback = null;
		}
	}
	
	private class Delegate extends DialogDelegate {
		@Override
		public void leftButton() {
			// Cancel runs the callback before dismissing; other ways of dismissing leave the
			// callback unrun.
			canceled();
			dismiss();
		}
	}
}
