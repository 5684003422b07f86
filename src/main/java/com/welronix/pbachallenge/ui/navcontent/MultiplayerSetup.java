/*
 * Drives the multiplayer setup slide-out. It restores and saves the multiplayer location and oil
 * choices, fills the opponent info panel from the room's remote player, and offers a bowl button.
 * setRoom subscribes to the room's opponent-changed notification, and each change goes through
 * setupMultiplayerInfo, which moves the per-player subscriptions to the new player and rewrites
 * the panel's text fields. The nested delegate supplies the profile image and bowl button views,
 * and it keeps the bowl button's enabled state even before the button exists. createDelegate must
 * run before the bowl-button accessors, because they use the cached delegate.
 */
package com.welronix.pbachallenge.ui.navcontent;

import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.game.OilPattern;
import com.welronix.pbachallenge.game.RemotePlayer;
import com.welronix.pbachallenge.gameservices.multiplayer.PBARoom;
import com.welronix.pbachallenge.sounds.SoundManager;
import com.welronix.pbachallenge.ui.PlayerImageView;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.datastorage.QuickplaySettings;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.AnimationButton;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.StringUtilities;

public class MultiplayerSetup extends QuickplaySetup {
	/**
	 * Created lazily by createDelegate and then cached, so the base class and the bowl-button
	 * accessors share one instance.
	 */
	private MultiplayerSetupAnimationDelegate delegate;

	/**
	 * Both notifications are posted with this setup as sender, and the name update is posted on
	 * every setupMultiplayerInfo call, even when the player is unchanged.
	 */
	public static final String BOWL_BUTTON_PRESSED_NOTIFICATION = "PBAMultiplayerSetupBowl";
	public static final String PLAYER_NAME_UPDATED_NOTIFICATION = "PBAMultiplayerSetupPlayerNameUpdated";

	private PBARoom room;
	/**
	 * Holds the player whose per-player notifications are currently observed; setupMultiplayerInfo
	 * compares against it by reference.
	 */
	private RemotePlayer currentPlayer;
	/**
	 * Created on the first load of the profileImage view; before that, the player image is applied
	 * when the view is created.
	 */
	private PlayerImageView playerImageView;

	@Override
	protected String getSequenceName() {
		return "slideout_multiplayer";
	}

	public MultiplayerSetup(SaveGame saveGame, Animation animation) {
		super(saveGame);
		mainAnimation = animation;
		// The opponent slot is fixed at 0; the opponent shown by name comes from getOpponentName
		// instead.
		setOpponent(0);
		// Each saved ID is applied only when present, so a missing ID leaves the current selection
		// unchanged.
		QuickplaySettings settings = saveGame.gameData.preferences.multiplayerSettings;
		if (settings.oilID != null) {
			setOil(settings.oilID);
		}
		if (settings.locationID != null) {
			setLocation(settings.locationID);
		}

	}

	@Override
	public String getAnalyticsSource() {
		return "multiplayerSetup";
	}

	public void setRoom(PBARoom room) {
		this.room = room;
		// Observes only notifications sent by this room; the handler is named by string, so
		// renaming opponentChanged silently breaks the hookup.
		NotificationCenter.getDefaultCenter().addObserver(this, "opponentChanged", "PBARoomOpponentChanged",
				this.room);
		// Fills the panel right away with whatever remote player the room already holds, which may
		// be null.
		setupMultiplayerInfo(this.room.getRemotePlayer());

	}

	@Override
	protected QuickplaySetupAnimationDelegate createDelegate() {
		if (delegate == null) {
			delegate = new MultiplayerSetupAnimationDelegate();
		}
		return delegate;
	}

	private void opponentChanged(Notification note) {
		setupMultiplayerInfo(room.getRemotePlayer());
	}

	/**
	 * Passes the same player again, so setupMultiplayerInfo skips resubscribing and only refreshes
	 * the text.
	 */
	private void playerInfoUpdated(Notification note) {
		setupMultiplayerInfo(currentPlayer);
	}

