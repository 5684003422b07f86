/*
 * Defines the abstract series of games that game startup and the save system work with, plus five
 * concrete series: practice, offline tournament, online tournament, multiplayer room and
 * progressive event. A caller checks canStartNewGameInSeries, then startNewGame builds a Game,
 * tags crash reports through setupUserKeys and records that a game began. Later, completedGame
 * routes the finish reason to statistics, and compare ranks two saved copies of the same series by
 * progress. Saveable series are rebuilt by an empty loader constructor followed by
 * initWithStateLoader, which reads the keys saveState writes. The progressive series also keeps a
 * per-tournament record in ProgressiveTournamentData up to date as steps are won or failed.
 */
package com.welronix.pbachallenge.game;

import com.welronix.pbachallenge.game.data.Bracket;
import com.welronix.pbachallenge.game.data.GameContext;
import com.welronix.pbachallenge.game.data.OnlineTournament;
import com.welronix.pbachallenge.game.data.Tournament;
import com.welronix.pbachallenge.game.data.TournamentResult;
import com.welronix.pbachallenge.gameservices.multiplayer.MultiplayerRoom;
import com.welronix.pbachallenge.gameservices.multiplayer.PBARoom;
import com.welronix.pbachallenge.userdata.GameState;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.pbachallenge.userdata.datastorage.GameData;
import com.welronix.pbachallenge.userdata.datastorage.ProgressiveTournamentData;
import com.welronix.pbachallenge.util.IssueManager;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.Assert;
import com.welronix.util.Dictionary;
import com.welronix.util.StringUtilities;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Arrays;
import java.util.Objects;

/**
 * A GameSeries represents a series of games played under the same conditions.  Tournaments
 * and progressive tournaments are modeled as game series.
 */
public abstract class GameSeries implements PLSavable {
    public abstract Location getLocation();

    public abstract Category getCategory();

    /**
     * Can the user start a new game in this series?
     */
    public abstract boolean canStartNewGameInSeries();

    /**
     * Creates a new Game object to represent the next game in the series.
     */
    public abstract Game startNewGame(SaveGame saveGame);

    /**
     * @return how many games have been started in this series.
     */
    public abstract int gamesStarted();

    /**
     * A GameSeries should have an easily-displayable name so that it can be put into crash logs.
     * @return a simple display name.
     */
    public abstract String getSeriesDisplayName();

    /**
     * Receives how a game ended so the series can record it; each subclass decides which finish
     * reasons reach statistics and which are ignored.
     */
    public abstract void completedGame(GameContext context, GameState state, GameState.GameFinishReason division);

    public abstract ProgressiveTournament getProgressiveTournament();

    public enum Category {
        Any,
        Normal,
        Event;

        /**
         * Cache for categories(); null until the first call builds it.
         */
        private static Category[] categories = null;

        /**
         * Returns every constant except the first, so with Any, Normal, Event the result is
         * {Normal, Event}; this depends on Any staying first in the declaration. The array is
         * built once and the same instance is returned on every later call.
         */
        public static Category[] categories() {
            if (categories == null) {
                Category[] all = Category.values();
                categories = new Category[all.length - 1];
                System.arraycopy(all, 1, categories, 0, categories.length);
            }
            return categories;
        }
    }

    /**
     * Tags crash reports with the venue identifier, series name and the ordinal of the game about
     * to start. Each startNewGame calls this before its own counter changes, hence the +1: a
     * tournament with two games started reports 3.
     */
    protected final void setupUserKeys() {
        FirebaseCrashlytics.getInstance().setCustomKey("venue", getLocation().getIdentifier());
        FirebaseCrashlytics.getInstance().setCustomKey("series", getSeriesDisplayName());
        FirebaseCrashlytics.getInstance().setCustomKey("series_games_started", gamesStarted() + 1);
    }

    /**
     * Whether this GameSeries may exist alongside the given saved series.
     */
    public boolean canExistWith(GameSeries savedGameSeries) {
        // Only series of the same category may be compared here; mixing categories is treated as a
        // programming error and throws.
        if (this.getCategory() != savedGameSeries.getCategory()) {
            throw new RuntimeException("Invalid series co-existence comparison");
        }

        // Coexistence is allowed only when exactly one side is saveable: an unsaveable multiplayer
        // series can sit alongside a saved practice series, while two saveable Normal series
        // cannot.
        return this.canBeSaved() != savedGameSeries.canBeSaved();
    }

    /**
     * By default a series blocks only the start of another series in its own category; the
     * multiplayer series always blocks and the progressive series never does.
     */
    public boolean mustForfeitBeforeStartingDifferentSeries(Category category) {
        return category == getCategory();
    }

    public abstract boolean canBeSaved();

    /**
     * Whether this game series is still valid and should be kept.
     */
    public boolean shouldStillExist() {
        return true;
    }

    public abstract GameState.GameComparisonResult compare(GameSeries otherSeries);

    public abstract void completedSeries(GameState state);

    public abstract Tournament getTournament();

    /**
     * Called when the user's game data gets loaded. Does nothing by default.
     */
    public void loaded(GameData gameData) {
    }

    /**
     * Single practice game: the series holds at most one game, tracked by startedGame, played
     * alone or against one computer opponent.
     */
    public static class PracticeGameSeries extends GameSeries {
        ComputerPlayer opponent;
        OilPattern oil;
        Location venue;
        boolean startedGame;

        public PracticeGameSeries(ComputerPlayer opponent, OilPattern oil, Location venue, boolean startedGame) {
            this.opponent = opponent;
            this.oil = oil;
            this.venue = venue;
            this.startedGame = startedGame;
        }

        /**
         * Leaves every field unset; they stay that way until initWithStateLoader runs.
         */
        PracticeGameSeries(PLStateLoader dec) {}

