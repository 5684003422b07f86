/*
 * Shows the in-game quick ball bar: three special-ball buttons, the favorite slots handled by the
 * parent view, and a more button that advertises newly available balls and opens the Pro Shop.
 * Tapping a special ball that is uncharged or unowned opens a flyout, and a task that reschedules
 * itself keeps the flyout's text up to date until the ball is ready or bought. Tapping a charged,
 * owned special equips it. The open and close paths share tappedSpecial, the pass-through-touch
 * flags and the ball update lock. Observers registered in the constructor rerun the level-based
 * visibility and the new-ball search when levels, stores or the Pro Shop change.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.game.SpecialBall;
import com.welronix.pbachallenge.game.stores.PurchasableItem;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.ui.focus.ButtonFocusLeaf;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusLayer;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.ui.focus.FocusNavigationItem;
import com.welronix.pbachallenge.ui.focus.FocusableItem;
import com.welronix.pbachallenge.ui.proshop.ProShop;
import com.welronix.pbachallenge.ui.proshop.ProShopScene;
import com.welronix.pbachallenge.ui.proshop.ProShopTask;
import com.welronix.pbachallenge.ui.proshop.screens.AnimationViewScreen;
import com.welronix.pbachallenge.userdata.Currency;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.datastorage.BowlingBallData;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.pbachallenge.util.StringUtils;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.Window;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.animation.AnimationViewCommonDelegate;
import com.welronix.ui.control.AbstractButton;
import com.welronix.ui.event.Touch;
import com.welronix.ui.event.TouchEvent;
import com.welronix.util.AnchorAlignment;
import com.welronix.util.Assert;
import com.welronix.util.CollectionUtil;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every hook that takes a type string is intercepted: calls with the special prefix are answered
 * here, and the rest fall through to the parent unless a rule-supplied ball list overrides them.
 */
public class QuickBallSelector extends FavoriteBallsView implements GameScene.GameSceneView
{
    public final SaveGame saveGame;
    private GameController gameController;
    /**
     * Balls the current game rules allow. When non-null it replaces the saved favorites: the slot
     * count equals its size, every slot counts as unlocked, and the more button is hidden.
     */
    private List<BowlingBall> overrideBallSet;
    /**
     * Index of the special whose flyout is open, or -1 when none is open. The flyout refresh task,
     * recharge and isDisplayingSpecialBallFlyout all read it.
     */
    private int tappedSpecial;
    private AnimationView specialFlyout;
    private AnimationView newBallNotification;
    private PBAAnimationButton moreButton;
    private Animation flyoutAnimation;
    /**
     * Whether each special button's animation was built in its unlocked style; levelChanged
     * compares this with current ownership to find the animations it must rebuild.
     */
    private boolean displayingSpecialAsUnlocked[] = new boolean[NUMBER_OF_SPECIALS];
    private boolean hideSpecials;
    private boolean hideFavorites;
    private boolean hideMoreBalls;
    private Runnable updateFlyoutTime;
    /**
     * Filled by setButton as the animation creates the buttons. The animations are cached per slot
     * and set back to null to force a reload.
     */
    private PBAAnimationButton[] specialButton = new PBAAnimationButton[NUMBER_OF_SPECIALS];
    private Animation[] specialAnimation = new Animation[NUMBER_OF_SPECIALS];
    private static final int NUMBER_OF_SPECIALS = 3;
    private static final String SPECIAL_BUTTON_PREFIX = "specialball";

