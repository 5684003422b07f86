/*
 * Shows five favorite-ball slots as buttons drawn from one sequence of an animation, and lets the
 * player act on them. The constructor wires an AnimationView to a delegate; configureContent
 * registers an indexed-view handler under the "favorite" prefix, so the delegate builds, stores
 * and refreshes one button per indexed view, and subscribes to player-ball, favorites and
 * slot-unlock notifications. A tap is routed by slot state: an unlocked slot with a ball goes to
 * tapFavoriteBall, an unlocked empty slot to tapFavoriteSlot, and a locked but purchasable slot to
 * a premium-currency unlock dialog. Per-slot button animations are loaded lazily, cached, and
 * reconfigured or reloaded when notifications arrive.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.game.stores.FavoriteSlotStore;
import com.welronix.pbachallenge.game.stores.FavoriteSlotStore.FavoriteSlotPurchasableItem;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.ui.proshop.ProShopScene;
import com.welronix.pbachallenge.userdata.Currency.CurrencyResult;
import com.welronix.pbachallenge.userdata.FavoriteBallsManager;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationSequence.Property;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.AbstractButton;
import com.welronix.ui.control.AnimationButton;
import com.welronix.ui.control.DialogView.DialogResult;
import com.welronix.util.Assert;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyListFetcher;

import java.util.ArrayList;
import java.util.List;

/**
 * View showing the favorite ball slots as buttons.
 *
 */
public class FavoriteBallsView extends View {

    protected static final String FAVORITE_BUTTON_PREFIX = "favorite";

    /**
     * Filled by setButton as the delegate creates views. resetSelectedBall and slotUnlocked
     * dereference entries directly, so they rely on all five buttons having been created.
     */
    private PBAAnimationButton[] favoriteButton = new PBAAnimationButton[5];
    /**
     * Lazy cache filled by getAnimationForFavoriteButton. Setting an entry to null forces the next
     * lookup to reload with the slot's current locked or unlocked style.
     */
    private Animation[] favoriteAnimation = new Animation[5];
    public final SaveGame saveGame;
    private AnimationView content;

    private AnimationSequence sequence;
    private Animation animation;
    private Player player;
    private AnimationDelegate delegate;
    private String analyticsSource;
    /**
     * Every prefix passed to addIndexedButton, in order. The delegate scans this list to turn a
     * view identifier into a prefix and an index.
     */
    private List<String> prefixes;

    /**
     * Passing shouldConfigure as false defers configureContent to the caller. createDelegate is
     * invoked here, so a subclass override runs before that subclass's own field initializers.
     */
    protected FavoriteBallsView(final SaveGame saveGame, Animation animation, String sequenceName, Player player, String analyticsSource, boolean shouldConfigure) {
        this.saveGame = saveGame;

        content = new AnimationView();
        this.sequence = animation.getSequence(sequenceName);
        this.animation = animation;

        this.player = player;
        this.delegate = createDelegate();
        delegate.setButtonTarget(this);

        content.setDelegate(delegate);
        this.analyticsSource = analyticsSource;
        
        // This list must exist before configureContent runs, because addIndexedButton appends to
        // it.
        prefixes = new ArrayList<>();

        if (shouldConfigure) {
            configureContent();
        }
    }
    
    public FavoriteBallsView(final SaveGame saveGame, Animation animation, String sequenceName, Player player, String analyticsSource) {
        this(saveGame, animation, sequenceName, player, analyticsSource, true);
    }

    protected FavoriteBallsAnimationDelegate createDelegate() {
        return new FavoriteBallsAnimationDelegate();
    }

    public Player getPlayer() {
        return player;
    }

    public AnimationDelegate getDelegate() {
        return delegate;
    }

    public Animation getAnimation() {
        return animation;
    }

    public AnimationView getContent() {
        return content;
    }

