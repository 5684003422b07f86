/*
 * Builds the player's statistics screen from the save game. The constructor computes an ordered
 * list of label/value rows, and the nested delegate feeds them into an animated scroll view. When
 * the scroll content is configured, the header fields are filled in. The first time that happens,
 * the template row "statRow0" is copied once for every other stat and the copies are stacked
 * vertically. Each row's own animation is loaded lazily, when its view identifier is first
 * requested, and is then filled with that row's label and value.
 */
package com.welronix.pbachallenge.ui.navcontent;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.ComputerPlayer;
import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.game.OilPattern;
import com.welronix.pbachallenge.game.Unlockables;
import com.welronix.pbachallenge.game.data.Circuit;
import com.welronix.pbachallenge.game.data.Circuit.CircuitType;
import com.welronix.pbachallenge.game.data.StarState;
import com.welronix.pbachallenge.game.data.Tournament;
import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.pbachallenge.ui.PlayerImageView;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.datastorage.StatsData;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.AnimatedViewInfo.Type;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationSequence.Property;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.animation.AnimationView.Delegate;
import com.welronix.ui.control.ScrollView;
import com.welronix.util.Dictionary;
import com.welronix.util.Size;
import com.welronix.util.StringUtilities;

import java.util.ArrayList;
import java.util.List;

public class Stats {
	private Animation animation;
	public final SaveGame saveGame;
	private StatsAnimationDelegate delegate;
	/**
	 * Ordered rows; index i matches the view identifier "statRow" + i and the slot
	 * rowAnimations[i].
	 */
	private List<StatRow> stats = new ArrayList<StatRow>();
	/**
	 * Per-row animation cache parallel to stats; a slot stays null until getRowAnimation loads it.
	 */
	private Animation[] rowAnimations;

	public Stats(SaveGame saveGame, Animation animation) {
		this.saveGame = saveGame;
		this.animation = animation;
		delegate = new StatsAnimationDelegate();
		calculateStats();
		// Must follow calculateStats, because the number of rows it produces sets the number of
		// cache slots.
		rowAnimations = new Animation[stats.size()];
	}

