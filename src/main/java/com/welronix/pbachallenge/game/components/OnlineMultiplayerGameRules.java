/*
 * Enforces the rules of an online match against a remote opponent: it watches notifications about
 * the room and the link to the opponent, and it decides whether a departure ends the game, counts
 * as a forfeit win or is put off until the game controller is active again. It adds itself as
 * observer and synchronization delegate in addedToController and removes both in
 * removedFromController. The flags winDueToOpponentForfeit, alreadyDisconnected and
 * opponentLeftBehavior are shared by the notification handlers and didTransition. At PINS_COUNTED,
 * after a forfeit, the user picks one of three paths: the remote's turns are bowled automatically,
 * every remaining frame is bowled automatically, or the game ends at once.
 */
package com.welronix.pbachallenge.game.components;

import com.welronix.pbachallenge.game.Game;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.GameController.GameControllerState;
import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.game.Pins;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.game.RemotePlayer;
import com.welronix.pbachallenge.game.Scores;
import com.welronix.pbachallenge.game.data.RewardType;
import com.welronix.pbachallenge.gameservices.multiplayer.MultiplayerRoom;
import com.welronix.pbachallenge.ui.MultiplayerResultScreen;
import com.welronix.pbachallenge.ui.MultiplayerSynchronization;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.ui.dialogs.InboxDialog;
import com.welronix.pbachallenge.userdata.GameState.GameFinishReason;
import com.welronix.pbachallenge.userdata.GameState.Validity;
import com.welronix.pbachallenge.userdata.LocalMultiplayerStatsManager;
import com.welronix.pbachallenge.util.AdManager;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.Director;
import com.welronix.ui.control.DialogView;
import com.welronix.ui.control.DialogView.DialogResult;
import com.welronix.util.Assert;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Random;

public class OnlineMultiplayerGameRules extends GameRules implements MultiplayerSynchronization.MultiplayerSynchronizationDelegate {
    /**
     * What the user chose to do after the opponent forfeited. didTransition, checkGameOver,
     * finishGame, getFinishReason and roomStateChanged all branch on it.
     */
    private enum OpponentLeftBehavior {
        /**
         * not yet asked
         */
        NOT_ASKED,
        /**
         * finish this game alone
         */
        FINISH_ALONE,
        /**
         * skip the remaining frames
         */
        SKIP_REMAINING_FRAMES,
        /**
         * leave immediately
         */
        LEAVE_IMMEDIATELY
    }

    /**
     * Only NOT_ASKED makes didTransition show the prompt, so setting any other value beforehand,
     * as the boot handlers do, skips the prompt.
     */
    private OpponentLeftBehavior opponentLeftBehavior = OpponentLeftBehavior.NOT_ASKED;
    /**
     * Once true, opponentLeavingMatters returns false, so later departure or connection notices no
     * longer end the game.
     */
    private boolean winDueToOpponentForfeit;
    /**
     * Set once a disconnect or departure has been handled. It makes remoteBootedLocalPlayer return
     * early and opponentLeavingMatters return false.
     */
    private boolean alreadyDisconnected;
    /**
     * Set when the opponent leaves while the controller is inactive or paused. The next
     * didTransition handles the departure then.
     */
    private boolean remotePlayerLeavingNeedsHandling;
    /**
     * Holds the dialog that is shown or waiting to be shown, so that endGameToAcceptNewInvitation
     * and the DISPOSED transition can dismiss it.
     */
    private DialogView connectionFailureDialog;
    /**
     * Set by disconnected and consumed by whichever path shows the dialog and finishes the series.
     * Both paths set it back to null.
     */
    GameFinishReason finishReason;
    /**
     * The controller's RemotePlayerInterface component, found in addedToController. It is marked
     * forfeited or disconnected when the opponent goes away.
     */
    private RemotePlayerInterface remoteInterface;
    /**
     * Null until prepareToFinishGame runs, then holds one amount for each entry of
     * getGameOverRewardTypes.
     */
    private int[] gameOverRewardAmounts;
    /**
     * Posted to the main thread once, when the controller reaches DISPOSED.
     */
    private Runnable runToAcceptNewInvitation;
    /**
     * Ensures the stats call that marks a game as started is made only once per game.
     */
    private boolean gameStartRecorded;

