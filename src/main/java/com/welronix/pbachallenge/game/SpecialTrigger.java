/*
 * Builds trees of triggers from dictionary definitions and decides, for each game `Event`, whether
 * a special effect fires. `createTrigger` picks a subclass by the "type" string, and `evaluate`
 * receives the event with an info dictionary keyed by the constants here. The subclasses filter on
 * the event and the bowling outcome and then defer to the base `evaluate`, which applies the
 * optional condition expression and then the probability roll. `And`, `Or` and `Not` combine child
 * triggers. `update` refreshes an existing tree in place when the new definition has the same
 * shape, and `getSaveData` and `loadSaveData` carry per-trigger state such as `Game`'s per-game
 * latch.
 */
package com.welronix.pbachallenge.game;

import com.welronix.pbachallenge.game.data.GameContext;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.PropertyListFetcher;
import com.welronix.util.Random;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SpecialTrigger {
    public static final String LOCATION_KEY = "location";
    public static final String GAME_CONTEXT_KEY = "gameContext";
    public static final String SCORES_KEY = "scores";
    public static final String BALL_KEY = "ball";
    public static final String FRAME_KEY = "frame";
    public static final String FRAME_BALL_KEY = "frameball";
    public static final String STARTING_CONFIG_KEY = "startConfig";
    public static final String ENDING_CONFIG_KEY = "endConfig";
    public static final String PLAYER_KEY = "player";

    public static enum Event {
        THROW, BOWLED, OWNED, GAME_STARTED, GAME_ENDED, UPDATING,
    }

    /**
     * Created lazily and reused by every trigger, with its fields overwritten on each `evaluate`,
     * so its contents are valid only for the condition check that immediately follows.
     */
    private static ExpressionEvaluation.Context sharedContext;

    private boolean probabilitySet;
    private float probability;
    private ExpressionEvaluation.Expression condition;

    /**
     * Probability defaults to 1, and only values below 1 set `probabilitySet`, so a probability of
     * 1 or more never consults the random generator; a condition is parsed only when a "condition"
     * dictionary is present.
     */
    protected SpecialTrigger(Dictionary triggerData) {
        probability = triggerData.getFloat("probability", 1);
        probabilitySet = probability < 1;
        Dictionary conditionData = triggerData.getDictionary("condition", false);
        if (conditionData != null) {
            condition = ExpressionEvaluation.parseExpression(conditionData);
        }
    }

    /**
     * A missing type means "throw". The three leave types differ only in flags: "leave1" requires
     * a first-ball position, "leavesplit" also requires a split, and "leave" requires neither. An
     * unknown type is logged and yields a base trigger that checks only its condition and
     * probability.
     */
    public static SpecialTrigger createTrigger(Dictionary triggerData) {
        String type = triggerData.getString("type", "throw");
        if (type.equals("throw")) {
            return new Thrown(triggerData);
        } else if (type.equals("strike")) {
            return new Strike(triggerData);
        } else if (type.equals("spare")) {
            return new Spare(triggerData);
        } else if (type.equals("leave1")) {
            return new Leave(triggerData, true, false);
        } else if (type.equals("leavesplit")) {
            return new Leave(triggerData, true, true);
        } else if (type.equals("leave")) {
            return new Leave(triggerData, false, false);
        } else if (type.equals("game")) {
            return new Game(triggerData);
        } else if (type.equals("gameover")) {
            return new GameOver(triggerData);
        } else if (type.equals("=")) {
            return new ExpressionTrigger(triggerData, ExpressionEvaluation.BinaryExpression.Operator.EQUALS);
        } else if (type.equals("!=")) {
            return new ExpressionTrigger(triggerData, ExpressionEvaluation.BinaryExpression.Operator.NOT_EQUALS);
        } else if (type.equals("<")) {
            return new ExpressionTrigger(triggerData, ExpressionEvaluation.BinaryExpression.Operator.LESS_THAN);
        } else if (type.equals("<=")) {
            return new ExpressionTrigger(triggerData, ExpressionEvaluation.BinaryExpression.Operator.LESS_THAN_OR_EQUAL);
        } else if (type.equals(">")) {
            return new ExpressionTrigger(triggerData, ExpressionEvaluation.BinaryExpression.Operator.GREATER_THAN);
        } else if (type.equals(">=")) {
            return new ExpressionTrigger(triggerData, ExpressionEvaluation.BinaryExpression.Operator.GREATER_THAN_OR_EQUAL);
        } else if (type.equals("owned")) {
            return new Owned(triggerData);
        } else if (type.equals("and")) {
            return new And(triggerData);
        } else if (type.equals("or")) {
            return new Or(triggerData);
        } else if (type.equals("not")) {
            return new Not(triggerData);
        }
        Log.w("Unknown trigger type: %s", type);
        return new SpecialTrigger(triggerData);
    }

    // returns true if this trigger can be updated to the new trigger dictionary (e.g. the types match)
    // subclasses should override this to check for compatibility
    public boolean update(Dictionary triggerData) {
        // Only checks that the new type maps to this object's class; the probability and condition
        // read in the constructor are left unchanged.
        if (triggerData == null) {
            return false;
        }

        String type = triggerData.getString("type", "throw");
        if (type.equals("throw")) {
            return this instanceof Thrown;
        } else if (type.equals("strike")) {
            return this instanceof Strike;
        } else if (type.equals("spare")) {
            return this instanceof Spare;
        } else if (type.equals("leave1")) {
            // All three leave types accept any `Leave`, so a `Leave` can switch among them, and
            // `Leave.update` resets its flags from the type.
            return this instanceof Leave;
        } else if (type.equals("leavesplit")) {
            return this instanceof Leave;
        } else if (type.equals("leave")) {
            return this instanceof Leave;
        } else if (type.equals("game")) {
            return this instanceof Game;
        } else if (type.equals("gameover")) {
            return this instanceof GameOver;
        } else if (type.equals("=") || type.equals("!=") || type.equals(">=")) {
            return this instanceof ExpressionTrigger;
        } else if (type.equals("<")) {
            return this instanceof ExpressionTrigger;
        } else if (type.equals("<=")) {
            return this instanceof ExpressionTrigger;
        } else if (type.equals(">")) {
            return this instanceof ExpressionTrigger;
        } else if (type.equals("owned")) {
            return this instanceof Owned;
        } else if (type.equals("and")) {
            return this instanceof And;
        } else if (type.equals("or")) {
            return this instanceof Or;
        } else if (type.equals("not")) {
            return this instanceof Not;
        }
        return false;
    }

    /**
     * The condition is checked before the probability roll, so the random draw happens only when
     * the condition passes; for example, with probability 0.25 the trigger fires when `nextFloat`
     * returns a value below 0.25.
     */
    public boolean evaluate(Event event, SaveGame game, GameContext gameContext, Dictionary eventInfo) {
        if (condition != null) {
            if (sharedContext == null) {
                sharedContext = new ExpressionEvaluation.Context();
            }
            sharedContext.info = eventInfo;
            sharedContext.context = gameContext;
            sharedContext.saveGame = game;
            if (!checkCondition(sharedContext)) {
                return false;
            }
        }
        if (probabilitySet) {
            return Random.sharedRandom.nextFloat() < probability;
        }
        return true;
    }

    private boolean checkCondition(ExpressionEvaluation.Context context) {
        if (condition != null) {
            // The expression yields a number, and any nonzero result counts as true.
            return condition.evaluate(context) != 0;
        }

        return true;
    }

    /**
     * Converts the "config" list to ints, with entries that cannot be converted becoming 0. A
     * missing or empty list returns null, which `checkConfigValid` treats as accepting every
     * configuration.
     */
    private static int[] parseConfigs(Dictionary triggerData) {
        List validConfigsList = triggerData.getList("config");
        if (validConfigsList != null) {
            int count = validConfigsList.size();
            if (count > 0) {
                int[] validConfigs = new int[count];
                for (int i = 0; i < count; i++) {
                    validConfigs[i] = PropertyListFetcher.convertToInt(validConfigsList.get(i), 0);
                }
                return validConfigs;
            }
        }
        return null;
    }

    /**
     * A null list accepts any configuration; otherwise the configuration must equal one entry
     * exactly.
     */
    private static boolean checkConfigValid(int[] validConfigs, int config) {
        if (validConfigs == null) {
            return true;
        }

        for (int j = 0; j < validConfigs.length; j++) {
            if (validConfigs[j] == config) {
                return true;
            }
        }

        return false;
    }

    // Subclasses that need to keep state across saves must override this and loadSaveData()
    // to save and load whatever data they need.
    public Dictionary getSaveData() {
        return null;
    }

    public void loadSaveData(Dictionary saveData) {
    }

    public static class Thrown extends SpecialTrigger {
        public Thrown(Dictionary triggerData) {
            super(triggerData);
        }

        public boolean evaluate(Event event, SaveGame game, GameContext gameContext, Dictionary eventInfo) {
            return event == Event.THROW && super.evaluate(event, game, gameContext, eventInfo);
        }
    }

    public static class Strike extends SpecialTrigger {
        private int consecutiveStrikesRequired;
        private boolean consecutiveExact;

        public Strike(Dictionary triggerData) {
            super(triggerData);
            update(triggerData);
        }

        /**
         * Fires on a `BOWLED` event for a strike, that is, when a strike was possible at this
         * position and the ending pin configuration is 0. The required streak is then compared
         * with the strikes counted up to the previous ball.
         */
        public boolean evaluate(Event event, SaveGame game, GameContext gameContext, Dictionary eventInfo) {
            if (event == Event.BOWLED) {
                Scores scores = (Scores) eventInfo.get(SCORES_KEY);
                int consecutiveStrikes;
                int currentFrame = eventInfo.getInt(FRAME_KEY);
                // Steps back one ball, and back a frame when at ball 0: frame 3 ball 0 becomes
                // frame 3 ball 0 minus one, that is frame 2 ball 0. The first ball of frame 0 has
                // no earlier ball, so the streak is 0.
                int currentFrameBall = eventInfo.getInt(FRAME_BALL_KEY) - 1;
                if (currentFrameBall < 0) {
                    currentFrame--;
                    currentFrameBall = 0;
                }
                if (currentFrame >= 0) {
                    consecutiveStrikes = scores.countConsecutiveStrikesThrough(currentFrame, currentFrameBall);
                } else {
                    consecutiveStrikes = 0;
                }
                if (scores.strikePossible(eventInfo.getInt(FRAME_KEY), eventInfo.getInt(FRAME_BALL_KEY))
                        && eventInfo.getInt(ENDING_CONFIG_KEY) == 0) {
                    // With "consecutive" 3, a prior streak of 2 fires in both modes, while a prior
                    // streak of 4 fires only when "consecutiveExact" is false; the default of 1
                    // needs no prior strikes.
                    if (!consecutiveExact && consecutiveStrikes >= consecutiveStrikesRequired - 1) {
                        return super.evaluate(event, game, gameContext, eventInfo);
                    } else if (consecutiveExact && consecutiveStrikes == consecutiveStrikesRequired - 1) {
                        // Verify that there were another N-1 strikes previously
                        return super.evaluate(event, game, gameContext, eventInfo);
                    }
                }
            }
            return false;
        }

        // returns true if this trigger can be updated to the new trigger dictionary (e.g. the types match)
        public boolean update(Dictionary triggerData) {
            if (super.update(triggerData)) {
                consecutiveStrikesRequired = triggerData.getInt("consecutive", 1);
                consecutiveExact = triggerData.getBoolean("consecutiveExact");
                return true;
            }
            return false;
        }
    }

    public static class Spare extends SpecialTrigger {
        private boolean splitsOnly;
        private int[] validConfigs;

        public Spare(Dictionary triggerData) {
            super(triggerData);
            validConfigs = parseConfigs(triggerData);
            splitsOnly = triggerData.getBoolean("split");
        }

        /**
         * A spare needs a spare to be possible at this frame and ball and no pins left standing.
         * The split and config filters test the starting configuration, meaning the pins that
         * stood before this throw.
         */
        public boolean evaluate(Event event, SaveGame game, GameContext gameContext, Dictionary eventInfo) {
            if (event == Event.BOWLED) {
                Scores scores = (Scores) eventInfo.get(SCORES_KEY);
                if (scores.sparePossible(eventInfo.getInt(FRAME_KEY), eventInfo.getInt(FRAME_BALL_KEY))
                        && eventInfo.getInt(ENDING_CONFIG_KEY) == 0) {
                    if (!splitsOnly || Pins.isSplit(eventInfo.getInt(STARTING_CONFIG_KEY))) {
                        if (checkConfigValid(validConfigs, eventInfo.getInt(STARTING_CONFIG_KEY))) {
                            return super.evaluate(event, game, gameContext, eventInfo);
                        }
                    }
                }
            }
            return false;
        }

        // returns true if this trigger can be updated to the new trigger dictionary (e.g. the types match)
        public boolean update(Dictionary triggerData) {
            if (super.update(triggerData)) {
                validConfigs = parseConfigs(triggerData);
                splitsOnly = triggerData.getBoolean("split");
                return true;
            }
            return false;
        }
    }

    public static class Leave extends SpecialTrigger {
        private boolean splitsOnly;
        private int[] validConfigs;
        private boolean firstOnly;
        private boolean noStrikes;

        public Leave(Dictionary triggerData, boolean firstOnly, boolean splitsOnly) {
            super(triggerData);
            this.firstOnly = firstOnly;
            this.splitsOnly = splitsOnly;
            validConfigs = parseConfigs(triggerData);
            noStrikes = triggerData.getBoolean("notstrike");
        }

        /**
         * Unlike `Spare`, this tests the ending configuration, meaning the pins left standing
         * after the throw. The "notstrike" option rejects an ending configuration of 0, so
         * clearing every pin does not count as a leave.
         */
        public boolean evaluate(Event event, SaveGame game, GameContext gameContext, Dictionary eventInfo) {
            if (event == Event.BOWLED) {
                Scores scores = (Scores) eventInfo.get(SCORES_KEY);
                int frame = eventInfo.getInt(FRAME_KEY);
                int ball = eventInfo.getInt(FRAME_BALL_KEY);
                int endConfig = eventInfo.getInt(ENDING_CONFIG_KEY);
                // For "leave1" and "leavesplit", the throw must be one where a strike was
                // possible.
                if (!firstOnly || scores.strikePossible(frame, ball)) {
                    if (!splitsOnly || Pins.isSplit(endConfig)) {
                        if (checkConfigValid(validConfigs, endConfig)) {
                            if (!noStrikes || endConfig != 0) {
                                return super.evaluate(event, game, gameContext, eventInfo);
                            }
                        }
                    }
                }
            }
            return false;
        }

        // returns true if this trigger can be updated to the new trigger dictionary (e.g. the types match)
        public boolean update(Dictionary triggerData) {
            if (super.update(triggerData)) {
                // Recomputes both flags from the type string so that a definition switched, for
                // example, from "leave" to "leavesplit" takes effect.
                firstOnly = !("leave".equals(triggerData.getString("type")));
                splitsOnly = "leavesplit".equals(triggerData.getString("type"));
                validConfigs = parseConfigs(triggerData);
                noStrikes = triggerData.getBoolean("notstrike");
                return true;
            }
            return false;
        }
    }

    /**
     * Decides once per game, on the first throw, and then latches the result until the game ends
     * or a new one starts.
     */
    public static class Game extends SpecialTrigger {
        private List<?> locationNames; // may be null
        private boolean evaluatedThisGame;
        private boolean activated;

        public Game(Dictionary triggerData) {
            super(triggerData);
            locationNames = triggerData.getList("locations");
        }

        /**
         * Start and end events clear the latch and return false. Only the first `THROW` after that
         * runs the location filter and the base condition and probability. A successful activation
         * makes every later event of that game return true, and a failed one returns false for the
         * rest of the game.
         */
        public boolean evaluate(Event event, SaveGame game, GameContext gameContext, Dictionary eventInfo) {
            if (event == Event.GAME_ENDED || event == Event.GAME_STARTED) {
                activated = false;
                evaluatedThisGame = false;
            } else if (!activated && !evaluatedThisGame && event == Event.THROW) {
                evaluatedThisGame = true;
                // We haven't already evaluated this game.
                if (locationNames == null || locationNames.contains(((Location) eventInfo.get(LOCATION_KEY)).getIdentifier())) {
                    if (super.evaluate(event, game, gameContext, eventInfo)) {
                        activated = true;
                    }
                }
            }
            return activated;
        }

        public Dictionary getSaveData() {
            // Returns nothing before the first evaluation of a game, so a fresh game leaves no
            // saved entry.
            if (!evaluatedThisGame && !activated) {
                return null;
            } else {
                return Dictionary.dictionaryWithObjectsAndKeys(//
                        Boolean.valueOf(evaluatedThisGame), "evaluated",//
                        Boolean.valueOf(activated), "activated");
            }
        }

        public void loadSaveData(Dictionary saveData) {
            evaluatedThisGame = saveData.getBoolean("evaluated");
            activated = saveData.getBoolean("activated");
        }
    }

    public static class GameOver extends SpecialTrigger {
        public GameOver(Dictionary triggerData) {
            super(triggerData);
        }

        public boolean evaluate(Event event, SaveGame game, GameContext gameContext, Dictionary eventInfo) {
            return event == Event.GAME_ENDED && super.evaluate(event, game, gameContext, eventInfo);
        }
    }

    public static class Owned extends SpecialTrigger {
        public Owned(Dictionary triggerData) {
            super(triggerData);
        }

        public boolean evaluate(Event event,SaveGame game, GameContext gameContext, Dictionary eventInfo) {
            // The base condition and probability run first, and ownership of the `BowlingBall`
            // under `BALL_KEY` is checked only when they pass.
            boolean result = super.evaluate(event,game, gameContext, eventInfo);
            if (result) {
                result &= ((BowlingBall)eventInfo.get(BALL_KEY)).owned(game);
            }
            return result;
        }
    }

    public static class Composite extends SpecialTrigger {
        /**
         * Children built from the "triggers" list in order; their positions also index the saved
         * state.
         */
        SpecialTrigger triggers[];

        /**
         * A "triggers" list is required here, since its size is read without a null check; each
         * entry is converted to a `Dictionary` before `createTrigger` builds it.
         */
        protected Composite(Dictionary triggerData) {
            super(triggerData);
            List triggerList = triggerData.getList("triggers");
            triggers = new SpecialTrigger[triggerList.size()];
            for (int i = 0; i < triggers.length; i++) {
                triggers[i] = SpecialTrigger.createTrigger(PropertyListFetcher.convertToDictionary(triggerList.get(i),
                        null));
            }
        }

        @Override
        public boolean update(Dictionary triggerData) {
            // Requires the same number of children and updates them in order. If one child
            // refuses, the method returns false right away, while the children before it have
            // already taken their new definitions.
            if (super.update(triggerData)) {
                List triggerList = triggerData.getList("triggers");
                if (triggers.length != triggerList.size()) {
                    return false;
                }
                for (int i = 0; i < triggers.length; i++) {
                    if (!triggers[i].update(PropertyListFetcher.convertToDictionary(triggerList.get(i), null))) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }

        @Override
        public Dictionary getSaveData() {
            // Builds a list aligned with the children, with null for a child that has nothing to
            // save. Nulls for the earlier children are added only when the first real entry
            // appears: children with no data, data and no data give [null, B's data, null]. When
            // no child has data, the result is null.
            List<Dictionary> saveData = null;
            int i = 0;
            for (SpecialTrigger trigger : triggers) {
                Dictionary triggerData = trigger.getSaveData();
                if (triggerData != null) {
                    if (saveData == null) {
                        saveData = new ArrayList<Dictionary>();
                        for (int j = 0; j < i; j++) {
                            saveData.add(null);
                        }
                    }
                    saveData.add(triggerData);
                } else if (saveData != null) {
                    saveData.add(null);
                }
                i++;
            }
            if (saveData != null) {
                return Dictionary.wrap(Collections.singletonMap("triggers", saveData));
            }
            return null;
        }

        @Override
        public void loadSaveData(Dictionary saveData) {
            // Entries are matched to children by position. Extra entries are ignored, and null or
            // non-dictionary entries leave that child untouched.
            List triggerList = saveData.getList("triggers");
            if (triggerList != null) {
                int i = 0;
                for (Object triggerData : triggerList) {
                    if (i >= triggers.length) {
                        break;
                    }
                    if (triggerData instanceof Dictionary) {
                        triggers[i].loadSaveData((Dictionary) triggerData);
                    }
                    i++;
                }
            }
        }
    }

    public static class And extends Composite {
        protected And(Dictionary triggerData) {
            super(triggerData);
        }

        @Override
        public boolean evaluate(Event event, SaveGame game, GameContext gameContext, Dictionary eventInfo) {
            // Uses non-short-circuit `&=` so every child sees every event, which keeps stateful
            // children such as `Game` tracking game starts, ends and throws even after another
            // child has failed.
            boolean result = true;
            for (int i = 0; i < triggers.length; i++) {
                result &= triggers[i].evaluate(event, game, gameContext, eventInfo);
            }
            // The composite's own condition and probability apply after the children and still run
            // when a child has failed.
            return result & super.evaluate(event, game, gameContext, eventInfo);
        }
    }

    public static class Or extends Composite {
        protected Or(Dictionary triggerData) {
            super(triggerData);
        }

        @Override
        public boolean evaluate(Event event, SaveGame game, GameContext gameContext, Dictionary eventInfo) {
            boolean result = false;
            for (int i = 0; i < triggers.length; i++) {
                // Every child is evaluated even after one succeeds, for the same state-tracking
                // reason as in `And`.
                result |= triggers[i].evaluate(event, game, gameContext, eventInfo);
            }
            return result & super.evaluate(event, game, gameContext, eventInfo);
        }
    }

    public static class Not extends SpecialTrigger {
        SpecialTrigger trigger;

        protected Not(Dictionary triggerData) {
            super(triggerData);
            trigger = createTrigger(triggerData.getDictionary("trigger"));
        }

        @Override
        public boolean evaluate(Event event, SaveGame game, GameContext gameContext, Dictionary eventInfo) {
            // The child is evaluated only when this trigger's own condition and probability pass,
            // so a stateful child does not see events that fail them.
            return super.evaluate(event, game, gameContext, eventInfo) && !trigger.evaluate(event, game, gameContext, eventInfo);
        }

        @Override
        public boolean update(Dictionary triggerData) {
            if (super.update(triggerData)) {
                return trigger.update(triggerData.getDictionary("trigger"));
            }
            return false;
        }

        @Override
        public Dictionary getSaveData() {
            // Saved state belongs entirely to the single child, which is passed through unchanged
            // in both directions.
            return trigger.getSaveData();
        }

        @Override
        public void loadSaveData(Dictionary saveData) {
            trigger.loadSaveData(saveData);
        }
    }

    public static class ExpressionTrigger extends SpecialTrigger {
        /**
         * One context shared by all expression triggers and separate from the base class's
         * `sharedContext`, so filling one cannot disturb the other.
         */
        private static final ExpressionEvaluation.Context REUSABLE_CONTEXT = new ExpressionEvaluation.Context();
        private ExpressionEvaluation.Expression expression;

        public ExpressionTrigger(Dictionary triggerData, ExpressionEvaluation.BinaryExpression.Operator operator) {
            super(triggerData);
            expression = new ExpressionEvaluation.BinaryExpression(operator,//
                    ExpressionEvaluation.parseExpression(triggerData, "lhs"),//
                    ExpressionEvaluation.parseExpression(triggerData, "rhs"));
        }

        @Override
        public boolean evaluate(Event event, SaveGame game, GameContext gameContext, Dictionary eventInfo) {
            ExpressionEvaluation.Context context = REUSABLE_CONTEXT;
            context.saveGame = game;
            context.context = gameContext;
            context.info = eventInfo;
            // A nonzero comparison result counts as true, and only then are the optional condition
            // and probability of the base class applied.
            if (expression.evaluate(context) != 0) {
                return super.evaluate(event, game, gameContext, eventInfo);
            }
            return false;
        }

        @Override
        public boolean update(Dictionary triggerData) {
            if (super.update(triggerData)) {
                String type = triggerData.getString("type");
                ExpressionEvaluation.BinaryExpression.Operator operator;
                // Rebuilds the comparison from the new "lhs" and "rhs". "<", "<=", "=", "!=" and
                // ">=" map to their operators, and every other type becomes GREATER_THAN.
                if ("=".equals(type)) {
                    operator = ExpressionEvaluation.BinaryExpression.Operator.EQUALS;
                } else if ("!=".equals(type)) {
                    operator = ExpressionEvaluation.BinaryExpression.Operator.NOT_EQUALS;
                } else if (">=".equals(type)) {
                    operator = ExpressionEvaluation.BinaryExpression.Operator.GREATER_THAN_OR_EQUAL;
                } else if ("<".equals(type)) {
                    operator = ExpressionEvaluation.BinaryExpression.Operator.LESS_THAN;
                } else if ("<=".equals(type)) {
                    operator = ExpressionEvaluation.BinaryExpression.Operator.LESS_THAN_OR_EQUAL;
                } else {
                    operator = ExpressionEvaluation.BinaryExpression.Operator.GREATER_THAN;
                }
                expression = new ExpressionEvaluation.BinaryExpression(operator,//
                        ExpressionEvaluation.parseExpression(triggerData, "lhs"),//
                        ExpressionEvaluation.parseExpression(triggerData, "rhs"));
                return true;
            }
            return false;
        }
    }
}