    public QuickBallSelector(SaveGame theSaveGame, Player player, GameController gameController)
    {
        super(theSaveGame, Animation.load("favorites.animation", true, ProShopScene.ANIMATION_SCALE_FACTOR), "balls", player, "gameScreen", false);
        this.gameController = gameController;
        // Read before configureContent runs so that disableButton, getSlotCount and the hide flags
        // already see the rule set.
        overrideBallSet = gameController.getRules().getValidBalls();
        saveGame = theSaveGame;

        AnimationSequence balls = getAnimation().getSequence("balls");
        AnimationViewScreen.stretchAnimation(getAnimation(), balls, null);
        // Builds the flyout, notification and more button views before the layout is positioned,
        // because the view creators registered there hand back those fields.
        configureContent();
        AnimationViewScreen.positionView(this);
        flyoutAnimation = Animation.load("ballflyout.animation", true, ProShopScene.ANIMATION_SCALE_FACTOR);

        // Must exist before any call to updateMoreBallsButton, which clears and refills it.
        lastNewBalls = new HashSet<String>();

        // Deferred to the main thread, so the power bars are bound only after the special buttons
        // have been created.
        rebindSpecialBallCharges();
            
        tappedSpecial = -1;
        // Refreshes the flyout's wait text and pin cost, then reschedules itself with a delay of
        // 1.0. For example, an owned ball that still needs charge shows "WAIT " plus its formatted
        // remaining time, its charge cost and the title RECHARGE, while an unowned ball shows its
        // unlock level, its pin price and the title BUY NOW!. Once the ball is both owned and
        // charged, the task equips it through selectSpecial and stops. While tappedSpecial is -1
        // it returns without rescheduling, and that is how closing the flyout ends the loop.
        updateFlyoutTime = new Runnable() {
            public void run()
            {
                if (tappedSpecial < 0)
                {
                    return;
                }
                SpecialBall theBall = BowlingBall.getSpecialBalls()[tappedSpecial];
                AnimationSequence flyout = flyoutAnimation.getSequence("recharge");
                AnimatedViewInfo wait = flyoutAnimation.getView("recharge");
                Dictionary staticConfig = flyout.getStaticConfig(wait);
                String timeString;
                String costString;
                if (!theBall.owned(saveGame))
                {
                    timeString = "Unlocks at LVL " + theBall.getLevel();
                    staticConfig.put("title", "BUY NOW!");
                    flyout.setStaticConfig(staticConfig, wait);
                    costString = Integer.toString(theBall.getPinPrice());
                }
                else if (theBall.isCharged(saveGame))
                {
                    // Owned and charged shows FULL at no cost and leaves the title unchanged; the
                    // check below then equips the ball at once.
                    timeString = "FULL";
                    costString = "0";
                }
                else
                {
                    timeString = "WAIT " + StringUtils.formatTime(theBall.getTimeToCharge(saveGame), false);
                    costString = Integer.toString(theBall.getChargeCost(saveGame));
                    staticConfig.put("title", "RECHARGE");
                    flyout.setStaticConfig(staticConfig, wait);
                }
                AnimationUtils.setProperty(flyoutAnimation, flyout, "wait", AnimationSequence.Property.TEXT, timeString);
                AnimationUtils.setProperty(flyoutAnimation, flyout, "pins", AnimationSequence.Property.TEXT, costString);
                if (theBall.isCharged(saveGame) && theBall.owned(saveGame))
                {
                    selectSpecial(tappedSpecial);
                }
                else
                {
                    Director.runOnMainThread("QuickBallSelector", this, 1.0f);
                }
            }
        };

        // Level changes from the experience manager rerun visibility and rebuild any special
        // animations whose locked state no longer matches.
        NotificationCenter.getDefaultCenter().addObserver(this, "levelChanged", "playerLevelChanged", saveGame.experienceManager);

        // This gets us notified if somebody else changes the player's bowling ball
        // We just close the special flyout in that case, because it doesn't make sense to have both up
        NotificationCenter.getDefaultCenter().addObserver(this, "closeFlyoutForChangingBall", "PBAPlayerBallChanged", player);
        // Closing the Pro Shop or a change in store data can alter which balls count as new, so
        // both refresh the more button.
        NotificationCenter.getDefaultCenter().addObserver(this, "proShopClosed", "PBAProShopDidDisappear", null);
        NotificationCenter.getDefaultCenter().addObserver(this, "storeDataChanged", "StoreDataChanged", null);
    }

    @Override
    protected void configureContent()
    {
        // This determines which buttons will go into which subviews of the animation
        // Special buttons get their subview here, the rest are handled by the super class
        addIndexedButton(SPECIAL_BUTTON_PREFIX);

        // Supply the flyout, the new balls notification and the "more" button as custom views
        final AnimationDelegate delegate = getDelegate();
        // Each creator ignores its arguments and returns the same field, so the fields must be
        // assigned before the animation asks for these views; they are assigned below, ahead of
        // super.configureContent.
        delegate.setViewCreator("flyout", new AnimationViewCommonDelegate.CustomViewCreator() {
            @Override
            public View create(AnimationViewCommonDelegate aDelegate, String type, Dictionary info, AnimationView ctx, AnimatedViewInfo viewInfo)
            {
                return specialFlyout;
            }
        });

        delegate.setViewCreator("notification", new AnimationViewCommonDelegate.CustomViewCreator() {
            @Override
            public View create(AnimationViewCommonDelegate aDelegate, String type, Dictionary info, AnimationView ctx, AnimatedViewInfo viewInfo)
            {
                return newBallNotification;
            }
        });

        delegate.setViewCreator("button_more", new AnimationViewCommonDelegate.CustomViewCreator() {
            @Override
            public View create(AnimationViewCommonDelegate aDelegate, String type, Dictionary info, AnimationView ctx, AnimatedViewInfo viewInfo)
            {
                return moreButton;
            }
        });
        // Created after the creators are registered but before super.configureContent builds the
        // animation that requests them.
        specialFlyout = new AnimationView();
        specialFlyout.setDelegate(delegate);
        // Touches pass through at first so that a closed flyout doesn't block the screen; opening
        // a flyout turns this off.
        specialFlyout.setPassThroughTouches(true);
        newBallNotification = new AnimationView();
        newBallNotification.setDelegate(delegate);
        newBallNotification.setInteractionEnabled(false);
        moreButton = new PBAAnimationButton();
        // Runs before super.configureContent, so the hide flags and focusable properties are set
        // when the parent creates buttons and calls setButton. The visibility loops in it skip
        // buttons that don't exist yet.
        hideOrShowItemsBasedOnLevel();
        super.configureContent();
        // Anchors the bar's bottom centre to the bottom centre of the screen.
        setPosition(AnchorAlignment.align(AnchorAlignment.BOTTOM_CENTER, getSize(), Director.screenSize));
    }

