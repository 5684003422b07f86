/*
 * Shows a single shared bar across the top of the screen with energy, ticket and pin counters, an
 * experience bar, the player's level and shortcut buttons into the pro shop. `getSharedTopBar`
 * creates the instance lazily, and a static observer of scene changes shows or hides it through
 * `setOnScreen`. Showing plays the "in" sequence, which hands off to the chosen main sequence; the
 * "out" sequence ends by removing the bar, dropping its observers and clearing the shared
 * instance. Save-game notifications feed handlers that push new values into `AnimatedTextAnimator`
 * and `PowerBar` objects, which animate through `update`. The animation delegate binds views by
 * identifier and builds focus items whose down and cancel targets come from `nextLeft`,
 * `nextMiddle` and `nextRight`.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.StoreData;
import com.welronix.pbachallenge.game.stores.PinStore;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer.NavigationType;
import com.welronix.pbachallenge.ui.focus.FocusLeaf;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.ui.focus.FocusableItem;
import com.welronix.pbachallenge.ui.proshop.ProShopScene;
import com.welronix.pbachallenge.userdata.ExperienceManager;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.pbachallenge.util.TimeUtils;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationSequence.KeyFrame;
import com.welronix.ui.animation.AnimationSequence.Property;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.view.Scene;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.timing.TimeFrame;
import com.welronix.util.timing.TimeFrameFactory;

/**
 * Every instance reads the same `Animation` object through `loadAnimation`, so each property edit
 * made here changes that cached animation for later instances too.
 */
public class TopBar extends View {
   /**
    * `sceneWillAppear` shows the bar only when the appearing scene implements this interface and
    * `shouldShowTopBar` returns true; every other scene hides it.
    */
   public interface TopBarDisplayingScene {
      public boolean shouldShowTopBar();
   }

   /**
    * Names compared against in the delegate's `didFinishSequence` to decide what follows each
    * sequence.
    */
   private static final String IN_SEQUENCE_NAME = "topBar in";
   private static final String OUT_SEQUENCE_NAME = "topBar out";
   /**
    * Loaded once by `loadAndCacheAnimation` or lazily by `loadAnimation`, then reused by every
    * `TopBar`.
    */
   private static Animation cachedAnimation;
   /**
    * Replaced in the constructor by "topBarClean" or "topBarNoTapjoy" depending on the app's
    * purchase and offer wall support; every later lookup of the main sequence goes through this
    * field.
    */
   private String mainSequenceName = "topBar";

   /**
    * Reacts to the end of sequences, and sets up individual views as the animation configures them
    * by identifier.
    */
   private class TopBarAnimationDelegate extends AnimationDelegate {
      @Override
      public void didFinishSequence(AnimationView animationView, AnimationSequence sequence) {
         String name = sequence.getName();
         // The in sequence plays once, then the bar switches to its main sequence and stays there.
         if (name.equals(IN_SEQUENCE_NAME)) {
            animationView.setSequence(animation.getSequence(mainSequenceName));
         } else if (name.equals(OUT_SEQUENCE_NAME)) {
            // Teardown runs only after the out sequence has played, so the bar stays visible while
            // animating away.
            removeFromParent();
            // Passing null unregisters every save-game observer that `setSaveGame` added.
            setSaveGame(null);
            NotificationCenter center = NotificationCenter.getDefaultCenter();
            center.removeObserver(TopBar.this, "PBAProShopDidAppear", null);
            center.removeObserver(TopBar.this, "PBAProShopDidDisappear", null);
            // `experienceBar` stays null if no "expBar" view was ever configured, and it is the
            // sender object of that observer registration.
            if (experienceBar != null) {
               center.removeObserver(TopBar.this, "powerBarFillFinished", experienceBar);
            }
            // Clearing the shared reference makes the next `getSharedTopBar` build a fresh
            // instance.
            sharedTopBar = null;
         } else if (name.equals("lvlGlow")) {
            // return the level number to its static look once the glow has played
            AnimationSequence topBar = animation.getSequence(mainSequenceName);
            topBar.addKeyFrame(animation.getView("lvlNumber"), Property.SEQUENCE_NAME, 0, "lvlStatic");
         }
      }

