/*
 * Tells the player they lack pins and acts on the chosen button after the dialog animates out. The
 * delegate stores the action and dismisses. When the dismiss sequence finishes, it opens the shop
 * to the pin item for the needed amount or starts an ad. Without an offer wall, the offer-wall
 * button is removed and the two remaining buttons are set as each other's left and right
 * neighbours.
 */
package com.welronix.pbachallenge.ui.dialogs;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.stores.PinStore;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.AdManager;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.ui.action.BackgroundColorAction;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.util.RGBAColor;

public class NotEnoughPinsDialog extends Dialog
{

	/**
	 * -1 matches no action constant, so a sequence that ends before any choice does nothing;
	 * leftButton sets it to 0.
	 */
	private int action = -1;
	
	public final SaveGame saveGame;
	
	public static void displayNotEnoughPinsDialog(SaveGame saveGame, int requiredFee, Runnable runOnEnoughPins)
	{
		// The fee becomes the pin count that the shop item is chosen for.
		new NotEnoughPinsDialog(saveGame, requiredFee, runOnEnoughPins).display();;
	}
	
	private int pins;
	
	public NotEnoughPinsDialog (SaveGame saveGame, int pins, Runnable runOnEnoughPins) {
		super(saveGame);
		this.saveGame = saveGame;
		this.pins = pins;
	}

	@Override
	protected String getAnimationFileName()
	{
		return "dialog_tapjoy.animation";
	}

	@Override
	protected void animationCreated(){
		if (!MainApplication.getMainApplication().hasOfferWall()) {
			Animation animation = getAnimation();

			// After the middle button is removed, the grey and blue buttons point straight at each
			// other in the "dialog open" sequence.
			animation.removeView(animation.getView("button_tapjoy"));
			AnimationUtils.setStaticProperty(animation, "dialog open", "button_blue_R", "nextLeft", "button_grey_L");
			AnimationUtils.setStaticProperty(animation, "dialog open", "button_grey_L", "nextRight", "button_blue_R");




		}
	}


	@Override
	protected DialogDelegate createDelegate()
	{
		return new NotEnoughPinsDelegate();
	}
	@Override
	public void display()
	{
		super.display();
		// Fades the backdrop to 75% black over the current sequence; dismiss fades it back to
		// clear.
		addAction(new BackgroundColorAction(this, getAnimationView().getSequence().getDuration(), new RGBAColor(0, 0, 0, 0.75f)));
	}


	private static Object refillListener;

	private class NotEnoughPinsDelegate extends DialogDelegate
	{
		private static final int ACTION_NONE = 0;
		private static final int ACTION_STORE = 1;
		private static final int ACTION_WATCH = 2;

		@Override
		public void didFinishSequence(AnimationView animationView, AnimationSequence sequence)
		{
			super.didFinishSequence(animationView, sequence);

			// The action is read only after the dismiss sequence ends, so the shop or the ad opens
			// once the dialog is gone.
			switch(action){
				case ACTION_NONE:
					break;
				case ACTION_STORE:
					saveGame.getProShop().openToViewItem(PinStore.sharedPinStore().getPurchasableItemForRequiredQuantity(saveGame, pins),
							"insufficientPinsDialog");
					break;
				case ACTION_WATCH:
					// No completion callback is given, so the ad result is not reported back to
					// this dialog.
					AdManager.watchAd(saveGame, AdManager.Point.INSUFFICIENT_PINS, null);
					break;

			}
		}

		@Override
		public void leftButton()
		{
			action = ACTION_NONE;
			dismiss();
		}

		@Override
		public void dismiss(){
			super.dismiss();
			// Starts the backdrop fade to transparent, timed to the dismiss sequence.
			addAction(new BackgroundColorAction(NotEnoughPinsDialog.this, getAnimationView().getSequence().getDuration(), new RGBAColor(0, 0, 0, 0f)));
		}
		private void rightButton()
		{
			action = ACTION_STORE;
			dismiss();
		}

		private void watch(){
			action = ACTION_WATCH;
			dismiss();
		}

	}
}