    /**
     * Ends the current game so that a new invitation can be accepted. The runnable is kept until
     * DISPOSED. If a dialog is open, dismissing it lets the code waiting on its showModal carry
     * on. Otherwise the series is finished at once as a local forfeit.
     */
    public void endGameToAcceptNewInvitation(Runnable runToAcceptNewInvitation) {
        this.runToAcceptNewInvitation = runToAcceptNewInvitation;
        DialogView connectionFailureDialog = this.connectionFailureDialog;
        if (connectionFailureDialog != null) {
            connectionFailureDialog.dismiss();
        } else {
            getController().saveGame.gameStates.finishGameSeries(getController().getGameState(), GameFinishReason.FORFEITED);
        }
    }

    @Override
    public void didTransition(GameController gameController, GameController.GameControllerState oldState, GameController.GameControllerState newState) {
        super.didTransition(gameController, oldState, newState);
        // A departure that was put off while inactive or paused is handled on the first transition
        // after it.
        if (remotePlayerLeavingNeedsHandling) {
            handleRemotePlayerLeaving();
        }
        // The first transition to any state other than NEW_GAME records the game as started, with
        // a score of 0.
        if (newState.getStateBasic() != GameControllerState.NEW_GAME) {
            if (!gameStartRecorded) {
                gameStartRecorded = true;
                LocalMultiplayerStatsManager.updateMultiplayerState(gameController.saveGame, true, 0);
            }
        }

        if (newState == GameControllerState.PINS_COUNTED) {
            Game currentGame = gameController.getGame();
            // The stats get the human's score through frame 9. The flag argument is false once the
            // win came from the opponent's forfeit.
            LocalMultiplayerStatsManager.updateMultiplayerState(gameController.saveGame, !winDueToOpponentForfeit, currentGame.getScoresForPlayer(currentGame.getHumanPlayer()).getScoreThroughFrame(9));
            Player playerScoringBalls;
            boolean playGame;
            // Only bowls automatically after a forfeit. FINISH_ALONE bowls just the remote
            // player's turns and stops when the human is up again. SKIP_REMAINING_FRAMES bowls for
            // whoever is current until the game is over. LEAVE_IMMEDIATELY bowls nothing and
            // finishes the series.
            do {
                playerScoringBalls = currentGame.getCurrentPlayer();
                if (winDueToOpponentForfeit) {
                    // The prompt sets opponentLeftBehavior to some other value, so it shows at
                    // most once per game.
                    if (opponentLeftBehavior == OpponentLeftBehavior.NOT_ASKED) {
                        promptUserToFinishGameAlone();
                    }
                    if (opponentLeftBehavior == OpponentLeftBehavior.FINISH_ALONE) {
                        playGame = playerScoringBalls instanceof RemotePlayer;
                    } else if (opponentLeftBehavior == OpponentLeftBehavior.LEAVE_IMMEDIATELY) {
                        leaveGameAfterOpponentForfeit();
                        playGame = false;
                    } else {
                        playGame = true;
                    }
                } else {
                    playGame = false;
                }

                if (playGame) {
                    // Rolls balls for this player until the turn passes to someone else or the
                    // game ends.
                    while (currentGame.getCurrentPlayer() == playerScoringBalls && !gameController.getGame().isGameOver()) {
                        Scores scores = currentGame.getScoresForPlayer(playerScoringBalls);
                        // When no spare is possible, the mask with all pins is passed.
                        if (!scores.sparePossible(scores.getFrame(), scores.getBalls())) {
                            currentGame.updateGameForPinsStanding(Pins.ALL_PINS);
                        } else {
                            // When a spare is possible, the mask is built from the subscore of the
                            // previous ball. For example, a subscore of 7 sets pins 0, 1 and 2,
                            // which is 10 - 7 = 3 pins.
                            int startingBalls = scores.getSubscore(scores.getFrame(), scores.getBalls() - 1);
                            int standingPins = 0;
                            for (int pin = 0; pin < 10 - startingBalls; pin++) {
                                standingPins = Pins.setPin(standingPins, pin, true);
                            }
                            currentGame.updateGameForPinsStanding(standingPins);
                        }
                    }
                    // Makes the next reset use a full rack with nothing carried over, since the
                    // lane did not produce this result.
                    pinsToReset = Pins.ALL_PINS;
                    pinsToSave = 0;
                }

            } while (playGame && !currentGame.isGameOver());
        }

        if (newState == GameControllerState.GAME_OVER) {
            LocalMultiplayerStatsManager.updateMultiplayerState(gameController.saveGame, false, 0);
        }
        if (newState == GameControllerState.DISPOSED) {
            LocalMultiplayerStatsManager.updateMultiplayerState(gameController.saveGame, false, 0);

            // The room is left here only when the game ended as a local forfeit.
            if (gameController.getGameState().getValidity() == Validity.FORFEITED) {
                gameController.getGame().getRoom().getRoom().leave();
            }
            if (connectionFailureDialog != null) {
                connectionFailureDialog.dismiss();
            }
            // The field is cleared before the runnable is posted, so a later DISPOSED transition
            // cannot run it a second time.
            final Runnable runToAcceptNewInvitation = this.runToAcceptNewInvitation;
            if (runToAcceptNewInvitation != null) {
                this.runToAcceptNewInvitation = null;
                Director.runOnMainThread("didTransition", runToAcceptNewInvitation);
            }
        }
    }

