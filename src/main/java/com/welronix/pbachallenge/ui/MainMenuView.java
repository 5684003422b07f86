package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.Game;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.GameControllerFactory;
import com.welronix.pbachallenge.game.GameSeries;
import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.game.data.GameContext;
import com.welronix.pbachallenge.game.data.OnlineTournament;
import com.welronix.pbachallenge.game.data.RewardType;
import com.welronix.pbachallenge.gamedata.VenuePackageLoader;
import com.welronix.pbachallenge.gameservices.multiplayer.MultiplayerRoom;
import com.welronix.pbachallenge.gameservices.multiplayer.PBARoom;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.ui.dialogs.OnlineTournamentEntryDialog;
import com.welronix.pbachallenge.ui.focus.FocusLayer;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.ui.navmenus.MainMenu;
import com.welronix.pbachallenge.ui.navmenus.ScoreSheetMenu;
import com.welronix.pbachallenge.userdata.GameState;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.pbachallenge.util.AdManager;
import com.welronix.pbachallenge.util.TimeUtils;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.Window;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.control.AnimationButton;
import com.welronix.ui.control.DialogView;
import com.welronix.util.ConfigManager;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Random;
import com.welronix.util.Size;

import java.util.Locale;

/**
 * The MainMenuView is used for navigation from the main screen of the game to each of the section menus. It shows
 * a logo, a buttons tab and a few top buttons around a background animation. The buttons in the animation are
 * created by the menu, which is where much of the behavior of the main menu is implemented.
 */
public class MainMenuView extends MenuView {
   /**
    * One animation is shared by every MainMenuView; loadAnimation() loads it once on first use and
    * reuses it after that.
    */
   private static Animation cachedAnimation;
   /**
    * loadAnimation() holds this lock while it checks and fills the cache, so concurrent first
    * calls load the animation only once.
    */
   private static final Object loadAnimationLock = new Object();

   private MainMenuButtonsTab buttonsTab;
   private PBALogoView logoView;

   public final DailySpinnerButton dailySpinButton;
   public final BundleButton bundleButton;
   public OnlineTournamentButton onlineTournamentButton;

   private View[] topButtons;

