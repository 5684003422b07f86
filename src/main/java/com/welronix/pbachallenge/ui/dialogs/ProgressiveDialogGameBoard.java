/*
 * Shows a progressive tournament's dialog, which has an intro panel, a board of step spots joined
 * by dots, a help panel and a victory panel. The DisplayState field picks the panel, and animation
 * sequences are renamed to "dialog open" and "dialog close" to match it. The inner delegate picks
 * a sequence for each board spot, each between-game dot and each ball button from the series'
 * current step, the saved best step and the Source the dialog was opened from. The play button
 * leads to next(), which checks in turn the tournament timing, owned balls, forfeits of other
 * games and the entry fee. next() then either claims a reward in place or sets startGame and
 * dismisses, so didMoveFromWindow starts the game once the dialog has left its window.
 * java.util.Timer instances keep the countdown and the auto-dismiss running, and both exit paths
 * cancel them.
 */
package com.welronix.pbachallenge.ui.dialogs;

import android.text.SpannableString;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.GameControllerFactory;
import com.welronix.pbachallenge.game.GameSeries;
import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.game.ProgressiveTournament;
import com.welronix.pbachallenge.game.stores.CurrencyType;
import com.welronix.pbachallenge.game.stores.PurchasableItem;
import com.welronix.pbachallenge.gamedata.VenuePackageLoader;
import com.welronix.pbachallenge.sounds.SoundManager;
import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.pbachallenge.ui.ForfeitGameMessage;
import com.welronix.pbachallenge.ui.GameBoard;
import com.welronix.pbachallenge.ui.navmenus.ProgressiveTournamentsMenu;
import com.welronix.pbachallenge.ui.proshop.screens.ballscreen.BallButton;
import com.welronix.pbachallenge.userdata.Currency;
import com.welronix.pbachallenge.userdata.GameState;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.pbachallenge.userdata.datastorage.ProgressiveTournamentData;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.pbachallenge.util.TimeUtils;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.sound.SoundEffect;
import com.welronix.system.sound.SoundEffectInstance;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.Window;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.animation.AnimationViewCommonDelegate;
import com.welronix.ui.control.AnimationButton;
import com.welronix.util.Assert;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.RGBAColor;
import com.welronix.util.StringUtilities;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Built either fresh from a tournament, reading saved progress, or from an existing GameState
 * whose series already holds the progress.
 */
public class ProgressiveDialogGameBoard extends Dialog {
	/**
	 * GameWin makes the dots after the finished game turn on one by one. GameLoss animates the
	 * newest strike. SeriesLoss plays the failure sound and keeps displayImmediate from jumping
	 * past the intro.
	 */
	public enum Source {
		MainMenu,
		GameWin,
		GameLoss,
		SeriesLoss,
	}
	
	/**
	 * Null until a GameState supplies it or next() creates it; currentStep(),
	 * getNumberOfStrikes(), isCompleted() and getLocation() each have a fallback for null.
	 */
	private ProgressiveTournament tournament;
	private GameSeries.ProgressiveTournamentGameSeries series;
	
	/**
	 * Any nonzero count makes getEntryFee charge the replay fee instead of the entry fee.
	 */
	private int failures;
	/**
	 * Index i here matches the layout views "ball"+i and "bonus"+i.
	 */
	private List<BowlingBall> validBalls;
	/**
	 * Holds every countdown, including the main countdownTimer, so cancelTimers can stop them all
	 * in one pass.
	 */
	private List<TimeUtils.AnimationCountdownTimer> ballListTimers;
	private TimeUtils.AnimationCountdownTimer countdownTimer;
	/**
	 * Re-armed by scheduleDismiss each time it fires, until the tournament end time is reached.
	 */
	private Timer closeLaterTimer;
	/**
	 * Set only for a tournament that has not started yet; it fires at the next start time to
	 * rebuild the countdown.
	 */
	private Timer resetForActiveTimer;
	/**
	 * Once set, reward spots the player has already passed show "rewardClaim" instead of
	 * "rewardOn".
	 */
	private boolean claimingReward;
	
	/**
	 * The first press with no owned ball plays "intro to balls"; the next press shows the error
	 * and clears this flag.
	 */
	private boolean ballsJiggled;
	
	// the maximum step the user has achieved
	private int maxStepAchieved;
	
	private GameState gameState;
	
	private static final String BALL_BONUS_PREFIX = "bonus";
	private static final String REQUIRED_BALL_PREFIX = "ball";
	
	private enum DisplayState {
		Intro,
		Board,
		IntroHelp,
		BoardHelp,
		Victory,
		VictoryDismissing,
	}
	
	/**
	 * Drives which panel transitions help(), unhelp() and next() may run.
	 */
	private DisplayState state = DisplayState.Intro;
	/**
	 * Kept so a plain close can stop the cheer.
	 */
	private SoundEffectInstance crowdYay;
	
	private Source source = Source.MainMenu;
	
	/**
	 * The layout offers views strikeSlot1..3 and strikeFill1..3; tournaments with more strikes
	 * still show only three.
	 */
	private static final int STRIKE_SLOTS = 3;
	/**
	 * Set by dialogWillDisappear, and read in didMoveFromWindow to tell a close from a game start.
	 */
	private boolean dismissing;
	/**
	 * Set by next() just before dismiss(), so the game starts only after the dialog has left its
	 * window.
	 */
	private boolean startGame;

	/**
	 * Saved progress is used only when its instanceID equals the current timing key, so progress
	 * from another run of the tournament leaves maxStepAchieved and failures at 0.
	 */
	public ProgressiveDialogGameBoard(SaveGame saveGame, ProgressiveTournament tournament) {
		super(saveGame);
		commonInit(tournament);
		// series is still null here, so the location comes from the tournament's first step.
		saveGame.gameScene.setLocation(getLocation());
		
		ProgressiveTournamentData.Entry data = saveGame.gameData.progressiveTournaments.getData(tournament);
		if (data.instanceID == tournament.getTiming().getKey()) {
			maxStepAchieved = data.maxStep;
			failures = data.failures;
		}
	}
	