    @Override
    protected boolean checkGameOver() {
        // Choosing to leave now, after a forfeit win, also ends the game, even though frames
        // remain.
        return super.checkGameOver() || (winDueToOpponentForfeit && opponentLeftBehavior == OpponentLeftBehavior.LEAVE_IMMEDIATELY);
    }

    @Override
    protected void finishGame() {
        LocalMultiplayerStatsManager.updateMultiplayerState(getController().saveGame, false, 0);
        // On the leave-now path the series is finished by leaveGameAfterOpponentForfeit, so the
        // base finish is skipped.
        if (winDueToOpponentForfeit && opponentLeftBehavior == OpponentLeftBehavior.LEAVE_IMMEDIATELY) {
            return;
        }

        super.finishGame();
    }

    @Override
    public void addedToController(GameController controller) {
        NotificationCenter ribbon = NotificationCenter.getDefaultCenter();
        // Observers are registered by method name, so renaming any handler below stops its
        // notification from arriving. The peer-left and state-change notices are limited to this
        // game's room. The others come from any sender.
        ribbon.addObserver(this, "remoteBootedLocalPlayer", "PBARemotePlayerBooted", null);
        MultiplayerRoom room = controller.getGame().getRoom().getRoom();
        ribbon.addObserver(this, "remotePlayerLeft", "PBARoomPeerLeft", room);
        ribbon.addObserver(this, "roomStateChanged", "PBARoomStateChanged", room);
        ribbon.addObserver(this, "noInternetConnection", "PBAMultiplayerSynchronizationNoNet", null);
        ribbon.addObserver(this, "bootRemotePlayerAndFinishAlone", "PBAMultiplayerSynchronizationBootRemote", null);
        ribbon.addObserver(this, "prepareToLeaveGameBecauseOfUnresponsiveOpponent", "PBAMultiplayerSynchronizationLeaveGame", null);
        MultiplayerSynchronization.setMultiplayerSynchronizationDelegate(this);

        // Takes the first RemotePlayerInterface component. The assert then requires one before the
        // base setup runs.
        for (GameController.GameComponent component : controller.getComponents()) {
            if (component instanceof RemotePlayerInterface) {
                remoteInterface = (RemotePlayerInterface)component;
                break;
            }
        }
        Assert.notNull(remoteInterface, "remoteInterface is null");
        super.addedToController(controller);
    }

    @Override
    public void removedFromController(GameController controller) {
        // Expects to still be the synchronization delegate, set in addedToController. It then
        // clears the delegate and every notification observer this object added.
        Assert.isTrue(MultiplayerSynchronization.getMultiplayerSynchronizationDelegate() == this, "online multiplayer game rules not multiplayer synchronization delegate when being removed from controller");
        MultiplayerSynchronization.setMultiplayerSynchronizationDelegate(null);
        NotificationCenter.getDefaultCenter().removeObserver(this);
    }

