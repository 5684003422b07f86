/*
 * Runs an automated gameplay check: initialize loads a practice game with a fixed venue, oil
 * pattern and ball, and each roll replays one stored shot configuration through a computer player.
 * For each roll, the ball's first pin contact is compared with a recorded point. The public
 * methods startNextPerformanceTest, recordPinsKnockedOver and handleTestGameCompleted are the
 * per-roll entry points. currentConfigIndex, advanced only by the contact callback, is the shared
 * cursor that ties rolls, configurations and result lists together. Frame rates are sampled every
 * second while CheatCodes.testingPerformance is true, and after the last configuration
 * assessResults reports the average frame rate and a pass or fail for each roll.
 */
package com.welronix.pbachallenge.util;

import com.welronix.pbachallenge.bullet.collision.narrowphase.Manifold;
import com.welronix.pbachallenge.bullet.linearmath.Vector3;
import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.CheatCodes;
import com.welronix.pbachallenge.game.ComputerPlayer;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.GameControllerFactory;
import com.welronix.pbachallenge.game.GameSeries;
import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.game.OilPattern;
import com.welronix.pbachallenge.physics.Ball;
import com.welronix.pbachallenge.physics.BowlingSimulation;
import com.welronix.pbachallenge.physics.PhysicsSimulation;
import com.welronix.pbachallenge.ui.ForfeitGameMessage;
import com.welronix.pbachallenge.ui.Tutorials;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.ui.dialogs.DebugAlert;
import com.welronix.pbachallenge.userdata.GameState;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.ui.Director;
import com.welronix.util.Assert;
import com.welronix.util.Log;
import com.welronix.util.RunnableWith1Parameter;

import java.util.ArrayList;
import java.util.List;

public class GameplayPerformanceMeasurer
{
  /**
   * Player name passed to ComputerPlayer.getPlayer for the practice series; runPerformanceTest
   * casts the bowling player to ComputerPlayer so it can set the shot parameters directly.
   */
  private static final String AI_PLAYER = "chris_barnes";

  /**
   * Created eagerly, while configs is static and shared, so every caller works with the same
   * cursor and result lists.
   */
  private static GameplayPerformanceMeasurer instance = new GameplayPerformanceMeasurer();
  private static List<GameplayPerformanceTestConfiguration> configs = new ArrayList<GameplayPerformanceTestConfiguration>();
  /**
   * One entry per roll, where index i belongs to configs.get(i); assessResults asserts that this
   * list and pinsKnockedOver end up the same size.
   */
  private List<Float> differenceLengths;
  private List<Integer> pinsKnockedOver;
  /**
   * One sample per TIME_BETWEEN_PERFORMANCE_CHECKS while testing; calculateOverallFrameRate
   * averages them.
   */
  private List<Float> frameRates;

  private OilPattern pattern;
  private Location location;

  private int currentConfigIndex;
  /**
   * Handle of the pending frame-rate task, kept so that rescheduling can cancel the previous one;
   * reset sets it back to null.
   */
  private Object frameRateReceipt;

  /**
   * Largest horizontal distance, in world position units, between the expected and actual first
   * contact for a roll to pass.
   */
  private static final float MAX_BALL_OFFSET_TOLERANCE = 0.0002f;
  private static final float TIME_BETWEEN_PERFORMANCE_CHECKS = 1; //seconds

  private BowlingBall ball;

  /**
   * Constructor arguments are power, position, angle, spin, expected pins and expected
   * first-contact point, so the first entry is power 0.90 and spin 16.64 and expects 5 pins. List
   * order matters because assessResults pairs roll i with configs.get(i). Each target has y = 0
   * because the comparison ignores y.
   */
  static
  {
    final Vector3 contactPointTarget = new Vector3(-0.21208005f, 0f, -18.542751f);
    configs.add(new GameplayPerformanceTestConfiguration(0.90f, 0.1068987f, -0.004521005f, 16.64f, 5, contactPointTarget));

    final Vector3 contactPointTarget2 = new Vector3(0.048092186f, 0f, -18.251238f);
    configs.add(new GameplayPerformanceTestConfiguration(0.80f, 0.1502347f, -0.001225789f, 1.45f, 9, contactPointTarget2));

    final Vector3 contactPointTarget3 = new Vector3(-0.0070425323f, 0f, -18.228077f);
    configs.add(new GameplayPerformanceTestConfiguration(0.70f, -0.1555452f, -0.01790117f, 5.52f, 8, contactPointTarget3));

    final Vector3 contactPointTarget4 = new Vector3(0.3629492f, 0f, -18.799364f);
    configs.add(new GameplayPerformanceTestConfiguration(0.60f, -0.4506687f, -0.0007892027f, -13.31f, 4, contactPointTarget4));

    final Vector3 contactPointTarget5 = new Vector3(0.18944815f, 0f, -18.504055f);
    configs.add(new GameplayPerformanceTestConfiguration(0.80f, -0.4554322f, -0.005955081f, -11.08f, 6, contactPointTarget5));

    final Vector3 contactPointTarget6 = new Vector3(-0.052862145f, 0f, -18.258978f);
    configs.add(new GameplayPerformanceTestConfiguration(1.00f, -0.1035077f, -0.01801331f, 15.90f, 10, contactPointTarget6));
  }