	/**
	 * All progress is read from the series, and the saved tournament data is not consulted.
	 */
	public ProgressiveDialogGameBoard(SaveGame saveGame, GameState gameState) {
		super(saveGame);
		Assert.instanceOf(gameState.getSeries(), GameSeries.ProgressiveTournamentGameSeries.class);
		ProgressiveTournament tournament = gameState.getSeries().getProgressiveTournament();
		commonInit(tournament);
		this.gameState = gameState;
		series = (GameSeries.ProgressiveTournamentGameSeries) gameState.getSeries();
		maxStepAchieved = series.getMaxStepAchieved();
		failures = series.getFailures();
		saveGame.gameScene.setLocation(getLocation());
	}
	
	/**
	 * The pro shop observers let the dialog step aside while the shop is open and refresh ball
	 * ownership when it closes.
	 */
	private void commonInit(ProgressiveTournament tournament) {
		ballListTimers = new ArrayList<TimeUtils.AnimationCountdownTimer>();
		
		this.tournament = tournament;
		validBalls = tournament.getValidBalls();
		
		NotificationCenter.getDefaultCenter().addObserver(this, "proShopDisplayed", "PBAProShopWillAppear", null);
		NotificationCenter.getDefaultCenter().addObserver(this, "proShopHidden", "PBAProShopDidDisappear", null);
	}
	
	public void setSource(Source source) {
		this.source = source;
	}
	private class ProgressiveDialogGameBoardDelegate extends Dialog.DialogDelegate {
		@Override
		protected void configureAnimationButton(AnimationView animationView, AnimatedViewInfo info, AnimationButton button, Dictionary staticConfig, String name) {
			super.configureAnimationButton(animationView, info, button, staticConfig, name);
			String identifier = info.getIdentifier();
			if (identifier.startsWith(REQUIRED_BALL_PREFIX)) {
				String buttonNumberString = identifier.substring(REQUIRED_BALL_PREFIX.length());
				// Everything after the prefix must be digits, for example "ball3" gives 3; any
				// other suffix makes parseInt throw.
				int buttonNumber = Integer.parseInt(buttonNumberString);
				BowlingBall ball = getValidBowlingBall(buttonNumber);
				// A one-element array serves as an out-parameter for any countdown the ball button
				// needs.
				TimeUtils.AnimationCountdownTimer timer[] = {null};
				Animation anim = BallButton.createButtonAnimationForBall(saveGame, ball, false, 0, timer);
				if (timer[0] != null) {
					// Registered so cancelTimers stops this button's countdown along with the
					// others.
					addTimer(timer[0]);
				}
				button.setAnimation(anim);
				return;
			}
			super.configureAnimationButton(ProgressiveDialogGameBoard.this.getAnimationView(), info, button, staticConfig, name);
			if (identifier.equals("button_blue_R")) {
				int amount = getEntryFee();
				// The title comes from setPlayButtonTitle, so "PLAY" with or without the currency
				// suffix passes this check, while "START", "CLAIM", "RESUME" and "COMPLETE" do
				// not.
				if (!staticConfig.getString("title").startsWith("PLAY")) {
					amount = 0;
				}
				if (amount > 0) {
					AnimationUtils.setPropertyInAllSequences(button.getAnimation(), "energyAmount", AnimationSequence.Property.COLOR_ALPHA, 1);
					AnimationUtils.setPropertyInAllSequences(button.getAnimation(), "energyAmount", AnimationSequence.Property.TEXT, String.valueOf(amount));
				} else {
					AnimationUtils.setPropertyInAllSequences(button.getAnimation(), "energyAmount", AnimationSequence.Property.COLOR_ALPHA, 0);
				}
			}
		}
		
		@Override
		protected AnimationSequence getCustomViewSequence(AnimationView animationView, AnimatedViewInfo info, AnimationView viewThatChanged, Animation myAnim) {
			String identifier = info.getIdentifier();
			if (identifier.startsWith("gameBoardSpot")) {
				int gameNumber = Integer.parseInt(identifier.substring("gameBoardSpot".length()));
				ProgressiveTournament.Step step = stepAtIndex(gameNumber);
				
				String sequenceName;
				boolean reward = step.isRewardStep();
				// Reward spots below maxStepAchieved count as earned. For example, with
				// currentStep 3 and maxStepAchieved 3, reward spot 1 shows "rewardOn", normal spot
				// 2 shows "normalOn", spot 3 shows "normalCurrent" and spot 4 shows "normal".
				if (reward && gameNumber < maxStepAchieved) {
					if (claimingReward) {
						sequenceName = "rewardClaim";
					} else {
						sequenceName = "rewardOn";
					}
				} else if (gameNumber >= currentStep() && !isCompleted()) {
					// After a win the current spot stays plain until the last new dot finishes,
					// which is when didFinishSequence sets doneAnimatingDots and refreshes it. It
					// is also marked current at once when the board has no dot after this spot.
					// The cast assumes the spots live in the GameBoard.
					if (gameNumber == currentStep() && (
							(source != Source.GameWin) || doneAnimatingDots	|| ((GameBoard)animationView).getDotAfterGame(gameNumber, 0) == null
							)) {
						sequenceName = reward ? "rewardCurrent" : "normalCurrent";
					} else {
						sequenceName = reward ? "reward" : "normal";
					}
				} else {
					if (reward) {
						if (!claimingReward) {
							sequenceName = "rewardOn";
						} else {
							sequenceName = "rewardClaim";
						}
					} else {
						sequenceName = "normalOn";
					}
				}
				// Step-specific overrides are applied before the sequence is looked up. The reward
				// amount and icon are written into every sequence, so later state changes keep
				// them.
				AnimationDelegate.configureAnimation(myAnim, step.getAnimationConfiguration());
				AnimationSequence ret = myAnim.getSequence(sequenceName);
				if (reward) {
					ProgressiveTournament.RewardStep rewardStep = (ProgressiveTournament.RewardStep)step;
					AnimationUtils.setPropertyInAllSequences(myAnim, "amount", AnimationSequence.Property.TEXT, rewardStep.getDisplayAmount(saveGame));
					String rewardIcon = null;
					// Reward types other than these four leave rewardIcon null.
					switch (rewardStep.getType()) {
					case PINS:
						rewardIcon = "pins";
						break;
					case TICKETS:
						rewardIcon = "tickets";
						break;
					case ENERGY:
						rewardIcon = "energy";
						break;
					case EXP:
						rewardIcon = "xp";
						break;
					}
					AnimationUtils.setPropertyInAllSequences(myAnim, "rewardIcon", AnimationSequence.Property.SEQUENCE_NAME, rewardIcon);
				}
				return ret;
			} else if (identifier.startsWith("betweenGames")) {
				String gameAndDot = identifier.substring("betweenGames".length());
				// For example, "betweenGames2-1" gives game 2 and dot 1.
				String[] split = gameAndDot.split("-");
				int gameNum = Integer.parseInt(split[0]);
				int dotNum = Integer.parseInt(split[1]);
				
				if (gameNum < currentStep()) {
					// Only the dots after the game just won (currentStep - 1) animate. For
					// example, with currentStep 3 after a win, the dots after games 0 and 1 show
					// "on", the dots after game 2 play "turn on" with dot 2 delayed 0.2s, and the
					// dots after game 3 and beyond show "off".
					if ((source != Source.GameWin) || (gameNum != currentStep() - 1) || isCompleted()) {
						return myAnim.getSequence("on");
					}
					// The highest-numbered dot is remembered so didFinishSequence knows when the
					// whole chain has finished; the >= also records dot 0, because lastDotIndex
					// starts at 0.
					if (dotNum >= lastDotIndex) {
						lastDot = viewThatChanged;
						lastDotIndex = dotNum;
					}
					AnimationSequence ret = myAnim.getSequence("turn on");
					ret.delayStart(.1f * dotNum);
					return ret;
				} else {
					return myAnim.getSequence("off");
				}
			} else {
				return super.getCustomViewSequence(animationView, info, viewThatChanged, myAnim);
			}
		}
		
