/*
 * Runs the pro shop bank, where pin packs are sold. An inner populator builds one button for each
 * PinStore item in the animation's "item<N>" slots, and slots without an item are removed. A
 * custom "storebutton" creator and updater map each slot name to a populator index. Product-load
 * notifications either refresh the buttons or show an error dialog. Each time the screen appears,
 * a sale-multiplier badge is set from a store-data time frame, and a Timer re-runs that setup at
 * the next boundary. The first appearance logs analytics and may show a free-pins tutorial that
 * points arrows at the watch button.
 */
package com.welronix.pbachallenge.ui.proshop.screens;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.StoreData;
import com.welronix.pbachallenge.game.stores.PinStore;
import com.welronix.pbachallenge.game.stores.PurchasableItem;
import com.welronix.pbachallenge.game.stores.StoreItem;
import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.pbachallenge.ui.PBAAnimationButton;
import com.welronix.pbachallenge.ui.PointAtViewArrow;
import com.welronix.pbachallenge.ui.Tutorials;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.ui.proshop.ProShop;
import com.welronix.pbachallenge.ui.proshop.ProShopScene;
import com.welronix.pbachallenge.ui.proshop.ProShopTask;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.pbachallenge.util.TimeUtils;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.layout.Layout;
import com.welronix.system.purchasing.Purchase;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationSequence.Property;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.ScrollView;
import com.welronix.util.Assert;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Point;
import com.welronix.util.PropertyListFetcher;
import com.welronix.util.timing.TimeFrame;
import com.welronix.util.timing.TimeFrameFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class BankScreen extends StoreScreen<PurchasableItem> {

	/**
	 * Number of "item<N>" button slots the bank animation is handled as having (item0 to item5).
	 */
	private static final int MAX_BUTTON_COUNT = 6;
	/**
	 * Initialized after the superclass constructor returns, so code that runs inside that
	 * constructor sees it as null.
	 */
	private PinStorePopulator pinPopulator = new PinStorePopulator();
	private Timer nextMultiplierRefresh;
	private PointAtViewArrow arrow1;
	private PointAtViewArrow arrow2;
	/**
	 * Cached by configureAnimation and read later by the first-appearance tutorial.
	 */
	private boolean hasOfferWall;

	public BankScreen(ProShop proShop, ProShopScene scene, ProShopTask task) {
		super(proShop, scene, "pin", "storeBank.animation", "bank6", task);
		// Observation starts here; didDisappear removes it and a later didAppear adds it again.
		NotificationCenter.getDefaultCenter().addObserver(this, "productLoadStateChanged", "PBAPurchasableItemProductLoadStateChanged", null);
	}

	/**
	 * Force the Bank Proshop to use up all of the screen height.
	 */
	@Override
	protected float getScaleFactor() {
		// Scales the layout so that 1427 design units fill the height left after a 109-unit strip.
		// For example, if DEFAULT_IMAGE_SCALE were 1 and the screen height 1536, this gives (1536
		// - 109) / 1427 = 1.0.
		float availableHeight = Director.screenSize.height - Math.round(Layout.DEFAULT_IMAGE_SCALE * 109);

		return availableHeight / 1427;
	}

	@Override
	protected void configureAnimation(Animation animation) {
		hasOfferWall = MainApplication.getMainApplication().hasOfferWall();
		// Every sequence's "bankActions" view is pointed at the matching action sequence, or at
		// the variant without the offer wall.
		AnimationUtils.setPropertyInAllSequences(animation, "bankActions", Property.SEQUENCE_NAME, hasOfferWall ? "bankActions" : "bankActionsNoTapjoy");
		super.configureAnimation(animation);
		Assert.notNull(animation, "animation is null");
		Assert.notNull(getAnimationView(), "animation view is null for %s", this);
		// getAnimationView does not recurse here because loadView has already assigned the view.
		pinPopulator.setContentViewAndAnimation(getAnimationView(), animation);
		// Removes the slots that have no item. With 4 items, item4 and item5 are removed.
		for (int i = pinPopulator.getItems().size(); i < MAX_BUTTON_COUNT; i++) {
			AnimationUtils.removeView(animation, "item" + i);
		}
	}


	@Override
	public void willDisappear() {
		// Clearing the field also makes any refresh already posted to the main thread fail its
		// identity check in setupMultiplier.
		if (nextMultiplierRefresh != null) {
			nextMultiplierRefresh.cancel();
			nextMultiplierRefresh = null;
		}
	}

	@Override
	public void willAppear() {
		setupMultiplier();
	}

	@Override
	protected ScrollViewPopulator<PurchasableItem> getScrollViewPopulator(
			ScrollView scrollView, AnimationView contentView,
			AnimatedViewInfo scrollViewViewInfo) {
		return pinPopulator;
	}

	@Override
	protected AnimationDelegate createDelegate() {
		AnimationDelegate delegate = super.createDelegate();
		// Slot names must be "item<N>"; the suffix is parsed into the populator index, with 0 as
		// the fallback.
		delegate.setCustomViewCreator("storebutton", (ownerDelegate, viewType, configuration, slideshow,
													  viewInfo) -> {
			String viewName = viewInfo.getIdentifier();
			Assert.startsWith(viewName, "item");
			int itemIndex = PropertyListFetcher.convertToInt(viewName.substring("item".length()), 0);
			return pinPopulator.createButton(itemIndex);
		});
		// Rebuilding reuses the existing button and reconfigures it for the same index.
		delegate.setCustomViewUpdater("storebutton", (ownerDelegate, viewType, configuration, parentView, viewInfo, existingView) -> {
			String viewName = viewInfo.getIdentifier();
			Assert.startsWith(viewName, "item");
			Assert.instanceOf(existingView, PBAAnimationButton.class);
			int itemIndex = PropertyListFetcher.convertToInt(viewName.substring("item".length()), 0);
			pinPopulator.updateButton((PBAAnimationButton) existingView, itemIndex);
		});
		return delegate;
	}

	void convertPinsToTickets() {
		PinStore.sharedPinStore().convertPinsToTickets(saveGame, getScreenIdentifier());
	}

	@Override
	protected void confirmAndPurchase(PurchasableItem item) {
		// Starts the purchase with no callbacks. The task is popped when the store has no entry
		// for the item's category, or that entry is now hidden.
		Purchase.sharedInstance().purchaseConsumable(item.getIdentifierInsideCategory(), null, null);

		PinStore.PinStoreItem pinStoreItem = PinStore.sharedPinStore().getStoreItem(saveGame, item.getItemCategoryIdentifier());
		if (pinStoreItem == null || pinStoreItem.isHidden(saveGame)) {
			getProShopScene().popTask();
		}
	}

	private void productLoadStateChanged(Notification notification) {
		// Reads the global load state rather than anything in the notification; states other than
		// loaded and failed are ignored.
		switch (PurchasableItem.getProductLoadState()) {
			case LOADED:
				pinPopulator.refreshAnimations();
				break;
			case FAILED:
				productsNotLoaded();
				break;
			default:
				break;
		}
	}

	private void productsNotLoaded() {
		AnimationDialog.showDialog(saveGame, "Error", "Please ensure that you are connected to the internet and try again. If the problem persists, try restarting your device.", "Unable to load store", "OK", null);
	}

	@Override
	public void didDisappear() {
		NotificationCenter.getDefaultCenter().removeObserver(this);
	}

	private boolean appeared;

	@Override
	public void didAppear() {
		super.didAppear();
		// On later appearances, observation resumes and the buttons refresh, while the analytics
		// and tutorial steps are skipped.
		if (appeared) {
			NotificationCenter.getDefaultCenter().addObserver(this, "productLoadStateChanged", "PBAPurchasableItemProductLoadStateChanged", null);
			pinPopulator.refreshAnimations();
			return;
		}
		appeared = true;
		Analytics.logEventWithTarget("Pro Shop Pins Shown", 2);

		if (PurchasableItem.getProductLoadState() == PurchasableItem.ProductLoadState.FAILED) {
			// The products failed to load, so tell the user why the store is empty.
			productsNotLoaded();
			return;
		}

		// The tutorial runs on the main thread and is marked as displayed first, so it shows only
		// once.
		if (Tutorials.Message.FREE_PINS.needsDisplay()) {
			Director.runOnMainThread("BankScreenDidAppear", () -> {
                Tutorials.Message.FREE_PINS.setDisplayed(true);
                AnimationDialog.showDialog(saveGame, "", "", "Here you can get any extra\n^ or \u00A2 you might need.\n\n\n", "OK", null);
                if(hasOfferWall){
                    Analytics.logEventWithTarget("Pro Shop Pins Tutorial 1 OK Tapped", 2);
                    View buttonView = getView().getViewWithID("button_watch");
                    // The arrows stay until the watch button is tapped; hideArrows then removes
                    // them.
                    NotificationCenter.getDefaultCenter().addObserver(BankScreen.this, "hideArrows", "PBAProShopWatchButtonTapped", null);
                    // The two arrows sit at the right and left edges of the button at mid-height,
                    // with opposite angles.
                    arrow1 = PointAtViewArrow.pointAt(buttonView, new Point(1,.5f), (float) Math.PI/2);
                    arrow2 = PointAtViewArrow.pointAt(buttonView, new Point(0,.5f), (float) -Math.PI/2);
                    AnimationDialog.showDialog(saveGame, "", "", "You can even get FREE ^!\n\n\n", "OK", null);
                    Analytics.logEventWithTarget("Pro Shop Pins Tutorial 2 OK Tapped", 2);
                }
            }, 0);
		}
	}

	private void setupMultiplier(){
		Log.tagD("BankScreen", "setupMultiplier");

		MainApplication application = MainApplication.getMainApplication();
		// The multiplier badge lives on the offer wall button, so without an offer wall nothing is
		// set or scheduled.
		if(!application.hasOfferWall()){
			Log.tagD("BankScreen", "App does not have offerwall");
			return;
		}

		Date now = TimeUtils.currentDate();

		Log.tagD("BankScreen", "Setting up sale multiplier for " + now);

		Dictionary multiplierTiming = StoreData.getStoreData().getDictionary("saleMultiplierTiming");

		TimeFrame saleFrame = TimeFrameFactory.createTimeFrame(multiplierTiming);
		// Whether the sale is active is computed here, and the main-thread update below uses that
		// captured value.
		final boolean activeNow = saleFrame.isActive(now);

		Log.tagD("BankScreen", "Created time frame " + saleFrame + ". Setting active to " + activeNow);

		// The UI change is posted to the main thread so the view is only touched there.
		Director.runOnMainThread("", () -> {
            final PBAAnimationButton button = (PBAAnimationButton) getView().getViewWithID("button_freepins1");
            AnimationUtils.setProperty(button.getAnimation(), "saleIndicator", "offerwallBonusAmount", Property.TEXT, multiplierTiming.getString("text"));
            AnimationUtils.setProperty(button.getAnimation(), "title", "saleIndicator", Property.COLOR_ALPHA, activeNow ? 1f : 0f);

            Log.tagD("BankScreen", "Set sale multiplier text to " + multiplierTiming.getString("text") + " and opacity to " + (activeNow ? 1 : 0));
        }, false);


		Date nextStart = saleFrame.getNextStartDate(now);
		Date nextEnd = saleFrame.getEndDate(now);
		// Cancels the earlier timer so only one refresh is pending.
		if (nextMultiplierRefresh != null) {
			nextMultiplierRefresh.cancel();
			nextMultiplierRefresh = null;
		}

		Date nextRefresh = null;
		// The refresh goes to the sooner of the next start and the current end. For example, a
		// start in 3h and an end in 1h refresh in 1h; with neither date, no timer is set.
		if (nextEnd != null && nextStart != null) {
			nextRefresh = nextStart.before(nextEnd) ? nextStart : nextEnd;
		} else if (nextStart != null) {
			nextRefresh = nextStart;
		} else if (nextEnd != null) {
			nextRefresh = nextEnd;
		}
		if (nextRefresh != null) {
			Log.tagD("BankScreen", "Scheduling future sale multiplier change for " + nextRefresh);
			final Timer timer = new Timer();
			nextMultiplierRefresh = timer;
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					Director.runOnMainThread("", () -> {
						// A timer that was cancelled or replaced after firing no longer matches
						// the field, so it does nothing.
						if (nextMultiplierRefresh == timer) {
							setupMultiplier();
						}
					}, false);
				}
			}, nextRefresh.getTime() - now.getTime());
		} else {
			Log.tagD("BankScreen", "No future sale multiplier change.");
		}
	}

	private void hideArrows(Notification n){
		// Only the watch-tap observation is dropped; the product-load observation stays.
		NotificationCenter.getDefaultCenter().removeObserver(this, "PBAProShopWatchButtonTapped", null);
		arrow1.removeFromParent();
		arrow2.removeFromParent();
		arrow1 = null;
		arrow2 = null;
	}

	@Override
	public boolean getHidesBannerAd() {
		// Returning true makes stretchAnimation use the .91484374 height fraction for this screen.
		return true;
	}

	private class PinStorePopulator extends ScrollViewPopulator<PurchasableItem> {

		public PinStorePopulator() {
			// The item list is read from PinStore once, when the screen is constructed.
			super(PinStore.sharedPinStore().getItems(saveGame));
		}

		@Override
		public String getDefaultAnimationName() {
			return "button_storebuy_pins.animation";
		}

		@Override
		public void configureAnimation(Animation animation, StoreItem<PurchasableItem> storeItem, int position) {
			super.configureAnimation(animation, storeItem, position);

			final PinStore.PinStoreItem pinStoreItem = (PinStore.PinStoreItem) storeItem;

			AnimationUtils.setPropertyInAllSequences(animation, "title1", Property.TEXT, pinStoreItem.getTitle());

			// A missing "moneyTree" key counts as false. Money-tree items read "<moneyTreePins>
			// Pins over <moneyTreeDays> days"; other items read "<quantity> Gold Pins".
			boolean isMoneyTree = pinStoreItem.getItemDefinition().containsKey("moneyTree")
					? pinStoreItem.getItemDefinition().getBoolean("moneyTree") : false;

			String text = String.valueOf(pinStoreItem.getPurchasableItem().getQuantity(saveGame));
			String title2 = isMoneyTree ? pinStoreItem.getItemDefinition().getInt("moneyTreePins") + " Pins over " + pinStoreItem.getItemDefinition().getInt("moneyTreeDays") + " days" : text + " Gold Pins";


			AnimationUtils.setPropertyInAllSequences(animation, "title2", Property.TEXT, title2);
			Purchase.ProductInfo product = pinStoreItem.getPurchasableItem().getIAPProduct();
			String priceString;
			if (product == null) {
				// The price shows "Loading..." until the product loads; the LOADED notification
				// then refreshes the buttons.
				priceString = "Loading...";
			} else {
				priceString = product.price;
				// Check the price against the font the price view actually uses,
				// falling back to the franchise font.
				AnimationSequence sequence = animation.getSequence("up");
				CharSequence fontName = sequence.getStringProperty(animation.getView("price"), Property.FONT_NAME, 0);
				if (fontName == null) {
					fontName = "font_franchise_blkstroke_86.bfnt";
				}

				// If the price font drops any character, a US-format dollar price is built from
				// the currency amount in hundredths. For example, 499 becomes "$4.99".
				String convertedPriceString = animation.getFontNamed(fontName.toString()).removeInvalidCharacters(priceString);
				if (!priceString.equals(convertedPriceString)) {
					// The font can't show this price, so show a dollar amount instead.
					priceString = String.format(Locale.US, "$%04.2f", pinStoreItem.getPurchasableItem().getCurrencyAmount(saveGame) * .01);
				}
			}
			AnimationUtils.setPropertyInAllSequences(animation, "price", Property.TEXT, priceString);

			String newImage = pinStoreItem.getImage();
			String oldImage = AnimationUtils.getStringPropertyInAnySequence(animation, "image", Property.IMAGE_NAME);
			// The image is swapped only when the base animation names an image to substitute.
			if (oldImage != null) {
				AnimationUtils.addSubstituteImage(animation, oldImage, newImage);
				AnimationUtils.setPropertyInAllSequences(animation, "image", Property.IMAGE_NAME, newImage);
			} else {
				Log.d("No image in original pin animation. Skipping setting image.");
			}

			String bonusText = pinStoreItem.getBonusText();
			if (bonusText != null && bonusText.length() > 0) {
				AnimationUtils.setPropertyInAllSequences(animation, "bonusAmount", Property.TEXT, bonusText);
			} else {
				// Remove all views whose identifier begins with "bonus"
				List<AnimatedViewInfo> viewInfos = new ArrayList<>(animation.getViews());
				for (AnimatedViewInfo info : viewInfos) {
					if (info.getIdentifier().startsWith("bonus")) {
						animation.removeView(info);
					}
				}
			}

			String sticker = pinStoreItem.getSticker();
			if (sticker == null) {
				AnimationUtils.removeView(animation, "sticker");
			} else {
				Dictionary staticConfig = AnimationUtils.getStaticConfigInAnySequence(animation, "sticker");
				if (staticConfig == null) {
					staticConfig = new Dictionary();
				} else {
					// The existing sticker config is copied before it is changed, so the original
					// dictionary is left as it was.
					staticConfig = new Dictionary(staticConfig);
				}
				staticConfig.put("type", "instance");
				staticConfig.put("style", sticker);
				AnimationUtils.setStaticConfigInAllSequences(animation, "sticker", staticConfig);

				if(MainApplication.getMainApplication().isTVVariant()) {
					AnimationUtils.setPropertyInAllSequences(animation, "sticker", Property.POSITION_Y, 250f);
				}

			}
		}

		@Override
		public void purchaseItem(StoreItem<PurchasableItem> item) {
			// Unlike confirmAndPurchase, this path only starts the purchase and never pops the
			// task.
			Purchase.sharedInstance().purchaseConsumable(item.getPurchasableItem().getIdentifierInsideCategory(), null, null);
		}

	}
}
