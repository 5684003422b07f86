/*
 * Shows the energy store: a scroll list of energy items plus a separate refill button, both going
 * through one confirm-and-buy flow. EnergyStorePopulator builds the list. It drops items priced
 * below the refill and labels each cell with its price, max-energy gain, bonus against the first
 * remaining item and sale state. confirmAndPurchase shows an upgrade or recharge dialog and, on
 * OK, hands the item to the shared EnergyStore with a completion dialog. While the screen is
 * shown, it observes energy-change notifications to keep the refill button's price and disabled
 * state current.
 */
package com.welronix.pbachallenge.ui.proshop.screens;

import com.welronix.pbachallenge.game.stores.EnergyStore;
import com.welronix.pbachallenge.game.stores.EnergyStore.EnergyPurchasableItem;
import com.welronix.pbachallenge.game.stores.EnergyStore.EnergyStoreItem;
import com.welronix.pbachallenge.game.stores.StoreItem;
import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.pbachallenge.ui.PBAAnimationButton;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.ui.proshop.ProShop;
import com.welronix.pbachallenge.ui.proshop.ProShopScene;
import com.welronix.pbachallenge.ui.proshop.ProShopTask;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.AnimatedViewInfo.Type;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence.Property;
import com.welronix.ui.animation.AnimationUtils;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.animation.AnimationViewCommonDelegate;
import com.welronix.ui.animation.AnimationViewCommonDelegate.CustomViewCreator;
import com.welronix.ui.animation.AnimationViewCommonDelegate.CustomViewUpdater;
import com.welronix.ui.control.DialogView.DialogResult;
import com.welronix.ui.control.ScrollView;
import com.welronix.util.Assert;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.util.ArrayList;
import java.util.List;

public class EnergyScreen extends StoreScreen<EnergyPurchasableItem> {
	/**
	 * The same identifier registers the custom view creator and updater and finds the button in
	 * the loaded view, so both lookups agree.
	 */
	private static final String REFILL_BUTTON_IDENTIFIER = "button_refill1";

	private class EnergyStorePopulator extends ScrollViewPopulator<EnergyPurchasableItem> {

		private EnergyStorePopulator() {
			// Items come from the shared store for this save; the pruning below edits the list
			// returned by getItems().
			super(EnergyStore.sharedEnergyStore().getItems(saveGame));
			//Prune out any that are cheaper than the refill.
			List<StoreItem<EnergyPurchasableItem>> items = getItems();
			EnergyPurchasableItem refillItem = EnergyStore.sharedEnergyStore().getRefillItem(saveGame);
			// Decrementing i after a removal makes the loop re-check the element that shifted into
			// slot i. For example, prices [5, 3, 10] with refill 5 remove 3, and the next check
			// reads 10 at index 1.
			for (int i = 0; i < items.size(); i++) {
				if (items.get(i).getPurchasableItem().getCurrencyAmount(saveGame) < refillItem.getCurrencyAmount(saveGame)){
					items.remove(i);
					i--;
				}
			}
		}