		@Override
		protected View createCustomView(String type, Dictionary staticConfig, AnimationView animationView, AnimatedViewInfo info) {
			if (type.equals("gameBoard")) {
				// The board gets this delegate, so each spot's and each dot's sequence comes from
				// getCustomViewSequence above.
				GameBoard gameBoard = new GameBoard(tournament.getBoard(), tournament.getStepCount(), tournament.getReorderViews());
				gameBoard.setDelegate(this);
				for (int i = 0; i < tournament.getStepCount(); i++) {
					String dotStyle = tournament.getStep(i).getAnimationStyleOverride();
					if (dotStyle != null) {
						gameBoard.overrideGameDotStyle(dotStyle, i);
					}
				}
				gameBoard.applyAnimationOverrides(tournament.getAnimationConfiguration());
				gameBoard.displayBoard();
				return gameBoard;
			}
			return super.createCustomView(type, staticConfig, animationView, info);
		}
		
		/**
		 * These three fields track the after-win dot chain and are reset in next().
		 */
		private int lastDotIndex;
		private AnimationView lastDot;
		private boolean doneAnimatingDots;
		@Override
		public void didFinishSequence(AnimationView animationView, AnimationSequence sequence) {
			if (animationView == lastDot) {
				doneAnimatingDots = true;
				updateStepDisplay(currentStep());
			}
			super.didFinishSequence(animationView, sequence);
		}
		
		/**
		 * Ignored while help is shown over the intro. button.tag indexes validBalls, and the
		 * tickets version of the item is chosen when the ball can be bought with tickets.
		 */
		private void buyBall(AnimationButton button) {
			if (state == DisplayState.IntroHelp) { 
				return;
			}
			BowlingBall ball = getValidBowlingBall(button.tag);
			boolean withTickets = ball.purchasableWithTickets(saveGame);
			PurchasableItem item = ball.getPurchasableItem(saveGame, withTickets);
			
			Analytics.logEvent("Event Ball Clicked", tournament.getIdentifier(), "TournamentID", ball.getIdentifier(), "Ball", String.valueOf(tournament.getTiming().getKey()), "InstanceID");
			
			saveGame.getProShop().openToViewItem(item, "progressive tournament");
		}
		
		/**
		 * Ignored during both help panels. The dot tracking is cleared so a later win animation
		 * starts from scratch.
		 */
		private void next() {
			if (state == DisplayState.IntroHelp || state == DisplayState.BoardHelp) {
				return;
			}
			doneAnimatingDots = false;
			lastDot = null;
			lastDotIndex = 0;
			ProgressiveDialogGameBoard.this.next();
		}
		
		/**
		 * Only the intro and board panels have a help transition, so in other states this does
		 * nothing.
		 */
		private void help() {
			if (state == DisplayState.Intro) {
				getAnimationView().setSequence(getAnimation().getSequence("intro to help"));
				state = DisplayState.IntroHelp;
			} else if (state == DisplayState.Board) {
				getAnimationView().setSequence(getAnimation().getSequence("board to help"));
				state = DisplayState.BoardHelp;
			}
		}
		
		@Override
		public void dismiss() {
			if (state != DisplayState.Victory) {
				super.dismiss();
			}
		}
		
		/**
		 * Returns to whichever panel help() came from.
		 */
		private void unhelp() {
			if (state == DisplayState.IntroHelp) {
				getAnimationView().setSequence(getAnimation().getSequence("help to intro"));
				state = DisplayState.Intro;
			} else if (state == DisplayState.BoardHelp) {
				getAnimationView().setSequence(getAnimation().getSequence("help to board"));
				state = DisplayState.Board;
			}
		}
	}

	/**
	 * Neither startGame nor dismissing is set here, so didMoveFromWindow keeps the observers and
	 * timers and the dialog can be re-added when the shop closes.
	 */
	void proShopDisplayed(Notification note) {
		removeFromParent();
	}
	
	/**
	 * Ball ownership may have changed in the shop, so every shown ball button and every step spot
	 * is rebuilt before the dialog is put back on screen.
	 */
	void proShopHidden(Notification note) {
		for (int i = 0; i < validBalls.size(); i++) {
			String name = ballName(i);
			AnimationSequence sequence = getAnimation().getSequence("Balls");
			AnimatedViewInfo buttonView = sequence.getView(name);
			Dictionary staticConfig = sequence.getStaticConfig(buttonView);
			AnimationViewCommonDelegate.getCustomViewUpdater("button").update((ProgressiveDialogGameBoardDelegate)delegate, "button", staticConfig,
					getAnimationView(), buttonView, getAnimationView().getViewWithID(name));
		}
		int count = tournament.getStepCount();
		for (int i = 0; i < count; i++) {
			updateStepDisplay(i);
		}
		Director.addOverlayView(this);
	}
	