   /**
    * The menu focus layer is taken from the shared manager only when the app uses focus
    * navigation; otherwise none is set here.
    */
   public MainMenuView(SaveGame saveGame) {
      super(saveGame);

      MainApplication application = MainApplication.getMainApplication();
      if(application.hasFocusNavigation()){
         setMenuFocusLayer(FocusManager.getSharedManager().getCurrentLayer());
      }

      buttonsTab = new MainMenuButtonsTab(saveGame);
      logoView = new PBALogoView(saveGame);

      // The layout below is measured against the static list sequence of the shared animation, so
      // resizing that sequence moves the logo and top buttons.
      Size animationSize = getAnimation().getSequence("list_static").getSize(null);
      float topBarHeight = TopBar.getSharedTopBar().getHeight();
      float buttonsTabHeight = buttonsTab.getTabHeight();

      {
         // Center the logo horizontally in the space right of the animation (or right-align it),
         // and vertically between the top bar and the buttons tab
         float navBarY = topBarHeight;
         float logoSpaceHeight = Director.screenSize.height - topBarHeight - buttonsTabHeight;
         // Half of the free vertical space. For example, a 720 screen, a 60 top bar and a 100 tab
         // leave 560; a 200-high logo gets an offset of 180, so y = 240.
         float logoness = (logoSpaceHeight - logoView.getHeight()) * 0.5f;
         float sideWidth = getButtonTab().getSideWidth();
         int leftMargin;
         // With no side area the logo goes flush against the right edge of the screen.
         if (sideWidth == 0) {
            // Right-align the logo
            leftMargin = (int) (Director.screenSize.width - logoView.getWidth());
         } else {
            // Example: a 1280 screen, a 600 animation, a 300 logo and a 100 side area leave 280,
            // so leftMargin = 600 + 140 = 740.
            float spaceLeftToRightButtons = Director.screenSize.width - animationSize.width - logoView.getWidth() - sideWidth;
            leftMargin = (int) (animationSize.width + spaceLeftToRightButtons * 0.5f);
         }
         logoView.setPosition(leftMargin, (int) (navBarY + logoness));
      }

      Size menuNavSize = getAnimation().getSequence("menuNav").getSize(null);

      dailySpinButton = new DailySpinnerButton(saveGame);
      // Important if controller navigation is in use and initially no menu item is selected to pass focus onto - it should be possible
      // to state that the focus should move right onto menu item 0 in advance like this:
      dailySpinButton.setNextDownFocus("menuItem0");  // TODO: Improve this hard-coding
      dailySpinButton.setTarget(saveGame.dailySpin, "openDailySpinner");
      saveGame.dailySpin.refreshDailySpinnerAvailable();

      // Vertically center the daily spin button between the top bar and the bottom UI
      dailySpinButton.setY((int) (topBarHeight
              + (Director.screenSize.height - topBarHeight - menuNavSize.height - animationSize.height - dailySpinButton.getHeight()) * 0.5f));
      dailySpinButton.setAnimationTime(logoView.getAnimationTime());

      // On wide TV screens, inset the daily spin button from the left edge
      if (Director.screenSize.height / Director.screenSize.width < 0.57 && application.isTVVariant()) {
         dailySpinButton.setX(Director.screenSize.width * 0.03f);
      }

      bundleButton = new BundleButton(saveGame);
      bundleButton.setTarget(bundleButton,"showBundleMenu");
      float widthAvailable = Director.screenSize.width - animationSize.width - buttonsTab.getWidth();
      // The button is shrunk to fit the gap between the animation and the tab. For example, a 200
      // gap and a 250 button give a scale of 0.8. The button is never enlarged.
      if (bundleButton.getWidth() > widthAvailable) {
         bundleButton.setScale(widthAvailable / bundleButton.getWidth());
      }
      // Anchor (0, 1) pins the button's corner at the animation's right edge and the screen's full
      // height.
      bundleButton.setAnchorPoint(0, 1);
      bundleButton.setPosition(animationSize.width, Director.screenSize.height);

      onlineTournamentButton = new OnlineTournamentButton(saveGame);
      // This button shares the daily spin button's row. setAlternateContentVisible() then repacks
      // both horizontally.
      onlineTournamentButton.setY(dailySpinButton.getY());
      // The active tournament is looked up at tap time, not at construction. A null result does
      // nothing.
      onlineTournamentButton.addListener((AnimationButton.Listener) sender -> showOnlineTournament(OnlineTournament.getActiveOnlineTournament()));

      // NOTE: these need to be in order so that the shown ones may be aligned as to not create a large spacing when non-shown ones are between shown ones.
      topButtons = new View[]{dailySpinButton,onlineTournamentButton};


      // Either notification triggers showStartupPrompts(). It unregisters both observers once the
      // spinner is not visible, so the prompts run at most once per view.
      NotificationCenter.getDefaultCenter().addObserver(this,"showStartupPrompts","DailySpinnerButtonInitialized",dailySpinButton);
      NotificationCenter.getDefaultCenter().addObserver(this,"showStartupPrompts","dailySpinnerHidden",null);
   }

   /**
    * An online tournament game that is already in progress is resumed instead of opening the entry
    * dialog. The game itself starts only after the main menu has gone off screen.
    */
   private void showOnlineTournamentAfterDownload(OnlineTournament onlineTournament){
      SaveGame saveGame = this.saveGame;
      Game currentGame = saveGame.gameStates.getCurrentGame(GameSeries.Category.Normal);
      if(currentGame != null && currentGame.getGameType() == Game.GameType.OnlineTournament){
         saveGame.gameScene.getMainMenu().setInteractionEnabled(false);
         saveGame.gameScene.setLocation(currentGame.getLocation());
         saveGame.gameScene.getAlley().waitAlleyLoaded();
         // The observer is registered before the menu is hidden, so the disappear notification is
         // caught even if hiding posts it right away.
         NotificationCenter.getDefaultCenter().addObserver(this,"startOnlineTournamentAfterMenuClosed","PBMainMenuViewDidDisappear",null);
         saveGame.gameScene.getMainMenu().setOnScreen(false);
      }else{
         new OnlineTournamentEntryDialog(SaveManager.getCurrentSaveGameOrNull(), onlineTournament).display();
      }
   }

