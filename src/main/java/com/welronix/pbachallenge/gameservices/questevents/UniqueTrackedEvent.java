package com.welronix.pbachallenge.gameservices.questevents;

import android.util.SparseArray;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.game.RemotePlayer;
import com.welronix.pbachallenge.game.SpecialTrigger;
import com.welronix.pbachallenge.game.data.GameContext;
import com.welronix.pbachallenge.game.data.Tournament;
import com.welronix.pbachallenge.gameservices.ChangeTracker;
import com.welronix.pbachallenge.gameservices.multiplayer.RemoteParticipant;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.datastorage.TrackedEventData;
import com.welronix.pbachallenge.userdata.datastorage.UniqueTrackedEventData;
import com.welronix.util.Assert;
import com.welronix.util.Dictionary;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks progress for quest events which must meet some criteria for some/all of the following:
 * <ol>
 *     <li>Opponent</li>
 *     <li>Location</li>
 *     <li>Oil</li>
 *     <li>Ball</li>
 *     <li>Tournament</li>
 *     <li>Game</li>
 * </ol>
 * <p>
 * The list of objects we will track is specified by the {@link #eventInfo}'s uniquesBits value.
 */
public class UniqueTrackedEvent extends TrackedEvent {

	/**
	 * List of objects already completed for this event, organized by which kind of unique object they are.
	 * Keyed to the bits specified in {@link #eventInfo}
	 * @deprecated Completed uniques are stored in the save game's quest data
	 */
	@Deprecated
	public final SparseArray<List<Object>> completedUniques = new SparseArray<>();

	/**
	 * Milestone ID used to look up this event's completed uniques in the save game's quest data.
	 */
	private final String milestoneID;

	/**
	 * completedUniques gets a list only for the bits set in uniquesBits; loadUnique and saveUnique
	 * rely on that list existing for every tracked bit.
	 */
	public UniqueTrackedEvent(EventInfo eventInfo, String eventID, String milestoneID) {
		super(eventInfo, eventID);
		this.milestoneID = milestoneID;
		addUniquesArray(EventInfo.UNIQUE_OPPONENT);
		addUniquesArray(EventInfo.UNIQUE_LOCATION);
		addUniquesArray(EventInfo.UNIQUE_OIL);
		addUniquesArray(EventInfo.UNIQUE_BALL);
		addUniquesArray(EventInfo.UNIQUE_TOURNAMENT);
		addUniquesArray(EventInfo.UNIQUE_GAME);
	}

	@Deprecated
	private void addUniquesArray(int uniqueBit) {
		if ((eventInfo.uniquesBits & uniqueBit) != 0) {
			completedUniques.put(uniqueBit, new ArrayList<>());
		}
	}


	/**
	 * @param saveGame Provides access to user generated data
	 * @param uniqueBit Indicates which data set we're checking for the unique item
	 * @param unique The unique item
	 * @return If the item has already been completed
	 */
	private boolean isUniqueCompleted(SaveGame saveGame, int uniqueBit, Object unique) {
		// Reading also writes: data that is missing or of another type is replaced with an empty
		// UniqueTrackedEventData stored for this milestone, so earlier completions held in the
		// wrong type are dropped.
		TrackedEventData trackedEventData = saveGame.gameData.quests.getEventData(milestoneID);
		if (!(trackedEventData instanceof UniqueTrackedEventData)) {
			// Missing or of an unexpected type: reset the tracked event data
			if (trackedEventData != null) {
				Assert.isTrue(false,
						"quest tracked event data saved in game is of unexpected type; expected UniqueTrackedEventData but got a %s (%s)",
						trackedEventData.getClass(), trackedEventData);
			}
			trackedEventData = new UniqueTrackedEventData();
			saveGame.gameData.quests.putEventData(milestoneID, trackedEventData);
		}
		// No list for a bit means nothing of that kind has been completed yet.
		List<Object> uniqueList = ((UniqueTrackedEventData) trackedEventData).completedUniques.get(uniqueBit);
		if (uniqueList == null) {
			return false;
		}
		// Matches by equals, so IDs recorded earlier must compare equal to the new ones.
		return uniqueList.contains(unique);
	}

	private boolean tracksUnique(int uniqueBit) {
		return (uniqueBit & eventInfo.uniquesBits) != 0;
	}

	@Override
	public final boolean evaluate(SpecialTrigger.Event type, SaveGame saveGame, GameContext gameContext,
	                         Dictionary payload) {

		// IDs of untracked kinds stay null, and completeUnique skips nulls.
		String opponentID = null, locationID = null, oilPatternID = null, ballID = null,
				tournamentID = null;
		Object gameID = null;

		// Before evaluating against the parent class, we need to check against each of our uniqueness constraints.
		// If we match a constraint that has already been met, we should return false for the event.
		// Only once ALL criteria pass do we perform a SINGLE check against the super class to see if the event
		// is also valid for the standard criteria. We then record the various constraint IDs we processed.
		{
			if (tracksUnique(EventInfo.UNIQUE_OPPONENT)) { // Opponent
				opponentID = getOpponentID(gameContext);
				// An event with no identifiable opponent never counts toward an opponent-unique
				// quest.
				if (opponentID == null || isUniqueCompleted(saveGame, EventInfo.UNIQUE_OPPONENT, opponentID)) {
					return false;
				}
			}
			if (tracksUnique(EventInfo.UNIQUE_LOCATION)) { // Location
				locationID = gameContext.game().getLocation().getIdentifier();
				if (isUniqueCompleted(saveGame, EventInfo.UNIQUE_LOCATION, locationID)) {
					return false;
				}
			}
			if (tracksUnique(EventInfo.UNIQUE_OIL)) { // Oil
				oilPatternID = gameContext.game().getOilPattern().getName();
				if (isUniqueCompleted(saveGame, EventInfo.UNIQUE_OIL, oilPatternID)) {
					return false;
				}
			}
			if (tracksUnique(EventInfo.UNIQUE_BALL)) { // Ball
				// No ball means the ball constraint can't be checked, so the event doesn't count.
				BowlingBall ball = gameContext.game().getHumanPlayer().getBowlingBall(saveGame);
				if (ball == null) {
					return false;
				}
				ballID = ball.getIdentifier();
				if (isUniqueCompleted(saveGame, EventInfo.UNIQUE_BALL, ballID)) {
					return false;
				}
			}
			if (tracksUnique(EventInfo.UNIQUE_TOURNAMENT)) { // Tournament
				Tournament tournament = gameContext.tournament();
				// Outside a tournament a tournament-unique event never counts.
				if (tournament == null) {
					return false;
				}
				tournamentID = tournament.getIdentifier();
				if (isUniqueCompleted(saveGame, EventInfo.UNIQUE_TOURNAMENT, tournamentID)) {
					return false;
				}
			}
			if (tracksUnique(EventInfo.UNIQUE_GAME)) {
				gameID = gameContext.game().getGameID();
				if (isUniqueCompleted(saveGame, EventInfo.UNIQUE_GAME, gameID)) {
					return false;
				}
			}
		}

		// IDs are recorded only after the event is submitted, so a rejected event uses up nothing.
		// With uniqueOpponent and uniqueOil, a match against A on oil X records A and X; a later
		// match against A on any oil, or against B on X, is refused.
		boolean evaluated = super.evaluate(type, saveGame, gameContext, payload);
		if (evaluated) {
			// The casts in completeUnique hold, because every tracked check that passed has
			// already stored UniqueTrackedEventData for this milestone.
			completeUnique(saveGame, EventInfo.UNIQUE_OPPONENT, opponentID);
			completeUnique(saveGame, EventInfo.UNIQUE_LOCATION, locationID);
			completeUnique(saveGame, EventInfo.UNIQUE_OIL, oilPatternID);
			completeUnique(saveGame, EventInfo.UNIQUE_BALL, ballID);
			completeUnique(saveGame, EventInfo.UNIQUE_TOURNAMENT, tournamentID);
			completeUnique(saveGame, EventInfo.UNIQUE_GAME, gameID);
		}
		return evaluated;
	}

	/**
	 * A remote opponent is identified by player ID, falling back to participant ID; null means no
	 * opponent could be identified.
	 */
	private String getOpponentID(GameContext gameContext) {
		if (!tracksUnique(EventInfo.UNIQUE_OPPONENT)) {
			return null;
		}

		Player otherPlayer = gameContext.game().getNonHumanPlayer();
		if (otherPlayer == null) {
			return null;
		}
		String otherPlayerID;
		if (otherPlayer instanceof RemotePlayer) {
			RemoteParticipant otherParticipant = ((RemotePlayer) otherPlayer).getParticipant();
			if (otherParticipant == null) {
				return null;
			}
			otherPlayerID = otherParticipant.getPlayerID();
			if (otherPlayerID == null) {
				otherPlayerID = otherParticipant.getRivalID();
			}
		}
		else {
			otherPlayerID = otherPlayer.getPlayerID();
		}
		return otherPlayerID;
	}

	/**
	 * Called only after isUniqueCompleted returned false for this ID, so the list holds no
	 * duplicate.
	 */
	private void completeUnique(SaveGame saveGame, int uniqueBit, Object id) {
		if (id != null && tracksUnique(uniqueBit)) {
			UniqueTrackedEventData eventData = (UniqueTrackedEventData) saveGame.gameData.quests.getEventData(milestoneID);
			List<Object> ids = eventData.completedUniques.get(uniqueBit);
			if (ids == null) {
				ids = new ArrayList<>();
				eventData.completedUniques.put(uniqueBit, ids);
			}
			ids.add(id);
		}

	}

	@Override
	@Deprecated
	public void save(ChangeTracker changeTracker) {
		super.save(changeTracker);
		saveUnique(changeTracker, EventInfo.UNIQUE_OPPONENT, "completedOpponents");
		saveUnique(changeTracker, EventInfo.UNIQUE_LOCATION, "completedLocations");
		saveUnique(changeTracker, EventInfo.UNIQUE_OIL, "completedOils");
		saveUnique(changeTracker, EventInfo.UNIQUE_BALL, "completedBalls");
		saveUnique(changeTracker, EventInfo.UNIQUE_TOURNAMENT, "completedTournaments");
		saveUnique(changeTracker, EventInfo.UNIQUE_GAME, "completedGames");
	}

	@Override
	@Deprecated
	public void load(ChangeTracker changeTracker) {
		super.load(changeTracker);
		loadUnique(changeTracker, EventInfo.UNIQUE_OPPONENT, "completedOpponents");
		loadUnique(changeTracker, EventInfo.UNIQUE_LOCATION, "completedLocations");
		loadUnique(changeTracker, EventInfo.UNIQUE_OIL, "completedOils");
		loadUnique(changeTracker, EventInfo.UNIQUE_BALL, "completedBalls");
		loadUnique(changeTracker, EventInfo.UNIQUE_TOURNAMENT, "completedTournaments");
		loadUnique(changeTracker, EventInfo.UNIQUE_GAME, "completedGames");
	}

	@Deprecated
	private void saveUnique(ChangeTracker changeTracker, int uniqueBit, String key) {
		if (!tracksUnique(uniqueBit)) return;

		// The list exists for every tracked bit, as set up in the constructor.
		changeTracker.addToSetAsIncrement(key, completedUniques.get(uniqueBit));
	}

	@Deprecated
	private void loadUnique(ChangeTracker changeTracker, int uniqueBit, String key) {
		// Merges stored IDs into the in-memory list without duplicates, keeping entries already
		// there.
		if (!tracksUnique(uniqueBit) || !changeTracker.containsKey(key)) return;

		List uniqueIDs = changeTracker.getList(key);
		List<Object> trackedUniqueIDs = completedUniques.get(uniqueBit);
		for (Object uniqueID : (List<Object>)uniqueIDs) {
			if (!trackedUniqueIDs.contains(uniqueID)) {
				trackedUniqueIDs.add(uniqueID);
			}
		}
	}

	@Override
	@Deprecated
	public boolean hasSavableData() {
		// True, so QuestProgressManager.saveTrackedEvent writes the completed-unique lists.
		return true;
	}
}