    @Override
    public int[] getGameOverRewardAmounts() {
        return gameOverRewardAmounts;
    }

    @Override
    public boolean playerCanEarn300Ring(Player player) {
        // Only the human player can earn the 300 ring. The remote player cannot.
        return player instanceof HumanPlayer;
    }

    @Override
    public boolean getChallengeCompleted() {
        return getController().saveGame.multiplayer.getChallengeCompleted();
    }

    @Override
    public String getChallengeDescription() {
        return getController().saveGame.multiplayer.getChallengeDescription();
    }

    @Override
    public RewardType getChallengeRewardType() {
        // The reward type and the reward amount below are both looked up for the multiplayer
        // challenge's current day.
        return getController().saveGame.multiplayer.getRewardType(getController().saveGame.multiplayer.getToday());
    }

    @Override
    public int getChallengeRewardAmount() {
        return getController().saveGame.multiplayer.getRewardAmount(getController().saveGame.multiplayer.getToday());
    }

    @Override
    public boolean hasChallenge() {
        return true;
    }

    @Override
    public RewardType[] getGameOverRewardTypes() {
        // Order matters: prepareToFinishGame fills the amounts in the same order, tickets first
        // and then EXP.
        return new RewardType[] { RewardType.TICKETS, RewardType.EXP };
    }

    @Override
    public boolean getGameEndedWell() {
        // Identity comparison with the shared human player. A tie or an opponent win gives false.
        return getWinningPlayer() == HumanPlayer.getSharedHumanPlayer();
    }

    @Override
    public boolean canMulliganBadThrow(GameController controller) {
        return false;
    }

    @Override
    public boolean getGameOverCrowdIsHappy() {
        return getGameEndedWell();
    }

    @Override
    public boolean canUseSpecials() {
        return false;
    }

    @Override
    protected GameFinishReason getFinishReason() {
        // A forfeit win counts as a remote forfeit unless the user finished the game alone, which
        // counts as completed, the same as a game without a forfeit.
        if (winDueToOpponentForfeit && opponentLeftBehavior != OpponentLeftBehavior.FINISH_ALONE) {
            return GameFinishReason.FORFEITED_REMOTELY;
        }
		return GameFinishReason.COMPLETED;
	}

    @Override
    protected void prepareToFinishGame() {
        Game game = getController().getGame();
        int originalWinPayout = game.getRoom().getOriginalWinPayout();
        int originalLosePayout = game.getRoom().getOriginalLosePayout();
        // Without a non-human player the opponent scores 0, so any human score above 0 wins.
        int opponentScore = game.getNonHumanPlayer() == null ? 0 : game.getScoresForPlayer(game.getNonHumanPlayer()).getScoreThroughFrame(9);
        int playerScore = game.getScoresForPlayer(game.getHumanPlayer()).getScoreThroughFrame(9);
        // A forfeit win keeps the win payout even when the human is behind on score.
        if (playerScore > opponentScore || winDueToOpponentForfeit) {
            // game won (aka the human player won), or game won by opponent's forfeit
            // do nothing
        } else if (playerScore < opponentScore) {
            // game lost
            originalWinPayout = originalLosePayout;
        } else {
            // game tied
            originalWinPayout = (originalWinPayout + originalLosePayout) / 10 * 5;
        }

        // Tickets and EXP get the same amount.
        gameOverRewardAmounts = new int[] { originalWinPayout, originalWinPayout };
    }

    @Override
    public boolean checkChallengeCompleted() {
        return getController().saveGame.multiplayer.checkChallengeCompleted(getController().getGameContext());
    }

    @Override
    public void advanceAfterGameOver() {
        // The ad point depends on whether the human won. The result screen is shown only from the
        // ad callback.
        AdManager.hitAdPoint(getController().saveGame, getGameEndedWell() ?
                AdManager.Point.MULTIPLAYER_GAME_ENDED_WELL :
                AdManager.Point.MULTIPLAYER_GAME_ENDED_POORLY, () -> {
            MultiplayerResultScreen nextScreen = new MultiplayerResultScreen(getController().getGameState(), getController().getGame());
            nextScreen.show();
        });
    }