	@Override
	protected DialogDelegateInterface createDelegate() {
		return new ProgressiveDialogGameBoardDelegate();
	}

	@Override
	protected String getAnimationFileName() {
		return tournament.getUI() + ".animation";
	}

	/**
	 * For example, ballName(2) is "ball2", the form configureAnimationButton parses.
	 */
	String ballName(int ball) {
		return REQUIRED_BALL_PREFIX + ball;
	}
	
	String bonusName(int ball) {
		return BALL_BONUS_PREFIX + ball;
	}
	
	/**
	 * 
	 * @param value amount won
	 * @param viewPrefix name of the sequence that should be displayed if value > 0
	 * @param text name of the view in that sequence that shows the value
	 * @param index payout index to use for this payout if it is displayed
	 * @return the new payout index to use for the next animation
	 */
	private int setupVictoryPayout(int value, String viewPrefix, String text, int index) {
		// For example, value 500 with index 1 writes "500" into the view and points "payout1" at
		// viewPrefix, and 2 is returned. A value of 0 leaves index unchanged, so shown payouts
		// stay numbered without gaps.
		if (value > 0) {
			AnimationUtils.setProperty(getAnimation(), viewPrefix, text, AnimationSequence.Property.TEXT, String.valueOf(value));
			AnimationUtils.setPropertyInAllSequences(getAnimation(), "payout" + index, AnimationSequence.Property.SEQUENCE_NAME, viewPrefix);
			++index;
		}
		return index;
	}
	