    protected void configureContent() {
        addIndexedButton(FAVORITE_BUTTON_PREFIX);

        content.setSequence(sequence);

        // The view adopts the size of the sequence content it wraps.
        setSize(content.getSize());

        addSubview(content);
        setPassThroughTouches(true);

        content.setPassThroughTouches(true);

        // Each subscription is filtered by sender: the player for ball changes, and
        // saveGame.favorites for the other two. The strings name the handler methods further down,
        // so they must stay in step with those method names.
        NotificationCenter.getDefaultCenter().addObserver(this, "playerBallChanged", "PBAPlayerBallChanged", player);
        NotificationCenter.getDefaultCenter().addObserver(this, "favoritesChanged", "PBAFavoritesManagerBallChanged",
                saveGame.favorites);
        NotificationCenter.getDefaultCenter().addObserver(this, "slotUnlocked", "PBAFavoritesManagerUnlockedSlot",
                saveGame.favorites);
    }

    public void addIndexedButton(String prefix) {
        // create runs when a new indexed view is built: it sets the disabled and selected state,
        // then stores the button. update only refreshes the disabled state before applying the
        // "button" config; selection is refreshed separately by resetSelectedBall.
        delegate.setIndexedViewHandler(new AnimationDelegate.IndexedViewHandler() {
            @Override
            public View create(AnimationDelegate delegate, AnimationView animationView,
                    AnimatedViewInfo animatedViewInfo, int index) {

                PBAAnimationButton button = createButton(index, prefix);

                button.setDisabled(disableButton(index, prefix));

                button.setSelected(selectButton(index, prefix));

                setButton(button, index, prefix);

                return button;
            }

            @Override
            public void update(AnimationDelegate delegate, AnimationView animationView, AnimatedViewInfo animatedViewInfo,
                    View viewToUpdate, int index) {

                Dictionary staticConfig = animationView.getSequence().getStaticConfig(animatedViewInfo);

                PBAAnimationButton button = (PBAAnimationButton) viewToUpdate;

                button.setDisabled(disableButton(index, prefix));

                delegate.updateCustomView("button", staticConfig, animationView, animatedViewInfo, viewToUpdate);
            }
        }, prefix);
        prefixes.add(prefix);
    }

    protected PBAAnimationButton createButton(int index, String prefix) {
        return new PBAAnimationButton();
    }

    /**
     * Only the "favorite" prefix is stored. An index of 5 or more trips the assertion and is not
     * stored; a negative index would throw from the array access.
     */
    protected void setButton(PBAAnimationButton button, int index, String prefix) {
        if (prefix.equals(FAVORITE_BUTTON_PREFIX)) {
            if (index >= 5) {
                Assert.isTrue(false, "invalid index " + index);
                return;
            }
            favoriteButton[index] = button;
        } else {
            Assert.isTrue(false, "unknown prefix " + prefix);
        }
    }

    public PBAAnimationButton getFavoriteButton(int index) {
        return favoriteButton[index];
    }

    
    public boolean slotIsUnlocked(int slot) {
        return saveGame.favorites.isSlotUnlocked(slot);
    }

    /**
     * Picks the style file from the lock state, e.g. an unlocked slot 2 gives
     * "button_fav_unlocked.animation". The file is read once and then cached.
     */
    private String getStyleForFavorite(int slot) {
        if (slot >= getSlotCount())
            return null;
        if (slotIsUnlocked(slot))
            return "button_fav_unlocked.animation";
        else
            return "button_fav_locked.animation";
    }

    /**
     * A locked slot stays enabled while canUnlockSlot allows it, so tapping it opens the purchase
     * dialog. A locked slot that cannot be unlocked yet, or an index at or past getSlotCount, is
     * disabled.
     */
    protected boolean disableButton(int index, String prefix) {
        if (index >= getSlotCount())
            return true;
        FavoriteBallsManager favs = saveGame.favorites;
        return (!slotIsUnlocked(index) && !favs.canUnlockSlot(index));
    }

    /**
     * Compares ball references by identity, not by equals.
     */
    public boolean selectButton(int index, String prefix) {
        return player.getBowlingBall(saveGame) == getBowlingBall(index, prefix);
    }

    protected BowlingBall getBowlingBall(int slot, String prefix) {
        return saveGame.favorites.getBallForSlot(slot);
    }