      @Override
      public void applyStaticConfig(AnimationView animationView, AnimatedViewInfo viewInfo, View view) {
         // The base configuration is applied first, so the tweaks below are made on top of it.
         super.applyStaticConfig(animationView, viewInfo, view);

         String viewID = viewInfo.getIdentifier();

         // Fill fraction is energy over maximum, capped at 1: 30 of 100 gives 0.3, and 120 of 100
         // gives 1. Without a save game it is 0 / 1 = 0.
         if (viewID.equals("powerbarGreen")) {
            energyBar = (PowerBar) view;
            energyBar.setValue(Math.min(
                  (float) ((saveGame == null) ? 0 : saveGame.energy.getEnergy())
                  / (float) ((saveGame == null) ? 1 : saveGame.energy.getMaximumEnergy()),
                  1),
                  false);
         } else if (viewID.equals("energyTotal")) {
            // Binding the animator to this label lets its counting text be written into the
            // current sequence.
            energyAnimator.setView(viewInfo, animationView.getSequence());
            energyAnimator.setValue((saveGame == null) ? 0 : saveGame.energy.getEnergy(), false);
         } else if (viewID.equals("ticketTotal")) {
            ticketAnimator.setView(viewInfo, animationView.getSequence());
         } else if (viewID.equals("pinTotal")) {
            pinAnimator.setView(viewInfo, animationView.getSequence());
         } else if (viewID.equals("levelNumber") || viewID.equals("levelNumberGlow")) {
            // `displayedLevel` records the level currently drawn; `experienceFillFinished`
            // compares it with the real level to detect a level-up.
            displayedLevel = (saveGame != null) ? saveGame.experienceManager.getLevel() : 1;
            animationView
                  .getSequence()
                  .setProperty(viewInfo, Property.TEXT, 0, String.valueOf(displayedLevel));
            KeyFrame one = new KeyFrame(1.0f);
            KeyFrame zero = new KeyFrame(0.0f);

            // Only the plain number, not its glow copy, is recoloured above level 999: red and
            // green at 1 and blue at 0.
            if (viewID.equals("levelNumber") && displayedLevel > 999) {
               animationView.getSequence().addKeyFrame(viewInfo, Property.COLOR_RED, 0, one);
               animationView.getSequence().addKeyFrame(viewInfo, Property.COLOR_GREEN, 0, one);
               animationView.getSequence().addKeyFrame(viewInfo, Property.COLOR_BLUE, 0, zero);
            }
         } else if (viewID.equals("expBar")) {
            // If the view is configured again, the observer on the old bar is removed first, so
            // only the current bar's fill end reaches `experienceFillFinished`.
            if (experienceBar != null) {
               NotificationCenter.getDefaultCenter().removeObserver(TopBar.this, "powerBarFillFinished",
                     experienceBar);
            }
            experienceBar = (PowerBar) view;
            // Each completed fill of the experience bar calls `experienceFillFinished`, which
            // handles level-ups.
            NotificationCenter.getDefaultCenter().addObserver(TopBar.this, "experienceFillFinished",
                  "powerBarFillFinished", experienceBar);
            // Sets the new bar to the current experience straight away, without animating.
            updateExperience(false);
         }
      }

      @Override
      protected FocusableItem updateFocusItem(AnimationView animationView, AnimatedViewInfo viewInfo, View view,
            Dictionary props, FocusableItem existing, String score) {
         FocusableItem item = super.updateFocusItem(animationView, viewInfo, view, props, existing, score);
         // Views without a "focusIndex" property are logged and returned unwired; the default of
         // -1 marks the value as missing.
         int focusIndex = props.getInt("focusIndex", -1);
         if (focusIndex == -1) {
            Log.w("focusIndex missing for %s", viewInfo.getIdentifier());
            return item;
         }
         // Storing the leaf lets `setFocusNavigation` rewire its down and cancel targets later,
         // when the screen below changes.
         focusableItems[focusIndex] = (FocusLeaf) item;
         // Down from the first item prefers the left target. For example, with left null, middle
         // "grid" and right "back", it goes to "grid".
         String nextIndex = nextLeft != null ? nextLeft : (nextMiddle != null ? nextMiddle : nextRight);

         // The first, last and middle items each use their own preference order. Cancel from any
         // item goes to the first item's down target.
         if (focusIndex == 0) {
            focusableItems[focusIndex].setNextFocus(NavigationType.DOWN, nextIndex);
         } else if (focusIndex == focusableItems.length - 1) {
            String rightIndex = nextRight != null ? nextRight : (nextMiddle != null ? nextMiddle : nextLeft);
            focusableItems[focusIndex].setNextFocus(NavigationType.DOWN, rightIndex);
         } else {
            String midIndex = nextMiddle != null ? nextMiddle : (nextLeft != null ? nextLeft : nextRight);
            focusableItems[focusIndex].setNextFocus(NavigationType.DOWN, midIndex);
         }

         // back button
         focusableItems[focusIndex].setNextFocus(NavigationType.CANCEL, nextIndex);
         return item;
      }

      /**
       * Opens the pro shop's offer wall screen with "topBar" as the source. Unlike the pin,
       * ticket, energy and store shortcuts, it does not check `proShopButtonLocked`.
       */
      private void offerWall() {
         if (saveGame != null) {
            saveGame.getProShop().openToScreen("offerwall", "topBar");
         }
      }

      /**
       * Opens the pro shop's pin screen, but only when there is a save game and the pro shop is
       * unlocked.
       */
      private void morePins() {
         if (saveGame != null && !proShopButtonLocked) {
            saveGame.getProShop().openToScreen("pin", "topBar");
         }
      }

