/*
 * Drives the multiplayer info screen: entry fee, payouts, today's challenge and reward, and a
 * ten-day calendar of daily challenges. setupMultiplayerInfo fills the main sequence and then
 * reconfigures each day. The delegate builds each day's Animation and AnimationView the first time
 * the "dailyChallenge" container loads and caches them in two parallel arrays indexed by day.
 * enterMultiplayer checks network, sign-in and energy, then locks the save open and listens for
 * two player-select notifications. Whichever notification arrives unregisters both observers. A
 * selection builds a game state and pushes the multiplayer menu. skipChallenge offers a video and
 * refreshes the screen once the video completes.
 */
package com.welronix.pbachallenge.ui.navcontent;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.GameSeries;
import com.welronix.pbachallenge.gameservices.google.GoogleGameServicesInterface;
import com.welronix.pbachallenge.gameservices.google.GoogleSignInDialog;
import com.welronix.pbachallenge.gameservices.multiplayer.MultiplayerManager;
import com.welronix.pbachallenge.gameservices.multiplayer.PBARoom;
import com.welronix.pbachallenge.sounds.SoundManager;
import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.pbachallenge.ui.MenuView;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.ui.dialogs.NotEnoughEnergyDialog;
import com.welronix.pbachallenge.ui.navmenus.MultiplayerMenu;
import com.welronix.pbachallenge.userdata.GameState;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.pbachallenge.util.AdManager;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.system.Reachability;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.DialogView;
import com.welronix.util.Assert;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.util.List;

public class MultiplayerInfo {

	/**
	 * Both arrays are indexed by calendar day. A slot stays null until that day's view is first
	 * created, and their length limits which day numbers can be shown.
	 */
	private Animation[] challengeAnimations = new Animation[10];
	private AnimationView[] challengeAnimationViews = new AnimationView[10];
	
	private Animation animation;
	public final SaveGame saveGame;
	private AnimationView.Delegate delegate = new MultiplayerInfoAnimationDelegate();
	private MenuView view;

	public MultiplayerInfo(MenuView view) {
		this.view = view;
		this.saveGame = view.saveGame;
		animation = this.view.getAnimation();

		// The skip-challenge video is preloaded when the screen is built, ahead of any skip
		// request.
		AdManager.preloadAd(saveGame, AdManager.Point.SKIP_CHALLENGE_WATCH_VIDEO);
	}

	public AnimationView.Delegate getDelegate() {
		return delegate;
	}

	/**
	 * Gives the user the opportunity to skip the current challenge. Will ask for permission before
	 * doing so, and will play a video if that is accepted.
	 */
	private void skipChallenge() {
		// Does nothing once today's challenge is completed.
		if (!saveGame.multiplayer.getChallengeCompleted()) {
			DialogView.DialogResult result = AnimationDialog.showDialog(saveGame, "Multiplayer Challenge",
					"Watch a video to get a different Challenge for today.", "Skip Challenge?", "YES", "NO");
			
			if(result == DialogView.DialogResult.OK) {
				AdManager.Point placement = AdManager.Point.SKIP_CHALLENGE_WATCH_VIDEO;
				// The callback receives the save game as target. Only COMPLETED changes state; the
				// other outcomes show a dialog or do nothing.
				AdManager.watchAd(saveGame, placement, (target, completedPlacement, completion) -> {
					switch (completion) {
						case CONTENT_UNAVAILABLE:
							AnimationDialog.showDialog(target, "Sorry", "No videos are available right now.", "Try Again Later", "OK", null);
							break;
						case COMPLETED:
							//Skip the challenge and refresh the multiplayer info screen
							target.multiplayer.skipChallenge();
							// Refreshing after the skip updates the description and reward for the
							// new challenge.
							setupMultiplayerInfo();
							break;
						case LIMIT_REACHED:
							AdManager.showLimitReachedDialog(target);
							break;
						default:
							break;
					}
				});
			}
		}
	}

