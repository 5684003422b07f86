/*
 * Stores pending deep-link targets parsed from incoming URLs and acts on them when the main menu
 * asks. HandleURL matches the first known scheme found in the URL and stores the text after it;
 * data recovery runs at once. CheckForMainMenuActions handles one pending target per call, in the
 * order promo, store, tournament, challenge. Tournament and challenge links reset navigation to
 * the main menu. They then show the target at once, or wait for a "PBMainMenuViewDidAppear"
 * observer that removes itself once the menu exists.
 */
package com.welronix.pbachallenge.util;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.ProgressiveTournament;
import com.welronix.pbachallenge.game.data.OnlineTournament;
import com.welronix.pbachallenge.scene.MenuController;
import com.welronix.pbachallenge.ui.MainMenuView;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.ui.dialogs.Dialog;
import com.welronix.pbachallenge.ui.dialogs.PromoCodeEntryDialog;
import com.welronix.pbachallenge.ui.navmenus.ProgressiveTournamentsMenu;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

/* The scheme pbachallenge://deeplink?store/[Ball ID] will cause the
   app to go to the shop and show the ball
   
   The scheme pbachallenge://deeplink?promo/[Promo Code] opens
   the promo Dialog.
   
   The scheme pbachallenge://deeplink?dataRecovery starts data recovery.
   A variant of it disables cloud save usage during the recovery:
   
   pbachallenge://deeplink?dataRecovery&disableCloudSave
 */
 
public class DeepLinkManager {
    
    public static final String STORE_SCHEME = "pbachallenge://deeplink?store/";
    public static final String PROMO_SCHEME = "pbachallenge://deeplink?promo/";
    public static final String RECOVERY_SCHEME = "pbachallenge://deeplink?dataRecovery";
    public static final String DISABLE_CLOUDSAVE_RECOVERY_SCHEME = "pbachallenge://deeplink?dataRecovery&disableCloudSave";
    public static final String CHALLENGE_SCHEME = "pbachallenge://deeplink?challenge/";
    public static final String TOURNAMENT_SCHEME = "pbachallenge://deeplink?tournament/";

    /**
     * Pending IDs stay set until CheckForMainMenuActions uses them; a later link of the same kind
     * overwrites an earlier one.
     */
    private static String StoreId;
    private static String PromoId;
    private static String ChallengeId;
    private static String TournamentId;
    
    private static boolean skipAppLaunchAd;
    
    /**
     * Held between the navigation reset and the deferred show, then cleared.
     */
    private static OnlineTournament challenge;
    private static ProgressiveTournament tournament;
    
    public static void HandleURL(String url){       
        if(url.indexOf(STORE_SCHEME)>=0){
            StoreId = GetIdFromUrl(url, STORE_SCHEME);
        }else if(url.indexOf(PROMO_SCHEME)>=0){
            PromoId = GetIdFromUrl(url, PROMO_SCHEME);
        }else if(url.indexOf(DISABLE_CLOUDSAVE_RECOVERY_SCHEME)>=0){
            RecoveryManager.recoverData(true);
        }else if(url.indexOf(RECOVERY_SCHEME)>=0){
            RecoveryManager.recoverData(false);
        }else if(url.indexOf(TOURNAMENT_SCHEME) >= 0){
            TournamentId = GetIdFromUrl(url, TOURNAMENT_SCHEME);
        }else if(url.indexOf(CHALLENGE_SCHEME) >= 0){
            ChallengeId = GetIdFromUrl(url, CHALLENGE_SCHEME);
        }
    }
    
    /**
     * The ID is whatever follows the scheme's length, so the scheme is expected at the start of
     * the URL. Example: a promo link ending in "promo/ABC" yields "ABC".
     */
    private static String GetIdFromUrl(String url, String scheme){
        return url.substring(scheme.length());
    }
    
    public static boolean CheckForMainMenuActions(SaveGame game){
        boolean actionTaken = true;
        
        if(PromoId!=null){
            PromoCodeEntryDialog promoDialog = new PromoCodeEntryDialog(game, PromoId);
            promoDialog.display();
            Analytics.getAnalytics().logEventI("deepLinkPromoCode");
            PromoId = null;
        }else if(StoreId!=null){
            
            // Check to see if the id corresponds to an actual, non-hidden ball
            BowlingBall ball = BowlingBall.getBowlingBall(StoreId);
            // An unknown or hidden ball makes the call return false; the ID is cleared either way.
            if (ball == null || ball.hidden()){
                actionTaken = false;
                Log.w("Deeplink to store " + (ball == null ? "has unknown ball ID" : " has hidden ball") + "! id: " + StoreId);
            } else {
                game.getProShop().openToViewItem(ball.getPurchasableItem(game, ball.purchasableWithTickets(game)), "deepLink");
                Analytics.getAnalytics().logEventI("deepLinkProShop");
            }
            StoreId = null;
        }else if(TournamentId!=null){
            return handleOpenTournamentDialog(game);
        } else if (ChallengeId != null) {
            return handleOpenChallengeDialog(game);
        } else{
            actionTaken = false;
        }
        return actionTaken;
    }