      /**
       * The ticket shortcut converts pins into tickets through the shared pin store instead of
       * opening a shop screen.
       */
      private void moreTickets() {
         if (saveGame != null && !proShopButtonLocked) {
            PinStore.sharedPinStore().convertPinsToTickets(saveGame, "topBar");
         }
      }

      /**
       * Opens the pro shop's energy screen, but only when there is a save game and the pro shop is
       * unlocked.
       */
      private void moreEnergy() {
         if (saveGame != null && !proShopButtonLocked) {
            saveGame.getProShop().openToScreen("energy", "topBar");
         }
      }

      /**
       * Acts as a toggle: goes back when the pro shop is showing, and otherwise opens its main
       * screen unless it is locked.
       */
      private void store() {
         if (saveGame.getProShop().isProShopVisible()) {
            saveGame.getProShop().back();
         } else {
            if (!proShopButtonLocked) {
               saveGame.getProShop().openToScreen("main", "topBar");
            }
         }
      }
   }

   /**
    * Field initializers run before the constructor body, so the constructor can already change
    * this animation.
    */
   private Animation animation = loadAnimation();
   private AnimationView animationView;
   private TopBarAnimationDelegate animationDelegate;
   private SaveGame saveGame;
   /**
    * The last requested on-screen state; `setOnScreen` ignores a request equal to it.
    */
   private boolean showing;
   private static TopBar sharedTopBar;
   private PowerBar energyBar;
   private PowerBar experienceBar;
   /**
    * Last applied visibility of the sale indicator; `updateMultiplierDisplay` changes alpha only
    * when the computed state differs from this.
    */
   private boolean multiplierWasActive;
   /**
    * Allocated only when the app has focus navigation. Its length is 3, 4 or 5, matching the
    * number of focusable buttons in the chosen sequence.
    */
   private FocusLeaf[] focusableItems;
   /**
    * Non-null only while store data holds "saleMultiplierTiming"; while set, `needsUpdates` stays
    * true so the indicator is rechecked on every update.
    */
   private TimeFrame multiplierActiveTimeframe;
   private int displayedLevel;
   /**
    * The experience value at the last `updateExperience`; the next animated call uses it to find
    * the level the bar starts from.
    */
   private long currentExperience;
   private AnimatedTextAnimator energyAnimator;
   private AnimatedTextAnimator ticketAnimator;
   private AnimatedTextAnimator pinAnimator;

   /**
    * True while the save's menu locking manager reports the pro shop as not yet unlocked.
    */
   private boolean proShopButtonLocked;
   // focus targets below the left, middle and right parts of the top bar
   private String nextLeft, nextMiddle, nextRight;

   public TopBar() {
      // Clean layout gives 3 focus items, no offer wall gives 4, and the full layout gives 5.
      int focusLength = 3;
      if (!MainApplication.getMainApplication().canPurchasePins()) {
         mainSequenceName = "topBarClean";
         focusLength = 3;
         // Points the "topBar" view's SEQUENCE_NAME in every sequence at the chosen variant, so
         // the in and out sequences play it as well.
         AnimationUtils.setPropertyInAllSequences(animation, "topBar", Property.SEQUENCE_NAME, mainSequenceName);
      } else {
         if (!MainApplication.getMainApplication().hasOfferWall()) {
            mainSequenceName = "topBarNoTapjoy";
            AnimationUtils.setPropertyInAllSequences(animation, "topBar", Property.SEQUENCE_NAME,
                  mainSequenceName);
            focusLength = 4;
         } else {
            focusLength = 5;
         }
      }

      if (MainApplication.getMainApplication().hasFocusNavigation()) {
         focusableItems = new FocusLeaf[focusLength];
      }
      // `setSaveGame` registers the observers first; `updateProShopLockState` reads `saveGame`
      // directly, so it is only called when one exists.
      setSaveGame(SaveManager.getCurrentSaveGameOrNull());
      if (saveGame != null) {
         updateProShopLockState();
      }
      // The energy label reads current over maximum, for example "45/100", and shows "/0" for the
      // maximum without a save game.
      energyAnimator = new AnimatedTextAnimator() {

         @Override
         protected String getLabelValue(int tempValue) {
            return tempValue + "/"
                  + ((saveGame == null) ? 0 : saveGame.energy.getMaximumEnergy());
         }

         @Override
         public void setValue(int newScore, boolean animate) {
            super.setValue(newScore, animate);
         }

      };
      ticketAnimator = new AnimatedTextAnimator();
      pinAnimator = new AnimatedTextAnimator();
      // Starting values are set without animation, so counters do not count up from zero when the
      // bar is built.
      if (saveGame != null) {
         energyAnimator.setValue(saveGame.energy.getEnergy(), false);
         ticketAnimator.setValue(saveGame.currency.basic.getBalance(), false);
         pinAnimator.setValue(saveGame.currency.premium.getBalance(), false);
         currentExperience = saveGame.experienceManager.getExperience();
      } else {
         energyAnimator.setValue(0, false);
         ticketAnimator.setValue(0, false);
         pinAnimator.setValue(0, false);
         currentExperience = 0;
      }

      // The in and out sequences take the main sequence's height, so the bar keeps the same size
      // as it slides.
      float height = animation.getSequence(mainSequenceName).getHeight();

      AnimationSequence inSequence = animation.getSequence(IN_SEQUENCE_NAME);
      inSequence.setHeight(height);

      AnimationSequence outSequence = animation.getSequence(OUT_SEQUENCE_NAME);
      outSequence.setHeight(height);

      // Stretches the layout horizontally by the gap between the screen and the designed width.
      // For example, a 1280-wide screen with a 1024-wide design stretches by 256.
      float widthDiff = (Director.screenSize.width - animation.getSequence(mainSequenceName).getWidth());
      animation.stretchAnimation(widthDiff, 0);

      animationView = new AnimationView();
      animationDelegate = new TopBarAnimationDelegate();
      animationView.setDelegate(animationDelegate);
      animationView.setSequence(animation.getSequence(IN_SEQUENCE_NAME));
      addSubview(animationView);
      // The bar's own size follows the animation view, which is showing the in sequence at this
      // point.
      setSize(animationView.getWidth(), animationView.getHeight());
      // These instance observers last until the out sequence finishes, where the delegate removes
      // them.
      NotificationCenter.getDefaultCenter().addObserver(this, "proShopDidAppear", "PBAProShopDidAppear", null);
      NotificationCenter.getDefaultCenter()
            .addObserver(this, "proShopDidDisappear", "PBAProShopDidDisappear", null);
      // Values are pushed again once the animation view and its delegate exist.
      if (saveGame != null) {
         energyAnimator.setValue(saveGame.energy.getEnergy(), false);
         ticketAnimator.setValue(saveGame.currency.basic.getBalance(), false);
         pinAnimator.setValue(saveGame.currency.premium.getBalance(), false);
      }

      updateExperience(false);
   }

