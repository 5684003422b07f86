/*
 * Tells the player they lack the energy to play, and offers either a refill or a max-energy
 * upgrade, depending on the store item for the required amount. The delegate stores the chosen
 * action and dismisses, then acts when the dismiss sequence finishes: it opens the shop to that
 * item or buys the refill. Afterwards onFinish runs the caller's runnable if energy now covers the
 * fee, first waiting for the top bar's energy animation if it is still running. While a refill is
 * offered, the dialog observes energy changes to keep the shown price current.
 */
package com.welronix.pbachallenge.ui.dialogs;

import com.welronix.pbachallenge.game.stores.EnergyStore;
import com.welronix.pbachallenge.ui.TopBar;
import com.welronix.pbachallenge.ui.proshop.ProShopTask;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.ui.Director;
import com.welronix.ui.action.BackgroundColorAction;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.RGBAColor;

public class NotEnoughEnergyDialog extends Dialog
{

	/**
	 * Defaults to 0, which is ACTION_NONE.
	 */
	private int action;
	/**
	 * Each string is formatted with the fee or the item's currency amount; for example, REQUIRED
	 * with 5 gives "You need 5 * to play".
	 */
	private static final String REQUIRED = "You need %d * to play";
	private static final String REFILL = "Refill for %d ^ now?";
	private static final String UPGRADE = "Upgrade Max * for %d ^ now?";
	private Runnable runOnEnoughEnergy;

	private int requiredFee;
	public final SaveGame saveGame;
	
	public static void displayNotEnoughEnergyDialog(SaveGame saveGame, int requiredFee, Runnable runOnEnoughEnergy)
	{
		new NotEnoughEnergyDialog(saveGame, requiredFee, runOnEnoughEnergy).display();
	}
	
	EnergyStore.EnergyPurchasableItem energyStorePurchase;

	private boolean refilling;

	private NotEnoughEnergyDialog (SaveGame saveGame, int requiredFee, Runnable runOnEnoughEnergy) {
		super(saveGame);
		this.saveGame = saveGame;
		this.runOnEnoughEnergy = runOnEnoughEnergy;
		this.requiredFee = requiredFee;
		this.energyStorePurchase = EnergyStore.sharedEnergyStore().getPurchasableItemForRequiredEnergy(saveGame, requiredFee);

		// A non-upgrade item means the refill layout and price text are used.
		refilling = !this.energyStorePurchase.isUpgrade();

		// Only the refill price depends on current energy, so only refill mode subscribes. The
		// delegate's dismiss removes this registration.
		if (refilling)
			NotificationCenter.getDefaultCenter().addObserver(this, "updateCost", "PBAEnergyManagerEnergyChanged", saveGame.energy);
	}

	@Override
	protected String getAnimationFileName()
	{
		if(refilling)
			return "dialog_notEnough_refill.animation";
		else
			return "dialog_notEnough_maxEnergy.animation";
	}

	@Override
	protected DialogDelegate createDelegate()
	{
		return new NotEnoughEnergyDelegate();
	}
	@Override
	public void display()
	{
		super.display();
		// Fades the backdrop to 75% black over the length of the current sequence; dismiss fades
		// it back to clear.
		addAction(new BackgroundColorAction(this, getAnimationView().getSequence().getDuration(), new RGBAColor(0, 0, 0, 0.75f)));
		AnimationUtils.setPropertyInAllSequences(getAnimation(), "dialogContentSmall", AnimationSequence.Property.TEXT, String.format(REQUIRED, requiredFee));
		if(refilling) {
			// Reuses the notification handler with a null notification to set the first price.
			this.updateCost(null);
		}else {
			AnimationUtils.setPropertyInAllSequences(getAnimation(), "dialogContentLarge", AnimationSequence.Property.TEXT, String.format(UPGRADE, energyStorePurchase.getCurrencyAmount(saveGame)));
		}
	}


	/**
	 * Set to the delegate while it waits for the energy bar's fill animation, and cleared when
	 * that animation completes.
	 */
	private static Object refillListener;