	/**
	 * Rows come in display order: five per circuit type, then overall totals, then multiplayer
	 * rows only when game services are available. The first argument picks the large or small row
	 * template; small rows sit under the large row before them.
	 */
	private void calculateStats() {
		stats.clear();

		for (CircuitType type : CircuitType.values())
			addCircuitStats(type);

		// This local shadows the row-list field, so the list is reached as this.stats below.
		StatsData stats = saveGame.gameData.stats;

		this.stats.add(new StatRow(true, "Games Won", stats.getGamesWon() + "/" + stats.getTotalHeadToHeadMatches()));
		this.stats.add(new StatRow(true, "Bowling Balls Owned", saveGame.bowlingBalls.numberOfOwnedRegularBalls()+
				"/" + stats.getNumberOfRegularBowlingBallsAvailable(saveGame)));
		this.stats.add(new StatRow(true, "Special Balls Unlocked", saveGame.bowlingBalls.numberOfOwnedSpecialBalls()
				+ "/" + BowlingBall.getSpecialBalls().length));
		this.stats.add(new StatRow(false, "Lightning Balls Used", String.valueOf(BowlingBall.getLightningBall()
				.getUseCount(saveGame))));
		this.stats.add(new StatRow(false, "Splitter Balls Used", String.valueOf(BowlingBall.getSplitBall()
				.getUseCount(saveGame))));
		this.stats.add(new StatRow(false, "Bomb Balls Used", String.valueOf(BowlingBall.getBombBall()
				.getUseCount(saveGame))));
		this.stats.add(new StatRow(true, "Opponents Unlocked", Unlockables.Type.OPPONENT
				.getUnlockedCount(saveGame) + "/" + ComputerPlayer.getUnlockablePlayerCount(saveGame)));
		this.stats.add(new StatRow(true, "Locations Unlocked", Unlockables.Type.LOCATION
				.getUnlockedCount(saveGame) + "/" + Location.getAvailableLocationCount(saveGame)));
		this.stats.add(new StatRow(true, "Oil Patterns Unlocked", Unlockables.Type.OIL_PATTERN
				.getUnlockedCount(saveGame) + "/" + OilPattern.values().length));
		// Clamped to 300, so a stored best above 300 is shown as 300.
		this.stats.add(new StatRow(true, "Best Game Score", String.valueOf(Math.min(300, stats.getBestGameScore()))));
		this.stats.add(new StatRow(true, "Best Tournament Average", String.format("%.1f", getBestTournamentAverage())));
		this.stats.add(new StatRow(true, "Strikes Rolled", stats.getStrikes() + "/" + stats.getStrikeAttempts()));
		this.stats.add(new StatRow(true, "Spares Picked Up", stats.getSpares() + "/" + stats.getSpareAttempts()));
		this.stats.add(new StatRow(true, "Splits Converted", stats.getSplitConversions() + "/"
				+ stats.getSplitAttempts()));
		this.stats.add(new StatRow(true, "Gutterballs", stats.getGutterBalls() + "/" + stats.getTotalRolls()));

		if (MainApplication.getMainApplication().hasGoogleGameServices()) {
			int won = stats.getMultiplayerGamesWon();
			int tied = stats.getMultiplayerGamesTied();
			int lost = stats.getMultiplayerGamesLost();
			this.stats.add(new StatRow(true, "Multiplayer Points", String.valueOf(stats
					.getMultiplayerLeaderboardScore())));
			this.stats.add(new StatRow(true, "Total Multiplayer Games", String.valueOf(won + tied + lost)));
			this.stats.add(new StatRow(true, "Total Multiplayer Wins", String.valueOf(won)));
			this.stats.add(new StatRow(false, "Wins", String.valueOf(stats.getMultiplayerGamesExplicitlyWon())));
			this.stats.add(new StatRow(false, "Wins by Forfeit", String
					.valueOf(stats.getMultiplayerGamesOpponentForfeit())));
			this.stats.add(new StatRow(true, "Total Multiplayer Ties", String.valueOf(tied)));
			this.stats.add(new StatRow(true, "Total Multiplayer Losses", String.valueOf(lost)));
			this.stats.add(new StatRow(false, "Losses", String.valueOf(stats.getMultiplayerGamesExplicitlyLost())));
			this.stats.add(new StatRow(false, "Losses by Forfeit", String.valueOf(stats.getMultiplayerGamesForfeit())));
			// Rounds to tenths before formatting: an average of 187.46 gives round(1874.6) = 1875,
			// and 1875 * 0.1f formats as "187.5".
			this.stats.add(new StatRow(true, "Multiplayer Average", String.format("%.1f", Math.round(stats.getMultiplayerAverage() * 10.0) * .1f)));
            this.stats.add(new StatRow(true, "Multiplayer Challenges Completed", String.valueOf(stats.getMultiplayerChallengesCompleted())));
            this.stats.add(new StatRow(false, "Max Consecutive Completed", String.valueOf(stats.getMultiplayerMaxConseuctiveChallengesCompleted())));
		}
	}

	/**
	 * Counts at bronze or better are shown as completed and counts at gold as gold stars.
	 * Challenges use the tournament count as their denominator.
	 */
	private void addCircuitStats(CircuitType type) {
		int circuitCount = Circuit.getCircuitCount(type);
		String name = type.getDisplayName();

		this.stats.add(new StatRow(true, name + " Circuits Completed", Circuit.countCircuitsBetterThanOrEqualTo(
				saveGame, StarState.BRONZE, type)
				+ "/" + circuitCount));
		this.stats.add(new StatRow(false, "Gold Stars", Circuit.countCircuitsBetterThanOrEqualTo(saveGame,
				StarState.GOLD, type)
				+ "/" + circuitCount));

		int tournamentCount = Tournament.getTournamentCount(type);
		this.stats.add(new StatRow(true, name + " Tournaments Completed", Tournament.getTournamentCompletedCount(
				saveGame, StarState.BRONZE, type)
				+ "/" + tournamentCount));
		this.stats.add(new StatRow(false, "Gold Stars", Tournament.getTournamentCompletedCount(saveGame,
				StarState.GOLD, type)
				+ "/" + tournamentCount));
		this.stats.add(new StatRow(false, "Challenges Completed", saveGame.gameData.stats
				.countChallengesCompleted(saveGame, type)
				+ "/" + tournamentCount));
	}

