package com.welronix.pbachallenge.game.data;

import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.GameControllerFactory;
import com.welronix.pbachallenge.game.GameSeries;
import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.ui.dialogs.OnlineTournamentSubmissionDialog;
import com.welronix.pbachallenge.userdata.GameState;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.TimeUtils;
import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.util.Assert;
import com.welronix.util.ConfigManager;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An online contest: one game at a venue on an oil pattern, open for a limited time. Contests
 * come from the remote configuration under "onlineTournaments", keyed by their numeric ID. The
 * first entry is free and later ones cost pins (see OnlineTournamentEntryDialog). A game scoring
 * at least the minimum score can be submitted as an entry for the prize.
 */
public class OnlineTournament {
	private static final String CONFIG_KEY = "onlineTournaments";

	/** The configuration the tournaments were built from, to notice a new one. */
	private static Dictionary loadedConfig;
	private static Map<String, OnlineTournament> tournaments = new LinkedHashMap<>();

	private final String id;
	private final Dictionary info;
	private SaveGame saveGame;
	private boolean useTestServer;
	private int lastScore;

	private OnlineTournament(String id, Dictionary info) {
		this.id = id;
		this.info = info;
	}

	/**
	 * Rebuilds the tournament list when the configuration has changed.
	 */
	private static synchronized Map<String, OnlineTournament> getTournaments() {
		Dictionary config = ConfigManager.getCachedConfiguration().getDictionary(ConfigManager.getRootKey(CONFIG_KEY), true);
		if (!config.equals(loadedConfig)) {
			loadedConfig = config;
			tournaments = new LinkedHashMap<>();
			for (String key : config.keySet()) {
				tournaments.put(key, new OnlineTournament(key, config.getDictionary(key)));
			}
		}
		return tournaments;
	}

	/**
	 * The tournament open now, or null when none is.
	 */
	public static OnlineTournament getActiveOnlineTournament() {
		long now = TimeUtils.currentTime();
		for (OnlineTournament tournament : getTournaments().values()) {
			if (tournament.getStartDateTimestamp() <= now && now < tournament.getEndDateTimestamp()) {
				return tournament;
			}
		}
		return null;
	}

	public static OnlineTournament getTournamentById(String id) {
		return id == null ? null : getTournaments().get(id);
	}

	/**
	 * Older saves store the ID as a number.
	 */
	public static OnlineTournament getTournamentByIntID(int id) {
		return getTournamentById(Integer.toString(id));
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return info.getString("name", "");
	}

	public int getMinimumScore() {
		return info.getInt("minimumScore", 0);
	}

	/**
	 * The identifier of the venue the game is played at.
	 */
	public String getLocationID() {
		return info.getString("location", null);
	}

	public String getLocationName() {
		Location location = Location.getLocation(getLocationID());
		return location != null ? location.getName() : "";
	}

	/**
	 * The venue picture for the entry dialog, or null to keep the dialog's own.
	 */
	public String getLocationImage() {
		return info.getString("locationImage", null);
	}

	public String getOilPatternName() {
		return info.getString("oilPattern", null);
	}

	public String getPrizeDescription() {
		return info.getString("prizeDescription", "");
	}

	/**
	 * Pins for every entry after the first.
	 */
	public int getRetryCost() {
		return info.getInt("retryCost", 0);
	}

	/**
	 * Opening time, in milliseconds since the epoch.
	 */
	public long getStartDateTimestamp() {
		return info.getLong("startTimestamp", 0) * 1000;
	}

	/**
	 * Closing time, in milliseconds since the epoch.
	 */
	public long getEndDateTimestamp() {
		return info.getLong("endTimestamp", 0) * 1000;
	}

	public long getTimeRemainingInSeconds() {
		return (getEndDateTimestamp() - TimeUtils.currentTime()) / 1000;
	}

	public String getTimeRemainingString() {
		return TimeUtils.getDisplayCountdown(getEndDateTimestamp() / 1000, null);
	}