	public void setupMultiplayerInfo() {
		
		// The TV variant uses a sequence without the skip button.
		AnimationSequence slideout_multiplayerInfo = animation.getSequence(MainApplication.getMainApplication().isTVVariant() ? "slideout_multiplayerInfoNoSkip" : "slideout_multiplayerInfo");

		AnimationUtils.setProperty(animation, slideout_multiplayerInfo, "cost", AnimationSequence.Property.TEXT, "*" + saveGame.multiplayer.getEntryFee());
		AnimationUtils.setProperty(animation, slideout_multiplayerInfo, "winPayout", AnimationSequence.Property.TEXT, "\u00A2" + saveGame.multiplayer.getWinPayout());
		AnimationUtils.setProperty(animation, slideout_multiplayerInfo, "losePayout", AnimationSequence.Property.TEXT, "\u00A2" + saveGame.multiplayer.getLosePayout());

		// The day number is consecutive completions plus one; for example, 2 completed challenges
		// gives "CHALLENGE DAY 3:".
		AnimationUtils.setProperty(animation, slideout_multiplayerInfo, "challengeTitle", AnimationSequence.Property.TEXT, "CHALLENGE DAY " + (saveGame.multiplayer.getConsecutiveChallengesCompleted() + 1) + ":");
		AnimationUtils.setProperty(animation, slideout_multiplayerInfo, "challengeDescription", AnimationSequence.Property.TEXT, saveGame.multiplayer.getChallengeDescription());

		int currentDay = saveGame.multiplayer.getToday();

		// Reward amount and image are set on the "challengeReward" container by name, not on the
		// slideout sequence object used above.
		AnimationUtils.setProperty(animation, "challengeReward", "rewardAmt", AnimationSequence.Property.TEXT,String.valueOf(saveGame.multiplayer.getRewardAmount(currentDay)));

		String rewardImagePath;
		// Any reward type other than PINS, TICKETS and ENERGY shows the experience image.
		switch(saveGame.multiplayer.getRewardType(currentDay)) {
		default:
			rewardImagePath = "text_exp.ctx";
			break;
		case PINS:
			rewardImagePath = "currency_pin_small_rotated.ctx";
			break;
		case TICKETS:
			rewardImagePath = "currency_ticket_small.ctx";
			break;
		case ENERGY:
			rewardImagePath = "energy_bolt.ctx";
			break;
		}
		AnimationUtils.setProperty(animation, "challengeReward", "rewardType", AnimationSequence.Property.IMAGE_NAME, rewardImagePath);

		//Show the reward and the skip button if not complete
		//Show the completed text if completed
		boolean challengeComplete = saveGame.multiplayer.getChallengeCompleted();
		// Alpha works as a show/hide switch. When completed, the reward and skip button go to 0
		// and the completed text to 1; otherwise the reverse.
		AnimationUtils.setProperty(animation, slideout_multiplayerInfo, "challengeReward", AnimationSequence.Property.COLOR_ALPHA, challengeComplete ? 0.0f : 1.0f);
		AnimationUtils.setProperty(animation, slideout_multiplayerInfo, "completeText", AnimationSequence.Property.COLOR_ALPHA, challengeComplete ? 1.0f : 0.0f);
		AnimationUtils.setProperty(animation, slideout_multiplayerInfo, "skipButton", AnimationSequence.Property.COLOR_ALPHA, !challengeComplete ? 1.0f : 0.0f);

		// Days whose views have not been created yet return early inside configureDailyChallenge.
		for(int i = 0; i < challengeAnimations.length; i++) {
			configureDailyChallenge(i);
		}
	}

	/**
	 * Configures a day of the daily challenge calendar
	 * @param day
	 *        The day index to configure
	 */
	public void configureDailyChallenge(int day) {

		Animation challengeAnimation = challengeAnimations[day];
		// createCustomView calls this again once the day's view exists, so the day is configured
		// at that point.
		if(challengeAnimation == null) {
			return;
		}

		String sequenceName;
		boolean isComplete = saveGame.multiplayer.getChallengeCompleted(day);
		boolean isCurrent = saveGame.multiplayer.getToday() == day;

		// The reward and day texts are written into the "incomplete" sequence before the displayed
		// sequence is chosen below.
		sequenceName = "incomplete";
		AnimationSequence slideout_dailyChallenge = challengeAnimation.getSequence(sequenceName);

		slideout_dailyChallenge.setProperty(challengeAnimation.getView("rewardAmt"), AnimationSequence.Property.TEXT, 0f, String.valueOf(saveGame.multiplayer.getRewardAmount(day)));

		String rewardSpriteName = "exp";
		// Types other than PINS and TICKETS keep the "exp" sprite sequence.
		switch(saveGame.multiplayer.getRewardType(day)) {
		default:
			break;
		case PINS:
			rewardSpriteName = "pins";
			break;
		case TICKETS:
			rewardSpriteName = "tickets";
			break;
		}
		slideout_dailyChallenge.setProperty(challengeAnimation.getView("rewardType"), AnimationSequence.Property.SEQUENCE_NAME, 0f, rewardSpriteName);

		slideout_dailyChallenge.setProperty(challengeAnimation.getView("day"), AnimationSequence.Property.TEXT, 0f, String.valueOf(saveGame.multiplayer.getChallengeTier(day)));

		// There are four display states. For example, a completed challenge on today's day shows
		// "currentComplete", and an unfinished other day shows "incomplete".
		if(isComplete) {
			sequenceName = isCurrent ? "currentComplete" : "complete";
		} else {
			sequenceName = isCurrent ? "current" : "incomplete";
		}
		// The view is not null here because createCustomView fills both arrays for a day together.
		challengeAnimationViews[day].setSequence(challengeAnimation.getSequence(sequenceName));
	}

	private class MultiplayerInfoAnimationDelegate extends AnimationDelegate {

		private void skipChallenge() {
			MultiplayerInfo.this.skipChallenge();
		}