  public static GameplayPerformanceMeasurer getInstance()
  {
    return instance;
  }

  /**
   * Performs initialization for the performance testing functionality.
   */
  public void initialize()
  {
    AnimationDialog.showDialog(null, "Test Performance",
                               "A practice game will now be loading to perform performance testing. Ensure your device's screen won't turn off.",
                               null, "OK", null);

    // Runs before frame sampling starts so the frameRates list exists for the first sample and the
    // rolls start again at configuration 0.
    reset();

    Tutorials.setAllTutorialsDisplayed(true);
    location = Location.getLocation("the_dive");
    pattern = OilPattern.BLOCK;
    // The same ball is used for every roll; runPerformanceTest uses its effective power to derive
    // the shot speed.
    ball = BowlingBall.getBowlingBall(4000);
    scheduleFrameRateMeasurement();
    startNewTestGame();
  }

  /**
   * Resets instance variables and prepares them for measurement gathering of the next test.
   */
  private void reset()
  {
    currentConfigIndex = 0;
    differenceLengths = new ArrayList<Float>();
    pinsKnockedOver = new ArrayList<Integer>();
    frameRateReceipt = null;
    frameRates = new ArrayList<Float>();
  }

  /**
   * Continues with next performance test if not yet finished, or assesses the final results
   */
  public void handleTestGameCompleted()
  {
    // Testing is done once the cursor reaches configs.size(). Because only the contact callback
    // advances the cursor, a roll whose ball never touches a pin does not move the run forward.
    if (configs.size() <= currentConfigIndex) // Test game is done
    {
      // Clearing the flag stops measureFrameRate from rescheduling itself, which ends the sampling
      // chain.
      CheatCodes.testingPerformance = false;
      assessResults(pinsKnockedOver, differenceLengths, calculateOverallFrameRate());

      // Clear the forfeit state after testing
      final SaveGame saveGame = SaveManager.getCurrentSaveGameOrNull();
      // Finishes the current normal-category series as forfeited, repeating until no forfeit is
      // required, as startNewTestGame also does before each game.
      while (ForfeitGameMessage.startingGameRequiresForfeit(saveGame)) // Clean up any forfeitable states
        saveGame.gameStates.finishGameSeries(saveGame.gameStates.getCurrentState(GameSeries.Category.Normal), GameState.GameFinishReason.FORFEITED);
    }
    else // Continue with test games
    {
      startNewTestGame();
    }
  }

  public void startNextPerformanceTest(final GameController gameController)
  {
    // Reads the configuration at the current cursor; configs.get throws IndexOutOfBoundsException
    // if this is called after the cursor has reached configs.size().
    runPerformanceTest(gameController, configs.get(currentConfigIndex));
  }

  public void recordPinsKnockedOver(final int pinsKnockedOver)
  {
    // Appended in call order, so there must be one call per roll, made in configuration order, for
    // assessResults to line it up with differenceLengths.
    this.pinsKnockedOver.add(pinsKnockedOver);
  }