	@Override
	protected void animationCreated() {
		AnimationUtils.setPropertyInAllSequences(getAnimation(), "tourneyName", AnimationSequence.Property.TEXT, tournament.getName());
		
		// A completed tournament opens straight onto the victory panel, and no countdown or
		// dismiss timer is needed.
		if (isCompleted()) {
			cancelTimers();
			state = DisplayState.Victory;
		}
		
		if (state == DisplayState.Victory) {
			setupVictoryPayouts();
			getAnimation().getSequence("victory dialog open").setName("dialog open");
			getAnimation().getSequence("victory dialog close").setName("dialog close");
		} else if ((gameState != null && !series.atBeginning()) || (state != DisplayState.Intro)) {
			getAnimation().getSequence("board dialog open").setName("dialog open");
			getAnimation().getSequence("board dialog close").setName("dialog close");
			state = DisplayState.Board;
			scheduleDismiss();
		} else {
			getAnimation().getSequence("intro dialog open").setName("dialog open");
			getAnimation().getSequence("intro dialog close").setName("dialog close");
			// Only an active tournament gets the auto-dismiss; a future one keeps its intro open
			// with a "Starts in" countdown.
			if (tournament.getTiming().isActive()) {
				Analytics.logEvent("Active Event Dialog", tournament.getIdentifier(), "TournamentID", String.valueOf(tournament.getTiming().getKey()), "InstanceID");
				scheduleDismiss();
			} else {
				Analytics.logEvent("Future Event Dialog", tournament.getIdentifier(), "TournamentID", String.valueOf(tournament.getTiming().getKey()), "InstanceID");
			}
		}
		
		// Balls
		int ballCount = validBalls.size();
		if (ballCount > 0) {
			// For example, ball0 at x 100 and ball1 at x 160 give a spacing of 60. Three balls
			// span 120, so a sequence 400 wide starts them at 140, putting them at 140, 200 and
			// 260. Each bonus label keeps its design offset from its ball.
			int viewsUsed = Math.min(ballCount, 5);
			
			String ball0 = ballName(0);
			String ball1 = ballName(1);
			float designBallStartX = AnimationUtils.getFloatProperty(getAnimation(), "Balls", ball0, AnimationSequence.Property.POSITION_X);
			float designBallSpacing = AnimationUtils.getFloatProperty(getAnimation(), "Balls", ball1, AnimationSequence.Property.POSITION_X) - designBallStartX;

			AnimationSequence ballSequence = getAnimation().getSequence("Balls");
			float totalWidth = designBallSpacing * (viewsUsed - 1);
			float actualStartX = (ballSequence.getWidth() - totalWidth) / 2;
			for (int i = 0; i < viewsUsed; i++) {
				float newX = actualStartX + i * designBallSpacing;
				String name = ballName(i);
				float designX = AnimationUtils.getFloatProperty(getAnimation(), ballSequence.getName(), name, AnimationSequence.Property.POSITION_X);
				AnimationUtils.setProperty(getAnimation(), ballSequence, name, AnimationSequence.Property.POSITION_X, newX);

				name = bonusName(i);
				float designBonusX = AnimationUtils.getFloatProperty(getAnimation(), ballSequence.getName(), name, AnimationSequence.Property.POSITION_X);
				AnimationUtils.setProperty(getAnimation(), ballSequence, name, AnimationSequence.Property.POSITION_X, newX + designBonusX - designX);
				AnimationUtils.setPropertyInAllSequences(getAnimation(), name, AnimationSequence.Property.TEXT, tournament.getBonusDisplayForBall(i));
			}
			// Layout slots beyond the balls in use, up to five, are removed with their bonus
			// labels.
			for (int i = viewsUsed; i < 5; i++) {
				String name = ballName(i);
				AnimationUtils.removeView(getAnimation(), name);
				name = bonusName(i);
				AnimationUtils.removeView(getAnimation(), name);
			}
		} else {
			AnimationUtils.removeView(getAnimation(), "Balls");
		}
		
		int numberOfStrikes = tournament.getMaxStrikes();
		// A maximum of one strike or fewer removes the strike display entirely.
		if (numberOfStrikes > 1) {
			int skullViews = Math.min(numberOfStrikes, STRIKE_SLOTS);
			
			// For example, a maximum of 2 removes strikeSlot3, and a maximum of 5 keeps all three
			// slots.
			for (int slot = STRIKE_SLOTS; slot > skullViews; slot--) {
				AnimationUtils.removeView(getAnimation(), "strikeSlot" + slot);
			}
			// Fills above the current strike count are removed. With 2 strikes, strikeFill3 goes,
			// strikeFill1 is set to "strike", and strikeFill2 keeps its default sequence unless
			// the dialog follows a loss.
			for (int str = STRIKE_SLOTS; str > getNumberOfStrikes(); str--) {
				AnimationUtils.removeView(getAnimation(), "strikeFill" + str);
			}

			for (int i = 1; i < getNumberOfStrikes(); i++) {
				AnimationUtils.setProperty(getAnimation(), "Strikes", "strikeFill" + i, AnimationSequence.Property.SEQUENCE_NAME, "strike");
			}
			if (getNumberOfStrikes() > 0) {
				// After a loss, the newest strike plays the "strikeFill" sequence, delayed by 1s,
				// with a sound at 0.25s into it.
				if (source == Source.GameLoss) {
					AnimatedViewInfo viewInfo = getAnimation().getView("strikeFill");
					AnimationSequence strikeSequence = getAnimation().getSequence("strikeFill");
					strikeSequence.addKeyFrame(viewInfo, AnimationSequence.Property.ACTIONS, .25f, (animationSequence, animatedViewInfo, animationView) -> {
						SoundManager.playSoundEffect("gutterball_start.ogg");
					});
					strikeSequence.delayStart(1);
					AnimationUtils.setProperty(getAnimation(), "Strikes", "strikeFill" + getNumberOfStrikes(), AnimationSequence.Property.SEQUENCE_NAME, "strikeFill");
				}
			}
		} else {
			AnimationUtils.removeView(getAnimation(), "Strikes");
		}
		
		AnimationUtils.addSubstituteImage(getAnimation(), "eventtrophy_default.ctx", tournament.getTrophy().image);
		AnimationUtils.setPropertyInAllSequences(getAnimation(), "trophy", AnimationSequence.Property.IMAGE_NAME, tournament.getTrophy().image);

	   	// Only layouts that contain this title image get the tournament's name icon.
	   	if (getAnimation().hasImageSize("gameBoard_title_weekend.ctx")) {
			AnimationUtils.addSubstituteImage(getAnimation(), "gameBoard_title_weekend.ctx", tournament.getNameIcon());
	    	AnimationUtils.setPropertyInAllSequences(getAnimation(), "gameBoard_title", AnimationSequence.Property.IMAGE_NAME, tournament.getNameIcon());
	    }
	   	
		setupTimer();
		
		setPlayButtonTitle();
		List<String> increasePrizeStrings = new ArrayList<>();
		for (int i = 0; i < validBalls.size(); i++) {
			String increasePrizeBy = tournament.getBonusDisplayForBall(i);
			if (increasePrizeBy != null) {
				increasePrizeStrings.add(increasePrizeBy);
			}
		}
		String ballsString = null;
		// For example, three bonuses A, B and C give "Increase prizes by A, B, C, or all 3!".
		switch (increasePrizeStrings.size()) {
		case 0:
			break;
		case 1:
			ballsString = String.format("Increase prizes by %s!", increasePrizeStrings.get(0));
			break;
		case 2:
			ballsString = String.format("Increase prizes by %s, %s, or both!", increasePrizeStrings.get(0), increasePrizeStrings.get(1));
			break;
		default:
			ballsString = String.format(Locale.US, "Increase prizes by %s, or all %d!", StringUtilities.componentsJoinedByString(increasePrizeStrings, ", "),increasePrizeStrings.size());
		}
		// Two copies of the text are spanned as complements: in whiteString the bonus substrings,
		// and in redString the text between and after them. Searching from previousPosition
		// matches each bonus to its own occurrence in order.
		if (ballsString != null) {
			SpannableString whiteString = new SpannableString(ballsString);
			SpannableString redString = new SpannableString(ballsString);
			int previousPosition = 0;
			
			for (String string : increasePrizeStrings) {
				int position = ballsString.indexOf(string, previousPosition);
				whiteString.setSpan(new RGBAColor(0, 0, 0, 0), position, position + string.length(), 0);
				redString.setSpan(new RGBAColor(0, 0, 0, 0), previousPosition, position, 0);
				previousPosition = position + string.length();
			}
			redString.setSpan(new RGBAColor(0, 0, 0, 0), previousPosition, ballsString.length(), 0);
			AnimationUtils.setPropertyInAllSequences(getAnimation(), "increase_prize_white", AnimationSequence.Property.TEXT, whiteString);
			AnimationUtils.setPropertyInAllSequences(getAnimation(), "increase_prize_red", AnimationSequence.Property.TEXT, redString);
		} else {
			AnimationUtils.setPropertyInAllSequences(getAnimation(), "increase_prize_white", AnimationSequence.Property.TEXT, "");
			AnimationUtils.setPropertyInAllSequences(getAnimation(), "increase_prize_red", AnimationSequence.Property.TEXT, "");
		}
		AnimationDelegate.configureAnimation(getAnimation(), tournament.getAnimationConfiguration());
	}

	@Override
	public void display() {
		saveGame.gameScene.getMainMenu().setOnScreen(false);
		NotificationCenter.getDefaultCenter().addObserver(this, "displayAfterMenuHidden", "PBMainMenuViewDidDisappear", null);
		Director.addOverlayView(this);
	}
	/**
	 * Skips waiting for the menu. Every source except SeriesLoss opens on the board; the
	 * venue-download retry uses this.
	 */
	public void displayImmediate() {
		if (source != Source.SeriesLoss) {
			state = DisplayState.Board;
		}
		super.display();
	}
	/**
	 * The observer is removed first so later menu notifications do not show the dialog again.
	 */
	private void displayAfterMenuHidden(Notification note) {
		NotificationCenter.getDefaultCenter().removeObserver(this, "PBMainMenuViewDidDisappear", null);
		super.display();
	}
	/**
	 * Before a series exists, the first step is cast to a game step for its location.
	 */
	private Location getLocation() {
		if (series == null) {
			return ((ProgressiveTournament.GameStep)tournament.getStep(0)).getLocation();
		}
		return series.getLocation();
	}

