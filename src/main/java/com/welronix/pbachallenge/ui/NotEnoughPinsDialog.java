/*
 * Full-screen dialog for a player who lacks pins. Each button stores an action and dismisses. Once
 * a sequence finishes, the delegate either opens the bank to pins with the caller's retrier or
 * sends a Tapjoy event for the watch or cancel choice. The background dims when the dialog appears
 * and clears when it is dismissed.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.ui.proshop.ProShop;
import com.welronix.pbachallenge.util.TapjoyEventDispatcher;
import com.welronix.ui.action.BackgroundColorAction;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.util.RGBAColor;

public class NotEnoughPinsDialog extends CustomFullScreenDialog {
	private int pins;
	/**
	 * Passed unchanged to the bank, which decides when to call it.
	 */
	private Runnable retrier;
	private boolean external;
	
	private static Object refillListener;
	
	/**
	 * -1 matches no case, so the open sequence finishing sends nothing. Only a button press sets a
	 * real action.
	 */
	private int action = -1;
	
	public static void displayNotEnoughPinsDialog(int pinCost, Runnable retrier, boolean external) {
		new NotEnoughPinsDialog(pinCost, retrier, external).display();
	}

	public NotEnoughPinsDialog(int pins, Runnable retrier, boolean external) {
		super();
		this.pins = pins;
		this.retrier = retrier;
		this.external = external;
	}

	@Override
	protected String getAnimationFileName() {
		return "dialog_tapjoy.animation";
	}

	@Override
	protected CustomFullScreenAnimationDelegate createDelegate() {
		return new NotEnoughPinsDelegate();
	}

	private class NotEnoughPinsDelegate extends CustomFullScreenAnimationDelegate {
		private static final int ACTION_NONE = 0;
		private static final int ACTION_STORE = 1;
		private static final int ACTION_WATCH = 2;
		
		public void didFinishSequence(AnimationView animationView, AnimationSequence sequence) {
			super.didFinishSequence(animationView, sequence);
				
			switch (action) {
			case ACTION_STORE:
				ProShop.getSharedProShop().openBankToPins(retrier, pins, external);
				break;
			case ACTION_WATCH:
				TapjoyEventDispatcher.send("insufficient_funds_watch", "pins", true);
				break;
			case ACTION_NONE:
				// Reached only after the left button. The differently cased event name and the
				// false flag are passed exactly as written.
				TapjoyEventDispatcher.send("Insufficient_funds_cancel", "pins", false);
				break;
			}
		}

		private void leftButton() {
			action = ACTION_NONE;
			dismiss();
		}
	
		public void dismiss() {
			super.dismiss();
			// Fades the dim background back to transparent over the current sequence's duration.
			NotEnoughPinsDialog.this.addAction(new BackgroundColorAction(NotEnoughPinsDialog.this, NotEnoughPinsDialog.this.animationView.getSequence().getDuration(), new RGBAColor(0, 0, 0, 0)));
		}
		
		private void rightButton() {
			action = ACTION_STORE;
			dismiss();
		}
		
		private void watch() {
			action = ACTION_WATCH;
			dismiss();
		}
	}
	
	@Override
	public void display() {
		super.display();
		// Dims the screen to 75% black over the opening sequence's duration.
		addAction(new BackgroundColorAction(NotEnoughPinsDialog.this, animationView.getSequence().getDuration(), new RGBAColor(0, 0, 0, 0.75f)));
	}
}