	/**
	 * Checks every tournament of every career circuit and keeps the highest best score divided by
	 * its best round count. Tournaments with no recorded rounds are skipped, which also avoids
	 * division by zero, so the result is 0 when none were played. For example, 1200 over 6 rounds
	 * gives 200.0.
	 */
	private float getBestTournamentAverage() {
		int count = Circuit.getCircuitCount(CircuitType.CAREER);
		float bestAverage = 0;

		for (int c = 0; c < count; c++) {
			Circuit circuit = Circuit.getCircuit(CircuitType.CAREER, c);
			int tourneys = circuit.getTournamentCount();
			for (int t = 0; t < tourneys; t++) {
				String id = circuit.getTournament(t).getIdentifier();
				int rounds = saveGame.tournamentResults.getBestRounds(id);
				if (rounds > 0) {
					float avg = (float) saveGame.tournamentResults.getBestScore(id) / rounds;
					if (avg > bestAverage)
						bestAverage = avg;
				}
			}
		}

		return bestAverage;
	}

	public Delegate getDelegate() {
		return delegate;
	}

	/**
	 * Supplies the profile image view, builds the scroll content, and routes "statRow" views to
	 * their per-row animations.
	 */
	private class StatsAnimationDelegate extends AnimationDelegate {
		/**
		 * Only the first configuration scrolls back to the top; later ones keep the current
		 * position.
		 */
		private boolean resetScrollView = true;

		public View willLoadView(AnimationView animationView, AnimatedViewInfo animationInfo) {
			// Only the "profileImage" view gets a custom view built here; every other identifier
			// goes to the base delegate.
			if (animationInfo.getIdentifier().equals("profileImage")) {
				PlayerImageView profileImage = new PlayerImageView();
				HumanPlayer human = HumanPlayer.getSharedHumanPlayer();
				profileImage.setPlayer(human);
				return profileImage;
			}
			return super.willLoadView(animationView, animationInfo);
		}

		protected void configureScrollViewContent(AnimationView animationView, AnimatedViewInfo animationInfo,
				ScrollView scrollView, Dictionary configuration) {
			Animation animation = animationView.getSequence().getAnimation();
			AnimationView content = new AnimationView();
			// The content view uses this same delegate, so its row views come back through
			// getCustomViewAnimation.
			content.setDelegate(this);
			// Runs before the sequence is attached, so the attached sequence already carries the
			// header text and the stacked row copies.
			configureStatsContent();
			content.setSequence(animation.getSequence("slideout_statsScrollContent"));
			scrollView.setContentView(content);
			scrollView.setClippingEnabled(true);
			scrollView.setShowsVerticalScrollBar(true);
			if (resetScrollView) {
				scrollView.scrollToPage(0, 0, false);
				resetScrollView = false;
			}
		}

		protected Animation getCustomViewAnimation(AnimationView animationView, AnimatedViewInfo animationInfo,
				AnimationView contentView, String className) {
			String id = animationInfo.getIdentifier();
			// An identifier such as "statRow12" parses to 12 and returns that row's animation,
			// loading it if needed.
			if (id.startsWith(STAT_ROW_ID_PREFIX)) {
				int row = Integer.parseInt(id.substring(STAT_ROW_ID_PREFIX.length()));
				return getRowAnimation(row);
			}
			return super.getCustomViewAnimation(animationView, animationInfo, contentView, className);
		}
	}

	private static final String STAT_ROW_ID_PREFIX = "statRow";
	/**
	 * Static, so the rows are copied only once across all Stats instances, using the row count of
	 * whichever instance configures first.
	 */
	private static boolean statsAnimationCreated = false;

