/*
 * Fills the tournament info slide-out animation with one tournament's details and handles the
 * buttons inside it. setTournament stores the animation and tournament, then writes text, images,
 * alpha values and button config into the "slideout_tourneyInfo" sequence. The inner delegate
 * reads the same tournament field, so setTournament must run before any button action. On enter,
 * the delegate hides the main menu and waits for the "PBMainMenuViewDidDisappear" notification
 * before it resumes, shows or creates the tournament's game state.
 */
package com.welronix.pbachallenge.ui.navcontent;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.GameControllerFactory;
import com.welronix.pbachallenge.game.GameSeries;
import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.game.data.Tournament;
import com.welronix.pbachallenge.gamedata.VenuePackageLoader;
import com.welronix.pbachallenge.gameservices.LeaderboardsManager;
import com.welronix.pbachallenge.sounds.SoundManager;
import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.pbachallenge.ui.ForfeitGameMessage;
import com.welronix.pbachallenge.ui.MenuView;
import com.welronix.pbachallenge.ui.TournamentOverviewScreen;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusLayer;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.ui.focus.FocusableItem;
import com.welronix.pbachallenge.userdata.GameState;
import com.welronix.pbachallenge.userdata.TournamentResultManager;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.pbachallenge.util.StringUtils;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.AnimationButton;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.util.List;

// this class has multiple custom views that are featured within the main animation for the tournament info menu
public class TournamentInfo {

	/**
	 * Image name the animation is built with, swapped for the star image that matches the player's
	 * progress in this tournament.
	 */
	private static final String PLACEHOLDER_STAR_IMAGE = "star_gold_large.ctx";

	private Animation animation;
	/**
	 * Payout sub-animations are loaded lazily and kept across tournaments; getCustomViewAnimation
	 * finds them by the number after "payoutAmount", so the animation's payout views must be
	 * numbered 0 to 2.
	 */
	private Animation[] payoutAnimations = new Animation[3];
	private MenuView view;
	private Tournament tournament;
	private TournamentInfoAnimationDelegate delegate = new TournamentInfoAnimationDelegate();

	public TournamentInfo(MenuView v) {
		view = v;
		// Focus moves for the delegate's views are handled in the menu's own focus layer.
		delegate.setFocusLayer(v.getMenuFocusLayer());
	}
	
	public AnimationView.Delegate getDelegate() {
		return delegate;
	}

	/**
	 * Can be called again for another tournament, and every field of the slide-out is rewritten
	 * each time.
	 */
	public void setTournament(Animation anim, Tournament t) {
		animation = anim;
		tournament = t;
		setupTournamentInfo();
	}
	