    @Override
    public GameScene.GameSceneLayers getGameSceneLayer()
    {
        return GameScene.GameSceneLayers.FAVORITES_BUTTONS;
    }

    @Override
    protected void setButton(PBAAnimationButton button, int i, String type)
    {
        // Special buttons are stored by index and shown unless specials are hidden. An index of
        // three or more fails the assertion and isn't stored, but its visibility is still set.
        if (type.equals(SPECIAL_BUTTON_PREFIX))
        {
            if (i >= NUMBER_OF_SPECIALS)
            {
                Assert.isTrue(false, "invalid index "+i);
            }
            else
            {
                specialButton[i] = button;
            }
            button.setVisible(!hideSpecials);
            return;
        }
        // Every other type goes to the parent, then takes the favorites visibility.
        super.setButton(button, i, type);
        getFavoriteButton(i).setVisible(!hideFavorites);
    }

    private String getStyleForSpecial(int slot)
    {
        // Records the style chosen here so levelChanged can tell when ownership no longer matches
        // what is on screen.
        boolean unlocked = BowlingBall.getSpecialBalls()[slot].owned(saveGame);
        displayingSpecialAsUnlocked[slot] = unlocked;
        return unlocked ? "button_special_unlocked.animation" : "button_special_locked.animation";
    }
    
    @Override
    protected boolean disableButton(int slot, String type)
    {
        // Special buttons are never disabled. With a rule set, slots past its end are disabled;
        // for example, two valid balls disable slots 2 and up.
        if (type.equals(SPECIAL_BUTTON_PREFIX))
        {
            return false;
        }
        if (overrideBallSet != null)
        {
            return slot >= overrideBallSet.size();
        }
        return super.disableButton(slot, type);
    }

    @Override
    public boolean slotIsUnlocked(int index)
    {
        if (overrideBallSet != null)
        {
            return true;
        }
        return super.slotIsUnlocked(index);
    }
    
    @Override
    public int getSlotCount()
    {
        if (overrideBallSet != null)
        {
            return overrideBallSet.size();
        }
        return super.getSlotCount();
    }

    @Override
    protected BowlingBall getBowlingBall(int slot, String type)
    {
        // Specials index straight into the special ball array. With a rule set, slots past its end
        // return null, matching disableButton.
        if (SPECIAL_BUTTON_PREFIX.equals(type))
        {
            return BowlingBall.getSpecialBalls()[slot];
        }
        if (overrideBallSet != null)
        {
            if (slot >= overrideBallSet.size())
            {
                return null;
            }
            return overrideBallSet.get(slot);
        }
        return super.getBowlingBall(slot, type);
    }
    
    void tapSpecial(AbstractButton<?> sender)
    {
        // The button's tag is the special slot index, 0 to 2.
        SpecialBall theBall = BowlingBall.getSpecialBalls()[sender.tag];

        // An uncharged or unowned special toggles its flyout. Tapping the same special again
        // closes the flyout, and tapping another one retargets it to that ball. Opening also moves
        // focus to the recharge control, freezes ball updates and makes this view and the flyout
        // swallow touches.
        if (!theBall.isCharged(saveGame) || !theBall.owned(saveGame))
        {
            if (tappedSpecial == sender.tag)
            {
                closeFlyout();
            }
            else
            {
                tappedSpecial = sender.tag;
                configureFlyoutForSpecialBall(theBall, tappedSpecial);
                specialFlyout.setSequence(flyoutAnimation.getSequence("flyout"));
                FocusManager.getSharedManager().getCurrentLayer().setFocus("recharge", FocusDisplayer.NavigationType.PROGRAMMATIC);
                BowlingBall.setUpdatesAllowed(false, "PBAQuickBallSelector");
                setPassThroughTouches(false);
                specialFlyout.setPassThroughTouches(false);
            }
        }
        else
        {
            // A ready special is equipped only if the close went ahead, so a tap during the
            // flyout's fade does nothing.
            if (closeFlyout())
            {
                FocusManager.getSharedManager().getCurrentLayer().navigate(FocusDisplayer.NavigationType.CANCEL);
                if (getPlayer().getBowlingBall(saveGame) != theBall)
                {
                    getPlayer().setBowlingBall(saveGame, theBall);
                    // The tutorial is picked by its offset from LIGHTNING_BALL, so the Message
                    // enum must list the three special tutorials in slot order; slot 2, for
                    // example, shows the message two places after LIGHTNING_BALL.
                    Tutorials.display(saveGame, Tutorials.Message.values()[Tutorials.Message.LIGHTNING_BALL.ordinal()+sender.tag], false);
                }
                else
                {
                    // Tapping the special already in use switches back to the regular ball
                    getPlayer().setBowlingBall(saveGame,  ((HumanPlayer)getPlayer()).getNonspecialBowlingBall(saveGame));
                }
            }
        }
    }
    