	private class NotEnoughEnergyDelegate extends DialogDelegate
	{
		private static final int ACTION_NONE = 0;
		private static final int ACTION_STORE = 1;
		private static final int ACTION_REFILL = 2;

		@Override
		public void didFinishSequence(AnimationView animationView, AnimationSequence sequence)
		{
			super.didFinishSequence(animationView, sequence);

			switch(action){
				case ACTION_NONE:
					break;
				case ACTION_STORE:
					// The item is looked up again for the fee instead of reusing
					// energyStorePurchase, and onFinish is given as the shop's completion
					// runnable.
					saveGame.getProShop().openToTask(ProShopTask.createViewItemTask(EnergyStore.sharedEnergyStore().getPurchasableItemForRequiredEnergy(saveGame, requiredFee), "insufficientEnergyDialog"),
							new Runnable() {
								@Override
								public void run() {
									onFinish();
								}
							});
					break;
				case ACTION_REFILL:
					// The retrier finishes if energy now covers the fee; otherwise it opens a
					// fresh dialog with the same fee and runnable.
					EnergyStore.sharedEnergyStore().buyItem(saveGame, energyStorePurchase, "insufficientEnergyDialog", makeRetrier(), new Runnable() {
						@Override
						public void run() {
							onFinish();
						}
					});
					break;

			}
		}

		private void listenForRefillAnimationComplete() {

			refillListener = this;
			// Input stays disabled until the energy bar posts powerBarFillFinished.
			Director.getKeyWindow().setInteractionEnabled(false);
			NotificationCenter.getDefaultCenter().addObserver(this, "refillAnimationComplete", "powerBarFillFinished", TopBar.getSharedTopBar().getEnergyBar());

		}

		private void refillAnimationComplete(Notification not){
			refillListener = null;
			Director.getKeyWindow().setInteractionEnabled(true);
			NotificationCenter.getDefaultCenter().removeObserver(this, "powerBarFillFinished", TopBar.getSharedTopBar().getEnergyBar());

			if(runOnEnoughEnergy != null) {
				// The caller's runnable runs on the main thread only when energy covers the fee;
				// otherwise nothing further happens.
				if(saveGame.energy.getEnergy() >= requiredFee) {
					Director.runOnMainThread("refillAnimationComplete", runOnEnoughEnergy);
				}
			}
		}

		private void onFinish(){
			if(runOnEnoughEnergy != null) {
				// While the bar animates, completion waits for its finish notification; otherwise
				// it runs at once with a null notification.
				if(TopBar.getSharedTopBar().getEnergyBar().isAnimating()){
					listenForRefillAnimationComplete();
				}else
					refillAnimationComplete(null);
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
			// Removes all observer registrations of the dialog, including the energy-change one,
			// before it animates out.
			NotificationCenter.getDefaultCenter().removeObserver(NotEnoughEnergyDialog.this);
			super.dismiss();
			addAction(new BackgroundColorAction(NotEnoughEnergyDialog.this, getAnimationView().getSequence().getDuration(), new RGBAColor(0, 0, 0, 0f)));


		}
		private void rightButton()
		{
			action = ACTION_STORE;
			dismiss();
		}

		private void refill(){
			action = ACTION_REFILL;
			dismiss();

		}

		private Runnable makeRetrier(){
			return new Runnable() {
				@Override
				public void run() {
					if (saveGame.energy.getEnergy() >= requiredFee) {
						onFinish();
					} else {
						displayNotEnoughEnergyDialog(saveGame, requiredFee, runOnEnoughEnergy);
					}
				}
			};
		}
	}

	private void updateCost(Notification not) {
		// Skipped while no animation exists yet, since the observer is registered in the
		// constructor, before display.
		if(getAnimation() != null)
			AnimationUtils.setPropertyInAllSequences(getAnimation(), "dialogContentLarge", AnimationSequence.Property.TEXT, String.format(REFILL, energyStorePurchase.getCurrencyAmount(saveGame)));
	}
}