   /**
    * The player must be logged in, otherwise the score sheet is pushed instead. Server time is
    * also required. A null tournament does nothing.
    */
   public void showOnlineTournament(OnlineTournament onlineTournament){
      if(checkPlayerInitialized()) {
         if (!TimeUtils.hasServerTime()) {
            AnimationDialog.createDialog(null, "No internet?", "You must have an internet connection to participate", "", "OK", null).show();
            return;
         }

         if (onlineTournament != null) {
            Location location = Location.getLocation(onlineTournament.getLocationID());
            // When this returns false the continuation is not deferred, so it is run directly
            // here.
            if (!VenuePackageLoader.getInstance().promptToDownloadIfRequiredThenCall(saveGame, location, () -> showOnlineTournamentAfterDownload(onlineTournament))) {
               showOnlineTournamentAfterDownload(onlineTournament);
            }
         }
      }
   }

   /**
    * Nothing happens while the daily spinner is still visible. A configured free gift takes
    * precedence over the special offer, and at most one of them is shown.
    */
   private void showStartupPrompts(Notification note){
      if(!saveGame.dailySpin.isVisible()) {
         NotificationCenter nc = NotificationCenter.getDefaultCenter();
         nc.removeObserver(this,"DailySpinnerButtonInitialized", dailySpinButton);
         nc.removeObserver(this,"dailySpinnerHidden", null);

         Dictionary configData = ConfigManager.getCachedConfiguration();

         Dictionary gift = configData.getDictionary(ConfigManager.getRootKey("freeGift"), false);
         if(gift != null){
            // Handle awarding free gifts
            double delay = gift.getDouble("delay");
            // The observers are already removed at this point, so a delayed gift is not retried
            // later in this view's life.
            if(delay != 0){
               Log.w("Delayed gifts not yet implemented");
               return;
            }

            byte id = gift.getByte("id");
            // An out-of-range ID is only logged; processing still continues with it.
            if(id < 0 || id >= 64){
               // If you need more than 64 gifts, you're going to have to handle this better.
               Log.w("Invalid free gift ID %d", id);
            }
            if(saveGame.gameData.preferences.isFreeGiftRedeemed(id))
               // Note: Instead of finding the first non-redeemed ID, we check a specific one, so that if
               // they miss an offer, we'll show something that's up to date when they start playing again.
               return;
            String typeString = gift.getString("type","pin");
            RewardType reward = RewardType.getReward(typeString);
            if(reward == null){
               Log.w("Invalid reward type %s",typeString);
               return;
            }
            // The reward type defaults to "pin" and the amount to 250. A zero or negative amount
            // aborts without marking anything redeemed.
            int amount = gift.getInt("amount", 250);
            if(amount <= 0){
               Log.w("Invalid amount %d",amount);
               return;
            }

            // Locale.US keeps the number in ASCII digits, e.g. "+250 " followed by the reward
            // icon.
            String message = String.format(Locale.US,"+%d %s",amount,reward.icon);
            Analytics.logEvent("Free Gift Offer Shown",id,"id");
            AnimationDialog.showDialog(saveGame,"A Gift For You!","Thanks for playing. Here's a free gift!",message,"Thanks!",null);

            // Mark the gift redeemed before awarding it.
            saveGame.gameData.preferences.setFreeGiftRedeemed(id);
            reward.award(saveGame, amount, "freeGift");

            Analytics.logEvent("Free Gift Offer Received", id, "id");
         }else {
            // Handle special offers
            int id = configData.getInt(ConfigManager.getRootKey("currentSpecialOfferID"));
            // The offer is tied to one configured ID and is skipped once that ID has been
            // purchased.
            if (!saveGame.gameData.preferences.isSpecialOfferPurchased(id)) {
               AdManager.runWhenAdLoaded(AdManager.Point.SPECIAL_OFFER,new Runnable() {
                  @Override
                  public void run() {
                     // Don't reference anything in here that's likely to change (i.e. don't get the active saveGame, etc.)
                     if(MainMenuView.this.isVisibleOnScreen()){
                        // This runs later, so it rechecks that this view is on screen and still
                        // showing the root MainMenu before hitting the ad point.
                        if(getCurrentMenu() instanceof MainMenu)
                           AdManager.hitAdPoint(saveGame, AdManager.Point.SPECIAL_OFFER, null);
                     }
                  }
               },3);
            }
         }
      }
   }

