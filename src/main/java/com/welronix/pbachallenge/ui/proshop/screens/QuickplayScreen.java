/*
 * Lists the quickplay unlockables of one type (venues, oil patterns or opponents) that are neither
 * unlocked nor hidden, lets the player buy them, and shoots random fireworks once nothing is left
 * to buy. The inner populator builds the item list once, at construction, from the type's store.
 * confirmAndPurchase asks for confirmation, may route venues through a download prompt, then buys
 * the item. After the button's disable animation it removes the item and refreshes the owned
 * count. loadView wraps the base view in superView so a particle system can be layered over it,
 * and fireworks are toggled by didAppear, didDisappear and the last purchase.
 */
package com.welronix.pbachallenge.ui.proshop.screens;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.game.Unlockables;
import com.welronix.pbachallenge.game.stores.QuickplayItemsStore;
import com.welronix.pbachallenge.game.stores.StoreItem;
import com.welronix.pbachallenge.gamedata.VenuePackageLoader;
import com.welronix.pbachallenge.ui.PBAAnimationButton;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.ui.dialogs.SimpleContentDialog;
import com.welronix.pbachallenge.ui.dialogs.VenueDownloadPromptDialog;
import com.welronix.pbachallenge.ui.proshop.ProShop;
import com.welronix.pbachallenge.ui.proshop.ProShopScene;
import com.welronix.pbachallenge.ui.proshop.ProShopTask;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.DialogView;
import com.welronix.ui.control.ScrollView;
import com.welronix.ui.particles.ParticleProducer;
import com.welronix.ui.particles.ParticleSystem2D;
import com.welronix.util.Assert;
import com.welronix.util.CollectionUtil;
import com.welronix.util.Log;
import com.welronix.util.RGBAColor;
import com.welronix.util.Random;
import com.welronix.util.ReflectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class QuickplayScreen extends StoreScreen<QuickplayItemsStore.QuickplayPurchasableItem> {
	/**
	 * Fixed at construction; it chooses the screen ID, title, store, confirmation text and whether
	 * opponents are shuffled.
	 */
	private Unlockables.Type type;
	private QuickplayStorePopulator populator;
	/**
	 * Checked by each scheduled firework callback, so a callback already queued adds nothing once
	 * this is false.
	 */
	private boolean shootingFireworks;
	/**
	 * Receipt of the pending firework callback, or null when none is pending; it is used both to
	 * cancel the chain and to avoid starting a second one.
	 */
	private Object nextFireworkRunReceipt;
	private ParticleSystem2D fireworkSystem;
	/**
	 * Wrapper returned by loadView; it must exist before fireworks start, because the particle
	 * system takes its size and is added to it.
	 */
	private View superView;
	/**
	 * True between the end of a purchase and the delayed removal of its item; while set,
	 * confirmAndPurchase ignores further purchase requests.
	 */
	private boolean animatingPurchase;
	
	/**
	 * Only three types have a screen; any other type fails the assertion and yields a null ID.
	 */
	private static String getScreenIDFromType(Unlockables.Type type) {
		switch (type) {
			case LOCATION:
				return "quickplayVenues";
				
			case OIL_PATTERN:
				return "quickplayOil";
				
			case OPPONENT:
				return "quickplayOpponents";
				
			default:
				Assert.fail("Invalid type %s", type);
				return null;
		}
	}
	
	public QuickplayScreen(ProShop proShop, ProShopScene parent, Unlockables.Type type, ProShopTask source) {
		super(proShop, parent, getScreenIDFromType(type), "storeMain.animation", "quickplayitems", source);
		this.type = type;
		// Must come after type is assigned, because the populator's constructor filters that
		// type's store and shuffles opponents.
		this.populator = new QuickplayStorePopulator();
	}
	
	@Override
	protected QuickplayScreen.QuickplayStorePopulator getScrollViewPopulator(ScrollView scrollView, AnimationView animationView, AnimatedViewInfo initialItem) {
		return populator;
	}
	
	@Override
	protected void configureAnimation(Animation animation) {
		// While items remain, the all-owned view's sequence name is set to null; the purchase
		// callback sets it to quickplayAllOwned when the list becomes empty.
		if (populator.getItems().size() > 0) {
			AnimationUtils.setProperty(animation, "quickplayitems", "quickplayAllOwned", AnimationSequence.Property.SEQUENCE_NAME, null);
		}
		
		String title;
		switch (type) {
			case LOCATION:
				title = "Venues";
				break;
				
			case OIL_PATTERN:
				title = "Oil Patterns";
				break;
				
			case OPPONENT:
				title = "Opponents";
				break;
			
			default:
				title = "Error";
				break;
		}
		AnimationUtils.setProperty(animation, "quickplayitems", "title", AnimationSequence.Property.TEXT, title);
		// The info button is kept only for oil patterns on non-TV builds; info() has help content
		// only for that type.
		if (type != Unlockables.Type.OIL_PATTERN || MainApplication.getMainApplication().isTVVariant()) {
			AnimationUtils.removeView(animation, "button_info");
		}
		
		setOwnedTotalText();
		
		super.configureAnimation(animation);
	}
	
	@Override
	protected View loadView() {
		View view = super.loadView();
		// Extra container so the firework particle system can later be added as a sibling drawn
		// over the store view.
		superView = new View();
		superView.addSubview(view);
		superView.sizeToFit();
		return superView;
	}
	
	private void setOwnedTotalText() {
		// For example, 3 unlocked out of 10 unlockable gives the text "3/10".
		int unlockedCount = type.getUnlockedCount(saveGame);
		int totalCount = type.getUnlockableCount(saveGame);
		AnimationUtils.setProperty(getAnimation(), "quickplayitems", "own", AnimationSequence.Property.TEXT, unlockedCount + "/" + totalCount);
	}
	
	@Override
	protected void confirmAndPurchase(QuickplayItemsStore.QuickplayPurchasableItem purchasable) {
		// Guards against a second purchase starting while the previous item's removal animation is
		// still pending.
		if (!animatingPurchase) {
			QuickplayItemsStore.QuickplayStoreItem item = (QuickplayItemsStore.QuickplayStoreItem)QuickplayItemsStore.getStore(type).getStoreItem(saveGame, purchasable.getIdentifierInsideCategory());
			
			// Every later path ends in finishPurchasingItem: a declined dialog, a cancelled
			// download prompt, or the completed purchase callback.
			beginPurchasingItem(purchasable);
			
			int price = item.getPurchasableItem().getCurrencyAmount(saveGame);
			String itemName = item.getTitle();
			String message;
			
			// The price is followed by "^"; a price of 500 gives "for 500^? " before the
			// type-specific hint.
			message = "Are you sure you want to buy " + itemName + " for " + price + "^? ";
			switch (type) {
				case LOCATION:
					message += "Venues can also be unlocked by beating a tournament played in them";
					break;
					
				case OIL_PATTERN:
					message += "Oil patterns can also be unlocked by beating a tournament played on them";
					break;
					
				case OPPONENT:
					message += "Opponents can also be unlocked by beating them in direct head-to-head competition";
					break;
			}
			
			Location location;
			boolean needsDownload;
			// Only venues can need a download; needsDownload is true when the venue package loader
			// cannot load that location yet.
			if (type == Unlockables.Type.LOCATION) {
				location = Location.getLocation(purchasable.getIdentifierInsideCategory());
				needsDownload = !VenuePackageLoader.getInstance().canLoadLocation(location);
			}
			else {
				location = null;
				needsDownload = false;
			}
			// The dialog result is compared directly, so the purchase runs only on OK and any
			// other result ends the purchase.
			if (AnimationDialog.showDialog(saveGame, "Purchase " + itemName, message, "Unlock Now?", "Buy", "Later") == DialogView.DialogResult.OK) {
				final Runnable purchase = new Runnable() {
					@Override
					public void run() {
						// The inner Runnable runs once the store has completed the purchase.
						QuickplayItemsStore.getStore(type).buyItem(saveGame, (QuickplayItemsStore.QuickplayPurchasableItem)item.getPurchasableItem(), getSource(), null, new Runnable() {
							@Override
							public void run() {
								finishPurchasingItem();
								
								final PBAAnimationButton button = populator.getButtonForItem(item);
								button.setDisabled(true);
								// The removal is delayed by the combined length of the button's
								// up2disabled and disabled sequences, so the disable animation
								// plays fully before the item leaves the list.
								float duration = button.getAnimation().getSequence("up2disabled").getDuration() +
										button.getAnimation().getSequence("disabled").getDuration();
								
								animatingPurchase = true;
								Director.runOnMainThread("confirmAndPurchase", () -> {
									animatingPurchase = false;
									populator.removeItem(item);
									setOwnedTotalText();
									// Buying the last item switches to the all-owned view and
									// starts the fireworks at once.
									if (populator.getItems().size() == 0) {
										AnimationUtils.setProperty(getAnimation(), "quickplayitems", "quickplayAllOwned", AnimationSequence.Property.SEQUENCE_NAME, "quickplayAllOwned");
										setShootingFireworks(true);
									}
								}, duration);
							}
						});
					}
				};
				// Calls finishPurchasingItem by name through reflection, so renaming that method
				// would stop a cancelled download from ending the purchase.
				ReflectionUtils.MethodRunner cancel = new ReflectionUtils.MethodRunner(this, "finishPurchasingItem");
				if (needsDownload) {
					// The prompt is given both the cancel and purchase actions and runs one of
					// them depending on the player's choice.
					new VenueDownloadPromptDialog(saveGame, location, purchasable.getCurrencyAmount(saveGame), cancel, purchase).display();
				}
				else {
					purchase.run();
				}
			}
			else {
				finishPurchasingItem();
			}
		}
	}
	
	@Override
	public void didAppear() {
		super.didAppear();
		// On appearing, fireworks start only when there is nothing left to buy.
		setShootingFireworks(populator.getItems().size() == 0);
	}
	
	@Override
	public void didDisappear() {
		setShootingFireworks(false);
	}
	
	private void setShootingFireworks(boolean shootingFireworks) {
		// The flag is stored first so a callback already queued sees the new value.
		this.shootingFireworks = shootingFireworks;
		if (shootingFireworks) {
			// Created only once. Scheduling resumes whenever no run is pending.
			if (fireworkSystem == null) {
				// Created once and reused across later appearances; it takes superView's size at
				// creation time.
				fireworkSystem = new ParticleSystem2D();
				fireworkSystem.setSize(superView.getSize());
				superView.addSubview(fireworkSystem);
			}
			// Skipped when a run is already pending, so repeated calls never start two scheduling
			// chains.
			if (nextFireworkRunReceipt == null) {
				scheduleNextFirework();
			}
		} else {
			if (nextFireworkRunReceipt != null) {
				Director.cancelRunOnMainThread(nextFireworkRunReceipt);
				nextFireworkRunReceipt = null;
			}
		}
	}
	
	private void scheduleNextFirework() {
		// Each callback adds one firework producer and reschedules itself after a random 0.2 to
		// 0.7 seconds; the receipt is overwritten each time, so cancelling always targets the
		// latest pending run.
		nextFireworkRunReceipt = Director.runOnMainThread("scheduleNextFirework", () -> {
			if(!shootingFireworks) {
				return;
			}
			ParticleProducer producer = new ParticleProducer("store_quickplay_firework.particle");
			producer.setPosition(Random.sharedRandom.nextPoint(0, fireworkSystem.getWidth(),
					0, fireworkSystem.getHeight()));
			// Upward speed scales with screen height relative to 600; a base draw of 2000 on a
			// 1200-high screen gives 4000.
			float yVel = Random.sharedRandom.nextFloat(1250f, 2500f) * Director.screenSize.height / 600f;
			producer.setProperty(ParticleProducer.PROPERTY_PARTICLE_VELOCITY, 0.0f, yVel);
			// Emission rate is 0.8 to 1.6 times the velocity, so faster fireworks also emit more
			// particles.
			producer.setProperty(ParticleProducer.PROPERTY_PRODUCER_RATE, 0.0f, Random.sharedRandom.nextFloat(0.8f, 1.6f) * yVel);
			float hue = Random.sharedRandom.nextFloat(0, 360);
			// Squaring a uniform draw biases colours toward full saturation; a draw of 0.5 gives
			// 0.75.
			float saturation = 1 - (float)Math.pow(Random.sharedRandom.nextFloat(0, 1), 2);
			float brightness = 1;
			producer.setProperty(ParticleProducer.PROPERTY_PARTICLE_BIRTH_COLOR, 0.0f, RGBAColor.createRGBAColorFromHSV(hue, saturation, brightness, 1.0f));
			fireworkSystem.addProducer(producer);
			scheduleNextFirework();
		}, Random.sharedRandom.nextFloat(0.2f, 0.7f));
	}
	
	private void info() {
		// Help content exists only for oil patterns; for any other type nothing is shown.
		if(type == Unlockables.Type.OIL_PATTERN) {
			new SimpleContentDialog(saveGame, "dialogcontent_oilPatternsHelp", "Oil Patterns", null, "OK").display();
		}
	}
	
	private static <T> List<T> shuffleItems(Unlockables.Type type, List<T> list) {
		// Only opponents are shuffled, in place; other types keep the store's order.
		if (type == Unlockables.Type.OPPONENT) {
			Collections.shuffle(list);
		}
		return list;
	}
	
	private class QuickplayStorePopulator extends ScrollViewPopulator<QuickplayItemsStore.QuickplayPurchasableItem> {

		public QuickplayStorePopulator() {
			// The list is built once here; after that it changes only when purchased items are
			// removed.
			super(shuffleItems(type, CollectionUtil.objectsPassingTest(QuickplayItemsStore.getStore(type).getItems(saveGame), new CollectionUtil.Predicate<StoreItem<QuickplayItemsStore.QuickplayPurchasableItem>>() {
				@Override
				public boolean test(StoreItem<QuickplayItemsStore.QuickplayPurchasableItem> object, int externalIndex, boolean[] stop) {
					return !object.getPurchasableItem().isUnlocked(saveGame) && !object.isHidden(saveGame);
				}
			})));
		}

		@Override
		public String getDefaultAnimationName(StoreItem<QuickplayItemsStore.QuickplayPurchasableItem> item, int index) {
			// Circuit-only items use a not-for-sale button animation, and updateButton also
			// disables their buttons.
			if(((QuickplayItemsStore.QuickplayStoreItem)item).isCircuitOnly()) {
				return "button_storebuy_qp_not_for_sale.animation";
			}
			return "button_storebuy_qp.animation";
		}

		@Override
		protected void updateButton(PBAAnimationButton button, int index) {
			if(((QuickplayItemsStore.QuickplayStoreItem)getItems().get(index)).isCircuitOnly()) {
				button.setDisabled(true);
			}
		}

		@Override
		public void configureAnimation(Animation animation, StoreItem<QuickplayItemsStore.QuickplayPurchasableItem> item, int index) {
			super.configureAnimation(animation, item, index);
			
			QuickplayItemsStore.QuickplayStoreItem qpItem = (QuickplayItemsStore.QuickplayStoreItem)item;
			AnimationUtils.setPropertyInAllSequences(animation, "title", AnimationSequence.Property.TEXT, qpItem.getTitle());
			AnimationUtils.setPropertyInAllSequences(animation, "price", AnimationSequence.Property.TEXT, String.valueOf(qpItem.getPurchasableItem().getCurrencyAmount(saveGame)));
			
			String image = qpItem.getImage();
			String originalName = AnimationUtils.getStringPropertyInAnySequence(animation, "itemImage", AnimationSequence.Property.IMAGE_NAME);
			// The image is substituted only when the template has an itemImage view; otherwise the
			// template's image is left unchanged.
			if(originalName != null) {
				AnimationUtils.addSubstituteImage(animation, originalName, image);
				AnimationUtils.setPropertyInAllSequences(animation, "itemImage", AnimationSequence.Property.IMAGE_NAME, image);
			}
			else {
				Log.d("No image in original quickplay item animation. Skipping setting image.");
			}
			
			String saveText = qpItem.getBonusText();
			// With no bonus text, every view whose identifier starts with "save" is removed; the
			// views are copied first so removal doesn't alter the list being iterated.
			if (saveText == null || saveText.length() <= 0) {
				// Remove the save stuff
				List<AnimatedViewInfo> infos = new ArrayList<AnimatedViewInfo>(animation.getViews());
				for (AnimatedViewInfo info : infos) {
					if (info.getIdentifier().startsWith("save")) {
						animation.removeView(info);
					}
				}
			} else {
				AnimationUtils.setPropertyInAllSequences(animation, "saveAmount", AnimationSequence.Property.TEXT, saveText);
			}
			
			// The sale sequence name is set only for items on sale and set to null for all others.
			AnimationUtils.setPropertyInAllSequences(animation, "sale", AnimationSequence.Property.SEQUENCE_NAME, qpItem.getOnSale() ? "sale" : null);
		}

		@Override
		public void purchaseItem(StoreItem<QuickplayItemsStore.QuickplayPurchasableItem> item) {
			// Button presses go through the same confirmation flow as any other purchase.
			confirmAndPurchase(item.getPurchasableItem());
		}
		
	}

}