	/**
	 * How many games the player has entered in this tournament.
	 */
	public int getEntries(SaveGame saveGame) {
		return saveGame.gameData.stats.getEntriesForOnlineTournament(id);
	}

	public void setSaveGame(SaveGame saveGame) {
		this.saveGame = saveGame;
	}

	/**
	 * Sends entries to the test server instead of the live one.
	 */
	public void switchToTestServer(boolean useTestServer) {
		this.useTestServer = useTestServer;
	}

	public void openMoreInfoLink() {
		String url = info.getString("moreInfoURL", null);
		if (url != null) {
			ConcreteApplication.getConcreteApplication().gotoURL(url);
		}
	}

	/**
	 * Counts an entry and starts the tournament game once the main menu has gone off screen.
	 * Any unfinished game must have been forfeited first.
	 */
	public void StartGame(SaveGame saveGame) {
		this.saveGame = saveGame;
		Location location = Location.getLocation(getLocationID());
		GameState state = new GameState(saveGame, new GameSeries.OnlineTournamentGameSeries(this, location));
		if (!saveGame.gameStates.addCurrentState(state)) {
			Assert.fail("Could not add the online tournament game for %s", id);
			return;
		}
		saveGame.gameData.stats.incrementEntryForOnlineTournament(id);
		state.startNextGame();
		saveGame.gameScene.setLocation(location);
		saveGame.gameScene.getAlley().waitAlleyLoaded();
		NotificationCenter.getDefaultCenter().addObserver(this, "startGameAfterMenuClosed", "PBMainMenuViewDidDisappear", null);
		saveGame.gameScene.getMainMenu().setOnScreen(false);
	}

	void startGameAfterMenuClosed(Notification notification) {
		NotificationCenter.getDefaultCenter().removeObserver(this, "PBMainMenuViewDidDisappear", null);
		GameController controller = GameControllerFactory.getCurrentGameController(saveGame.gameStates.getCurrentState(GameSeries.Category.Normal));
		if (controller != null) {
			saveGame.gameScene.setController(controller);
		} else {
			saveGame.gameScene.getMainMenu().setOnScreen(true);
		}
	}

	/**
	 * Called by the series when its game ends. A completed game ends the series, which takes the
	 * player back to the menu, and a score of at least the minimum offers to submit the entry.
	 */
	public void completedGame(GameContext context, GameState state, GameState.GameFinishReason reason) {
		if (reason != GameState.GameFinishReason.COMPLETED) {
			return;
		}
		lastScore = context.game().getScoresForPlayer(context.game().getHumanPlayer()).getScoreThroughFrame(9);
		final SaveGame saveGame = state.saveGame;
		// Runs after the game-over transition that reported the end of the game.
		Director.runOnMainThread("onlineTournamentCompleted", () -> {
			// Finishing the series invalidates the game state, and the game's PersistenceComponent
			// then disposes the controller and returns to the menu.
			saveGame.gameStates.finishGameSeries(state, GameState.GameFinishReason.COMPLETED);
			if (lastScore >= getMinimumScore()) {
				new OnlineTournamentSubmissionDialog(saveGame, this).display();
			}
		});
	}

	/**
	 * Sends the last completed game's score as an entry, on a background thread. The entry goes to
	 * the tournament's "submitURL" (or "testSubmitURL" after switchToTestServer).
	 */
	public void submitEntry(String realName, String email, String playerName) throws Exception {
		final String url = info.getString(useTestServer ? "testSubmitURL" : "submitURL", null);
		if (url == null) {
			Log.w("No submission URL for online tournament %s", id);
			return;
		}
		final byte[] body = new JSONObject()
				.put("tournament", id)
				.put("name", realName)
				.put("email", email)
				.put("player", playerName)
				.put("score", lastScore)
				.toString().getBytes(StandardCharsets.UTF_8);
		Director.runOnBackgroundThread(() -> {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/json");
				connection.setDoOutput(true);
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body);
				}
				Log.i("Online tournament entry sent: %d", connection.getResponseCode());
				connection.disconnect();
			} catch (Exception e) {
				Log.e("Unable to send online tournament entry", e);
			}
		});
	}
}