	private void setupTournamentInfo() {
		// An unknown venue leaves the scene's current location as it is.
		Location loc = Location.getLocation(tournament.getVenue());
		if (loc != null) {
			view.saveGame.gameScene.setLocation(loc);
		}

		AnimationSequence animSeq = animation.getSequence("slideout_tourneyInfo");

		String locale = tournament.getLocation();
		AnimationUtils.setProperty(animation, animSeq, "tourneyLocation", AnimationSequence.Property.TEXT, locale);
		
		String id = tournament.getIdentifier();
		TournamentResultManager trm = view.saveGame.tournamentResults;
		int place = trm.getBestPlace(id);
		int score = trm.getBestScore(id);
		int rounds = trm.getBestRounds(id);

		String textResultText;
		// Zero rounds means no recorded result, so the best-result line stays empty.
		if (rounds > 0) {
			// The average is rounded to one decimal: a score of 1234 over 6 rounds gives 12340/6 =
			// 2056.67, rounded to 2057, then times 0.1 gives about 205.7.
			float resultTen = (float)Math.round((score*10.0f)/(float)rounds);
			float resultFloat = resultTen*0.1f;
			textResultText = place + StringUtils.getOrdinalSuffix(place) + " Place, " + resultFloat + " Avg";
		} else {
			textResultText = "";
		}
		AnimationUtils.setProperty(animation, animSeq, "bestResultText", AnimationSequence.Property.TEXT, textResultText);

		String starImageName = tournament.getStarState(view.saveGame).getImageName();
		AnimationUtils.addSubstituteImage(animation,  PLACEHOLDER_STAR_IMAGE, starImageName);
		AnimationUtils.setProperty(animation, animSeq, "starImage", AnimationSequence.Property.IMAGE_NAME, starImageName);

		AnimationUtils.setProperty(animation, animSeq, "tourneyDescription", AnimationSequence.Property.TEXT, tournament.getDescription());
		// A 3-game elimination with 7 opponents reads "3 Game Elimination | 8 Bowlers". A single
		// game reads "1 Game | 8 Bowlers". A multi-game type other than ELIMINATION or SCORE adds
		// no label or separator.
		String gameInfo = tournament.getNumberOfGames() + " Game ";
		if(tournament.getNumberOfGames() > 1) {
			switch(tournament.getType()){
				case ELIMINATION:
					gameInfo += "Elimination | ";
					break;
				case SCORE:
					gameInfo += "Pinfall | ";
					break;
				default:
					break;
			}
		} else {
			gameInfo += "| ";
		}
		gameInfo += tournament.getNumberOfOpponents() + 1 + " Bowlers";
		AnimationUtils.setProperty(animation, animSeq, "tourneySpecs", AnimationSequence.Property.TEXT, gameInfo);

		// hide the non-used payouts and set the used payouts to the proper payout results
		List<Tournament.RewardDescription> rewardDescriptions = tournament.getRewardDescriptions();
		// The loop always runs over the three slots, so rewards past the third are never shown.
		for (int i = 0; i < payoutAnimations.length; i++) {
			if(payoutAnimations[i] == null)
				payoutAnimations[i] = Animation.load("payoutAmount.animation", true);
			
			AnimationSequence anim = payoutAnimations[i].getSequence("payoutAmount");

			if (rewardDescriptions.size() > i) {
				String tag = "payoutAmount" + i;
				AnimationUtils.setProperty(animation, animSeq, tag, AnimationSequence.Property.COLOR_ALPHA, 1.f); // Make the animation visible again if it was hidden for a previous tournament
				
				Tournament.RewardDescription description = rewardDescriptions.get(i);
				AnimationUtils.setProperty(payoutAnimations[i], anim, "placeText", AnimationSequence.Property.TEXT, description.conditionDescription);
				AnimationUtils.setProperty(payoutAnimations[i], anim, "rewardAmt", AnimationSequence.Property.TEXT, description.rewardDescription);
			} else {
				// Unused slots are hidden by alpha rather than removed, so a later tournament with
				// more rewards can show them again through the branch above.
				AnimationUtils.setProperty(animation, animSeq, "payoutAmount" + i, AnimationSequence.Property.COLOR_ALPHA, 0.f);
			}
		}

		AnimationUtils.setProperty(animation, animSeq, "challengeDescription", AnimationSequence.Property.TEXT, tournament.getChallengeDescription());
		// This overload addresses the "challengeReward" sequence by name rather than the slide-out
		// sequence.
		AnimationUtils.setProperty(animation, "challengeReward", "rewardAmt", AnimationSequence.Property.TEXT, String.valueOf(tournament.getChallengeRewardAmount()));
		
		String rewardTypeImage;
		switch(tournament.getChallengeRewardType()) {
		case PINS:
			rewardTypeImage = "currency_pin_small_rotated.ctx";
			break;
		case TICKETS:
			rewardTypeImage = "currency_ticket_small.ctx";
			break;
		case ENERGY:
			rewardTypeImage = "energy_bolt.ctx";
			break;
		// Any reward type other than pins, tickets or energy shows the experience image.
		default:
			rewardTypeImage = "text_exp.ctx";
		}
		AnimationUtils.setProperty(animation, "challengeReward", "rewardType", AnimationSequence.Property.IMAGE_NAME, rewardTypeImage);
		
		boolean challengeComplete = trm.getChallengeComplete(id);
		// A completed challenge hides its reward and shows the complete text in its place.
		AnimationUtils.setProperty(animation, animSeq, "challengeReward", AnimationSequence.Property.COLOR_ALPHA, challengeComplete ? 0.f : 1.f);
		AnimationUtils.setProperty(animation, animSeq, "completeText", AnimationSequence.Property.COLOR_ALPHA, challengeComplete ? 1.f : 0.f);

		// A tournament counts as invitational only when it has a leaderboard ID, and that decides
		// where focus goes up from the enter button and whether the leaderboard button is visible.
		boolean isInvitational = tournament.getLeaderboardID() != null;
		Dictionary buttonData = animSeq.getStaticConfig(animation.getView("buttonEnter"));
		buttonData.put("nextUp", isInvitational ? "button_leaderboards_sm" : "button_plus2");
		// Identity comparison with the saved current tournament decides between RESUME and ENTER.
		buttonData.put("title", tournament == view.saveGame.gameStates.getCurrentTournament()  ? "RESUME" : "ENTER");
		animSeq.setStaticConfig(buttonData, animation.getView("buttonEnter"));
		AnimationUtils.setProperty(animation, animSeq, "button_leaderboards_sm", AnimationSequence.Property.COLOR_ALPHA, isInvitational ? 1.f : 0.f);
	}