    @Override
    public void didMoveFromWindow(Window oldWindow)
    {
        // Acts only when the view is added to a window: it refreshes focus items, wires the top
        // bar's focus neighbours and then may show a tutorial.
        if (getWindow() != null)
        {
            AnimationDelegate.updateAllFocusItems(this);
            TopBar.getSharedTopBar().setFocusNavigationLeft("left");
            TopBar.getSharedTopBar().setFocusNavigationMiddle("hud");
            TopBar.getSharedTopBar().setFocusNavigationRight("right");
            showTutorial();
        }
    }

    private void showTutorial()
    {
        // Nothing shows until the controls tutorial has been seen. After that the special-balls
        // tutorial takes priority, and the favorites tutorial shows only when there is no rule
        // set.
        if (!Tutorials.Message.CONTROLS.needsDisplay())
        {
            if (!hideSpecials && Tutorials.Message.SPECIAL_BALLS.needsDisplay())
            {
                FocusManager manager = FocusManager.getSharedManager();
                // Pushes a separate focus layer for the tutorial flyout; dismiss pops it again and
                // detaches it from the delegate.
                FocusLayer focusLayer = manager.pushLayer();
                getDelegate().setFocusLayer(focusLayer);
                
                configureFlyoutForTutorial();
                specialFlyout.setSequence(flyoutAnimation.getSequence("flyout"));
                setPassThroughTouches(false);
                specialFlyout.setPassThroughTouches(false);
                Tutorials.Message.SPECIAL_BALLS.setDisplayed(true);
            }
            else if (!hideFavorites && overrideBallSet == null)
            {
                Tutorials.display(saveGame, Tutorials.Message.FAVORITES, false);
            }
        }
    }
    
    void recharge()
    {
        // Acts on the special whose flyout is open. An unowned ball costs its pin price and is
        // bought; an owned ball costs its charge cost.
        if (tappedSpecial >= 0)
        {
            SpecialBall ball = BowlingBall.getSpecialBalls()[tappedSpecial];
            int amount;
            String type;

            if (!ball.owned(saveGame))
            {
                amount = ball.getPinPrice();
                type = "ball";
            }
            else
            {
                amount = ball.getChargeCost(saveGame);
                type = "ballCharge";
            }
            // Spends premium currency. On failure the error handler takes over and the flyout
            // stays open with its refresh task still running.
            Currency.CurrencyResult result = saveGame.currency.premium.spend(amount, type, ball.getIdentifier(), "gameScreen");
            if (result != Currency.CurrencyResult.SUCCESS)
            {
                result.handlePurchaseError(saveGame, amount, 0, null);
            }
            else
            {
                if (!ball.owned(saveGame))
                {
                    // On success a newly bought ball has its cached animation dropped and rebuilt
                    // in the unlocked style, and its power bar is rebound.
                    ball.setOwned(saveGame, true);

                    // force re-evaluation of animation to swap out from locked to unlocked
                    specialAnimation[tappedSpecial] = null;
                    // The cache was cleared, so this reloads the animation and now picks the
                    // unlocked style.
                    specialButton[tappedSpecial].setAnimation(getAnimationForSpecialButton(tappedSpecial));
                    rebindSpecialBallCharges();
                }
                // The ball is charged, then equipped. selectSpecial closes the flyout, which sets
                // tappedSpecial back to -1, so nothing after it may read that index.
                ball.charge(saveGame);

                selectSpecial(tappedSpecial);
                FocusManager.getSharedManager().getCurrentLayer().setFocus("ballRollView", FocusDisplayer.NavigationType.CONFIRM);
            }
        }
    }
    

    private void configureFlyoutForSpecialBall(SpecialBall theBall, int theTab)
    {
        // Fills the buy/recharge flyout with the ball's name, bonus description and icon.
        AnimationSequence flyout = flyoutAnimation.getSequence("flyoutbuy");
        AnimationUtils.setProperty(flyoutAnimation, "flyout", "flyoutbuy", AnimationSequence.Property.SEQUENCE_NAME, "flyoutbuy");
        AnimationUtils.setProperty(flyoutAnimation, flyout, "ballname", AnimationSequence.Property.TEXT, theBall.getName());
        AnimationUtils.setProperty(flyoutAnimation, flyout, "bonus", AnimationSequence.Property.TEXT, theBall.getBonusDescription(saveGame));
        String icon = theBall.getIconName();
        // Swaps this ball's icon in for the placeholder image in the flyout.
        AnimationUtils.addSubstituteImage(flyoutAnimation, "ballicon_house.ctx", icon);
        AnimationUtils.setProperty(flyoutAnimation, flyout, "ballimage", AnimationSequence.Property.IMAGE_NAME, icon);
        // Point the flyout's tab at the slot of the tapped ball
        String tabDisplay = theTab == 0 ? "top" : theTab == 1 ? "middle" : "bottom";
        // Points the tab at the tapped slot: 0 is top, 1 is middle and any other index is bottom.
        AnimationUtils.setProperty(flyoutAnimation, "flyout", "tabDisplayer", AnimationSequence.Property.SEQUENCE_NAME, tabDisplay);
        // Runs the refresh once immediately so the text is right on the first frame, and also
        // schedules it after a delay of 1.0.
        updateFlyoutTime.run();
        Director.runOnMainThread("configureFlyoutForSpecialBall", updateFlyoutTime, 1.0f);
    }

