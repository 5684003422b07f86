/*
 * Wraps one quickplay store entry (an opponent, location or oil pattern), or a fixed name and
 * image pair, as a carousel entry, and answers its unlock state, price, title and image. The
 * static create methods fill a list from the store of one unlockable type, and the carousel
 * methods build or refresh a button animation from these answers. Buying runs through buy, which
 * confirms on the main thread and may show a venue download prompt before confirmPurchase spends
 * premium currency, unlocks the item and its chained included purchases, and posts the purchased
 * notification. Entries built from a name and image have no store item, so the item queries fall
 * back to set values and buy does nothing.
 */
package com.welronix.pbachallenge.ui.navcontent;

import com.welronix.pbachallenge.game.ComputerPlayer;
import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.game.OilPattern;
import com.welronix.pbachallenge.game.Unlockables;
import com.welronix.pbachallenge.game.stores.QuickplayItemsStore;
import com.welronix.pbachallenge.game.stores.StoreItem;
import com.welronix.pbachallenge.gamedata.VenuePackageLoader;
import com.welronix.pbachallenge.ui.CarouselButton;
import com.welronix.pbachallenge.ui.CarouselItem;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.ui.dialogs.VenueDownloadPromptDialog;
import com.welronix.pbachallenge.userdata.Currency;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.AnalyticsVariables;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.ui.Director;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.control.DialogView;
import com.welronix.util.NotificationCenter;

import java.util.List;

public class QuickplayContentItem {

    /**
     * Posted after a successful purchase, with the purchased content item as the notification
     * object.
     */
    public static final String QUICKPLAY_ITEM_PURCHASED_NOTIFICATION = "CSQuickplayContentItemPurchased";

    /**
     * Image name in the button animation that updateAnimation swaps for this entry's own image.
     */
    private static final String PLACEHOLDER_IMAGE_NAME = "location_quickplay_chameleon.ctx";

    /**
     * Set only by the override constructor; when present they win over the store item's title and
     * image.
     */
    private String nameOverride;

    private String imageOverride;

    /**
     * Null for entries built from overrides; every method that reads the item checks for this
     * first, apart from createCarouselButton, which leans on isUnlocked being true in that case.
     */
    private QuickplayItemsStore.QuickplayStoreItem item;

    public QuickplayContentItem(QuickplayItemsStore.QuickplayStoreItem item){
        this.item = item;
    }

    public QuickplayContentItem(String nameOverride, String imageOverride){
        this.nameOverride = nameOverride;
        this.imageOverride = imageOverride;
    }

    public String getUnlockableIdentifier() {
        if (item == null){
            return null;
        } else {
            return item.getPurchasableItem().getIdentifierInsideCategory();
        }
    }

    public QuickplayItemsStore.QuickplayStoreItem getItem(){
        return item;
    }

    /**
     * Entries without a store item count as unlocked, so they show as owned and are never offered
     * for sale.
     */
    public boolean isUnlocked(SaveGame saveGame) {
        if (item == null){
            return true;
        } else {
            return item.getPurchasableItem().isUnlocked(saveGame);
        }
    }

    /**
     * Price comes from the purchasable item for this save game; 0 when there is no item.
     */
    public int getPrice(SaveGame saveGame) {
        if (item == null){
            return 0;
        } else {
            return item.getPurchasableItem().getCurrencyAmount(saveGame);
        }
    }

    public String getTitle(){
        if (nameOverride != null) {
            return nameOverride;
        } else if (item != null){
            return item.getTitle();
        } else {
            return null;
        }
    }

    public String getImage(){
        if (imageOverride != null){
            return imageOverride;
        } else if (item != null){
            return item.getImage();
        } else {
            return null;
        }
    }

    /**
     * True only when the item bundles a required purchase, such as an oil pattern, that the player
     * has not unlocked yet, meaning the price covers both.
     */
    public boolean getPriceIncludesOil(SaveGame saveGame){
        QuickplayItemsStore.QuickplayPurchasableItem includedPurchase;
        if (item == null){
            includedPurchase = null;
        } else {
            includedPurchase = item.getPurchasableItem().getIncludedRequiredPurchase();
        }
        return includedPurchase != null && !includedPurchase.isUnlocked(saveGame);
    }

    /**
     * Label sent with the currency spend for analytics; "error" when there is no item or the type
     * matches none of the three cases.
     */
    public String getAnalyticsGoodType() {
        if (item != null) {
            switch (item.getPurchasableItem().getType()) {
                case OPPONENT:
                    return "opponent";
                case LOCATION:
                    return "location";
                case OIL_PATTERN:
                    return "oil";
            }
        }
        return "error";
    }