		private void enterMultiplayer() {
			// Without a network, a modal dialog explains why and nothing else happens.
			if (!Reachability.isNetworkReachable()) {
				AnimationDialog.createDialog(saveGame, "No Internet Connection", "You must be connected to the internet to play multiplayer games.", "", "OK", null).showModal();
				return;
			}

			//If the player is not authenticated, sign them in.
			if (!MultiplayerManager.getMultiplayerManager().isAuthenticated()) {
				// A player signed in to Google but not authenticated with the multiplayer manager
				// is signed out first, so the sign-in dialog is shown. The player then has to tap
				// again.
				if (GoogleGameServicesInterface.getInstance().getSignedIn()) {
					//We want to sign out so we can give them the dialog.
					GoogleGameServicesInterface.getInstance().signOut();
				}
				new GoogleSignInDialog().display(null);
				return;
			}

			//Stop showing special deactivation
			saveGame.multiplayer.notifyOfSpecialDeactivation();

			SoundManager.playConfirm();

			final int entryFee = saveGame.multiplayer.getEntryFee();
			if (view.saveGame.energy.getEnergy() < entryFee) {
				// Passing this method as the callback lets the dialog retry entry once energy is
				// available.
				NotEnoughEnergyDialog.displayNotEnoughEnergyDialog(view.saveGame, entryFee, this::enterMultiplayer);
				return;
			}
			
			//Keep the save locked open while matchmaking
			SaveManager.getInstance().setLockedOpenForMultiplayer(true);

			// Observers are registered before the matchmaking UI opens, so the finish or cancel
			// notification is not missed.
			NotificationCenter.getDefaultCenter().addObserver(this, "playersSelected", "PBAMultiplayerPlayerSelectFinished", null);
			NotificationCenter.getDefaultCenter().addObserver(this, "playerSelectCanceled", "PBAMultiplayerPlayerSelectCanceled", null);

			MultiplayerManager.getMultiplayerManager().showMatchmakingUI();
		}

		private void playersSelected(Notification n) {
			// Both observers are removed first, so a later cancel notification does not also run.
			unregisterObservers();
			PBARoom room = (PBARoom) n.getUserInfo().get("room");

			List<String> invitedPlayers = room.getRoom().getInvitedPlayers();
			// A non-empty invite list means invited friends, and those players are recorded. A
			// null or empty list marks the match as automatch below.
			if (invitedPlayers != null && !invitedPlayers.isEmpty()) {
				saveGame.multiplayer.addInvitedPlayers(invitedPlayers);
			}
			
			GameSeries.MultiplayerGameSeries gameSeries = new GameSeries.MultiplayerGameSeries(room);
			GameState gameState = new GameState(view.saveGame, gameSeries);
			
			// If the game state cannot be added, the menu is not pushed and an error dialog is
			// shown instead.
			if (view.saveGame.gameStates.addCurrentState(gameState)) {
				MultiplayerMenu m = new MultiplayerMenu(view, gameState);
				view.pushMenu(m, true);

				if (invitedPlayers == null || invitedPlayers.size() == 0) {
					m.setIsAutomatch(true);
				}
			} else {
				Assert.fail("view.saveGame.gameStates.addCurrentState(state) returned false for %s", this);
				AnimationDialog.showDialog(null, "Error Starting Game",
						"The game could not be started. Please restart the application and try again", "", "OK", null);
			}
		}

		private void playerSelectCanceled(Notification n) {
			//Release the multiplayer lock on the save
			SaveManager.getInstance().setLockedOpenForMultiplayer(false);
			unregisterObservers();
		}
		
		private void unregisterObservers() {
			NotificationCenter.getDefaultCenter().removeObserver(this);
		}

		@Override
		protected View createCustomView(String containerName, Dictionary userInfo, AnimationView container, AnimatedViewInfo viewInfo) {
			if(containerName.equals("dailyChallenge")) {
				String name = viewInfo.getIdentifier();
				// The view identifier is "dailyChallenge" followed by the day; for example,
				// "dailyChallenge3" gives tier 3. The suffix must parse as an integer below the
				// array length.
				int containerPrefixLength = "dailyChallenge".length();
				String containerNumber = name.substring(containerPrefixLength);
				int tier = Integer.parseInt(containerNumber);
				if(challengeAnimationViews[tier] == null) {
					challengeAnimationViews[tier] = new AnimationView();
					challengeAnimations[tier] = Animation.load("dailyChallenge.animation");
					configureDailyChallenge(tier);
				}
				return challengeAnimationViews[tier];
			}
			return super.createCustomView(containerName, userInfo, container, viewInfo);
		}

		@Override
		public void updateCustomView(String containerName, Dictionary userInfo, AnimationView container, AnimatedViewInfo viewInfo,
				View customView) {

			// Calendar views are returned early, so the base update does not touch them;
			// configureDailyChallenge refreshes them instead.
			if(containerName.equals("dailyChallenge")) {
				return;
			}
			super.updateCustomView(containerName, userInfo, container, viewInfo, customView);
		}


	}
}