    private void promptUserToFinishGameAlone() {
        final String[] messages = {"Opponents are slippery creatures. Sometimes they stay and finish games. Sometimes they don’t. This is one of those second kinds of times.",
                "Your opponent has disconnected. But remember, if you let them go, and they come back, then it was truly meant to be. (note: they won’t be coming back)",
                "Your opponent has disconnected. Not like a cyborg, more like somebody who is having technical difficulty with their mobile device. So kind of like a cyborg.",
                "Your opponent has disconnected. But don’t think of it as “losing an opponent.” Think of it as “winning the game because they left.”",
                "Your opponent is a brilliant surgeon and was called away to perform an emergency operation. Hopefully he is a better doctor than a bowler...",
                "Your opponent isn’t half the bowler you are. Apparently their internet connection isn’t half as good either...",
                "Your opponent is, like, splitsville, man. Dig it.",
                "Your opponent had to step away to take an important phone call. They were playing on their phone. These things happen.",
                "Obviously your opponent was just too intimidated by your bowling prowess to continue. This is the curse of being such a good bowler.",
                "Your opponent just got real sleepy and had to take a break for an emergency nap. Emergency naps are totally a real thing. Don’t judge.",
                "Your opponent is a big deal defense attorney and was called away for an arraignment hearing. Hopefully she is a better lawyer than a bowler...",
                "Unfortunately, your opponent had some urgent business to attend to. Like forfeiting this game... Burn.",
                "We have no reason to believe that spontaneous human combustion has anything to do with your opponent’s disconnection. That is all.",
                "Your opponent has disappeared. We haven’t completely ruled out alien abduction, but it seems pretty unlikely. Still, crop circles...",
                "Your opponent is a super successful wall street tycoon and had to step away to amalgamate her holdings or something. Business people. (shrug)",
                "Your opponent had to step away for a quick milk and cookie break. Take from that what you will.",
                "You opponent is an astronaut and lost his internet connection when he passed behind an asteroid. Space travel is such a hassle.",
                "Your opponent has disappeared. We can’t be certain that magic was involved, but we have brought a few wizards in for questioning. Standard procedure.",
                "Attention: Your opponent has left the building. There will be no encore, your opponent has left the building.",
                "Your opponent has disappeared in a plume of smoke. We aren’t saying she was a ninja, but she did slip away like a shadow in the night. So there’s that.",
                "Opponents: can’t live with ‘em. Can’t finish a multiplayer game without ‘em. Wait...yes you can!",
                "I’m sure your opponent had a good reason for disconnecting. Like...maybe they, um...won the lottery. Yeah, that’s probably what happened."
        };
        // A random message is picked from the list. The dialog is kept in the field while it is up
        // so other paths can dismiss it.
        connectionFailureDialog = AnimationDialog.createDialog(getController().saveGame, "Opponent Forfeited", messages[Random.sharedRandom.nextInt(messages.length)],"Continue this game alone?", "Continue", "Leave Now");
        DialogResult result = connectionFailureDialog.showModal().getResult();
        connectionFailureDialog = null;
        // OK means finish alone. Any other result means skip the remaining frames. The analytics
        // event is logged before the DISMISSED override below, so a dismissal is logged as
        // "Leave".
        opponentLeftBehavior = result == DialogResult.OK ? OpponentLeftBehavior.FINISH_ALONE : OpponentLeftBehavior.SKIP_REMAINING_FRAMES;
        Analytics.logEvent("Multiplayer Game Disconnected", opponentLeftBehavior == OpponentLeftBehavior.FINISH_ALONE ? "Continue" : "Leave", "action");
        if (result == DialogResult.DISMISSED) {
            opponentLeftBehavior = OpponentLeftBehavior.LEAVE_IMMEDIATELY;
        }
    }

