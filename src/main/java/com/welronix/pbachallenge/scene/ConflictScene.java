/*
 * Shows a local and a remote save side by side so the user can pick which one to keep, then asks
 * SaveManager to resolve the conflict in favour of that choice. The constructor wraps each
 * MainData in a SaveGame, picks the save with more play time as the default, pushes a focus layer
 * and loads the stretched scene animation. That animation's "conflictGame" custom views are filled
 * by update(), which builds one ConflictGameAnimationDelegate per index to render that save's
 * details. chooseGame may first show a warning dialog, and chooseGameWithoutWarningUser runs the
 * resolve and reports its outcome. While the scene is visible, a pause hook and a cloud-save
 * notification both hand off to the cloud-save-not-ready scene unless a resolve is still pending.
 */
package com.welronix.pbachallenge.scene;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.Game;
import com.welronix.pbachallenge.game.GameSeries;
import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.game.Scores;
import com.welronix.pbachallenge.game.data.GameContext;
import com.welronix.pbachallenge.game.data.TournamentResult;
import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.pbachallenge.ui.PlayerImageView;
import com.welronix.pbachallenge.ui.PowerBar;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusLayer;
import com.welronix.pbachallenge.ui.focus.FocusLeaf;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.ui.focus.FocusableItem;
import com.welronix.pbachallenge.userdata.ExperienceManager;
import com.welronix.pbachallenge.userdata.GameState;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.pbachallenge.userdata.datastorage.MainData;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.pbachallenge.util.IssueManager;
import com.welronix.pbachallenge.util.StringUtils;
import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.animation.AnimationViewCommonDelegate;
import com.welronix.ui.control.DialogView;
import com.welronix.ui.view.Scene;
import com.welronix.util.Assert;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Size;

import java.text.DateFormat;
import java.util.Locale;

public class ConflictScene extends Scene implements AnimationViewCommonDelegate.CustomViewCreator, AnimationViewCommonDelegate.CustomViewUpdater
{

	/**
	 * Slot indices into mainData, saveGame and delegates; they are also appended to "KeepButton"
	 * to form the two focus ids, "KeepButton0" and "KeepButton1".
	 */
	private static final int LOCAL_INDEX = 0;
	private static final int REMOTE_INDEX = 1;
	/**
	 * Static, so it is shared by all instances and each constructor overwrites it; sceneDidAppear
	 * and every delegate's updateFocusItem read it.
	 */
	private static int defaultIndex;
	/**
	 * The dialog most recently put up by this scene, also static; it is cleared when a dialog
	 * finishes and dismissed when the scene hands off to the cloud-save wait.
	 */
	private static AnimationDialog showingDialog;

	/**
	 * True from the resolve request until its callback runs; while set, the cloud-save
	 * notification does not hide the scene.
	 */
	private boolean resolvingConflict;
	private MainData[] mainData = new MainData[2];
	private SaveGame[] saveGame = new SaveGame[2];
	private ConflictGameAnimationDelegate[] delegates = new ConflictGameAnimationDelegate[2];

	/**
	 * Registered through runBeforePause in sceneDidAppear; it reposts itself to the main thread
	 * because it dismisses dialogs and pushes a scene.
	 */
	private Runnable pauseRunnable = new Runnable() {

		@Override
		public void run()
		{
			if (!Director.isMainThread())
			{
				Director.runOnMainThread("pauseRunnable", this);
				return;
			}
			hideConflictSceneAndWaitForCloudSaveToBecomeReady();
		}

	};
	private String resolveKey;
	FocusLayer myLayer;
	private Animation conflictAnimation;
	private AnimationView rootAnimationView;
	private boolean isRecovery;

