/*
 * Builds integer-valued expression trees from parsed dictionary data and evaluates them against
 * the player's save data and the game or tournament in progress. parseExpression turns a
 * dictionary, a bare number or a name into an Expression. Operator nodes combine children, named
 * variables read one live value, and counter classes walk the frames and rolls of the current game
 * or of every round played so far in a tournament. Truth values are ints, with 0 for false and 1
 * for true. Evaluation reads whatever is placed in the Context it is given, and ball filters can
 * write the ball being tested into that Context's info.
 */
package com.welronix.pbachallenge.game;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.data.ActiveGameData;
import com.welronix.pbachallenge.game.data.ActiveTournamentData;
import com.welronix.pbachallenge.game.data.Circuit;
import com.welronix.pbachallenge.game.data.GameContext;
import com.welronix.pbachallenge.game.data.StarState;
import com.welronix.pbachallenge.game.data.Tournament;
import com.welronix.pbachallenge.game.data.TournamentResult;
import com.welronix.pbachallenge.userdata.ExperienceManager;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.TimeUtils;
import com.welronix.pbachallenge.util.Units;
import com.welronix.system.ConcreteApplication;
import com.welronix.util.Assert;
import com.welronix.util.CollectionUtil;
import com.welronix.util.Dictionary;
import com.welronix.util.MathUtilities;
import com.welronix.util.PropertyListFetcher;
import com.welronix.util.Random;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ExpressionEvaluation {
    /**
     * Shared Context whose three fields start as null, used by evaluate(Expression). Because it is
     * one static mutable object, anything an expression stores into its info stays there for later
     * callers.
     */
    static Context EMPTY_CONTEXT = new Context();
    
    /**
     * Calendar for the best-guess current time, with US locale rules for its fields. The
     * DAY_OF_MONTH, DAY_OF_WEEK, MONTH and YEAR variables each build a fresh one, so every read
     * reflects the time at that moment.
     */
    private static GregorianCalendar getCalendarForNow() {
        GregorianCalendar calendar = new GregorianCalendar(Locale.US);
        calendar.setTimeInMillis(TimeUtils.bestGuessCurrentTimestamp());
        return calendar;
    }
    
    /**
     * Maps the position in a fixed-length moon cycle onto the range min..max. Server time is
     * required: the cycle position is the current time plus the cheat offset, measured from a
     * fixed reference instant and reduced modulo the orbit length. With asPhase the result grows
     * linearly through the cycle; otherwise it follows the distance from mid-cycle. Without server
     * time a fixed fallback is returned instead.
     */
    private static int moonIlluminationLevel(int min, int max, boolean asPhase) {
        if (TimeUtils.hasServerTime()) {
            long moonOrbitMS = 2551442800l; // 29d 12hr 44m 2.8s * 1000
            long now = TimeUtils.currentTime();
            now += CheatCodes.offsetMoonTime;
            // The remainder keeps the elapsed time inside one orbit, so ratio 0 falls on the
            // reference instant and on every whole orbit after it.
            long timeSinceNewMoonMS = (now - 1389848100000l) % moonOrbitMS;
            // The ratio lies in [0, 1) for times after the reference, since the remainder is
            // always smaller than moonOrbitMS.
            double totalRatio = timeSinceNewMoonMS / (double)moonOrbitMS;
            if (asPhase) {
                // Linear phase scaled to the range and rounded. With min 0, max 7 and a ratio of
                // 0.5, this gives 0 + round(3.5) = 4.
                return min + (int)Math.round(totalRatio * (max - min));
            } else {
                // distance from the middle of the cycle, scaled to the range
                return min + (int)Math.round(Math.abs(totalRatio * 2.0 - 1.0) * (max - min));
            }
        } else {
            // No trusted clock is available, so neither result depends on the time. The phase form
            // returns -1, which is below any min of 0 or more. The illumination form returns the
            // integer midpoint, for example (0 + 100) / 2 = 50.
            if (asPhase) {
                return -1; // choose the empty moon
            } else {
                return (max + min) / 2; // use the middle illumination
            }
        }
    }
    
    /**
     * Parses a bare string. A known variable name gives a VariableExpression; anything else must
     * be a whole number, and commas are stripped first.
     */
    public static Expression parseExpression(String expression) {
        VariableExpression.Variable variable = VariableExpression.Variable.stringToVariable(expression);
        if (variable != null) {
            return new VariableExpression(variable);
        }
        // The string is converted twice with different fallbacks. The two results agree only when
        // the text really parsed. For "1,000" both give 1000; for "abc" they give 0 and -1, so the
        // assertion fires.
        int value = PropertyListFetcher.convertToInt(expression.replace(",", ""), 0); // fall back on 0
        Assert.isTrue(value == PropertyListFetcher.convertToInt(expression.replace(",", ""), -1), "Cannot parse expression "+expression);
        return new ConstantExpression(value);
    }
    
    /**
     * Dispatches on the required "type" string, recursing for child expressions. A missing type or
     * an unrecognised type throws UnsupportedOperationException.
     */
    public static Expression parseExpression(Dictionary dictionary) {
        String type = dictionary.getString("type");
        if (type == null) {
            throw new UnsupportedOperationException("Dictionary missing type is invalid: "+dictionary);
        } else if (type.equals("and")) {
            // Each binary form reads its operands from the "lhs" and "rhs" keys through
            // parseExpression(dictionary, key). A missing operand becomes the constant 0.
            return new BinaryExpression(BinaryExpression.Operator.AND, parseExpression(dictionary, "lhs"), parseExpression(dictionary, "rhs"));
        } else if (type.equals("<")) {
            return new BinaryExpression(BinaryExpression.Operator.LESS_THAN, parseExpression(dictionary, "lhs"), parseExpression(dictionary, "rhs"));
        } else if (type.equals("<=")) {
            return new BinaryExpression(BinaryExpression.Operator.LESS_THAN_OR_EQUAL, parseExpression(dictionary, "lhs"), parseExpression(dictionary, "rhs"));
        } else if (type.equals(">")) {
            return new BinaryExpression(BinaryExpression.Operator.GREATER_THAN, parseExpression(dictionary, "lhs"), parseExpression(dictionary, "rhs"));
        } else if (type.equals(">=")) {
            return new BinaryExpression(BinaryExpression.Operator.GREATER_THAN_OR_EQUAL, parseExpression(dictionary, "lhs"), parseExpression(dictionary, "rhs"));
        } else if (type.equals("=")) {
            return new BinaryExpression(BinaryExpression.Operator.EQUALS, parseExpression(dictionary, "lhs"), parseExpression(dictionary, "rhs"));
        } else if (type.equals("!=")) {
            return new BinaryExpression(BinaryExpression.Operator.NOT_EQUALS, parseExpression(dictionary, "lhs"), parseExpression(dictionary, "rhs"));
        } else if (type.equals("+")) {
            return new BinaryExpression(BinaryExpression.Operator.PLUS, parseExpression(dictionary, "lhs"), parseExpression(dictionary, "rhs"));
        } else if (type.equals("-")) {
            return new BinaryExpression(BinaryExpression.Operator.MINUS, parseExpression(dictionary, "lhs"), parseExpression(dictionary, "rhs"));
        } else if (type.equals("*")) {
            return new BinaryExpression(BinaryExpression.Operator.TIMES, parseExpression(dictionary, "lhs"), parseExpression(dictionary, "rhs"));
        } else if (type.equals("/")) {
            return new BinaryExpression(BinaryExpression.Operator.DIVIDE, parseExpression(dictionary, "lhs"), parseExpression(dictionary, "rhs"));
        } else if (type.equals("%")) {
            return new BinaryExpression(BinaryExpression.Operator.REMAINDER, parseExpression(dictionary, "lhs"), parseExpression(dictionary, "rhs"));
        } else if (type.equals("or")) {
            return new BinaryExpression(BinaryExpression.Operator.OR, parseExpression(dictionary, "lhs"), parseExpression(dictionary, "rhs"));
        } else if (type.equals("not")) {
            // Unary forms read their single operand from "arg", which also becomes 0 if it is
            // absent.
            return new UnaryExpression(UnaryExpression.Operator.NOT, parseExpression(dictionary, "arg"));
        } else if (type.equals("abs")) {
            return new UnaryExpression(UnaryExpression.Operator.ABS, parseExpression(dictionary, "arg"));
        } else if (type.equals("sqrt")) {
            return new UnaryExpression(UnaryExpression.Operator.SQRT, parseExpression(dictionary, "arg"));
        } else if (type.equals("log2")) {
            return new UnaryExpression(UnaryExpression.Operator.LOG2, parseExpression(dictionary, "arg"));
        } else if (type.equals("rand")) {
            return new UnaryExpression(UnaryExpression.Operator.RAND, parseExpression(dictionary, "arg"));
        } else if (type.equals("countstrikes")) {
            // Counters and the other leaf expressions receive the whole dictionary and read their
            // own options from it, such as "balls", "currentGame" or "frame".
            return new StrikeCounter(dictionary);
        } else if( type.equals( "countstrikestreaks" ) ) {
            return new StrikeStreakCounter(dictionary);
        } else if (type.equals("countspares")) {
            return new LeftOrSpareCounter(dictionary, true);
        } else if (type.equals("countleft")) {
            return new LeftOrSpareCounter(dictionary, false);
        } else if (type.equals("countrolls")) {
            return new RollCounter(dictionary);
        } else if (type.equals("countballs")) {
            return new CountBalls(dictionary);
        } else if (type.equals("countpins")) {
            return new CountPins(dictionary);
        } else if (type.equals("countblewuppins")) {
            return new BallBlewUpPinsCounter(dictionary);
        } else if (type.equals("levelsgained")) {
            return new LevelsGained(dictionary);
        } else if (type.equals("subscore")) {
            return new Subscore(dictionary);
        } else if (type.equals("gamescore")) {
            return new GameScore(dictionary);
        } else if (type.equals("opponentscore")) {
            return new OpponentScore(dictionary);
        } else if (type.equals("usedspin")) {
            return new UsedSpin(dictionary);
        } else if (type.equals("info")) {
            return new SpecialInfo(dictionary);
        } else if (type.equals("usedGameCount")) {
            return new GameBallUseCounter(dictionary);
        } else if (type.equals("totalBallUseCount")) {
            return new BallUseCounter(dictionary);
        } else if (type.equals("location")) {
            return new LocationEvaluator(dictionary);
        } else if (type.equals("sauronAppConfig")) {
            return new SauronAppConfig(dictionary);
        } else if(type.equals("moonIllumination")) {
            return new MoonIllumination(dictionary);
        } else if(type.equals("fibonacci")) {
            return new Fibonacci(dictionary);
        } else if(type.equals("ownedballs")) {
            return new OwnedBalls(dictionary);
        } else if(type.equals("gametype")) {
            return new GameType(dictionary);
        } else if(type.equals("star")) {
            return new Star(dictionary);
        } else if(type.equals("countries")) {
            return new DeviceLocale(dictionary);
        } else if(type.equals("usedball")) {
            return new UsedBall(dictionary);
        } else {
            // Type names are matched exactly and case-sensitively, so "Gamescore" is rejected even
            // though "gamescore" is accepted.
            throw new UnsupportedOperationException("type "+type+" is unknown");
        }
    }
    
    /**
     * Resolves one child entry, which may be a nested dictionary, a numeric value, a missing key
     * or text.
     */
    public static Expression parseExpression(Dictionary dictionary, String key) {
        // An expression can either be a raw number or a Dictionary
        Object obj = dictionary.get(key);
        if (obj instanceof Dictionary) {
            return parseExpression((Dictionary)obj);
        } else if (obj instanceof Number) {
            // Non-integer numbers are truncated by intValue, so 2.9 becomes 2 and -2.9 becomes -2.
            return new ConstantExpression(((Number)obj).intValue());
        } else if (obj == null) { // reasonable default: if not specified, assume 0
            return new ConstantExpression(0);
        }
        // Any other object, typically a string, goes through the string parser, so it may name a
        // variable such as "energy" or spell a number such as "250".
        return parseExpression(obj.toString());
    }
    
    /**
     * Evaluates with the shared empty Context. This suits expressions that need neither a save
     * game nor a game context, such as constants, arithmetic on them, or date and moon values.
     */
    public static int evaluate(Expression expression) {
        return expression.evaluate(EMPTY_CONTEXT);
    }
    
    /**
     * Every expression yields an int, and comparisons and logic use 1 and 0 for true and false, so
     * conditions can be mixed freely with arithmetic.
     */
    public static interface Expression {
        int evaluate(Context context);
    }
    
    /**
     * Inputs for one evaluation. saveGame backs player-wide values, context gives the game and
     * tournament being played, and info carries extra named values such as "ball" (set by Counter
     * filters) or the moon range read by MOON_ILLUMINATION.
     */
    public static class Context {
        public SaveGame saveGame;
        public GameContext context;
        public Dictionary info;
    }
    
    /**
     * Fixed integer leaf. Parsed numbers and missing operands both end up here.
     */
    public static class ConstantExpression implements Expression {
        protected int value;
        
        public ConstantExpression(int value) {
            this.value = value;
        }
        
        @Override
        public int evaluate(Context context) {
            return value;
        }
    }
    
    /**
     * Leaf that delegates to one of the named Variable values below on every evaluation, so the
     * result is always current.
     */
    public static class VariableExpression implements Expression {
        protected Variable var;
        
        public VariableExpression(Variable var) {
            this.var = var;
        }
        
        @Override
        public int evaluate(Context context) {
            return var.evaluate(context);
        }
        
        /**
         * Named live values, each computing its own result from the Context or from application
         * services. stringToVariable maps the configuration names onto these constants.
         */
        public static enum Variable {
            /**
             * Experience still needed to reach the next level: the base experience of level + 1
             * minus current experience. At level 9999 or above the result is Integer.MAX_VALUE, so
             * any "less than" test against it stays false.
             */
            XP_TO_NEXT_LEVEL {
                @Override
                public int evaluate(Context context) {
                    long myXP = context.saveGame.experienceManager.getExperience();
                    int myLevel = ExperienceManager.getLevelForExperience(myXP);
                    if(myLevel < 9999) {
                        myLevel++;
                        return (int)(ExperienceManager.getBaseLevelExperience(myLevel) - myXP);
                    } else {
                        return Integer.MAX_VALUE;
                    }
                }
            },
            /**
             * Experience earned inside the current level. For example, 1250 XP with a level base
             * of 1000 gives 250.
             */
            XP_IN_LEVEL {
                @Override
                public int evaluate(Context context) {
                    long myXP = context.saveGame.experienceManager.getExperience();
                    int myLevel = ExperienceManager.getLevelForExperience(myXP);
                    return (int)(myXP - ExperienceManager.getBaseLevelExperience(myLevel));
                }
            },
            /**
             * Strike bonus scaled by the current experience multiplier and truncated toward zero
             * by the int cast.
             */
            STRIKE_XP_BONUS {
                @Override
                public int evaluate(Context context) {
                    return (int)(context.saveGame.experienceManager.getExperienceMultiplier() * Game.STRIKE_BONUS_EXPERIENCE);
                }
            },
            ENERGY {
                @Override
                public int evaluate(Context context) {
                    return context.saveGame.energy.getEnergy();
                }
            },
            /**
             * Current game total through frame index 9, the tenth frame, taken from the game data
             * rather than from a specific player.
             */
            GAME_SCORE {
                @Override
                public int evaluate(Context context) {
                    return context.context.gameData().getScores().getScoreThroughFrame(9);
                }
            },
            /**
             * Human total recorded in the tournament result. While the current game is still
             * running, the human's live score through the tenth frame is added on top of it.
             */
            TOURNAMENT_SCORE {
                @Override
                public int evaluate(Context context) {
                    TournamentResult result = context.context.tournamentResult();
                    int humanIndex = result.getPlayerIndex("human");
                    int score = result.getScoreForPlayer(humanIndex);
                    if(!context.context.game().isGameOver()) {
                        score += context.context.game().getScoresForPlayer(HumanPlayer.getSharedHumanPlayer()).getScoreThroughFrame(9);
                    }
                    return score;
                }
            },
            /**
             * 1 once the current game reports it is over, otherwise 0.
             */
            GAME_OVER {
                @Override
                public int evaluate(Context context) {
                    return context.context.game().isGameOver() ? 1 : 0;
                }
            },
            TOURNAMENT_OVER {
                @Override
                public int evaluate(Context context) {
                    // 1 when the rounds played equal the total rounds, otherwise 0.
                    return context.context.tournamentResult().getRoundsPlayed() == context.context.tournamentResult().getTotalRounds() ? 1 : 0;
                }
            },
            /**
             * The human's place in the tournament result, located by the "human" player
             * identifier.
             */
            PLACE {
                @Override
                public int evaluate(Context context) {
                    TournamentResult result = context.context.tournamentResult();
                    int humanIndex = result.getPlayerIndex("human");
                    return result.getPlaceForPlayer(humanIndex);
                }
            },
            /**
             * 1 only for a finished game with at least two players in which the human's score is
             * not below the non-human player's score. A missing game context gives 0.
             */
            WON {
                @Override
                public int evaluate(Context context) {
                    if (context.context == null) return 0;
                    
                    Game game = context.context.game();
                    
                    if (!game.isGameOver()) return 0;
                    if (game.getPlayerCount() < 2) return 0;
                    
                    int computerScore = game.getScoresForPlayer(game.getNonHumanPlayer()).getScoreThroughFrame(9);
                    int humanScore = game.getScoresForPlayer(game.getHumanPlayer()).getScoreThroughFrame(9);
                    
                    // When getComputerPlayer returns null, a tie does not count as a win. For
                    // example, 150 to 150 gives 1 only when a computer player exists.
                    boolean computerIsRealOpponent = game.getComputerPlayer() != null;
                    
                    // a tie counts as a win only against a computer opponent
                    return computerScore <= humanScore && (computerIsRealOpponent || computerScore != humanScore) ? 1 : 0;
                }
            },
            /**
             * Live standing rather than a final result. It returns 1 whenever the computer's score
             * is not above the human's, ties included, and 0 with fewer than two players.
             */
            WINNING {
                @Override
                public int evaluate(Context context) {
                    Game game = context.context.game();
                    
                    if(game.getPlayerCount() < 2) {
                        return 0;
                    }
                    
                    int computerScore = game.getScoresForPlayer(game.getComputerPlayer()).getScoreThroughFrame(9);
                    int humanScore = game.getScoresForPlayer(game.getHumanPlayer()).getScoreThroughFrame(9);
                    return computerScore > humanScore ? 0 : 1;
                }
            },
            PLAYER_COUNT {
                @Override
                public int evaluate(Context context) {
                    return context.context.game().getPlayerCount();
                }
            },
            /**
             * Stored wins for today plus WON for the current game, so a just-finished winning game
             * adds 1.
             */
            MULTIPLAYER_WINS_TODAY {
                @Override
                public int evaluate(Context context) {
                    return context.saveGame.multiplayer.getWinsToday() + WON.evaluate(context);
                }
            },
            /**
             * 1 if the remote player of the current game reports being invited. This needs a game
             * that has a remote player.
             */
            OPPONENT_INVITED {
                @Override
                public int evaluate(Context context) {
                    return context.context.game().getRemotePlayer().wasInvited() ? 1 : 0;
                }
            },
            /**
             * Frame number reported by the human player's Scores, or 0 when no game context is
             * set.
             */
            FRAME {
                @Override
                public int evaluate(Context context) {
                    if (context.context == null) return 0;
                    
                    Scores scores = context.context.game().getScoresForPlayer(context.context.game().getHumanPlayer());
                    return scores.getFrame();
                }
            },
            TOTAL_MULTIPLAYER_SCORE {
                @Override
                public int evaluate(Context context) {
                    return context.saveGame.gameData.stats.getMultiplayerLeaderboardScore();
                }
            }, CAREER_PROGRESS {
                // Percentage of career tournaments completed at gold, using integer division. For
                // example, 7 gold of 20 tournaments gives 700 / 20 = 35.
                @Override
                public int evaluate(Context context) {
                    return (Tournament.getTournamentCompletedCount(context.saveGame, StarState.GOLD, Circuit.CircuitType.CAREER) * 100) / Tournament.getTournamentCount(Circuit.CircuitType.CAREER);
                }
            }, BATTERY_CHARGE {
                // Reads the sticky battery-changed intent by registering a null receiver, which
                // returns the last broadcast without subscribing to future ones.
                @Override
                public int evaluate(Context context) {
                    // Battery level as a percentage
                    Intent batteryStatus = ConcreteApplication.getConcreteApplication().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                    int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                    int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
                    // Uses level / scale as a percentage, for example 45 of 50 gives 90. A missing
                    // or zero level or scale reports 100.
                    if(scale > 0 && level > 0) {
                        return (int)(100.0f * ((float)level / (float)scale));
                    }
                    return 100;
                }
            }, BUILD_NUMBER {
                @Override
                public int evaluate(Context context) {
                    return ConcreteApplication.getConcreteApplication().getBuildNumberInt();
                }
            }, FIRST_BUILD_NUMBER {
                @Override
                public int evaluate(Context context) {
                    return context.saveGame.mergeableData.firstBuildNumber;
                }
            }, VERSION_NUMBER {
                // Cached packed version number. -1 means it has not been computed yet, and it is
                // filled on the first call.
                int parsedVersionNumber = -1;
                @Override
                public int evaluate(Context context) {
                    if(parsedVersionNumber == -1) {
                        String version = ConcreteApplication.getConcreteApplication().getVersionName();
                        String[] parts = version.split("\\.");
                        int versionNumber = 0;
                        int looper = Math.min(3, parts.length);
                        for(int i = 0; i < looper; i++) {
                            versionNumber *= 100;
                            versionNumber += PropertyListFetcher.convertToInt(parts[i], 0);
                        }
                        for(int i = parts.length; i < 3; i++) {
                            versionNumber *= 100;
                        }
                        parsedVersionNumber = versionNumber;
                    }
                    return parsedVersionNumber;
                }
            }, BUILD_TYPE {
                // Maps the store reported by the main application to a fixed code: 1, 2 or 4 for
                // the three named stores and 3 for any other value. Configuration compares against
                // these numbers, so they must not change.
                @Override
                public int evaluate(Context context) {
                    switch(MainApplication.getMainApplication().getStore()) {
                        case AMAZON:
                            return 2;
                        case FUHU:
                            return 4;
                        case GOOGLE:
                            return 1;
                        default: {
                            return 3;
                        }
                    }
                }
            }, MOON_ILLUMINATION {
                // Like the MoonIllumination expression, but the range and mode come from
                // context.info at evaluation time. Defaults are 0..100 with asPhase false, used
                // when info is missing or lacks a key.
                @Override
                public int evaluate(Context context) {
                    int min = context.info == null ? 0 : context.info.getInt("min", 0);
                    int max = context.info == null ? 100 : context.info.getInt("max", 100);
                    boolean asPhase = context.info == null ? false : context.info.getBoolean("asPhase", false);
                    return moonIlluminationLevel(min, max, asPhase);
                }
            }, LEVEL {
                // Current level from the experience manager.
                @Override
                public int evaluate(Context context) {
                    return context.saveGame.experienceManager.getLevel();
                }
            }, TICKETS {
                // Balance of the basic currency.
                @Override
                public int evaluate(Context context) {
                    return context.saveGame.currency.basic.getBalance();
                }
            }, PINS {
                // Balance of the premium currency.
                @Override
                public int evaluate(Context context) {
                    return context.saveGame.currency.premium.getBalance();
                }
            }, TIME_INTERVAL_SINCE_1970 {
                // Best-guess current time in whole seconds, truncated by integer division and cast
                // to int.
                @Override
                public int evaluate(Context context) {
                    return (int)(TimeUtils.bestGuessCurrentTimestamp() / 1000);
                }
            }, DAY_OF_MONTH {
                // Day of month, 1-based.
                @Override
                public int evaluate(Context context) {
                    return getCalendarForNow().get(Calendar.DAY_OF_MONTH);
                }
            }, DAY_OF_WEEK {
                // Calendar day of week, where Calendar.SUNDAY is 1 and Calendar.SATURDAY is 7.
                @Override
                public int evaluate(Context context) {
                    return getCalendarForNow().get(Calendar.DAY_OF_WEEK);
                }
            }, MONTH {
                @Override
                public int evaluate(Context context) {
                    return getCalendarForNow().get(Calendar.MONTH) + 1; // from 1-12, not 0-11
                }
            }, YEAR {
                // Four-digit calendar year for the best-guess current time.
                @Override
                public int evaluate(Context context) {
                    return getCalendarForNow().get(Calendar.YEAR);
                }
            }, HAS_SERVER_TIME {
                // 1 when server time is available. This is the same condition that makes the moon
                // values follow the real cycle.
                @Override
                public int evaluate(Context context) {
                    return TimeUtils.hasServerTime() ? 1 : 0;
                }
            }, GAME_TYPE {
                // Ordinal of the current game type, so its value depends on the declaration order
                // of Game.GameType. Reordering that enum changes what configured numbers mean.
                @Override
                public int evaluate(Context context) {
                    return context.context.game().getGameType().ordinal();
                }
            }, MADE_IAP {
                // 1 if the save game records that an in-app purchase was made.
                @Override
                public int evaluate(Context context) {
                    return context.saveGame.mergeableData.getMadeInAppPurchase() ? 1 : 0;
                }
            }, BALL_WEIGHT {
                // Weight, in whole pounds, of the ball that Counter.countBall placed into
                // context.info under "ball" before running its where expression. Conversion to
                // pounds is rounded, so 14.6 becomes 15. With no info or no ball it is 0.
                @Override
                public int evaluate(Context context) {
                    if(context != null && context.info != null) {
                        BowlingBall ball = (BowlingBall)context.info.get("ball");
                        if(ball != null) {
                            return (int)Math.round(Units.kgToPounds(ball.getMass()));
                        }
                    }
                    return 0;
                }
            }, MAX_ENERGY {
                // Energy cap from the save game's energy store, the upper bound for ENERGY.
                @Override
                public int evaluate(Context context) {
                    return context.saveGame.energy.getMaximumEnergy();
                }
            };
            
            /**
             * Case-sensitive lookup from configuration names to variables, including mixed-case
             * names such as "moonIllumination" and "ball.weight". It returns null for anything
             * else, which lets parseExpression(String) try the text as a number.
             */
            public static Variable stringToVariable(String name) {
                if ("energy".equals(name)) return ENERGY;
                if ("strikebonusxp".equals(name)) return STRIKE_XP_BONUS;
                if ("xp2level".equals(name)) return XP_TO_NEXT_LEVEL;
                if ("xpinlevel".equals(name)) return XP_IN_LEVEL;
                if ("gamescore".equals(name)) return GAME_SCORE;
                if ("tournamentscore".equals(name)) return TOURNAMENT_SCORE;
                if ("gameover".equals(name)) return GAME_OVER;
                if ("tournamentover".equals(name)) return TOURNAMENT_OVER;
                if ("place".equals(name)) return PLACE;
                if ("won".equals(name)) return WON;
                if ("winning".equals(name)) return WINNING;
                if ("playercount".equals(name)) return PLAYER_COUNT;
                if ("multiplayerwinstoday".equals(name)) return MULTIPLAYER_WINS_TODAY;
                if ("opponentinvited".equals(name)) return OPPONENT_INVITED;
                if ("frame".equals(name)) return FRAME;
                if ("multiplayerscore".equals(name)) return TOTAL_MULTIPLAYER_SCORE;
                if ("careerprogress".equals(name)) return CAREER_PROGRESS;
                if ("batterycharge".equals(name)) return BATTERY_CHARGE;
                if ("buildnumber".equals(name)) return BUILD_NUMBER;
                if ("firstbuildnumber".equals(name)) return FIRST_BUILD_NUMBER;
                if ("versionnumber".equals(name)) return VERSION_NUMBER;
                if ("buildtype".equals(name)) return BUILD_TYPE;
                if ("moonIllumination".equals(name)) return MOON_ILLUMINATION;
                if ("level".equals(name)) return LEVEL;
                if ("tickets".equals(name)) return TICKETS;
                if ("pins".equals(name)) return PINS;
                if ("timeIntervalSince1970".equals(name)) return TIME_INTERVAL_SINCE_1970;
                if ("dayOfMonth".equals(name)) return DAY_OF_MONTH;
                if ("dayOfWeek".equals(name)) return DAY_OF_WEEK;
                if ("month".equals(name)) return MONTH;
                if ("year".equals(name)) return YEAR;
                if ("hasServerTime".equals(name)) return HAS_SERVER_TIME;
                if ("gametype".equals(name)) return GAME_TYPE;
                if ("madeIAP".equals(name)) return MADE_IAP;
                if ("ball.weight".equals(name)) return BALL_WEIGHT;
                if ("maxEnergy".equals(name)) return MAX_ENERGY;
                return null;
            }
            
            public abstract int evaluate(Context context);
        }
    }
    
    /**
     * Two-operand node. The Operator supplies the arithmetic or comparison, and evaluate adds
     * short-circuiting for AND and OR.
     */
    public static class BinaryExpression implements Expression {
        protected final Operator op;
        protected final Expression lhs;
        protected final Expression rhs;
        
        public BinaryExpression(Operator op, Expression lhs, Expression rhs) {
            this.op = op;
            this.lhs = lhs;
            this.rhs = rhs;
        }
        
        /**
         * The left side is always evaluated first. For AND with a left of 0, or OR with a nonzero
         * left, the right side is never evaluated, so its side effects (random draws, where
         * filters writing info) are skipped.
         */
        @Override
        public int evaluate(Context context) {
            int lhsValue = lhs.evaluate(context);
            // short-circuit AND and OR. Return 1 for all non-zero values even though it's possible that the right-hand side
            // would be negative or doesn't use exactly 1 for "true"; it's better to have consistent values all around in the
            // game.
            if (op == Operator.AND && lhsValue == 0) {
                return 0;
            } else if (op == Operator.OR && lhsValue != 0) {
                return 1;
            } else {
                // All other cases, including AND and OR when not short-circuited, evaluate the
                // right side and apply the operator. For example, AND with 3 and -2 gives 1.
                return op.evaluate(lhsValue, rhs.evaluate(context));
            }
        }
        
        /**
         * Operators on already-evaluated ints. Comparisons and logic give 0 or 1.
         */
        public static enum Operator {
            LESS_THAN {
                @Override
                public int evaluate(int lhs, int rhs) {
                    return lhs < rhs ? 1 : 0;
                }
            },
            LESS_THAN_OR_EQUAL {
                @Override
                public int evaluate(int lhs, int rhs) {
                    return lhs <= rhs ? 1 : 0;
                }
            },
            GREATER_THAN {
                @Override
                public int evaluate(int lhs, int rhs) {
                    return lhs > rhs ? 1 : 0;
                }
            },
            GREATER_THAN_OR_EQUAL {
                @Override
                public int evaluate(int lhs, int rhs) {
                    return lhs >= rhs ? 1 : 0;
                }
            },
            EQUALS {
                @Override
                public int evaluate(int lhs, int rhs) {
                    return lhs == rhs ? 1 : 0;
                }
            },
            NOT_EQUALS {
                @Override
                public int evaluate(int lhs, int rhs) {
                    return lhs != rhs ? 1 : 0;
                }
            },
            /**
             * Plain int addition, which wraps on overflow. TIMES behaves the same way.
             */
            PLUS {
                @Override
                public int evaluate(int lhs, int rhs) {
                    return lhs + rhs;
                }
            },
            MINUS {
                @Override
                public int evaluate(int lhs, int rhs) {
                    return lhs - rhs;
                }
            },
            TIMES {
                @Override
                public int evaluate(int lhs, int rhs) {
                    return lhs * rhs;
                }
            },
            /**
             * Integer division truncating toward zero, so -7 / 2 is -3. A right side of 0 throws
             * ArithmeticException.
             */
            DIVIDE {
                @Override
                public int evaluate(int lhs, int rhs) {
                    return lhs / rhs;
                }
            },
            /**
             * Java remainder, which takes the sign of the left side, so -7 % 2 is -1. A zero right
             * side throws ArithmeticException.
             */
            REMAINDER {
                @Override
                public int evaluate(int lhs, int rhs) {
                    return lhs % rhs;
                }
            },
            /**
             * Reached only when the left side was nonzero, since BinaryExpression handles the 0
             * case first. The result is still normalised to 0 or 1.
             */
            AND {
                @Override
                public int evaluate(int lhs, int rhs) {
                    return (lhs != 0 && rhs != 0) ? 1 : 0;
                }
            },
            OR {
                @Override
                public int evaluate(int lhs, int rhs) {
                    return (lhs != 0 || rhs != 0) ? 1 : 0;
                }
            };
            
            public abstract int evaluate(int lhs, int rhs);
        }
    }
    
    /**
     * One-operand node that evaluates its argument and then applies the operator.
     */
    public static class UnaryExpression implements Expression {
        protected final Operator op;
        protected final Expression arg;
        
        public UnaryExpression(Operator op, Expression arg) {
            this.op = op;
            this.arg = arg;
        }
        
        @Override
        public int evaluate(Context context) {
            return op.evaluate(arg.evaluate(context));
        }
        
        public enum Operator {
            /**
             * Logical negation: 0 becomes 1 and every other value becomes 0.
             */
            NOT {
                @Override
                public int evaluate(int arg) {
                    return arg == 0 ? 1 : 0;
                }
            },
            ABS {
                @Override
                public int evaluate(int arg) {
                    return Math.abs(arg);
                }
            },
            /**
             * Square root of the absolute value, truncated. So -16 gives 4 and 10 gives 3.
             */
            SQRT {
                @Override
                public int evaluate(int arg) {
                    return (int)Math.sqrt(Math.abs(arg));
                }
            },
            LOG2 {
                @Override
                public int evaluate(int arg) {
                    return MathUtilities.log2(arg);
                }
            },
            /**
             * Draws from the shared generator with the evaluated argument as the nextInt bound, so
             * each evaluation can return a different value.
             */
            RAND {
                @Override
                public int evaluate(int arg) {
                    return Random.sharedRandom.nextInt(arg);
                }
            };
            
            public abstract int evaluate(int arg);
        }
    }
    
    /** The number of times a specific type of event happens. For example, how many strikes there are.
     * This can have arguments. "balls" restricts it to a list of balls. For example:
     * {"balls": ["blackjade7", "blackjade10"]} would count how many times a Black Jade 7 or Black Jade 10 was used in a strike.
     * "exceptBalls" is the opposite; it only counts balls other than the ones listed.
     * "distinctBalls": If true, each ball is counted at most once.
     * "where": an expression each ball must satisfy; the ball is put into the context info as "ball" while it's evaluated.
     */
    public abstract static class Counter extends CurrentGameExpression {
        /**
         * Ball identifiers a roll's ball must be among. Null means no restriction.
         */
        protected String[] requiredBalls;
        /**
         * Ball identifiers that exclude a roll. Null means nothing is excluded.
         */
        protected String[] exceptedBalls;
        /**
         * Distinct-ball mode: a ball identifier passes at most once per evaluate call, and the set
         * is null when the mode is off.
         */
        protected Set<String> ballsUsed; // valid values only exist during the evaluate() call; each evaluate() clears and initializes this
        /**
         * Optional per-ball condition, parsed from the "where" dictionary and evaluated with the
         * candidate ball placed in context.info.
         */
        private Expression whereExpression;
        
        public Counter(Dictionary dictionary) {
            super(dictionary);
            
            List<String> balls = dictionary.getList("balls");
            if (balls != null) {
                requiredBalls = balls.toArray(new String[balls.size()]);
            }
            
            List<String> exceptBalls = dictionary.getList("exceptBalls");
            if (exceptBalls != null) {
                exceptedBalls = exceptBalls.toArray(new String[exceptBalls.size()]);
            }
            
            // The set is allocated only when "distinctBalls" is true. Its null state is what
            // switches distinct filtering off everywhere else.
            boolean distinct = dictionary.getBoolean("distinctBalls");
            if (distinct) {
                ballsUsed = new HashSet<String>();
            }
            
            Dictionary where = dictionary.getDictionary("where", false);
            if(where != null) {
                whereExpression = ExpressionEvaluation.parseExpression(where);
            }
        }
        
        /** Returns true if the given ball should count towards the final total. */
        protected boolean countBall(String ball, Context context) {
            // Filters are applied in a fixed order: required list, excluded list, distinct set,
            // then where. The distinct set records a ball before the where test runs, so a ball
            // rejected by where is still remembered as used.
            if (requiredBalls != null && !CollectionUtil.arrayContainsObjectEqualTo(requiredBalls, ball)) {
                return false;
            }
            
            if (exceptedBalls != null && CollectionUtil.arrayContainsObjectEqualTo(exceptedBalls, ball)) {
                return false;
            }
            
            // Ball can be null; null balls aren't tracked as distinct
            if (ballsUsed != null && ball!= null && !ballsUsed.add(ball)) {
                return false;
            }
            
            if(whereExpression != null) {
                // The where filter needs an info dictionary to carry the ball. One is created on
                // demand, so this call can change the caller's Context.
                if(context.info == null) {
                    context.info = new Dictionary();
                }
                // Overwrites any earlier "ball" entry and leaves the lookup result in info after
                // the call. BALL_WEIGHT reads this entry.
                context.info.put("ball", BowlingBall.getBowlingBall(ball));
                if(whereExpression.evaluate(context) == 0) {
                    return false;
                }
            }
            
            return true;
        }
        
        /**
         * Chooses between the single current game and every round of the tournament so far. Either
         * way the begin hook runs once, partial results are added up, and the finish hook decides
         * the final value.
         */
        @Override
        public int evaluate(Context context) {
            if (ballsUsed != null) {
                // Cleared once per evaluate, not per round, so in tournament mode a ball counted
                // in one round is not counted again in a later one.
                ballsUsed.clear(); // we're starting a new evaluate(); forget the old set of balls
            }
            
            ActiveTournamentData tournamentData = context.context.tournamentData();
            // Without tournament data, or when "currentGame" is left at its default of true, only
            // the current game's data is counted.
            if(tournamentData == null || currentGame) {
                return evaluate(context, context.context.gameData());
            } else {
                int count = 0;
                // Rounds played plus one, to include the round in progress, capped at the
                // tournament length. With 2 of 4 rounds played, rounds 0 to 2 are read; with 4 of
                // 4 played, rounds 0 to 3.
                int numberOfRounds = context.context.tournamentResult().getRoundsPlayed() + 1;
                if(numberOfRounds > context.context.tournamentResult().getTotalRounds()) {
                    numberOfRounds = context.context.tournamentResult().getTotalRounds();
                }
                beginMultipartEvaluation();
                for(int i = 0; i < numberOfRounds; i++) {
                    ActiveGameData game = tournamentData.getGameResult(i);
                    // A round without stored game data adds nothing instead of ending the loop.
                    if(game != null) {
                        count += evaluatePartial(context, game);
                    }
                }
                return finishMultipartEvaluation(count);
            }
        }
        
        /**
         * Single-game path, with the same begin, partial and finish sequence as the tournament
         * loop.
         */
        protected int evaluate(Context context, ActiveGameData gameData) {
            beginMultipartEvaluation();
            return finishMultipartEvaluation(evaluatePartial(context, gameData));
        }
        
        /**
         * Hook for subclasses that keep state across rounds; it resets that state before the first
         * partial evaluation.
         */
        protected void beginMultipartEvaluation() {}
        /**
         * Counts within one game. Rolls are addressed as (frame, ball), with frames 0 to 8 holding
         * two balls and frame 9, the tenth frame, holding three.
         */
        protected abstract int evaluatePartial(Context context, ActiveGameData partialGame);
        
        /**
         * Default finish returns the summed partial counts. Subclasses that track their own
         * running state may ignore the sum.
         */
        protected int finishMultipartEvaluation(int result) {
            return result;
        }
    }
    
    /**
     * Number of different ball identifiers used in rolls that pass the filters, counted across all
     * rounds evaluated.
     */
    public static class CountBalls extends Counter {
        private Set<String> usedBallIDs = new HashSet<String>();
        
        public CountBalls(Dictionary dictionary) {
            super(dictionary);
        }
        
        @Override
        protected void beginMultipartEvaluation() {
            // Reset once per evaluation, so the set accumulates across every round of a
            // tournament.
            usedBallIDs.clear();
        }
        
        @Override
        protected int evaluatePartial(Context context, ActiveGameData gameData) {
            // Frames 0 to 8 contribute their two rolls.
            for(int i = 0; i < 9; i++) {
                for(int j = 0; j < 2; j++) {
                    String ball = gameData.getBallUsed(i, j);
                    if(ball != null && countBall(ball, context)) {
                        usedBallIDs.add(ball);
                    }
                }
            }
            // The tenth frame contributes all three rolls. Rolls with no ball are skipped before
            // the filters run.
            for(int i = 0; i < 3; i++) {
                String ball = gameData.getBallUsed(9, i);
                if(ball != null && countBall(ball, context)) {
                    usedBallIDs.add(ball);
                }
            }
            return usedBallIDs.size();
        }
        
        /**
         * The set size is the answer, since a ball repeated across rounds must count once and the
         * summed partial values would count it again.
         */
        @Override
        protected int finishMultipartEvaluation(int totalCount) {
            return usedBallIDs.size();
        }
    }
    
    /**
     * Total pins knocked down by rolls whose ball passes the filters, summed from the per-roll
     * subscores.
     */
    public static class CountPins extends Counter {
        public CountPins (Dictionary dictionary) {
            super(dictionary);
        }
        
        @Override
        protected int evaluatePartial(Context context, ActiveGameData gameData) {
            int count = 0;
            Scores scores = gameData.getScores();
            for (int i = 0; i < 9; i++) {
                for (int j = 0; j < 2; j++) {
                    // Unlike RollCounter, the ball may be null here, so a roll without a recorded
                    // ball still counts unless a filter rejects it.
                    if (countBall(gameData.getBallUsed(i, j), context)) {
                        int subScore = scores.getSubscore(i, j);
                        count += subScore;
                    }
                }
            }
            
            for (int j = 0; j < 3; j++) {
                if (countBall(gameData.getBallUsed(9, j), context)) {
                    int subScore = scores.getSubscore(9, j);
                    count += subScore;
                }
            }
            
            return count;
        }
    }
    
    /**
     * Number of rolls flagged as having blown up pins and thrown with a ball that passes the
     * filters.
     */
    public static class BallBlewUpPinsCounter extends Counter {
        public BallBlewUpPinsCounter(Dictionary dictionary) {
            super(dictionary);
        }
        
        @Override
        protected int evaluatePartial(Context context, ActiveGameData gameData) {
            int count = 0;
            for (int i = 0; i < 10; i++) {
                int ballCount = i == 9 ? 3 : 2;
                for (int j = 0; j < ballCount; j++) {
                    // The blown-up check comes first, so filter side effects such as distinct
                    // tracking and the where lookup happen only for flagged rolls.
                    if (gameData.getPinsBlownUp(i, j) && countBall(gameData.getBallUsed(i, j), context)) {
                        count++;
                    }
                }
            }
            return count;
        }
    }
    
    /** Counts strike streaks. The expression contains a "length" key that tells how many consecutive strikes
     * make up a streak; a streak is counted once when it reaches that length.
     * */
    public static class StrikeStreakCounter extends Counter {
        /**
         * Streaks found so far in this evaluation, kept across rounds and reset by the begin hook.
         */
        int streaks;
        /**
         * Consecutive qualifying strikes needed for one streak, read from "length".
         */
        int requiredLength;
        
        public StrikeStreakCounter( Dictionary dictionary ) {
            super(dictionary);
            this.requiredLength = dictionary.getInt("length");
            // "balls" and "exceptBalls" automatically get handled by the Counter
        }

        @Override
        protected void beginMultipartEvaluation() {
            streaks = 0;
        }
        
        @Override
        protected int evaluatePartial(Context context, ActiveGameData gameData) {
            // Run length restarts in each game, so a run never joins the end of one round to the
            // start of the next.
            int streakLength = 0;
            Scores scores = gameData.getScores();
            for( int i = 0; i < 9; ++i ) {
                if( scores.isStrike(i, 0) && this.countBall(gameData.getBallUsed(i, 0), context) ) {
                    // Counted only at the moment the run equals the length. With length 3, a run
                    // of 5 counts once, and X X X X X, miss, X X X counts twice.
                    if( ++streakLength  == this.requiredLength ) {
                        // We've hit the streak requirement, so count this as a streak.
                        ++this.streaks;
                    }
                }
                else {
                    streakLength = 0; // reset streak so it doesn't carry
                }
            }
            
            // 10th frame is a beast.
            for( int i = 0; i < 3; ++i ) {
                if( scores.isStrike(9, i) && this.countBall(gameData.getBallUsed(9, i), context) ) {
                    if( ++streakLength  == this.requiredLength ) {
                        // We've hit the streak requirement, so count this as a streak.
                        ++this.streaks;
                    }
                }
                else {
                    streakLength = 0; // reset streak so it doesn't carry
                }
            }
            
            // Returns the running total across rounds, not this game's share. The finish hook also
            // uses the field rather than the sum.
            return this.streaks;
        }

        @Override
        protected int finishMultipartEvaluation(int totalCount) {
            return this.streaks;
        }
    }
    
    /** Counts strikes. Use the "consecutive" key in the expression to have it return the longest streak of
     * consecutive strikes instead of the total number of strikes. */
    public static class StrikeCounter extends Counter {
        /**
         * Longest run across everything evaluated so far. Like currentStreak, it is reset only by
         * the begin hook.
         */
        private int longestStreak;
        /**
         * Current run. It is not reset between games, so in tournament mode a run at the end of
         * one round continues into the next.
         */
        private int currentStreak;
        /**
         * True when "consecutive" is set, in which case the result is the longest run rather than
         * the total.
         */
        private boolean consecutive;
        
        public StrikeCounter(Dictionary dictionary) {
            super(dictionary);
            consecutive = dictionary.getBoolean("consecutive");
        }
        
        @Override
        protected void beginMultipartEvaluation() {
            longestStreak = 0;
            currentStreak = 0;
        }
        
        @Override
        protected int evaluatePartial(Context context, ActiveGameData gameData) {
            int count = 0;
            Scores scores = gameData.getScores();
            for (int i = 0; i < 9; i++) {
                // a strike is always the first ball, no need to do more than that.
                if (scores.isStrike(i, 0) && countBall(gameData.getBallUsed(i, 0), context)) {
                    count++;
                    // Only frames 0 to 8 are checked on their first ball. A strike means the frame
                    // ends there.
                    currentStreak++;
                    if (currentStreak > longestStreak) {
                        longestStreak = currentStreak;
                    }
                } else {
                    // In consecutive mode, breaking the run also empties the distinct set, so one
                    // ball may appear in separate runs but only once within a run.
                    if (consecutive && ballsUsed != null) { // distinct balls only apply within a streak
                        ballsUsed.clear();
                    }
                    currentStreak = 0;
                }
            }
            
            // 10th frame is still a strike here.
            for (int j = 0; j < 3; j++) {
                // In the tenth frame each of the three rolls can be a strike, and each is tested
                // on its own.
                if (scores.isStrike(9, j) && countBall(gameData.getBallUsed(9, j), context)) {
                    count++;
                    currentStreak++;
                    if (currentStreak > longestStreak) {
                        longestStreak = currentStreak;
                    }
                } else {
                    if (consecutive && ballsUsed != null) { // distinct balls only apply within a streak
                        ballsUsed.clear();
                    }
                    currentStreak = 0;
                }
            }
            
            // Per-game value, used only for the total. In consecutive mode the finish hook returns
            // the field instead.
            return consecutive ? longestStreak : count;
        }
        
        @Override
        protected int finishMultipartEvaluation(int totalCount) {
            // The total mode adds the per-round counts, while the consecutive mode ignores them in
            // favour of the tracked maximum.
            return consecutive ? longestStreak : totalCount;
        }
    }
    
    /**
     * 1 when the current game's ball at the given frame and roll is among the "balls" identifiers,
     * otherwise 0.
     */
    private static class UsedBall implements Expression {
        int frame;
        int ball;
        List<String> requiredBalls;

        public UsedBall(Dictionary dictionary) {
            this.frame = dictionary.getInt("frame");
            this.ball = dictionary.getInt("ball");
            this.requiredBalls = dictionary.getList("balls");
        }

        @Override
        public int evaluate(Context context) {
            // Without a "balls" list no ball can match, so the result is 0.
            if (requiredBalls == null) return 0;
            
            String usedBall = context.context.gameData().getBallUsed(frame, ball);
            return requiredBalls.contains(usedBall) ? 1 : 0;
        }
    }
    
    /**
     * Base for expressions that can read either the current game or the whole tournament. The
     * "currentGame" flag defaults to true, and false selects tournament-wide data.
     */
    public abstract static class CurrentGameExpression implements Expression {
        protected boolean currentGame;
        
        public CurrentGameExpression(Dictionary dictionary) {
            this.currentGame = dictionary.getBoolean("currentGame", true);
        }
    }
    
    /** Counts the rolls made with balls that pass the counter's filters. Rolls without a ball aren't counted. */
    public static class RollCounter extends ConfigSensitiveCounter {
        /**
         * Extends the configuration-aware counter but applies only the ball filters, not the pin
         * configuration test.
         */
        public RollCounter(Dictionary dictionary) {
            super(dictionary);
        }
        
        @Override
        protected boolean countBall(String ball, Context context) {
            // Rolls with no recorded ball are excluded before the other filters run, so they never
            // reach the distinct set or the where expression.
            return (ball != null) && super.countBall(ball, context);
        }
        
        @Override
        protected int evaluatePartial(Context context, ActiveGameData gameData) {
            int count = 0;
            for (int i = 0; i < 10; i++) {
                // Two rolls in frames 0 to 8 and three in the tenth frame. A full game has 21
                // slots, and only those with a passing ball count.
                int lastBall = i < 9 ? 2 : 3;
                for (int j = 0; j < lastBall; j++) {
                    if (countBall(gameData.getBallUsed(i, j), context)) {
                        count++;
                    }
                }
            }
            return count;
        }
    }
    
    /** Counts the number of spares, or the number of leaves when not counting spares.
     * Use "consecutive" to get the longest consecutive run instead of the total. On top of the modifiers shared by
     * the Counter class, there are two additional flags:
     * - "splitsOnly": only counts pin configurations that are splits.
     * - "config": a list of pin configurations; only those configurations count.
     */
    public static class LeftOrSpareCounter extends ConfigSensitiveCounter {
        /**
         * True to count spares, false to count leaves, meaning pins standing after a throw that a
         * spare could have cleared.
         */
        protected boolean countSpares;
        private boolean consecutive;
        private int longestStreak;
        private int currentStreak;
        
        public LeftOrSpareCounter(Dictionary dictionary, boolean countSpares) {
            super(dictionary);
            consecutive = dictionary.getBoolean("consecutive");
            this.countSpares = countSpares;
        }
        
        @Override
        protected void beginMultipartEvaluation() {
            longestStreak = 0;
            currentStreak = 0;
        }
        
        /**
         * Extends the current run and raises the longest run when it is passed. For example, runs
         * of 2 then 3 leave longestStreak at 3.
         */
        private void incrementStreak() {
            currentStreak++;
            if (currentStreak > longestStreak) {
                longestStreak = currentStreak;
            }
        }
        
        @Override
        protected int evaluatePartial(Context context, ActiveGameData gameData) {
            int count = 0;
            
            // In frames 0 to 8 only the second roll is examined, matching against the pins left by
            // the first roll.
            for (int i = 0; i < 9; i++) {
                if (count(i, 1, gameData, context) == 1) {
                    count++;
                    incrementStreak();
                } else {
                    currentStreak = 0;
                }
            }
            
            // 10th frame is different too
            for (int j = 1; j < 3; j++) {
                // Tenth frame: second and third rolls are examined in the same way, because after
                // a strike or spare the next roll can also face a leave or make a spare.
                if (count(9, j, gameData, context) == 1) {
                    count++;
                    incrementStreak();
                } else {
                    currentStreak = 0;
                }
            }
            
            // when counting leaves, also count a leave after the third ball of the 10th frame
            if (!countSpares) {
                // Leaves only: the third tenth-frame roll can leave pins with no further throw. It
                // counts when a strike was possible, none was made, the remaining pins match the
                // filters and its ball passes.
                if (gameData.getScores().strikePossible(9, 2) && !gameData.getScores().isStrike(9, 2) && pinConfigValid(gameData.getPinConfigurationResult(9, 2)) && countBall(gameData.getBallUsed(9, 2), context)) {
                    count++;
                    incrementStreak();
                } else {
                    currentStreak = 0;
                }
            }
            
            // Per-game value. As in StrikeCounter, the streak fields carry across rounds in
            // tournament mode.
            return consecutive ? longestStreak : count;
        }
        
        @Override
        protected int finishMultipartEvaluation(int totalCount) {
            return consecutive ? longestStreak : totalCount;
        }
        
        /**
         * Returns 1 or 0 for roll j of frame i. Both modes test the pin configuration left by roll
         * j - 1, but spares filter on the ball that made the spare (roll j), while leaves filter
         * on the ball that left the pins (roll j - 1).
         */
        private int count(int i, int j, ActiveGameData gameData, Context context) {
            if (countSpares) {
                // match on the spare made with this throw
                return gameData.getScores().isSpare(i, j) && pinConfigValid(gameData.getPinConfigurationResult(i, j-1)) && countBall(gameData.getBallUsed(i, j), context) ? 1 : 0;
            } else {
                // match on the pins left by the previous throw
                return gameData.getScores().sparePossible(i, j) && pinConfigValid(gameData.getPinConfigurationResult(i, j-1)) && countBall(gameData.getBallUsed(i, j-1), context) ? 1 : 0;
            }
        }
    }

    /** Returns the challenge info value stored under "key" for the current game or tournament. */
    public static class SpecialInfo extends CurrentGameExpression {
        private String key;
        
        public SpecialInfo(Dictionary dictionary) {
            super(dictionary);
            key = dictionary.getString("key");
        }

        @Override
        public int evaluate(Context context) {
            // With the default currentGame the game's challenge info is read; otherwise the
            // tournament's value for the same key.
            return currentGame ? context.context.gameData().getChallengeInfo(key) : context.context.tournamentData().getChallengeInfo(key);
        }
    }
    
    /** Returns 1 if the device's country is in the "countries" list.
     */
    private static class DeviceLocale implements Expression {

        List<String> countries;
        
        public DeviceLocale(Dictionary dictionary) {
            countries = dictionary.getList("countries");
        }
        
        @Override
        public int evaluate(Context context) {
            // Compares the default locale's country code, such as "US", against the configured
            // list with an exact string match.
            Locale l = Locale.getDefault();
            final String country = l.getCountry();
            return countries.contains(country) ? 1 : 0;
        }

    }
    
    /** Total use count of the listed balls. */
    public static class BallUseCounter implements Expression {
        /**
         * Ball identifiers to total, taken from "balls".
         */
        private String[] balls;
        
       /**
        *  Ball use counter requires a list of balls to count. Only balls in this list will be checked to configure
        *  the final ball use count.
        * @param dictionary A dictionary containing a "balls" list
        */
        public BallUseCounter(Dictionary dictionary) {
            List<String> balls = dictionary.getList("balls");
            if (balls != null) {
                this.balls = balls.toArray(new String[balls.size()]);
            }
        }
        
        /**
         * Adds the save game's use count of each listed ball. Identifiers that do not resolve to a
         * bowling ball add nothing.
         */
        @Override
        public int evaluate(Context context) {
            int count = 0;
            
            // Loop through the set of balls we care about.
            for( String ball : this.balls ) {
                BowlingBall bb = BowlingBall.getBowlingBall(ball);
                if( bb != null ) {
                    count += bb.getUseCount( context.saveGame );
                }
            }
            
            return count;
        }
    }
    
    /**
     * Like BallUseCounter, but totals the number of games each listed ball was used in according
     * to the save game's stats, filtered by the "gameTypes" value.
     */
    public static class GameBallUseCounter implements Expression {
        private String[] balls;
        private int gameTypes;
        
        /**
         *  Ball use counter requires a list of balls to count. Only balls in this list will be checked to configure
         *  the final ball use count.
         * @param dictionary A dictionary containing a "balls" list
         */
        public GameBallUseCounter(Dictionary dictionary) {
            List<String> balls = dictionary.getList("balls");
            if (balls != null) {
                this.balls = balls.toArray(new String[balls.size()]);
            }
            
            // Passed unchanged to the stats lookup, with -1 when the key is absent.
            this.gameTypes = dictionary.getInt("gameTypes", -1);
        }
        
        @Override
        public int evaluate(Context context) {
            int count = 0;
            
            // Loop through the set of balls we care about.
            for( String ball : this.balls ) {
                BowlingBall bb = BowlingBall.getBowlingBall(ball);
                if( bb != null ) {
                    count += context.saveGame.gameData.stats.getGamesBowlingBallUsed( bb.getNumericIdentifier(), gameTypes );
                }
            }
            
            return count;
        }
    }
    
    /**
     * Pins scored by the human player on one roll, addressed by "frame" and "ball" indices in the
     * current game.
     */
    public static class Subscore implements Expression {
        int frame;
        int ball;
        
        public Subscore( Dictionary dictionary ) {
            this.frame = dictionary.getInt( "frame" );
            this.ball = dictionary.getInt( "ball" );
        }

        @Override
        public int evaluate( Context context ) {
            Scores scores = context.context.game().getScoresForPlayer(context.context.game().getHumanPlayer());
            return scores.getSubscore(this.frame, this.ball);
        }
    }
    
    /**
     * Levels gained since the start of the current game, or of the tournament when currentGame is
     * false. For example, level 12 after starting at 10 gives 2.
     */
    public static class LevelsGained extends CurrentGameExpression {
        public LevelsGained(Dictionary dictionary) {
            super(dictionary);
        }

        @Override
        public int evaluate(Context context) {
            int startingLevel = currentGame ? context.context.gameData().getStartingLevel() : context.context.tournamentData().getStartingLevel();
            return context.saveGame.experienceManager.getLevel() - startingLevel;
        }
    }
    
    // Number of bowling balls gained since the start of the game or tournament.
    public static class BallsGained extends CurrentGameExpression {
        /**
         * Same pattern as LevelsGained, comparing the number of owned balls with the count stored
         * at the start of the game or tournament.
         */
        public BallsGained(Dictionary dictionary) {
            super(dictionary);
        }

        @Override
        public int evaluate(Context context) {
            int startingBallCount = currentGame ? context.context.gameData().getStartingBallCount() : context.context.tournamentData().getStartingBallCount();
            return context.saveGame.bowlingBalls.numberOfOwnedBowlingBalls() - startingBallCount;
        }
    }
    
    /**
     * Human score through the tenth frame, either for the current game (game -1, the default) or
     * for a stored tournament round by index.
     */
    public static class GameScore implements Expression {
        private int game = -1; // set in constructor
        
        public GameScore(Dictionary dictionary) {
            game = dictionary.getInt("game", -1);
        }
        
        @Override
        public int evaluate(Context context) {
            if (game == -1) { // current game
                return context.context.gameData().getScores().getScoreThroughFrame(9);
            } else {
                // The "game" value indexes the tournament's stored game results, so 0 is the first
                // round.
                ActiveGameData game = context.context.tournamentData().getGameResult(this.game);
                if (game != null) { // sometimes there's no data. Treat that as a 0 score instead of a crash.
                    Scores scores = game.getScores();
                    if (scores != null) {
                        return scores.getScoreThroughFrame(9);
                    }
                }
                return 0;
            }
        }
    }
    
    /**
     * Opponent's score for the current game, or for a tournament round when "game" is set. Without
     * a non-human player in the current game the result is 0, even for a round lookup.
     */
    public static class OpponentScore implements Expression {
        private int game;
        
        public OpponentScore(Dictionary dictionary) {
            game = dictionary.getInt("game", -1);
        }
        
        @Override
        public int evaluate(Context context) {
            Player opponent = context.context.game().getNonHumanPlayer();
            if (opponent == null) {
                return 0;
            }
            
            if (game == -1) {
                return context.context.game().getScoresForPlayer(opponent).getScoreThroughFrame(9);
            } else {
                TournamentResult result = context.context.tournamentResult();
                int humanPlayer = result.getPlayerIndex("human");
                // The bracket gives the opponent the human faced in that round. A negative index,
                // meaning no opponent was found, yields 0.
                int opponentPlayer = result.getBracket().getOpponent(humanPlayer, game);
                if(opponentPlayer >= 0) {
                    return result.getScoreForPlayer(opponentPlayer, game);
                } else {
                    return 0;
                }
            }
        }
    }
    
    public static class UsedSpin extends CurrentGameExpression {
        public UsedSpin(Dictionary dictionary) {
            super(dictionary);
        }

        @Override
        public int evaluate(Context context) {
            // Nested conditional: currentGame picks the game's spin flag, otherwise the
            // tournament's. Either way the flag becomes 1 or 0.
            return currentGame ? context.context.gameData().getSpinUsed() ? 1 : 0 : context.context.tournamentData().getSpinUsed() ? 1 : 0;
        }
    }
    
    public static class SauronAppConfig implements Expression {
        private String key;
        private int defaultValue;
        
        public SauronAppConfig(Dictionary dictionary) {
            key = dictionary.getString("key");
            // The default comes from "default" and is fixed when the expression is parsed.
            defaultValue = dictionary.getInt("default");
        }

        @Override
        public int evaluate(Context context) {
            // Always the configured default.
            return defaultValue;
        }
    }
    
    /**
     * Moon value whose range and mode are fixed at parse time. The MOON_ILLUMINATION variable
     * reads them from context.info instead.
     */
    public static class MoonIllumination implements Expression {
        private int min;
        private int max;
        private boolean asPhase;
        
        public MoonIllumination(Dictionary dictionary) {
            min = dictionary.getInt("min", 0);
            max = dictionary.getInt("max", 100);
            asPhase = dictionary.getBoolean("asPhase", false);
        }

        @Override
        public int evaluate(Context context) {
            return moonIlluminationLevel(min, max, asPhase);
        }
    }

    /**
     * 1 when the current game's location identifier is in the "locations" list, using an exact
     * match.
     */
    public static class LocationEvaluator implements Expression {
        private List<String> locations;
        
        public LocationEvaluator(Dictionary dictionary) {
            locations = dictionary.getList("locations");
        }
        
        @Override
        public int evaluate(Context context) {
            return locations.contains(context.context.game().getLocation().getIdentifier()) ? 1 : 0;
        }
    }
    
    public static class Fibonacci implements Expression {
        Expression indexExpression;
        
        public Fibonacci(Dictionary dictionary ) {
            indexExpression = ExpressionEvaluation.parseExpression(dictionary, "index");
        }
        
        @Override
        public int evaluate(Context context) {
            // The index can be any expression, so it may depend on live values and change between
            // evaluations.
            int index = indexExpression.evaluate(context);
            
            if( index < 0 ) {
                // Just in case we end up with an invalid number, don't do anything bad.
                return 1;
            }
            
            // With f(0) = 0 and f(1) = 1, the loop returns f(index + 1): index 0 gives 1, index 4
            // steps (1,0) to (1,1) to (2,1) to (3,2) to (5,3) and returns 5.
            int current = 1;  // f(1)
            int previous = 0; // f(0)
            int next = 0;     // Placeholder value.
            
            // Each step advances one term. Ints wrap once the result passes Integer.MAX_VALUE,
            // from index 46 upward.
            while( index > 0 ) {
                next = current + previous;
                previous = current;
                current = next;
                --index;
            }
            
            return current;
        }
    }
    
    /**
     * Counts owned balls, either among the listed "balls" identifiers or, when no list is given,
     * across every known bowling ball.
     */
    public static class OwnedBalls implements Expression {
        List<String> balls;
        
        public OwnedBalls(Dictionary dictionary) {
            balls = dictionary.getList("balls");
        }
        
        @Override
        public int evaluate(Context context) {
            int count = 0;
            // Listed identifiers that do not resolve to a ball are skipped. A repeated identifier
            // counts again each time it appears.
            if(balls != null) {
                for(String bid : balls) {
                    BowlingBall ball = BowlingBall.getBowlingBall(bid);
                    if(ball != null && ball.owned(context.saveGame)) {
                        count++;
                    }
                }
            } else {
                for(BowlingBall ball : BowlingBall.getBowlingBalls()) {
                    if(ball.owned(context.saveGame)) {
                        count++;
                    }
                }
            }
            return count;
        }
    }
    
    /**
     * Without "requiredtype" this returns the game type ordinal, like the GAME_TYPE variable; with
     * it, 1 or 0 for a case-insensitive name match.
     */
    public static class GameType implements Expression {
        String requiredType;
        
        public GameType(Dictionary dictionary) {
            requiredType = dictionary.getString("requiredtype");
        }
        
        @Override
        public int evaluate(Context context) {
            Game.GameType type = context.context.game().getGameType();
            if(requiredType == null) {
                return type.ordinal();
            } else {
                return type.name().equalsIgnoreCase(requiredType) ? 1 : 0;
            }
        }
    }
    
    /**
     * Reports the medal progress of a tournament or circuit as a fixed code from 0 to 6, with
     * higher codes for further progress.
     */
    public static class Star implements Expression {
        /**
         * Stored when a negative circuit is configured. It is still above
         * CIRCUIT_NOT_SPECIFIED_INDEX, so a lookup is attempted for it.
         */
        private static final int INVALID_CIRCUIT_INDEX = -1;
        /**
         * Marks that no "circuit" key was given, which skips the circuit lookup entirely.
         */
        private static final int CIRCUIT_NOT_SPECIFIED_INDEX = -2;
        
        /**
         * Result codes returned to configuration. Their numeric order follows progress, so
         * comparisons such as ">= 4" mean at least bronze.
         */
        private static final int STAR_EVALUATION_RESULT_TOURNAMENT_NOT_FOUND = 0;
        private static final int STAR_EVALUATION_RESULT_TOURNAMENT_LOCKED = 1;
        private static final int STAR_EVALUATION_RESULT_TOURNAMENT_UNLOCKED_UNPLAYED = 2;
        private static final int STAR_EVALUATION_RESULT_TOURNAMENT_UNLOCKED_PLAYED = 3;
        private static final int STAR_EVALUATION_RESULT_BRONZE = 4;
        private static final int STAR_EVALUATION_RESULT_SILVER = 5;
        private static final int STAR_EVALUATION_RESULT_GOLD = 6;
        
        int circuitId;
        String tournamentID;
        
        public Star(Dictionary dictionary) {
            if(dictionary.containsKey("circuit")) {
                circuitId = dictionary.getInt("circuit");
                if(circuitId < 0) {
                    circuitId = INVALID_CIRCUIT_INDEX;
                }
            } else {
                circuitId = CIRCUIT_NOT_SPECIFIED_INDEX;
            }
            tournamentID = dictionary.getString("tournament");
        }

        @Override
        public int evaluate(Context context) {
            Circuit circuit = null;
            // A configured circuit that cannot be found ends evaluation with the not-found code.
            if(circuitId > CIRCUIT_NOT_SPECIFIED_INDEX) {
                circuit = Circuit.getCircuitWithID(circuitId);
                if(circuit == null) {
                    return STAR_EVALUATION_RESULT_TOURNAMENT_NOT_FOUND;
                }
            }
            
            // A tournament identifier takes priority. The circuit, when given, only has to contain
            // that tournament.
            if(tournamentID != null) {
                Tournament tournament = Tournament.getTournament(tournamentID);
                if(tournament == null) {
                    return STAR_EVALUATION_RESULT_TOURNAMENT_NOT_FOUND;
                }
                if(circuit != null && !circuit.containsTournament(tournament)) {
                    return STAR_EVALUATION_RESULT_TOURNAMENT_NOT_FOUND;
                }
                
                StarState state = tournament.getStarState(context.saveGame);
                // A tournament counts as unplayed when it is locked, or when it is incomplete and
                // the save game shows it has never been played.
                return translateStarState(state, state == StarState.LOCKED || (state == StarState.INCOMPLETE && tournament.isUnplayed(context.saveGame)));
            } else {
                // Circuit-level star state, used when no tournament is named. An incomplete
                // circuit is unplayed if none of its tournaments has been played.
                StarState state = circuit.getStarState(context.saveGame);
                return translateStarState(state, state == StarState.LOCKED || (state == StarState.INCOMPLETE && !circuit.hasPlayedTournaments(context.saveGame)));
            }
        }
        
        /**
         * Collapses star states into the result codes. The unplayed flag only matters for
         * INCOMPLETE, where it chooses between code 2 and code 3.
         */
        private int translateStarState(StarState state, boolean unplayed) {
            switch(state) {
                case LOCKED:
                    return STAR_EVALUATION_RESULT_TOURNAMENT_LOCKED;
                case INCOMPLETE:
                    return unplayed ? STAR_EVALUATION_RESULT_TOURNAMENT_UNLOCKED_UNPLAYED : STAR_EVALUATION_RESULT_TOURNAMENT_UNLOCKED_PLAYED;
                // Time-locked and dead tournaments report the same locked code as LOCKED.
                case TIME_LOCKED:
                case DEAD:
                    return STAR_EVALUATION_RESULT_TOURNAMENT_LOCKED;
                case BRONZE:
                    return STAR_EVALUATION_RESULT_BRONZE;
                case SILVER:
                    return STAR_EVALUATION_RESULT_SILVER;
                case GOLD:
                    return STAR_EVALUATION_RESULT_GOLD;
                default:
                    Assert.isTrue(false, "couldn't translate star state %i", state);
                    return STAR_EVALUATION_RESULT_TOURNAMENT_NOT_FOUND;
            }
        }
    }
    
    /**
     * Counter base that adds pin-configuration filters for counting leaves and spares, which
     * subclasses apply through pinConfigValid.
     */
    public abstract static class ConfigSensitiveCounter extends Counter {
        private boolean splitsOnly;
        private int[] pinConfigs;
        
        public ConfigSensitiveCounter(Dictionary dictionary) {
            super(dictionary);
            
            // "splitsOnly" restricts matches to configurations that Pins.isSplit accepts.
            splitsOnly = dictionary.getBoolean("splitsOnly");
            List<Object> configList = dictionary.getList("config");
            if(configList != null) {
                pinConfigs = new int[configList.size()];
                for(int i = 0; i < pinConfigs.length; i++) {
                    Object config = configList.get(i);
                    // Each entry in "config" is converted to an int pin configuration. An entry
                    // that fails to convert becomes 0.
                    pinConfigs[i] = PropertyListFetcher.convertToInt(config, 0); // default to 0
                }
            }
        }
        
        /**
         * Both filters must pass. With neither "splitsOnly" nor "config" set, every configuration
         * is valid.
         */
        protected boolean pinConfigValid(int pins) {
            return (!splitsOnly || Pins.isSplit(pins)) && (pinConfigs == null || hasConfig(pins));
        }
        
        /**
         * Linear scan of the configured values, with an exact int match.
         */
        private boolean hasConfig(int pins) {
            for(int i = 0; i < pinConfigs.length; i++) {
                if(pinConfigs[i] == pins) {
                    return true;
                }
            }
            return false;
        }
    }
}