    private void configureFlyoutForTutorial()
    {
        // The tutorial reuses the same flyout in a variant that explains all three specials, with
        // the tab spanning all of them.
        AnimationUtils.setProperty(flyoutAnimation, "flyout", "flyoutbuy", AnimationSequence.Property.SEQUENCE_NAME, "flyoutspecials");
        AnimationUtils.setProperty(flyoutAnimation, "flyout", "tabDisplayer", AnimationSequence.Property.SEQUENCE_NAME, "all3");
    }

    /** Returns false if the flyout is already fading out. */
    private boolean closeFlyout()
    {
        // If the flyout is already fading out, don't close it again
        View dismissButton = specialFlyout.getViewWithID("buttonDismiss");
        // An opacity under 0.1 is the fading test. Returning false here makes every caller that
        // checks the result skip its action.
        if (dismissButton != null && dismissButton.getOpacity() < 0.1f)
        {
            return false;
        }

        // Undoes each change made when a flyout opened: ball updates resume, the sequence is
        // cleared, tappedSpecial becomes -1 (which stops the refresh task) and touches pass
        // through again. With no flyout open it simply applies the closed state again.
        BowlingBall.setUpdatesAllowed(true, "PBAQuickBallSelector");
        specialFlyout.setSequence(null);
        tappedSpecial = -1;
        setPassThroughTouches(true);
        specialFlyout.setPassThroughTouches(true);
        return true;
    }

    void dismiss()
    {
        // The focus layer is popped only if the close went ahead; this pairs with the pushLayer in
        // showTutorial.
        if (closeFlyout())
        {
            getDelegate().setFocusLayer(null);
            FocusManager.getSharedManager().popLayer();
        }
    }

    private void selectSpecial(int slot)
    {
        if (closeFlyout())
        {
            // The special is equipped only when the flyout actually closed.
            getPlayer().setBowlingBall(saveGame, BowlingBall.getSpecialBalls()[slot]);
        }
    }

    @Override
    protected Animation getAnimationForButton(int slot, String type)
    {
        if (type.equals(SPECIAL_BUTTON_PREFIX))
        {
            return getAnimationForSpecialButton(slot);
        }
        return super.getAnimationForButton(slot, type);
    }
    
    private Animation getAnimationForSpecialButton(int slot)
    {
        // Caches one animation per slot, loads the locked or unlocked style according to current
        // ownership, and fills it in once. An out-of-range slot fails the assertion and yields
        // null.
        if (slot >= NUMBER_OF_SPECIALS)
        {
            Assert.isTrue(false, "invalid index "+slot);
            return null;
        }
        if (specialAnimation[slot] == null)
        {
            specialAnimation[slot] = Animation.load(getStyleForSpecial(slot), true, ProShopScene.ANIMATION_SCALE_FACTOR);
            configureSpecialAnimation(slot);
        }
        return specialAnimation[slot];
    }

    private void configureSpecialAnimation(int slot)
    {
        Animation animation = specialAnimation[slot];
        SpecialBall ball = BowlingBall.getSpecialBalls()[slot];
        // An unowned ball shows its unlock level, for example "LVL 5"; an owned ball keeps the
        // template's level text.
        if (!ball.owned(saveGame))
        {
            int level = ball.getLevel();
            AnimationUtils.setPropertyInAllSequences(animation, "level", AnimationSequence.Property.TEXT, "LVL " + level);
        }
        AnimationUtils.addSubstituteImage(animation, "ballicon_house.ctx", ball.getIconName());
        AnimationUtils.setPropertyInAllSequences(animation, "ballimage", AnimationSequence.Property.IMAGE_NAME, ball.getIconName());        
    }
    
    @Override
    protected void resetSelectedBall()
    {
        // Assumes setButton has already stored all three special buttons; a missing one would make
        // this throw.
        for (int ix=0 ; ix<NUMBER_OF_SPECIALS ; ++ix)
        {
            specialButton[ix].setSelected(selectButton(ix, SPECIAL_BUTTON_PREFIX));
        }
        super.resetSelectedBall();
    }

    protected void previewBall(BowlingBall theBall)
    {
        // Previewing is skipped while the flyout is fading, just like taps.
        if (closeFlyout())
        {
            getPlayer().previewBowlingBall(theBall);
        }
    }

    @Override
    protected void tapFavoriteBall(int slot, BowlingBall theBall)
    {
        if (closeFlyout())
        {
            if ("androidmarket".equals("usertesting"))
            {
                getPlayer().setBowlingBall(saveGame, theBall);
            }
            else
            {
            // An owned ball is equipped. An unowned ball opens the Pro Shop on its item, priced in
            // tickets when the ball allows it.
            if (theBall.owned(saveGame))
            {
                getPlayer().setBowlingBall(saveGame, theBall);
            }
            else
            {
                PurchasableItem item = theBall.getPurchasableItem(saveGame, theBall.purchasableWithTickets(saveGame));
                saveGame.getProShop().openToViewItem(item, "unowned favorite");
            }
        	}
        }
        // Focus navigates with CANCEL even when the fade check skipped the tap.
        FocusManager.getSharedManager().getCurrentLayer().navigate(FocusDisplayer.NavigationType.CANCEL);
    }