   @Override
   public boolean needsUpdates() {
      return super.needsUpdates() || energyAnimator.needsUpdates() || ticketAnimator.needsUpdates()
            || pinAnimator.needsUpdates() || multiplierActiveTimeframe != null;
   }

   @Override
   public void update(float timeSinceLastUpdate) {
      super.update(timeSinceLastUpdate);
      energyAnimator.update(timeSinceLastUpdate);
      ticketAnimator.update(timeSinceLastUpdate);
      pinAnimator.update(timeSinceLastUpdate);
      // Sale indicator visibility is time-based, so it is rechecked on every update instead of on
      // a notification.
      updateMultiplierDisplay();
      // Updates switch off once no counter is animating and no timeframe is held.
      if (!needsUpdates()) {
         setNeedsUpdates(false);
      }
   }

   public PowerBar getEnergyBar() {
      return energyBar;
   }

   /**
    * Rebuilds this bar's focus items in the focus manager's current layer, for example after the
    * pro shop button changes style.
    */
   public void moveFocusItems() {
      animationDelegate.updateFocusLayer(FocusManager.getSharedManager().getCurrentLayer(), animationView);
   }

   /**
    * Each of the three setters stores one target and then recomputes the down and cancel targets
    * of every item.
    */
   public void setFocusNavigationLeft(String focusIndex) {
      nextLeft = focusIndex;
      setFocusNavigation();
   }

   public void setFocusNavigationMiddle(String focusIndex) {
      nextMiddle = focusIndex;
      setFocusNavigation();
   }

   public void setFocusNavigationRight(String focusIndex) {
      nextRight = focusIndex;
      setFocusNavigation();
   }

   private void setFocusNavigation() {
      // `focusableItems` exists only when the app has focus navigation.
      if (MainApplication.getMainApplication().hasFocusNavigation()) {
         // down from the first item goes to the left target if it exists, otherwise further right
         String first = nextLeft != null ? nextLeft : (nextMiddle != null ? nextMiddle : nextRight);
         // middle items prefer the middle target, then left, then right
         String middle = nextMiddle != null ? nextMiddle : (nextLeft != null ? nextLeft : nextRight);
         // the last item prefers the right target, then middle, then left
         String last = nextRight != null ? nextRight : (nextMiddle != null ? nextMiddle : nextLeft);
         setFocusNavigation(first, middle, last);
      }
   }

   /**
    * The middle loop covers indexes 1 to length-2. With 3 items, only index 1 is a middle item;
    * with 5, indexes 1 to 3 are.
    */
   private void setFocusNavigation(String first, String middle, String last) {
      focusableItems[0].setNextFocus(NavigationType.DOWN, first);
      for (int i = 1; i < focusableItems.length - 1; i++) {
         focusableItems[i].setNextFocus(NavigationType.DOWN, middle);
      }
      focusableItems[focusableItems.length - 1].setNextFocus(NavigationType.DOWN, last);
      for (int i = 0; i < focusableItems.length; i++) {
         focusableItems[i].setNextFocus(NavigationType.CANCEL, first);
      }
   }