    /**
     * Handles the notice that the opponent removed the local player. It is ignored once a
     * disconnect has been handled.
     */
    void remoteBootedLocalPlayer(Notification notification) {
        if (alreadyDisconnected) {
            return;
        }

        Game currentGame = getController().getGame();
        Player currentPlayer = currentGame.getCurrentPlayer();
        GameController.GameControllerState state = getController().getState();
        boolean potentiallyActive = state.isInactive() || state.isPaused();
        // When it is the remote player's turn and the state is neither inactive nor paused, the
        // notice is handled as the opponent leaving instead.
        if (currentPlayer instanceof RemotePlayer && !potentiallyActive) {
            remotePlayerLeft(null);
            return;
        }

        // Otherwise the local player forfeits: the room is left, the series is finished as
        // FORFEITED, and the timeout dialog is shown now or once the inbox closes.
        alreadyDisconnected = true;
        getController().getGame().getRoom().getRoom().leave();
        getController().saveGame.gameStates.finishGameSeries(getController().getGameState(), GameFinishReason.FORFEITED);
        if (InboxDialog.isInboxDisplaying()) {
            NotificationCenter.getDefaultCenter().addObserver(this, "showBootedFromGameDialog", "inboxStoppedDisplaying", null);
        } else {
            AnimationDialog.showDialog(getController().saveGame, "Timed Out", "You took too long on your turn and your opponent has left the game. This game will appear on your record as a forfeit.", "Game Over", "OK", null);
        }
    }

    private void showBootedFromGameDialog(Notification notif) {
        // Removes the inbox observer first, so the dialog is shown only once.
        NotificationCenter.getDefaultCenter().removeObserver(this, "inboxStoppedDisplaying", null);
        AnimationDialog.showDialog(getController().saveGame, "Timed Out", "You took too long on your turn and your opponent has left the game. This game will appear on your record as a forfeit.", "Game Over", "OK", null);
    }

    void remotePlayerLeft(Notification notification) {
        if (opponentLeavingMatters()) {
            Log.d("remotePlayerLeft: opponent leaving does matter");
            // An invited opponent who leaves ends the game through disconnected, which also
            // refunds the entry fee. An automatched opponent is handled according to the
            // controller's state.
            if (!getController().getGame().getRemotePlayer().wasAutomatched()) {
                disconnected(true, false);
            } else {
                handleRemotePlayerLeaving();
            }
        } else {
            Log.d("remotePlayerLeft: opponent leaving does not matter");
        }
    }

    private void handleRemotePlayerLeaving() {
        Log.d("handleRemotePlayerLeaving: GameController state: " + getController().getState());
        remotePlayerLeavingNeedsHandling = false;
        switch (getController().getState()) {
            case NEW_GAME: {
                // Before play starts, the opponent leaving ends the game instead of granting a
                // forfeit win.
                disconnected(true, false);
                break;
            }
            case SETUP:
            case BOWLING:
            case RAKE_ADDED:
            case SWEEP_PINS: {
                // During active play, the departure becomes a forfeit win. The rest of the game is
                // settled at the next PINS_COUNTED.
                winDueToOpponentForfeit();
                break;
            }

            case NEW_GAME_INACTIVE:
            case NEW_GAME_PAUSED:
            case SETUP_INACTIVE:
            case SETUP_PAUSED:
            case BOWLING_INACTIVE:
            case BOWLING_PAUSED:
            case RAKE_ADDED_INACTIVE:
            case RAKE_ADDED_PAUSED:
            case SWEEP_PINS_INACTIVE:
            case SWEEP_PINS_PAUSED: {
                // Put off. didTransition calls this method again on the next transition.
                remotePlayerLeavingNeedsHandling = true;
                break;
            }

            case ADVANCE_AFTER_BOWLING:
            case PINS_COUNTED:
            case AFTER_GAME_OVER:
            case DISPOSED: {
                Assert.fail("shouldn't neeed to handle remote player leaving for %s", getController().getState());
                remotePlayerLeavingNeedsHandling = true;
                break;
            }
        }
        // This is set unless handling was deferred, so later calls to
        // opponentLeavingMatters return false.
        if (!remotePlayerLeavingNeedsHandling) {
            alreadyDisconnected = true;
        }
    }

    /**
     * Marks the forfeit in the rules, the game, the remote player and the remote interface. The
     * remote interface is also marked disconnected.
     */
    private void winDueToOpponentForfeit() {
        winDueToOpponentForfeit = true;
        getController().getGame().setOpponentForfeit(true);
        getController().getGame().getRemotePlayer().setForfeited(true);
        remoteInterface.setForfeited(true);
        remoteInterface.setDisconnected(true);
    }