	/**
	 * If the venue is not yet loadable, a download prompt is shown whose retry builds a fresh
	 * dialog. Otherwise an unfinished game resumes through its existing controller, or a new game
	 * of the series is started.
	 */
	private void tryStartGame() {
		if (!VenuePackageLoader.getInstance().canLoadLocation(getLocation())) {
			Runnable retry = () -> {
				if (gameState == null) {
					new ProgressiveDialogGameBoard(saveGame, tournament).displayImmediate();
				} else {
					new ProgressiveDialogGameBoard(saveGame, gameState).displayImmediate();
				}
			};
			new VenueDownloadPromptDialog(saveGame, getLocation(), 0, retry, retry).display();
			return;
		}
		
		if (gameState != null && gameState.getCurrentGameContext() != null) {
			GameController controller = GameControllerFactory.getCurrentGameController(gameState);
			if (controller != null) {
				saveGame.gameScene.setController(controller);
				return;
			}
		}
		if (gameState == null) {
			// series is set by next() before startGame, so the new GameState gets the series that
			// next() set up.
			gameState = new GameState(saveGame, series);
		}
		// The state is registered as a current Event state if it is new, and otherwise made the
		// current one.
		if (!saveGame.gameStates.getAllCurrentStates(GameSeries.Category.Event).contains(gameState)) {
			saveGame.gameStates.addCurrentState(gameState);
		} else {
			saveGame.gameStates.setCurrentState(gameState);
		}
		gameState.startNextGame();
		SoundManager.playSoundEffect("progressive_tournament_start.ogg");
		GameController controller = GameControllerFactory.makeController(gameState);
		saveGame.gameScene.setController(controller);
	}
	@Override
	public void didMoveFromWindow(Window fromWindow) {
		super.didMoveFromWindow(fromWindow);
		if (getWindow() == null) {
			if (startGame) {
				NotificationCenter.getDefaultCenter().removeObserver(this);
				cancelTimers();
				
				startGame = false;
				
				tryStartGame();
			} else if (dismissing) {
				NotificationCenter.getDefaultCenter().removeObserver(this);
				cancelTimers();
				// A plain close returns to the tournaments menu, restores the main menu and its
				// music, and stops any cheer.
				ProgressiveTournamentsMenu.openToProgressiveTournaments(saveGame);
				saveGame.gameScene.getMainMenu().setOnScreen(true);
				SoundManager.setMusic("music.ogg", SoundManager.CrossfadeStyle.NONE);
				if (crowdYay != null) {
					crowdYay.stop();
				}
			}
		}
	}

	@Override
	protected void dialogWillDisappear() {
		dismissing = true;
	}

	@Override
	protected void dialogDidAppear() {
		Location loc = getLocation();
		// The intro uses menu music. Other panels use the venue's ambience, or low-intensity
		// ambience when that ambience is a "package:" entry the loader cannot load yet.
		String music = state == DisplayState.Intro ? "music.ogg" : (!VenuePackageLoader.getInstance().canLoadLocation(loc) && loc.getAmbientMusic().startsWith("package:") ? "ambience_intensity_low.ogg" : loc.getAmbientMusic());
		SoundManager.setMusic(music, SoundManager.CrossfadeStyle.CROSS_FADE);
		
		// The victory cheer plays only for sources without their own sound.
		switch (source) {
		case SeriesLoss:
			SoundManager.playSoundEffect("progressive_tournament_failure.ogg");
			break;
		case GameWin:
			SoundManager.playSoundEffect("progressive_tournament_win.ogg");
			break;
		default:
			if (state == DisplayState.Victory) {
				playCrowdYay();
			}
			break;
		}
	}
	private void playCrowdYay() {
		crowdYay = SoundEffect.getSoundEffectNamed("crowd_yay.ogg").instantiate();
		SoundManager.playSoundEffect(crowdYay);
	}
	/**
	 * Can be called repeatedly. countdownTimer is cancelled through ballListTimers because
	 * setupTimer added it there.
	 */
	private void cancelTimers() {
		if (closeLaterTimer != null) {
			closeLaterTimer.cancel();
			closeLaterTimer = null;
		}
		if (resetForActiveTimer != null) {
			resetForActiveTimer.cancel();
			resetForActiveTimer = null;
		}
		for (TimeUtils.AnimationCountdownTimer timer : ballListTimers) {
			timer.cancel();
		}
		ballListTimers.clear();
	}
	
	private void addTimer(TimeUtils.AnimationCountdownTimer timer) {
		ballListTimers.add(timer);
	}
	
	private ProgressiveTournament.Step stepAtIndex(int index) {
		return tournament.getStep(index);
	}
	
	private int currentStep() {
		if (series == null) {
			return 0;
		}
		return series.getCurrentStep();
	}
	
	/**
	 * Without a series, a saved maxStep of Integer.MAX_VALUE counts as completed.
	 */
	private boolean isCompleted() {
		if (series == null) {
			return maxStepAchieved == Integer.MAX_VALUE;
		}
		return series.isCompleted();
	}
	
	private BowlingBall getValidBowlingBall(int index) {
		return validBalls.get(index);
	}
	
	private int getNumberOfStrikes() {
		if (series == null) {
			return 0;
		}
		return series.getStrikes();
	}
	
