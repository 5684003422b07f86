/*
 * Loads every tournament and circuit from a bundled property list the first time the class is
 * used. It keeps them in three shared static indexes: load order, by type, and by numeric ID. Each
 * circuit's availability, visibility, unlock price and gold-pin settings come from its own entry,
 * merged with a remote configuration override while that override's time frame is active, and can
 * be rebuilt later from the store file through updateOverridesFromStoreFile. Player-facing state
 * such as star level, unlock status and achievement progress is not stored here but derived on
 * demand from a SaveGame and the circuit's tournaments.
 */
package com.welronix.pbachallenge.game.data;

import android.util.SparseArray;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.StoreData;
import com.welronix.pbachallenge.game.Unlockables;
import com.welronix.pbachallenge.gameservices.AchievementManager;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.CollectionUtils;
import com.welronix.pbachallenge.util.TimeUtils;
import com.welronix.util.ConfigManager;
import com.welronix.util.Dictionary;
import com.welronix.util.timing.AlwaysTimeFrame;
import com.welronix.util.timing.NeverTimeFrame;
import com.welronix.util.timing.TimeFrame;
import com.welronix.util.timing.TimeFrameFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Circuit {

	public enum CircuitType {
		CAREER("career", "Career"), BONUS("bonus", "Bonus"), LIMITED("limited", "Limited Time");

		private final String identifier;
		private final String displayName;

		CircuitType(String identifier, String displayName) {
			this.identifier = identifier;
			this.displayName = displayName;
		}

		public String getIdentifier() {
			return identifier;
		}

		public String getDisplayName() {
			return displayName;
		}
	}

	/**
	 * Tracks one game-services achievement that counts the tournaments in a circuit that reached
	 * either first place (GOLD) or an advancing place (ADVANCE), and reports progress or unlocks
	 * it.
	 */
	private static class CircuitCompletionAchievement {
		private static enum Requirement {
			GOLD, ADVANCE
		}

		private String achievementID;
		/**
		 * Tournaments that count toward this achievement.
		 */
		private List<Tournament> tournaments;
		private Requirement requirement;

		/**
		 * @param circuit
		 *            The circuit
		 * @param config
		 *            A dictionary with at least:
		 *            <ul>
		 *            <li><code>"achievement"</code>: The set of achievements to
		 *            look up the identifier in</li>
		 *            <li><code>"games"</code>: Either an array of games in the
		 *            circuit, or the string {@code "all"} to find all the
		 *            tournaments in the given circuit.</li>
		 *            </ul>
		 */
		public CircuitCompletionAchievement(Circuit circuit, Dictionary config) {
			// The ID is picked from the "achievement" dictionary by the key
			// AchievementManager.getAchievementsType() returns, so one config entry holds one ID
			// per achievements type.
			achievementID = config.getDictionary("achievement").getString(AchievementManager.getAchievementsType());
			// A missing key means gold, but any other string, including a misspelled "gold",
			// becomes ADVANCE.
			String reqString = config.getString("requirement", "gold");
			if (reqString.equals("gold")) {
				requirement = Requirement.GOLD;
			} else {
				requirement = Requirement.ADVANCE;
			}
			// With "all" the list is the circuit's own tournament list, shared rather than copied,
			// so the Circuit constructor must fill circuit.tournaments before it builds
			// achievements.
			if (config.get("games").equals("all")) {
				tournaments = circuit.tournaments;
			} else {
				List<String> tournamentIDs = config.getList("games");
				tournaments = new ArrayList<>(tournamentIDs.size());
				for (String id : tournamentIDs) {
					// Empty IDs are group separators in circuit config and are skipped here.
					if (!id.isEmpty()) {
						tournaments.add(Tournament.getTournament(id));
					}
				}
			}
		}

		public int getAchievedSoFar(SaveGame saveGame) {
			int result = 0;
			for (Tournament tournament : tournaments) {
				int bestPlace = saveGame.tournamentResults.getBestPlace(tournament.getIdentifier());
				// ADVANCE counts a best place from 1 to max(advancing players, 1): with 4
				// advancing, places 1 to 4 count, and with 0 advancing only first place counts. A
				// best place of 0 or less never counts.
				if ((requirement == Requirement.GOLD && bestPlace == 1)
						|| (requirement == Requirement.ADVANCE && bestPlace > 0
								&& bestPlace <= Math.max(tournament.getNumberOfAdvancedPlayers(), 1))) {
					result++;
				}
			}
			return result;
		}

		public int getTotal() {
			return tournaments.size();
		}

		public void updateProgress(SaveGame saveGame) {
			int achievedSoFar = getAchievedSoFar(saveGame);
			// Nothing is reported until at least one tournament qualifies, and a single-tournament
			// achievement is unlocked outright instead of getting 1/1 progress.
			if (achievedSoFar > 0) {
				int total = getTotal();
				if (total > 1) {
					AchievementManager.setProgress(achievementID, achievedSoFar, total);
				} else {
					AchievementManager.unlock(achievementID);
				}
			}
		}
	}

	private String name;
	private TimeFrame availabilityTimeFrame;
	// Hide before availability by default.
	private boolean hideBeforeAvailable = true;
	private boolean hideAfterExpired = true;
	/**
	 * Kept so resetConfig can rebuild the settings from the bundled entry before store overrides
	 * are layered on.
	 */
	private Dictionary originalConfig;

	/**
	 * Amount in pins or tickets, stored as OFFSET_AMOUNT minus the cost.
	 */
	private Integer unlockCost;
	private boolean unlockIsPremium;

	/**
	 * Stored as OFFSET_AMOUNT minus the level.
	 */
	private Integer unlockLevel;
	private CircuitType type;
	private List<Tournament> tournaments;
	/**
	 * Key in circuitsByID, read from the config's "idNumber".
	 */
	private int idNumber;
	private String bannerImage;
	private boolean onSale;
	private float goldPinChance;
	private boolean goldPinMania;
	private boolean hidden;

	/**
	 * CircuitCompletionAchievement objects for this circuit.
	 */
	private List<CircuitCompletionAchievement> achievements;

	private List<OnlineTournament> onlineTournaments;

	/**
	 * All three indexes are filled once by loadCircuits in load order. circuitsByType holds a
	 * list, possibly empty, for every CircuitType, so get(type) does not return null after
	 * loading.
	 */
	private static final Map<CircuitType, List<Circuit>> circuitsByType = new HashMap<>();
	private static final List<Circuit> circuits = new ArrayList<>();
	private static final SparseArray<Circuit> circuitsByID = new SparseArray<>();

	/**
	 * Expected total of loaded tournaments; loadCircuits fails class initialization when
	 * Tournament.getTournamentCount() differs.
	 */
	private static final int NUMBER_OF_TOURNAMENTS = 207;
	private static final int OFFSET_AMOUNT = 6197;

	static {
		// Runs on first use of Circuit, so any static accessor triggers loading of all tournaments
		// and circuits.
		loadCircuits();
	}

	public static int getCircuitCount() {
		return circuits.size();
	}

	/**
	 * Sums over the given types, so a type passed twice counts twice, and an empty argument list
	 * gives 0.
	 */
	public static int getCircuitCount(CircuitType... typesOfCircuits) {
		int count = 0;
		for (CircuitType circuitType : typesOfCircuits) {
			count += circuitsByType.get(circuitType).size();
		}
		return count;
	}

	public static int getVisibleCircuitCount(CircuitType... typesOfCircuits) {
		int count = 0;
		for (CircuitType circuitType : typesOfCircuits) {
			for (Circuit circuit : circuitsByType.get(circuitType)) {
				if (!circuit.isHidden()) {
					count++;
				}
			}
		}
		return count;
	}

	public static int getUnlockableCircuitCount(SaveGame saveGame) {
		int count = 0;
		for (Circuit circuit : circuits) {
			if (circuit.getUnlockCost() != 0) {
				count++;
			}
		}
		return count;
	}

	public static Circuit getCircuit(int index) {
		return circuits.get(index);
	}

	public static Circuit getCircuit(CircuitType type, int index) {
		return circuitsByType.get(type).get(index);
	}

	/**
	 * Returns null for an unknown ID, as SparseArray.get does. If two circuits share an ID, the
	 * one loaded later is kept.
	 */
	public static Circuit getCircuitWithID(int circuitID) {
		return circuitsByID.get(circuitID);
	}

	public static int[] getUnlockableCircuitIDs() {
		List<Integer> unlockableList = new ArrayList<>();

		SparseArray<Circuit> sparseArray = circuitsByID;
		// SparseArray keeps its keys in ascending order, so the returned IDs come out sorted.
		for (int i = 0; i < sparseArray.size(); i++) {
			Circuit circuit = sparseArray.valueAt(i);
			if (circuit.getUnlockCost() != 0) {
				unlockableList.add(sparseArray.keyAt(i));
			}
		}

		int[] unlockableIDs = new int[unlockableList.size()];
		for (int i = 0; i < unlockableIDs.length; i++) {
			unlockableIDs[i] = unlockableList.get(i);
		}
		return unlockableIDs;
	}

	private Circuit(Dictionary config) {
		this.originalConfig = config;

		name = config.getString("name");
		String typeString = config.getString("type", "career");
		// An unknown type string falls back to CAREER, the same as a missing one.
		switch (typeString) {
		case "career":
			type = CircuitType.CAREER;
			break;
		case "limited":
			type = CircuitType.LIMITED;
			break;
		case "bonus":
			type = CircuitType.BONUS;
			break;
		default:
			type = CircuitType.CAREER;
			break;
		}
		// Starts with a stored value equal to OFFSET_AMOUNT (a cost of 0) and premium currency,
		// because doApplyConfig uses the current values as defaults when the config is silent.
		unlockCost = OFFSET_AMOUNT;
		unlockIsPremium = true;

		// Needs name and type set above: name selects the override entry and type the default
		// availability.
		applyConfig(config);

		List<String> tournamentIDs = config.getList("games");
		tournaments = new ArrayList<>(tournamentIDs.size());
		// An empty string in "games" starts a new group. For example, ["a","b","","c"] puts a and
		// b in group 0 and c in group 1, and the separator itself is not stored.
		int tournamentGroup = 0;
		for (String id : tournamentIDs) {
			if (!id.isEmpty()) {
				Tournament tournamentWithID = Tournament.getTournament(id);
				tournamentWithID.setGroupIndex(tournamentGroup);
				tournaments.add(tournamentWithID);
			} else {
				tournamentGroup++;
			}
		}

		// Built after tournaments, so an achievement using "all" sees the filled list.
		List<Dictionary> achievementConfigs = config.getList("achievements");
		if (achievementConfigs != null) {
			achievements = new ArrayList<>(achievementConfigs.size());
			for (Dictionary achievementConfig : achievementConfigs) {
				achievements.add(new CircuitCompletionAchievement(this, achievementConfig));
			}
		} else {
			achievements = Collections.emptyList();
		}

		bannerImage = config.getString("bannerImage");
		idNumber = config.getInt("idNumber");
	}

	private void applyConfig(Dictionary config) {
		Dictionary circuitsConfig = ConfigManager.getCachedConfiguration()
				.getDictionary(ConfigManager.getRootKey("circuits"), true);
		// Override entries are keyed by circuit name with spaces turned into underscores, so "Pro
		// Tour" is looked up as "Pro_Tour".
		Dictionary configOverrideForThisTournament = circuitsConfig.getDictionary(name.replace(" ", "_"), false);
		// Without an override, non-LIMITED circuits default to always available and LIMITED ones
		// to never. Once an override entry exists, both branches pass false, so a missing
		// "timeframe" gives a never-active frame for any type.
		boolean defaultAvailability = (getType() != CircuitType.LIMITED);
		if (configOverrideForThisTournament == null) {
			doApplyConfig(config, defaultAvailability);
		} else {
			// The override's own timeframe decides whether it applies now. With no timeframe it
			// counts as never active, and the bundled entry is used alone.
			TimeFrame overrideTimings = determineConfiguredTimings(configOverrideForThisTournament, false);
			if (overrideTimings.isActive(TimeUtils.currentDate())) {
				Dictionary mergedDictionary = config.getMergedDictionary(configOverrideForThisTournament);
				doApplyConfig(mergedDictionary, false);
			} else {
				doApplyConfig(config, false);
			}
		}
	}

	/**
	 * Each setting defaults to its current field value, except unlockLevel, which defaults to 0 on
	 * every call, and availabilityTimeFrame, which is always rebuilt.
	 */
	private void doApplyConfig(Dictionary config, boolean defaultAvailability) {
		availabilityTimeFrame = determineConfiguredTimings(config, defaultAvailability);
		hideBeforeAvailable = config.getBoolean("hideBeforeAvailable", hideBeforeAvailable);
		hideAfterExpired = config.getBoolean("hideAfterExpired", hideAfterExpired);

		unlockLevel = OFFSET_AMOUNT - config.getInt("unlockLevel", 0);
		// The cost defaults to the current cost and is stored as OFFSET_AMOUNT minus it. For
		// example, unlockCost 250 is stored as OFFSET_AMOUNT - 250, and getUnlockCost returns 250.
		unlockCost = OFFSET_AMOUNT - config.getInt("unlockCost", getUnlockCost());
		String unlockCurrency = config.getString("unlockCurrency", unlockIsPremium ? "pins" : "tickets");
		// Any currency other than "tickets" counts as premium.
		unlockIsPremium = !unlockCurrency.equals("tickets");

		onSale = config.getBoolean("onSale", onSale);
		goldPinMania = config.getBoolean("pinMania", goldPinMania);
		hidden = config.getBoolean("hidden", hidden);
		// The gold pin chance falls back first to the store's economyAdjustments
		// globalGoldPinChance, and then to the current value.
		float defaultGoldPinChance = StoreData.getStoreData().getDictionary("economyAdjustments", true).getFloat("globalGoldPinChance", goldPinChance);
		goldPinChance = config.getFloat("goldPinChance", defaultGoldPinChance);
	}

	/**
	 * A null config or a missing "timeframe" dictionary gives a constant frame chosen by
	 * defaultAvailability; otherwise TimeFrameFactory builds the frame.
	 */
	private TimeFrame determineConfiguredTimings(Dictionary config, boolean defaultAvailability) {
		if (config == null) {
			return defaultAvailability ? new AlwaysTimeFrame(null) : new NeverTimeFrame(null);
		}

		Dictionary timeFrameConfig = config.getDictionary("timeframe", false);
		if (timeFrameConfig == null) {
			return defaultAvailability ? new AlwaysTimeFrame(null) : new NeverTimeFrame(null);
		}
		return TimeFrameFactory.createTimeFrame(timeFrameConfig);
	}

	/**
	 * Restores the constructor-time defaults and reapplies the bundled entry, so a later store
	 * override starts from the same base instead of stacking on a previous override.
	 */
	private void resetConfig() {
		availabilityTimeFrame = new AlwaysTimeFrame(null);
		hideBeforeAvailable = true;
		hideAfterExpired = true;
		unlockIsPremium = true;
		unlockCost = OFFSET_AMOUNT;
		goldPinChance = 0.0f;
		goldPinMania = false;
		hidden = false;
		onSale = false;

		applyConfig(originalConfig);
	}

	private static void loadCircuits() {
		// isSuperclean selects a different bundled data file.
		String filename = MainApplication.getMainApplication().isSuperclean() ? "clean_data.plist"
				: "data.plist";
		Dictionary data = Objects.requireNonNull(Dictionary.getDictionaryNamed(filename));
		Dictionary cachedConfiguration = ConfigManager.getCachedConfiguration();
		// A remote "data" override, when present, is merged into the whole data set before
		// anything is parsed.
		Dictionary dataOverride = cachedConfiguration.getDictionary(ConfigManager.getRootKey("data"), false);
		if (dataOverride != null) {
			data = CollectionUtils.mergeDictionaryWithConfig(data, dataOverride);
		}
		Dictionary tournamentsDictionary = data.getDictionary("games");
		for (String tournamentID : tournamentsDictionary.keySet()) {
			Tournament.loadTournament(tournamentID, tournamentsDictionary.getDictionary(tournamentID));
		}
		// Runs once every tournament exists and before any circuit is built, since the Circuit
		// constructor looks tournaments up by ID.
		Tournament.resolveLinks();
		Tournament.startWatchingForStoreFileChanges();

		List<Dictionary> circuitDictionaries = data.getList("circuits");
		// Every type gets its list first, so adding circuits by type never finds null.
		for (CircuitType circuitType : CircuitType.values()) {
			circuitsByType.put(circuitType, new ArrayList<>());
		}
		for (Dictionary circuit : circuitDictionaries) {
			Circuit newCircuit = new Circuit(circuit);
			circuits.add(newCircuit);
			circuitsByID.put(newCircuit.idNumber, newCircuit);
			circuitsByType.get(newCircuit.getType()).add(newCircuit);
		}

		int tournamentCount = Tournament.getTournamentCount();
		// The exception is thrown during static initialization, which leaves Circuit unusable.
		if (tournamentCount != NUMBER_OF_TOURNAMENTS) {
			throw new RuntimeException(
					"Version number must be updated when you add a tournament. For version 30800, the expected number of tournaments is "
							+ NUMBER_OF_TOURNAMENTS + ", but there are " + tournamentCount);
		}
	}

	/**
	 * Store entries are matched by the exact circuit name, with no underscore replacement. Each
	 * matched circuit is reset, then gets the store entry as its base config, and the remote
	 * override is applied on top as usual. Circuits without a store entry keep their current
	 * settings.
	 */
	public static void updateOverridesFromStoreFile() {
		Dictionary storeData = StoreData.getStoreData();
		Dictionary circuitsConfig = storeData.getDictionary("circuits", false);
		if (circuitsConfig != null) {
			// Serializes updates among callers that lock Circuit.class.
			synchronized (Circuit.class) {
				for (Circuit circuit : circuits) {
					Dictionary circuitConfig = circuitsConfig.getDictionary(circuit.getName(), false);
					if (circuitConfig != null) {
						circuit.resetConfig();
						circuit.applyConfig(StoreData.getDictionaryWithOverrides(circuitConfig, null));
					}
				}
			}
		}
	}

	public String getName() {
		return name;
	}

	/**
	 * Seconds since the epoch, or 0 when the time frame has no end date.
	 */
	public long getExpirationTimestamp() {
		Date expirationDate = availabilityTimeFrame.getEndDate(TimeUtils.currentDate());
		return expirationDate == null ? 0 : expirationDate.getTime() / 1000;
	}

	/**
	 * Unlike getExpirationTimestamp, this is in milliseconds, and it is 0 when there is no next
	 * start.
	 */
	public long getNextAvailableTimestamp() {
		Date nextAvailableDate = availabilityTimeFrame.getNextStartDate(TimeUtils.currentDate());
		return nextAvailableDate == null ? 0 : nextAvailableDate.getTime();
	}

	/**
	 * Only LIMITED circuits can expire. The expiration in seconds is scaled to milliseconds before
	 * comparing. Because a missing end date gives 0, a LIMITED circuit with no end date counts as
	 * expired.
	 */
	public boolean isExpired() {
		if (type != CircuitType.LIMITED) {
			return false;
		}

		long currentTimestamp = TimeUtils.bestGuessCurrentTimestamp();
		return currentTimestamp >= (getExpirationTimestamp() * 1000);
	}

	public boolean isAvailable() {
		return availabilityTimeFrame.isActive(TimeUtils.currentDate());
	}

	/**
	 * Hidden when the hidden flag is set, when currently unavailable with hideBeforeAvailable on,
	 * or when expired with hideAfterExpired on.
	 */
	public boolean isHidden() {
		return hidden || (hideBeforeAvailable && !isAvailable()) || (hideAfterExpired && isExpired());
	}

	public int getTournamentCount() {
		return tournaments.size();
	}

	public Tournament getTournament(int index) {
		return tournaments.get(index);
	}

	public CircuitType getType() {
		return type;
	}

	public int getUnlockCost() {
		return OFFSET_AMOUNT - unlockCost;
	}

	public boolean getUnlockIsPremium() {
		return unlockIsPremium;
	}

	public int getUnlockLevel() {
		return OFFSET_AMOUNT - unlockLevel;
	}

	public boolean getOnSale() {
		return onSale;
	}

	public int getNumericIdentifier() {
		return idNumber;
	}

	/**
	 * Unlocked if the circuit is free and the player's level reaches the unlock level, or it was
	 * explicitly unlocked, or any of its tournaments has been played. So a priced circuit still
	 * counts as unlocked once one of its tournaments has been played.
	 */
	public boolean isUnlocked(SaveGame saveGame) {
		return ((getUnlockCost() == 0 && getUnlockLevel() <= saveGame.experienceManager.getLevel())
				|| Unlockables.isUnlocked(saveGame, Unlockables.Type.CIRCUIT, this.name)
				|| hasPlayedTournaments(saveGame));
	}

	/**
	 * Reads tournament 0, so a circuit with no tournaments throws IndexOutOfBoundsException here.
	 */
	public void unlock(SaveGame saveGame) {
		Unlockables.setLocked(saveGame, Unlockables.Type.CIRCUIT, name, false, "purchased");
		// Also unlocks the venue of the first tournament.
		Unlockables.setLocked(saveGame, Unlockables.Type.LOCATION, getTournament(0).getVenue(), false,
				"purchased");
	}

	/**
	 * This logic determines a circuit's star state. If every tournament in the
	 * circuit is locked, it is locked. Otherwise it is the lowest star state
	 * among the unlocked tournaments, starting from GOLD.
	 * 
	 * @param saveGame
	 * @return The current star state of this circuit.
	 */
	public StarState getStarState(SaveGame saveGame) {
		int size = tournaments.size();
		StarState starState = StarState.GOLD;
		boolean tournamentUnlocked = false;
		for (int i = 0; i < size; i++) {
			Tournament Tournament = tournaments.get(i);
			StarState thisState = Tournament.getStarState(saveGame);
			if (thisState != StarState.LOCKED) {
				tournamentUnlocked = true;
				starState = StarState.min(starState, thisState);
			}
		}
		// With no unlocked tournament, including an empty circuit, the result is LOCKED rather
		// than the starting GOLD.
		return tournamentUnlocked ? starState : StarState.LOCKED;
	}

	public static int countCircuitsBetterThanOrEqualTo(SaveGame saveGame, StarState star) {
		return countCircuitsBetterThanOrEqualTo(saveGame, star, null);
	}

	public static int countCircuitsBetterThanOrEqualTo(SaveGame saveGame, StarState star, CircuitType type) {
		List<Circuit> source;
		if (type == null) {
			source = circuits;
		} else {
			source = circuitsByType.get(type);
		}
		int count = 0;
		int size = source.size();
		for (int i = 0; i < size; i++) {
			Circuit circuit = source.get(i);
			// Counts circuits whose star state is at or after star in StarState's declaration
			// order. A null type counts across all circuits.
			if (star.compareTo(circuit.getStarState(saveGame)) <= 0) {
				count++;
			}
		}
		return count;
	}

	public int countTournamentsBetterThanOrEqualTo(SaveGame saveGame, StarState star) {
		int size = tournaments.size();
		int count = 0;
		for (int i = 0; i < size; i++) {
			Tournament Tournament = tournaments.get(i);
			// Same rule as countCircuitsBetterThanOrEqualTo, applied to this circuit's
			// tournaments.
			if (star.compareTo(Tournament.getStarState(saveGame)) <= 0) {
				count++;
			}
		}
		return count;
	}

	public boolean containsTournament(Tournament Tournament) {
		return tournaments.contains(Tournament);
	}

	/**
	 * Each call reports progress again for every achievement that has at least one qualifying
	 * tournament.
	 */
	public void checkAchievements(SaveGame saveGame) {
		for (CircuitCompletionAchievement achievement : achievements) {
			achievement.updateProgress(saveGame);
		}
	}

	public String getBannerImage() {
		return bannerImage;
	}

	public boolean hasUnplayedTournaments(SaveGame saveGame) {
		for (Tournament Tournament : tournaments) {
			if (Tournament.isUnplayed(saveGame)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Used by isUnlocked: any played tournament unlocks the circuit.
	 */
	public boolean hasPlayedTournaments(SaveGame saveGame) {
		for (Tournament Tournament : tournaments) {
			if (!Tournament.isUnplayed(saveGame)) {
				return true;
			}
		}
		return false;
	}

	public float getGoldPinChance() {
		return goldPinChance;
	}

	public boolean getPinMania() {
		return goldPinMania;
	}

	/**
	 * Linear search in load order; returns null when no circuit has exactly that name.
	 */
	public static Circuit getCircuitByName(String name) {
		int size = circuits.size();
		for (int i = 0; i < size; i++) {
			Circuit circuit = circuits.get(i);
			if (circuit.name.equals(name)) {
				return circuit;
			}
		}
		return null;
	}

	/**
	 * Returns the first circuit in load order that lists the tournament, and throws if none does.
	 */
	public static Circuit getCircuitContainingTournament(Tournament Tournament) {
		Objects.requireNonNull(Tournament);
		int size = circuits.size();
		for (int i = 0; i < size; i++) {
			Circuit circuit = circuits.get(i);
			if (circuit.containsTournament(Tournament)) {
				return circuit;
			}
		}
		throw new IllegalArgumentException("Tournament not found in any circuit");
	}

	public int getIndexOfTournament(Tournament Tournament) {
		// Returns -1 when the tournament is not in this circuit.
		return tournaments.indexOf(Tournament);
	}

	public static int getIndexOfCircuit(Circuit circuit) {
		return circuits.indexOf(circuit);
	}

	public static int getIndexOfCircuit(CircuitType type, Circuit circuit) {
		List<Circuit> circuits = circuitsByType.get(type);
		return circuits.indexOf(circuit);
	}

}