    /**
     * The button's tag is the slot index. A locked slot reaches the dialog only if its store item
     * can be purchased; otherwise the assertion reports the index and the item.
     */
    void tapFavorite(AbstractButton<?> button) {
        if (slotIsUnlocked(button.tag)) {

            // A null prefix is passed here; the base getBowlingBall ignores the prefix.
            BowlingBall ball = getBowlingBall(button.tag, null);

            if (ball != null) {
                tapFavoriteBall(button.tag, ball);
            } else {
                tapFavoriteSlot(button.tag);
            }
        } else {

            FavoriteSlotPurchasableItem item = FavoriteSlotStore.sharedSlotStore().getPurchasableItemForSlot(saveGame,
                    button.tag);
            if (item.canBePurchased(saveGame)) {
                tapLockedFavoriteSlot(button.tag);
            } else {
                Assert.isTrue(false, "index = %d; item = %s", button.tag, item);
            }

        }
    }

    /**
     * Hook for subclasses; the base class does nothing when a filled slot is tapped.
     */
    protected void tapFavoriteBall(int slot, BowlingBall ball) {
    }

    /**
     * Hook for subclasses; the base class does nothing when an empty unlocked slot is tapped.
     */
    protected void tapFavoriteSlot(int slot) {
    }

    public void tapLockedFavoriteSlot(final int index) {
        beginPurchaseOfSlot(index);
    }

    /**
     * showDialog returns the choice directly, and the message states both the level and the
     * currency cost. On OK the premium amount is spent, and only SUCCESS unlocks the slot and
     * shows the favorites tutorial. Any other result goes to handlePurchaseError with a Runnable
     * that restarts this flow from the dialog. Results other than OK, CANCEL or ESCAPE are not
     * logged.
     */
    private void beginPurchaseOfSlot(final int index) {
        FavoriteSlotPurchasableItem item = FavoriteSlotStore.sharedSlotStore().getPurchasableItemForSlot(saveGame,
                index);

        int requiredLevel = item.getLevel();
        int requiredCurrency = item.getCurrencyAmount(saveGame);
        DialogResult result = AnimationDialog.showDialog(saveGame, "Unlock Favorite Slot",
                "This slot will automatically unlock when you reach level " + requiredLevel + ", or you can use "
                        + requiredCurrency + " ^ to unlock it now.",
                "Unlock now?", "Unlock", "Later");

        if (result == DialogResult.OK) {
            logSlotPurchaseDecision(true, index);
            CurrencyResult purchaseResult = saveGame.currency.premium.spend(requiredCurrency, "favoriteSlot", "slot" + index, analyticsSource);
            if (purchaseResult == CurrencyResult.SUCCESS) {
                saveGame.favorites.unlockSlot(index);
                Tutorials.display(saveGame, Tutorials.Message.FAVORITES, false);
            } else {
                purchaseResult.handlePurchaseError(saveGame, requiredCurrency, 0, new Runnable() {
                    public void run() {
                        beginPurchaseOfSlot(index);
                    }
                });
            }
        } else if (result == DialogResult.CANCEL || result == DialogResult.ESCAPE) {
            logSlotPurchaseDecision(false, index);
        }
    }

    private void logSlotPurchaseDecision(boolean yes, int index) {
        // Arguments alternate value then key. For example, choosing unlock on slot 2 logs
        // source=analyticsSource, slot="2" and action="unlock".
        Analytics.logEvent("Button Tapped", "Locked Favorite Slot", "identifier", analyticsSource, "source", String.valueOf(index), "slot", (yes ? "unlock" : "later"), "action");
    }

    public void setAnalyticsSource(String analyticsSource) {
        this.analyticsSource = analyticsSource;
    }

    public String getAnalyticsSource() {
        return analyticsSource;
    }

    /**
     * The base version ignores the prefix; a subclass that adds prefixes would override this to
     * serve them.
     */
    protected Animation getAnimationForButton(int index, String prefix) {
        return getAnimationForFavoriteButton(index);
    }

    private Animation getAnimationForFavoriteButton(int index) {
        if (index >= 5) {
            Assert.isTrue(false, "invalid index " + index);
            return null;
        }
        // Loads once per slot, and the style is fixed by the lock state at load time; slotUnlocked
        // clears the entry so the unlocked style can be loaded.
        if (favoriteAnimation[index] == null) {
            Animation anim = Animation.load(getStyleForFavorite(index), true,
                    ProShopScene.ANIMATION_SCALE_FACTOR);
            favoriteAnimation[index] = anim;

            configureFavoriteAnimation(index);

        }
        return favoriteAnimation[index];
    }

