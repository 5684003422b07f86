/*
 * Shows the end-of-match panel for a two-player online game. The constructor fills a loaded
 * animation with the title, win/loss labels, head-to-head record, averages and score bonus, and
 * requests leaderboard rows; locally known totals are spliced into those rows before display.
 * Notification observers track rematch requests and the opponent leaving, and that state drives
 * the rematch button. Every exit goes through closeThenRun: it plays the close sequence, and the
 * delegate removes the view and runs the stored Runnable once that sequence ends. The static
 * currentScreen follows whichever instance is attached to a window.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.Game;
import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.game.RemotePlayer;
import com.welronix.pbachallenge.gameservices.LeaderboardsManager;
import com.welronix.pbachallenge.gameservices.multiplayer.RemoteParticipant;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.scene.MenuController;
import com.welronix.pbachallenge.sounds.SoundManager;
import com.welronix.pbachallenge.ui.dialogs.NotEnoughEnergyDialog;
import com.welronix.pbachallenge.ui.navmenus.MultiplayerMenu;
import com.welronix.pbachallenge.userdata.GameState;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.pbachallenge.userdata.datastorage.StatsData;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.pbachallenge.util.ShareContext;
import com.welronix.pbachallenge.util.ShareUtil;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.Window;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.AnimationButton;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MultiplayerResultScreen extends View implements GameScene.GameSceneView {
    /**
     * Upper bound on leaderboard rows; row views are named with indexes 0 to MAX_SCORES - 1 (rank0
     * to rank4), and rows past the loaded count are removed.
     */
    private static final int MAX_SCORES = 5;
    /**
     * Set in didMoveFromWindow when an instance is attached to a window and cleared when it is
     * moved away.
     */
    private static MultiplayerResultScreen currentScreen;

    public final SaveGame saveGame;

    private Game game;

    private Animation animation;
    private AnimationView animationView;
    private MultiplayerResultScreenAnimationDelegate delegate;
    /**
     * Filled by leaderboardScoresLoaded in display order; willLoadView reads it for the small
     * playerImageN views, and slots past the loaded count stay null.
     */
    private Player[] rankedPlayers;

    /**
     * Stored by closeThenRun and run by the delegate only after the close sequence finishes, then
     * cleared so it runs once.
     */
    private Runnable runOnClose;
    /**
     * Blocks closeThenRun while a close is already playing; the delegate resets it when the open
     * or close sequence ends.
     */
    private boolean animating;
    /**
     * Read together with opponentLeft in updateCustomView; opponentLeft takes precedence, so the
     * button shows disabled and unselected once the opponent is gone.
     */
    private boolean rematchRequested;
    private boolean opponentLeft;
    /**
     * won is true on a higher score or an opponent forfeit; lost only on a lower score without
     * forfeit; both false means a tie.
     */
    private boolean won;
    private boolean lost;
    private GameState gameState;

    /**
     * No-op controller installed on the game scene while this screen is attached, so no other
     * controller handles the scene meanwhile.
     */
    public static final GameScene.Controller CONTROLLER = new GameScene.Controller() {
        @Override
        public void deactivate(GameScene gameScene) {
            // nothing to do
        }

        @Override
        public void activate(GameScene gameScene) {
            // nothing to do
        }
    };

    public MultiplayerResultScreen(GameState gameState, Game game) {
        saveGame = gameState.saveGame;
        setInteractionEnabled(true);
        setSize(Director.screenSize);
        this.gameState = gameState;
        this.game = game;
        animation = Animation.load("gamedisplay_mpResults.animation", true);
        // Runs before the view receives its opening sequence, so texts are set and the leaderboard
        // request is started before anything is shown.
        configureAnimation();
        animationView = new AnimationView();
        delegate = new MultiplayerResultScreenAnimationDelegate();
        animationView.setDelegate(delegate);
        animationView.setSequence(animation.getSequence("GameInfoDisplay_open"));
        addSubview(animationView);
        TopBar topBar = TopBar.getSharedTopBar();
        // Vertical space starts below the shared top bar; on the TV variant it starts at the bar's
        // short height and ends at 95% of screen height instead.
        float top = topBar.getY() + topBar.getHeight();
        float bottom = Director.screenSize.height;
        
        if (MainApplication.getMainApplication().isTVVariant()) {
            top = topBar.getShortHeight();
            bottom = 0.95f * Director.screenSize.height;
        }
        
        // Centres the panel within [top, bottom]; e.g. top 100, bottom 800 and a panel 500 tall
        // gives y = 100 + 0.5 * (700 - 500) = 200.
        float adjustedHeight = bottom - top;
        animationView.setPosition((int) (0.5f * (Director.screenSize.width - animationView.getWidth())), top
                + (int) (0.5f * (adjustedHeight - animationView.getHeight())));
        // Each observer only receives notifications posted by the given sender: the remote player,
        // or the underlying room.
        NotificationCenter.getDefaultCenter().addObserver(this, "rematchRequested",
                "PBARemotePlayerRematchRequested", this.game.getRemotePlayer());
        NotificationCenter.getDefaultCenter().addObserver(this, "roomStateChanged",
                "PBARoomStateChanged", this.game.getRoom().getRoom());
        NotificationCenter.getDefaultCenter().addObserver(this, "remotePlayerLeft",
                "PBARoomPeerLeft", this.game.getRoom().getRoom());
        // Applies state that may already hold before the observers existed: with no connected
        // peers the opponent counts as gone, otherwise an earlier rematch request is applied now.
        if (this.game.getRoom().getRoom().getConnectedPeerCount() > 0) {
            if (this.game.getRemotePlayer().getWantsRematch()) {
                rematchRequested(null);
            }
        } else
            remotePlayerLeft(null);
    }

    @SuppressWarnings("unused")
    private void rematchRequested(Notification notification) {
        // Switches the rematch subview to its challenged look in every sequence; the button's
        // selected state is set separately in updateCustomView.
        rematchRequested = true;
        AnimationUtils.setPropertyInAllSequences(animation, "rematch", AnimationSequence.Property.SEQUENCE_NAME, "rematch_challenged");
    }

    @SuppressWarnings("unused")
    private void roomStateChanged(Notification notification) {
        // Any room state change is handled the same as the opponent leaving, which disables
        // rematch.
        remotePlayerLeft(null);
    }

    @SuppressWarnings("unused")
    private void remotePlayerLeft(Notification notification) {
        opponentLeft = true;
        AnimationUtils.setPropertyInAllSequences(animation, "rematch", AnimationSequence.Property.SEQUENCE_NAME, "rematch_disabled");
    }

    @Override
    public void didMoveFromWindow(Window oldWindow) {
        // A null old window means the view has just been attached; any other move means it is
        // leaving.
        if (oldWindow == null) {
            saveGame.gameScene.setController(CONTROLLER);
            currentScreen = this;
        } else {
            currentScreen = null;
        }
        super.didMoveFromWindow(oldWindow);
    }

    /**
     * Shows the dialog
     */
    public void show() {
        // Adding to the scene triggers didMoveFromWindow, which installs CONTROLLER and records
        // currentScreen.
        Director.getCurrentScene().addSubview(this);
    }

    @Override
    public GameScene.GameSceneLayers getGameSceneLayer() {
        return GameScene.GameSceneLayers.DIALOG;
    }

    private void configureAnimation() {
        HumanPlayer humanPlayer = game.getHumanPlayer();
        RemotePlayer remotePlayer = game.getRemotePlayer();
        // Cumulative scores through frame 9 are the totals compared for the result and used for
        // the bonus below.
        int humanScore = game.getScoresForPlayer(humanPlayer).getScoreThroughFrame(9);
        int remoteScore = game.getScoresForPlayer(remotePlayer).getScoreThroughFrame(9);

        // A forfeit wins regardless of score; e.g. 150 against 180 with forfeit gives won true and
        // lost false, title "VICTORY!".
        won = humanScore > remoteScore || game.getOpponentForfeit();
        lost = humanScore < remoteScore && !game.getOpponentForfeit();
        String title;
        if (won) {
            title = "VICTORY!";
        } else if (lost) {
            title = "DEFEAT";
        } else {
            title = "TIE";
        }
        AnimationUtils.setPropertyInAllSequences(animation, "mpResultsTitle", AnimationSequence.Property.TEXT, title);

        // On a tie both labels are empty.
        String user1WinLoss = won ? "WIN" : (lost ? "LOSE" : "");
        String user2WinLoss = won ? "LOSE" : (lost ? "WIN" : "");
        AnimationUtils.setPropertyInAllSequences(animation, "player1winLose", AnimationSequence.Property.TEXT, user1WinLoss);
        AnimationUtils.setPropertyInAllSequences(animation, "player2winLose", AnimationSequence.Property.TEXT, user2WinLoss);

        AnimationUtils.setPropertyInAllSequences(animation, "player1name", AnimationSequence.Property.TEXT, humanPlayer.getName());
        AnimationUtils.setPropertyInAllSequences(animation, "player2name", AnimationSequence.Property.TEXT, remotePlayer.getName());

        StatsData stats = saveGame.gameData.stats;
        // The rival ID keys every per-opponent statistic read below.
        String rivalID = game.getRemotePlayer().getParticipant().getRivalID();

        AnimationUtils.setPropertyInAllSequences(animation, "player1winNum", AnimationSequence.Property.TEXT, String.valueOf(stats.getWinsAgainstRival(rivalID)));
        AnimationUtils.setPropertyInAllSequences(animation, "player1tiesNum", AnimationSequence.Property.TEXT, String.valueOf(stats.getTiesAgainstRival(rivalID)));
        AnimationUtils.setPropertyInAllSequences(animation, "player1lossNum", AnimationSequence.Property.TEXT, String.valueOf(stats.getLossesAgainstRival(rivalID)));

        String player1AvgText = "";
        int player1GamesFinished = stats.getGamesFinishedAgainstRival(rivalID);
        // The average is shown only after at least one finished game, which avoids dividing by
        // zero; e.g. 450 over 3 games gives "150.0 AVG".
        if (player1GamesFinished > 0) {
            float avg = (float) stats.getScoreAgainstRival(rivalID) / player1GamesFinished;
            player1AvgText = String.format(Locale.getDefault(), "%.1f AVG", avg);
        }
        AnimationUtils.setPropertyInAllSequences(animation, "player1avgNum", AnimationSequence.Property.TEXT, player1AvgText);

        AnimationUtils.setPropertyInAllSequences(animation, "player2winNum", AnimationSequence.Property.TEXT, String.valueOf(stats.getWinsByRival(rivalID)));
        AnimationUtils.setPropertyInAllSequences(animation, "player2tiesNum", AnimationSequence.Property.TEXT, String.valueOf(stats.getTiesByRival(rivalID)));
        AnimationUtils.setPropertyInAllSequences(animation, "player2lossNum", AnimationSequence.Property.TEXT, String.valueOf(stats.getLossesByRival(rivalID)));

        String player2AvgText = "";
        int player2GamesFinished = stats.getGamesFinishedByRival(rivalID);
        if (player2GamesFinished > 0) {
            float avg = (float) stats.getScoreOfRival(rivalID) / player2GamesFinished;
            player2AvgText = String.format(Locale.getDefault(), "%.1f AVG", avg);
        }
        AnimationUtils.setPropertyInAllSequences(animation, "player2avgNum", AnimationSequence.Property.TEXT, player2AvgText);

        // The new total adds a fixed 30-point win bonus; e.g. a 200 game that was won shows
        // "+200", "+30" and "+230".
        AnimationUtils.setPropertyInAllSequences(animation, "gameScoreNum", AnimationSequence.Property.TEXT, "+" + humanScore);
        AnimationUtils.setPropertyInAllSequences(animation, "winBonusNum", AnimationSequence.Property.TEXT, "+" + (won ? 30 : 0));
        AnimationUtils.setPropertyInAllSequences(animation, "newTotalNum", AnimationSequence.Property.TEXT, "+" + (humanScore + (won ? 30 : 0)));

        loadLeaderboard();
    }

    private void loadLeaderboard() {
        // The ranks area shows its loading sequence until scores arrive; on failure only the
        // loading text changes to "Error..." and the loading sequence stays.
        AnimationUtils.setPropertyInAllSequences(animation, "ranks", AnimationSequence.Property.SEQUENCE_NAME, "loadingMain");
        LeaderboardsManager.loadLeaderboardScoresForMultiplayerResults(MAX_SCORES, new LeaderboardsManager.ScoreLoadListener() {
            @Override
            public void scoresLoaded(List<LeaderboardsManager.Score> scores) {
                leaderboardScoresLoaded(scores);
            }

            @Override
            public void scoresFailedToLoad() {
                AnimationUtils.setProperty(animation, "loadingMain", "loadingText", AnimationSequence.Property.TEXT, "Error...");
            }
        });
    }

    private void leaderboardScoresLoaded(List<LeaderboardsManager.Score> scores) {
        int len = scores.size();
        // Removes every view of rows that have no score; e.g. 3 loaded scores removes the views
        // with indexes 3 and 4.
        for (int i = len; i < MAX_SCORES; i++) {
            AnimationUtils.removeView(animation, "rank" + i);
            AnimationUtils.removeView(animation, "playerImage" + i);
            AnimationUtils.removeView(animation, "bowlerScore" + i);
            AnimationUtils.removeView(animation, "bowlerName" + i);
            AnimationUtils.removeView(animation, "rankHighlight" + i);
        }
        // With a full table the noFriends message is dropped; otherwise it is centred between the
        // bottom of the last highlight and the bottom of the ranks sequence.
        if (len >= MAX_SCORES) {
            AnimationUtils.removeView(animation, "noFriends");
        } else {
            float maxY = AnimationUtils.getMaxY(animation, "ranks", "rankHighlight" + (len - 1));
            float endY = animation.getSequence("ranks").getSize(null).height;
            float noFriendsY = maxY + 0.5f * (endY - maxY);
            // Odd heights need a half-pixel offset to stay pixel-aligned
            int noFriendsRemainder = (int) AnimationUtils.getFloatProperty(animation, "ranks", "noFriends", AnimationSequence.Property.SIZE_Y) & 1;
            // E.g. a computed y of 123.7 becomes 123.5 for an odd height and 123 for an even one.
            if (noFriendsRemainder == 1) {
                noFriendsY = (int) noFriendsY + 0.5f;
            } else {
                noFriendsY = (int) noFriendsY;
            }
            AnimationUtils.setProperty(animation, "ranks", "noFriends", AnimationSequence.Property.POSITION_Y, noFriendsY);
        }

        // Allocated at full size so willLoadView can index any row number; rows past len stay
        // null.
        rankedPlayers = new Player[MAX_SCORES];
        // Display dictionaries may be reordered relative to scores, so rows are filled from them,
        // not from the raw list.
        Dictionary[] displayDicts = createDisplayDictionariesForScores(scores);

        AnimationSequence sequence = animation.getSequence("ranks");
        for (int i = 0; i < len; i++) {
            Dictionary dict = displayDicts[i];
            AnimationUtils.setProperty(animation, sequence, "rank" + i, AnimationSequence.Property.TEXT, String.valueOf(dict.getInt("rank")));
            AnimationUtils.setProperty(animation, sequence, "bowlerScore" + i, AnimationSequence.Property.TEXT, dict.getString("formattedValue"));
            AnimationUtils.setProperty(animation, sequence, "bowlerName" + i, AnimationSequence.Property.TEXT, dict.getString("bowlerName"));
            // The highlight is kept only for the local player's row.
            if (!dict.getBoolean("me")) {
                AnimationUtils.removeView(animation, "rankHighlight" + i);
            }
            rankedPlayers[i] = (Player) dict.get("player");
        }

        // Swaps the ranks area from the loading sequence to the filled table.
        AnimationUtils.setPropertyInAllSequences(animation, "ranks", AnimationSequence.Property.SEQUENCE_NAME, "ranks");
    }

    /**
     * Builds one dictionary per score with rank, formatted value, raw value, name, player and
     * local flag, raising the opponent's or local player's value to the locally known total when
     * it is higher and moving that entry up the list to match.
     */
    private Dictionary[] createDisplayDictionariesForScores(List<LeaderboardsManager.Score> scores) {
        int len = scores.size();
        List<Dictionary> array = new ArrayList<Dictionary>();

        RemotePlayer player = this.game.getRemotePlayer();
        // Despite its name this holds the remote opponent's ID and is only used to spot the
        // opponent's row.
        String mePlayerID = player.getPlayerID();

        for (int i = 0; i < len; i++) {
            Dictionary dict = new Dictionary();
            array.add(dict);
            LeaderboardsManager.Score score = scores.get(i);
            long rank = score.getRank();
            String value = score.getDisplayScore();
            long valueNumber = score.getRawScore();
            RemoteParticipant scoreHolder = score.getScoreHolder();
            String bowlerName = scoreHolder.getDisplayName();
            scoreHolder.getPlayerID();
            boolean isMe = score.isLocalPlayerScore();
            boolean isOpponent = mePlayerID != null && mePlayerID.equals(score.getScoreHolderPlayerID());
            Player scorePlayer;
            // The local player's row uses the shared human player, the opponent's row reuses the
            // game's remote player, and any other row gets a new RemotePlayer for its score
            // holder.
            if (isMe)
                scorePlayer = HumanPlayer.getSharedHumanPlayer();
            else {
                if (isOpponent)
                    scorePlayer = player;
                else
                    scorePlayer = new RemotePlayer(saveGame, scoreHolder);
            }

            // Use the locally known scores, since the leaderboard score might not be up to date yet at this point.
            int adjustedScoreNumber = (int) valueNumber;
            // Opponent total is this game's score plus their starting multiplayer score plus the
            // 30 bonus when the local player lost; e.g. 180 + 1000 + 30 = 1210.
            if (isOpponent) {
                int score_v = game.getScoresForPlayer(player).getScoreThroughFrame(9);
                score_v += player.getStartingMultiplayerScore();
                score_v += (lost ? 30 : 0);
                adjustedScoreNumber = score_v;
            } else if (isMe) {
                adjustedScoreNumber = saveGame.gameData.stats.getMultiplayerLeaderboardScore();
            }

            // Values are only ever raised, never lowered, by the local totals.
            if (adjustedScoreNumber > valueNumber) {
                valueNumber = adjustedScoreNumber;
                value = NumberFormat.getInstance().format(adjustedScoreNumber);
                // Adjust all the ranks of the previous scores.
                int j = i - 1;
                // Walks back over earlier entries with a lower stored value, pushing each down one
                // rank and moving this entry up one; e.g. values 1200, 1100 then 1000 raised to
                // 1150 moves the 1100 entry to rank 3, this entry to rank 2, and stops at 1200.
                while (j >= 0) {
                    Dictionary prevDict = array.get(j);
                    int prevValue = prevDict.getInt("value");
                    if (prevValue >= adjustedScoreNumber) {
                        break;
                    }
                    prevDict.putInt("rank", prevDict.getInt("rank") + 1);
                    rank--;
                    j--;
                }
                // j ends one before the insertion slot, so it is stepped forward before the entry
                // is moved there.
                j++;
                if (i != j) {
                    array.remove(i);
                    array.add(j, dict);
                }
            }

            // Fields are written after any move; the dictionary object added to the list is the
            // same one, so its new position keeps these values.
            dict.putInt("rank", (int) rank);
            dict.putString("formattedValue", value);
            dict.putInt("value", (int) valueNumber);
            dict.putString("bowlerName", bowlerName);
            dict.putObject("player", scorePlayer);
            dict.putBoolean("me", isMe);
        }
        // Returned in display order, which may differ from the order of scores.
        return array.toArray(new Dictionary[array.size()]);
    }

    /**
     * Ignored while a close is already animating, so the first Runnable passed in wins.
     */
    public void closeThenRun(Runnable runOnClose) {
        if (!animating) {
            animating = true;
            this.runOnClose = runOnClose;
            animationView.setSequence(animation.getSequence("GameInfoDisplay_close"));
        }
    }

    /**
     * Retrieves the screen currently shown, or null if there is none.
     */
    public static MultiplayerResultScreen getCurrentScreen() {
        return currentScreen;
    }

    /**
     * Closes the dialog without returning to the root menu
     */
    public void closeForMultiplayer() {
        // Clearing animating lets this close start even during another close, replacing any
        // pending Runnable; close(false) keeps the menu stack as it is.
        if (animating) {
            animating = false;
        }
        close(false);
    }

    /**
     * Calls closeThenRun with a Runnable which leaves the room, finishes the game series and returns to the menu
     */
    private void close(final boolean popMenu) {
        // After the close animation: optionally pop to the root menu, leave the room, finish the
        // game series as completed, bring the menu back with a menu controller, and release the
        // multiplayer save lock.
        closeThenRun(new Runnable() {
            @Override
            public void run() {
                if (popMenu) {
                    saveGame.gameScene.getMainMenu().popToRoot();
                }
                game.getRoom().getRoom().leave();
                saveGame.gameStates.finishGameSeries(gameState, GameState.GameFinishReason.COMPLETED);
                saveGame.gameScene.getMainMenu().setOnScreen(true);
                saveGame.gameScene.setController(new MenuController(saveGame));
                SaveManager.getInstance().setLockedOpenForMultiplayer(false);
            }
        });
    }

    /**
     * Tracks the open and close sequences, supplies player image views, and keeps the rematch
     * button's state in step with the flags.
     */
    private class MultiplayerResultScreenAnimationDelegate extends AnimationDelegate {
        @Override
        public void didFinishSequence(AnimationView animationView, AnimationSequence sequence) {
            String sequenceName = sequence.getName();
            // The view is removed before the callback runs, so the callback sees the screen
            // already detached and currentScreen cleared.
            if (sequenceName.equals("GameInfoDisplay_close")) {
                animating = false;
                removeFromParent();
                if (runOnClose != null) {
                    runOnClose.run();
                    runOnClose = null;
                }
            } else if (sequenceName.equals("GameInfoDisplay_open")) {
                animating = false;
            }
        }

        @Override
        public View willLoadView(AnimationView animationView, AnimatedViewInfo viewInfo) {
            String viewName = viewInfo.getIdentifier();
            // playerImageBig must be tested first because playerImage is a prefix of it;
            // playerImageBig1 shows the local player and any other number shows the opponent.
            if (viewName.startsWith("playerImageBig")) {
                int num = Integer.parseInt(viewName.substring("playerImageBig".length()));
                PlayerImageView iv = new PlayerImageView();
                if (num == 1) {
                    iv.setPlayer(HumanPlayer.getSharedHumanPlayer());
                } else
                    iv.setPlayer(game.getRemotePlayer());
                return iv;
            } else if (viewName.startsWith("playerImage")) {
                int num = Integer.parseInt(viewName.substring("playerImage".length()));
                PlayerImageView iv = new PlayerImageView();
                // The number after playerImage indexes rankedPlayers directly, in display order.
                iv.setPlayer(rankedPlayers[num]);
                return iv;
            }
            return super.willLoadView(animationView, viewInfo);
        }

        @Override
        public void updateCustomView(String className, Dictionary config, AnimationView animationView,
                AnimatedViewInfo viewInfo, View view) {
            super.updateCustomView(className, config, animationView, viewInfo, view);
            // Only the rematch button gets extra state: selected when a request arrived and the
            // opponent is still present, disabled once they left.
            if (viewInfo.getIdentifier().equals("button_rematch")) {
                AnimationButton button = (AnimationButton) view;
                button.setSelected(rematchRequested && !opponentLeft);
                button.setDisabled(opponentLeft);
            }
        }

        @SuppressWarnings("unused")
        private void next() {
            // Leaves like the other close paths, but also pops the main menu to its root.
            close(true);
        }

        @SuppressWarnings("unused")
        private void rematch() {
            // Does nothing once the opponent has left; with too little energy for the entry fee it
            // shows a dialog whose callback retries this method.
            if (opponentLeft) {
                return;
            }
            SoundManager.playConfirm();
            final int entryFee = saveGame.multiplayer.getEntryFee();
            if (saveGame.energy.getEnergy() < entryFee) {
                NotEnoughEnergyDialog.displayNotEnoughEnergyDialog(saveGame, entryFee, new Runnable() {
                    @Override
                    public void run() {
                        rematch();
                    }
                });
                return;
            }

            // The request goes out before the close animation; afterwards the menu is reset,
            // challenge validity is checked with expiration briefly allowed, and the multiplayer
            // menu is pushed.
            RemotePlayer.sendRematchRequest();
            closeThenRun(new Runnable() {
                @Override
                public void run() {
                    saveGame.gameScene.getMainMenu().popToRoot();
                    saveGame.multiplayer.setChallengeExpirationAllowed(true);
                    saveGame.multiplayer.checkChallengeValidity();
                    saveGame.multiplayer.setChallengeExpirationAllowed(false);
                    saveGame.gameScene.getMainMenu().pushMenu(new MultiplayerMenu(saveGame.gameScene.getMainMenu(), gameState), false);
                    saveGame.gameScene.getMainMenu().setOnScreen(true);
                    saveGame.gameScene.setController(new MenuController(saveGame));
                }
            });
        }

        /**
         * Share text parts: opponent name, score as "human-remote" such as "200-180", and record
         * as "wins-ties-losses" against this rival.
         */
        private ShareContext makeShareContext() {
            RemotePlayer player = game == null ? null : game.getRemotePlayer();
            String rivalID = player == null ? null : player.getParticipant().getRivalID();
            StatsData stats = saveGame.gameData.stats;
            
            return new ShareContext(game.getRemotePlayer().getName(), game.getScoresForPlayer(game.getHumanPlayer()).getScoreThroughFrame(9) + "-" + game
                    .getScoresForPlayer(game.getRemotePlayer()).getScoreThroughFrame(9), stats.getWinsAgainstRival(rivalID) + "-" + stats.getTiesAgainstRival(rivalID)
                    + "-" + stats.getLossesAgainstRival(rivalID));
        }

        /**
         * Selects the win, loss or tie variant of the share text from the same flags used for the
         * title.
         */
        private String getSpecificShareDictKey() {
            return won ? "win" : (lost ? "loss" : "tie");
        }

        /**
         * Shares through the Facebook helper with the multiplayer key path and a fallback message
         * that takes the three context values.
         */
        private void shareFacebook() {
            ShareUtil.shareFacebook(makeShareContext(), new String[] { "multiplayer", getSpecificShareDictKey() },
                    "I played %s in PBA Bowling Challenge on Android! The score was %s. Now the record is %s!",
                    "Download it FREE and challenge me!");
        }

        /**
         * Same context and key path as shareFacebook, with a shorter Twitter fallback message.
         */
        private void shareTwitter() {
            ShareUtil.shareTwitter(makeShareContext(), new String[] { "multiplayer", getSpecificShareDictKey() },
                    "I played %s in PBA Bowling Challenge! Download it FREE and challenge me!");
        }
    }
}