		@Override
		public void configureAnimation(Animation animation, StoreItem<EnergyPurchasableItem> item, int index) {
			super.configureAnimation(animation, item, index);

			// The price is set in every sequence so the label shows whichever sequence plays.
			AnimationUtils.setPropertyInAllSequences(animation, "price", Property.TEXT, String.valueOf(item.getPurchasableItem().getCurrencyAmount(saveGame)));
			// Upgrades replace the title with the max-energy gain, e.g. quantity 20 gives "+20"
			// over "MAX ENERGY".
			if (item.getPurchasableItem().isUpgrade()){
				AnimationUtils.setPropertyInAllSequences(animation, "title", Property.TEXT, "+"+item.getPurchasableItem().getQuantity(saveGame)+"\nMAX ENERGY");
			}
			// The cast requires every item here to be an EnergyStoreItem. A display sequence only
			// replaces the "energy" view's sequence when that view is itself an animation view;
			// otherwise a warning is logged.
			String displaySequence = ((EnergyStoreItem)item).getDisplaySequence();
			AnimatedViewInfo view = animation.getView("energy");
			if (displaySequence != null){
				if (view != null && view.getType() == Type.ANIMATION_VIEW){
					AnimationUtils.setPropertyInAllSequences(animation, "energy", Property.SEQUENCE_NAME, displaySequence);
				} else {
					Log.w("energy view has wrong type or is missing and replacement sequence is specified: %s", item);
				}
			}

			//Bonus indicator relative to the first item of the list; remove the bonus views when there is no bonus
			StoreItem referenceItem = getItems().get(0);
			int refillAmount = ((EnergyPurchasableItem)referenceItem.getPurchasableItem()).getQuantity(saveGame);
			int refillPrice = ((EnergyPurchasableItem)referenceItem.getPurchasableItem()).getCurrencyAmount(saveGame);
			float bonusPercent = (item.getPurchasableItem().getQuantity(saveGame) / (float)item.getPurchasableItem().getCurrencyAmount(saveGame)) - (refillAmount / (float)refillPrice);
			if (bonusPercent > 0){
				// "%.0f%%" rounds to a whole percent.
				String bonusText = String.format("%.0f%%", bonusPercent*100);
				AnimationUtils.setPropertyInAllSequences(animation, "bonusAmount", Property.TEXT, bonusText);
			} else {
				// Loops over a copy so removeView does not change the list being iterated. With no
				// bonus, every view whose identifier starts with "bonus" is removed; this includes
				// the reference item itself, whose difference is 0.
				for(AnimatedViewInfo view2 : new ArrayList<AnimatedViewInfo>(animation.getViews())) {
					if (view2.getIdentifier().startsWith("bonus")) {
						animation.removeView(view2);
					}
				}
			}
			// Items not on sale get a null sequence name.
			AnimationUtils.setPropertyInAllSequences(animation, "sale", Property.SEQUENCE_NAME, item.getOnSale() ? "sale" : null);
		}

		@Override
		public void purchaseItem(StoreItem<EnergyPurchasableItem> item) {
			confirmAndPurchase(item.getPurchasableItem());
		}

		@Override
		public String getDefaultAnimationName() {
			return "button_storebuy_energy.animation";
		}
	}

	/**
	 * Field initializers run after the superclass constructor, in textual order, so saveGame must
	 * already be set by then. The same populator is returned for every scroll view request.
	 */
	private EnergyStorePopulator energyPopulator = new EnergyStorePopulator();

	public EnergyScreen(ProShop shop, ProShopScene scene, ProShopTask initialTask) {
		super(shop, scene, "energy", "storeMain.animation", "energy", initialTask);
	}

	@Override
	protected EnergyStorePopulator getScrollViewPopulator(ScrollView scrollView, AnimationView animation, AnimatedViewInfo animatedView) {
		return energyPopulator;
	}

	/**
	 * Looked up once at construction; its price and quantity are re-read from saveGame on each
	 * use.
	 */
	private EnergyPurchasableItem refillItem = EnergyStore.sharedEnergyStore().getRefillItem(saveGame);

	/**
	 * Buys the refill item through the same guarded dialog flow as the list items.
	 */
	void refill() {
		confirmAndPurchase(refillItem);
	}

	@Override
	protected void confirmAndPurchase(EnergyPurchasableItem item) {
		// A new request is ignored while another purchase is marked in progress.
		if (getItemBeingPurchased() != null){
			return;
		}
		// begin and finish bracket the whole dialog sequence; finishPurchasingItem runs whether
		// the user confirms or picks Later.
		beginPurchasingItem(item);
		String message;
		int cost = item.getCurrencyAmount(saveGame);
		if (item.isUpgrade()){
			int quantity = item.getQuantity(saveGame);
			// The offered maximum is the current maximum plus the item's quantity, e.g. 100 + 20
			// shows 120.
			message = "Increase your maximum *\nto " + (saveGame.energy. getMaximumEnergy() + quantity) + " for "+cost+"^?";
			// Only an OK result reaches buyItem. The Runnable reads the maximum again when it runs
			// and reports the value at that time.
			if (AnimationDialog.showDialog(saveGame, "Increase Max *", message, "Upgrade > Now?", "Upgrade", "Later") == DialogResult.OK){
				EnergyStore.sharedEnergyStore().buyItem(saveGame, item, getSource(), null, new Runnable() {
					@Override
					public void run() {
						AnimationDialog.showDialog(saveGame, "Max * Increased", "Maximum * increased to " + saveGame.energy. getMaximumEnergy() + ".", "> Upgrade Complete", "OK", null);
					}
				});
			}
		} else {
			message = "Completely recharge * for "+cost+" ^?";
			if (AnimationDialog.showDialog(saveGame, "Recharge *", message, "Recharge > Now?", "Yes", "Later") == DialogResult.OK){
				EnergyStore.sharedEnergyStore().buyItem(saveGame, item, getSource(), null, new Runnable() {
					@Override
					public void run() {
						AnimationDialog.showDialog(saveGame, "* Recharged", "* fully charged.", "> Recharged", "OK", null);
					}
				});
			}
		}
		finishPurchasingItem();
	}