   /**
    * Loads the animation for the top bar and caches it for later use.
    */
   public static void loadAndCacheAnimation() {
      cachedAnimation = (Animation.load("topBar.animation", true));
   }

   /**
    * Returns the shared animation, loading and caching it on first use.
    */
   private synchronized Animation loadAnimation() {
      if (cachedAnimation == null) {
         loadAndCacheAnimation();
      }
      return cachedAnimation;
   }

   private void energyChanged(Notification notification) {
      // The update is posted to the main thread because it changes views.
      Director.runOnMainThread("energyChanged", () -> {
         // A null notification comes from `gameDidReload` and is treated as "newData". Regenerated
         // energy and new data jump straight to the value, while other changes animate.
         Object why = notification == null ? "newData" : notification.getUserInfo().get("why");
         boolean animate = why != "regenerated" && why != "newData";
         int energy;
         int maxEnergy;
         energy = saveGame != null ? saveGame.energy.getEnergy() : 0;
         // Without a save game, the bar shows 0 of 100.
         maxEnergy = saveGame != null ? saveGame.energy.getMaximumEnergy() : 100;

         boolean hadUpdates = needsUpdates();
         energyBar.setValue(Math.min((float) energy / (float) maxEnergy, 1), animate);
         energyAnimator.setValue(energy, animate);
         // Updates are switched on only when an animation starts while the bar was idle, so an
         // update cycle already running is not disturbed.
         if (!hadUpdates && animate) {
            setNeedsUpdates(true);
         }
      });
   }

   /**
    * Only a "multiplied" reason animates the new maximum. A null notification becomes "loaded", so
    * the call from `gameDidReload` changes nothing.
    */
   private void maxEnergyChanged(Notification notification) {
      Object reason = (notification == null) ? "loaded" : notification.getUserInfo().get("reason");
      if (reason == "multiplied") {
         int energy;
         int maxEnergy;
         energy = saveGame != null ? saveGame.energy.getEnergy() : 0;
         maxEnergy = saveGame != null ? saveGame.energy.getMaximumEnergy() : 100;
         energyBar.setValue(Math.min((float) energy / (float) maxEnergy, 1), true);

         boolean hadUpdates = needsUpdates();
         energyAnimator.setValue(energy, true);
         if (!hadUpdates) {
            setNeedsUpdates(true);
         }
      }
   }

   private void pinsChanged(Notification notification) {
      // Updates are enabled only when the bar was idle and the new value actually started an
      // animation.
      boolean needsUpdates = needsUpdates();
      pinAnimator.setValue(saveGame == null ? 0 : saveGame.currency.premium.getBalance(), true);
      if (!needsUpdates && needsUpdates()) {
         setNeedsUpdates(true);
      }
   }

   private void ticketsChanged(Notification notification) {
      // Follows the same pattern as `pinsChanged`, applied to the basic currency balance.
      boolean needsUpdates = needsUpdates();
      ticketAnimator.setValue(saveGame == null ? 0 : saveGame.currency.basic.getBalance(), true);
      if (!needsUpdates && needsUpdates()) {
         setNeedsUpdates(true);
      }
   }

   private void experienceChanged(Notification notification) {
      updateExperience(true);
   }

   /**
    * When animating, the level is taken from the previous experience, so the bar first fills
    * within the old level. For example, with a level base of 1000, 500 to the next level, and
    * experience going from 1200 to 1300, the fill is (1300-1000)/500 = 0.6. Going to 1600 instead
    * passes 1500, so the fill is 1 and the level-up follows in `experienceFillFinished`.
    */
   private void updateExperience(boolean animate) {
      long tempExperience = currentExperience;
      currentExperience = saveGame == null ? 0 : saveGame.experienceManager.getExperience();
      int tempLevel = ExperienceManager
            .getLevelForExperience(animate ? tempExperience : currentExperience);
      long baseLevelXP = ExperienceManager.getBaseLevelExperience(tempLevel);
      long xpRequired = ExperienceManager.getExperienceToNextLevel(tempLevel);
      float multiplier;
      // `Long.MAX_VALUE` as the requirement always takes the fraction path, so the bar is not
      // forced to full.
      if (xpRequired == Long.MAX_VALUE || (currentExperience < baseLevelXP + xpRequired) || !animate) {
         multiplier = Math.min(1,
               (float) (((double) (currentExperience - baseLevelXP)) / (double) xpRequired));
      } else {
         multiplier = 1;
      }
      // Setting an unchanged value would start no fill, so that case is handled separately.
      if (experienceBar.getValue() != multiplier) {
         experienceBar.setValue(multiplier, animate);
      } else {
         if (displayedLevel == (saveGame == null ? 1 : saveGame.experienceManager.getLevel())) {
            experienceFillFinished(null);
         }
      }
   }