    /**
     * Nothing is done here once the user chose to finish alone. With forced false, disconnected
     * does more than leave the room only if the opponent still matters.
     */
    void roomStateChanged(Notification notification) {
        if (opponentLeftBehavior != OpponentLeftBehavior.FINISH_ALONE) {
            boolean opponentForfeit = getController().getGame().getOpponentForfeit();
            if (opponentLeftBehavior == OpponentLeftBehavior.SKIP_REMAINING_FRAMES) {
                disconnected(opponentForfeit, false);
            } else if (opponentForfeit) {
                // The opponent has forfeited, so the disconnect is forced and treated as the
                // opponent leaving.
                disconnected(true, true);
            } else if (getController().getGameState().getValidity() == Validity.FORFEITED) {
                // The local game was forfeited, so the disconnect is forced and not treated as the
                // opponent leaving.
                disconnected(false, true);
            }
        }
    }

    private boolean opponentLeavingMatters() {
        Game currentGame = getController().getGame();
        // True only while no forfeit win or disconnect has been handled, a game exists and is not
        // over, it is online multiplayer, and the remote player has not completed its game.
        boolean ret = !winDueToOpponentForfeit && !alreadyDisconnected && currentGame != null && !currentGame.isGameOver() && currentGame.isOnlineMultiplayer() && !currentGame.getRemotePlayer().getCompletedGame();
        if (ret) {
            Log.d("Opponent leaving matters: true");
        } else {
            if (currentGame != null) {
                Log.d("Opponent leaving matters: %b. !winDueToOpponentForfeit: %b. !alreadyDisconnected: %b. currentGame != null: %b. !currentGame.isGameOver(): %b. currentGame.isOnlineMultiplayer: %b. !currentGame.getRemotePlayer().getCompletedGame(): %b", ret, !winDueToOpponentForfeit, !alreadyDisconnected, currentGame != null, !currentGame.isGameOver(), currentGame.isOnlineMultiplayer(), !currentGame.getRemotePlayer().getCompletedGame());
            } else {
                // With no game, the shorter log avoids calling methods on it.
                Log.d("Opponent leaving matters: %b. !winDueToOpponentForfeit: %b. !alreadyDisconnected: %b. currentGame != null: %b. !currentGame.isGameOver(): %b", ret, !winDueToOpponentForfeit, !alreadyDisconnected, currentGame != null);
            }
        }
        return ret;
    }

    private void disconnected(final boolean opponentLeft, final boolean forced) {
        Log.d("disconnected: opponentLeft: %b. forced: %b", opponentLeft, forced);
        // forced bypasses the opponentLeavingMatters check. Without it, a repeat call after a
        // handled disconnect only leaves the room.
        if (forced || opponentLeavingMatters()) {
            Log.d("disconnected: forced or opponent leaving matters. forced: %b. opponent leaving matters: %b", forced, opponentLeavingMatters());
            alreadyDisconnected = true;
            remoteInterface.setDisconnected(true);
            Analytics.logEvent("Multiplayer Game Disconnected");
            // For a game already forfeited, this returns before any dialog, series finish or
            // refund, and also before the room is left at the end.
            if (getController().getGameState().getValidity() == Validity.FORFEITED) {
                Log.d("disconnected: game already forfeited, so doing nothing");
                return;
            }
            Director.runOnMainThread("disconnected2", () -> {
                MultiplayerSynchronization.endWaiting();
                // Picks the dialog and the finish reason in this order: the opponent left (remote
                // forfeit); a forced loss of network (local forfeit); a forfeited game or a
                // disconnect probably caused by the user (local forfeit); otherwise a plain
                // disconnect.
                if (opponentLeft) {
                    connectionFailureDialog = AnimationDialog.createDialog(getController().saveGame, "Opponent Left", "Your opponent has left the game.", "", "OK", null);
                    finishReason = GameFinishReason.FORFEITED_REMOTELY;
                } else if (forced) {
                    connectionFailureDialog = AnimationDialog.createDialog(getController().saveGame, "No Internet Connection", "You are not connected to the internet. You must be connected to the internet to play multiplayer games.", "You have been disconnected", "OK", null);
                    finishReason = GameFinishReason.FORFEITED;
                } else if (getController().getGameState().getValidity() == Validity.FORFEITED || getController().getGame().getRoom().getRoom().wasDisconnectProbablyCausedByUser()) {
                    connectionFailureDialog = AnimationDialog.createDialog(getController().saveGame, "Disconnected", "You have been disconnected. This game will appear on your record as a forfeit.", "Game Over", "OK", null);
                    finishReason = GameFinishReason.FORFEITED;
                } else {
                    connectionFailureDialog = AnimationDialog.createDialog(getController().saveGame, "Disconnected", "You have been disconnected. This can happen if you leave the game and come back later or are temporarily disconnected from the internet.", "", "OK", null);
                    finishReason = GameFinishReason.DISCONNECTED;
                }
                // finishReason is cleared once the series is finished below
                final GameFinishReason reason = finishReason;
                // While the inbox is showing, the dialog and the series finish wait for
                // showConnectionFailureDialog, which reads the finishReason field.
                if (InboxDialog.isInboxDisplaying()) {
                    NotificationCenter.getDefaultCenter().addObserver(this, "showConnectionFailureDialog", "inboxStoppedDisplaying", null);
                } else {
                    Log.d("disconnected: showing connectionFailureDialog");
                    connectionFailureDialog.showModal();
                    getController().saveGame.gameStates.finishGameSeries(getController().getGameState(), finishReason);
                    finishReason = null;
                }

                // The entry fee is refunded now unless the reason is a local forfeit, even when
                // the dialog is still waiting for the inbox to close.
                if (reason != GameFinishReason.FORFEITED) {
                    getController().saveGame.energy.awardEnergy(getController().getGame().getRoom().getOriginalEntryFee());
                }
            });

        }
        // The room is left on every path except the early return for an already forfeited game.
        getController().getGame().getRoom().getRoom().leave();
    }