  /**
   * Starts a practice game set to the currently specified location and oil pattern
   */
  private void startNewTestGame()
  {
    // Two nested main-thread tasks, each delayed 0.1 s: the outer one clears forfeits, sets the
    // venue and waits for the alley, and the inner one builds the practice game and its
    // controller.
    Director.runOnMainThread("loadVenueForPerformanceTesting", () -> {
      final SaveGame saveGame = SaveManager.getCurrentSaveGameOrNull();
      Assert.notNull(saveGame, "Current save game is null!");

      while (ForfeitGameMessage.startingGameRequiresForfeit(saveGame)) // Clean up any forfeitable states
        saveGame.gameStates.finishGameSeries(saveGame.gameStates.getCurrentState(GameSeries.Category.Normal), GameState.GameFinishReason.FORFEITED);

      saveGame.gameScene.setLocation(location);
      // Blocks until the alley is loaded, so the inner task only builds a controller for a ready
      // alley.
      saveGame.gameScene.getAlley().waitAlleyLoaded();

      Director.runOnMainThread("doLoadVenueForPerformanceTesting", () -> {
        saveGame.gameScene.getMainMenu().setOnScreen(false);
        Log.i("Testing " + location.getName() + " with oil pattern " + pattern.getDisplayName());

        // The practice series uses the AI_PLAYER computer bowler, which is what allows the cast in
        // runPerformanceTest.
        final GameSeries.PracticeGameSeries series = new GameSeries.PracticeGameSeries(ComputerPlayer.getPlayer(AI_PLAYER), pattern, location, false);

        final GameState state = new GameState(saveGame, series);
        state.startNextGame();
        Assert.isTrue(saveGame.gameStates.addCurrentState(state), "GameplayPerformanceMeasurer: saveGame.gameStates.addCurrentState(state) is false");

        final GameController controller = GameControllerFactory.makeController(state);
        saveGame.gameScene.setController(controller);
        controller.skipAnimationsLater();
      }, 0.1f);
    }, 0.1f);
  }


  /**
   * Runs a gameplay performance test with the given configuration.
   */
  private void runPerformanceTest(final GameController gameController, final GameplayPerformanceTestConfiguration test)
  {
    // The cast holds for games started by startNewTestGame, whose series bowler is a
    // ComputerPlayer.
    ComputerPlayer bowlingPlayer = (ComputerPlayer)gameController.getBowlingPlayer();
    final BowlingSimulation bowlingSimulation = gameController.getSimulation().getSimulation();

    // Speed is derived from the test power and the ball's effective power; the raw power is also
    // passed on separately.
    bowlingPlayer.setSpeed(BowlingBall.getSpeedFromUser(test.getPower(), ball.getEffectivePower()));
    bowlingPlayer.setPowerToUse(test.getPower());
    bowlingPlayer.setAngle(test.getAngle());
    bowlingPlayer.setPosition(test.getPosition());
    bowlingPlayer.setInitialSpin(test.getSpin());

    // The test ball is set and prepared before bowl so that the simulation starts with it.
    gameController.getBallController().setCurrentBall(ball);
    gameController.getBallController().prepareCurrentBallForBowling(false);

    bowlingSimulation.bowl(gameController.saveGame, bowlingPlayer);
    gameController.setState(GameController.GameControllerState.BOWLING);

    // The listener is attached on a background thread 0.1 s after bowling starts. Its callback
    // stores the distance at the current cursor and then advances the cursor.
    Director.runOnBackgroundThread(() -> {
      final Ball physicsBall = gameController.getBallController().getPhysicsBall();
      physicsBall.addContactListener(GameplayPerformanceMeasurer.this.new PhysicsVerificationContactListener(physicsBall, test.getExpectedContactPosition(), (Float differenceLength) -> {
        // Inserting at currentConfigIndex keeps the list index equal to the configuration index
        // that assessResults reads with configs.get(i).
        GameplayPerformanceMeasurer.this.differenceLengths.add(currentConfigIndex, differenceLength);
        currentConfigIndex += 1; // Move on to the next configuration
      }));
    }, 0.1f);
  }

  /**
   * Starts getting frame rate measurements
   */
  private void scheduleFrameRateMeasurement()
  {
    // Cancels any pending measurement first, so only one sampling chain runs at a time.
    Director.cancelRunOnMainThread(frameRateReceipt);
    frameRateReceipt = Director.runOnMainThread("scheduleFrameRateMeasurement", this::measureFrameRate, TIME_BETWEEN_PERFORMANCE_CHECKS);
  }

  /**
   * Records the frame rate, then schedules the next measurement
   */
  private void measureFrameRate()
  {
    // Samples the apparent frame rate now; the chain continues only while testingPerformance is
    // true.
    frameRates.add(Director.getApparentFrameRate());
    if (CheatCodes.testingPerformance)
      scheduleFrameRateMeasurement();
  }

  /**
   * Calculates the frame rate overall
   *
   * @return the frame rate
   */
  private float calculateOverallFrameRate()
  {
    float frameRateSum = 0;
    for(final float frameRate : frameRates)
    {
      frameRateSum += frameRate;
    }
    // Arithmetic mean, so samples of 58, 60 and 62 give 60; with no samples, float 0/0 gives NaN.
    return frameRateSum / frameRates.size();
  }