   private void experienceFillFinished(Notification notification) {
      // Acts only when the level drawn differs from the save's current level, which means a
      // level-up has been reached.
      if (displayedLevel != (saveGame == null ? 1 : saveGame.experienceManager.getLevel())) {
         AnimationSequence topBar = animation.getSequence(mainSequenceName);
         AnimatedViewInfo view = animation.getView("lvlNumber");
         String keyFrame = (String) topBar.getStringProperty(view, Property.SEQUENCE_NAME, 0);
         String newKeyFrame;
         // Flips the level number's nested sequence between glow and static, so each level-up
         // switches it to the other one.
         if (keyFrame.equals("lvlGlow")) {
            newKeyFrame = "lvlStatic";
         } else {
            newKeyFrame = "lvlGlow";
         }
         topBar.addKeyFrame(view, Property.SEQUENCE_NAME, 0, newKeyFrame);
         // The bar empties at once for the new level. An event from the bar's own fill then
         // re-runs `updateExperience` to fill toward the new value.
         experienceBar.setValue(0, false);
         if (notification != null) {
            updateExperience(true);
         }
      }
   }

   private void levelChanged(Notification notification) {
      checkProShopButtonLocked();
   }

   private void configLoaded(Notification note) {
      checkProShopButtonLocked();
   }

   /**
    * Visuals are refreshed only when the lock state actually flips, because
    * `updateProShopLockState` shifts views by fixed amounts.
    */
   private void checkProShopButtonLocked() {
      if (saveGame != null) {
         boolean wasLocked = proShopButtonLocked;
         proShopButtonLocked = !saveGame.menuLockingManager.proShopUnlocked();
         if (proShopButtonLocked != wasLocked) {
            updateProShopLockState();
         }
      }
   }

   /**
    * Repeated requests for the same state return early, so the in or out sequence is not
    * restarted.
    */
   public void setOnScreen(boolean visible) {
      if (showing == visible) {
         return;
      }
      showing = visible;
      if (visible) {
         Log.tagD("TopBar", "Setting top bar on screen");
         Dictionary storeData = StoreData.getStoreData().getDictionary("saleMultiplierTiming", false);
         if (storeData != null) {
            Log.tagD("TopBar", "Sale Multiplier present: " + storeData);
            multiplierActiveTimeframe = TimeFrameFactory.createTimeFrame(storeData);
            Log.tagD("TopBar", "Created Sale Multiplier timeframe from dictionary: "
                  + multiplierActiveTimeframe);
            // Seeded with the opposite of the current activity, so the next
            // `updateMultiplierDisplay` sees a change and applies the indicator's alpha.
            multiplierWasActive = !multiplierActiveTimeframe.isActive(TimeUtils.currentDate());
            Log.tagD("TopBar", "Setting multiplierWasActive to " + multiplierWasActive);
            Log.tagD("TopBar", "Setting multiplier text to " + storeData.getString("text"));
            // Writes the sale text into the "offerwallBonusAmount" view of the "saleIndicator"
            // sequence.
            AnimationUtils.setProperty(animation, "saleIndicator",
                  "offerwallBonusAmount", Property.TEXT, storeData.getString("text"));
         } else {
            Log.tagD("TopBar", "No Sale Multiplier present. Setting opacity to 0");
            AnimationUtils.setProperty(animation, "topBar", "saleIndicator",
                  Property.COLOR_ALPHA, 0.0f);
         }
         // The bar is re-inserted on each show because finishing the out sequence removes it from
         // its parent.
         Director.getKeyWindow().insertSubview(this, 0);
         animationView.setSequence(animation.getSequence(IN_SEQUENCE_NAME));
      } else {
         Log.tagD("TopBar", "Setting top bar off screen");
         // Hiding only starts the out sequence; the delegate does the teardown when it ends.
         animationView.setSequence(animation.getSequence(OUT_SEQUENCE_NAME));
      }
   }

   private void updateMultiplierDisplay() {
      // The indicator is visible only while the timeframe is active and the app has an offer wall.
      boolean multiplierActive = multiplierActiveTimeframe != null
            && multiplierActiveTimeframe.isActive(TimeUtils.currentDate())
            && MainApplication.getMainApplication().hasOfferWall();
      if (multiplierActive != multiplierWasActive) {
         Log.tagD("TopBar", "Multiplier active changed to " + multiplierActive + " at "
               + TimeUtils.currentDate() + ". Setting opacity to " + (multiplierActive ? 1 : 0));
         multiplierWasActive = multiplierActive;
         AnimationUtils.setProperty(animation, "topBar", "saleIndicator",
               Property.COLOR_ALPHA, multiplierActive ? 1.0f : 0.0f);
      }
   }

   /**
    * Bottom edge of the pro shop button in frame 0 of the "topBar" sequence: y plus height × (1 −
    * anchorY). For example, y 40, height 60 and anchor 0.5 give 70.
    */
   public float getTouchAreaHeight() {
      AnimatedViewInfo proShopButton = animation.getView("button_proshop");
      AnimationSequence topBarSequence = animation.getSequence("topBar");
      float buttonBottom = topBarSequence.getFloatProperty(proShopButton,
            Property.POSITION_Y, 0);
      buttonBottom += topBarSequence.getFloatProperty(proShopButton, Property.SIZE_Y, 0)
            * (1 - topBarSequence.getFloatProperty(proShopButton, Property.ANCHOR_Y, 0));
      return buttonBottom;
   }