	/**
	 * The argument order matters: local goes to LOCAL_INDEX and remote to REMOTE_INDEX, and
	 * resolve later receives only a "keep remote" flag.
	 */
	public ConflictScene(MainData local, MainData remote, String resolveKey)
	{
		mainData[LOCAL_INDEX] = local;
		mainData[REMOTE_INDEX] = remote;

		for (int i = 0; i < saveGame.length; i++)
		{
			saveGame[i] = new SaveGame(mainData[i]);
		}

		this.resolveKey = resolveKey;
		// For example, local 500 and remote 400 give LOCAL_INDEX; a tie goes to REMOTE_INDEX
		// because the comparison is strict.
		defaultIndex = saveGame[LOCAL_INDEX].gameTimer.getValue() > saveGame[REMOTE_INDEX].gameTimer.getValue() ? LOCAL_INDEX : REMOTE_INDEX;

		// myLayer receives the initial focus and the default keep-button leaf.
		this.myLayer = FocusManager.getSharedManager().pushLayer();
		this.myLayer.addValidRootView(this);

		conflictAnimation = Animation.load("conflictScene.animation", true);
		
		Size sceneSize = conflictAnimation.getSequence("ConflictScene").getSize(null);
		
		// Grows the animation only by the amount the screen exceeds its design size, clamped at
		// zero; a 1280-wide screen and a 1024-wide scene add 256.
		conflictAnimation.stretchAnimation(Math.max(Director.screenSize.width - sceneSize.width, 0), Math.max(Director.screenSize.height - sceneSize.height, 0));
		
		rootAnimationView = new AnimationView();
		AnimationDelegate delegate = new AnimationDelegate ();
		// Views tagged "conflictGame" are built by create() and filled by update() on this scene.
		delegate.setCustomViewCreator("conflictGame", this);
		delegate.setCustomViewUpdater("conflictGame", this);
		rootAnimationView.setDelegate(delegate);
		rootAnimationView.setSequence(conflictAnimation.getSequence("ConflictScene"));

		// A resolveKey of "recovery" changes the title and the warning rule; the same key is
		// passed unchanged to SaveManager.resolve.
		this.isRecovery = "recovery".equals(this.resolveKey);

		if (isRecovery)
		{
			ModifyDialogForRecovery(conflictAnimation, rootAnimationView);

			IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "presented recovery conflict to user");
		}
		else
		{
			IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "presented data conflict to user");
		}

		addSubview(rootAnimationView);
	}

	/**
	 * Overwrites the frame-0 text of the conflict_title view in the Content sequence.
	 */
	private void ModifyDialogForRecovery(Animation conflictAnimation, AnimationView rootAnimationView)
	{
		AnimationSequence contentSequence = conflictAnimation.getSequence("Content");
		AnimatedViewInfo conflictTitleView = conflictAnimation.getView("conflict_title");
		contentSequence.setProperty(conflictTitleView, AnimationSequence.Property.TEXT, 0, "recover data?");
	}

	/**
	 * Reached from the pause hook and from the cloud-save notification; it dismisses any open
	 * dialog before pushing the waiting scene.
	 */
	private void hideConflictSceneAndWaitForCloudSaveToBecomeReady()
	{
		if (showingDialog != null)
		{
			showingDialog.dismiss();
		}

		MainApplication mainApplication = MainApplication.getMainApplication();
		mainApplication.pushCloudSaveNotReadyScene();
	}

	@Override
	public void sceneDidAppear(boolean scrolled)
	{
		// The focus displayer is added to the key window only when the app uses focus navigation.
		if (MainApplication.getMainApplication().hasFocusNavigation())
		{
			FocusDisplayer displayer = FocusManager.getSharedManager().getDisplayer();
			if (displayer != null)
			{
				Director.getKeyWindow().addSubview(displayer);
			}
		}
		// The selector string names the handler method below; sceneDidDisappear removes both this
		// observer and the pause hook.
		NotificationCenter.getDefaultCenter().addObserver(this, "cloudSavingMightBecomeReady", "SaveManagerCloudSaveMightBecomeReady",
				null);
		ConcreteApplication.getConcreteApplication().runBeforePause(pauseRunnable);

		// Matches an id produced by getFocusIdentifier, so the default save's keep button starts
		// focused.
		this.myLayer.setFocus("KeepButton" + defaultIndex, FocusDisplayer.NavigationType.PROGRAMMATIC);
	}

	@Override
	public void sceneDidDisappear(boolean scrolled)
	{
		ConcreteApplication.getConcreteApplication().removeRunnablePauseListener(pauseRunnable);
		NotificationCenter.getDefaultCenter().removeObserver(this);
	}

	@Override
	public View create(AnimationViewCommonDelegate delegate, String identifier, Dictionary attributes, AnimationView animationView,
			AnimatedViewInfo animatedViewInfo)
	{
		// Returns an empty view; its delegate and sequence are attached in update.
		return new AnimationView();
	}

	@Override
	public void update(AnimationViewCommonDelegate delegate, String identifier, Dictionary attributes, AnimationView animationView,
			AnimatedViewInfo animatedViewInfo, View view)
	{
		if (view instanceof AnimationView)
		{
			AnimationView gameAnimation = (AnimationView) view;

			// The animation's "index" attribute selects the save and must be 0 or 1, otherwise the
			// array store throws ArrayIndexOutOfBoundsException.
			int index = attributes.getInt("index");

			// Each update builds a fresh delegate and replaces the one stored for that index.
			delegates[index] = new ConflictGameAnimationDelegate(index);

			gameAnimation.setDelegate(delegates[index]);
			gameAnimation.setSequence(delegates[index].getMainSequence());
		}

	}

	public void chooseGame(final int index)
	{
		double localPlayTime = saveGame[LOCAL_INDEX].gameTimer.getValue();
		double remotePlayTime = saveGame[REMOTE_INDEX].gameTimer.getValue();
		// Any index other than REMOTE_INDEX counts as keeping local data.
		boolean savingLocalData = index != REMOTE_INDEX;
		boolean showWarning = false;

		if (!isRecovery)
		{
			// The 180 margin is in gameTimer units, which formatPlayTime treats as seconds, so
			// three minutes. With local 1000 and remote 700, choosing remote warns because 1000 >
			// 880, while choosing local does not.
			showWarning = (!savingLocalData && localPlayTime > remotePlayTime + 180) || (savingLocalData && remotePlayTime > localPlayTime + 180);
		}
		else
		{
			// For recoveries, warn whenever the recovery (remote) data was not chosen
			showWarning = savingLocalData;
		}

		if (showWarning)
		{
			String message;
			if (isRecovery)
			{
				message = "The data you chose is not the recovery data we sent you.";
			}
			else
			{
				message = "The game you chose has less play time than the one that will be discarded.";
			}
			// Only an OK result continues; Cancel leaves the scene open so the user can choose
			// again.
			final AnimationDialog warningDialog = AnimationDialog.createDialog(null, "Are you sure?", message, "Are you sure?", "Yes", "Cancel");
			showingDialog = warningDialog;
			warningDialog.showNonModal(new Runnable() {
				public void run()
				{
					showingDialog = null;
					if (warningDialog.getResult() == DialogView.DialogResult.OK)
					{
						chooseGameWithoutWarningUser(index);
					}
				}
			});
		}
		else
		{
			chooseGameWithoutWarningUser(index);
		}

	}

	public void chooseGameWithoutWarningUser(final int index)
	{
		// The progress dialog has no buttons, so it stays up until the resolve callback dismisses
		// it.
		final AnimationDialog resolvingConflictDialog = AnimationDialog.createDialog(null, "Resolving conflict...", "Please wait while the conflict is resolved",
				"Resolving Conflict...", null, null);
		showingDialog = resolvingConflictDialog;
		resolvingConflictDialog.showNonModal(null);
		// Set before the resolve request so a notification that arrives during the resolve cannot
		// hide the scene.
		resolvingConflict = true;

		// The first argument is true only when the remote save is kept.
		SaveManager.getInstance().resolve(index == REMOTE_INDEX, resolveKey, new SaveManager.OpenResultListener() {

			@Override
			public void run(SaveManager.OpenResult result)
			{
				// The flag and progress dialog are cleared before any follow-up dialog is stored
				// in showingDialog.
				resolvingConflict = false;
				resolvingConflictDialog.dismiss();
				showingDialog = null;
				// CONFLICT, FAILED and ERROR leave this scene in place with a message so the user
				// can choose again; every other result shows nothing here.
				switch (result)
				{
					case CONFLICT:
						showingDialog = AnimationDialog.createDialog(null, "Conflict", "Another conflict was encountered while attempting to resolve the conflict. Please choose a game to keep again.",
								"Choose Again", "OK", null);
						showingDialog.showNonModal(null);
						break;
					case FAILED:
					case ERROR:
						showingDialog = AnimationDialog.createDialog(null, "Error", "An error occurred resolving the conflict. Please be sure you are connected to the internet and try again.",
								"Try Again", "OK", null);
						showingDialog.showNonModal(null);
						break;
					default:
						break;
				}
			}
		});
	}

	private void cloudSavingMightBecomeReady(Notification notification)
	{
		// Moves the check onto the main thread, where resolvingConflict is read and scenes are
		// pushed.
		Director.runOnMainThread("cloudSavingMightBecomeReady", this::blockUserInteractionBecauseCloudSavingMightBecomeReady, false);
	}

	private void blockUserInteractionBecauseCloudSavingMightBecomeReady()
	{
		// Skipped while a resolve is pending so its progress dialog and callback are not cut off.
		if (!resolvingConflict)
		{
			hideConflictSceneAndWaitForCloudSaveToBecomeReady();
		}
	}

	@Override
	public boolean popScene()
	{
		// Always answers false to pop requests.
		return false;
	}

	/**
	 * Renders one save's card in the conflictGame animation and wires its keep button into the
	 * left and right focus navigation.
	 */
	private class ConflictGameAnimationDelegate extends AnimationDelegate
	{

		private int myGameIndex;
		private Animation animation;
		private MainData mainData;
		private SaveGame saveGame;

		public ConflictGameAnimationDelegate(int gameIndex)
		{
			myGameIndex = gameIndex;
			// Takes the entries for gameIndex from the outer arrays, so the outer arrays must
			// already be filled.
			mainData = ConflictScene.this.mainData[gameIndex];
			saveGame = ConflictScene.this.saveGame[gameIndex];
		}

		public AnimationSequence getMainSequence()
		{
			return getAnimation().getSequence("game");
		}

		@Override
		protected String getFocusIdentifier(AnimationView sequenceView, AnimatedViewInfo viewInSequence, View currentView, Dictionary attributes)
		{
			String identifier = viewInSequence.getIdentifier();
			if ("KeepButton".equals(identifier))
			{
				// Produces KeepButton0 or KeepButton1, the ids used by setFocus and setNextFocus.
				return identifier + myGameIndex;
			}
			else
			{
				return super.getFocusIdentifier(sequenceView, viewInSequence, currentView, attributes);
			}

		}

		private Animation getAnimation()
		{
			// Loaded and filled once, then cached, so the card shows the save as it was on the
			// first call.
			if (animation == null)
			{
				animation = Animation.load("conflictGame.animation", true);
				AnimationSequence gameSequence = animation.getSequence("game");

				gameSequence.setProperty(animation.getView("saving_device_name"), AnimationSequence.Property.TEXT, 0, mainData.getMetadata().savingDeviceName);
				DateFormat dateFormat;
				// The US default locale gets MEDIUM date and time; every other locale gets SHORT.
				if (Locale.US.equals(Locale.getDefault()))
				{
					dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
				}
				else
				{
					dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
				}
				gameSequence.setProperty(animation.getView("date"), AnimationSequence.Property.TEXT, 0,
						dateFormat.format(mainData.getMetadata().saveDate));
				gameSequence.setProperty(animation.getView("play_time"), AnimationSequence.Property.TEXT, 0, formatPlayTime(saveGame.gameTimer.getValue()));

				// animate the play state
				GameState currentGame = saveGame.gameStates.getCurrentState(GameSeries.Category.Any);
				String playState;

				// playState names one of four sequences: noGame with no current state,
				// betweenRounds with no game in the context, elimination with more than one
				// player, and pinfall otherwise. In the noGame case, no detail views are filled
				// in.
				if (currentGame == null)
				{
					playState = "noGame";
				}
				else
				{
					GameContext gameContext = currentGame.getCurrentGameContext();
					Game currentCompetitorGame = gameContext == null ? null : gameContext.game();
					if (currentCompetitorGame == null)
					{
						playState = "betweenRounds";
					}
					else
					{
						// a game in progress
						if (currentCompetitorGame.getPlayerCount() > 1)
						{
							playState = "elimination";
						}
						else
						{
							playState = "pinfall";
						}
					}
					AnimationSequence sequence = animation.getSequence(playState);

					if (currentGame.getTournament() != null)
					{
						TournamentResult result = currentGame.getTournamentResult();
						// For example, a placement of 3 becomes "3", then that number's ordinal
						// suffix from StringUtils, then " place".
						int placement = result.getPlaceForPlayer(result.getPlayerIndex("human"));
						String placementString = Integer.toString(placement);
						placementString += StringUtils.getOrdinalSuffix(placement);
						placementString += " place";

						AnimationUtils.setProperty(animation, sequence, "place", AnimationSequence.Property.TEXT, placementString);
					}
					else
					{
						animation.removeView(animation.getView("place"));
					}
					String locationImageName = null;
					
					if(currentGame.getSeries().getLocation() != null)
					{
						locationImageName = currentGame.getSeries().getLocation().getQuickplayImageName();
					}
					
					if(locationImageName != null)
					{
						// Swaps the placeholder quickplay image for the location's image.
						AnimationUtils.addSubstituteImage(animation, "location_quickplay_theDive.ctx", locationImageName);
					}
					else
					{
						// Asserts when the series has no location image; locationImageName is
						// still null on the next line.
						Assert.isTrue(false, "No location available for %s (%s)", currentGame.getSeries(), currentGame.getSeries().getLocation());
					}

					AnimationUtils.setProperty(animation, sequence, "location", AnimationSequence.Property.IMAGE_NAME, locationImageName);

					AnimationUtils.setProperty(animation, sequence, "tournamentName", AnimationSequence.Property.TEXT, currentGame.getSeries().getSeriesDisplayName());

					TournamentResult competitorResult = currentGame.getTournamentResult();
					if (competitorResult != null && competitorResult.getRoundsPlayed() > 0)
					{
						int humanPlayer = competitorResult.getPlayerIndex("human");
						// A cast to float avoids integer division; for example, 570 over 3 rounds
						// prints "190.0 average".
						float playerAverage = (float) competitorResult.getScoreForPlayer(humanPlayer) / competitorResult.getRoundsPlayed();
						AnimationUtils.setProperty(animation, sequence, "average", AnimationSequence.Property.TEXT, String.format("%.1f average", playerAverage));
					}
					else
					{
						animation.removeView(animation.getView("average"));
					}

					if (competitorResult != null)
					{
						String roundString;
						// With 2 of 3 rounds played this shows "Round 3"; with 3 of 3 it shows
						// "Completed".
						if (competitorResult.getRoundsPlayed() < competitorResult.getTotalRounds())
						{
							roundString = "Round " + (competitorResult.getRoundsPlayed() + 1);
						}
						else
						{
							roundString = "Completed";
						}
						AnimationUtils.setProperty(animation, sequence, "round", AnimationSequence.Property.TEXT, roundString);
					}
					else
					{
						animation.removeView(animation.getView("round"));
					}

					if (currentCompetitorGame != null)
					{
						Scores humanScores = currentCompetitorGame.getScoresForPlayer(HumanPlayer.getSharedHumanPlayer());
						// The frame count is shown one-based; the score is read through frame 9.
						AnimationUtils.setProperty(animation, sequence, "frame", AnimationSequence.Property.TEXT, "Frame " + (humanScores.getFrame() + 1));
						AnimationUtils.setProperty(animation, sequence, "score", AnimationSequence.Property.TEXT, "Score: " + humanScores.getScoreThroughFrame(9));

						Player opponent = currentCompetitorGame.getNonHumanPlayer();
						if (opponent != null)
						{
							AnimationUtils.setProperty(animation, sequence, "opponentName", AnimationSequence.Property.TEXT, opponent.getName());
							AnimationUtils.setProperty(animation, sequence, "proStatus", AnimationSequence.Property.TEXT, opponent.getSkillLevelName());
						}
					}
				}

				// Points the "playing" view at the sequence chosen above, including noGame.
				AnimationUtils.setProperty(animation, gameSequence, "playing", AnimationSequence.Property.SEQUENCE_NAME, playState);

				// animate the cash & level
				AnimationSequence cashSequence = animation.getSequence("LevelAndCash");
				// Tickets come from the basic currency balance and pins from the premium one.
				cashSequence.setProperty(animation.getView("ticketTotal"), AnimationSequence.Property.TEXT, 0, String.valueOf(saveGame.currency.basic.getBalance()));
				cashSequence.setProperty(animation.getView("pinTotal"), AnimationSequence.Property.TEXT, 0, String.valueOf(saveGame.currency.premium.getBalance()));
				AnimationSequence levelSequence =  animation.getSequence("lvlStatic");
				levelSequence.setProperty(animation.getView("levelNumber"), AnimationSequence.Property.TEXT, 0, String.valueOf(saveGame.experienceManager.getLevel()));

				// Logs the same values shown on the card as a DATA_LOSS issue, one entry per save.
				IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, " Data for one of the games: "
						+ "Device: " + mainData.getMetadata().savingDeviceName + ". "
						+ "Date: " + dateFormat.format(mainData.getMetadata().saveDate) + ". "
						+ "Play time: " + formatPlayTime(saveGame.gameTimer.getValue()) + ". "
						+ "Level: " + saveGame.experienceManager.getLevel() + ". "
						+ "Tickets: " + String.valueOf(saveGame.currency.basic.getBalance()) + ". "
						+ "Pins: " + String.valueOf(saveGame.currency.premium.getBalance()) + "."
						);
			}
			return animation;
		}

		@Override
		protected FocusableItem updateFocusItem(AnimationView sequenceView, AnimatedViewInfo viewInSequence, View currentView, Dictionary attributes,
				FocusableItem item, String identifier)
		{
			// The cast assumes the superclass returns a FocusLeaf for every item this delegate
			// handles.
			FocusLeaf leaf = (FocusLeaf) super.updateFocusItem(sequenceView, viewInSequence, currentView, attributes, item, identifier);

			if ("KeepButton".equals(viewInSequence.getIdentifier()))
			{
				// The local button moves right to the remote one, and the remote button moves left
				// to the local one.
				if (myGameIndex == LOCAL_INDEX)
				{
					leaf.setNextFocus(FocusDisplayer.NavigationType.RIGHT, "KeepButton" + REMOTE_INDEX);
				}
				else
				{
					leaf.setNextFocus(FocusDisplayer.NavigationType.LEFT, "KeepButton" + LOCAL_INDEX);
				}

				// Only the card matching defaultIndex sets the layer's default focus.
				if (myGameIndex == defaultIndex)
				{
					// the default game's button gets default focus
					myLayer.setDefaultFocus(leaf);
				}
			}

			return leaf;
		}

		private String formatPlayTime(double gameTimerValue)
		{
			// Fractions are dropped before splitting the value into days, hours, minutes and
			// seconds. For example, 90061 gives 1 day, then 3661 remains, giving 1 hour, then 61
			// gives 1 minute and 1 second, so the result is "1 days 1:01:01"; 45 gives "45 s".
			int time = (int) gameTimerValue;
			int days = time / (60 * 60 * 24);
			time -= days * 60 * 60 * 24;
			int hours = time / (60 * 60);
			time -= hours * 60 * 60;
			int minutes = time / 60;
			time -= minutes * 60;
			if (days > 0)
			{
				return String.format("%d days %d:%02d:%02d", days, hours, minutes, time);
			}
			else if (hours > 0)
			{
				return String.format("%d:%02d:%02d", hours, minutes, time);
			}
			else if (minutes > 0)
			{
				return String.format("%d:%02d", minutes, time);
			}
			else
			{
				return String.format("%d s", time);
			}
		}

		@Override
		public View willLoadView(AnimationView animationView, AnimatedViewInfo viewInfo)
		{
			if (viewInfo.getIdentifier().equals("opponentImage"))
			{
				PlayerImageView view = new PlayerImageView();

				// Assumes a current game exists whenever the animation loads an opponentImage
				// view.
				view.setPlayer(saveGame.gameStates.getCurrentGame(GameSeries.Category.Any).getNonHumanPlayer());

				return view;
			}
			return super.willLoadView(animationView, viewInfo);
		}

		@Override
		public void applyStaticConfig(AnimationView root, AnimatedViewInfo viewInfo, View view)
		{
			super.applyStaticConfig(root, viewInfo, view);
			if (viewInfo.getIdentifier().equals("expBar"))
			{
				PowerBar powerBar = (PowerBar) view;

				// Progress within the current level, from 0 to 1; for example, 1500 experience on
				// a level based at 1000 with 2000 to the next level gives 0.25.
				long exp = saveGame.experienceManager.getExperience();
				int level = ExperienceManager.getLevelForExperience(exp);
				long myExp = exp - ExperienceManager.getBaseLevelExperience(level);
				float value = (float) ((double) myExp / ExperienceManager.getExperienceToNextLevel(level));
				powerBar.setValue(value, false);
			}
		}

		private void resume()
		{
			ConflictScene.this.chooseGame(myGameIndex);
		}

	}
}