    public String getSaveAmount() {
        if (item == null){
            return null;
        } else {
            return item.getBonusText();
        }
    }

    public static void createOpponentQuickplayItems(SaveGame saveGame, List<QuickplayContentItem> list) {
        createItems(saveGame, list, QuickplayItemsStore.getStore(Unlockables.Type.OPPONENT));
    }

    public static void createQuickplayLocations(SaveGame saveGame, List<QuickplayContentItem> list) {
        createItems(saveGame, list, QuickplayItemsStore.getStore(Unlockables.Type.LOCATION));
    }

    public static void createQuickplayOilPatterns(SaveGame saveGame, List<QuickplayContentItem> list) {
        createItems(saveGame, list, QuickplayItemsStore.getStore(Unlockables.Type.OIL_PATTERN));
    }

    /**
     * Walks the full store list, hidden entries included, but skips a hidden entry unless the
     * player already owns it, so owned hidden content still shows up. Each store item is cast to
     * QuickplayStoreItem.
     */
    private static void createItems(SaveGame saveGame, List<QuickplayContentItem> list, QuickplayItemsStore store) {
        for (StoreItem<QuickplayItemsStore.QuickplayPurchasableItem> storeItem : store.getAllItemsIncludingHidden(saveGame)) {
            if (storeItem.isHidden(saveGame) && !storeItem.getPurchasableItem().isUnlocked(saveGame)) {
                continue;
            }
            list.add(new QuickplayContentItem((QuickplayItemsStore.QuickplayStoreItem)storeItem));
        }
    }

    /**
     * The carousel item and its button both carry onTouchDownAction as their tag.
     */
    public CarouselItem createCarouselItemView(SaveGame saveGame, Object target, String action, int onTouchDownAction) {
        CarouselButton button = createCarouselButton(saveGame, target, action, onTouchDownAction);
        CarouselItem carouselItem = new CarouselItem();
        carouselItem.tag = onTouchDownAction;
        carouselItem.addSubview(button);
        return carouselItem;
    }

    public CarouselButton createCarouselButton(SaveGame saveGame, Object target, String action, int onTouchDownAction){
        String animationName = "quickplay_item.animation";
        // isUnlocked is checked first, so item is only dereferenced when it is non-null. Locked
        // circuit-only items get the not-for-sale animation.
        if (!isUnlocked(saveGame) && item.isCircuitOnly()){
            animationName = "quickplay_item_not_for_sale.animation";
        }
        Animation animation = Animation.load(animationName, true);
        updateAnimation(saveGame, animation);

        CarouselButton carouselButton = new CarouselButton(null);
        // The button is disabled once the item is owned or when it can only be earned in circuit
        // play; only locked, purchasable items stay tappable.
        carouselButton.setDisabled(isUnlocked(saveGame) || item.isCircuitOnly());
        carouselButton.setAnimation(animation);
        carouselButton.setTarget(target, action);
        carouselButton.tag = onTouchDownAction;

        return carouselButton;
    }

    public void updateCarouselButton(SaveGame saveGame, CarouselButton carouselButton){
        updateAnimation(saveGame, carouselButton.getAnimation());
    }

    /**
     * Fills in image, price (prefixed with "^") and savings text. With a null or empty bonus text,
     * the saveTitle and saveAmount views are removed from the animation instead of being left
     * blank.
     */
    private void updateAnimation(SaveGame saveGame, Animation animation) {
        String imageName = getImage();
        AnimationUtils.addSubstituteImage(animation, PLACEHOLDER_IMAGE_NAME, imageName);
        AnimationUtils.setPropertyInAllSequences(animation, "itemImage",       AnimationSequence.Property.IMAGE_NAME, imageName);
        AnimationUtils.setPropertyInAllSequences(animation, "itemCost",        AnimationSequence.Property.TEXT,       "^" + getPrice(saveGame));

        String saveAmount = getSaveAmount();
        if (saveAmount == null || saveAmount.length() == 0){
            animation.removeView(animation.getView("saveTitle"));
            animation.removeView(animation.getView("saveAmount"));
        } else {
            AnimationUtils.setPropertyInAllSequences(animation, "saveAmount", AnimationSequence.Property.TEXT, saveAmount);
        }
    }

