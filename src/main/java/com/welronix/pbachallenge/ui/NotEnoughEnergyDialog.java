/*
 * Handles a play attempt blocked by too little energy. The static entry point shows either this
 * custom full-screen dialog or, when the config flag is false, a plain yes/no dialog that leads to
 * the shop. The dialog picks a refill layout or a max-energy upgrade layout depending on whether
 * the store's required item is the refill item. In refill mode it keeps the price text current as
 * energy changes. Buttons record an action and dismiss, and after the dismiss sequence the
 * delegate opens the shop or buys the refill.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.game.EnergyManager;
import com.welronix.pbachallenge.game.EnergyStore;
import com.welronix.pbachallenge.ui.proshop.ProShop;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.sauron.Sauron;
import com.welronix.ui.Director;
import com.welronix.ui.action.BackgroundColorAction;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.DialogView;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.RGBAColor;

public class NotEnoughEnergyDialog extends CustomFullScreenDialog {
	/**
	 * Each %d takes a cost; the * and ^ characters stay literally in the text.
	 */
	private static final String REQUIRED = "You need %d * to play";
	private static final String REFILL = "Refill for %d ^ now?";
	private static final String UPGRADE = "Upgrade Max * for %d ^ now?";

	private int requiredFee;
	private int energyStorePurchaseIndex;
	private Runnable runOnEnoughEnergy;

	private static Object refillListener;

	private boolean refilling;

	/**
	 * Starts at 0, which equals ACTION_NONE, so finishing the open sequence triggers nothing.
	 */
	private int action;

	@SuppressWarnings("unused")
	public static void displayNotEnoughEnergyDialog(int energyCost, Runnable runOnEnoughEnergy) {
		// A missing config key counts as true and shows the custom dialog.
		boolean unlocked = Sauron.getAppConfig().getBoolean("showTutorialEnergyDialog", true);

		if (unlocked) {
			new NotEnoughEnergyDialog(energyCost, runOnEnoughEnergy).display();
		}
		else {
			DialogView.DialogResult result = AnimationDialog.showDialog("Not enough *", String.format(REQUIRED, energyCost), "Get more > now?", "Yes", "Don't play");

			// Only an OK result opens the shop; any other result returns without running the
			// callback.
			if (result == DialogView.DialogResult.OK) {
				ProShop.getSharedProShop().openShopToEnergy(runOnEnoughEnergy, energyCost, true);
			}
		}
	}

	public NotEnoughEnergyDialog(int energyCost, Runnable runOnEnoughEnergy) {
		super();
		this.runOnEnoughEnergy = runOnEnoughEnergy;
		this.requiredFee = energyCost;
		this.energyStorePurchaseIndex = EnergyStore.sharedStore().getRequiredEnergyItemIndex(requiredFee);
		this.refilling = energyStorePurchaseIndex == EnergyStore.sharedStore().getRefillItemIndex();

		if (refilling) {
			// The refill price can change with energy, so only the refill layout listens. dismiss
			// removes this observer.
			NotificationCenter.getDefaultCenter().addObserver(this, "updateCost", "energyChanged", null);
		}
	}

	@Override
	protected String getAnimationFileName() {
		return refilling ? "dialog_notEnough_refill.animation" : "dialog_notEnough_maxEnergy.animation";
	}

	@Override
	protected CustomFullScreenAnimationDelegate createDelegate() {
		return new NotEnoughEnergyDelegate();
	}

	private class NotEnoughEnergyDelegate extends CustomFullScreenAnimationDelegate {
		private static final int ACTION_NONE = 0;
		private static final int ACTION_STORE = 1;
		private static final int ACTION_REFILL = 2;

		public void didFinishSequence(AnimationView animationView, AnimationSequence sequence) {
			// Runs after every finished sequence and acts only on the button choice recorded
			// before dismiss.
			super.didFinishSequence(animationView, sequence);

			switch (action) {
				case ACTION_STORE:
					ProShop.getSharedProShop().openShopToEnergy(runOnEnoughEnergy, requiredFee, true);
					break;
				case ACTION_REFILL:
					// The item index is looked up again at purchase time instead of reusing the
					// one stored in the constructor.
					int itemIndex = EnergyStore.sharedStore().getRequiredEnergyItemIndex(requiredFee);
					// The store receives a retrier and a completion runnable that calls onFinish.
					EnergyStore.sharedStore().buyItem(itemIndex, makeRetrier(), new Runnable() {
						public void run() {
							onFinish();
						}
					});
					break;
			}
		}

		private void listenForRefillAnimationComplete() {
			refillListener = this;
			// Blocks input until the top bar's energy bar posts its fill-finished notification.
			Director.getKeyWindow().setInteractionEnabled(false);
			NotificationCenter.getDefaultCenter().addObserver(this, "refillAnimationComplete", "powerBarFillFinished", TopBar.getSharedTopBar().getEnergyBar());
		}

		private void refillAnimationComplete(Notification notification) {
			refillListener = null;
			Director.getKeyWindow().setInteractionEnabled(true);
			NotificationCenter.getDefaultCenter().removeObserver(this, "powerBarFillFinished", TopBar.getSharedTopBar().getEnergyBar());
			
			if (runOnEnoughEnergy != null && EnergyManager.getEnergy() >= requiredFee) { // only run the callback if the player now has enough energy
				Director.runOnMainThread(runOnEnoughEnergy);
			}
		}

		private void onFinish() {
			if (runOnEnoughEnergy != null) {
				// Waits for a running energy-bar fill before deciding; otherwise it completes at
				// once with a null notification.
				if (TopBar.getSharedTopBar().getEnergyBar().isAnimating()) {
					listenForRefillAnimationComplete();
				}
				else {
					refillAnimationComplete(null);
				}
			}
		}

		private void leftButton() {
			action = ACTION_NONE;
			dismiss();
		}
		
		public void dismiss() {
			// Removes every subscription of the dialog, including energyChanged, before the close
			// animation starts.
			NotificationCenter.getDefaultCenter().removeObserver(NotEnoughEnergyDialog.this);
			super.dismiss();
			// Fades the dim background to transparent over the same duration as the current
			// sequence, undoing the fade-in from display.
			NotEnoughEnergyDialog.this.addAction(new BackgroundColorAction(NotEnoughEnergyDialog.this, NotEnoughEnergyDialog.this.animationView.getSequence().getDuration(), new RGBAColor(0, 0, 0, 0)));
		}

		private void rightButton() {
			action = ACTION_STORE;
			dismiss();
		}

		private void refill() {
			action = ACTION_REFILL;
			dismiss();
		}

		private Runnable makeRetrier() {
			return new Runnable() {
				public void run() {
					// If energy now covers the fee, the flow proceeds as after a purchase;
					// otherwise the whole not-enough-energy flow starts again.
					if (EnergyManager.getEnergy() >= requiredFee) {
						onFinish();
					}
					else {
						displayNotEnoughEnergyDialog(requiredFee, runOnEnoughEnergy);
					}
				}
			};
		}
	}

	@Override
	public void display() {
		super.display();

		// Dims the screen to 75% black over the duration of the opening sequence.
		addAction(new BackgroundColorAction(NotEnoughEnergyDialog.this, animationView.getSequence().getDuration(), new RGBAColor(0, 0, 0, 0.75f)));

		// For example, a required fee of 5 gives "You need 5 * to play".
		AnimationUtils.setPropertyInAllSequences(animation, "dialogContentSmall", AnimationSequence.Property.TEXT, String.format(REQUIRED, requiredFee));

		if (refilling) {
			updateCost(null);
		}
		else {
			AnimationUtils.setPropertyInAllSequences(animation, "dialogContentLarge", AnimationSequence.Property.TEXT, String.format(UPGRADE, EnergyStore.sharedStore().getItemCost(energyStorePurchaseIndex)));
		}
	}

	private void updateCost(Notification note) {
		// Skips the update until the animation is loaded, because the energy observer is
		// registered in the constructor before display.
		if (animation != null) {
			AnimationUtils.setPropertyInAllSequences(animation, "dialogContentLarge", AnimationSequence.Property.TEXT, String.format(REFILL, EnergyStore.sharedStore().getCostForRefill()));
		}
	}
}
