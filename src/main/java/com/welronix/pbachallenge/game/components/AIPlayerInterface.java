/*
 * Runs a computer player's turn by reacting to the game controller's state changes. When the
 * controller enters SETUP with this player to bowl, it waits until a state change is allowed, then
 * on the main thread makes itself the simulation's delegate, lets the player pick a ball, applies
 * any ball override from the rules, bowls and moves the controller to BOWLING. With the
 * performance-testing cheat on, it instead reports finished test games and starts new ones.
 * Entering SETUP mode shows the opponent-turn indicator.
 */
package com.welronix.pbachallenge.game.components;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.CheatCodes;
import com.welronix.pbachallenge.game.ComputerPlayer;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.physics.BowlingSimulation;
import com.welronix.pbachallenge.util.GameplayPerformanceMeasurer;
import com.welronix.ui.Director;

/**
 * This GameComponent deals with actually causing the Player to take a turn.
 */
public class AIPlayerInterface extends PlayerInterface
{

    public AIPlayerInterface(Player player)
    {
        super(player);
    }

    @Override
    public boolean shouldSkip(BowlingSimulationComponent component)
    {
        // Answers true for every component passed, without checking its state.
        return true;
    }

    @Override
    public void didTransition(final GameController controller, GameController.GameControllerState oldState, GameController.GameControllerState newState)
    {
        if (CheatCodes.testingPerformance)
        {
            // In performance-test mode only this player's own throws count: ADVANCE_AFTER_BOWLING
            // ends one test game, and SETUP in frame 0 begins the next.
            if (controller.getBowlingPlayer() == getPlayer() && newState == GameController.GameControllerState.ADVANCE_AFTER_BOWLING)
            {
                GameplayPerformanceMeasurer.getInstance().handleTestGameCompleted();
            }
            else if (controller.getBowlingPlayer() == getPlayer() && newState == GameController.GameControllerState.SETUP)
            {
                if (controller.getFrame() == 0)
                {
                    // Start up the next test throw
                    controller.getSimulation().setDelegate(this);
                    GameplayPerformanceMeasurer.getInstance().startNextPerformanceTest(controller);
                }
            }
        }
        else if (newState == GameController.GameControllerState.SETUP && controller.getGame().getCurrentPlayer() == getPlayer())
        {
            // The turn is deferred until the controller can change state, because it ends in
            // setState(BOWLING); the work itself then runs on the main thread.
            controller.runWhenStateTransitionPossible(new Runnable() {
                public void run()
                {
                    Director.runOnMainThread("didTransition", ()->{
                        BowlingSimulationComponent simulationComponent = controller.getSimulation();
                        simulationComponent.setDelegate(AIPlayerInterface.this);
                        BowlingSimulation sim = simulationComponent.getSimulation();
                        Player player = getPlayer();
                        player.prepareToBowlAtPins(sim.getStandingPins(), sim.getLane().getOilPattern(), controller.getGame());
                        BowlingBall ball = player.getBowlingBall(controller.saveGame);
                        // The cast requires the player behind this interface to be a
                        // ComputerPlayer, or it throws ClassCastException.
                        ComputerPlayer aiPlayer = (ComputerPlayer)player;
                        // The choice is matched by identity against the player's own strike or
                        // spare ball; a null override from the rules keeps the player's choice.
                        if (ball == aiPlayer.getStrikeBall())
                        {
                            BowlingBall rulesOverride = controller.getRules().getOverrideAIStrikeBall();
                            if (rulesOverride != null)
                            {
                                ball = rulesOverride;
                            }
                        }
                        else if (ball == aiPlayer.getSpareBall())
                        {
                            BowlingBall rulesOverride = controller.getRules().getOverrideAISpareBall();
                            if (rulesOverride != null)
                            {
                                ball = rulesOverride;
                            }
                        }
                        controller.getBallController().setCurrentBall(ball);
                        // The ball must be made current and prepared before the simulation bowls
                        // it.
                        controller.getBallController().prepareCurrentBallForBowling(false);
                        sim.bowl(controller.saveGame, player);
                        controller.setState(GameController.GameControllerState.BOWLING);
                        if (CheatCodes.autoPlay)
                        {
                            controller.skipAnimationsLater();
                        }
                    });
                }
            });
        }
        // The superclass is notified on every transition, after any turn has been queued.
        super.didTransition(controller, oldState, newState);
    }

    @Override
    public void didChangeInterfaceMode(Mode oldMode, Mode newMode)
    {
        // Only SETUP mode does anything here; every other mode falls through.
        switch (newMode)
        {
        case SETUP:
            getController().getTurnIndicator().displayOpponentTurn(getPlayer());
            break;
        }
    }
}
