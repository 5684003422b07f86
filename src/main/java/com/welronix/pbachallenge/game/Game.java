/*
 * Tracks a bowling game for one or more players, each with a Scores record.
 * updateGameForPinsStanding turns the pins left standing after a throw into a per-ball count,
 * awards experience for strikes and spares, and decides whether the same player throws again. When
 * a turn ends, advanceToNextBowler rotates play and ends the game once the last player completes
 * frame 9, the tenth frame counted from zero. saveState and initWithStateLoader write and rebuild
 * the game through a keyed property list, and compare checks whether two games describe the same
 * match. Each throw sets the dirty flag; loading or clearDirty clears it.
 */
package com.welronix.pbachallenge.game;

import com.welronix.pbachallenge.gameservices.multiplayer.PBARoom;
import com.welronix.pbachallenge.userdata.GameState.GameComparisonResult;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.datastorage.MultiplayerStatsUpdate;
import com.welronix.pbachallenge.util.GameplayPerformanceMeasurer;
import com.welronix.pbachallenge.util.IssueManager;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.Assert;
import com.welronix.util.CollectionUtil;
import com.welronix.util.Log;

import java.util.Arrays;
import java.util.List;

public class Game implements PLSavable {
    public static final int STRIKE_BONUS_EXPERIENCE = 15;
    private static final int SPARE_BONUS_EXPERIENCE = 5;
    
    /**
     * Also the fallback when a saved game has no "targetAIScoreBase" entry.
     */
    private static final float DEFAULT_BASE_SCORE = 214.45f;

    private GameType gameType;
    
    /**
     * Opaque identifier. compare treats two nulls as a match and otherwise uses equals.
     */
    private Object gameID;
    public SaveGame saveGame;

    private Player[] players;
    private Scores[] scores;
    private Player currentPlayer;
    private Location location;
    private OilPattern oilPattern;
    /**
     * Set when any player is a RemotePlayer. The constructor asserts this matches
     * GameType.OnlineMultiplayer, and initWithStateLoader recomputes it rather than reading it.
     */
    private boolean multiplayer = false;
    private PBARoom room;
    private boolean gameOver;

    private float targetAIScoreBase = DEFAULT_BASE_SCORE;
    /**
     * These two miss chances and the handicap cap are only stored and returned here. saveState
     * does not write them, so a loaded game keeps their zero defaults.
     */
    private float missChanceFinalFrameSecondThrow;
    private float missChanceFinalFrameThirdThrow;
    private int maxUserAverageForHandicap;

    /**
     * Not saved by saveState, so it is false after loading.
     */
    private boolean opponentForfeit;

    /**
     * Starts true so a new game counts as changed. initWithStateLoader clears it because a loaded
     * game matches its saved form.
     */
    private boolean dirty = true;

    /**
     * players must be non-empty, because players[0] becomes the current player. scores[i] is
     * created for players[i], and getScoresForPlayer relies on that pairing.
     */
    public Game(SaveGame saveGame, Player[] players, OilPattern oilPattern, GameType gameType, Location location) {
        this.saveGame = saveGame;

        this.gameType = gameType;
        this.players = players;
        this.oilPattern = oilPattern;
        this.location = location;

        scores = new Scores[players.length];
        for (int i = 0; i < scores.length; ++i)
            scores[i] = new Scores();

        setActivePlayer(this.players[0]);

        // Throws repeatedly for whoever is current until that player is on frame 9. With 0
        // standing, every throw is a strike that passes play on, so each player ends up on frame
        // 9.
        if (CheatCodes.startOnLastFrame) {
            int pinsStanding;
            if (CheatCodes.allStrikesForSkippedFrames)
                pinsStanding = 0;
            else
                pinsStanding = Pins.ALL_PINS;
            while (getScoresForPlayer(getCurrentPlayer()).getFrame() < 9)
                updateGameForPinsStanding(pinsStanding);
        }

        // Exactly one player is required for the four solo types, and more than one for every
        // other type.
        Assert.isTrue(
                (players.length == 1) == 
                (gameType == GameType.QuickplaySingle || 
                 gameType == GameType.TournamentSingle || 
                 gameType == GameType.OnlineTournament || 
                 gameType == GameType.ProgressivePinfall), "Game type set incorrectly");

        for (int i = 0; i < players.length; i++) {
            if (players[i] instanceof RemotePlayer) {
                multiplayer = true;
                break;
            }
        }

        // A non-human player must be present exactly when the type is not QuickplaySingle,
        // TournamentSingle or OnlineTournament. On a mismatch, the player names are joined into
        // the assertion message.
        if ((getNonHumanPlayer() == null) != (gameType == GameType.QuickplaySingle || 
                                              gameType == GameType.TournamentSingle ||
                                              gameType == GameType.OnlineTournament)) {
            String playerNames = "";
            Player[] playersLocal = players;
            for (Player player : playersLocal) {
                playerNames += player.toString() + ", ";
            }
            Assert.isTrue(false, "No non-human player in game that requires a second player, or a non-human player in a game that should only have a human player. GameType: %s, Players: %s", gameType, playerNames);
        }

        IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "New Game: " + gameType.toString());