    private void showConnectionFailureDialog(Notification notification) {
        // Removes the inbox observer before showing the dialog so this runs once, then finishes
        // the series with the reason stored by disconnected.
        Director.runOnMainThread("showConnectionFailureDialog", () -> {
            NotificationCenter.getDefaultCenter().removeObserver(this, "inboxStoppedDisplaying", null);
            connectionFailureDialog.showModal();
            getController().saveGame.gameStates.finishGameSeries(getController().getGameState(), finishReason);
            finishReason = null;
        });
    }

    void noInternetConnection(Notification notification) {
        // A loss of network is acted on only while the opponent still matters. It is then a forced
        // disconnect that is not treated as the opponent leaving.
        if (opponentLeavingMatters()) {
            disconnected(false, true);
        }
    }

    @Override
    public boolean allowWaitingFor(MultiplayerSynchronization.Event event) {
        // Waiting on synchronization events is allowed only while the opponent still matters.
        // After a forfeit or disconnect, waiting is refused.
        return opponentLeavingMatters();
    }

    void bootRemotePlayerAndFinishAlone(Notification notification) {
        RemotePlayer.sendBootOpponent();
        // The behavior is set before the forfeit, so the PINS_COUNTED prompt is skipped and only
        // the remote player's turns are bowled automatically.
        opponentLeftBehavior = OpponentLeftBehavior.FINISH_ALONE;
        winDueToOpponentForfeit();
        getController().getGame().getRoom().getRoom().leave();
    }

    void prepareToLeaveGameBecauseOfUnresponsiveOpponent(Notification notification) {
        RemotePlayer.sendBootOpponent();
        // Skipping the remaining frames makes didTransition bowl every remaining turn for both
        // players.
        opponentLeftBehavior = OpponentLeftBehavior.SKIP_REMAINING_FRAMES;
        winDueToOpponentForfeit();
        getController().getGame().getRoom().getRoom().leave();
    }

    private void leaveGameAfterOpponentForfeit() {
        if (!getController().getGame().getRemotePlayer().wasAutomatched()) {
            // refund the entry fee unless the opponent was automatched
            getController().saveGame.energy.awardEnergy(getController().getGame().getRoom().getOriginalEntryFee());
        }
        
        // Finished as a remote forfeit, which matches getFinishReason on this path.
        getController().saveGame.gameStates.finishGameSeries(getController().getGameState(), GameFinishReason.FORFEITED_REMOTELY);
    }

}