	/**
	 * Acts as the button target, so its private methods are reached through selector names;
	 * "leaderboards" is bound in makeButton.
	 */
	private class TournamentInfoAnimationDelegate extends AnimationDelegate {
		private static final String PAYOUT_VIEW_IDENTIFIER_PREFIX = "payoutAmount";

		protected View createCustomView(String customClass, Dictionary userInfo, AnimationView previousAnimationView,
				AnimatedViewInfo viewInfo) {
			// The leaderboard button is built here, and every other custom view falls through to
			// the base delegate.
			if(viewInfo.getIdentifier().equalsIgnoreCase("button_leaderboards_sm")){
				View leaderboardButton = makeButton("button_leaderboards_sm.animation",
						"button_leaderboards_sm.ctx", "button_leaderboards_sm_basic.ctx",
						"button_leaderboards_sm_down.ctx", "button_leaderboards_sm_down_basic.ctx",
						"leaderboards");
				return leaderboardButton;
			}

			return super.createCustomView(customClass, userInfo, previousAnimationView, viewInfo);
		}

		@Override
		public void updateCustomView(String customClass, Dictionary userInfo,
				AnimationView previousAnimationView, AnimatedViewInfo viewInfo, View customView) {
			// The base update is skipped so the button keeps the images and target given in
			// makeButton.
			if(viewInfo.getIdentifier().equalsIgnoreCase("button_leaderboards_sm")){
				return; // do nothing because this needs no behavior
			}
			
			super.updateCustomView(customClass, userInfo, previousAnimationView, viewInfo, customView);
		}

		private View makeButton(String animationFile, String buttonImage, String basicButtonImage, String buttonDownImage,
				String basicButtonDownImage, String selectorName) {
			Animation animation = Animation.load(animationFile, true);

			// Without Google game services, the basic images replace the normal ones both by
			// substitution and in the "up" and "down" sequences.
			if (!MainApplication.getMainApplication().hasGoogleGameServices()) {
				AnimationUtils.addSubstituteImage(animation, buttonDownImage, basicButtonDownImage);
				AnimationUtils.addSubstituteImage(animation, buttonImage, basicButtonImage);
				AnimationUtils.setProperty(animation, "up", "button", AnimationSequence.Property.IMAGE_NAME, basicButtonImage);
				AnimationUtils.setProperty(animation, "down", "button", AnimationSequence.Property.IMAGE_NAME, basicButtonDownImage);
			}
			AnimationButton button = new AnimationButton(animation);
			button.setTarget(this, selectorName);
			return button;
		}

		