	public void setupMultiplayerInfo(RemotePlayer player) {
		if (player != currentPlayer) {
			if (currentPlayer != null) {
				// A null name removes every observation this setup holds with the old player as
				// sender, including the compatibility and info-updated ones.
				NotificationCenter.getDefaultCenter().removeObserver(this, null, currentPlayer);
			}
			currentPlayer = player;

			// With no image view yet, no player, or version info pending, the image update waits
			// for the PBAPlayerCompatibleVersion notification instead.
			if (playerImageView == null || player == null || player.shouldWaitForVersionInfo()) {
				NotificationCenter.getDefaultCenter().addObserver(this, "opponentCompatibilityConfirmed",
						"PBAPlayerCompatibleVersion", currentPlayer);
			} else {
				playerImageView.setPlayer(currentPlayer);
			}
			if (player != null) {
				NotificationCenter.getDefaultCenter().addObserver(this, "playerInfoUpdated",
						"PBAPlayerInfoUpdated", player);
			}
		}
		AnimationSequence opponentSequence = mainAnimation.getSequence("slideout_multiplayerOpponentInfo");
		NotificationCenter.getDefaultCenter().postNotification(PLAYER_NAME_UPDATED_NOTIFICATION, this);
		AnimationUtils.setProperty(mainAnimation, opponentSequence, "opponentName", AnimationSequence.Property.TEXT,
				getOpponentName());
		// A missing player, invalid stats or pending version info blanks all seven stat fields.
		if (player == null || !player.getStatsValid() || player.shouldWaitForVersionInfo()) {
			AnimationUtils.setProperty(mainAnimation, opponentSequence, "wins", AnimationSequence.Property.TEXT, "");
			AnimationUtils.setProperty(mainAnimation, opponentSequence, "ties", AnimationSequence.Property.TEXT, "");
			AnimationUtils.setProperty(mainAnimation, opponentSequence, "losses", AnimationSequence.Property.TEXT, "");
			AnimationUtils
					.setProperty(mainAnimation, opponentSequence, "forfeits", AnimationSequence.Property.TEXT, "");
			AnimationUtils.setProperty(mainAnimation, opponentSequence, "lifetimeAverage",
					AnimationSequence.Property.TEXT, "");
			AnimationUtils.setProperty(mainAnimation, opponentSequence, "gameProgressPercent",
					AnimationSequence.Property.TEXT, "");
			AnimationUtils.setProperty(mainAnimation, opponentSequence, "levelNumber", AnimationSequence.Property.TEXT,
					"");
		} else {
			AnimationUtils.setProperty(mainAnimation, opponentSequence, "wins", AnimationSequence.Property.TEXT,
					String.valueOf(player.getWins()));
			AnimationUtils.setProperty(mainAnimation, opponentSequence, "ties", AnimationSequence.Property.TEXT,
					String.valueOf(player.getTies()));
			AnimationUtils.setProperty(mainAnimation, opponentSequence, "losses", AnimationSequence.Property.TEXT,
					String.valueOf(player.getLosses()));
			// Forfeits as a rounded percentage of wins plus losses plus ties: 3 forfeits with 12
			// wins, 7 losses and 1 tie gives 300/20 = 15%.
			int forfeitPercent = Math.round(100f * player.getGamesForfeited()
					/ (float) (player.getWins() + player.getLosses() + player.getTies()));
			AnimationUtils.setProperty(mainAnimation, opponentSequence, "forfeits", AnimationSequence.Property.TEXT,
					String.valueOf(forfeitPercent) + "%");
			// The value is split as tenths, so 1875 becomes "187.5".
			int avg = player.getAverage(10);
			String avgString = (avg / 10) + "." + (avg % 10);
			AnimationUtils.setProperty(mainAnimation, opponentSequence, "lifetimeAverage",
					AnimationSequence.Property.TEXT, avgString);
			// Scales the progress fraction to tenths of a percent: 0.4567 gives 457 and "45.7%";
			// 0.05 gives 50 and "5.0%", which leftPad then receives with width 5 and '0'.
			int careerProgress = Math.round(player.getCareerProgress() * 1000f);
			String careerProgressString = StringUtilities.leftPad((careerProgress / 10) + "." + (careerProgress % 10)
					+ "%", 5, '0');
			AnimationUtils.setProperty(mainAnimation, opponentSequence, "gameProgressPercent",
					AnimationSequence.Property.TEXT, careerProgressString);
			AnimationUtils.setProperty(mainAnimation, opponentSequence, "levelNumber", AnimationSequence.Property.TEXT,
					String.valueOf(player.getLevel()));
			// Only levels above 999 are recoloured here; lower levels keep the colour the sequence
			// already has.
			if (player.getLevel() > 999) {
				AnimationUtils.setColor(mainAnimation, opponentSequence, "levelNumber", 1, 1, 0, 1);
			}
		}
	}

	/**
	 * Does nothing if the image view has not been loaded yet, because willLoadView sets
	 * currentPlayer when it creates the view.
	 */
	private void opponentCompatibilityConfirmed(Notification note) {
		if (playerImageView != null) {
			playerImageView.setPlayer(currentPlayer);
		}
	}

