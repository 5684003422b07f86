/*
 * Online-multiplayer local player controls that mirror this player's actions to the remote peer
 * and run a throw countdown on screen. didTransition opens a roll on SETUP when it is this
 * player's turn, which sends a start message, stamps the start time and shows the timer. It closes
 * the roll on PINS_COUNTED, which sends a finish message. actuallyRollBall sends the throw and
 * installs a physics-update action in the dynamics world; that action is removed on
 * ADVANCE_AFTER_BOWLING or when the interface leaves the controller. The ThrowTimer view pulls its
 * numbers back from this object through ThrowTimerSource. Ball choices are sent only when they
 * differ from the last one sent.
 */
package com.welronix.pbachallenge.game.components;

import android.os.SystemClock;

import com.welronix.pbachallenge.bullet.dynamics.dynamics.DiscreteDynamicsWorld;
import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.game.RemotePlayer;
import com.welronix.pbachallenge.game.StoreData;
import com.welronix.pbachallenge.physics.BowlingSimulation;
import com.welronix.pbachallenge.ui.ThrowTimer;
import com.welronix.pbachallenge.ui.ThrowTimerSource;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

public class OnlineMultiplayerLocalPlayerInterface extends LocalPlayerInterface implements ThrowTimerSource
{
	/**
	 * Attached to the scene while this player's roll is waiting; its window being non-null is what
	 * counts as visible.
	 */
	ThrowTimer throwTimerView;
	/**
	 * True between this player's SETUP and PINS_COUNTED; changed only through the setter, so each
	 * flip sends exactly one message.
	 */
	private boolean myRollStartedAndNotYetFinished;
	/**
	 * Milliseconds from SystemClock.elapsedRealtime(), set when a roll opens and read by
	 * getTimeRemaining.
	 */
	private long startWaitingTime;
	private float totalTime;
	private float warningTime;
	private BowlingBall lastSentBall;
	/**
	 * The single action currently registered in the physics world for sending updates, or null.
	 */
	private DiscreteDynamicsWorld.Action remoteInteractionAction;

	public OnlineMultiplayerLocalPlayerInterface(SaveGame saveGame, Player player)
	{
		super(saveGame, player);
		Dictionary options = StoreData.getStoreData().getChildDictionary("multiplayer.timer", true);
		// Both values are in seconds, because getTimeRemaining converts milliseconds with 0.001;
		// they fall back to 15 and 5 when the store data lacks the keys.
		totalTime = options.getFloat("throwTimer", 15);
		warningTime = options.getFloat("warningTime", 5);
		
		throwTimerView = new ThrowTimer(this);

		// Both notifications call the same handler, which is looked up by its name string, so
		// renaming opponentPlayerGone silently breaks these observers.
		NotificationCenter.getDefaultCenter().addObserver(this, "opponentPlayerGone", "PBARoomPeerLeft", null);
		NotificationCenter.getDefaultCenter().addObserver(this, "opponentPlayerGone", "PBAMultiplayerSynchronizationBootRemote", null);
	}

	@Override
	protected void actuallyRollBall(float power, float spin)
	{
		super.actuallyRollBall(power, spin);
		
		BowlingSimulation simulation = getController().getSimulation().getSimulation();
		RemotePlayer.sendRemoteMessage(7, (HumanPlayer)getPlayer(), null, 
				simulation, getController().getBallController().getCurrentBall(), true);
		// Going through the setter removes any action left from an earlier roll before the new one
		// is added, so the world never holds two.
		setRemoteInteractionAction(RemotePlayer.resetAndGetSendPhysicsUpdatesAction(simulation, getSpinController()));
	}

	@Override
	public void removedFromController(GameController controller)
	{
		// Clears the action and the timer before delegating, so nothing stays in the physics world
		// or the scene after removal.
		setRemoteInteractionAction(null);
		setWaitTimerVisible(false);
		super.removedFromController(controller);
	}

	private void setRemoteInteractionAction(DiscreteDynamicsWorld.Action action)
	{
		// Identity guard: passing the current action again does nothing, which prevents a double
		// add; null only removes.
		if (remoteInteractionAction != action)
		{
			if (remoteInteractionAction != null)
			{
				Log.i("local multiplayer interface removing action");
				getController().getSimulation().getSimulation().getWorld().removeAction(remoteInteractionAction);
			}
			
			remoteInteractionAction = action;
			
			if (remoteInteractionAction != null)
			{
				Log.i("local multiplayer interface adding action");
				getController().getSimulation().getSimulation().getWorld().addAction(remoteInteractionAction);
			}
		}
	}
	