	@Override
	public void willAppear() {
		// Registers by method name, targeting the Notification overload of updateRefillButton, for
		// notifications sent by saveGame.energy.
		NotificationCenter.getDefaultCenter().addObserver(this, "updateRefillButton", "PBAEnergyManagerEnergyChanged", saveGame.energy);
		// When the view is already loaded, the button is refreshed now instead of waiting for the
		// next energy change; the null notification is not read.
		if (isViewLoaded()) {
			updateRefillButton((Notification)null);
		}
	}

	@Override
	protected AnimationDelegate createDelegate() {
		AnimationDelegate delegate = super.createDelegate();

		// Creates the refill button disabled when the refill costs zero, the same rule
		// updateRefillButton applies.
		delegate.setViewCreator(REFILL_BUTTON_IDENTIFIER, new CustomViewCreator() {
			@Override
			public View create(AnimationViewCommonDelegate delegate, String customViewName, Dictionary customViewInfo,
					AnimationView animationView, AnimatedViewInfo animatedViewInfo) {
				PBAAnimationButton refillButton = new PBAAnimationButton();
				boolean canAffordRefill = refillItem.getCurrencyAmount(saveGame) == 0;
				refillButton.setDisabled(canAffordRefill);
				return refillButton;
			}
		});

		delegate.setViewUpdater(REFILL_BUTTON_IDENTIFIER, new CustomViewUpdater() {
			@Override
			public void update(AnimationViewCommonDelegate delegate, String customViewName, Dictionary customViewInfo,
					AnimationView animationView, AnimatedViewInfo animatedViewInfo, View customView) {
				// The default update runs first, then the price and disabled state are applied on
				// top.
				delegate.updateCustomView(customViewName, customViewInfo, animationView, animatedViewInfo, customView);
				if (customView instanceof PBAAnimationButton){
					PBAAnimationButton button = (PBAAnimationButton)customView;
					updateRefillButton(button);
				} else {
					// Any other view type fails an assertion instead of being updated.
					Assert.isTrue(false, "Refill button wrong type: %s", customView);
				}
			}
		});

		return delegate;
	}

	@Override
	public void willDisappear() {
		// Removes the observer added in willAppear so energy changes stop updating the button
		// while the screen is hidden.
		NotificationCenter.getDefaultCenter().removeObserver(this, "PBAEnergyManagerEnergyChanged", null);
	}

	private void updateRefillButton(Notification n){
		View v = getView();
		// Finds the button in the loaded view by identifier; anything other than a
		// PBAAnimationButton fails an assertion.
		View refillView = v.getViewWithID(REFILL_BUTTON_IDENTIFIER);
		if (refillView instanceof PBAAnimationButton){
			PBAAnimationButton button = (PBAAnimationButton) refillView;
			updateRefillButton(button);
		} else {
			Assert.isTrue(false, "Refill button missing or wrong type: %s", v);
		}
	}

	private void updateRefillButton(PBAAnimationButton button) {
		// Reads the refill price from saveGame each time, disables the button at zero and writes
		// the price into the "price" text of every sequence.
		int refillPrice = refillItem.getCurrencyAmount(saveGame);
		button.setDisabled(refillPrice == 0);
		AnimationUtils.setPropertyInAllSequences(button.getAnimation(), "price", Property.TEXT, String.valueOf(refillPrice));
	}
}