        @Override
        public void initWithStateLoader(PLStateLoader dec) throws StateSaverException {
            // The opponent key is optional: when absent the series is solo, but an ID that no
            // longer resolves to a player aborts the load with StateSaverException. Oil pattern
            // and venue are mandatory and fail the same way.
            String opponentID = dec.getString("opponent");
            if (opponentID != null) {
                opponent = ComputerPlayer.getPlayer(opponentID);
                if(opponent == null) {
                    throw new StateSaverException("Player "+opponentID+" not found");
                }
            }
            String oilPatternName = dec.getString("oil");
            oil = OilPattern.oilPatternNamed(oilPatternName);
            if(oil == null) {
                throw new StateSaverException("Oil pattern "+oilPatternName+" not found");
            }
            String venueName = dec.getString("venue");
            venue = Location.getLocation(venueName);
            if (venue == null) {
                throw new StateSaverException("Venue "+venueName+" not found");
            }
            startedGame = dec.getBoolean("startedGame");
        }

        @Override
        public void saveState(PLStateSaver enc) {
            // Writing the opponent only when present mirrors the loader, which treats a missing
            // key as a solo series.
            if(opponent != null) {
                enc.putString("opponent", opponent.getPlayerID());
            }
            enc.putString("oil", oil.getName());
            enc.putString("venue", venue.getIdentifier());
            enc.putBoolean("startedGame", startedGame);
        }

        @Override
        public boolean canStartNewGameInSeries() {
            return !startedGame;
        }

        @Override
        public int gamesStarted() {
            // Derived from the single flag, so the count is only ever 0 or 1.
            return startedGame ? 1 : 0;
        }

        @Override
        public Location getLocation() {
            return venue;
        }

        @Override
        public String getSeriesDisplayName() {
            return "Practice Game";
        }

        @Override
        public Game startNewGame(SaveGame saveGame) {
            // Logging and crash keys run before the started check, so they are emitted even when
            // the call returns null because the game was already started.
            FirebaseCrashlytics.getInstance().log("new game-practice");
            setupUserKeys();
            IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "new game-practice");
            if(startedGame) {
                return null;
            } else {
                // Marking the series started before building the Game makes any second call return
                // null, limiting the series to one game.
                startedGame = true;
                Player[] players;
                HumanPlayer user = HumanPlayer.getSharedHumanPlayer();
                // The user is always first; with no opponent the game has one player and is typed
                // QuickplaySingle instead of QuickplayVsAI.
                if(opponent != null) {
                    players = new Player[] { user, opponent };
                } else {
                    players = new Player[] { user };
                }
                Game g = new Game(saveGame, players, oil, (opponent != null) ? Game.GameType.QuickplayVsAI : Game.GameType.QuickplaySingle, venue);
                // Game IDs come from the save's running counter and post-increment it, so with
                // nextGameID at 41 this game gets "41" and the counter becomes 42.
                g.setGameID(String.valueOf(saveGame.gameData.stats.nextGameID++));
                return g;
            }
        }

        @Override
        public GameState.GameComparisonResult compare(GameSeries otherSeries) {
            // Two practice series match only when they agree on opponent presence, opponent ID,
            // oil pattern and venue identifier; only then is progress judged by startedGame.
            if(otherSeries instanceof PracticeGameSeries) {
                PracticeGameSeries o = (PracticeGameSeries)otherSeries;
                if((opponent == null) != (o.opponent == null)) {
                    return GameState.GameComparisonResult.INCOMPATIBLE;
                } else if(opponent != null && !opponent.getPlayerID().equals(o.opponent.getPlayerID())) {
                    return GameState.GameComparisonResult.INCOMPATIBLE;
                } else if(oil != o.oil) {
                    return GameState.GameComparisonResult.INCOMPATIBLE;
                } else if(!venue.getIdentifier().equals(o.venue.getIdentifier())) {
                    return GameState.GameComparisonResult.INCOMPATIBLE;
                }
                if(startedGame && o.startedGame == false) {
                    return GameState.GameComparisonResult.MORE_PROGRESS;
                } else if(startedGame == false && o.startedGame) {
                    return GameState.GameComparisonResult.LESS_PROGRESS;
                } else {
                    return GameState.GameComparisonResult.SAME;
                }
            } else {
                return GameState.GameComparisonResult.INCOMPATIBLE;
            }
        }

        @Override
        public void completedGame(GameContext context, GameState state, GameState.GameFinishReason division) {
            // Only fully completed games reach the quickplay statistics; any other finish reason
            // records nothing. The stats object is taken from the context's save rather than from
            // the state argument.
            if(division == GameState.GameFinishReason.COMPLETED) {
                context.state().saveGame.gameData.stats.recordStatsForQuickplayGame(context.game());
            }
        }

        @Override
        public Category getCategory() {
            return Category.Normal;
        }

        @Override
        public boolean canBeSaved() {
            return true;
        }

        @Override
        public ProgressiveTournament getProgressiveTournament() {
            return null;
        }

        @Override
        public void completedSeries(GameState saveGame) {
        }