    @Override
    protected void tapFavoriteSlot(int slot)
    {
        if (closeFlyout())
        {
            // Passes the tapped slot index to the Pro Shop's ball screen under fillSlotIndex,
            // together with the emptyFavoriteSlot source.
            Map<String, Integer> context = Collections.singletonMap("fillSlotIndex", Integer.valueOf(slot));
            saveGame.getProShop().openToTask(new ProShopTask(ProShopTask.TaskType.VIEW_SCREEN, null, "ball", "emptyFavoriteSlot", Dictionary.wrap(context)));
        }
    }

    void more()
    {
        // Logs the count of new balls and the featured identifier, or "none" when there is no
        // featured ball.
        Analytics.logEvent("Button Tapped", "More Balls", "identifier", String.valueOf(lastNewBalls.size()), "displayedBallCount",
                (featuredNewBall == null ? "none" : featuredNewBall), "displayedBall");
        if (lastNewBalls.size() == 0)
        {
            // No new balls, so just open to the current ball in the Pro Shop
            openProShopToView(getPlayer().getBowlingBall(saveGame));
        }
        else
        {
            moreButton.setSelected(false);
            // Opens on the featured new ball. If its identifier no longer resolves, the assertion
            // fires and the last, most featured, entry of a fresh search is used instead.
            BowlingBall b = BowlingBall.getBowlingBall(featuredNewBall);
            if (b == null)
            {
                Assert.isTrue(false, "Ball removed? Couldn't find featured ball %s", featuredNewBall);
                List<BowlingBall> newBalls = findNewBalls();
                if (newBalls.size() > 0)
                {
                    b = newBalls.get(newBalls.size() - 1);
                }
            }
            openProShopToView(b);
            moreButton.setSelected(false);
        }
    }

    private void openProShopToView(BowlingBall b)
    {
        // Views the item only for a regular ball; a null or special ball opens the general ball
        // screen.
        if (b != null && CollectionUtil.arrayContainsInstance(BowlingBall.getRegularBalls(), b))
        {
            ProShop proShop = saveGame.getProShop();
            PurchasableItem purchasableItem = b.getPurchasableItem(saveGame, b.purchasableWithTickets(saveGame));
            proShop.openToViewItem(purchasableItem, "moreBallsButton");
        }
        else
        {
            saveGame.getProShop().openToScreen("ball", "moreBallsButton");
        }
    }
    
    void closeFlyoutForChangingBall(Notification n)
    {
        closeFlyout();
    }
    
    private void hideOrShowItemsBasedOnLevel()
    {
        // Favorites hide when slot 0 is locked. Specials hide below level 2 or when the rules
        // forbid them. The more button hides when there is a rule set, or below level 3 when
        // favorites are hidden. For example, level 2 with slot 0 locked and no rule set hides both
        // favorites and the more button, and shows specials if the rules allow them.
        int level = saveGame.experienceManager.getLevel();
        hideFavorites = !slotIsUnlocked(0);
        hideSpecials = (level < 2 || !gameController.getRules().canUseSpecials());
        hideMoreBalls = (level < 3 && hideFavorites) || overrideBallSet != null;
        
        for (int i=0 ; i<NUMBER_OF_SPECIALS ; ++i)
        {
            // Writes the focusable flags into the animation's static config so hidden buttons
            // can't take focus.
            AnimationUtils.setStaticProperty(getAnimation(),"balls", SPECIAL_BUTTON_PREFIX + i, "focusable", hideSpecials ? "false" : "true");
        }
        // Five favorite slots are assumed here and in the visibility loop below.
        for (int i=0 ; i<5 ; ++i)
        {
            AnimationUtils.setStaticProperty(getAnimation(), "balls", "favorite" + i, "focusable", hideFavorites ? "false" : "true");
        }
        AnimationUtils.setStaticProperty(getAnimation(), "balls", "button_more", "focusable", hideMoreBalls ? "false" : "true");
        AnimationDelegate.updateAllFocusItems(this);

        moreButton.setVisible(!hideMoreBalls);
        // The visibility loops run only once the first button exists, which isn't yet the case
        // when this is called from configureContent.
        if (specialButton[0] != null)
        {
            for (int ix=0 ; ix<NUMBER_OF_SPECIALS ; ++ix)
            {
                specialButton[ix].setVisible(!hideSpecials);
            }
        }
        if (getFavoriteButton(0) != null)
        {
            for (int ix=0 ; ix<5 ; ++ix)
            {
                getFavoriteButton(ix).setVisible(!hideFavorites);
            }
        }
    }