   /**
    * Built lazily on first request, and again after the out sequence has cleared the shared
    * instance.
    */
   public static TopBar getSharedTopBar() {
      if (sharedTopBar == null) {
         sharedTopBar = new TopBar();
      }
      return sharedTopBar;
   }

   /**
    * Hiding never creates an instance; showing creates one if needed.
    */
   public static void setTopBarShowing(boolean shouldBeShowing) {
      if (shouldBeShowing) {
         getSharedTopBar().setOnScreen(true);
      } else if (sharedTopBar != null) {
         sharedTopBar.setOnScreen(false);
      }
   }

   public static boolean isTopBarShowing() {
      return sharedTopBar == null ? false : sharedTopBar.showing;
   }

   static {
      // Registered once when the class loads, so scene changes and reloads are heard even while no
      // instance exists.
      NotificationCenter.getDefaultCenter().addObserver(TopBar.class, "sceneWillAppear",
            "CSSceneWillAppear", null);
      NotificationCenter.getDefaultCenter().addObserver(TopBar.class, "gameDidReload",
            "SaveManagerDataDidReload", null);
   }

   /**
    * While the pro shop is showing, its button takes the back style, and the focus positions are
    * rebuilt to match.
    */
   void proShopDidAppear(Notification note) {
      setProShopButtonStyle("button_proshopback");
      moveFocusItems();
   }

   /**
    * On leaving the shop, the button returns to its normal or disabled style, depending on the
    * lock.
    */
   void proShopDidDisappear(Notification note) {
      setProShopButtonStyleForEntering();
      moveFocusItems();
   }

   /** Sets the pro shop button style used while the pro shop is not being shown. */
   private void setProShopButtonStyleForEntering() {
      setProShopButtonStyle(proShopButtonLocked ? "button_proshopdisabled" : "button_proshop");
   }

   /**
    * The style is written into the button's static config in the main sequence, at the view
    * registered as "button_proshop".
    */
   private void setProShopButtonStyle(String newStyle) {
      AnimationSequence inSequence = animation.getSequence(mainSequenceName);
      AnimatedViewInfo proShopButton = animation.getView("button_proshop");
      Dictionary staticConfig = inSequence.getStaticConfig(proShopButton);
      staticConfig.put("style", newStyle);
      inSequence.setStaticConfig(staticConfig, proShopButton);
   }

   /**
    * Static because the positions it tracks live in the shared cached animation; it records
    * whether the counters are currently shifted.
    */
   private static boolean currentlyOffset;

   /**
    * The lock icon and its level text show only while the shop is locked, and the three plus
    * buttons only while it is unlocked.
    */
   private void updateProShopLockState() {
      proShopButtonLocked = !saveGame.menuLockingManager.proShopUnlocked();
      // While the shop is showing, the button keeps its back style, so only the entering style is
      // refreshed here.
      if (!saveGame.getProShop().isProShopVisible()) {
         setProShopButtonStyleForEntering();
      }
      AnimationUtils.setProperty(animation, mainSequenceName, "lock", Property.COLOR_ALPHA,
            proShopButtonLocked ? 1.0f : 0.0f);
      AnimationUtils.setProperty(animation, mainSequenceName, "level_text", Property.COLOR_ALPHA,
            proShopButtonLocked ? 1.0f : 0.0f);
      AnimationUtils.setProperty(animation, mainSequenceName, "button_plus0", Property.COLOR_ALPHA,
            proShopButtonLocked ? 0.0f : 1.0f);
      AnimationUtils.setProperty(animation, mainSequenceName, "button_plus1", Property.COLOR_ALPHA,
            proShopButtonLocked ? 0.0f : 1.0f);
      AnimationUtils.setProperty(animation, mainSequenceName, "button_plus2", Property.COLOR_ALPHA,
            proShopButtonLocked ? 0.0f : 1.0f);
      if (proShopButtonLocked) {
         // Tells the player the unlock level, for example "Level 5" when the shop opens at level
         // 5.
         AnimationUtils.setProperty(animation, mainSequenceName, "level_text", Property.TEXT,
               String.format("Level %d", saveGame.menuLockingManager.proShopUnlockLevel()));
      }
      // Shifts happen only when the lock state differs from the recorded offset, so repeated calls
      // never stack. Locking moves energy items +150, ticket items +100 and pin items +50;
      // unlocking moves them back by the same amounts.
      if (proShopButtonLocked != currentlyOffset) {
         currentlyOffset = proShopButtonLocked;
         // shift the counters right while the pro shop is locked, back left when it unlocks
         int direction = 1;
         if (!proShopButtonLocked) {
            direction = -1;
         }
         float amount = 150 * direction;
         AnimationUtils
               .addToFloatProperty(animation, mainSequenceName, "energyTotal", Property.POSITION_X,
                     amount);
         AnimationUtils.addToFloatProperty(animation, mainSequenceName, "energyIconText",
               Property.POSITION_X, amount);
         AnimationUtils.addToFloatProperty(animation, mainSequenceName, "powerbarGreen",
               Property.POSITION_X, amount);

         amount = 100 * direction;
         AnimationUtils
               .addToFloatProperty(animation, mainSequenceName, "ticketTotal", Property.POSITION_X,
                     amount);
         AnimationUtils
               .addToFloatProperty(animation, mainSequenceName, "ticketIconText", Property.POSITION_X,
                     amount);
         AnimationUtils
               .addToFloatProperty(animation, mainSequenceName, "currencyBracket0", Property.POSITION_X,
                     amount);

         amount = 50 * direction;
         AnimationUtils.addToFloatProperty(animation, mainSequenceName, "pinTotal", Property.POSITION_X,
               amount);
         AnimationUtils.addToFloatProperty(animation, mainSequenceName, "pinIconText", Property.POSITION_X,
               amount);
         AnimationUtils
               .addToFloatProperty(animation, mainSequenceName, "currencyBracket1", Property.POSITION_X,
                     amount);
      }
   }