        @Override
        public Tournament getTournament() {
            return null;
        }
    }

    /**
     * Offline tournament: result holds standings across rounds, gamesStarted counts games begun,
     * and tournamentExplicitlyFinished ends the series regardless of the count.
     */
    public static class TournamentGameSeries extends GameSeries {
        private Tournament tournament;
        private TournamentResult result;
        private int gamesStarted;
        private boolean tournamentExplicitlyFinished;

        /**
         * If you create a TournamentGameSeries with this constructor, the game series will be relative to the beginning of the tournament.
         */
        public TournamentGameSeries(SaveGame state, Tournament tournament) {
            this.tournament = tournament;
            // The result is sized from the tournament's game count and the players it lists for
            // this save. Score-type tournaments also get round 0 pinfall scores filled in at
            // creation; gamesStarted starts at 0.
            this.result = new TournamentResult(this.tournament.getNumberOfGames(), this.tournament.getPlayerList(state), this.tournament.getType());
            // A non-null identifier matters because compare treats a null seriesIdentifier as
            // incompatible with everything.
            this.seriesIdentifier = "";
            if(this.tournament.getType() == Tournament.Type.SCORE) {
                this.tournament.fillInPinfallScoresForRound(result, 0);
            }
        }

        public TournamentGameSeries(Tournament tournament, TournamentResult result, Object seriesIdentifier, boolean newSeries) {
            this.tournament = tournament;
            this.result = result;
            // Resumes from the result's recorded rounds; newSeries counts the game about to be
            // played as started, so 2 rounds played with newSeries true gives gamesStarted 3.
            gamesStarted = result.getRoundsPlayed();
            if(newSeries) {
                gamesStarted++;
            }
            this.seriesIdentifier = seriesIdentifier;
        }

        TournamentGameSeries(PLStateLoader dec) {}

        @Override
        public void initWithStateLoader(PLStateLoader dec) throws StateSaverException {
            String tournamentName = dec.getString("tournament");
            tournament = Tournament.getTournament(tournamentName);
            if(tournament == null) {
                throw new StateSaverException("Tournament named "+tournamentName+" does not exist");
            }
            result = (TournamentResult) dec.getSavable("result");
            if(result == null) {
                throw new StateSaverException("No result when decoding tournament series");
            }
            // gamesStarted must lie between 0 and the tournament's game count inclusive; any other
            // value fails the load instead of producing a series whose counter is out of range.
            gamesStarted = dec.getInt("gamesStarted");
            // saveState writes this key only when the flag is true; here it is read
            // unconditionally.
            tournamentExplicitlyFinished = dec.getBoolean("tournamentFinished");
            if(gamesStarted < 0 || gamesStarted > tournament.getNumberOfGames()) {
                throw new StateSaverException("Loading tournament "+tournamentName+": "+gamesStarted+" of "+tournament.getNumberOfGames()+" games started");
            }
            this.seriesIdentifier = dec.getObject("seriesIdentifier");
        }

        public TournamentResult getResult() {
            return result;
        }

        /**
         * Distinguishes separate runs of the same tournament; compare requires equal, non-null
         * identifiers before it judges progress.
         */
        private Object seriesIdentifier;

        public Object getSeriesIdentifier() {
            return seriesIdentifier;
        }

        @Override
        public void saveState(PLStateSaver enc) throws StateSaverException {
            enc.putString("tournament", tournament.getIdentifier());
            enc.putSavable("result", result);
            enc.putInt("gamesStarted", gamesStarted);
            if(tournamentExplicitlyFinished) {
                enc.putBoolean("tournamentFinished", tournamentExplicitlyFinished);
            }
            enc.putObject("seriesIdentifier", seriesIdentifier);
        }

        @Override
        public int gamesStarted() {
            return gamesStarted;
        }

        @Override
        public boolean canStartNewGameInSeries() {
            // A five-game tournament with five games started, or one marked finished through
            // tournamentFinished, refuses further games.
            return !tournamentExplicitlyFinished && (gamesStarted < tournament.getNumberOfGames());
        }

        public void tournamentFinished() {
            tournamentExplicitlyFinished = true;
        }

        @Override
        public Location getLocation() {
            return Location.getLocation(tournament.getVenue());
        }

        @Override
        public String getSeriesDisplayName() {
            return tournament.getName();
        }

        @Override
        public Game startNewGame(SaveGame league) {
            FirebaseCrashlytics.getInstance().log("new game-tournament");
            setupUserKeys();
            IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "new game-tournament");
            // Starting must be allowed; the counter is bumped only at the end, after the Game is
            // built.
            Assert.isTrue(canStartNewGameInSeries(), "Cannot start a new game in series %s", this);
            Location venue = Location.getLocation(tournament.getVenue());

            Game game;
            if(tournament.getType() != Tournament.Type.SCORE) {
                // Bracket style or elimination
                Bracket bracket = result.getBracket();
                // The count of rounds played is used directly as the index of the round to pair.
                int round = result.getRoundsPlayed();
                int numberOfMatches = bracket.getNumberOfGamesInRound(round);
                int humanID = result.getPlayerIndex("human");
                int opponentID = -1;
                // Find the match in this round that includes the human player; the other player is the opponent.
                for(int i=0;i<numberOfMatches;i++) {
                    int player0ID = bracket.getPlayer(round, i, 0);
                    int player1ID = bracket.getPlayer(round, i, 1);
                    if(player0ID == humanID) {
                        opponentID = player1ID;
                        break;
                    } else if(player1ID == humanID) {
                        opponentID = player0ID;
                        break;
                    }
                }
                // If the human appears in no pairing, the assertion reports it and the player
                // after the human in index order is chosen, wrapping around: humanID 3 of 4
                // players gives opponent 0.
                if(opponentID == -1) {
                    Assert.isTrue(false, "Player not found in this round of tournament.");
                    opponentID = (humanID + 1) % result.getPlayerCount();
                }

                if("human".equals(result.getPlayerID(opponentID))) {
                    // We ended up selecting ourself as the opponent; pick another player instead.
                    Assert.isTrue(false, "Selected myself as an opponent. Tournament is " + tournament.getName() + ", and allPlayers is {" + StringUtilities.componentsJoinedByString(Arrays.asList(result.getAllPlayerIDs()), ", ") + "}");
                    opponentID = (humanID + 1) % result.getPlayerCount();
                }

                // The opponent's Player is looked up by its string ID from the result, not by
                // index.
                Player[] players = new Player[] { HumanPlayer.getSharedHumanPlayer(), Player.getPlayer(result.getPlayerID(opponentID)) };
                game = new Game(league, players, tournament.getOilPattern(), Game.GameType.TournamentVsAI, venue);
            } else {
                // Pinfall mode: the human plays alone.
                game = new Game(league, new Player[] { HumanPlayer.getSharedHumanPlayer() }, tournament.getOilPattern(), Game.GameType.TournamentSingle, venue);
            }
            // Starting any game clears the tournament's new marker in the save's tournament
            // results.
            league.tournamentResults.setIsNew(tournament.getIdentifier(), false);
            // The AI target score base comes from the tournament average in both branches, bracket
            // and score alike.
            game.setTargetAIScoreBase(tournament.getAverageScore());
            game.setGameID(String.valueOf(league.gameData.stats.nextGameID++));
            // Incremented only after the game exists; rewindGame undoes exactly this step.
            gamesStarted++;
            return game;
        }

        @Override
        public GameState.GameComparisonResult compare(GameSeries otherSeries) {
            // Copies match only with the same tournament identifier and equal non-null series
            // identifiers. Progress is then judged by games started, and on a tie a copy
            // explicitly marked finished is ahead: 3 against 3 games with only this one finished
            // gives MORE_PROGRESS.
            if(otherSeries instanceof TournamentGameSeries) {
                TournamentGameSeries ot = (TournamentGameSeries)otherSeries;
                if(!tournament.getIdentifier().equals(ot.tournament.getIdentifier())) {
                    return GameState.GameComparisonResult.INCOMPATIBLE;
                } else if(this.seriesIdentifier == null || !this.seriesIdentifier.equals(ot.seriesIdentifier)) {
                    return GameState.GameComparisonResult.INCOMPATIBLE;
                } else if(ot.gamesStarted < gamesStarted) {
                    return GameState.GameComparisonResult.MORE_PROGRESS;
                } else if(ot.gamesStarted > gamesStarted) {
                    return GameState.GameComparisonResult.LESS_PROGRESS;
                } else if(ot.tournamentExplicitlyFinished != tournamentExplicitlyFinished) {
                    if(tournamentExplicitlyFinished) {
                        return GameState.GameComparisonResult.MORE_PROGRESS;
                    } else {
                        return GameState.GameComparisonResult.LESS_PROGRESS;
                    }
                } else {
                    return GameState.GameComparisonResult.SAME;
                }
            } else {
                return GameState.GameComparisonResult.INCOMPATIBLE;
            }
        }

        @Override
        public void completedGame(GameContext context, GameState state, GameState.GameFinishReason division) {
            // Discarded games leave no trace, completed games go to normal statistics, and every
            // other reason goes to forfeit statistics with the flag true only for FORFEITED.
            if(division == GameState.GameFinishReason.DISCARDED) {
                return;
            }

            if(division == GameState.GameFinishReason.COMPLETED) {
                state.saveGame.gameData.stats.recordStatsForGame(context.game());
            } else {
                state.saveGame.gameData.stats.recordStatsForForfeitGame(context.game(), context.tournament(), division == GameState.GameFinishReason.FORFEITED);
            }
        }

        @Override
        public Category getCategory() {
            return Category.Normal;
        }

        @Override
        public boolean canBeSaved() {
            return true;
        }

        @Override
        public ProgressiveTournament getProgressiveTournament() {
            return null;
        }

        @Override
        public void completedSeries(GameState saveGame) {
        }

        @Override
        public Tournament getTournament() {
            return tournament;
        }

        /**
         * Undoes one startNewGame: lowers the counter and clears the finished flag so the same
         * game can be started again; the stored result is left as it is.
         */
        public void rewindGame() {
            gamesStarted--;
            tournamentExplicitlyFinished = false;
        }
    }

    /**
     * Online tournament entry: one game per series, gated by startedGame; the tournament may fail
     * to resolve after a load, in which case the series still keeps its original ID.
     */
    public static class OnlineTournamentGameSeries extends GameSeries {
        OnlineTournament tournament;
        Location location;
        int gamesStarted;
        boolean startedGame;
        private String savedTournamentId;

        public OnlineTournamentGameSeries(OnlineTournament tournament, Location location) {
            this.tournament = tournament;
            this.location = location;
        }

        OnlineTournamentGameSeries(PLStateLoader dec) {}

        @Override
        public void initWithStateLoader(PLStateLoader dec) throws StateSaverException {
            // The tournament ID may have been stored as an Integer or a String, so the raw value
            // is inspected and the matching lookup is used. Its string form is kept in
            // savedTournamentId so saveState can write it back even when no tournament resolves.
            Object id = dec.get("tId");
            savedTournamentId = Objects.toString(id, null);
            if (id instanceof Integer) { // tId may be stored as an Integer
                tournament = OnlineTournament.getTournamentByIntID(dec.getInt("tId"));
            } else {
                tournament = OnlineTournament.getTournamentById(dec.getString("tId"));
            }
            if (tournament == null) { //Such an online tournament does not exist
                // Returning here leaves location null and startedGame false; saveState then writes
                // only startedGame and the kept ID.
                return;
            }
            // A resolved tournament is bound to whichever save is current at load time.
            tournament.setSaveGame(SaveManager.getCurrentSaveGameOrNull());
            String venueName = dec.getString("location");
            location = Location.getLocation(venueName);
            if (location == null) {
                throw new StateSaverException("Venue "+venueName+" not found");
            }
            startedGame = dec.getBoolean("startedGame");
        }

        @Override
        public void saveState(PLStateSaver enc) {
            if (location != null) {
                enc.putString("location", location.getIdentifier());
            }
            enc.putBoolean("startedGame", startedGame);
            // The ID is always written as a String, so one loaded from an Integer is saved back in
            // String form. gamesStarted is not written, so a reloaded series reports 0 until it
            // starts a game.
            enc.putString("tId", tournament != null ? tournament.getId() : savedTournamentId);

        }

        @Override
        public Location getLocation() {
            return location;
        }

        @Override
        public boolean canStartNewGameInSeries() {
            return !startedGame;
        }

        @Override
        public int gamesStarted() {
            return gamesStarted;
        }

        @Override
        public String getSeriesDisplayName() {
            return "Tournament " + tournament.getName();
        }

        @Override
        public Game startNewGame(SaveGame saveGame) {
            FirebaseCrashlytics.getInstance().log("new game-online");
            setupUserKeys();
            IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "new game-online");
            // Sets startedGame, which canStartNewGameInSeries reads, and bumps gamesStarted on
            // every call.
            startedGame = true;
            gamesStarted++;
            Player[] players = new Player[]{HumanPlayer.getSharedHumanPlayer()};

            // The oil pattern is looked up by the name the online tournament supplies; the human
            // plays alone, and no game ID is assigned in this method.
            OilPattern pattern = OilPattern.oilPatternNamed(tournament.getOilPatternName());
            return new Game(saveGame,players, pattern, Game.GameType.OnlineTournament,location);
        }

        @Override
        public GameState.GameComparisonResult compare(GameSeries otherSeries) {
            // Only venue identifiers are compared, null-safely through Objects.equals; two series
            // for different online tournaments at the same venue compare by startedGame alone.
            if(otherSeries instanceof OnlineTournamentGameSeries) {
                OnlineTournamentGameSeries e = (OnlineTournamentGameSeries)otherSeries;
                String locationId = location == null ? null : location.getIdentifier();
                String otherLocationId = e.location == null ? null : e.location.getIdentifier();
                if (!Objects.equals(locationId, otherLocationId)) {
                    return GameState.GameComparisonResult.INCOMPATIBLE;
                }
                if(startedGame && !e.startedGame) {
                    return GameState.GameComparisonResult.MORE_PROGRESS;
                } else if(!startedGame && e.startedGame) {
                    return GameState.GameComparisonResult.LESS_PROGRESS;
                } else {
                    return GameState.GameComparisonResult.SAME;
                }
            } else {
                return GameState.GameComparisonResult.INCOMPATIBLE;
            }
        }

        @Override
        public void completedGame(GameContext context, GameState state, GameState.GameFinishReason division) {
            // Results go to the online tournament itself; with no resolved tournament the finished
            // game is ignored.
            if (tournament != null) {
                tournament.completedGame(context, state, division);
            }
        }

        @Override
        public Category getCategory() {
            return Category.Normal;
        }

        @Override
        public boolean canBeSaved() {
            return true;
        }

        @Override
        public ProgressiveTournament getProgressiveTournament() {
            return null;
        }

        @Override
        public void completedSeries(GameState saveGame) {
        }

        @Override
        public Tournament getTournament() {
            return null;
        }
    }

    /**
     * Live game in a multiplayer room, never persisted; location, oil pattern and turn order are
     * set through the setters and read by startNewGame.
     */
    public static class MultiplayerGameSeries extends GameSeries {
        int gamesStarted;
        Location location;
        OilPattern oil;
        boolean remotePlayerFirst;
        PBARoom gameRoom;

        public MultiplayerGameSeries(PBARoom gameRoom) {
            this.gameRoom = gameRoom;
        }

        /**
         * Loading and saving both fail by assertion, consistent with canBeSaved returning false.
         */
        MultiplayerGameSeries(PLStateLoader dec) {
            Assert.fail("MultiplayerGameSeries(PLStateLoader loader) constructor not supported");
        }

        @Override
        public void initWithStateLoader(PLStateLoader dec) {
            Assert.fail("initWithStateLoader(PLStateLoader) not supported");
        }

        @Override
        public void saveState(PLStateSaver enc) throws StateSaverException {
            Assert.fail("saveState(PLStateSaver) not supported");
        }

        @Override
        public Location getLocation() {
            return location;
        }

        @Override
        public boolean canStartNewGameInSeries() {
            // New games are allowed only while the room reports CONNECTED, independent of
            // gamesStarted.
            return gameRoom.getRoom().getRoomState() == MultiplayerRoom.State.CONNECTED;
        }

        @Override
        public int gamesStarted() {
            return gamesStarted;
        }

        @Override
        public String getSeriesDisplayName() {
            return "Multiplayer Game";
        }

        @Override
        public Game startNewGame(SaveGame saveGame) {
            FirebaseCrashlytics.getInstance().log("new game-multiplayer");
            setupUserKeys();
            IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "new game-multiplayer");
            gamesStarted++;
            Player user = HumanPlayer.getSharedHumanPlayer();
            RemotePlayer remotePlayer = gameRoom.getRemotePlayer();
            Player[] players = new Player[2];
            // Turn order follows remotePlayerFirst: true gives {remote, user}, false gives {user,
            // remote}.
            players[0] = remotePlayerFirst ? remotePlayer : user;
            players[1] = !remotePlayerFirst ? remotePlayer : user;
            Game g = new Game(saveGame, players, oil, Game.GameType.OnlineMultiplayer, location);
            // The room is handed to the game; no other series type in this class does so.
            g.setRoom(gameRoom);
            return g;
        }

        @Override
        public void completedGame(GameContext context, GameState state, GameState.GameFinishReason division) {
            // Discarded and disconnected games record nothing. The three flags report a local
            // forfeit, a remote forfeit (either the finish reason or the game's own
            // opponent-forfeit state) and normal completion.
            if(division != GameState.GameFinishReason.DISCARDED && division != GameState.GameFinishReason.DISCONNECTED) {
                context.state().saveGame.gameData.stats.recordStatsForMultiplayerGame(context.game(),
                        division == GameState.GameFinishReason.FORFEITED,
                        division == GameState.GameFinishReason.FORFEITED_REMOTELY || context.game().getOpponentForfeit(),
                        division == GameState.GameFinishReason.COMPLETED);
            }
        }

        public PBARoom getRoom() {
            return gameRoom;
        }

        public void setLocation(Location location) {
            this.location = location;
        }

        public OilPattern getOilPattern() {
            return oil;
        }

        public void setOilPattern(OilPattern oil) {
            this.oil = oil;
        }

        public void setRemotePlayerFirst(boolean remotePlayerFirst) {
            this.remotePlayerFirst = remotePlayerFirst;
        }

        @Override
        public Category getCategory() {
            return Category.Normal;
        }

        @Override
        public GameState.GameComparisonResult compare(GameSeries otherSeries) {
            // A multiplayer series never matches another series, saved or not.
            return GameState.GameComparisonResult.INCOMPATIBLE;
        }

        @Override
        public boolean canBeSaved() {
            return false;
        }

        @Override
        public void completedSeries(GameState saveGame) {
        }

        @Override
        public ProgressiveTournament getProgressiveTournament() {
            return null;
        }

        @Override
        public Tournament getTournament() {
            return null;
        }

        @Override
        public boolean mustForfeitBeforeStartingDifferentSeries(Category category) {
            // Always true, so starting any other series, whatever its category, requires
            // forfeiting this one first.
            return true;
        }
    }

    /**
     * Multi-step event: steps are games or rewards, progress is tied to one tournament instance,
     * and the best step reached is shared with the save's ProgressiveTournamentData record.
     */
    public static class ProgressiveTournamentGameSeries extends GameSeries {
        private ProgressiveTournamentData tournamentData;
        private String progressiveTournamentID;
        private ProgressiveTournament progressiveTournament;
        private int gamesStarted;
        private int currentStep;
        // The maximum step we've achieved. We might be on a different step than our record, if we've come back to replay games that we've won. We
        // can advance past steps before this point.
        private int maxStepAchieved;
        /**
         * Timing key of the run this series was created for; when the tournament's current key
         * differs, this series belongs to an earlier run.
         */
        private int instanceKey;
        private boolean completed;

        // A count of how many times we've failed this tournament instance; used when comparing series.
        private int failures;

        // How many games we've lost in the current step.
        private int strikes;

        public ProgressiveTournamentGameSeries(ProgressiveTournament tournament, ProgressiveTournamentData tournamentData) {
            this.tournamentData = tournamentData;
            this.progressiveTournament = tournament;
            progressiveTournamentID = tournament.getIdentifier();
            instanceKey = tournament.getTiming().getKey();
            ProgressiveTournamentData.Entry entry = tournamentData.getData(tournament);
            // A record for this same run whose maxStep is Integer.MAX_VALUE means the event was
            // already won, because advanceStep marks a win with that value, so the series starts
            // completed.
            if(entry.instanceID == instanceKey && entry.maxStep == Integer.MAX_VALUE) {
                maxStepAchieved = Integer.MAX_VALUE;
                completed = true;
            }
            // Skips reward steps already earned in this run before the first step is shown; it
            // does nothing for a completed series.
            advancePastEarnedRewards();
            if(maxStepAchieved == Integer.MAX_VALUE) {
                completed = true;
            }
        }

        /**
         * Reads the same keys saveState writes, but from a Dictionary; tournamentData stays null.
         */
        private ProgressiveTournamentGameSeries(Dictionary dict) {
            progressiveTournamentID = dict.getString("tournamentID");
            gamesStarted = dict.getInt("gamesStarted");
            currentStep = dict.getInt("currentStep");
            maxStepAchieved = dict.getInt("maxStepAchieved");
            instanceKey = dict.getInt("instanceKey");
            failures = dict.getInt("failures");
            strikes = dict.getInt("strikes");
            completed = dict.getBoolean("completed");
        }

        /**
         * Only the ID is set; the tournament is resolved lazily by getProgressiveTournament.
         */
        private ProgressiveTournamentGameSeries(String tournamentID) {
            this.progressiveTournamentID = tournamentID;
        }

        /**
         * Creates a ProgressiveTournamentGameSeries from a progressiveTournamentID for a test case
         */
        public static ProgressiveTournamentGameSeries createForTest(String tournamentID) {
            return new ProgressiveTournamentGameSeries(tournamentID);
        }


        ProgressiveTournamentGameSeries(PLStateLoader dec) {}

        @Override
        public void initWithStateLoader(PLStateLoader dec) throws StateSaverException {
            // tournamentData is not stored, so loaded must run before the tournament is first
            // resolved: the lazy lookup calls advancePastEarnedRewards, which reads tournamentData
            // unless the series is completed.
            progressiveTournamentID = dec.getString("tournamentID");
            gamesStarted = dec.getInt("gamesStarted");
            currentStep = dec.getInt("currentStep");
            maxStepAchieved = dec.getInt("maxStepAchieved");
            instanceKey = dec.getInt("instanceKey");
            failures = dec.getInt("failures");
            strikes = dec.getInt("strikes");
            completed = dec.getBoolean("completed");
        }

        @Override
        public void loaded(GameData gameData) {
            tournamentData = gameData.progressiveTournaments;
        }

        @Override
        public boolean shouldStillExist() {
            // Returns false once the ID appears in the invalid list, whatever the rest of the
            // saved state holds.
            return !ProgressiveTournament.getInvalidTournamentIDs().contains(progressiveTournamentID);
        }

        @Override
        public void saveState(PLStateSaver enc) throws StateSaverException {
            enc.putString("tournamentID", progressiveTournamentID);
            enc.putInt("gamesStarted", gamesStarted);
            enc.putInt("currentStep", currentStep);
            enc.putInt("maxStepAchieved", maxStepAchieved);
            enc.putInt("instanceKey", instanceKey);
            enc.putInt("failures", failures);
            enc.putInt("strikes", strikes);
            enc.putBoolean("completed", completed);
        }

        public boolean atBeginning() {
            // True only for a fresh, uncompleted series with no strikes, step or games recorded.
            return strikes == 0 && currentStep == 0 && gamesStarted == 0 && !completed;
        }

        @Override
        public boolean canStartNewGameInSeries() {
            // The order matters: completed and isActive are checked first, which guarantees
            // getCurrentStepValue is non-null before isGameStep is called. A reward step blocks
            // starting a game.
            return !completed && isActive() && getCurrentStepValue().isGameStep();
        }

        public boolean isActive() {
            // Active requires the tournament to resolve, its timing to be active and its current
            // key to equal instanceKey, so a series left from a previous run is never active even
            // while a new run is live.
            return getProgressiveTournament() != null && progressiveTournament.getTiming().isActive() && (progressiveTournament.getTiming().getKey() == instanceKey);
        }

        /**
         * Try to advance the current step of the series, if you won.
         * @return true if we advanced to the next step in the series. False if the series is over.
         */
        public boolean advanceStep(SaveGame saveGame) {
            Assert.isTrue(isActive(), "GameSeries not active %s", this);
            Assert.isFalse(completed, "GameSeries is completed %s", this);
            // Steps are zero-based: with five steps, winning steps 0 to 3 advances and returns
            // true, while winning step 4 completes the event and returns false.
            if (currentStep < progressiveTournament.getStepCount() - 1) {
                if(getCurrentStepValue().isGameStep()) {
                    logEvent("Event Game Won");
                }
                currentStep++;
                // After moving forward, reward steps already earned in this run are skipped, then
                // the best step is raised and written to the shared record.
                advancePastEarnedRewards();
                maxStepAchieved = Math.max(maxStepAchieved, currentStep);
                updateSaveData();
                return true;
            } else {
                // The completed guard makes the trophy award and the Integer.MAX_VALUE marker
                // happen at most once.
                if(!completed) {
                    logEvent("Event Won");
                    saveGame.gameData.stats.progressiveTournamentTrophyEarned(progressiveTournament.getTrophy(), 1);
                    completed = true;
                    maxStepAchieved = Integer.MAX_VALUE;
                    updateSaveData();
                }
                return false;
            }
        }

        private void advancePastEarnedRewards() {
            if(!completed) {
                // The shared record may come from an older run but never a newer one. Only a
                // record from this same run contributes its maxStep, clamped to the last step
                // index so a stored Integer.MAX_VALUE becomes a valid index.
                ProgressiveTournamentData.Entry entry = tournamentData.getData(progressiveTournament);
                Assert.isTrue(entry.instanceID <= instanceKey, "Max Instance ID %d is greater than current %d.", entry.instanceID, instanceKey);

                if(entry.instanceID == instanceKey) {
                    maxStepAchieved = Math.max(entry.maxStep, maxStepAchieved);

                    maxStepAchieved = Math.min(maxStepAchieved, progressiveTournament.getStepCount() - 1);
                }

                // Walks forward over reward steps below the best step reached: with
                // maxStepAchieved 4 and rewards at steps 1 and 2, a currentStep of 1 becomes 3.
                // Rewards at or beyond the best step are still presented.
                while(currentStep < maxStepAchieved && getCurrentStepValue().isRewardStep()) {
                    currentStep++;
                }
            }
        }

        private void logEvent(String message) {
            // Analytics arguments go value first, then name, for tournament ID, games started and
            // instance key.
            Analytics.logEvent(message, progressiveTournamentID, "TournamentID", String.valueOf(gamesStarted), "Game", String.valueOf(instanceKey), "InstanceID");
        }

        /**
         * Increment the "games lost in this step" count, and potentially rewind to the beginning of the step.
         */
        public void strike() {
            Assert.isFalse(completed, "GameSeries is completed %s", this);
            logEvent("Event Game Lost");
            strikes++;
            // With a strike limit of 3, the third loss in a step resets the run: step, games and
            // strikes return to 0, earned rewards are skipped again, and failures rises and is
            // saved.
            if (strikes >= progressiveTournament.getMaxStrikes()) {
                logEvent("Event Failed");
                strikes = 0;
                currentStep = 0;
                gamesStarted = 0;
                advancePastEarnedRewards();
                failures++;
                updateSaveData();
            } else {
                // Below the limit, the games counter rewinds to the current step's first game
                // index so that step's games are replayed; the cast requires the current step to
                // be a game step.
                gamesStarted = ((ProgressiveTournament.GameStep)getCurrentStepValue()).getFirstGameIndex();
            }
        }

        public void removeStrikes() {
            // Clears strikes in memory only; the shared record written by updateSaveData holds no
            // strikes, so they persist only through saveState.
            strikes = 0;
        }

        @Override
        public Game startNewGame(SaveGame league) {
            FirebaseCrashlytics.getInstance().log("new game-progressive");
            // The step key is set before setupUserKeys, and gamesStarted rises only after it, so
            // the games-started key names the game being started.
            FirebaseCrashlytics.getInstance().setCustomKey("progressive_tournament_step", currentStep);
            setupUserKeys();
            IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "new game-progressive");
            Assert.isTrue(canStartNewGameInSeries(), "cannot start new game in series %s", this);
            gamesStarted++;

            logEvent("Event Game Start");
            ProgressiveTournament.Step step = progressiveTournament.getStep(currentStep);
            Location location;
            OilPattern oilPattern;
            Player[] players;
            // Zero and -1 mean unset: the Game keeps its own value unless a win step supplies one,
            // so pinfall steps apply none of these overrides.
            float targetScore = 0;
            float missChanceFinalFrameSecondThrow = -1;
            float missChanceFinalFrameThirdThrow = -1;
            int maxHandicap = -1;

            Game.GameType mode;
            HumanPlayer user = HumanPlayer.getSharedHumanPlayer();
            // The step is cast to GameStep for the location and oil that both branches use; the
            // subtype checks below then choose players and mode.
            ProgressiveTournament.GameStep gameStep = (ProgressiveTournament.GameStep)step;

            if (step instanceof ProgressiveTournament.GameWinStep) {
                ProgressiveTournament.GameWinStep stepWin = (ProgressiveTournament.GameWinStep)step;
                // A win step pits the user against the step's opponent and carries AI tuning: the
                // target average, the final-frame miss chances and the user-average cap for
                // handicap.
                players = new Player[]{user, stepWin.getOpponent()};
                mode = Game.GameType.ProgressiveVsAI;
                targetScore = stepWin.getAverageScore();
                missChanceFinalFrameSecondThrow = stepWin.getMissChanceFinalFrameSecondThrow();
                missChanceFinalFrameThirdThrow = stepWin.getMissChanceFinalFrameThirdThrow();
                maxHandicap = stepWin.getMaxUserAverageForHandicap();
            }
            else if (step instanceof ProgressiveTournament.GamePinfallStep) {
                players = new Player[]{user};
                mode = Game.GameType.ProgressivePinfall;
            }
            else {
                Assert.isTrue(false, "Unknown progressive game step type: %s", step.getClass());
                return null;
            }

            location = gameStep.getLocation();
            oilPattern = gameStep.getOil();

            Game game = new Game(league, players, oilPattern, mode, location);

            if (targetScore > 0) {
                game.setTargetAIScoreBase(targetScore);
            }
            if (missChanceFinalFrameSecondThrow >= 0) {
                game.setMissChanceFinalFrameSecondThrow(missChanceFinalFrameSecondThrow);
            }
            if (missChanceFinalFrameThirdThrow >= 0) {
                game.setMissChanceFinalFrameThirdThrow(missChanceFinalFrameThirdThrow);
            }
            if (maxHandicap >= 0) {
                game.setMaxUserAverageForHandicap(maxHandicap);
            }

            // Uses the same post-incremented save counter for game IDs as the other series.
            game.setGameID(String.valueOf(league.gameData.stats.nextGameID++));
            return game;
        }

        @Override
        public String getSeriesDisplayName() {
            // Falls back to a generic name when the ID no longer resolves, since this name also
            // feeds the crash keys.
            if (getProgressiveTournament() != null) {
                return progressiveTournament.getName();
            } else {
                return "An Event";
            }
        }

        public ProgressiveTournament.Step getCurrentStepValue() {
            // Returns null both for an unresolved tournament and for a completed series, so
            // callers must check before calling step methods.
            if(getProgressiveTournament() != null && !completed) {
                return progressiveTournament.getStep(currentStep);
            } else {
                return null;
            }
        }

        @Override
        public void completedSeries(GameState saveGame) {
            if(getProgressiveTournament() != null) {
                // A series ending with forfeited validity counts as one more failure and is
                // written to the shared record; other outcomes change nothing here.
                if(saveGame.getValidity() == GameState.Validity.FORFEITED) {
                    failures++;
                    updateSaveData();
                }
            }
        }

        private void updateSaveData() {
            if(getProgressiveTournament() == null) {
                return;
            }
            // The shared record holds one run per tournament: a record from an earlier instance is
            // reset before being overwritten, so record instance 7 and series instance 8 leave a
            // fresh record for 8 with this max step and failure count.
            ProgressiveTournamentData.Entry entry = tournamentData.getData(progressiveTournament);
            if(entry.instanceID != instanceKey) {
                entry.reset();
            }
            entry.instanceID = instanceKey;
            entry.maxStep = maxStepAchieved;
            entry.failures = failures;
        }

        @Override
        public Location getLocation() {
            if(getProgressiveTournament() == null) {
                // An unresolved tournament falls back to the first known location.
                return Location.getAllLocations()[0];
            }
            int searchStep = this.currentStep;
            ProgressiveTournament.Step step = null;
            // Searches forward from the current step for a game step, so a reward step shows the
            // venue of the next game; a current step past the end leaves step null.
            while (searchStep < progressiveTournament.getStepCount() && (step == null || !step.isGameStep())) {
                step = progressiveTournament.getStep(searchStep);
                searchStep++;
            }
            if (step instanceof ProgressiveTournament.GameStep) {
                return  ((ProgressiveTournament.GameStep)step).getLocation();
            }

            // Now, search backward until we find a game step.
            searchStep = this.currentStep;
            // If nothing ahead is a game step, searches backward from the current step. With steps
            // {game at A, reward, reward} and currentStep 1, the forward pass finds only rewards
            // and this pass reaches step 0, returning A.
            while (searchStep >= 0 && (step == null || !step.isGameStep())) {
                step = progressiveTournament.getStep(searchStep);
                searchStep--;
            }
            if (step instanceof ProgressiveTournament.GameStep) {
                return  ((ProgressiveTournament.GameStep)step).getLocation();
            }

            return Location.getAllLocations()[0];
        }

        @Override
        public GameState.GameComparisonResult compare(GameSeries otherSeries) {
            if(otherSeries instanceof ProgressiveTournamentGameSeries) {
                ProgressiveTournamentGameSeries tournamentSeries = (ProgressiveTournamentGameSeries)otherSeries;
                // Copies must share tournament ID and instance. Progress is then ranked by
                // failures, strikes and current step in that order, higher meaning further along:
                // a copy with one more failure is ahead even if the other reached a later step.
                // gamesStarted and completed are not compared.
                if(!progressiveTournamentID.equals(tournamentSeries.progressiveTournamentID)) {
                    return GameState.GameComparisonResult.INCOMPATIBLE;
                } else if(this.instanceKey != tournamentSeries.instanceKey) {
                    return GameState.GameComparisonResult.INCOMPATIBLE;
                } else if(tournamentSeries.failures < failures) {
                    return GameState.GameComparisonResult.MORE_PROGRESS;
                } else if(tournamentSeries.failures > failures) {
                    return GameState.GameComparisonResult.LESS_PROGRESS;
                } else if(tournamentSeries.strikes < strikes) {
                    return GameState.GameComparisonResult.MORE_PROGRESS;
                } else if(tournamentSeries.strikes > strikes) {
                    return GameState.GameComparisonResult.LESS_PROGRESS;
                } else if(tournamentSeries.currentStep < currentStep) {
                    return GameState.GameComparisonResult.MORE_PROGRESS;
                } else if(tournamentSeries.currentStep > currentStep) {
                    return GameState.GameComparisonResult.LESS_PROGRESS;
                } else {
                    return GameState.GameComparisonResult.SAME;
                }
            } else {
                return GameState.GameComparisonResult.INCOMPATIBLE;
            }
        }

        @Override
        public Category getCategory() {
            return Category.Event;
        }

        @Override
        public boolean canBeSaved() {
            return true;
        }

        @Override
        public void completedGame(GameContext context, GameState state, GameState.GameFinishReason division) {
        }

        @Override
        public Tournament getTournament() {
            return null;
        }

        public boolean isCompleted() {
            return completed;
        }

        @Override
        public ProgressiveTournament getProgressiveTournament() {
            // Resolved on the first successful lookup, which also skips earned rewards once. A
            // failed lookup leaves the field null and is retried on the next call.
            if(progressiveTournament == null && (progressiveTournament = ProgressiveTournament.getTournament(progressiveTournamentID)) != null) {
                advancePastEarnedRewards();
            }
            return progressiveTournament;
        }

        public String getProgressiveTournamentID() {
            return progressiveTournamentID;
        }

        public int getStrikes() {
            return strikes;
        }

        public int getMaxStepAchieved() {
            return maxStepAchieved;
        }

        public int getCurrentStep() {
            return currentStep;
        }

        public int getFailures() {
            return failures;
        }

        @Override
        public int gamesStarted() {
            return gamesStarted;
        }

        public void setGamesStarted(int newGamesStarted) {
            // Overwrites the counter in memory only; the shared record is not updated.
            this.gamesStarted = newGamesStarted;
        }

        public int getInstanceKey() {
            return instanceKey;
        }

        @Override
        public boolean canExistWith(GameSeries savedGameSeries) {
            // Only another progressive series may be checked; two progressive series coexist when
            // they belong to different tournaments, so two copies of one event cannot be held at
            // once.
            if(this.getCategory() != savedGameSeries.getCategory() || !(savedGameSeries instanceof ProgressiveTournamentGameSeries)) {
                throw new RuntimeException("Invalid series co-existence comparison");
            }
            return !progressiveTournamentID.equals(((ProgressiveTournamentGameSeries)savedGameSeries).progressiveTournamentID);
        }

        @Override
        public boolean mustForfeitBeforeStartingDifferentSeries(Category category) {
            // Never blocks starting another series of any category.
            return false;
        }
    }
}