    /**
     * The price is read before the main-thread block runs, so the dialog and the spend use the
     * same cost even if it would change in between. Entries without a store item return at once.
     */
    public void buy(SaveGame saveGame, Runnable retryPurchase, String purchaseSource) {
        if (item == null){
            return;
        }
        int cost = getPrice(saveGame);

        String alternateMessage = null;
        switch (item.getPurchasableItem().getType()) {
            case OPPONENT:
                alternateMessage = "Opponents can also be unlocked by beating them in head-to-head competition.";
                break;

            case LOCATION:
                alternateMessage = "Locations can also be unlocked by placing in a tournament at that location.";
                break;

            case OIL_PATTERN:
                alternateMessage = "Oil patterns can also be unlocked by placing in a tournament that uses them.";
                break;
        }

        // The switch reassigns alternateMessage, so the lambda needs this effectively final copy.
        String tempAlternateMessage = alternateMessage;
        Director.runOnMainThread("buy", () -> {
            // Checked again on the main thread so an item unlocked before the block runs is not
            // offered for sale twice.
            if (isUnlocked(saveGame)) {
                return;
            }

            DialogView.DialogResult buyItem = AnimationDialog.showDialog(saveGame,
                    "Confirm purchase",
                    "Buy " + getTitle() + " for " + cost + " ^? " + tempAlternateMessage,
                    "Unlock Now?",
                    "Yes", "Later");

            if (buyItem != DialogView.DialogResult.OK){
                return;
            }

            // Only locations can need a venue download; for other types, needToDownloadLocation
            // stays false and the purchase goes straight through.
            Location location = null;
            boolean needToDownloadLocation = false;
            if (item.getPurchasableItem().getType() == Unlockables.Type.LOCATION){
                location = Location.getLocation(item.getPurchasableItem().getIdentifierInsideCategory());
                needToDownloadLocation = !VenuePackageLoader.getInstance().canLoadLocation(location);
            }

            // When the venue package can't be loaded yet, the download prompt takes over and calls
            // confirmPurchase itself, so this path returns without spending here.
            if (needToDownloadLocation) {
                new VenueDownloadPromptDialog(saveGame, location, cost, null, new Runnable() {
                    @Override
                    public void run() {
                        confirmPurchase(saveGame, cost, purchaseSource, retryPurchase);
                    }
                }).display();
                return;
            }

            confirmPurchase(saveGame, cost, purchaseSource, retryPurchase);
        });
    }

    /**
     * Spends premium currency, tagged with the analytics good type, identifier and source. On
     * success, it unlocks the item and notifies listeners. Otherwise the result handles the error,
     * with retryPurchase passed along so the player can try again.
     */
    private void confirmPurchase(SaveGame saveGame, int cost, String purchaseSource, Runnable retryPurchase){
        Currency.CurrencyResult result = saveGame.currency.premium.spend(cost,
                getAnalyticsGoodType(),
                getUnlockableIdentifier(),
                purchaseSource);
        if (result == Currency.CurrencyResult.SUCCESS) {

            unlock(saveGame, item.getPurchasableItem());
            NotificationCenter.getDefaultCenter().postNotification(QUICKPLAY_ITEM_PURCHASED_NOTIFICATION, this);
        } else {
            // Handle purchase error
            result.handlePurchaseError(saveGame, cost, 0, retryPurchase);
        }

    }

    /**
     * Bumps the purchase counter for the item's type, marks it unlocked with the "other" source,
     * then recurses into any included required purchase. For a location bundling an oil pattern,
     * this unlocks both and counts one of each.
     */
    private void unlock(SaveGame saveGame, QuickplayItemsStore.QuickplayPurchasableItem item) {
        switch (item.getType()) {
            case OPPONENT:
                AnalyticsVariables.OPPONENTS_PURCHASED.increment();
                break;

            case LOCATION:
                AnalyticsVariables.LOCATIONS_PURCHASED.increment();
                break;

            case OIL_PATTERN:
                AnalyticsVariables.OIL_PATTERNS_PURCHASED.increment();
                break;
        }

        Unlockables.setLocked(saveGame, item.getType(), item.getIdentifierInsideCategory(), false, "other");

        if (item.getIncludedRequiredPurchase() != null) {
            unlock(saveGame, item.getIncludedRequiredPurchase());
        }
    }

    /**
     * Resolves the game object for the item's type by its identifier; null with no item or an
     * unmatched type.
     */
    public Object getObject(){
        if (item == null){
            return null;
        } else {
            switch (item.getPurchasableItem().getType()) {
                case OPPONENT:
                    return ComputerPlayer.getPlayer(getUnlockableIdentifier());
                case LOCATION:
                    return Location.getLocation(getUnlockableIdentifier());
                case OIL_PATTERN:
                    return OilPattern.oilPatternNamed(getUnlockableIdentifier());
            }
        }
        return null;
    }
}