    private static boolean handleOpenTournamentDialog(SaveGame game) {
        // While a tournament is already waiting to be shown, a new tournament ID is dropped.
        if (tournament != null) {
            TournamentId = null;
            return true;
        }
        // With no tournaments loaded, the ID is kept, so a later call can try again.
        if (ProgressiveTournament.getAllTournaments().size() == 0) {
            return false;
        }
        tournament = ProgressiveTournament.getTournament(TournamentId);
        TournamentId = null;
        Analytics.logEvent("deepLinkTournament");
        boolean tooltipVisible = getToMainMenu(game);
        ProgressiveTournamentsMenu.openToProgressiveTournaments(game);
        // The show is deferred when there is no game scene, the main menu is off screen, or a
        // dialog was just dismissed.
        if (game.gameScene == null || !game.gameScene.getMainMenu().isOnScreen() || tooltipVisible) {
            NotificationCenter.getDefaultCenter().addObserver(DeepLinkManager.class, "showTournament", "PBMainMenuViewDidAppear", null);
        } else {
            showTournament(null);
        }
        return true;
    }

    private static boolean handleOpenChallengeDialog(SaveGame game) {
        boolean actionTaken;
        challenge = OnlineTournament.getTournamentById(ChallengeId);
        // An unknown challenge keeps its ID and returns false, so each later call tries the lookup
        // again.
        if (challenge == null) {
            actionTaken = false;
        } else {
            ChallengeId = null;
            Analytics.logEvent("deepLinkChallenge");
            boolean tooltipVisible = getToMainMenu(game);
            if (game.gameScene == null || !game.gameScene.getMainMenu().isOnScreen() || tooltipVisible) {
                NotificationCenter.getDefaultCenter().addObserver(DeepLinkManager.class, "showChallenge", "PBMainMenuViewDidAppear", null);
            } else {
                showChallenge(null);
            }
            actionTaken = true;
        }
        return actionTaken;
    }
    
    /**
     * Runs directly or as the observer; it does nothing until a save game and main menu exist, and
     * then removes the observer so it runs only once.
     */
    private static void showChallenge(Notification n) {
        SaveGame game = SaveManager.getCurrentSaveGameOrNull();
        MainMenuView mainMenu = game == null || game.gameScene == null ? null : game.gameScene.getMainMenu();
        if (game != null && mainMenu != null) {
            NotificationCenter.getDefaultCenter().removeObserver(DeepLinkManager.class, "PBMainMenuViewDidAppear", null);
            mainMenu.showOnlineTournament(challenge);
            challenge = null;
        }
    }
    
    // This can and should be called any time a deep link kicks the user to the main menu
    private static boolean getToMainMenu(SaveGame saveGame) {
        // Only dismissing a Dialog sets the flag and stops the scan; AnimationDialogs found before
        // it are dismissed without setting it.
        boolean tooltipVisible = false;
        skipAppLaunchAd = true;
        if (saveGame.gameScene != null) {
            saveGame.gameScene.getMainMenu().popToRoot();
            saveGame.gameScene.setController(new MenuController(saveGame));
        }
        if (Director.getSceneStack().size() > 1) {
            Director.popToRootScene();
        }
        for (View subview : Director.getKeyWindow().getSubviews()) {
            if (subview instanceof Dialog) {
                ((Dialog)subview).dismiss();
                tooltipVisible = true;
                break;
            }
            if (subview instanceof AnimationDialog) {
                ((AnimationDialog) subview).dismiss();
            }
        }
        return tooltipVisible;
    }
    
    private static void showTournament(Notification n) {
        SaveGame game = SaveManager.getCurrentSaveGameOrNull();
        MainMenuView mainMenu = game == null || game.gameScene == null ? null : game.gameScene.getMainMenu();
        if (game != null && mainMenu != null) {
            NotificationCenter.getDefaultCenter().removeObserver(DeepLinkManager.class, "PBMainMenuViewDidAppear", null);
            // Reopens the tournaments menu if the user moved elsewhere, so the cast below finds
            // that menu as the current one.
            if (!(mainMenu.getCurrentMenu() instanceof ProgressiveTournamentsMenu)) {
                ProgressiveTournamentsMenu.openToProgressiveTournaments(mainMenu.saveGame);
            }
            ((ProgressiveTournamentsMenu)mainMenu.getCurrentMenu()).showProgressiveTournament(tournament);
            tournament = null;
        }
    }
    
    /**
     * Set by any tournament or challenge navigation and never cleared in this class.
     */
    public static boolean shouldSkipAppLaunchAd() {
        return skipAppLaunchAd;
    }
}