	private void configureStatsContent() {
		StatsData stats = saveGame.gameData.stats;
		AnimationSequence content = animation.getSequence("slideout_statsScrollContent");

		HumanPlayer human = HumanPlayer.getSharedHumanPlayer();
		AnimationUtils.setProperty(animation, content, "fbName", Property.TEXT, human.getName());
		AnimationUtils.setProperty(animation, content, "levelNumber", Property.TEXT, String.valueOf(saveGame.experienceManager.getLevel()));

        // Levels above 999 get the level number recoloured with the components 1, 1, 0, 1.
        if (saveGame.experienceManager.getLevel() > 999) {
            AnimationUtils.setColor(animation, content, "levelNumber", 1, 1, 0, 1);
        }
		// Scales the completion fraction to tenths of a percent. For example, 0.4567 gives 457,
		// shown as "45.7%"; 0.05 gives 50, shown as "5.0%" and padded to "05.0%".
		int value = Math.round(stats.getPercentCompleted(this.saveGame) * 1000);
		String displayable = StringUtilities.leftPad(value / 10 + "." + value % 10 + "%", 5, '0');
		AnimationUtils.setProperty(animation, content, "gameProgressPercent", Property.TEXT, displayable);

		// The lifetime average is kept in tenths: a total of 1500 over 8 games gives round(1875.0)
		// = 1875, shown as "187.5". With zero games the code shows "---.-" and skips the division.
		value = stats.getTotalGamesPlayed();
		if (value > 0) {
			value = Math.round(stats.getTotalScore() * 10f / value);
			displayable = value / 10 + "." + value % 10;
		} else
			displayable = "---.-";
		AnimationUtils.setProperty(animation, content, "lifetimeAverage", Property.TEXT, displayable);

		// Stack copies of the first stat row below it, one per stat, and grow the content to fit
		if (!statsAnimationCreated) {
			// Row 0 is the template. Its Y position is where stacking starts, and its height is
			// the first offset, because row 0 fills the first slot.
			AnimatedViewInfo baseRow = animation.getView(STAT_ROW_ID_PREFIX + "0");
			float y = content.getFloatProperty(baseRow, Property.POSITION_Y, 0);
			float baseHeight = content.getFloatProperty(baseRow, Property.SIZE_Y, 0);
			float curY = baseHeight;
			int count = this.stats.size();
			Size curSize = new Size();
			AnimatedViewInfo row;
			for (int i = 1; i < count; i++) {
				String id = STAT_ROW_ID_PREFIX + i;
				row = animation.getView(id);
				if (row == null)
					row = new AnimatedViewInfo(animation, id, Type.CUSTOM);
				content.copyView(baseRow, row);
				// Each copy is placed at the template's Y plus the heights of all rows above it.
				content.setProperty(row, Property.POSITION_Y, 0, y + curY);
				// Loads row i's own animation early to read its height. Large and small rows can
				// differ in height, so the next offset follows the actual template used.
				curSize = getRowAnimation(i).getSequence("statRow").getSize(curSize);
				curY += curSize.height;
			}
			curSize = content.getSize(curSize);
			// The content grows by the height added beyond row 0, which is the sum of the copied
			// rows' heights.
			curSize.height += curY - baseHeight;
			content.setSize(curSize);
			statsAnimationCreated = true;
		}
	}

	public Animation getRowAnimation(int row) {
		// Loads the row on first request, picking the large or small template from the row's flag,
		// then fills in its text.
		if (rowAnimations[row] == null) {
			Animation rowAnim = Animation.load(this.stats.get(row).large ? "statLarge.animation"
					: "statSmall.animation", true);
			rowAnimations[row] = rowAnim;
			updateRowAnimation(row);
		}
		return rowAnimations[row];
	}

	/**
	 * Needs rowAnimations[row] to be loaded already, which getRowAnimation does before calling
	 * this method.
	 */
	public void updateRowAnimation(int row) {
		StatRow statRow = this.stats.get(row);
		Animation rowAnim = rowAnimations[row];
		AnimationSequence sequence = rowAnim.getSequence("statRow");
		AnimationUtils.setProperty(rowAnim, sequence, "statTitle", Property.TEXT, statRow.label);
		AnimationUtils.setProperty(rowAnim, sequence, "statTotal", Property.TEXT, statRow.value);
	}

	/**
	 * One line of the stats list: the large flag picks the row template, and label and value
	 * become the row's two text fields.
	 */
	private static class StatRow {
		public boolean large;
		public String label, value;

		public StatRow(boolean large, String label, String value) {
			this.large = large;
			this.label = label;
			this.value = value;
		}
	}
}