    void levelChanged(Notification n)
    {
        hideOrShowItemsBasedOnLevel();
        boolean updateCharges = false;
        for (int ix=0 ; ix<NUMBER_OF_SPECIALS ; ++ix)
        {
            SpecialBall ball = BowlingBall.getSpecialBalls()[ix];
            // Rebuilds only the specials whose ownership changed since their animation was chosen,
            // then rebinds the charge bars once for all of them.
            if (displayingSpecialAsUnlocked[ix] != ball.owned(saveGame))
            {
                // force re-evaluation of animation to swap out from locked to unlocked
                specialAnimation[ix] = null;
                specialButton[ix].setAnimation(getAnimationForSpecialButton(ix));
                updateCharges = true;
            }
        }
        if (updateCharges)
        {
            rebindSpecialBallCharges();
        }
        updateMoreBallsButton();
    }

    private void rebindSpecialBallCharges()
    {
        // Deferred with Director so the binding runs on the main thread after the current work.
        Director.runOnMainThread("rebindSpecialBallCharges", this::bindSpecialBallCharges);
    }
    
    void bindSpecialBallCharges()
    {
        // Binds each special button's "specialBar0" power bar to that ball's stored charge data.
        // The bar reads energy through getEnergy, refreshes on EnergyDataChanged and scales
        // against the ball's total charge time. Every special button must already exist and
        // contain such a bar.
        for (int ix=0 ; ix<NUMBER_OF_SPECIALS ; ++ix)
        {
            SpecialBall theBall = BowlingBall.getSpecialBalls()[ix];
            PBAAnimationButton button = specialButton[ix];
            PowerBar powerBar = (PowerBar)button.getViewWithID("specialBar0");
            powerBar.bindToObject(saveGame.gameData.bowlingBalls.getSpecialBowlingBallData(theBall.getNumericIdentifier()).charge, "getEnergy", "EnergyDataChanged", theBall::getTotalChargeTime);
        }
    }

    public boolean isDisplayingSpecialBallFlyout() 
    {
        return (tappedSpecial >= 0);
    }

    // Dismiss any open flyout as soon as the user taps elsewhere
    @Override
    public boolean touchBegan(Touch touch, TouchEvent event)
    {
        // The touch is reported as handled; while a flyout is open, pass-through is off, so a tap
        // outside the flyout closes it instead of reaching the views below.
        closeFlyout();
        return true;
    }

    /**
     * Identifiers that were new on the previous refresh, and the identifier of the ball shown on
     * the more button (null when no ball is new).
     */
    private Set<String>lastNewBalls;
    private String featuredNewBall;

    void proShopClosed(Notification n)
    {
        updateMoreBallsButton();
    }

    void storeDataChanged(Notification n)
    {
        updateMoreBallsButton();
    }

    @Override
    public void willMoveToWindow(Window window)
    {
        // Refreshes the more button on each addition to a window, before the parent's handling.
        if (window != null)
        {
            updateMoreBallsButton();
        }
        super.willMoveToWindow(window);
    }
    
    private void updateMoreBallsButton()
    {
        // Sorts ascending so the most featured ball ends up last. Balls that were already new at
        // the last refresh sort after newly found ones, and the previously featured ball sorts
        // after its peers. For example, with lastNewBalls {A}, featured A and new balls B, A, C,
        // the order becomes B, C, A and A stays featured.
        List<BowlingBall> newBalls = findNewBalls();
        
        // Sort the balls according to the following criteria:
        // 1. Balls that were new last time we checked trump balls that weren't
        // 2. The featured new ball trumps the others
        Comparator<BowlingBall> comparator = new Comparator<BowlingBall>() {
            @Override
            public int compare(BowlingBall o1, BowlingBall o2)
            {
                String id1 = o1.getIdentifier();
                String id2 = o2.getIdentifier();
                boolean new1 = lastNewBalls.contains(id1);
                boolean new2 = lastNewBalls.contains(id2);
                if (new1 && !new2)
                    return 1;
                if (new2 && !new1)
                    return -1;

                if (id1.equals(featuredNewBall)) return 1;
                if (id2.equals(featuredNewBall)) return -1;

                return 0;
            }
        };
        // Collections.sort is stable, so tied balls keep the order that findNewBalls gave them.
        Collections.sort(newBalls, comparator);
        
        // The remembered set becomes exactly this refresh's new balls.
        lastNewBalls.clear();
        for (BowlingBall b : newBalls)
        {
            lastNewBalls.add(b.getIdentifier());
        }

        // Get the most featured of the new balls and display its icon on the button
        if (newBalls.size() > 0)
        {
            // Putting the featured icon on the button relies on the ordering above.
            BowlingBall featured = newBalls.get(newBalls.size() - 1);
            featuredNewBall = featured.getIdentifier();
            Animation buttonAnimation = moreButton.getAnimation();
            String icon = featured.getIconName();
            AnimationUtils.addSubstituteImage(buttonAnimation, "ballicon_house.ctx", icon);
            AnimationUtils.setPropertyInAllSequences(buttonAnimation, "ballimage", AnimationSequence.Property.IMAGE_NAME, icon);
            String notificationTitle;
            // The title is singular for one ball and otherwise starts with the count, for example
            // "3 NEW BOWLING BALLS".
            if (newBalls.size() == 1)
            {
                notificationTitle = "NEW BOWLING BALL";
            }
            else
            {
                notificationTitle = newBalls.size() + " NEW BOWLING BALLS";
            }
            AnimationUtils.setPropertyInAllSequences(buttonAnimation, "notificationTitle", AnimationSequence.Property.TEXT, notificationTitle);
            moreButton.setSelected(true);
            
            // Extend the button's touch area to the right edge of its selected state
            float offset = AnimationUtils.getBoundingBox(buttonAnimation, "selected", "static", null).rightEdge() - moreButton.getWidth();
            // The gap becomes extra touch padding; for example, a selected-state right edge at 180
            // with a button width of 120 adds 60.
            moreButton.setTouchAreaPadding(0, 0, 0, offset);
        }
        else
        {
            // With no new balls the padding is removed and the featured identifier cleared, so
            // more() opens on the current ball.
            featuredNewBall = null;
            moreButton.setSelected(false);
            moreButton.setTouchAreaPadding(0, 0, 0, 0);
        }
    }
    