	/**
	 * next() applies its checks in order: leave victory, dismiss if the tournament is inactive or
	 * dead, show victory once completed, require an owned ball, move from intro to board, then
	 * play a game step or claim a reward step.
	 */
	private void next() {
		ProgressiveTournament.refreshActiveTournaments();
		if (state == DisplayState.Victory) {
			state = DisplayState.VictoryDismissing;
			dismiss();
			return;
		}
		if (!tournament.getTiming().isActive() || tournament.isCurrentlyDead(saveGame)) {
			dismiss();
			return;
		}
		
		// "dialog close" is renamed out of the way so "victory dialog close" can take that name
		// and become the closing sequence.
		if (state == DisplayState.Board && isCompleted()) {
			state = DisplayState.Victory;
			SoundManager.playConfirm();
			setupVictoryPayouts();
			playCrowdYay();
			getAnimationView().setSequence(getAnimation().getSequence("board to victory"));
			AnimationSequence victoryOpenSequence = getAnimation().getSequence("victory dialog close");
			AnimationSequence initialCloseSequence = getAnimation().getSequence("dialog close");
			if (initialCloseSequence != null && victoryOpenSequence != null) {
				initialCloseSequence.setName("xxxignore");
			}
			if (victoryOpenSequence != null) {
				victoryOpenSequence.setName("dialog close");
			}
			cancelTimers();
			setPlayButtonTitle();
			return;
		}
		
		// With no owned ball among the required ones, nothing proceeds. An empty validBalls list
		// skips this check.
		if (validBalls.size() > 0) {
			boolean good = false;
			for (BowlingBall ball : validBalls) {
				if (ball.owned(saveGame)) {
					good = true;
					break;
				}
			}
			if (!good) {
				// the user has no highlighted ball; point at the balls once before showing the dialog
				if (!ballsJiggled && state == DisplayState.Intro) {
					ballsJiggled = true;
					AnimationUtils.setPropertyInAllSequences(getAnimation(), "intro", AnimationSequence.Property.SEQUENCE_NAME, "intro to balls");
					AnimationView introView = (AnimationView)getAnimationView().getViewWithID("intro");
					if (introView != null) {
						introView.setCurrentTime(0);
					}
					return;
				}
				ballsJiggled = false;
				AnimationDialog.showDialog(saveGame, "Missing Bowling Ball", "You must own at least one of\nthe displayed bowling balls.", "Tap on a bowling ball to view it.", "OK", null);
				return;
			}
		}
		if (state == DisplayState.Intro) {
			// A declined forfeit keeps the dialog on the intro.
			if (forfeitIfNecessary()) {
				state = DisplayState.Board;
				SoundManager.playConfirm();
				if (VenuePackageLoader.getInstance().canLoadLocation(getLocation())) {
					SoundManager.setMusic(getLocation().getAmbientMusic(), SoundManager.CrossfadeStyle.CROSS_FADE);
				}
				getAnimationView().setSequence(getAnimation().getSequence("intro to board"));
				getAnimation().getSequence("dialog close").setName("intro dialog close");
				getAnimation().getSequence("board dialog close").setName("dialog close");
				setPlayButtonTitle();	
			}
		} else {
			// Created lazily from the saved tournament data the first time the board is played.
			if (series == null) {
				series = new GameSeries.ProgressiveTournamentGameSeries(tournament, saveGame.gameData.progressiveTournaments);
			}
			ProgressiveTournament.Step step = series.getCurrentStepValue();
			if (step == null) {
				// tournament is over
				state = DisplayState.VictoryDismissing;
				dismiss();
				return;
			}
			if (step.isGameStep()) {
				if (forfeitIfNecessary()) {
					int fee = getEntryFee();
					// The fee is charged only when the venue is loadable. Otherwise the download
					// retry builds a new dialog, which charges the fee when play is pressed there.
					if (VenuePackageLoader.getInstance().canLoadLocation(getLocation()) && fee > 0) {
						boolean isPins = entryFeeIsPins();
						Currency.CurrencyResult res = saveGame.currency.getCurrency(isPins ? CurrencyType.PINS : CurrencyType.TICKETS).spend(fee, "event", tournament.getName(), "progressive tournament");
						if (res != Currency.CurrencyResult.SUCCESS) {
							// The shortfall is reported in the pins argument or the tickets
							// argument, depending on the fee's currency.
							res.handlePurchaseError(saveGame, isPins ? fee : 0, isPins ? 0 : fee, null);
							return;
						}
					}
					startGame = true;
					dismiss();
				}
			} else if (step.isRewardStep()) {
				// The step advances before the award is applied and saved, and maxStepAchieved is
				// refreshed so the spot below now reads as earned.
				Assert.isTrue(gameState != null, "Not givingreward because the game state is nonexistent. Is a reward the first step?");
				if (gameState != null) {
					claimingReward = true;
					SoundManager.playSoundEffect(tournament.getClaimPrizeSound());
					ProgressiveTournament.RewardStep rewardStep = (ProgressiveTournament.RewardStep)step;
					series.advanceStep(saveGame);
					rewardStep.applyAward(saveGame);
					maxStepAchieved = series.getMaxStepAchieved();
					SaveManager.getInstance().saveData();
					animateToCurrentState();
					setPlayButtonTitle();
				}
			}
		}
	}

	/**
	 * Forfeits one conflicting game after another until none is left. It returns false as soon as
	 * a forfeit does not go through, and true if there was nothing to forfeit.
	 */
	private boolean forfeitIfNecessary() {
		GameState gameStateRequiringForfeit;
		do {
			gameStateRequiringForfeit = ForfeitGameMessage.getGameRequiringForfeitBeforeStartingProgressiveGame(saveGame, tournament);
			if (gameStateRequiringForfeit != null && !ForfeitGameMessage.forfeitGame(saveGame, gameStateRequiringForfeit)) {
				return false;
			}
		} while (gameStateRequiringForfeit != null);
		return true;
	}
	/**
	 * Refreshes the dots after the step just passed, then the new current spot and the one before
	 * it. For example, currentStep 4 refreshes the dots after game 3 and spots 4 and 3, and spot 4
	 * is skipped when 4 equals the step count.
	 */
	private void animateToCurrentState() {
		GameBoard board = (GameBoard)getAnimationView().getViewWithID("Game Board");
		int gameNumber = series.getCurrentStep() - 1;
		for (int i = 0; ; i++) {
			AnimatedViewInfo dotInfo = board.getDotAfterGame(gameNumber, i);
			if (dotInfo == null) {
				break;
			}
			View viewToChange = board.getViewWithID(dotInfo.getIdentifier());
			AnimationViewCommonDelegate.getCustomViewUpdater("instance").update((ProgressiveDialogGameBoardDelegate)delegate, "instance", board.getSequence().getStaticConfig(dotInfo), board, dotInfo, viewToChange);
		}
		if (series.getCurrentStep() < tournament.getStepCount()) {
			updateStepDisplay(series.getCurrentStep());
		}
		if (series.getCurrentStep() > 0) {
			updateStepDisplay(series.getCurrentStep() - 1);
		}
	}
	/**
	 * Does nothing before the board view exists.
	 */
	private void updateStepDisplay(int gameNumber) {
		GameBoard board = (GameBoard)getAnimationView().getViewWithID("Game Board");
		if (board == null) {
			return;
		}
		AnimatedViewInfo dotInfo = board.getGameDot(gameNumber);
		View viewToChange = board.getViewWithID(dotInfo.getIdentifier());
		AnimationViewCommonDelegate.getCustomViewUpdater("instance").update((ProgressiveDialogGameBoardDelegate)delegate, "instance", board.getSequence().getStaticConfig(dotInfo), board, dotInfo, viewToChange);
	}
	private void setupVictoryPayouts() {
		// For example, 500 pins, 0 tickets, 200 xp and 0 energy fill "payout1" with pins and
		// "payout2" with XP, and allPayouts plays "victoryPayout2". With nothing won, allPayouts
		// is removed.
		ProgressiveTournamentData.Entry data = saveGame.gameData.progressiveTournaments.getData(tournament);
		int index = 1;
		index = setupVictoryPayout(data.pinsWon, "victoryPayoutPins", "pins won", index);
		index = setupVictoryPayout(data.ticketsWon, "victoryPayoutTickets", "tickets won", index);
		index = setupVictoryPayout(data.expWon, "victoryPayoutXP", "xp won", index);
		index = setupVictoryPayout(data.energyWon, "victoryPayoutEnergy", "energy won", index);
		if (index > 1) {
			AnimationUtils.setProperty(getAnimation(), "victory", "allPayouts", AnimationSequence.Property.SEQUENCE_NAME, "victoryPayout" + (index - 1));
		} else {
			AnimationUtils.removeView(getAnimation(), "allPayouts");
		}
	}
	