   /**
    * Returns false, and pushes the score sheet so the player can set up login, when no login info
    * exists yet.
    */
   private boolean checkPlayerInitialized(){
      if(!HumanPlayer.hasLoginInfo()){
         pushMenu(new ScoreSheetMenu(this,true),true);
         return false;
      }
      return true;
   }

   /**
    * Runs once per resume request: it re-enables the menu and unregisters itself. If no controller
    * exists for the current state, the menu is shown again.
    */
   private void startOnlineTournamentAfterMenuClosed(Notification note){
      saveGame.gameScene.getMainMenu().setInteractionEnabled(true);
      NotificationCenter.getDefaultCenter().removeObserver(this, "PBMainMenuViewDidDisappear", null);
      GameController controllerToUse = GameControllerFactory.getCurrentGameController(saveGame.gameStates.getCurrentState(GameSeries.Category.Normal));
      if(controllerToUse != null) {
         saveGame.gameScene.setController(controllerToUse);
      }else{
         saveGame.gameScene.getMainMenu().setOnScreen(true);
      }
   }

   public MainMenuButtonsTab getButtonTab() {
      return buttonsTab;
   }

   @Override
   public String getRightFocusItem(){
      return "button_info";
   }

   /**
    * Usable as a preload. It replaces any cached animation without taking loadAnimationLock.
    */
   public static void loadAndCacheAnimation(){
      cachedAnimation = Animation.load("menu_main.animation",true);
   }

   @Override
   protected Animation loadAnimation() {
      synchronized (loadAnimationLock) {
         if (cachedAnimation == null) {
            loadAndCacheAnimation();
         }
         return cachedAnimation;
      }
   }

   @Override
   protected MainNavMenu getInitialMenu() {
      return new MainMenu(this);
   }

   @Override
   public void popMenu() {
      // At the root level with slideout content open, "back" only closes the content and clears
      // the selection; the root menu itself is never popped here.
      if (getMenus().size() == 1 && getDisplayingContent()) {
         // Hide the slideout menu (but don't bother animating it)
         hideSlideoutContent(false);
         getMenus().get(0).setSelectedItemIndex(-1, true);
      } else {
         super.popMenu();
      }
   }

   @Override
   public void popRootMenu() {
      // Leaving an active multiplayer room needs confirmation. A connected, unfinished online game
      // is recorded as forfeited before quitting.
      if (PBARoom.pausingActivityWillLeaveMultiplayerRoom(saveGame)) {
         if (!PBARoom.confirmLeaveGame(""))
            return;

         GameState state = saveGame.gameStates.getCurrentState(GameSeries.Category.Normal);
         GameContext context = state == null ? null : state.getCurrentGameContext();
         Game game = (context == null ? null : context.game());
         if (game != null && game.isOnlineMultiplayer() && !game.isGameOver()) {
            if (game.getRoom().getRoom().getRoomState() == MultiplayerRoom.State.CONNECTED) {
               saveGame.gameStates.finishGameSeries(saveGame.gameStates.getCurrentState(GameSeries.Category.Normal), GameState.GameFinishReason.FORFEITED);
            }
         }

         quit();
         return;
      }

      String[] quitMessages =
              {"Make sure to return all rented shoes and bowling balls before exiting the premises.",
              "If pins fall in a bowling center and no one is around to see it, do they still count?",
              "You know what they say, \u201cAll work and no play makes Jack a dull bowler.\u201d",
              "If at first you don't succeed, bowl, bowl, again!",
              "We understand if you want to take a break to improve your bowling game in real life.",
              "What's in a lane? Would an oil pattern, by any other name, roll as many strikes?\n- Bowleo and Juliet Act II Scene II",
              "Life is just a bowling center full of turkeys. Wait...that didn't come out right...",
              "Few can resist the lure of the lanes: The thunder of the pins. The thrill of victory. You'll be back."};

      // The dialog gets its own focus layer. It is removed on cancel, while quitting pops the
      // whole scene.
      FocusLayer quitLayer = FocusManager.getSharedManager().pushLayer();

      //lets make it convenient to use a random quote when we fire this prompt
      String quitMessage = quitMessages[Random.sharedRandom.nextInt(8)];
      DialogView.DialogResult r = AnimationDialog.showDialog(saveGame, "Quit to Home Screen", quitMessage, "Quit playing?", "Quit", "Cancel");
      if (r == DialogView.DialogResult.OK) {
         //the player selected quit
         quit();
      } else if (r == DialogView.DialogResult.ESCAPE) {
         //the player escaped - if the device is tv we'll do the same as an OK
         if (MainApplication.getMainApplication().isTVVariant()) {
            quit();
         } else {
            //if we're not the TV, just dismiss the prompt and kill our quit layer
            FocusManager.getSharedManager().removeLayer(quitLayer);
         }
      } else {
         //they canceled, dismiss the prompt
         FocusManager.getSharedManager().removeLayer(quitLayer);
      }
   }