	/**
	 * There are three states: no player or pending version info shows a waiting text, invalid
	 * stats add a waiting suffix to the name, and otherwise the plain name is shown.
	 */
	public String getOpponentName() {
		if (currentPlayer == null || currentPlayer.shouldWaitForVersionInfo()) {
			return "Waiting For Opponent...";
		} else if (!currentPlayer.getStatsValid()) {
			return currentPlayer.getName() + " (Waiting...)";
		}
		return currentPlayer.getName();
	}

	@Override
	public String getSelectedItemName(Mode selectedMode) {
		if (selectedMode == Mode.OPPONENT) {
			return getOpponentName();
		} else {
			return super.getSelectedItemName(selectedMode);
		}
	}

	/**
	 * Clears settingsLocked around both setters and then restores the caller's lock state.
	 */
	public void updateValues(Location location, OilPattern oilPattern) {
		boolean oldValue = settingsLocked;
		settingsLocked = false;
		setLocation(location.getIdentifier());
		setOil(oilPattern.getName());
		settingsLocked = oldValue;
	}

	/**
	 * Writes the same multiplayerSettings fields the constructor reads back, storing the oil by
	 * its name.
	 */
	public void saveSelectedValues() {
		saveGame.gameData.preferences.multiplayerSettings.locationID = getLocation().getIdentifier();
		saveGame.gameData.preferences.multiplayerSettings.oilID = getOil().getName();
	}

	private class MultiplayerSetupAnimationDelegate extends QuickplaySetupAnimationDelegate {
		private AnimationButton bowlButton;
		/**
		 * Remembered so that a bowl button created after setBowlButtonEnabled starts in the right
		 * state.
		 */
		private boolean bowlEnabled;

		@Override
		public View willLoadView(AnimationView parent, AnimatedViewInfo animatedViewInfo) {
			String identifier = animatedViewInfo.getIdentifier();
			if (identifier.equals("profileImage")) {
				if (playerImageView == null) {
					playerImageView = new PlayerImageView();
					playerImageView.setPlayer(currentPlayer);
				}
				return playerImageView;
			} else {
				return super.willLoadView(parent, animatedViewInfo);
			}
		}

		@Override
		protected View createCustomView(String name, Dictionary info, AnimationView parentView,
				AnimatedViewInfo viewInfo) {
			String identifier = viewInfo.getIdentifier();
			if (identifier.equals("button_multiplayerBowl")) {
				if (bowlButton == null) {
					// Built once, with the entry fee written into every sequence of the button
					// animation at creation.
					Animation animation = Animation.load("button_multiplayerBowl.animation", true);
					AnimationUtils.setPropertyInAllSequences(animation, "energyAmount", AnimationSequence.Property.TEXT,
							String.valueOf(saveGame.multiplayer.getEntryFee()));
					bowlButton = new AnimationButton(animation);
					bowlButton.setTitle("BOWL*");
					// The target method is named by string; multiplayerBowl is the handler.
					bowlButton.setTarget(this, "multiplayerBowl");
					bowlButton.setDisabled(!bowlEnabled);
				}
				return bowlButton;
			} else {
				return super.createCustomView(name, info, parentView, viewInfo);
			}
		}

		@Override
		public void updateCustomView(String name, Dictionary info, AnimationView parentView,
				AnimatedViewInfo viewInfo, View view) {
			final String identifier = viewInfo.getIdentifier();
			// The bowl button is left out of the base update, so only this delegate changes it.
			if (!identifier.equals("button_multiplayerBowl")) {
				super.updateCustomView(name, info, parentView, viewInfo, view);
			}
		}

		private void multiplayerBowl() {
			SoundManager.playConfirm();
			// The sender is the outer setup, not the delegate.
			NotificationCenter.getDefaultCenter().postNotification(BOWL_BUTTON_PRESSED_NOTIFICATION,
					MultiplayerSetup.this);
		}

		public void setBowlButtonEnabled(boolean enabled) {
			// The flag is stored even when no button exists yet, and createCustomView applies it
			// on creation.
			if (bowlButton != null) {
				bowlButton.setDisabled(!enabled);
			}
			bowlEnabled = enabled;
		}
	}

	/**
	 * Both accessors dereference delegate, so createDelegate must already have run.
	 */
	public void setBowlButtonEnabled(boolean state) {
		delegate.setBowlButtonEnabled(state);
	}

	public boolean getBowlButtonEnabled() {
		return delegate.bowlEnabled;
	}
}
