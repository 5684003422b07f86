/*
 * Holds the quick-play setup screen's state: a lazily built list of content items for each of
 * three modes (opponent, location, oil pattern) and a selected index into each list. The
 * constructor seeds the selections from the saved practice settings. After that, carousel scroll
 * notifications move the selection for whichever mode `setMode` last chose. Choosing a location
 * that requires an oil forces that oil, and the user's own oil choice comes back once they pick a
 * location without one. When play starts, any locked selections are offered for premium currency,
 * with a venue download prompt where needed. The game then starts only after the main menu has
 * disappeared, and the chosen settings are saved as the next defaults.
 */
package com.welronix.pbachallenge.ui.navcontent;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.ComputerPlayer;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.GameControllerFactory;
import com.welronix.pbachallenge.game.GameSeries;
import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.game.OilPattern;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.game.Unlockables;
import com.welronix.pbachallenge.gamedata.VenuePackageLoader;
import com.welronix.pbachallenge.sounds.SoundManager;
import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.pbachallenge.ui.CarouselItem;
import com.welronix.pbachallenge.ui.CarouselScrollView;
import com.welronix.pbachallenge.ui.ForfeitGameMessage;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.ui.dialogs.VenueDownloadPromptDialog;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.ui.focus.FocusableItem;
import com.welronix.pbachallenge.userdata.Currency;
import com.welronix.pbachallenge.userdata.GameState;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.datastorage.QuickplaySettings;
import com.welronix.pbachallenge.util.AnalyticsVariables;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.AbstractButton;
import com.welronix.ui.control.AnimationButton;
import com.welronix.ui.control.DialogView;
import com.welronix.ui.control.ScrollView;
import com.welronix.util.Assert;
import com.welronix.util.CollectionUtil;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.ReflectionUtils;
import com.welronix.util.Size;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QuickplaySetup {
	/**
	 * Each constant's ordinal indexes both `contentItems` and `selectedItems`, which are sized 3
	 * to match the three constants.
	 */
	public enum Mode {
		OPPONENT("Opponent"),
		LOCATION("Location"),
		OIL_PATTERN("Oil Pattern");
		
		private String displayString;

		Mode(String displayString) {
			this.displayString=displayString;
		}
		
		public String getDisplayString() {
			return displayString;
		}
	};
	
	private static final String CAROUSEL_IDENTIFIER = "quickplayOpponentCarousel";
	private static final String CAROUSEL_ITEM_IDENTIFIER = "shopItem";
	/**
	 * Scratch key frame whose value is overwritten for each duplicated carousel item; being
	 * static, it is shared by every instance of this class.
	 */
	private static final AnimationSequence.KeyFrame tempFrame = new AnimationSequence.KeyFrame(0);
	
	/**
	 * Set by `setMode`; `venueDownloaded` and `carouselMoved` write the item-name and download
	 * texts into it, so those handlers expect `setMode` to have run.
	 */
	protected Animation mainAnimation;
	
	private QuickplaySetupAnimationDelegate delegate;
	private CarouselScrollView carousel;
	/**
	 * One array per Mode ordinal, built on first use by `getContentItems` and then cached for the
	 * lifetime of this object.
	 */
	private QuickplayContentItem[][] contentItems = new QuickplayContentItem[3][];
	private Mode currentMode;
	/**
	 * Index into the matching `contentItems` array for each mode; all start at 0.
	 */
	private int[] selectedItems = new int[3];
	private final Size carouselItemSize = new Size();
	public final SaveGame saveGame;
	/**
	 * When true, the index-based setters ignore calls; `carouselMoved` still writes
	 * `selectedItems` directly.
	 */
	protected boolean settingsLocked;
	/**
	 * True only while `configureScrollViewContent` installs new carousel content and scrolls it to
	 * the saved page, so `carouselMoved` ignores the scroll notifications this produces.
	 */
	private boolean settingUpScrollView;
	/**
	 * The last oil index the user chose freely; it is restored when the selected location has no
	 * required oil.
	 */
	private int freelySelectedOil;
	
	public static final String SETTINGS_CHANGED_NOTIFICATION="PBQuickplaySettingsChanged";
	public static final String MODE_NEEDS_CHANGE_NOTIFICATION="PBQuickplayModeNeedsChange";
	public static final String REQUIRED_MODE_KEY="mode";

	/**
	 * `delegate` is created first because it is needed once the carousel loads. `setLocation` runs
	 * for every saved value, including an empty one, so the game scene always receives a location
	 * here.
	 */
	public QuickplaySetup(SaveGame saveGame) {
		this.saveGame=saveGame;
		delegate = createDelegate();
		
		// Load the player's preferred settings
		QuickplaySettings settings = saveGame.gameData.preferences.practiceSettings;
		// An empty or unmatched opponent ID leaves index 0, which `createOpponents` fills with the
		// "Single Player" entry.
		setOpponent(settings.opponentID);
		setOil(settings.oilID);
		setLocation(settings.locationID);
		
		// Observers are registered by method name, so the private handlers
		// `quickplayItemPurchased`, `unlockableUnlocked` and `venueDownloaded` must keep these
		// exact names.
		NotificationCenter.getDefaultCenter().addObserver(this, "quickplayItemPurchased", "CSQuickplayContentItemPurchased", null);
		NotificationCenter.getDefaultCenter().addObserver(this, "unlockableUnlocked", "PBUnlockablesUnlocked", null);
		NotificationCenter.getDefaultCenter().addObserver(this, "venueDownloaded", "PBAPackageLoadFinished", null);
	}
	
	protected QuickplaySetupAnimationDelegate createDelegate() {
		return new QuickplaySetupAnimationDelegate();
	}
	
	public String getAnalyticsSource() {
		return "quickplaySetup";
	}
	
	/**
	 * Linear search by unlockable identifier that stops at the first match; no match leaves the
	 * current selection unchanged.
	 */
	private void setOpponent(String opponentID) {
		if(opponentID==null || opponentID.length()==0)
			return;
		QuickplayContentItem[] items = getContentItems(Mode.OPPONENT);
		int index = 0;
		for(QuickplayContentItem item: items) {
			if(opponentID.equals(item.getUnlockableIdentifier())) {
				setOpponent(index);
				break;
			}
			index++;
		}
	}
	
	/**
	 * No bounds check; callers pass indexes taken from the opponent list itself.
	 */
	protected void setOpponent(int index) {
		if(!settingsLocked)
			selectedItems[Mode.OPPONENT.ordinal()]=index;
	}
	
	
	/**
	 * A null or empty ID falls back to the first location. An unknown ID changes neither the
	 * selection nor the game scene.
	 */
	protected void setLocation(String locationID) {
		if(locationID==null || locationID.length()==0) {
			setLocation(0);
			return;
		}
		int index = 0;
		for(QuickplayContentItem item: getContentItems(Mode.LOCATION)) {
			if(locationID.equals(item.getUnlockableIdentifier())) {
				setLocation(index);
				break;
			}
			index++;
		}
	}
	
	/**
	 * Besides the index, this pushes the location into the game scene, so the scene follows the
	 * selection.
	 */
	private void setLocation(int index) {
		if(!settingsLocked) {
			selectedItems[Mode.LOCATION.ordinal()]=index;
			saveGame.gameScene.setLocation(Location.getLocation(getContentItems(Mode.LOCATION)[index].getUnlockableIdentifier()));
		}
	}
	
	/**
	 * Resolves the selected item's identifier through `Location.getLocation` rather than returning
	 * the item's own object.
	 */
	public Location getLocation() {
		return Location.getLocation(getContentItems(Mode.LOCATION)[selectedItems[Mode.LOCATION.ordinal()]].getUnlockableIdentifier());
	}
	
	
	/**
	 * Matches on the resolved `OilPattern` objects instead of the strings, so any name that
	 * resolves to the same pattern as an item selects that item.
	 */
	protected void setOil(String oilPattern) {
		if(oilPattern==null || oilPattern.length()==0)
			return;
		OilPattern pattern = OilPattern.oilPatternNamed(oilPattern);
		int index = 0;
		for(QuickplayContentItem item: getContentItems(Mode.OIL_PATTERN)) {
			if(OilPattern.oilPatternNamed(item.getUnlockableIdentifier())==pattern) {
				setOil(index);
				break;
			}
			index++;
		}
	}
	
	public OilPattern getOil() {
		return OilPattern.oilPatternNamed(getContentItems(Mode.OIL_PATTERN)[selectedItems[Mode.OIL_PATTERN.ordinal()]].getUnlockableIdentifier());
	}
	
	/**
	 * Also records the index as the free choice; `carouselMoved` saves and restores
	 * `freelySelectedOil` around this call when a location forces an oil.
	 */
	private void setOil(int index) {
		if(!settingsLocked) {
			freelySelectedOil=index;
			selectedItems[Mode.OIL_PATTERN.ordinal()]=index;
		}
	}
	
	public void setSettingsLocked(boolean settingsLocked) {
		this.settingsLocked = settingsLocked;
	}
	
	public Mode getMode() {
		return currentMode;
	}
	
	protected String getSequenceName() {
		return "slideout_quickplay";
	}
	
	/**
	 * The carousel is only rebuilt if it has already been loaded. The nulls are passed because
	 * `configureScrollViewContent` only uses the scroll view.
	 */
	public void setMode(Animation mainAnimation, Mode mode) {
		currentMode = mode;
		this.mainAnimation = mainAnimation;
		AnimationSequence sequence = mainAnimation.getSequence(getSequenceName());
		AnimationUtils.setProperty(mainAnimation, sequence, "freedownload", AnimationSequence.Property.TEXT, getDownloadText());
		AnimationUtils.setProperty(mainAnimation, sequence, "selectedItemName", AnimationSequence.Property.TEXT, getSelectedItemName(currentMode));
		if(carousel != null) {
			delegate.configureScrollViewContent(null, null, carousel.getScrollView(), null);
		}
	}
	
	public String getSelectedItemName(Mode mode) {
		return getContentItems(mode)[selectedItems[mode.ordinal()]].getTitle();
	}
	
	/**
	 * Gives text only in location mode, when the selected venue package cannot be loaded. A locked
	 * venue yields "REQUIRES DOWNLOAD", an unlocked one "FREE DOWNLOAD", and everything else an
	 * empty string.
	 */
	private String getDownloadText() {
		if(currentMode == Mode.LOCATION) {
			QuickplayContentItem item = getContentItems(Mode.LOCATION)[selectedItems[Mode.LOCATION.ordinal()]];
			if(!VenuePackageLoader.getInstance().canLoadLocation(Location.getLocation(item.getUnlockableIdentifier()))) {
				if(!item.isUnlocked(saveGame)) {
					return "REQUIRES DOWNLOAD";
				} else {
					return "FREE DOWNLOAD";
				}
			}
		}
		return "";
	}
	
	/**
	 * Runs when a package load finishes, so the download label is refreshed for the current
	 * selection.
	 */
	private void venueDownloaded(Notification notification) {
		AnimationUtils.setProperty(mainAnimation, getSequenceName(), "freedownload", AnimationSequence.Property.TEXT, getDownloadText());
	}
	
	/**
	 * False when the selected location names a required oil, since that location dictates the
	 * pattern.
	 */
	public boolean canSelectOil() {
		return ((Location)getContentItems(Mode.LOCATION)[selectedItems[Mode.LOCATION.ordinal()]].getObject()).getRequiredOil()==null;
	}
	
	/**
	 * Builds the list for a mode on first request and returns the cached array afterwards, so
	 * purchases later change item state but never the order or length.
	 */
	public QuickplayContentItem[] getContentItems(Mode mode) {
		int index =mode.ordinal();
		if(contentItems[index] == null){
			switch(mode) {
			case OPPONENT: contentItems[index] = createOpponents(); break;
			case LOCATION: contentItems[index] = createLocations(); break;
			case OIL_PATTERN: contentItems[index] = createOilPatterns(); break;
			default: break;
			}
		}
		return contentItems[index];
	}
	
	/**
	 * The "Single Player" entry is inserted ahead of the generated opponents, which makes index 0
	 * the no-opponent choice.
	 */
	private QuickplayContentItem[] createOpponents() {
		List<QuickplayContentItem> itemList = new ArrayList<QuickplayContentItem>();
		itemList.add(new QuickplayContentItem("Single Player", "oppQuickplay_none.ctx"));
		QuickplayContentItem.createOpponentQuickplayItems(saveGame, itemList);
		return itemList.toArray(new QuickplayContentItem[itemList.size()]);
	}
	
	private QuickplayContentItem [] createLocations() {
		List<QuickplayContentItem> itemList = new ArrayList<QuickplayContentItem>();
		QuickplayContentItem.createQuickplayLocations(saveGame, itemList);
		return itemList.toArray(new QuickplayContentItem[itemList.size()]);
	}
	
	private QuickplayContentItem[] createOilPatterns() {
		List<QuickplayContentItem> itemList = new ArrayList<QuickplayContentItem>();
		QuickplayContentItem.createQuickplayOilPatterns(saveGame, itemList);
		return itemList.toArray(new QuickplayContentItem[itemList.size()]);
	}
	
	public AnimationView.Delegate getDelegate() {
		return delegate;
	}
	
	/**
	 * Two passes over the modes in declaration order: one to count locked selections, one to fill
	 * an array of exactly that size. Example: opponent unlocked, location and oil locked gives a
	 * count of 2 and an array of [location, oil]. Returns true at once when nothing is locked.
	 */
	public boolean purchaseSelectedItemsIfNecessary(){
		int lockedCount = 0;
		for(Mode mode: Mode.values()) {
			if(!(getContentItems(mode)[selectedItems[mode.ordinal()]].isUnlocked(saveGame))){
				lockedCount += 1;
			}
		}
		if(lockedCount == 0){
			return true;
		}
			
		QuickplayContentItem[] items = new QuickplayContentItem[lockedCount];
		int index = 0;
		for(Mode mode: Mode.values()) {
			QuickplayContentItem item = getContentItems(mode)[selectedItems[mode.ordinal()]];
			if(!(item.isUnlocked(saveGame))){
				items[index] = item;
				index += 1;
			}
		}
		
		return unlockSelectedItems(items);
	}
	
	/**
	 * Returns whether the purchase left the relevant item unlocked when this method returns. Every
	 * other exit, such as choosing "Later" on the bundle dialog, returns false.
	 */
	private boolean unlockSelectedItems(QuickplayContentItem[] contentItems) {
				
		QuickplayContentItem premiumItem = null;
		// Stops at the first circuit-only item; otherwise `premiumItem` ends as the last item.
		// That choice decides whether the bundle or the single-item path runs.
		for(QuickplayContentItem item: contentItems) {
			premiumItem = item;
			if(premiumItem.getItem().isCircuitOnly()) {
				break;
			}
		}
				
		// Bundle path: used for two or more locked items when `premiumItem` is not circuit-only,
		// and sold for a single combined price.
		if(contentItems.length>1 && !premiumItem.getItem().isCircuitOnly()) {
			int balance = 0;
			int oilPatternPrice =0;
			boolean priceIncludesOil = false;
			
			// Sums the prices. If any item reports that its price already includes the oil, the
			// oil's price is taken off once. Example: a location at 300 that includes the oil,
			// plus an oil at 100, gives 400 - 100 = 300.
			for(QuickplayContentItem item : contentItems) {
				int price = item.getPrice(saveGame);
				balance += price;
				if(item.getItem().getPurchasableItem().getType()==Unlockables.Type.OIL_PATTERN) {
					oilPatternPrice = price;
				}
				priceIncludesOil = priceIncludesOil || item.getPriceIncludesOil(saveGame);
			}
			
			if(priceIncludesOil) {
				balance -= oilPatternPrice;
			}
			
			String message = "";

			// Joins every title but the last two with commas, then the last two with "and". With
			// three items A, B and C this reads "A, B and C are locked".
			for(int i=0; i < contentItems.length-2; i++)
					message = message + contentItems[i].getTitle() + ", ";
			
			message += contentItems[contentItems.length-2].getTitle() + " and " + contentItems[contentItems.length-1].getTitle() + " are locked. Unlock them now for " + balance + " ^, or later by playing in tournaments.";
			if(AnimationDialog.showDialog(saveGame, "Item Locked", message, "Unlock and play now?", "Unlock", "Later") == DialogView.DialogResult.OK) {
				
				final QuickplayContentItem[] finalItems = contentItems;
				final int finalCost = balance;
				// The balance before spending, captured for the per-item analytics log.
				final int originalPins = saveGame.currency.premium.getBalance();
				final boolean finalRemoveOilCost = priceIncludesOil;
				final int finalOilCost = oilPatternPrice;
				
				// Runs at once, or through the venue prompt when a location package is missing.
				// The combined cost is spent in one call, then each item is logged and unlocked
				// without spending again.
				downloadVenueIfNecessary(finalItems, finalCost, new Runnable() {
					public void run() {
						Currency.CurrencyResult result = saveGame.currency.premium.spend(finalCost, null, null, getAnalyticsSource());
						if(result == Currency.CurrencyResult.SUCCESS) {
							// log each item separately; the pins were already spent together above
							for(QuickplayContentItem item: finalItems){
								// A location whose price includes the oil is logged minus the oil
								// cost, so the logged amounts add up to what was spent. For the
								// 300/100 example, the location is logged at 200 and the oil at
								// 100.
								int cost = item.getPrice(saveGame) - ((item.getItem().getPurchasableItem().getType()==Unlockables.Type.LOCATION && finalRemoveOilCost) ? finalOilCost: 0); 
								
								logGoodBoughtAndUnlockWithoutSpendingPins(cost, originalPins, item.getAnalyticsGoodType(), item);
							}
						} else {
							result.handlePurchaseError(saveGame, finalCost, 0, null);
						}
					}
				});
				
				// Checks the last item, which `purchaseSuccessful` unlocks on success; if the
				// callback has not run by now, this is false.
				return contentItems[contentItems.length-1].isUnlocked(saveGame);			
			}
		} else {
			
			// Single-item path: one locked item, or a circuit-only item among several, which then
			// becomes the only one reported.
			String message = premiumItem.getTitle() + " is locked. ";
			if(!premiumItem.isUnlocked(saveGame)) {
				switch (premiumItem.getItem().getPurchasableItem().getType()) {
					case OPPONENT: 
						String objectPronoun = ((Player)premiumItem.getObject()).getGender().getThirdPersonSingularObjectPronoun();
						message += "Unlock " + objectPronoun + " now for " + premiumItem.getPrice(saveGame) + " ^, or later by defeating " + objectPronoun + " in head-to-head competition in a tournament."; 
						break;
					case LOCATION: if(premiumItem.getItem().isCircuitOnly()) {
									message += "You can unlock it by playing in bonus mode.";
								   } else {
									message += "Unlock it now for " + premiumItem.getPrice(saveGame) + " ^, or later by placing in a tournament at " + premiumItem.getTitle();
								   }
								   break;
					case OIL_PATTERN: message += "Unlock it now for " + premiumItem.getPrice(saveGame) + " ^ or later by placing in a tournament on this pattern.";
									  break;
				        default: break;
				}
				
				// If the locked item belongs to a different mode from the one shown, a
				// notification asks observers to switch to that mode.
				Mode requiredMode = getModeForUnlockableType(premiumItem.getItem().getPurchasableItem().getType());
				
				if(requiredMode != currentMode) {
					NotificationCenter.getDefaultCenter().postNotification(MODE_NEEDS_CHANGE_NOTIFICATION, this, Dictionary.dictionaryWithObjectsAndKeys(requiredMode, REQUIRED_MODE_KEY));
				}
				// Circuit-only items cannot be bought here, so they only get an OK dialog.
				if(premiumItem.getItem().isCircuitOnly()) {
					AnimationDialog.showDialog(saveGame, "Item Locked", message, "Item Locked", "OK", null);
				} else if(AnimationDialog.showDialog(saveGame, "Item Locked", message, "Unlock and play now?", "Unlock", "Later") == DialogView.DialogResult.OK) {
					
					final QuickplayContentItem finalPremiumItem = premiumItem;
					// Only this item's price goes to the download prompt, and the spend happens in
					// `confirmPurchase` once the callback runs.
					downloadVenueIfNecessary(contentItems, premiumItem.getPrice(saveGame), new Runnable() {
						public void run() {
							confirmPurchase(finalPremiumItem.getPrice(saveGame), finalPremiumItem);
						}
					});
				}
				return premiumItem.isUnlocked(saveGame);
			}
		} 
			
			
		return false;
	}
	
	/**
	 * Only the first location whose package cannot be loaded triggers a prompt, and the callback
	 * is handed to that dialog. With no such location the callback runs synchronously.
	 */
	private void downloadVenueIfNecessary(QuickplayContentItem[] queuedItems, int price, Runnable callback) {
		for(QuickplayContentItem item : queuedItems) {
			if(item.getItem().getPurchasableItem().getType() == Unlockables.Type.LOCATION) {
				Location location = Location.getLocation(item.getUnlockableIdentifier());
				if(!VenuePackageLoader.getInstance().canLoadLocation(location)) {
					new VenueDownloadPromptDialog(saveGame, location, price, null, callback).display();
					return;
				}
			}
		}
		callback.run();
	}
	
	/**
	 * Invoked by name from the carousel item views, which pass "buyQuickplayItem". `button.tag` is
	 * the item's index in the current mode's list. The retry runnable re-enters this method with
	 * the same button.
	 */
	private void buyQuickplayItem(final AbstractButton<AnimationButton> button) {
		button.setClicked(false);
		
		int index = button.tag;
		QuickplayContentItem item = getContentItems(currentMode)[index];
		
		item.buy(saveGame, new Runnable() {
			public void run() {
				buyQuickplayItem(button);
			}
		}, getAnalyticsSource());
	}
	
	/**
	 * Unlike the bundle path, this spend passes the good type and identifier, so no separate
	 * `logGoodBought` call is needed.
	 */
	private void confirmPurchase(int price, final QuickplayContentItem item) {
		Currency.CurrencyResult result = saveGame.currency.premium.spend(price, item.getAnalyticsGoodType(), item.getUnlockableIdentifier(), getAnalyticsSource());
		if(result == Currency.CurrencyResult.SUCCESS) {
			purchaseSuccessful(item);
		} else {
			result.handlePurchaseError(saveGame, price, 0, null);
		}
	}
	
	/**
	 * Used after a bundle purchase, where the currency was already spent in one call; this only
	 * logs the good and unlocks the item.
	 */
	private void logGoodBoughtAndUnlockWithoutSpendingPins(int price, int originalAmount, String goodType, final QuickplayContentItem item) {
		saveGame.currency.premium.logGoodBought(price, originalAmount, goodType, item.getUnlockableIdentifier(), getAnalyticsSource());
		purchaseSuccessful(item);
	}
	
	/**
	 * Bumps the purchase counter for the item's type and unlocks the item. A location also unlocks
	 * its required oil, which matches the oil cost that was left out of the bundle price. The
	 * visible carousel button, if any, is disabled and its buffer redrawn.
	 */
	private void purchaseSuccessful(final QuickplayContentItem item) {
		Unlockables.Type type = item.getItem().getPurchasableItem().getType();
		switch(type) {
			case LOCATION: AnalyticsVariables.LOCATIONS_PURCHASED.increment();break;
			case OPPONENT: AnalyticsVariables.OPPONENTS_PURCHASED.increment();break;
			case OIL_PATTERN: AnalyticsVariables.OIL_PATTERNS_PURCHASED.increment();break;
			default:break;
		}
		Unlockables.setLocked(saveGame, type, item.getUnlockableIdentifier(), false, "other");
		if(type == Unlockables.Type.LOCATION){
			Location location = (Location)item.getObject();
			String oilPattern = location.getRequiredOil();
			if(oilPattern != null){
				Unlockables.setLocked(saveGame, Unlockables.Type.OIL_PATTERN, oilPattern, false, "other");
			}
		}
		AbstractButton<AnimationButton> button = getButtonForItem(item);
		if(button != null){
			button.setDisabled(true);
			((CarouselItem)button.getSuperview()).setBufferNeedsUpdate(true);
		}
	}
	
	@SuppressWarnings("unchecked")
	private AbstractButton<AnimationButton> getButtonForItem(QuickplayContentItem item){
		Unlockables.Type type = item.getItem().getPurchasableItem().getType();
		Mode mode = getModeForUnlockableType(type);
		if(currentMode == mode) {
			QuickplayContentItem contentItems[] = getContentItems(mode);
			int index = CollectionUtil.indexOfObjectEqualTo(contentItems, item);
			if(index == -1){
				return null;
			}
			View containerView = carousel.getScrollView().getContentView().getViewWithID(CAROUSEL_ITEM_IDENTIFIER + index);
			return (AbstractButton<AnimationButton>)containerView.getSubviewAtIndex(0);
		}
		return null;
	}
	
	@SuppressWarnings("unchecked")
	private AbstractButton<AnimationButton> getButtonForIdentifier(Unlockables.Type type, String identifier){
		Mode mode = getModeForUnlockableType(type);
		if(currentMode == mode) {
			QuickplayContentItem contentItems[] = getContentItems(mode);
			for(int i = 0; i < contentItems.length; ++i){
				String contentIdentifier = contentItems[i].getUnlockableIdentifier();
				if(contentIdentifier != null && contentIdentifier.equals(identifier)){
					View containerView = carousel.getScrollView().getContentView().getViewWithID(CAROUSEL_ITEM_IDENTIFIER + i);
					return (AbstractButton<AnimationButton>)containerView.getSubviewAtIndex(0);
				}
			}
		}
		return null;
	}
	
	/**
	 * The notification's object is the purchased content item itself.
	 */
	private void quickplayItemPurchased(Notification notification){
		
		QuickplayContentItem item = (QuickplayContentItem)notification.getObject();
		AbstractButton<AnimationButton> button = getButtonForItem(item);
		unlockButton(button);
	}

	/**
	 * Reads the unlockable type and ID from the notification's "type" and "id" entries.
	 */
	private void unlockableUnlocked(Notification notification){
		Map<String, ?> userInfo = notification.getUserInfo();
		AbstractButton<AnimationButton> button = getButtonForIdentifier((Unlockables.Type)userInfo.get("type"), (String)userInfo.get("id"));
		unlockButton(button);
	}
	
	/**
	 * Does nothing for a null button. With focus navigation on, focus moves to "buttonEnter",
	 * since the disabled buy button can no longer act.
	 */
	private void unlockButton(AbstractButton<AnimationButton> button){
		if(button != null){
			button.setDisabled(true);
			((CarouselItem)button.getSuperview()).setBufferNeedsUpdate(true);
			if(MainApplication.getMainApplication().hasFocusNavigation()) {
				FocusManager.getSharedManager().getRootLayer().setFocus("buttonEnter", FocusDisplayer.NavigationType.PROGRAMMATIC);
			}
		}
	}
	
	/**
	 * Maps an unlockable type to its carousel mode; any other type gives null.
	 */
	private Mode getModeForUnlockableType(Unlockables.Type type) {
		switch(type){
			case LOCATION: return Mode.LOCATION;
			case OPPONENT: return Mode.OPPONENT;
			case OIL_PATTERN: return Mode.OIL_PATTERN;
			default: return null;
		}
	}
	
	@SuppressWarnings("unused")
	private void carouselMoved(Notification notification) {
		if(settingUpScrollView) {
			return;
		}
		int index = carousel.getScrollView().getCurrentPageIndexX();
		if(index != selectedItems[currentMode.ordinal()]) {
			selectedItems[currentMode.ordinal()]=index;
			AnimationUtils.setProperty(mainAnimation,getSequenceName(), "selectedItemName", AnimationSequence.Property.TEXT, getSelectedItemName(currentMode));
			AnimationUtils.setProperty(mainAnimation, getSequenceName(), "freedownload", AnimationSequence.Property.TEXT, getDownloadText());
			if(currentMode==Mode.LOCATION) {
				Location location = (Location) getContentItems(Mode.LOCATION)[index].getObject();
				saveGame.gameScene.setLocation(location);
				String oilPattern = location.getRequiredOil();
				if(oilPattern != null) {
					// `setOil(String)` ends in `setOil(int)`, which overwrites
					// `freelySelectedOil`, so the old value is saved and put back.
					int old = freelySelectedOil;
					setOil(oilPattern);
					freelySelectedOil=old;
				} else {
					selectedItems[Mode.OIL_PATTERN.ordinal()] = freelySelectedOil;
				}
			} else if(currentMode == Mode.OIL_PATTERN) {
				freelySelectedOil= selectedItems[Mode.OIL_PATTERN.ordinal()];
			}
			NotificationCenter.getDefaultCenter().postNotification(SETTINGS_CHANGED_NOTIFICATION, this);
		}
	}
	
	/**
	 * Steps from the target page rather than the current one, so calls made during an animation
	 * add up. The result is clamped to [0, count-1]; for example, target 3 plus 2 with 5 items
	 * gives 4.
	 */
	public void scroll(int delta) {
		if(carousel == null)
			return;
		int newIndex = Math.min(carousel.getScrollView().getTargetPageX()+delta, getContentItems(currentMode).length-1);
		newIndex = Math.max(newIndex, 0);
		carousel.getScrollView().scrollToPage(newIndex, 0, true);
	}
	
	public boolean isSelectedItemLocked(Mode mode) {
		return !getContentItems(mode)[selectedItems[mode.ordinal()]].isUnlocked(saveGame);
	}
	
	public int getSelectedItemIndex(Mode mode) {
		return selectedItems[mode.ordinal()];
	}
	
	/**
	 * Builds the carousel's views and layout for the current mode, and drives the steps from
	 * pressing play to installing the game controller.
	 */
	protected class QuickplaySetupAnimationDelegate extends AnimationDelegate {
		/**
		 * Set while a start is in progress. It is cleared on the background timer, when the
		 * purchase check fails, or in `startGameAfterMenuClosed`.
		 */
		private boolean startingGame;
		
		@Override
		public View willLoadView(AnimationView animationView, AnimatedViewInfo viewInfo) {
			String identifier = viewInfo.getIdentifier();
			if(identifier.startsWith(CAROUSEL_ITEM_IDENTIFIER)) {
				int index = Integer.parseInt(identifier.substring(CAROUSEL_ITEM_IDENTIFIER.length()));
				return getContentItems(currentMode)[index].createCarouselItemView(saveGame, QuickplaySetup.this, "buyQuickplayItem", index);
			}
			
			View view = super.willLoadView(animationView, viewInfo);
			if(identifier.equals(CAROUSEL_IDENTIFIER)) {
				carousel = (CarouselScrollView) view;
				NotificationCenter.getDefaultCenter().addObserver(QuickplaySetup.this, "carouselMoved", "ScrollViewDidScrollNotification", carousel.getScrollView());
			}
			
			return view;
		}

		@Override
		protected void configureScrollViewContent(AnimationView animationView, AnimatedViewInfo viewToLoad, ScrollView scrollView, Dictionary userData) {
			Animation spacingAnimation = Animation.load("shopCarouselSpacing.animation", true);
			AnimationSequence spacingSequence = spacingAnimation.getSequence("bankCarouselSpacing");
			int count = getContentItems(currentMode).length;
			AnimatedViewInfo info1 = spacingAnimation.getView(CAROUSEL_ITEM_IDENTIFIER+0);
			AnimatedViewInfo info2 = spacingAnimation.getView(CAROUSEL_ITEM_IDENTIFIER+1);
			
			// Figure out how far apart the items are
			float itemX = spacingSequence.getFloatProperty(info1, AnimationSequence.Property.POSITION_X, 0f);
			float spacing = spacingSequence.getFloatProperty(info2, AnimationSequence.Property.POSITION_X, 0f) - itemX;
			
			carouselItemSize.width = spacingSequence.getFloatProperty(info1, AnimationSequence.Property.SIZE_X, 0f);
			carouselItemSize.height = spacingSequence.getFloatProperty(info1, AnimationSequence.Property.SIZE_Y, 0f);
			
			// Duplicate the item locations
			for(int i=2;i<count; i++) {
				AnimatedViewInfo newInfo = new AnimatedViewInfo(spacingAnimation,CAROUSEL_ITEM_IDENTIFIER+i, AnimatedViewInfo.Type.CUSTOM);
				spacingSequence.copyView(info1, newInfo);
				tempFrame.value = itemX + spacing*i;
				spacingSequence.addKeyFrame(newInfo, AnimationSequence.Property.POSITION_X, 0f, tempFrame);
			}
			
			Size size = spacingSequence.getSize(null);
			size.width += (count-2)*spacing;
			spacingSequence.setSize(size);
			
			AnimationView innerView = new AnimationView();
			innerView.setDelegate(this);
			innerView.setSequence(spacingSequence);
			// Guards the content swap and the non-animated scroll back to the saved selection, so
			// `carouselMoved` does not record them as user choices.
			settingUpScrollView = true;
			scrollView.setContentView(innerView);
			scrollView.setPageWidth((int) spacing);
			scrollView.scrollToPage(selectedItems[currentMode.ordinal()], 0, false);
			settingUpScrollView = false;
			if(carousel != null)
				carousel.updateScrollViewContent();
		}

		@Override
		protected FocusableItem updateFocusItem(AnimationView animationView,	AnimatedViewInfo viewToLoad, View view, Dictionary userData, FocusableItem focusItem, String identifier) {
			// Carousel items wrap their button, so focus is given to the first subview instead of
			// the container.
			return super.updateFocusItem(animationView, viewToLoad, view instanceof CarouselItem ? ((CarouselItem)view).getSubviewAtIndex(0) : view, userData, focusItem, identifier);
		}
		
		/**
		 * The 5 passed to `runOnBackgroundThread` schedules `resetStartingGame` by name so the
		 * guard clears later. Locked selections are settled before the venue check. When the
		 * loader takes over the download, `playGame` is passed to it to call again.
		 */
		protected void playGame() {
			// guard against starting the game twice
			if(!startingGame) {
				startingGame = true;
				Director.runOnBackgroundThread(new ReflectionUtils.MethodRunner(this, "resetStartingGame"), 5);
				SoundManager.playConfirm();
				if(!purchaseSelectedItemsIfNecessary()){
					startingGame = false;
					return;
				}
				
				final Location location = (Location)getContentItems(Mode.LOCATION)[selectedItems[Mode.LOCATION.ordinal()]].getObject();
				// prompt to download the venue if it is missing
				if(!VenuePackageLoader.getInstance().promptToDownloadIfRequiredThenCall(saveGame, location, ()->playGame())) {
					// Keeps forfeiting while starting a game still requires a forfeit, and gives
					// up on the start if a forfeit does not succeed.
					while(ForfeitGameMessage.startingGameRequiresForfeit(saveGame)) {
						if(!ForfeitGameMessage.forfeitGame(saveGame, GameSeries.Category.Normal)) {
							return;
						}
					}
					saveGame.gameScene.setLocation(location);
					// don't start the game until the alley is loaded
					saveGame.gameScene.getAlley().waitAlleyLoaded();
					
					// The menu is hidden on the main thread. The game itself starts in
					// `startGameAfterMenuClosed` once the menu-disappear notification arrives.
					Director.runOnMainThread("playGame", ()-> {
						saveGame.gameScene.getMainMenu().setOnScreen(false);
						NotificationCenter.getDefaultCenter().addObserver(this, "startGameAfterMenuClosed", "PBMainMenuViewDidDisappear", null);
						// clear the focus
						if(MainApplication.getMainApplication().hasFocusNavigation()) {
							FocusManager.getSharedManager().getCurrentLayer().setFocus((FocusableItem)null, FocusDisplayer.NavigationType.PROGRAMMATIC);
						}
					});
				}
			}
		}
		
		@SuppressWarnings("unused")
		private void startGameAfterMenuClosed( Notification notification) {
			NotificationCenter.getDefaultCenter().removeObserver(this, "PBMainMenuViewDidDisappear", null);
				
			OilPattern oil = (OilPattern)getContentItems(Mode.OIL_PATTERN)[selectedItems[Mode.OIL_PATTERN.ordinal()]].getObject();
			Location location = (Location)getContentItems(Mode.LOCATION)[selectedItems[Mode.LOCATION.ordinal()]].getObject();
			ComputerPlayer opponent = (ComputerPlayer)getContentItems(Mode.OPPONENT)[selectedItems[Mode.OPPONENT.ordinal()]].getObject();
			
			
			// Save the settings so they will be the default next time
			saveGame.gameData.preferences.practiceSettings.opponentID = opponent == null ? "" : opponent.getPlayerID();
			saveGame.gameData.preferences.practiceSettings.locationID = location.getIdentifier();
			saveGame.gameData.preferences.practiceSettings.oilID = oil.getName();

			
			// Set things up
			resetStartingGame();
			GameSeries.PracticeGameSeries series = new GameSeries.PracticeGameSeries(opponent, oil, location, false);
			GameState state = new GameState(saveGame, series);
			// start the first game
			state.startNextGame();
			Assert.isTrue(saveGame.gameStates.addCurrentState(state), "saveGame.gameStates.addCurrentState(state) is false for %s", this);
			GameController controller = GameControllerFactory.makeController(state);
			saveGame.gameScene.setController(controller);
		}
		
		@SuppressWarnings("unused")
		private void resetStartingGame(){
			startingGame = false;
		}

		/**
		 * Returns a one-element array holding the shared human player.
		 */
		protected Player[] getPlayersForNoOpponent() {
			return new Player[] {HumanPlayer.getSharedHumanPlayer()};
		}
	}
	
	
}