    private List<BowlingBall> findNewBalls()
    {
        // Find new balls ordered such that the list is increasing in order of most featured ball
        List<BowlingBall> result = null;
        // Walks the viewing states in enum order and puts each state's matches in front of the
        // list. Balls whose last-viewed state comes earlier in the enum therefore end up later,
        // which means more featured. For example, matches [a] for the first state and [b, c] for
        // the second give [b, c, a].
        BowlingBallData.ViewingState[] states = BowlingBallData.ViewingState.values();
        for (BowlingBallData.ViewingState state : states)
        {
            List<BowlingBall> s = findNewBallsWithOldState(state);
            if (s.size() > 0)
            {
                if (result == null)
                {
                    result = new ArrayList<BowlingBall>(s);
                }
                else
                {
                    result.addAll(0, s);
                }
            }
        }
        if (result == null)
        {
            // Returns the shared immutable empty list rather than allocating a new one.
            return Collections.emptyList();
        }
        return result;
    }
    
    private List<BowlingBall> findNewBallsWithOldState(BowlingBallData.ViewingState oldState)
    {
        BowlingBall[] allBalls = BowlingBall.getRegularBalls();
        List<BowlingBall> result = null;
        for (BowlingBall b : allBalls)
        {
            int id = b.getNumericIdentifier();
            BowlingBallData.ViewingState previousState = saveGame.bowlingBalls.getBallStateOnProShopLastViewed(id);
            BowlingBallData.ViewingState currentState = saveGame.bowlingBalls.getBallState(id);
            // A regular ball counts when its state at the last Pro Shop view equals oldState, its
            // current state comes later in the enum, and it isn't owned. Matches keep the order of
            // the regular-ball array.
            if (previousState == oldState && currentState.compareTo(oldState) > 0 && currentState != BowlingBallData.ViewingState.OWNED)
            {
                if (result == null)
                {
                    result = new ArrayList<BowlingBall>();
                }
                result.add(b);
            }
        }
        
        if (result == null)
        {
            return Collections.emptyList();
        }
        return result;
    }
    
    @Override
    protected FavoriteBallsAnimationDelegate createDelegate()
    {
        final FavoriteBallsAnimationDelegate delegate = new FavoriteBallsAnimationDelegate() {
            // With focus navigation on, a focused special or favorite button previews its ball,
            // and an empty favorite slot previews the current ball. When the item has lost focus
            // and focus sits on the more button, the current ball is previewed. previewBall does
            // nothing while the flyout is fading.
            private void preview(FocusNavigationItem item)
            {
                if (MainApplication.getMainApplication().hasFocusNavigation())
                {
                    if (item.getHasFocus())
                    {
                        ButtonFocusLeaf theItem = (ButtonFocusLeaf) item;
                        AbstractButton<?> theButton = theItem.getButton();
                        // Special buttons are told apart by their ID prefix, and their tag indexes
                        // the special ball array; favorite tags are slot numbers in the saved
                        // favorites.
                        if (theButton.getID().startsWith(SPECIAL_BUTTON_PREFIX))
                        {
                            previewBall(BowlingBall.getSpecialBalls()[theButton.tag]);
                        }
                        else
                        {
                            BowlingBall theBall = saveGame.favorites.getBallForSlot(theButton.tag);
                            if (theBall != null)
                            {
                                previewBall(theBall);
                            }
                            else
                            {
                                previewBall(getPlayer().getBowlingBall(saveGame));
                            }
                        }
                    }
                    else
                    {
                        FocusableItem currItem = FocusManager.getSharedManager().getCurrentLayer().getFocus();
                        if (currItem instanceof ButtonFocusLeaf)
                        {
                            ButtonFocusLeaf theItem = (ButtonFocusLeaf) currItem;
                            if (theItem.getIdentifier().equals("button_more"))
                            {
                                previewBall(getPlayer().getBowlingBall(saveGame));
                            }
                        }
                    }
                }
            }

        };

        return delegate;
    }
    
}