        Assert.isTrue(multiplayer == (gameType == GameType.OnlineMultiplayer), "Game type set incorrectly");
    }

    public float getTargetAIScoreBase() {
        return targetAIScoreBase;
    }

    public void setTargetAIScoreBase(float targetAIScoreBase) {
        this.targetAIScoreBase = targetAIScoreBase;
    }

    public float getMissChanceFinalFrameSecondThrow() {
        return missChanceFinalFrameSecondThrow;
    }
    
    public void setMissChanceFinalFrameSecondThrow(float missChanceFinalFrameSecondThrow) {
        this.missChanceFinalFrameSecondThrow = missChanceFinalFrameSecondThrow;
    }
    
    public float getMissChanceFinalFrameThirdThrow() {
        return missChanceFinalFrameThirdThrow;
    }
    
    public void setMissChanceFinalFrameThirdThrow(float missChanceFinalFrameThirdThrow) {
        this.missChanceFinalFrameThirdThrow = missChanceFinalFrameThirdThrow;
    }    
    
    public int getMaxUserAverageForHandicap() {
        return maxUserAverageForHandicap;
    }
    
    public void setMaxUserAverageForHandicap(int maxUserAverageForHandicap) {
        this.maxUserAverageForHandicap = maxUserAverageForHandicap;
    }

    /**
     * Leaves every field at its default; initWithStateLoader fills them from the saved data.
     */
    Game(PLStateLoader stats) {
    }

    /**
     * pinsKnockedOver starts as 10 minus the pins standing, which is everything down on the
     * current rack. On later balls the rack was not reset, so earlier balls are subtracted.
     * Example: frame 3, ball 0 took 7, and ball 1 leaves 2 standing; 10 - 2 = 8, and 8 - 7 = 1 is
     * recorded.
     */
    public void updateGameForPinsStanding(int pinsStanding) {
        dirty = true;
        int totalShots = Pins.countPins(pinsStanding);

        Player player = currentPlayer;
        Scores scores = getScoresForPlayer(player);
        int frame = scores.getFrame();
        int ball = scores.getBalls();

        int pinsKnockedOver = 10 - totalShots;

        // Frame 9's first ball is read in every frame, but it is only used when frame is 9.
        int firstThrow = scores.getSubscore(9, 0);

        if (ball > 0) {
            if (frame < 9) {
                int ball0Score = scores.getSubscore(frame, 0);
                pinsKnockedOver = pinsKnockedOver - ball0Score;
            }
            else {
                if (ball == 1 && firstThrow != 10)
                    pinsKnockedOver = pinsKnockedOver - firstThrow;

                if (ball == 2 && firstThrow == 10) {
                    int secondThrow = scores.getSubscore(9, 1);
                    if (secondThrow != 10)
                        pinsKnockedOver = pinsKnockedOver - secondThrow;
                }
            }
        }

        boolean split = Pins.isSplit(pinsStanding);

        scores.setSubscore(frame, ball, pinsKnockedOver, split);

        // Clearing the rack on ball 0 is a strike, and on ball 1 in frames 0-8 it is a spare. In
        // frame 9, ball 1 is a strike after a first-ball strike and a spare otherwise. Ball 2 is a
        // spare only when ball 0 was a strike and ball 1 was not; otherwise it counts as a strike.
        if (totalShots == 0) {
            if (ball == 0)
                strikeBowled();
            else if (frame < 9 && ball == 1)
                spareBowled();
            else if (ball == 1) {
                if (firstThrow == 10)
                    strikeBowled();
                else
                    spareBowled();
            }
            else {
                int secondThrow = scores.getSubscore(9, 1);
                if (firstThrow == 10 && secondThrow != 10)
                    spareBowled();
                else
                    strikeBowled();
            }

        }

        // In performance testing, the turn passes after every throw. Frames 0-8 end on 10 pins or
        // after the second ball. Frame 9 ends after the third ball, or after the second when the
        // first two total under 10. Example: in frame 9, throws of 3 and 7 total 10, so balls
        // becomes 2 and a third throw follows.
        if (CheatCodes.testingPerformance) {
            GameplayPerformanceMeasurer.getInstance().recordPinsKnockedOver(pinsKnockedOver);
            advanceToNextBowler();
        }
        else if (frame < 9 && pinsKnockedOver == 10)
            advanceToNextBowler();
        else if (frame < 9 && ball == 1)
            advanceToNextBowler();
        else if (frame == 9 && (ball == 2 ||
                                (ball == 1 && ((firstThrow+scores.getSubscore(9, 1)) < 10))))
            advanceToNextBowler();
        else
            scores.setBalls(ball+1);
    }
    
    /**
     * Only HumanPlayer or LocalPlayer earn experience, and saveGame must be non-null for them.
     */
    private void spareBowled() {
        Player p = getCurrentPlayer();
        if( !(p instanceof HumanPlayer) && !(p instanceof LocalPlayer) )
            return;
        
        saveGame.experienceManager.awardExperience(SPARE_BONUS_EXPERIENCE);
    }

    private void strikeBowled() {
        Player p = getCurrentPlayer();
        if( !(p instanceof HumanPlayer) && !(p instanceof LocalPlayer) )
            return;
        
        saveGame.experienceManager.awardExperience(STRIKE_BONUS_EXPERIENCE);
    }

    /**
     * The finished player moves to the next frame at ball 0, or to (9, 3) after frame 9. The next
     * index wraps modulo the player count. Wrapping to 0 after frame 9 sets gameOver and leaves
     * currentPlayer unchanged. Example: with two players, player 1 finishing frame 9 gives (1+1)%2
     * = 0, which ends the game.
     */
    public void advanceToNextBowler() {
        Scores userScores = getScoresForPlayer(currentPlayer);
        int frame = userScores.getFrame();
        if (frame < 9)
            userScores.setProgress(frame+1, 0);
        else
            userScores.setProgress(9, 3);

        int index = (getPlayerIndex(currentPlayer)+1)%players.length;
        if (index != 0)
            setActivePlayer(getPlayer(index));
        else {
            if (frame < 9)
                setActivePlayer(getPlayer(index));
            else
                gameOver = true;
        }
    }

    private void setActivePlayer(Player player) {
        currentPlayer = player;
    }
    public Player getCurrentPlayer() {
        return currentPlayer;
    }

    public void setGameType(GameType gameType) {
        this.gameType = gameType;
    }
    public GameType getGameType() {
        return gameType;
    }

    /**
     * Returns true before the first ball of any frame, and before frame 9's second ball after a
     * first-ball strike. Every other case returns false, as does performance testing.
     */
    public boolean shouldSavePins() {
        if (CheatCodes.testingPerformance)
            return false;

        Player player = currentPlayer;
        Scores scores = getScoresForPlayer(player);
        int balls = scores.getBalls();
        int frame = scores.getFrame();

        if (balls == 0)
            return true;
        if (frame == 9 && balls == 1 && scores.getSubscore(9, 0) == 10)
            return true;
        return false;
    }

    /**
     * Matches with equals and returns -1 when the player is absent. getScoresForPlayer would then
     * throw ArrayIndexOutOfBoundsException.
     */
    public int getPlayerIndex(Player player) {
        for (int i = 0; i < players.length; i++) {
            if (players[i].equals(player))
                return i;
        }
        return -1;
    }

    public int getPlayerCount() {
        return players.length;
    }

    public Player getPlayer(int index) {
        return players[index];
    }
    public Scores getScoresForPlayer(Player player) {
        return scores[getPlayerIndex(player)];
    }

    public OilPattern getOilPattern() {
        return oilPattern;
    }

    public HumanPlayer getHumanPlayer() {
        for (Player player : players) {
            if (player instanceof HumanPlayer)
                return (HumanPlayer)player;
        }
        return null;
    }

    public ComputerPlayer getComputerPlayer() {
        for (Player player : players) {
            if (player instanceof ComputerPlayer)
                return (ComputerPlayer)player;
        }
        return null;
    }

    /**
     * Returns the first player that is not an instance of HumanPlayer, or null if there is none.
     */
    public Player getNonHumanPlayer() {
        for (Player player : players) {
            if (!(player instanceof HumanPlayer))
                return player;
        }
        return null;
    }

    /**
     * Each player is moved to frame 9, ball 0. With the cheat flag, each unplayed frame is first
     * filled with a first-ball 10. currentPlayer is unchanged and no experience is awarded.
     */
    public void skipToLastFrame() {
        for (Scores scores : this.scores) {
            if (CheatCodes.allStrikesForSkippedFrames) {
                for (int f = scores.getFrame(); f < 9; f++)
                    scores.setSubscore(f, 0, 10, false);
            }

            scores.setProgress(9, 0);
        }
    }

    public Location getLocation() {
        return location;
    }
    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * Players are stored as IDs, which initWithStateLoader resolves through Player.getPlayer.
     * gameOver is written only when true. gameType is stored by ordinal, so reordering GameType
     * changes what saved games load as.
     */
    public void saveState(PLStateSaver stats) throws StateSaverException {
        int count = players.length;
        String[] playerIDs = new String[count];
        for (int i = 0; i < count; i++) {
            playerIDs[i] = players[i].getPlayerID();
        }
        stats.putArray("players", playerIDs);
        stats.putObject("gameID", gameID);
        stats.putArray("scores", scores);

        if (gameOver)
            stats.putBoolean("gameOver", gameOver);
        stats.putString("oil", oilPattern.getName());

        stats.putInt("currentPlayerIndex", CollectionUtil.indexOfObjectEqualTo(players, currentPlayer));
        
        stats.putFloat("targetAIScoreBase", targetAIScoreBase);
        stats.putString("location", location.getIdentifier());
        
        stats.putInt("gameType", gameType.ordinal());
        
        // Reported only when a HumanPlayer is in the game.
        HumanPlayer humanPlayer = getHumanPlayer();
        if (humanPlayer != null)
            Analytics.setVariable("current_game_score", Integer.toString(getScoresForPlayer(humanPlayer).getScoreThroughFrame(9)));
    }

    /**
     * An unknown player ID fails an assertion and then throws StateSaverException. A missing oil
     * pattern falls back to BLOCK, and a missing location to the first known identifier. room,
     * opponentForfeit and saveGame are not restored.
     */
    public void initWithStateLoader(PLStateLoader stats) throws StateSaverException {
        dirty = false;
        List<String> playerIDs = stats.getRequiredList("players");

        players = new Player[playerIDs.size()];
        for (int i = 0; i < players.length; i++) {
            players[i] = Player.getPlayer(playerIDs.get(i));
            if (players[i] == null) {
                Assert.isTrue(false, "Player not found: %s", playerIDs.get(i));
                throw new StateSaverException("Unknown player ID");
            }
        }
        
        // An ordinal outside GameType's range throws ArrayIndexOutOfBoundsException.
        gameType = GameType.values()[stats.getInt("gameType")];
        multiplayer = getRemotePlayer() != null;
        gameID = stats.get("gameID");
        // The saved order is kept, so scores[i] matches players[i] because saveState wrote both
        // arrays in the same order.
        scores = stats.getRequiredList("scores").toArray(new Scores[players.length]);
        gameOver = stats.getBoolean("gameOver");
        oilPattern = OilPattern.oilPatternNamed(stats.getString("oil"));
        if (oilPattern == null)
            oilPattern = OilPattern.BLOCK;
        // The saved index is clamped to 0..players.length-1. Example: 5 with two players gives 1,
        // and -1 gives 0.
        int index = Math.max(Math.min(stats.getInt("currentPlayerIndex"), players.length-1), 0);
        currentPlayer = players[index];
        targetAIScoreBase = stats.getFloat("targetAIScoreBase", DEFAULT_BASE_SCORE);
        location = Location.getLocation(stats.getString("location"));
        if (location == null)
            location = Location.getLocation(Location.getLocationIdentifiers().iterator().next());
    }

    public PBARoom getRoom() {
        return room;
    }

    public void setRoom(PBARoom room) {
        this.room = room;
    }

    public boolean isLocalMultiplayer() {
        for (int i = 0; i < players.length; i++) {
            if (players[i] instanceof LocalPlayer) {
                return true;
            }
        }

        return false;
    }

    public boolean isGameOver() {
        return gameOver;
    }

    public boolean isOnlineMultiplayer() {
        return multiplayer;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void markDirty() {
        dirty = true;
    }

    public void clearDirty() {
        dirty = false;
    }

    /**
     * location, oilPattern, currentPlayer and room are compared by reference. gameType, gameID and
     * targetAIScoreBase are not compared.
     */
    public boolean equals(Object o) {
        if (o instanceof Game) {
            Game otherGame = (Game) o;
            return Arrays.equals(players, otherGame.players) && Arrays.equals(scores, otherGame.scores) && 
               this.location == otherGame.location && this.gameOver == otherGame.gameOver && 
               this.oilPattern == otherGame.oilPattern && this.currentPlayer == otherGame.currentPlayer &&
               this.multiplayer == otherGame.multiplayer && this.room == otherGame.room;
        }

        return false;
    }

    /**
     * Returns the constant 12 for every game, so equal games always hash alike. Every call logs a
     * warning.
     */
    public int hashCode() {
        Log.w("game has a stupid hashCode implementation");
        return 12;
    }

    public RemotePlayer getRemotePlayer() {
        for (Player player : players) {
            if (player instanceof RemotePlayer)
                return (RemotePlayer)player;
        }
        return null;
    }

    public void setOpponentForfeit(boolean opponentForfeit) {
        this.opponentForfeit = opponentForfeit;
    }

    public boolean getOpponentForfeit() {
        return opponentForfeit;
    }
    
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getCanonicalName()).append('@').append(Integer.toHexString(System.identityHashCode(this)));
        sb.append(": {");
        sb.append("players"   ).append(" = ").append(Arrays.toString(players))   .append("; ");
        sb.append("currentPlayer").append(" = ").append(currentPlayer)           .append("; ");
        sb.append(" ");
        sb.append("scores"    ).append(" = ").append(Arrays.toString(scores));
        sb.append("}");
        
        return sb.toString();
    }

    /**
     * A mismatch in type, ID, player IDs (in order), location identifier, oil, exact
     * targetAIScoreBase, or score count gives INCOMPATIBLE. Otherwise only the first two players'
     * Scores.compare results are combined.
     */
    public GameComparisonResult compare(Game game) {
        if (game == null)
            return GameComparisonResult.INCOMPATIBLE;

        if (this.gameType != game.gameType)
            return GameComparisonResult.INCOMPATIBLE;

        if (!(this.gameID == game.gameID || (this.gameID != null && this.gameID.equals(game.gameID))))
            return GameComparisonResult.INCOMPATIBLE;

        if (this.players.length != game.players.length)
            return GameComparisonResult.INCOMPATIBLE;

        for (int i = 0; i < this.players.length; i++) {
            if (!this.players[i].getPlayerID().equals(game.players[i].getPlayerID()))
                return GameComparisonResult.INCOMPATIBLE;
        }

        if (!this.location.getIdentifier().equals(game.location.getIdentifier()))
            return GameComparisonResult.INCOMPATIBLE;

        if (this.oilPattern != game.oilPattern)
            return GameComparisonResult.INCOMPATIBLE;

        if (this.targetAIScoreBase != game.targetAIScoreBase)
            return GameComparisonResult.INCOMPATIBLE;

        if (this.scores.length != game.scores.length || this.scores.length < 1)
            return GameComparisonResult.INCOMPATIBLE;

        GameComparisonResult result = this.scores[0].compare(game.scores[0]);
        // INCOMPATIBLE from either player wins. If the first result is SAME, the second is
        // returned; otherwise the first is kept. Example: SAME for player 0 and any other value
        // for player 1 returns player 1's result.
        if (this.scores.length > 1) {
            GameComparisonResult result2 = this.scores[1].compare(game.scores[1]);
            if (result == GameComparisonResult.INCOMPATIBLE || result2 == GameComparisonResult.INCOMPATIBLE)
                return GameComparisonResult.INCOMPATIBLE;
            else if (result == GameComparisonResult.SAME)
                result = result2;
        }

        return result;
    }
    
    public Object getGameID() {
        return gameID;
    }

    public void setGameID(Object gameID) {
        this.gameID = gameID;
    }

    /**
     * Requires both a RemotePlayer and a HumanPlayer. Without a remote player, wasAutomatched
     * throws NullPointerException. Scores through frame 9 are the full-game totals.
     */
    public MultiplayerStatsUpdate getMultiplayerStatsUpdate() {
        RemotePlayer remotePlayer = getRemotePlayer();
        boolean automatched = remotePlayer.wasAutomatched();
        int yourScore = getScoresForPlayer(getHumanPlayer()).getScoreThroughFrame(9);
        int opponentScore = getScoresForPlayer(remotePlayer).getScoreThroughFrame(9);
        String opponentRivalID = remotePlayer.getParticipant().getRivalID();
        return new MultiplayerStatsUpdate().withAutomatched(automatched).withLocalScore(yourScore).withRemoteScore(opponentScore).withRivalID(opponentRivalID);
    }

    /**
     * Replaces one player's Scores, and that player must be in the game.
     */
    public void setScoresForPlayerForTest(Player player, Scores scores) {
        this.scores[getPlayerIndex(player)] = scores;
    }

    /**
     * saveState stores these by ordinal, so their order is part of the saved format.
     */
    public static enum GameType {
        QuickplaySingle,
        QuickplayVsAI,
        TournamentSingle,
        TournamentVsAI,
        OnlineMultiplayer,
        LocalMultiplayer,
        OnlineTournament,
        ProgressiveVsAI,
        ProgressivePinfall,
    }
}