	private void reinitializeCountdown() {
		// A TimerTask runs on its own thread, so the layout is rebuilt on the main thread. The old
		// countdown leaves the list before it is cancelled.
		Director.runOnMainThread("reinitializeCountdown", () -> {
			ProgressiveTournament.refreshActiveTournaments();
			
			ballListTimers.remove(countdownTimer);
			countdownTimer.cancel();
			setupTimer();
			setPlayButtonTitle();
		});
	}
	/**
	 * Counts down to the end date while active, otherwise to the next start. Timestamps are passed
	 * in seconds (ms / 1000), and a missing next start passes 0.
	 */
	private void setupTimer() {
		long endTimestamp;
		if (tournament.getTiming().isActive()) {
			AnimationUtils.setProperty(getAnimation(), "Timer", "endsIn", AnimationSequence.Property.TEXT, "Ends in:");
			endTimestamp = tournament.getTiming().getEndDate().getTime();
		} else {
			AnimationUtils.setProperty(getAnimation(), "Timer", "endsIn", AnimationSequence.Property.TEXT, "Starts in:");
			Date nextDate = tournament.getTiming().getNextStartDate();
			if (nextDate == null) {
				endTimestamp = 0;
			} else {
				endTimestamp = nextDate.getTime();

				resetForActiveTimer = new Timer();
				
				// Fires at the next start so the label and the play button switch to their active
				// form.
				resetForActiveTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						reinitializeCountdown();
					}
				}, TimeUtils.timeUntilTimestamp(endTimestamp/1000));
			}
		}
		countdownTimer = new TimeUtils.AnimationCountdownTimer(getAnimation(), "Timer", "timerText", endTimestamp/1000, null);
		addTimer(countdownTimer);
	}
	
	/**
	 * When the timer fires it checks again instead of dismissing directly. A missing end date, or
	 * one already past, dismisses at once on the main thread.
	 */
	private void scheduleDismiss() {
		Date endDate = tournament.getTiming().getEndDate();
		long dismissDate = endDate == null ? 0 : TimeUtils.timeUntilTimestamp(endDate.getTime() / 1000);
		if (dismissDate <= 0) {
			Director.runOnMainThread("scheduleDismiss", this::dismiss);
			return;
		}
		
		closeLaterTimer = new Timer();
		closeLaterTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				scheduleDismiss();
			}
		}, dismissDate);
	}
	
	private void setPlayButtonTitle() {
		// The button is faded in or out at the ends of the open and help transitions. An inactive
		// or dead tournament leaves its title unchanged.
		boolean showPlay = tournament.getTiming().isActive() && !tournament.isCurrentlyDead(saveGame);
		
		AnimationUtils.setPropertyAtEndOfSequence(getAnimation(), "dialog open", "button_blue_R", AnimationSequence.Property.COLOR_ALPHA, showPlay ? 1f : 0f);
		AnimationUtils.setPropertyAtEndOfSequence(getAnimation(), "help to intro", "button_blue_R", AnimationSequence.Property.COLOR_ALPHA, showPlay ? 1f : 0f);
		AnimationUtils.setProperty(getAnimation(), "dialog close", "button_blue_R", AnimationSequence.Property.COLOR_ALPHA, showPlay ? 1f : 0f);
		AnimationUtils.setProperty(getAnimation(), "intro to help", "button_blue_R", AnimationSequence.Property.COLOR_ALPHA, showPlay ? 1f : 0f);
		if (!showPlay) {
			return;
		}
		
		String title;
		// Titles take precedence in this order: COMPLETE, CLAIM on a reward step, RESUME for an
		// unfinished game, then START on the intro or PLAY elsewhere, with a currency suffix when
		// a fee applies.
		if (isCompleted()) {
			title = "COMPLETE";
		} else if (series != null && series.getCurrentStepValue().isRewardStep()) {
			title = "CLAIM";
		} else if (gameState != null && gameState.getCurrentGameContext() != null) {
			title = "RESUME";
		} else {
			title = state == DisplayState.Intro ? "START" : "PLAY";
			if (getEntryFee() != 0) {
				if (entryFeeIsPins()) {
					title += "^";
				} else {
					title += "\u00a2";
				}
			}
		}
		// The title is edited in the "dialog open" config and then copied into every sequence, so
		// all panels show the same text.
		Dictionary staticConfig = getAnimation().getSequence("dialog open").getStaticConfig(getAnimation().getView("button_blue_R"));
		staticConfig.put("title", title);
		AnimationUtils.setStaticConfigInAllSequences(getAnimation(), "button_blue_R", staticConfig);
	}
	private boolean entryFeeIsPins() {
		return tournament.isEntryFeePins();
	}
	
	@Override
	protected boolean darkenBackground() {
		return false;
	}

	/**
	 * Once the series is past its beginning, no fee is charged. Before that, 0 failures gives the
	 * entry fee and 2 failures gives the replay fee.
	 */
	public int getEntryFee() {
		if (series != null && !series.atBeginning()) {
			return 0;
		}
		if (failures == 0) {
			return tournament.getEntryFee();
		} else {
			return tournament.getReplayFee();
		}
	}
}