   /**
    * The bar is shown for scenes that request it and hidden for all others. A pro shop scene also
    * switches the existing bar's button to the back style.
    */
   static void sceneWillAppear(Notification notif) {
      Scene newScene = (Scene) notif.getObject();
      setTopBarShowing(newScene instanceof TopBarDisplayingScene
            && ((TopBarDisplayingScene) newScene).shouldShowTopBar());
      if (sharedTopBar != null && newScene instanceof ProShopScene) {
         sharedTopBar.proShopDidAppear(null);
      }
   }

   /**
    * Rebinds to the reloaded save and pushes every value. Energy jumps to its value, the
    * max-energy call is ignored because its reason is "loaded", and the pin, ticket and experience
    * displays animate.
    */
   private static void gameDidReload(Notification notification) {
      // force update so that the loaded data is used even if the top bar wasn't created yet
      TopBar topBar = TopBar.getSharedTopBar();
      topBar.setSaveGame(SaveManager.getInstance().getCurrentSaveGame());
      topBar.energyChanged(null);
      topBar.maxEnergyChanged(null);
      topBar.pinsChanged(null);
      topBar.ticketsChanged(null);
      topBar.experienceChanged(null);
      topBar.checkProShopButtonLocked();
   }

   /**
    * Observers on the old save's managers are removed before the new ones are added, so events
    * from a replaced save stop arriving. A null save leaves none of these observers registered.
    */
   private void setSaveGame(SaveGame newSave) {
      NotificationCenter nc = NotificationCenter.getDefaultCenter();
      if (saveGame != null) {
         nc.removeObserver(this, "playerExperienceChanged", saveGame.experienceManager);
         nc.removeObserver(this, "playerLevelChanged", saveGame.experienceManager);
         nc.removeObserver(this, "ConfigManagerNewConfigLoaded", null);
         nc.removeObserver(this, "PBAEnergyManagerEnergyChanged", saveGame.energy);
         nc.removeObserver(this, "PBAEnergyManagerMaxEnergyChanged", saveGame.energy);
         nc.removeObserver(this, "PBACurrencyChanged", saveGame.currency.basic);
         nc.removeObserver(this, "PBACurrencyChanged", saveGame.currency.premium);
      }
      saveGame = newSave;
      if (saveGame != null) {
         nc.addObserver(this, "experienceChanged", "playerExperienceChanged", saveGame.experienceManager);
         nc.addObserver(this, "levelChanged", "playerLevelChanged", saveGame.experienceManager);
         nc.addObserver(this, "configLoaded", "ConfigManagerNewConfigLoaded", null);
         nc.addObserver(this, "energyChanged", "PBAEnergyManagerEnergyChanged", saveGame.energy);
         nc.addObserver(this, "maxEnergyChanged", "PBAEnergyManagerMaxEnergyChanged", saveGame.energy);
         nc.addObserver(this, "ticketsChanged", "PBACurrencyChanged", saveGame.currency.basic);
         nc.addObserver(this, "pinsChanged", "PBACurrencyChanged", saveGame.currency.premium);
      }
   }

   /**
    * Height of the bar's main image at frame 0 of the main sequence, without the experience strip.
    */
   public float getShortHeight() {
      AnimatedViewInfo viewInfo = animation.getView("topbar_png");
      return animation.getSequence(mainSequenceName).getFloatProperty(viewInfo, Property.SIZE_Y, 0);
   }

   /**
    * Lowest extent of the experience strip image, which makes it the bar's full height.
    */
   public float getTallHeight() {
      return AnimationUtils.getMaxY(animation, mainSequenceName, "topbar_exp_png");
   }
}