	@Override
	public void didTransition(GameController controller, GameController.GameControllerState previousState, GameController.GameControllerState newState)
	{
		super.didTransition(controller, previousState, newState);

		// Compared by reference with the controller's bowling player.
		boolean isMyTurn = (controller.getBowlingPlayer() == this.getPlayer());
		if (newState == GameController.GameControllerState.SETUP)
		{
			// On another player's SETUP this passes false, which sends the finish message only if
			// a roll of ours was still open.
			setMyRollStartedAndNotYetFinished(isMyTurn);
			
			if (isMyTurn)
				setWaitTimerVisible(true);
		}
		else if (newState == GameController.GameControllerState.PINS_COUNTED)
		{
			setMyRollStartedAndNotYetFinished(false);
		}
		else if (newState == GameController.GameControllerState.ADVANCE_AFTER_BOWLING)
		{
			setRemoteInteractionAction(null);
		}
	}
	
	private void setMyRollStartedAndNotYetFinished(boolean rollStarted)
	{
		if (myRollStartedAndNotYetFinished != rollStarted)
		{
			myRollStartedAndNotYetFinished = rollStarted;
			
			if (myRollStartedAndNotYetFinished)
			{
				// tell the other player I've begun a roll
				RemotePlayer.sendRemoteMessage(4, null, null, null);
				// The countdown runs from this moment and is not reset by later calls until the
				// roll closes and opens again.
				startWaitingTime = SystemClock.elapsedRealtime();
			}
			else
			{
				// tell the other player that I've finished a roll
				RemotePlayer.sendRemoteMessage(9, null, null, getController().getSimulation().getSimulation());
			}
		}
	}

	@Override
	public void ballPositioned(float power)
	{
		super.ballPositioned(power);
		RemotePlayer.sendRemoteMessage(6, (HumanPlayer)getPlayer(), null, null, null, false);
	}

	@Override
	protected void didChangeInterfaceMode(Mode oldMode, Mode newMode)
	{
		super.didChangeInterfaceMode(oldMode, newMode);
		
		// Entering SETUP offers the current ball to the peer; leaving SETUP for any mode hides the
		// countdown.
		if (newMode == Mode.SETUP)
			sendBall();
		else
			setWaitTimerVisible(false);
	}

	@Override
	protected void ballChanged(Notification notification)
	{
		super.ballChanged(notification);
		
		if (this.getInterfaceMode() == Mode.SETUP && this.getController().getNextState() != GameController.GameControllerState.BOWLING)
			// didChangeInterfaceMode will take care of first transitions
			sendBall();
	}
	
	private void sendBall()
	{
		// Compared by reference with the last ball sent; lastSentBall starts as null, so the first
		// non-null ball is always sent.
		if (this.getPlayer().getBowlingBall(saveGame) != lastSentBall)
		{
			lastSentBall = this.getPlayer().getBowlingBall(saveGame);
			RemotePlayer.sendRemoteMessage(5, (HumanPlayer)getPlayer(), 
					null, null, lastSentBall, true);
		}
	}

	void setWaitTimerVisible(boolean visible)
	{
		boolean currentlyVisible = (throwTimerView.getWindow() != null);
		if (visible != currentlyVisible)
		{
			if (visible)
				getController().saveGame.gameScene.addSubview(throwTimerView);
			else
				throwTimerView.removeFromParent();
		}
	}
	
	/**
	 * Only hides the view without detaching it, so setWaitTimerVisible still treats it as shown
	 * until removeFromParent runs.
	 */
	void opponentPlayerGone(Notification notification)
	{
		// go ahead and hide the timer when they exit the game
		throwTimerView.setVisible(false);
	}
	
	@Override
	public float getTimeRemaining()
	{
		long now = SystemClock.elapsedRealtime();
		long waitDelta = now - startWaitingTime;
		// Not clamped: with totalTime 15 and 4200 ms elapsed it returns 15 - 4.2 = 10.8, and after
		// 15 s it goes negative.
		return totalTime - waitDelta * 0.001f;
	}

	@Override
	public float getTotalTime()
	{
		return totalTime;
	}
	
	@Override
	public float getWarningTime()
	{
		return warningTime;
	}
}
