package com.welronix.pbachallenge.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.bullet.linearmath.Vector3;
import com.welronix.pbachallenge.physics.Ball;
import com.welronix.pbachallenge.physics.BowlingSimulation;
import com.welronix.util.Point3D;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A ten-frame game scored as Game and Scores compute it from the pins left standing after each
 * ball: strikes and spares take their bonus balls, and the tenth frame gives a strike its two
 * extra balls.
 */
@RunWith(RobolectricTestRunner.class)
public class GameScoringTest {
	/** The game reads its settings from the running application, as on a device. */
	@Before
	public void createApplication() {
		Robolectric.buildActivity(MainApplication.class);
	}
	/** The pins 0..count-1 standing, as a Pins bit mask. */
	private static int standing(int count) {
		return (1 << count) - 1;
	}

	@Test
	public void scoresStrikesSparesAndTheTenthFrame() {
		// A computer bowler alone, as in a progressive pinfall event: no experience is awarded.
		Player bowler = new Player("Bowler") {};
		Game game = new Game(null, new Player[] {bowler}, null, Game.GameType.ProgressivePinfall, null);

		// Pins standing after each ball, one frame per row:
		// X | 7/ | 9- | X | X | X | 8/ | 9- | X | X 7/
		int[][] frames = {
				{0}, {3, 0}, {1, 1}, {0}, {0}, {0}, {2, 0}, {1, 1}, {0}, {0, 3, 0}};
		for (int[] balls : frames) {
			for (int pinsLeft : balls) {
				assertFalse(game.isGameOver());
				game.updateGameForPinsStanding(standing(pinsLeft));
			}
		}

		Scores scores = game.getScoresForPlayer(bowler);
		assertTrue(game.isGameOver());
		assertEquals(20, scores.getScoreThroughFrame(0));
		assertEquals(39, scores.getScoreThroughFrame(1));
		assertEquals(78, scores.getScoreThroughFrame(3));
		assertEquals(126, scores.getScoreThroughFrame(5));
		assertEquals(181, scores.getScoreThroughFrame(8));
		assertEquals(201, scores.getScoreThroughFrame(9));
	}

	/**
	 * Nine gutter frames score nothing; in the tenth, a gutter then all ten is a spare (not a
	 * strike) and earns its bonus ball, and an open tenth ends the game after two balls.
	 */
	@Test
	public void scoresGutterFramesAndTheTenthsSpareAndOpenFrame() {
		int[] spareTenth = {10, 0, 5};
		int[] openTenth = {7, 3};
		for (int[] tenth : new int[][] {spareTenth, openTenth}) {
			Player bowler = new Player("Bowler") {};
			Game game = new Game(null, new Player[] {bowler}, null, Game.GameType.ProgressivePinfall, null);
			for (int frame = 0; frame < 9; frame++) {
				game.updateGameForPinsStanding(standing(10));
				game.updateGameForPinsStanding(standing(10));
			}
			for (int pinsLeft : tenth) {
				assertFalse(game.isGameOver());
				game.updateGameForPinsStanding(standing(pinsLeft));
			}
			Scores scores = game.getScoresForPlayer(bowler);
			assertTrue(game.isGameOver());
			assertEquals(0, scores.getScoreThroughFrame(8));
			assertEquals(0, scores.getSubscore(4, 1));
			assertEquals(tenth == spareTenth, scores.isSpare(9, 1));
			assertFalse(scores.isStrike(9, 1));
			assertEquals(tenth == spareTenth ? 15 : 7, scores.getScoreThroughFrame(9));
		}
	}

	/**
	 * Pins still standing are counted by the spot they stand on, once the rake has come down after
	 * the ball is done: with two standing pins that traded spots and the 10 pin knocked off the
	 * deck, nine stand and the throw knocked one down.
	 */
	@Test
	public void countsStandingPinsThatTradedSpots() {
		BowlingSimulation simulation = new BowlingSimulation();
		Ball ball = new Ball(7, false, null, simulation);
		// Below the lane, so the ball is done bowling.
		ball.setCenterOfMassPosition(new Vector3(0, -1, 0));
		simulation.setPhysicsBall(ball);
		simulation.resetRakeTrigger();
		Point3D spot = new Point3D();
		for (int pin = 0; pin < 2; pin++) {
			Pins.getPinCenter(1 - pin, spot);
			simulation.getBowlingPin(pin).setCenterOfMassPosition(new Vector3(spot.x, spot.y, spot.z));
		}
		Pins.getPinCenter(9, spot);
		simulation.getBowlingPin(9).setCenterOfMassPosition(new Vector3(spot.x + 0.5f, spot.y, spot.z));
		for (int step = 0; step < 40; step++) {
			simulation.update(0.1f);
		}
		assertEquals(Pins.ALL_PINS & ~Pins.PIN10, simulation.getStandingPins());

		Player bowler = new Player("Bowler") {};
		Game game = new Game(null, new Player[] {bowler}, null, Game.GameType.ProgressivePinfall, null);
		game.updateGameForPinsStanding(simulation.getStandingPins());
		assertEquals(1, game.getScoresForPlayer(bowler).getSubscore(0, 0));
	}
}