  /**
   * Checks if performance testing was successful
   *
   * @param frameRate
   */
  private void assessResults(final List<Integer> pinsKnockedOver, final List<Float> differenceLengths, final float frameRate)
  {
    // Assess physics by calculating the average differences in distance from contact location
    float differenceLengthSum = 0;
    for(final float differenceLength : differenceLengths)
    {
      differenceLengthSum += differenceLength;
    }
    // The average appears only in the report; pass or fail uses each roll's own distance.
    final float averageDifferenceLength = differenceLengthSum / differenceLengths.size();

    // Report the results
    final StringBuilder message = new StringBuilder();
    message.append("Overall frame rate: ").append(frameRate);
    message.append("\n\nAverage difference between expected and actual positions where the ball hit the pins: ");

    message.append(averageDifferenceLength);
    message.append("\n\nFailure threshold: ").append(MAX_BALL_OFFSET_TOLERANCE).append("\n");

    Assert.isTrue(differenceLengths.size() == pinsKnockedOver.size(), "differenceLengths (" + differenceLengths.size() + ") and pinsKnockedOver (" + pinsKnockedOver.size() + ") do not have the same size!");

    boolean allTestsPassed = true;
    for(int i = 0; i < differenceLengths.size(); ++i)
    {
      final int pinsKnockedOverThisTest = pinsKnockedOver.get(i);
      final int expectedPinsKnockedOverThisTest = configs.get(i).getExpectedScore();
      // A roll passes only if both checks hold: for example, the first configuration passes with 5
      // pins and a distance of 0.00015, but fails with 4 pins or with a distance of 0.0003.
      final boolean thisTestPassed = differenceLengths.get(i) <= MAX_BALL_OFFSET_TOLERANCE && pinsKnockedOverThisTest == expectedPinsKnockedOverThisTest;
      if (!thisTestPassed) allTestsPassed = false;

      message.append("Roll ").append(i + 1).append(" pins knocked over: ").append(pinsKnockedOverThisTest).append(". Expected: ").append(expectedPinsKnockedOverThisTest).append("\n");
      message.append("Roll ").append(i + 1).append(" position error amount: ").append(differenceLengths.get(i)).append("\n");
      message.append("Roll ").append(i + 1).append(": ").append(thisTestPassed ? "PASSED" : "FAILED").append("\n\n");
    }

    message.append("Physics verification ").append(allTestsPassed ? "PASSED" : "FAILED");

    // The report is shown in a debug alert on the main thread after 0.1 s.
    Director.runOnMainThread("performanceTestResults", () -> DebugAlert.ShowAlert("Testing Complete", message.toString(), "OK", null), 0.1f);
  }

  /**
   * A contact listener for a ball. It will be used to get the first contact point with the pin.
   * It also will remove the contact listener after it is executed, since only the first point of contact
   * is relevant.
   */
  private class PhysicsVerificationContactListener implements Ball.BallPinContactListener
  {
    /**
     * Set on the first call so that later contacts are ignored even if contacted runs again.
     */
    boolean contactedWithFirstPin;
    Ball physicsBall;
    Vector3 expectedContact;
    RunnableWith1Parameter<Float> callBack;

    PhysicsVerificationContactListener(final Ball physicsBall, final Vector3 expectedContact, final RunnableWith1Parameter<Float> callBack)
    {
      this.physicsBall = physicsBall;
      this.expectedContact = expectedContact;
      this.callBack = callBack;
    }

    @Override
    public void contacted(PhysicsSimulation simulation, Manifold[] manifolds)
    {
      if (!contactedWithFirstPin) // Only record the first contact point
      {
        contactedWithFirstPin = true;
        // The listener removes itself because only the first pin contact is measured.
        physicsBall.removeContactListener(this);

        final int numContactPoints = manifolds.length;
        // The first contact must arrive as exactly one manifold, and only its first contact point
        // is used.
        Assert.isTrue(numContactPoints == 1, "Too many contact points! Expected: 1. Actual: " + numContactPoints);

        // Record the contact point
        final Vector3 actualContact = new Vector3();
        // Takes the world-space position on body A of the first contact point.
        manifolds[0].getContactPoint(0).getWorldPositionOnA(actualContact);

        // Calculate the difference in the ball's contact position compared to the expected location
        final Vector3 differenceVector = new Vector3();
        Vector3.subtract(expectedContact, actualContact, differenceVector);
        // Only x and z count: for example, an offset of 0.0001 in x and 0.0001 in z gives a length
        // of about 0.000141, which is under the 0.0002 tolerance.
        differenceVector.set(differenceVector.components[0], 0, differenceVector.components[2]); // Ignore the y coordinate
        final float differenceLength = differenceVector.length();

        // With a null callback the distance is computed but not recorded.
        if (callBack != null) callBack.run(differenceLength);
      }
    }
  }
}