    /**
     * An unlocked slot with a ball shows its icon at full alpha, swapping it in for the
     * placeholder image. An empty unlocked slot hides the ball image at alpha 0. A locked slot
     * shows its required level, e.g. "LVL 7" for a level-7 item.
     */
    private void configureFavoriteAnimation(int slot) {
        Animation anim = favoriteAnimation[slot];
        if (slotIsUnlocked(slot)) {

            BowlingBall ball = getBowlingBall(slot, null);

            if (ball != null) {

                AnimationUtils.setPropertyInAllSequences(anim, "ballimage", Property.COLOR_ALPHA, 1.0f);
                AnimationUtils.addSubstituteImage(anim, "ballicon_house.ctx", ball.getIconName());
                AnimationUtils.setPropertyInAllSequences(anim, "ballimage", Property.IMAGE_NAME, ball.getIconName());

            } else {
                AnimationUtils.setPropertyInAllSequences(anim, "ballimage", Property.COLOR_ALPHA, 0.0f);
            }

        } else {
            int report = FavoriteSlotStore.sharedSlotStore().getPurchasableItemForSlot(saveGame, slot).getLevel();
            AnimationUtils.setPropertyInAllSequences(anim, "level", Property.TEXT, "LVL " + report);
        }
    }

    protected void resetSelectedBall() {

        // Dereferences all five buttons, so it must not run before the delegate has created them.
        for (int i = 0; i < 5; i++) {
            favoriteButton[i].setSelected(selectButton(i, FAVORITE_BUTTON_PREFIX));
        }

    }

    void playerBallChanged(Notification notification) {
        resetSelectedBall();
    }
    
    void favoritesChanged(Notification notification) {
        // The slot comes from the "slot" user-info entry and falls back to 0 if it cannot be
        // converted. The cached animation is changed in place, not reloaded.
        configureFavoriteAnimation(PropertyListFetcher.convertToInt(notification.getUserInfo().get("slot"),0));
        resetSelectedBall();
    }

    void slotUnlocked(Notification notification) {
        // This notification may arrive off the main thread. Button changes are re-posted to the
        // main thread, and the handler returns at once.
        if (!Director.isMainThread()) {
            Director.runOnMainThread("slotUnlocked", () -> slotUnlocked(notification));
            return;
        }
        int slot = PropertyListFetcher.convertToInt(notification.getUserInfo().get("slot"), 0);
        // Dropping the cached entry makes getAnimationForFavoriteButton reload with the unlocked
        // style.
        favoriteAnimation[slot] = null;
        favoriteButton[slot].setAnimation(getAnimationForFavoriteButton(slot));
        favoriteButton[slot].setDisabled(false);
        // Only later slots are re-checked, since unlocking this slot can make a later one
        // purchasable; earlier slots keep their state.
        for (int i = slot+1; i < 5; i++) {
            favoriteButton[i].setDisabled(!saveGame.favorites.canUnlockSlot(i));
        }
        
    }

    /**
     * Must not exceed 5, because the button and animation arrays are sized 5.
     */
    public int getSlotCount() {
        return 5;
    }

    /**
     * Non-static inner class, so it reads prefixes and getAnimationForButton from its enclosing
     * view.
     */
    public class FavoriteBallsAnimationDelegate extends AnimationDelegate {

        protected FavoriteBallsAnimationDelegate() {
        }

        @Override
        protected void configureAnimationButton(AnimationView animationView, AnimatedViewInfo viewInfo,
                AnimationButton button, Dictionary staticConfig, String defaultAnimationFile) {
            // With id "favorite3", the "favorite" prefix matches and the suffix "3" gives index 3;
            // a suffix that cannot be converted gives 0. The first matching prefix in list order
            // wins. Identifiers with no matching prefix fall back to the default animation file.
            String id = viewInfo.getIdentifier();
            for(String prefix: prefixes) {
                if (id.startsWith(prefix)) {
                    int index = PropertyListFetcher.convertToInt(id.substring(prefix.length()),0);
                    button.setAnimation(getAnimationForButton(index, prefix));
                    return;
                }
            }
            button.setAnimationFile(defaultAnimationFile);
        }

    }
}