		/**
		 * Order matters here: venue download, then forfeits, then locking the menu. The actual
		 * start waits until the menu has disappeared.
		 */
		private void enterTourney() {
			SoundManager.playConfirm();

			Location location = Location.getLocation(tournament.getVenue());
			// If a download prompt is shown, this returns at once and passes itself as the
			// callback, so entering is retried once the venue is available.
			if(VenuePackageLoader.getInstance().promptToDownloadIfRequiredThenCall(view.saveGame, location, this::enterTourney))
				return;

			// keep forfeiting until starting the tournament no longer requires it
			while(ForfeitGameMessage.startingTournamentGameRequiresForfeit(view.saveGame, tournament))
				if(!ForfeitGameMessage.forfeitGame(view.saveGame, GameSeries.Category.Normal))
					return;

			// Interaction stays disabled until startTournamentAfterMenuClosed turns it back on.
			view.saveGame.gameScene.getMainMenu().setInteractionEnabled(false);
			FocusLayer layer = FocusManager.getSharedManager().getCurrentLayer();
			// Clearing the default and current focus leaves nothing highlighted while the menu
			// slides away.
			layer.setDefaultFocus(null);
			layer.setFocus((FocusableItem)null, FocusDisplayer.NavigationType.PROGRAMMATIC);

			view.saveGame.gameScene.getMainMenu().setOnScreen(false);
			// The next step runs in startTournamentAfterMenuClosed when the main menu reports it
			// has disappeared.
			NotificationCenter.getDefaultCenter().addObserver(this, "startTournamentAfterMenuClosed", "PBMainMenuViewDidDisappear", null);
			view.saveGame.gameScene.getAlley().waitAlleyLoaded();
		}
		
		/**
		 * Only invitational tournaments have a leaderboard; the tap is logged with the
		 * tournament's identifier.
		 */
		private void leaderboards() {
			if (tournament.getLeaderboardID() != null) {
				Analytics.logEvent("Button Tapped", tournament.getIdentifier(), "tournament");
				LeaderboardsManager.showLeaderboard(tournament.getLeaderboardID());
			}
		}
		
		/**
		 * The observer is removed first, so this runs once for each enter.
		 */
		private void startTournamentAfterMenuClosed(Notification notification) {
			view.saveGame.gameScene.getMainMenu().setInteractionEnabled(true);
			NotificationCenter.getDefaultCenter().removeObserver(this, "PBMainMenuViewDidDisappear", null);
			GameState currentState = view.saveGame.gameStates.getCurrentState(GameSeries.Category.Normal);
			// When this is the saved current tournament, an unfinished game is resumed; otherwise
			// the overview screen is shown.
			if (view.saveGame.gameStates.getCurrentTournament() == tournament) {
				// try to resume current game series if there's something to resume; otherwise
				// show the tournament overview - but only if we're starting the current tournament,
				// not a different one.
				if (view.saveGame.gameStates.getCurrentGame(GameSeries.Category.Normal) != null)
					tryStartingGameInProgress(currentState);
				else
					Director.getCurrentScene().addSubview(new TournamentOverviewScreen(currentState));
			} else {
				// Another tournament is already in progress, so the menu is brought back instead
				// of starting this one.
				if (currentState != null) {
					// not starting a different tournament if there's one in progress
					view.saveGame.gameScene.getMainMenu().setOnScreen(true);
				} else {
					currentState = new GameState(view.saveGame, new GameSeries.TournamentGameSeries(view.saveGame, tournament));
					// If the new state can't be made current, the menu returns and the unused
					// state is discarded.
					if (view.saveGame.gameStates.addCurrentState(currentState)) {
						Director.getCurrentScene().addSubview(new TournamentOverviewScreen(currentState));
					} else {
						view.saveGame.gameScene.getMainMenu().setOnScreen(true);
						currentState.discardWithoutUsing(view.saveGame);
					}
				}
			}
		}

		private void tryStartingGameInProgress(GameState state) {
			GameController controller = GameControllerFactory.getCurrentGameController(state);
			// With no controller for the state, the menu slides back so the player isn't left
			// without a screen.
			if (controller != null) {
				view.saveGame.gameScene.setController(controller);
				return;
			}
			view.saveGame.gameScene.getMainMenu().setOnScreen(true);
		}
		
		@Override
		protected Animation getCustomViewAnimation(AnimationView animationView, AnimatedViewInfo viewInfo, AnimationView parent, String customClassName) {
			String id = viewInfo.getIdentifier();
			if (id.startsWith(PAYOUT_VIEW_IDENTIFIER_PREFIX)){
				// "payoutAmount2" gives index 2, the cached animation filled in by
				// setupTournamentInfo.
				int index = Integer.parseInt(id.substring(PAYOUT_VIEW_IDENTIFIER_PREFIX.length()));
				return payoutAnimations[index];
			}
			return super.getCustomViewAnimation(animationView, viewInfo, parent, customClassName);
		}
	}
}