   private void quit(){
      Director.popScene();
   }

   @Override
   public void willMoveToWindow(Window newWindow) {
      // Focus targets are set only when the view is attached to a window, not when it is detached.
      if(newWindow != null) {
         TopBar.getSharedTopBar().setFocusNavigationRight(getTopBarFocusNavigationRight(logoView.isVisible()));
         getCurrentMenu().setDefaultFocusItem();
      }
      super.willMoveToWindow(newWindow);
   }

   @Override
   public void didMoveFromWindow(Window oldWindow) {
      // The free pin check is deferred 0.5 seconds. The dialog appears only when the award call
      // reports that pins were given.
      if(getWindow() != null){
         Director.runOnMainThread("didMoveFromWindow", () -> {
             int 	awardAmount = MainApplication.getMainApplication().getFreeGoldPinAward();
             if(saveGame.currency.awardPinsForNegativeRateResponse(awardAmount)){
                 AnimationDialog.showDialog(saveGame, "Reward", "Here's a free " +awardAmount+ " ^!", "Thanks for still playing!", "OK", null);
             }
         }, 0.5f);
      }
      super.didMoveFromWindow(oldWindow);
   }

   @Override
   protected void setAlternateContentVisible(boolean visible) {
      TopBar.getSharedTopBar().setFocusNavigationRight(getTopBarFocusNavigationRight(visible));
      if (visible) {
         logoView.show();
         buttonsTab.show();
         dailySpinButton.show();
         bundleButton.tryShow();
         // The observer exists only while this content is visible, so showBundleButton() cannot
         // run while the content is hidden.
         NotificationCenter.getDefaultCenter().addObserver(this, "showBundleButton", "enableBundlesButton", null);

         onlineTournamentButton.show();

         // This is deferred so the show() calls above take effect before visibility is checked.
         // Packing starts at the first button's x, and each visible button overlaps by 5%: x = 20
         // with a width of 100 puts the next one at 115.
         Director.runOnMainThread("setAlternateContentVisible", ()->{
             // Arrange all of these so that the visible ones don't leave large gaps if other hidden ones are in-between them.
             float x = topButtons[0].getX();
             for(View tb : topButtons) {
                 if(tb.isVisibleOnScreen()){
                     tb.setX(x);
                     x += tb.getWidth() * 0.95f;
                 }
             }
         });
      } else {
         buttonsTab.hide();
         logoView.hide();
         dailySpinButton.hide();

         NotificationCenter.getDefaultCenter().removeObserver(this, "enableBundlesButton", null);
         bundleButton.hide();

         onlineTournamentButton.hide();
      }
   }

   private void showBundleButton(Notification note){
      bundleButton.tryShow();
   }

   @Override
   protected void updateAuxiliaryFocusNavigation() {
      // Keeps the daily spin button's down navigation pointed at whatever menu is current.
      dailySpinButton.setNextDownFocus(getCurrentMenu().getTopMostFocusItem());
   }

   /**
    * Returns null while the content is hidden. Otherwise the inbox takes priority, then the URL
    * button, then the tab.
    */
   private String getTopBarFocusNavigationRight(boolean isVisible){
      String rightSide = null;
      if(isVisible){
         MainApplication app = MainApplication.getMainApplication();
         if(app.hasInbox())
            rightSide = "button_generic_glow";
         else if(app.canViewURLs())
            rightSide = "button_facebook";
         else
            rightSide = "tab";
      }
      return rightSide;
   }
}
