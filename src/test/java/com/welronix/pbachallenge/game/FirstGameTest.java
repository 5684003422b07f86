package com.welronix.pbachallenge.game;

import static com.welronix.pbachallenge.userdata.BehindTheCheck.onMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.components.TournamentGameRules;
import com.welronix.pbachallenge.game.components.LocalPlayerInterface;
import com.welronix.pbachallenge.game.data.Circuit;
import com.welronix.pbachallenge.game.data.Tournament;
import com.welronix.pbachallenge.gameservices.ServicesManager;
import com.welronix.pbachallenge.gameservices.braincloud.BrainCloudInterface;
import com.welronix.pbachallenge.gameservices.google.FirebaseAdLogic;
import com.welronix.pbachallenge.util.AdManager;
import com.welronix.pbachallenge.gameservices.local.LocalServicesManager;
import com.welronix.pbachallenge.ui.Tutorials;
import com.welronix.pbachallenge.userdata.BehindTheCheck;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.util.Dictionary;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The first game behind the store check, as the program starts it: the save manager makes the
 * first save game and its game scene, and GameScene.firstTimeGame (the intro dialog's button)
 * has GameControllerFactory build the controller for the first tournament of the first circuit,
 * which runs that tournament's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstGameTest {
	@Test
	public void theFirstTournamentsGameRunsItsRules() {
		BehindTheCheck.start();
		// As MainApplication.startGame starts the services and the save (once per sandbox).
		if (ServicesManager.getInstance() == null) {
			LocalServicesManager.initialize();
		}
		if (BrainCloudInterface.getInstance() == null) {
			BrainCloudInterface.initialize();
		}
		if (SaveManager.getInstance() == null) {
			onMain(() -> new SaveManager(ServicesManager.getInstance().getSaveBacking()));
			AdManager.setDelegate(new FirebaseAdLogic());
			AdManager.initializeAdManager();
		} else {
			MainApplication.getMainApplication().reloadGameScene();
		}
		BehindTheCheck.pass(0);
		SaveGame saveGame = SaveManager.getCurrentSaveGameOrNull();
		Tutorials.setAllTutorialsDisplayed(true);
		GameController controller = onMain(() -> {
			saveGame.gameScene.firstTimeGame(null);
			return MainApplication.getMainApplication().getCurrentGameController();
		});
		Tournament first = Circuit.getCircuit(0).getTournament(0);
		int tickets = saveGame.currency.basic.getBalance();
		// The player rolls whenever the game waits for a throw, until the game is over.
		LocalPlayerInterface player = null;
		for (GameController.GameComponent component : controller.getComponents()) {
			if (component instanceof LocalPlayerInterface) {
				player = (LocalPlayerInterface) component;
			}
		}
		LocalPlayerInterface roller = player;
		GameController.GameControllerState state = GameController.GameControllerState.SETUP;
		for (int seconds = 0; seconds < 400 && state != GameController.GameControllerState.GAME_OVER; seconds++) {
			state = onMain(() -> {
				if (controller.getState() == GameController.GameControllerState.SETUP) {
					// A straight swipe from just right of the middle: a pocket throw.
					roller.ballPositioned(0.06f);
					roller.ballRolled(0.4f, 0);
				}
				return controller.getState();
			});
			BehindTheCheck.pass(1000);
		}
		Scores scores = controller.getGame().getScoresForPlayer(controller.getGame().getPlayer(0));
		assertEquals(GameController.GameControllerState.GAME_OVER, onMain(() -> controller.getState()));
		assertTrue(scores.canCompletelyDetermineScore(9));
		// The result takes its place among the tournament's computer bowlers, and its reward is
		// paid: 300 tickets for first, 150 for the top three, 50 for any other place, and the
		// challenge's tickets once it completes.
		int place = saveGame.tournamentResults.getBestPlace(first.getIdentifier());
		assertTrue(String.valueOf(place), place >= 1 && place <= 4);
		int challengeReward = controller.getRules().getChallengeCompleted() ? controller.getRules().getChallengeRewardAmount() : 0;
		assertEquals((place == 1 ? 300 : place < 4 ? 150 : 50) + challengeReward, saveGame.currency.basic.getBalance() - tickets);
		assertTrue(controller.getRules() instanceof TournamentGameRules);
		assertEquals("Score 150 or more", controller.getRules().getChallengeDescription());
		assertTrue(String.valueOf(scores.getScoreThroughFrame(9)), scores.getScoreThroughFrame(9) >= 150);
		assertEquals(scores.getScoreThroughFrame(9) >= 150, controller.getRules().getChallengeCompleted());
	}

	/**
	 * An unsigned container (the plain dictionary without a signature) fails the check and is not
	 * parsed, so StoreData keeps what it had: nothing, on a device without a verified load.
	 */
	@Test
	public void anUnsignedContainerLeavesStoreDataEmpty() throws Exception {
		byte[] plain = Files.readAllBytes(Paths.get(StoreBehindCheck.STORE_DATA));
		assertTrue(plain.length > 256);
		Dictionary before = StoreData.getStoreData();
		assertFalse(StoreData.signatureIsValid(plain));
		assertNull(StoreData.parseSignedStoreBytes(plain));
		assertSame(before, StoreData.getStoreData());
	}
}
