/*
 * Defines a bowling ball built from a store-data dictionary and keeps a static catalogue of every
 * loaded ball. Each ball holds its stats, prices, visuals, sounds and a list of bonuses; a bonus
 * pairs a trigger with effects, and game events are routed through it. The bonus set also decides
 * which special types the ball may switch into. Static loading builds the catalogue lazily and
 * reloads it when store data or cloud-save readiness changes. Reloads are deferred while any
 * update lock is held, and existing ball objects are updated in place so bonus state survives a
 * reload.
 */
package com.welronix.pbachallenge.game;

import android.util.SparseArray;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.data.GameContext;
import com.welronix.pbachallenge.game.stores.CurrencyType;
import com.welronix.pbachallenge.game.stores.PurchasableItem;
import com.welronix.pbachallenge.gamedata.StoreResources;
import com.welronix.pbachallenge.physics.Ball;
import com.welronix.pbachallenge.sounds.BallSoundSet;
import com.welronix.pbachallenge.userdata.BowlingBallUserData;
import com.welronix.pbachallenge.userdata.GameState;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.pbachallenge.util.IssueManager;
import com.welronix.pbachallenge.util.TimeUtils;
import com.welronix.pbachallenge.util.Units;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.ordered.OrderedStateLoader;
import com.welronix.system.saving.ordered.OrderedStateSaver;
import com.welronix.ui.Director;
import com.welronix.util.Assert;
import com.welronix.util.CollectionUtil;
import com.welronix.util.ConfigManager;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyListFetcher;
import com.welronix.util.RGBAColor;
import com.welronix.util.Random;
import com.welronix.util.timing.NeverTimeFrame;
import com.welronix.util.timing.TimeFrame;
import com.welronix.util.timing.TimeFrameFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BowlingBall
{
    public static final String BALLS_CHANGED_NOTIFICATION = "BowlingBallsChanged";
    public static final String OWNED_BALLS_RELOADED_NOTIFICATION = "PBABowlingBallOwnedReloaded";
    public static final String SPECIAL_BALLS_RELOADED_NOTIFICATION = "PBABowlingBallSpecialsReloaded";

    /**
     * One trigger and the effects it drives; when the trigger is evaluated, every effect in the
     * same entry receives the result.
     */
    private static class Bonus
    {
        public SpecialTrigger trigger;
        public SpecialEffect[] effects;
    }

    /**
     * Not final, unlike the house ball ID beside it, so other code can reassign it at runtime.
     */
    public static int STARTING_BALL_ID_NUMBER = 4000;
    public static final int HOUSE_BALL_ID_NUMBER = 4000;

    public enum SpecialType
    {
        NONE, LIGHTNING, SPLIT, BOMB, CRAZY
    }

    /**
     * Changed only through setSpecialType, forceSpecialType or loaded save data, and restricted by
     * validSpecialTypes.
     */
    private SpecialType specialType = SpecialType.NONE;
    /**
     * Null means the ball has no special-granting effect, and then setSpecialType accepts only
     * NONE. It is rebuilt from the bonuses on every update.
     */
    private EnumSet<SpecialType> validSpecialTypes;

    private float power, hook, control, mass;
    private String identifier, name, texture, bumpMap, specMap, iconName;
    private Set<String> categories;
    private String leftSplitTexture, rightSplitTexture;
    private RGBAColor specularColor, diffuseColor, ambientColor;
    private float shininess;
    private boolean overrideVenueAmbientLuminosity;
    List<Dictionary> particleList;
    private String customModelName;
    private int numericIdentifier;
    private int level;
    private boolean limitedTime;
    private boolean hidden;
    private boolean hiddenBecauseOfInvalidID;
    private boolean isGooseEgg;
    private boolean hasFuse;
    private String ballModelClass;
    private float bumpHeight;
    private List<Dictionary> components;
    private TimeFrame availabilityTimeFrame;
    private float overridePower, overrideHook, overrideControl;
    private boolean overrideStats;
    private String analyticsPurchaseIdentifier;

    private String unlockConditionDescription;
    private boolean unlockRequiredForPinPurchase;
    private boolean unlockAllowsTicketPurchase;
    private String giftExclusiveTask;
    private String giftExclusiveDescription;
    private long saleEndTimestamp;
    private String noTimeLeftString;
    private ExpressionEvaluation.Expression unlockCondition;
    private ExpressionEvaluation.Expression hideCondition;

    /**
     * Each entry holds a "condition" expression dictionary; the first entry whose condition
     * evaluates to 1 supplies the text.
     */
    private List<Dictionary> conditionalBonusDisplayStrings;
    private List<Dictionary> conditionalStrikeTextStrings;
    private List<Dictionary> conditionalSpareTextStrings;

    /**
     * Null when the store dictionary lists no bonuses. Objects are reused across updates when the
     * bonus layout is unchanged, so trigger and effect state is kept.
     */
    private Bonus[] bonuses;
    /**
     * -1 means unset; when the store lists balls as an array, the loader replaces it with the
     * ball's position in that list.
     */
    private int sortOrder;

    private BallSoundSet sounds;
    private BallSoundSet overrideSounds;

    /**
     * Identifier of the ball whose bonuses this ball currently borrows; non-null also means this
     * ball is observing the clear notification.
     */
    private String mimickedBallID;
    /**
     * Shared by all balls: the last ball thrown or offered without itself mimicking another, and
     * so the source for mimicLastSpecial.
     */
    private static String lastMimicableBall;
    private static final String MIMICABLE_BALL_CLEARED = "PBBowlingBallMimicableBallCleared";

    private Integer ticketPrice;
    private int oldTicketPrice;
    private Integer pinPrice;
    private int oldPinPrice;
    private String bonusDisplayString;
    private float midasTouchProbability;

    private static final int MIN_SPEED_LOW_POWER = 3;
    private static final int MAX_SPEED_LOW_POWER = 6;
    private static final int MIN_SPEED_HIGH_POWER = 5;
    private static final int MAX_SPEED_HIGH_POWER = 14;

    public static final int LIGHTNING_BALL_ID_NUMBER = 5000;
    public static final int LIGHTNING_BALL_INDEX = 0;
    public static final int SPLIT_BALL_ID_NUMBER = 5001;
    public static final int SPLIT_BALL_INDEX = 1;
    public static final int BOMB_BALL_ID_NUMBER = 5002;
    public static final int BOMB_BALL_INDEX = 2;

    /**
     * Created on the first load, then only updated in place, so these references stay stable
     * across reloads.
     */
    private static SpecialBall lightningBall, splitBall, bombBall;
    private static SpecialBall[] specialBalls;
    /**
     * Regular balls that have an unlock-condition description; checkSpecialUnlockConditions scans
     * only these.
     */
    private static BowlingBall[] specialUnlockBalls;

    /**
     * Regular balls in sorted order, followed by the three special balls in lightning, split, bomb
     * order.
     */
    private static BowlingBall[] regularAndSpecialBowlingBalls;
    private static BowlingBall[] bowlingBalls;
    private static Map<String, BowlingBall> _bowlingBallMap;

    /**
     * Each object in the set blocks reloads; reloadBowlingBalls only sets ballsNeedUpdate while
     * the set is non-empty.
     */
    private static Set<Object> updateLocks = new HashSet<Object>();
    private static boolean ballsNeedUpdate;

    /**
     * Maps numeric ID to ball. Balls with ID 0 or a shared ID are left out of this index and
     * marked hidden.
     */
    private static SparseArray<BowlingBall> ballsByNumericID;

    public static final String SPECIAL_UNLOCK_CONDITION_SATISFIED_NOTIFICATION = "PBBowlingBallSpecialUnlockConditionSatisfied";

    /**
     * One static context shared by every expression evaluation in this class; each user overwrites
     * its context and saveGame fields before evaluating.
     */
    private static ExpressionEvaluation.Context REUSABLE_CONTEXT = new ExpressionEvaluation.Context();

    /**
     * With a null save game, update has no earlier bonuses to deactivate, so construction only
     * builds fresh state.
     */
    public BowlingBall(Dictionary dictionary, Dictionary storeData)
    {
        update(null, dictionary, storeData);
    }

    /**
     * Re-reads every configured field from the dictionary. storeData resolves string references in
     * particles, bonuses and the unlock condition. saveGame is passed to effects so they can be
     * deactivated or updated against the player's data; it may be null.
     */
    void update(SaveGame saveGame, Dictionary dictionary, Dictionary storeData)
    {
        name = dictionary.getString("name");
        identifier = dictionary.getString("id");
        analyticsPurchaseIdentifier = dictionary.getString("analyticsPurchaseID", identifier);
        numericIdentifier = dictionary.getInt("idNumber");
        power = dictionary.getFloat("power");
        hook = dictionary.getFloat("hook");
        control = dictionary.getFloat("control");

        level = dictionary.getInt("level");
        ticketPrice = dictionary.getInt("tickets");

        // The weight is read in pounds, defaulting to 16, and stored as a mass through
        // Units.poundToKg.
        mass = Units.poundToKg(dictionary.getFloat("weight", 16));

        pinPrice = dictionary.getInt("pins");
        oldTicketPrice = dictionary.getInt("oldTickets");
        oldPinPrice = dictionary.getInt("oldPins");

        bonusDisplayString = dictionary.getString("bonusDescription");
        conditionalBonusDisplayStrings = dictionary.getList("conditionalDescriptions", null);
        conditionalStrikeTextStrings = dictionary.getList("strikeText", null);
        conditionalSpareTextStrings = dictionary.getList("spareText", null);

        // A missing list gives an empty set rather than null, so callers can query categories
        // without a null check.
        List<String> categoryList = dictionary.getList("categories");
        if (categoryList != null)
        {
            categories = new HashSet<String>(categoryList);
        }
        else
        {
            categories = new HashSet<String>();
        }

        // Each resource may be a plain string or a list of strings; see getResource.
        texture = getResource(dictionary, "texture");
        bumpMap = getResource(dictionary, "bumpMap");
        bumpHeight = dictionary.getFloat("bumpHeight", 1f);
        specMap = getResource(dictionary, "specMap");
        iconName = getResource(dictionary, "icon");

        // The "modelClass" dictionary is fetched with the second argument true, and the Java class
        // name is taken from its "java" key.
        ballModelClass = dictionary.getDictionary("modelClass", true).getString("java");

        components = dictionary.getList("components");

        customModelName = getResource(dictionary, "model");

        isGooseEgg = dictionary.getBoolean("egg");

        hasFuse = dictionary.getBoolean("hasFuse");

        limitedTime = dictionary.getBoolean("limitedTime");
        hidden = dictionary.getBoolean("hidden");

        // A missing hide condition clears any condition left from an earlier update, so a removed
        // entry stops hiding the ball.
        Dictionary hideConditionDict = dictionary.getDictionary("hideCondition", false);
        if (hideConditionDict != null)
            hideCondition = ExpressionEvaluation.parseExpression(hideConditionDict);
        else
            hideCondition = null;

        // Sound precedence here: goose egg or normal, then a fuse overrides both, then a named
        // "sounds" set overrides all when it resolves. updateSounds repeats this order and also
        // applies the special type.
        sounds = isGooseEgg ? BallSoundSet.GOOSE_EGG_SOUNDS : BallSoundSet.NORMAL_BALL_SOUNDS;
        if (hasFuse)
            sounds = BallSoundSet.FUSED_BOMB_BALL_SOUNDS;

        // overrideSounds is set even when getSoundSet returns null. In that case sounds keeps the
        // default chosen above, while overrideSounds holds the null result.
        String overrideSoundSet = dictionary.getString("sounds");
        if (overrideSoundSet != null)
        {
            BallSoundSet set = overrideSounds = BallSoundSet.getSoundSet(overrideSoundSet);
            if (set != null)
                sounds = set;
        }

        leftSplitTexture = getResource(dictionary, "leftSplitTexture");
        rightSplitTexture = getResource(dictionary, "rightSplitTexture");

        // Particle entries may be inline dictionaries or string references into storeData.
        // Unresolvable ones are dropped, so the list can come out shorter than configured.
        particleList = replaceReferences(dictionary.getList("particles"), storeData, Dictionary.class);
        if (dictionary.containsKey("explosionParticles"))
            Log.w("Store file contains explosion particle list for ball %s. This doesn't work anymore. Use normal particles with onExplode timing instead.", identifier);

        // The unlock condition may itself be a reference. When it is absent, both the expression
        // and its description are cleared, which removes the ball from the special-unlock list on
        // the next load.
        Dictionary unlockConditionDict = replaceReference(dictionary.getDictionary("unlockCondition", false), storeData, Dictionary.class);
        if (unlockConditionDict != null)
        {
            unlockConditionDescription = unlockConditionDict.getString("description");
            unlockCondition = ExpressionEvaluation.parseExpression(unlockConditionDict.getDictionary("trigger"));
        }
        else
        {
            unlockCondition = null;
            unlockConditionDescription = null;
        }

        unlockRequiredForPinPurchase = dictionary.getBoolean("unlockRequiredForPinPurchase");
        // Defaults to true, unlike the other flags here, which default to false when absent.
        unlockAllowsTicketPurchase = dictionary.getBoolean("unlockAllowsTicketPurchase", true);

        giftExclusiveTask = dictionary.getString("giftExclusiveTask");
        giftExclusiveDescription = dictionary.getString("giftExclusiveDescription");

        // The object is type-checked first, so a non-string value leaves the previous
        // noTimeLeftString in place.
        saleEndTimestamp = dictionary.getLong("saleEndTimestamp");
        Object ts = dictionary.getObject("noTimeLeftString");
        if (ts instanceof String)
            noTimeLeftString = (String)ts;

        specularColor = dictionary.getColor("specularColor");
        ambientColor = dictionary.getColor("ambientColor");
        diffuseColor = dictionary.getColor("diffuseColor");
        // -1 is the default when no shininess is configured.
        shininess = dictionary.getFloat("shininess", -1);
        overrideVenueAmbientLuminosity = dictionary.getBoolean("overrideVenueAmbientLuminosity");
        // -1 marks "no explicit sort order"; loadBowlingBalls may assign one later.
        sortOrder = dictionary.getInt("sortOrder", -1);

        // Three outcomes follow. No bonus list deactivates and drops the bonuses. A matching
        // layout updates the existing objects in place. A different count, or any trigger or
        // effect refusing its new data, deactivates everything and rebuilds from scratch.
        List<Dictionary> bonusList = replaceReferences(dictionary.getList("bonuses"), storeData, Dictionary.class);
        if (bonusList == null)
        {
            deactivateBonuses(saveGame);
            bonuses = null;
        }
        else
        {
            // Reuse is tried only when the old and new lists have the same length. For example,
            // two old bonuses and three new entries skip straight to a rebuild.
            if (bonuses != null)
            {
                if (bonuses.length != bonusList.size())
                {
                    deactivateBonuses(saveGame);
                    bonuses = null;
                }
                else
                {
                    // The label lets a failure in the inner effect loop abandon the whole bonus
                    // comparison at once.
                    bonusLoop:
                    for (int i = 0; i < bonuses.length; i++)
                    {
                        // Entries that do not convert to a dictionary trigger the assertion below
                        // and are otherwise skipped, leaving that bonus as it was.
                        Dictionary d = PropertyListFetcher.convertToDictionary(bonusList.get(i), null);
                        if (d != null)
                        {
                            // update returning false means the existing trigger cannot absorb the
                            // new configuration. Deactivating first lets the effects undo what
                            // they applied before the objects are discarded.
                            if (!bonuses[i].trigger.update(d.getDictionary("trigger")))
                            {
                                deactivateBonuses(saveGame);
                                bonuses = null;
                                break;
                            }
                            // A changed effect count also forces a rebuild, because effects are
                            // matched to their configuration purely by index.
                            List<Object> effectList = d.getList("effects");
                            if (effectList.size() != bonuses[i].effects.length)
                            {
                                deactivateBonuses(saveGame);
                                bonuses = null;
                                break;
                            }
                            for (int j = 0; j < bonuses[i].effects.length; j++)
                            {
                                if (!bonuses[i].effects[j].update(saveGame, PropertyListFetcher.convertToDictionary(effectList.get(j), null)))
                                {
                                    deactivateBonuses(saveGame);
                                    bonuses = null;
                                    break bonusLoop;
                                }
                            }
                        }
                        else
                        {
                            Assert.isTrue(false, "Illegal item in bonus list for ball %s: %s", identifier, bonusList.get(i));
                        }
                    }
                }
            }

            // Null here means there were no bonuses before, or the reuse attempt above discarded
            // them.
            if (bonuses == null)
            {
                bonuses = new Bonus[bonusList.size()];
                for (int i = 0; i < bonuses.length; i++)
                {
                    Dictionary d = PropertyListFetcher.convertToDictionary(bonusList.get(i), null);
                    if (d != null)
                    {
                        bonuses[i] = new Bonus();
                        bonuses[i].trigger = SpecialTrigger.createTrigger(d.getDictionary("trigger"));
                        List<Object> effectList = d.getList("effects");
                        bonuses[i].effects = new SpecialEffect[effectList.size()];
                        for (int j = 0; j < bonuses[i].effects.length; j++)
                        {
                            d = PropertyListFetcher.convertToDictionary(effectList.get(j), null);
                            if (d != null)
                            {
                                bonuses[i].effects[j] = SpecialEffect.createSpecialEffect(d);
                            }
                            else
                            {
                                Assert.isTrue(false, "Illegal item in effect list for ball %s: %s", identifier, effectList.get(j));
                            }
                        }
                    }
                    else
                    {
                        Assert.isTrue(false, "Illegal item in bonus list for ball %s: %s", identifier, bonusList.get(i));
                    }
                }
            }
        }

        // Must run after the bonuses are settled, since the allowed special types are derived from
        // their effects.
        resetValidSpecialTypes();

        // The timeframe comes from the cached remote configuration, not from the store dictionary.
        // It is only recomputed for limited-time balls.
        if (limitedTime)
            availabilityTimeFrame = determineConfiguredTimings();
    }

    /**
     * Makes a ball that looks and sounds like this one but carries none of its identity, prices,
     * stats or bonuses; those keep the defaults from an empty dictionary. Lists and colours are
     * shared with this ball, not duplicated.
     */
    public BowlingBall makeHollowCopy()
    {
        BowlingBall ball = new BowlingBall(Dictionary.EMPTY_DICTIONARY, null);
        ball.texture = texture;
        ball.bumpMap = bumpMap;
        ball.bumpHeight = bumpHeight;
        ball.specMap = specMap;
        ball.ballModelClass = ballModelClass;
        ball.components = components;
        ball.customModelName = customModelName;
        ball.isGooseEgg = isGooseEgg;
        ball.hasFuse = hasFuse;
        ball.leftSplitTexture = leftSplitTexture;
        ball.rightSplitTexture = rightSplitTexture;
        ball.specularColor = specularColor;
        ball.ambientColor = ambientColor;
        ball.diffuseColor = diffuseColor;
        ball.shininess = shininess;
        ball.overrideVenueAmbientLuminosity = overrideVenueAmbientLuminosity;
        ball.overrideSounds = overrideSounds;
        ball.sounds = sounds;
        ball.particleList = particleList;

        return ball;
    }

    /**
     * Looks under the "balls" root of the configuration for an entry with this ball's identifier.
     * Without an entry, or without a "timeframe" inside it, a NeverTimeFrame is returned.
     */
    private TimeFrame determineConfiguredTimings()
    {
        // Look in the config data for overrides
        Dictionary rootDict = ConfigManager.getCachedConfiguration().getDictionary(ConfigManager.getRootKey("balls"), true);
        Dictionary ballDict = rootDict.getDictionary(identifier);
        if (ballDict == null)
            return new NeverTimeFrame(null);

        Dictionary timeframeOverride = ballDict.getDictionary("timeframe", false);
        if (timeframeOverride == null)
            return new NeverTimeFrame(null);

        return TimeFrameFactory.createTimeFrame(timeframeOverride);
    }

    /**
     * A list value is reduced to its string members and combined by StoreResources into one
     * identifier. Any other value is read as a string.
     */
    private String getResource(Dictionary d, String key)
    {
        Object object = d.get(key);
        if (object instanceof List)
            return StoreResources.getUniqueIdentifier(CollectionUtil.objectsOfType(d.getList(key), String.class));
        return d.getString(key);
    }

    /**
     * Returns null only for a null input. Otherwise every entry is resolved and failures are left
     * out, so two entries with one unresolvable give a one-element list.
     */
    private <T> List<T> replaceReferences(List<?> d, Dictionary storeData, Class<T> resultType)
    {
        if (d == null)
            return null;
        ArrayList<T> result = new ArrayList<T>(d.size());
        for (Object object : d)
        {
            object = replaceReference(object, storeData, resultType);
            if (object != null)
                result.add((T)object);
        }
        return result;
    }

    /**
     * A string is treated as a reference and looked up in storeData. Anything else must already be
     * of the requested type. Both paths return null on a type mismatch, and only the reference
     * path logs a warning.
     */
    private <T> T replaceReference(Object object, Dictionary storeData, Class<T> resultType)
    {
        if (object instanceof String)
        {
            Object resolved = StoreData.resolveReference((String)object, storeData);
            if (resultType.isInstance(resolved))
                return (T)resolved;
            Log.w("Couldn't resolve reference %s (in %s)", object, identifier);
        }
        else
        {
            if (resultType.isInstance(object))
                return (T)object;
        }
        return null;
    }

    /**
     * Only a bonus whose trigger is SpecialTrigger.Owned counts as reusable. Its special types
     * stay permanently available without adding NONE.
     */
    private void resetValidSpecialTypes()
    {
        validSpecialTypes = null;
        if (bonuses != null)
        {
            for (int i = 0; i < bonuses.length; i++)
            {
                boolean reusable = bonuses[i].trigger instanceof SpecialTrigger.Owned;
                for (int j = 0; j < bonuses[i].effects.length; j++)
                    setValidTypesFromEffect(bonuses[i].effects[j], reusable);
            }
        }
    }

    /**
     * A Specialifier adds its own type, and also NONE unless it is reusable. For example, an
     * Owned-triggered lightning effect gives {LIGHTNING}, while any other trigger gives
     * {LIGHTNING, NONE}.
     */
    private void setValidTypesFromEffect(SpecialEffect effect, boolean reusable)
    {
        if (effect instanceof SpecialEffect.Specialifier)
        {
            SpecialType type = ((SpecialEffect.Specialifier)effect).getSpecialType();
            if (validSpecialTypes == null)
                validSpecialTypes = EnumSet.of(type);
            else
                validSpecialTypes.add(type);
            if (!reusable)
                validSpecialTypes.add(SpecialType.NONE);
        }
        else if (effect instanceof SpecialEffect.Mimic)
        {
            // Mimicking may borrow any other ball's special, so every type becomes allowed. Later
            // effects can then only add to this full set.
            validSpecialTypes = EnumSet.allOf(SpecialType.class);
        }
        else if (effect instanceof SpecialEffect.RandomSpecial)
        {
            // Nested choices are walked recursively and always treated as non-reusable, so each
            // one also permits NONE.
            SpecialEffect[][] subBonuses = ((SpecialEffect.RandomSpecial)effect).bonuses;
            for (int i = 0; i < subBonuses.length; i++)
                for (int j = 0; j < subBonuses[i].length; j++)
                    setValidTypesFromEffect(subBonuses[i][j], false);
        }
    }

    /**
     * Runs this ball's bonuses, then, when mimicking, the borrowed ball's bonuses flagged as
     * coming from an opponent. A THROW from a non-mimicking ball makes it the ball that others
     * will mimic next.
     */
    public void sendBonusEvent(SpecialTrigger.Event event, SaveGame saveGame, GameContext gameContext, Dictionary info)
    {
        Player player = (Player)info.get("player");
        doSendBonusEvent(bonuses, saveGame, gameContext, event, info, false);

        if (mimickedBallID == null)
        {
            if (event == SpecialTrigger.Event.THROW)
                lastMimicableBall = identifier;
        }

        if (mimickedBallID != null)
        {
            BowlingBall mimickedBall = getBowlingBall(mimickedBallID);
            if (mimickedBall != null)
            {
                doSendBonusEvent(mimickedBall.bonuses, saveGame, gameContext, event, info, true);
                GameContext context = (GameContext)info.get("gameContext");
                // Records the challenge flag only when the borrowed ball has at least one bonus, a
                // player is present in info and that player has no balls scored yet. The flag goes
                // through the context stored in info, while the score check uses the gameContext
                // parameter.
                if (mimickedBall.bonuses != null && mimickedBall.bonuses.length > 0 && player != null && gameContext.game().getScoresForPlayer(player).getBalls() == 0)
                    context.gameData().setChallengeInfo("mimickedOpponentBall", 1);
            }
        }
    }

    /**
     * A ball that is itself mimicking is never offered, so mimicry cannot chain through a second
     * ball.
     */
    public void makeMimicable()
    {
        if (mimickedBallID == null)
        {
            if (identifier != null)
                lastMimicableBall = identifier;
        }
    }

    public static String getLastMimicableBall()
    {
        return lastMimicableBall;
    }

    /**
     * Each bonus is handled independently: a RuntimeException from one trigger or effect is logged
     * and the remaining bonuses still run. The trigger's result is passed to every effect as the
     * reactivate flag.
     */
    private void doSendBonusEvent(Bonus[] bonuses, SaveGame saveGame, GameContext gameContext, SpecialTrigger.Event event, Dictionary info, boolean fromOpponent)
    {
        if (bonuses != null)
        {
            for (int i = 0; i < bonuses.length; i++)
            {
                try
                {
                    boolean reactivate = bonuses[i].trigger.evaluate(event, saveGame, gameContext, info);
                    for (int j = 0; j < bonuses[i].effects.length; j++)
                    {
                        bonuses[i].effects[j].setActive(event, saveGame, gameContext, this, reactivate, fromOpponent);
                    }
                }
                catch (RuntimeException exc)
                {
                    Log.tagE("BowlingBall", "Error sending bonus event", exc, event);
                }
            }
        }
    }

    /**
     * Switches every effect off with an UPDATING event and a null game context. With no save game,
     * nothing is switched off but the bonuses are still dropped.
     */
    private void deactivateBonuses(SaveGame saveGame)
    {
        if (bonuses != null && saveGame != null)
        {
            for (int i = 0; i < bonuses.length; i++)
            {
                for (int j = 0; j < bonuses[i].effects.length; j++)
                {
                    bonuses[i].effects[j].setActive(SpecialTrigger.Event.UPDATING, saveGame, null, this, false, false);
                }
            }
        }
        bonuses = null;
    }

    public String getIdentifier()
    {
        return identifier;
    }

    public String getAnalyticsPurchaseIdentifier()
    {
        return analyticsPurchaseIdentifier;
    }

    public int getNumericIdentifier()
    {
        return numericIdentifier;
    }

    public String getName()
    {
        return name;
    }

    public float getMass()
    {
        return mass;
    }

    public float getPower()
    {
        return power;
    }

    public float getHook()
    {
        return hook;
    }

    public float getControl()
    {
        return control;
    }

    /**
     * The override values apply only after setStatOverride(true, ...), loaded save data or remote
     * bonus info has turned overrideStats on. The base stats are left untouched either way.
     */
    public float getEffectivePower()
    {
        if (overrideStats)
            return overridePower;
        return power;
    }

    public float getEffectiveHook()
    {
        if (overrideStats)
            return overrideHook;
        return hook;
    }

    public float getEffectiveControl()
    {
        if (overrideStats)
            return overrideControl;
        return control;
    }

    /**
     * Entries without a "condition" dictionary are skipped. The expression is parsed again on each
     * call and must evaluate to exactly 1 to match; returns null when nothing matches or the list
     * is null.
     */
    private Dictionary evaluateConditionsForDictionary(SaveGame saveGame, List<Dictionary> conditionals, GameContext gameContext)
    {
        if (conditionals == null)
            return null;

        // The shared context is overwritten here, so a caller that set it up beforehand sees it
        // replaced with these arguments.
        REUSABLE_CONTEXT.context = gameContext;
        REUSABLE_CONTEXT.saveGame = saveGame;

        for (Dictionary d : conditionals)
        {
            Dictionary c = d.getDictionary("condition");
            if (c != null)
            {
                ExpressionEvaluation.Expression exp = ExpressionEvaluation.parseExpression(c);
                if (exp.evaluate(REUSABLE_CONTEXT) == 1)
                {
                    return d;
                }
            }
        }
        return null;
    }

    /**
     * The game context comes from the current state of any category and may be null when no game
     * is running. Conditions can therefore be evaluated without a game.
     */
    public String getBonusDescription(SaveGame saveGame)
    {
        GameState gameState = saveGame.gameStates.getCurrentState(GameSeries.Category.Any);
        REUSABLE_CONTEXT.context = (gameState == null) ? null : gameState.getCurrentGameContext();
        REUSABLE_CONTEXT.saveGame = saveGame;

        // The conditional description is returned without the [tap] substitution; only the default
        // string goes through getDescriptionAdjustedForInputMethod.
        Dictionary conditionalDescription = evaluateConditionsForDictionary(saveGame, conditionalBonusDisplayStrings, REUSABLE_CONTEXT.context);

        if (conditionalDescription != null)
        {
            String s = conditionalDescription.getString("description");
            List<Object> parameters = conditionalDescription.getList("parameters", null);
            if (parameters == null)
                return s;

            // Each parameter is an expression dictionary evaluated in the current context. The
            // results fill the format string in order, so the first parameter feeds the first
            // specifier.
            Object[] args = new Object[parameters.size()];

            int i = 0;
            for (Object p : parameters)
            {
                Dictionary parameter = (Dictionary)p;
                ExpressionEvaluation.Expression exp = ExpressionEvaluation.parseExpression(parameter);
                args[i] = exp.evaluate(REUSABLE_CONTEXT);
                i++;
            }
            return String.format(s, args);
        }
        return getDescriptionAdjustedForInputMethod(bonusDisplayString);
    }

    /**
     * Replaces every "[tap]" with "press A" on the TV variant when a controller is present, "press
     * SELECT" on the TV variant without one, and "tap" elsewhere. Strings without the marker are
     * returned as they are.
     */
    private String getDescriptionAdjustedForInputMethod(String s)
    {
        if (s != null && s.indexOf("[tap]") >= 0)
        {
            s = s.replace("[tap]",  MainApplication.getMainApplication().isTVVariant() ? (MainApplication.getMainApplication().isControllerPresent() ? "press A" : "press SELECT") : "tap");
        }
        return s;
    }

    /**
     * Returns null unless a strike-text condition matches; a matching entry without "text" also
     * gives null.
     */
    public String getStrikeText(GameContext gameContext)
    {
        Dictionary conditionalStrikeTextString = evaluateConditionsForDictionary(gameContext.state().saveGame, conditionalStrikeTextStrings, gameContext);
        if (conditionalStrikeTextString != null)
        {
            return conditionalStrikeTextString.getString("text", null);
        }
        return null;
    }

    public String getSpareText(GameContext gameContext)
    {
        Dictionary conditionalSpareTextString = evaluateConditionsForDictionary(gameContext.state().saveGame, conditionalSpareTextStrings, gameContext);
        if (conditionalSpareTextString != null)
        {
            return conditionalSpareTextString.getString("text", null);
        }
        return null;
    }

    /**
     * The price is held as an Integer read from the dictionary, and this getter unboxes it.
     */
    public int getTicketPrice()
    {
        return ticketPrice;
    }

    public int getOldTicketPrice()
    {
        return oldTicketPrice;
    }

    public int getLevel()
    {
        return level;
    }

    public int getPinPrice()
    {
        return pinPrice;
    }

    public int getOldPinPrice()
    {
        return oldPinPrice;
    }

    public String getTextureName()
    {
        return texture;
    }

    public String getBumpMapName()
    {
        return bumpMap;
    }

    public float getBumpHeight()
    {
        return bumpHeight;
    }

    public String getSpecMapName()
    {
        return specMap;
    }

    public String getIconName()
    {
        return iconName;
    }

    public Set<String> getCategories()
    {
        return categories;
    }

    public SpecialType getSpecialType()
    {
        return specialType;
    }

    public String getBallModelClass()
    {
        return ballModelClass;
    }

    public List<Dictionary> getComponents()
    {
        return components;
    }

    public boolean unlockRequiredForPinPurchase()
    {
        return unlockRequiredForPinPurchase;
    }

    public boolean unlockAllowsTicketPurchase()
    {
        return unlockAllowsTicketPurchase;
    }

    public String giftExclusiveTask()
    {
        return giftExclusiveTask;
    }

    public String giftExclusiveDescription()
    {
        return giftExclusiveDescription;
    }

    public long saleEndTimestamp()
    {
        return saleEndTimestamp;
    }

    public String noTimeLeftString()
    {
        return noTimeLeftString;
    }

    /**
     * Falls back to the main texture, so split halves look like the whole ball when no half
     * textures are configured.
     */
    public String getLeftSplitTextureName()
    {
        return (leftSplitTexture == null) ? getTextureName() : leftSplitTexture;
    }

    public String getRightSplitTextureName()
    {
        return (rightSplitTexture == null) ? getTextureName() : rightSplitTexture;
    }

    public String getCustomModel()
    {
        return customModelName;
    }

    public boolean getHasFuse()
    {
        return hasFuse;
    }

    public RGBAColor getSpecularColor()
    {
        return specularColor;
    }

    public RGBAColor getAmbientColor()
    {
        return ambientColor;
    }

    public RGBAColor getDiffuseColor()
    {
        return diffuseColor;
    }

    public boolean getOverrideVenueAmbientLuminosity()
    {
        return overrideVenueAmbientLuminosity;
    }

    public float getShininess()
    {
        return shininess;
    }

    /**
     * Re-derives the sound set in the same precedence as update, then lets LIGHTNING take priority
     * over everything. The other special types keep the set chosen before the switch.
     */
    public void updateSounds()
    {
        sounds = isGooseEgg ? BallSoundSet.GOOSE_EGG_SOUNDS : BallSoundSet.NORMAL_BALL_SOUNDS;
        if (hasFuse)
            sounds = BallSoundSet.FUSED_BOMB_BALL_SOUNDS;

        if (overrideSounds != null)
            sounds = overrideSounds;

        switch (specialType)
        {
        case BOMB:
            break;

        case SPLIT:
            break;

        case LIGHTNING:
            sounds = BallSoundSet.LIGHTNING_BALL_SOUNDS;
            break;

        case NONE:
        case CRAZY:
            break;
        }
    }

    public BallSoundSet getSounds()
    {
        return sounds;
    }

    public void setMidasTouchProbability(float p)
    {
        midasTouchProbability = p;
    }

    public float getMidasTouchProbability()
    {
        return midasTouchProbability;
    }

    /**
     * Ignores a type that the ball's bonuses do not allow; with no allowed set, only NONE is
     * accepted. For example, a ball whose allowed set is {BOMB} cannot drop back to NONE through
     * this method.
     */
    public void setSpecialType(SpecialType type)
    {
        if (specialType != type)
        {
            if ((validSpecialTypes != null && validSpecialTypes.contains(type)) || (validSpecialTypes == null && type == SpecialType.NONE))
            {
                specialType = type;
            }
        }
    }

    /**
     * Replaces the allowed set with just this type, so afterwards setSpecialType refuses every
     * other type until the bonuses are rebuilt by an update.
     */
    public void forceSpecialType(SpecialType type)
    {
        validSpecialTypes = EnumSet.of(type);
        setSpecialType(type);
    }

    public boolean isGooseEgg()
    {
        return isGooseEgg;
    }

    /**
     * Identifiers are compared by reference here, so an equal string from another source still
     * counts as a change. The old mimic is cleared first so its effects are switched off before
     * the new ball's effects receive the OWNED event.
     */
    public void mimicLastSpecial(SaveGame saveGame)
    {
        if (lastMimicableBall != null && mimickedBallID != lastMimicableBall)
        {
            clearMimickedSpecial(saveGame);
            setMimickedBallID(saveGame, lastMimicableBall);
            // Assumes the last mimicable identifier still resolves to a loaded ball; a null lookup
            // result here would fail when its bonuses are read.
            Bonus[] bonusesToSet = getBowlingBall(lastMimicableBall).bonuses;
            Map<String, BowlingBall> info = Collections.singletonMap("ball", this);
            doSendBonusEvent(bonusesToSet, saveGame, null, SpecialTrigger.Event.OWNED, Dictionary.wrap(info), true);
        }
    }

    /**
     * Mimicking subscribes this ball to the global clear notification, which carries the save game
     * in its user info for noteMimicableBallCleared. Clearing the ID unsubscribes.
     */
    private void setMimickedBallID(SaveGame saveGame, String s)
    {
        // Adding or removing the observer only on a real change keeps at most one subscription per
        // ball. Strings are compared by reference here too.
        if (mimickedBallID != s)
        {
            mimickedBallID = s;
            if (s != null)
            {
                NotificationCenter.getDefaultCenter().addObserver(this, "noteMimicableBallCleared", MIMICABLE_BALL_CLEARED, null);
            }
            else
            {
                NotificationCenter.getDefaultCenter().removeObserver(this, MIMICABLE_BALL_CLEARED, null);
            }
        }
    }

    /**
     * Switches off the borrowed ball's effects as seen from this ball (fromOpponent true), then
     * drops the ID and the observer. The bonuses of this ball itself are not touched.
     */
    public void clearMimickedSpecial(SaveGame saveGame)
    {
        if (mimickedBallID != null)
        {
            BowlingBall mimickedBall = getBowlingBall(mimickedBallID);
            if (mimickedBall != null && mimickedBall.bonuses != null)
            {
                for (Bonus b : mimickedBall.bonuses)
                    for (SpecialEffect effect : b.effects)
                        effect.setActive(SpecialTrigger.Event.UPDATING, saveGame, null, this, false, true);
            }
            setMimickedBallID(saveGame, null);
        }
    }

    /**
     * Called through the notification posted by clearMimicableBall, which puts the save game under
     * "saveGame" in the user info.
     */
    private void noteMimicableBallCleared(Notification note)
    {
        clearMimickedSpecial((SaveGame)note.getUserInfo().get("saveGame"));
    }

    /**
     * The notification goes out before the shared identifier is cleared, so every currently
     * mimicking ball drops its borrowed effects first.
     */
    public static void clearMimicableBall(SaveGame saveGame)
    {
        NotificationCenter.getDefaultCenter().postNotification(MIMICABLE_BALL_CLEARED, null, Dictionary.dictionaryWithObjectsAndKeys(saveGame, "saveGame"));
        lastMimicableBall = null;
    }

    /**
     * Passing false leaves any earlier override in place; only loadGameData and
     * loadRemoteBonusInfo can turn overrideStats off.
     */
    public void setStatOverride(boolean shouldOverride, float power, float hook, float control)
    {
        if (shouldOverride)
        {
            overridePower = power;
            overrideHook = hook;
            overrideControl = control;
            overrideStats = true;
        }
    }

    public int getUseCount(SaveGame saveGame)
    {
        return saveGame.gameData.stats.getUseCountForBallID(numericIdentifier);
    }

    public static Map<String, BowlingBall> getBowlingBallMap()
    {
        ensureBowlingBallsLoaded();
        return _bowlingBallMap;
    }

    public static BowlingBall[] getRegularBalls()
    {
        ensureBowlingBallsLoaded();
        return bowlingBalls;
    }

    public static BowlingBall[] getBowlingBalls()
    {
        ensureBowlingBallsLoaded();
        return regularAndSpecialBowlingBalls;
    }

    public static SpecialBall[] getSpecialBalls()
    {
        ensureBowlingBallsLoaded();
        return specialBalls;
    }

    /**
     * Guards the swap of the map and arrays, so readers of these static fields see the three
     * updated together.
     */
    private static Object SetBowlingBallMapLock = new Object();

    /**
     * Needs specialBalls to be assigned already; loadBowlingBalls does this just before calling.
     * The special balls are appended after the regular ones to form the combined array.
     */
    public static void setBowlingBallMap(Map<String, BowlingBall> map, List<BowlingBall> bowlingBalls_param)
    {
        List<BowlingBall> bowlingBallsPlusSpecials = new ArrayList<BowlingBall>(bowlingBalls_param);
        bowlingBallsPlusSpecials.addAll(Arrays.asList(specialBalls));

        synchronized (SetBowlingBallMapLock)
        {
            _bowlingBallMap = map;
            bowlingBalls = bowlingBalls_param.toArray(new BowlingBall[bowlingBalls_param.size()]);

            IssueManager.LogIssue(IssueManager.IssueType.IAP, "Setting _bowlingBallMap of length " + _bowlingBallMap.size() + " and bowlingBalls of length " + bowlingBalls.length);

            regularAndSpecialBowlingBalls = bowlingBallsPlusSpecials.toArray(new BowlingBall[bowlingBallsPlusSpecials.size()]);
        }
    }

    /**
     * Reads ownership through the identifier-based user data rather than a save game, and asserts
     * that the balls have been loaded.
     */
    @Deprecated
    public boolean owned()
    {
        Assert.notNull(bowlingBalls, "bowlingBalls is null");
        return getUserData().owned();
    }

    public boolean owned(SaveGame saveGame)
    {
        return saveGame.bowlingBalls.isOwned(numericIdentifier);
    }

    /**
     * Ownership is the inventory count for the numeric ID. Owning awards one only when the count
     * is zero, and disowning spends the whole count. Repeated calls with the same value change
     * nothing and send no event; an actual change sends OWNED so the ball's effects can
     * re-evaluate.
     */
    public void setOwned(SaveGame saveGame, boolean owned)
    {
        int count = saveGame.inventory.get(numericIdentifier);
        if (owned)
        {
            if (count == 0)
            {
                saveGame.inventory.awardInGame(numericIdentifier, 1);
                IssueManager.LogOwnedBalls(IssueManager.IssueType.DATA_LOSS);
                doSendBonusEvent(bonuses, saveGame, null, SpecialTrigger.Event.OWNED, Dictionary.wrap(Collections.singletonMap("ball", this)), false);
            }
        }
        else
        {
            if (count > 0)
            {
                saveGame.inventory.spend(numericIdentifier, count);
                doSendBonusEvent(bonuses, saveGame, null, SpecialTrigger.Event.OWNED, Dictionary.wrap(Collections.singletonMap("ball", this)), false);
            }
        }
    }

    @Deprecated
    public BowlingBallUserData getUserData()
    {
        return BowlingBallUserData.userDataWithIdentifier(identifier);
    }

    /**
     * Triggers a lazy load on first use. Returns null for unknown identifiers; the special balls
     * are found under their own identifiers.
     */
    public static BowlingBall getBowlingBall(String identifier)
    {
        Map<String, BowlingBall> map = getBowlingBallMap();
        return map.get(identifier);
    }

    /**
     * Balls with ID 0 or a duplicated ID are not indexed, so looking them up returns null.
     */
    public static BowlingBall getBowlingBall(int numericIdentifier)
    {
        ensureBowlingBallsLoaded();
        return ballsByNumericID.get(numericIdentifier);
    }

    public static SpecialBall getBombBall()
    {
        ensureBowlingBallsLoaded();
        return bombBall;
    }

    public static SpecialBall getSplitBall()
    {
        ensureBowlingBallsLoaded();
        return splitBall;
    }

    public static SpecialBall getLightningBall()
    {
        ensureBowlingBallsLoaded();
        return lightningBall;
    }

    /**
     * Locks are reference-counted by identity in a set, so adding the same lock twice needs only
     * one release. Releasing the last lock while a reload is pending runs it at once.
     */
    public static void setUpdatesAllowed(boolean allowed, Object lock)
    {
        synchronized (updateLocks)
        {
            if (allowed)
            {
                updateLocks.remove(lock);
                if (ballsNeedUpdate && updateLocks.size() == 0)
                {
                    doReloadBowlingBalls();
                }
            }
            else
            {
                updateLocks.add(lock);
            }
        }
        // Re-checked outside the synchronized block; if the flag is still set, reloadBowlingBalls
        // either loads now or leaves the flag for the next release.
        if (ballsNeedUpdate && allowed)
            reloadBowlingBalls();
    }

    /**
     * Holds the "CloudSaveReadiness" lock between the not-ready and ready notifications, so balls
     * are not rebuilt against a save game that is being replaced.
     */
    private static void cloudSaveNotReady(Notification note)
    {
        setUpdatesAllowed(false, "CloudSaveReadiness");
    }

    private static void cloudSaveReady(Notification note)
    {
        setUpdatesAllowed(true, "CloudSaveReadiness");
    }

    /**
     * Loads with a null save game, so any bonuses replaced during this first load are not
     * deactivated against player data.
     */
    private static synchronized void ensureBowlingBallsLoaded()
    {
        if (bowlingBalls == null)
        {
            loadBowlingBalls(null);
        }
    }

    /**
     * A non-null value marks that the one-time notification setup in loadBowlingBalls has already
     * been done.
     */
    private static Object retainedStoreDataObserver;

    private static void doReloadBowlingBalls()
    {
        loadBowlingBalls(SaveManager.getInstance().getCurrentSaveGame());
    }

    /**
     * With no update locks, reloads immediately against the current save game; otherwise it only
     * marks the reload as pending, and the last setUpdatesAllowed(true, ...) performs it.
     */
    public static void reloadBowlingBalls()
    {
        synchronized (updateLocks)
        {
            if (updateLocks.size() == 0)
                doReloadBowlingBalls();
            else
                ballsNeedUpdate = true;
        }
    }

    /**
     * Builds the ball list, sorts it, updates the special balls, publishes everything through
     * setBowlingBallMap, then indexes by numeric ID. Later loads reuse ball objects by string
     * identifier, so their bonus state carries over.
     */
    private static synchronized void loadBowlingBalls(SaveGame saveGame)
    {
        IssueManager.LogIssue(IssueManager.IssueType.IAP, "Loading bowling balls");
        // First-load setup: reload on store-data changes, follow cloud-save readiness, and hold
        // the "initialSaveReady" lock until SaveManager reports ready on the main thread. Until
        // then, reloads are only queued.
        if (retainedStoreDataObserver == null)
        {
            retainedStoreDataObserver = NotificationCenter.getDefaultCenter().addObserver("StoreDataChanged", null, new NotificationCenter.NotificationRunnable()
            {
                @Override
                public void run(Notification note)
                {
                    reloadBowlingBalls();
                }
            });
            NotificationCenter.getDefaultCenter().addObserver(BowlingBall.class, "cloudSaveNotReady", "SaveManagerCloudSaveNotReady", null);
            NotificationCenter.getDefaultCenter().addObserver(BowlingBall.class, "cloudSaveReady", "SaveManagerCloudSaveReady", null);
            setUpdatesAllowed(false, "initialSaveReady");
            Director.runOnMainThread("loadBowlingBalls", new Runnable()
            {
                public void run()
                {
                    SaveManager.runWhenReady(new Runnable()
                    {
                        public void run()
                        {
                            setUpdatesAllowed(true, "initialSaveReady");
                        }
                    });
                }
            });
        }

        // Cleared before loading, so a reload requested while this load runs is not lost.
        ballsNeedUpdate = false;

        Dictionary storeData = StoreData.getStoreData();
        Object ballsObject = storeData.get("balls");
        List<Dictionary> ballsList;
        boolean generateSortOrders;
        // An array of balls has a meaningful order, so missing sort orders come from array
        // positions. A dictionary's values have no defined order, so sortOrder stays -1 unless
        // configured.
        if (ballsObject instanceof List)
        {
            ballsList = (List<Dictionary>)ballsObject;
            generateSortOrders = true;
        }
        else
        {
            Collection ballDicts = ((Dictionary)ballsObject).values();
            ballsList = new ArrayList<Dictionary>(ballDicts);
            generateSortOrders = false;
        }

        List<BowlingBall> sortedBalls = new ArrayList<BowlingBall>();
        List<BowlingBall> specialUnlockBallList = new ArrayList<BowlingBall>();
        Map<String, BowlingBall> bowlingBallMap = new HashMap<String, BowlingBall>();

        // The previous map is read before the new one is built; its entries are updated in place
        // rather than recreated.
        Map<String, BowlingBall> oldBallMap = _bowlingBallMap;

        if (ballsList != null)
        {
            int index = 0;
            for (Dictionary d : ballsList)
            {
                // Overrides are applied before the compatibility check, so an override can change
                // whether a ball loads at all.
                Dictionary overriddenDict = StoreData.getDictionaryWithOverrides(d, null);
                if (canLoadBallDictionary(overriddenDict))
                {
                    String ballID = overriddenDict.getString("id");
                    // A ball that disappears from store data is simply not carried over; its old
                    // object is not deactivated here.
                    BowlingBall ball = (oldBallMap == null) ? null : oldBallMap.get(ballID);
                    if (ball != null)
                    {
                        ball.update(saveGame, overriddenDict, storeData);
                    }
                    else
                    {
                        ball = new BowlingBall(overriddenDict, storeData);
                    }

                    // The index counts only balls that passed the compatibility check. For
                    // example, if the second of three entries is filtered out, the third gets
                    // sortOrder 1.
                    if (generateSortOrders && ball.sortOrder == -1)
                        ball.sortOrder = index;

                    sortedBalls.add(ball);
                    // The description is non-null only when an unlockCondition was configured, so
                    // this list holds exactly the balls with special unlock conditions.
                    if (ball.getSpecialUnlockConditionDescription() != null)
                        specialUnlockBallList.add(ball);

                    bowlingBallMap.put(ballID, ball);
                    index++;
                }
            }

            // Sorts by sortOrder, then by numeric ID. For example, two balls both with sortOrder 2
            // and IDs 4010 and 4005 are ordered 4005 first. Balls left at -1 sort ahead of every
            // explicitly ordered ball.
            Collections.sort(sortedBalls, new Comparator<BowlingBall>()
            {
                @Override
                public int compare(BowlingBall lhs, BowlingBall rhs)
                {
                    if (lhs.sortOrder < rhs.sortOrder)
                        return -1;
                    if (lhs.sortOrder > rhs.sortOrder)
                        return 1;
                    if (lhs.numericIdentifier < rhs.numericIdentifier)
                        return -1;
                    if (lhs.numericIdentifier > rhs.numericIdentifier)
                        return 1;
                    return 0;
                }
            });
        }

        // The store data must contain "specialBalls" with "bomb", "split" and "lightning" entries;
        // all three are needed on every load.
        Dictionary specialBallsDicts = storeData.getDictionary("specialBalls");
        // The bomb ball stands for all three, since they are always created together on the first
        // load.
        if (bombBall == null)
        {
            bombBall = new SpecialBall(StoreData.getDictionaryWithOverrides(specialBallsDicts.getDictionary("bomb"), null), storeData);
            splitBall = new SpecialBall(StoreData.getDictionaryWithOverrides(specialBallsDicts.getDictionary("split"), null), storeData);
            lightningBall = new SpecialBall(StoreData.getDictionaryWithOverrides(specialBallsDicts.getDictionary("lightning"), null), storeData);
        }
        else
        {
            bombBall.update(saveGame, StoreData.getDictionaryWithOverrides(specialBallsDicts.getDictionary("bomb"), null), storeData);
            splitBall.update(saveGame, StoreData.getDictionaryWithOverrides(specialBallsDicts.getDictionary("split"), null), storeData);
            lightningBall.update(saveGame, StoreData.getDictionaryWithOverrides(specialBallsDicts.getDictionary("lightning"), null), storeData);
        }

        bowlingBallMap.put(bombBall.getIdentifier(), bombBall);
        bowlingBallMap.put(splitBall.getIdentifier(), splitBall);
        bowlingBallMap.put(lightningBall.getIdentifier(), lightningBall);

        // Captured before the swap: the first load sends no change notification, later loads do.
        boolean shouldNotify = bowlingBalls != null;

        specialUnlockBalls = specialUnlockBallList.toArray(new BowlingBall[specialUnlockBallList.size()]);
        // Set once, in the index order given by the LIGHTNING, SPLIT and BOMB index constants;
        // later loads update these same objects in place.
        if (specialBalls == null)
        {
            SpecialBall[] loadedSpecialBalls = {lightningBall, splitBall, bombBall};

            specialBalls = loadedSpecialBalls;
        }

        setBowlingBallMap(bowlingBallMap, sortedBalls);

        if (shouldNotify)
            NotificationCenter.getDefaultCenter().postNotification(BALLS_CHANGED_NOTIFICATION, null);

        SpecialBall.setCanPlayChargedSound(true);

        // Rebuilt from scratch on each load. Note that the hidden-because-of-invalid-ID flag is
        // only ever set below, never cleared on reused balls.
        ballsByNumericID = new SparseArray<BowlingBall>();
        for (BowlingBall ball : regularAndSpecialBowlingBalls)
        {
            // An ID of 0 is treated as missing, so the ball is hidden and left out of the index.
            if (ball.numericIdentifier == 0)
            {
                ball.hiddenBecauseOfInvalidID = true;
                Log.w("Bowling Ball \"%s\" has invalid ID 0", ball.getIdentifier());
            }
            else
            {
                // On the first duplicate, the ball already indexed stays in the index but is
                // hidden along with the newcomer. Both are marked hidden so neither appears.
                BowlingBall otherBall = ballsByNumericID.get(ball.numericIdentifier);
                if (otherBall == null)
                {
                    ballsByNumericID.put(ball.numericIdentifier, ball);
                }
                else
                {
                    otherBall.hiddenBecauseOfInvalidID = true;
                    ball.hiddenBecauseOfInvalidID = true;
                    Log.w("Bowling Balls \"%s\" and \"%s\" share ID %d; this won't work; hiding both.", ball.getIdentifier(), otherBall.getIdentifier(), ball.getNumericIdentifier());
                }
            }
        }
    }

    /**
     * A ball without a "compatibility" expression always loads; otherwise the expression must
     * evaluate to non-zero.
     */
    private static boolean canLoadBallDictionary(Dictionary d)
    {
        Dictionary conditionDict = d.getDictionary("compatibility", false);
        if (conditionDict != null)
        {
            ExpressionEvaluation.Expression exp = ExpressionEvaluation.parseExpression(conditionDict);
            return ExpressionEvaluation.evaluate(exp) != 0;
        }
        return true;
    }

    /**
     * Only goose eggs get spin, a fresh random value between -2 and 2 from the shared generator on
     * each call. Every other ball gets 0.
     */
    public float getInnateSpin()
    {
        float ret = 0;
        if (isGooseEgg)
            ret = Random.sharedRandom.nextFloat(-2, 2);
        return ret;
    }

    /**
     * Saves per-bonus state as entries tagged with "b" (bonus index) and, for effects, "e" (effect
     * index). loadGameData depends on this tagging and on the bonus layout being unchanged.
     * Returns null when there is nothing to save.
     */
    public Dictionary getSaveGameData()
    {
        List<Dictionary> specialData = null;
        if (bonuses != null)
        {
            for (int i = 0; i < bonuses.length; i++)
            {
                Dictionary triggerData = bonuses[i].trigger.getSaveData();
                if (triggerData != null)
                {
                    if (specialData == null)
                        specialData = new ArrayList<Dictionary>();
                    specialData.add(Dictionary.dictionaryWithObjectsAndKeys(triggerData, "data", i, "b"));
                }

                for (int j = 0; j < bonuses[i].effects.length; j++)
                {
                    SpecialEffect effect = bonuses[i].effects[j];
                    Dictionary data = effect.getSaveData();
                    if (data != null)
                    {
                        if (specialData == null)
                            specialData = new ArrayList<Dictionary>();
                        specialData.add(Dictionary.dictionaryWithObjectsAndKeys(data, "data", i, "b", j, "e"));
                    }
                }
            }
        }

        Dictionary dictionary = new Dictionary();
        if (specialData != null)
            dictionary.put("specialData", specialData);
        // Overrides are saved only when they differ from the base stats, and they are truncated to
        // whole numbers; an override power of 7.6 is stored as 7.
        if (overrideStats && (overrideHook != hook || overridePower != power || overrideControl != control))
        {
            dictionary.putBoolean("overrideStats", true);
            dictionary.putInt("overridePower", (int)overridePower);
            dictionary.putInt("overrideHook", (int)overrideHook);
            dictionary.putInt("overrideControl", (int)overrideControl);
        }
        if (midasTouchProbability > 0)
            dictionary.putFloat("midasTouchProbability", midasTouchProbability);
        if (mimickedBallID != null)
            dictionary.put("mimickedBallID", mimickedBallID);
        // The type is stored as its ordinal, so reordering SpecialType would change what old saves
        // load as.
        if (specialType != null && specialType != SpecialType.NONE)
            dictionary.put("specialType", specialType.ordinal());

        if (dictionary.size() > 0)
            return dictionary;
        return null;
    }

    /**
     * Indexes straight into bonuses using the saved "b" and "e" values, so the saved data must
     * match the current bonus layout. Missing keys read as zero or false, which turns the
     * overrides off and resets the special type to NONE.
     */
    public void loadGameData(SaveGame saveGame, Dictionary gameData)
    {
        if (gameData != null)
        {
            List<Dictionary> specialData = CollectionUtil.objectsOfType(gameData.getList("specialData"), Dictionary.class);
            if (specialData != null)
            {
                for (Dictionary d : specialData)
                {
                    int bonusIndex = d.getInt("b");
                    // Trigger entries are saved without an "e" key, and that absence is what sends
                    // them to the trigger.
                    if (d.get("e") != null)
                    {
                        int effectIndex = d.getInt("e");
                        bonuses[bonusIndex].effects[effectIndex].loadSaveData(saveGame, d.getDictionary("data"));
                    }
                    else
                    {
                        bonuses[bonusIndex].trigger.loadSaveData(d.getDictionary("data"));
                    }
                }
            }

            overrideStats = gameData.getBoolean("overrideStats");
            overridePower = gameData.getInt("overridePower");
            overrideHook = gameData.getInt("overrideHook");
            overrideControl = gameData.getInt("overrideControl");

            midasTouchProbability = gameData.getFloat("midasTouchProbability");
            setMimickedBallID(saveGame, gameData.getString("mimickedBallID"));

            // Out-of-range indices are ignored and keep the current type. This path assigns
            // directly and bypasses the allowed-type check in setSpecialType.
            int specialTypeIndex = gameData.getInt("specialType");
            SpecialType[] specialTypeValues = SpecialType.values();
            if (specialTypeIndex >= 0 && specialTypeIndex < specialTypeValues.length)
                specialType = specialTypeValues[specialTypeIndex];
        }
    }

    public List<Dictionary> getParticles()
    {
        return particleList;
    }

    /**
     * Hiding factors are checked in a fixed order. An invalid ID hides the ball even when the
     * show-all cheat is on; the cheat then overrides the hidden flag, the availability timeframe
     * and the hide condition. For one specific identifier, every factor is logged first.
     */
    public boolean hidden()
    {
        if (identifier.equals("sept_bling"))
        {
            Log.i("September bling ball hidden details: hidden because of invalid ID: " + hiddenBecauseOfInvalidID + ". show all balls: " + CheatCodes.showAllBalls + ". hidden: " + hidden + ". in availability timeframe: " + (availabilityTimeFrame == null ? "none" : String.valueOf(availabilityTimeFrame.isActive(TimeUtils.currentDate()))) + ". hide condition: " + (hideCondition != null && ExpressionEvaluation.evaluate(hideCondition) != 0));
        }

        if (hiddenBecauseOfInvalidID)
            return true;
        if (CheatCodes.showAllBalls)
            return false;
        if (hidden)
            return true;
        if (availabilityTimeFrame != null && !availabilityTimeFrame.isActive(TimeUtils.currentDate()))
            return true;
        if (hideCondition != null && ExpressionEvaluation.evaluate(hideCondition) != 0)
            return true;

        return false;
    }

    public boolean hasInvalidIdentifier()
    {
        return hiddenBecauseOfInvalidID;
    }

    public boolean getLimitedTime()
    {
        return limitedTime;
    }

    /**
     * Returns 0 when there is no timeframe or no end date from now; otherwise returns the end as
     * whole seconds. For example, an end 90,500 ms after the epoch gives 90.
     */
    public long getExpirationTimestamp()
    {
        if (availabilityTimeFrame == null)
            return 0;

        Date d = availabilityTimeFrame.getEndDate(TimeUtils.currentDate());
        if (d == null)
            return 0;

        return d.getTime() / 1000L;
    }

    public String getSpecialUnlockConditionDescription()
    {
        return unlockConditionDescription;
    }

    /**
     * Reads the persisted flag kept per numeric ID in the save game, so a satisfied condition
     * stays satisfied across sessions.
     */
    public boolean getSpecialUnlockConditionSatisfied(SaveGame saveGame)
    {
        return saveGame.gameData.bowlingBalls.getBowlingBallData(numericIdentifier).specialUnlockConditionSatisfied;
    }

    /**
     * Evaluates the condition only while it is unsatisfied and marks it satisfied at the first
     * non-zero result. The notification is posted and true returned only when the ball is also not
     * owned and not hidden; otherwise the flag is still set, so the event never fires later.
     */
    public boolean checkSpecialUnlockCondition(ExpressionEvaluation.Context context)
    {
        if (!getSpecialUnlockConditionSatisfied(context.saveGame) && unlockCondition != null && unlockCondition.evaluate(context) != 0)
        {
            setSpecialUnlockConditionSatisfied(context.saveGame, true);
            if (!owned(context.saveGame) && !hidden())
            {
                NotificationCenter.getDefaultCenter().postNotification(SPECIAL_UNLOCK_CONDITION_SATISFIED_NOTIFICATION, this);
                return true;
            }
        }

        return false;
    }

    public void setSpecialUnlockConditionSatisfied(SaveGame saveGame, boolean satisfied)
    {
        saveGame.gameData.bowlingBalls.getBowlingBallData(numericIdentifier).specialUnlockConditionSatisfied = satisfied;
    }

    /**
     * Reads specialUnlockBalls directly, so balls must already be loaded. Returns null rather than
     * an empty list when nothing was unlocked.
     */
    public static List<BowlingBall> checkSpecialUnlockConditions(GameContext gameContext)
    {
        REUSABLE_CONTEXT.context = gameContext;
        REUSABLE_CONTEXT.saveGame = gameContext.state().saveGame;
        List<BowlingBall> specialBallsUnlocked = null;
        int length = specialUnlockBalls.length;
        for (int i = 0; i < length; i++)
        {
            BowlingBall ball = specialUnlockBalls[i];
            if (ball.checkSpecialUnlockCondition(REUSABLE_CONTEXT))
            {
                if (specialBallsUnlocked == null)
                    specialBallsUnlocked = new ArrayList<BowlingBall>();
                specialBallsUnlocked.add(ball);
            }
        }
        return specialBallsUnlocked;
    }

    /**
     * Without an unlock condition, the player's level gates purchase; a level-5 ball needs player
     * level 5 or higher. With a condition, only its persisted satisfied flag counts.
     */
    public boolean purchasableWithTickets(SaveGame saveGame)
    {
        if (!unlockAllowsTicketPurchase)
            return false;

        if (unlockCondition == null)
            return saveGame.experienceManager.getLevel() >= getLevel();
        else
            return getSpecialUnlockConditionSatisfied(saveGame);
    }

    /**
     * Pins are refused only when ticket purchase is not currently possible,
     * unlockRequiredForPinPurchase is set and an unlock condition exists.
     */
    public boolean purchasableWithPins(SaveGame saveGame)
    {
        return purchasableWithTickets(saveGame) || !unlockRequiredForPinPurchase || unlockCondition == null;
    }

    /**
     * Writes midas probability and pins to gild, the override flag with its three stats in
     * control, hook, power order, the special type byte, then the mimic flag and ID.
     * loadRemoteBonusInfo must read exactly this order.
     */
    public void sendBonusesForMultiplayer(OrderedStateSaver writer, Ball ball)
    {
        writer.write(Float.floatToRawIntBits(midasTouchProbability));
        writer.write(ball.getPinsToGild());
        writer.write(overrideStats);
        if (overrideStats)
        {
            writer.write(Float.floatToRawIntBits(overrideControl));
            writer.write(Float.floatToRawIntBits(overrideHook));
            writer.write(Float.floatToRawIntBits(overridePower));
        }
        // The ordinal is sent as one byte and range-checked by the receiver.
        writer.writeByte((byte)specialType.ordinal());
        boolean mimickingAnotherBall = mimickedBallID != null;
        writer.write(mimickingAnotherBall);
        if (mimickingAnotherBall)
            writer.write(mimickedBallID);
    }

    /**
     * Reads the same fields in the order written by sendBonusesForMultiplayer. A read error is
     * logged, and fields already read before it stay applied.
     */
    public void loadRemoteBonusInfo(SaveGame saveGame, OrderedStateLoader reader, Ball ball)
    {
        if (reader == null)
            return;
        try
        {
            midasTouchProbability = Float.intBitsToFloat(reader.readInt());
            int pinsToGild = reader.readInt();
            if (ball != null)
                ball.setPinsToGild(pinsToGild);
            overrideStats = reader.readBoolean();
            if (overrideStats)
            {
                overrideControl = Float.intBitsToFloat(reader.readInt());
                overrideHook = Float.intBitsToFloat(reader.readInt());
                overridePower = Float.intBitsToFloat(reader.readInt());
            }
            byte specialTypeIndex = reader.readByte();
            // An out-of-range byte becomes NONE. setSpecialType may still refuse the received type
            // if this ball's bonuses do not allow it.
            if (specialTypeIndex < 0 || specialTypeIndex >= SpecialType.values().length)
                specialTypeIndex = 0;
            setSpecialType(SpecialType.values()[specialTypeIndex]);
            // When the sender is not mimicking, clearMimicableBall clears mimicry on every ball
            // and forgets the last mimicable ball, not only on this one.
            if (reader.readBoolean())
                setMimickedBallID(saveGame, reader.readString());
            else
                clearMimicableBall(saveGame);
        }
        catch (StateSaverException exc)
        {
            Log.e("Error loading remote bonus info", exc);
        }
    }

    /**
     * Takes effect only at the next updateSounds call; sounds is not recomputed here.
     */
    public void setSoundOverride(BallSoundSet overrideSounds)
    {
        this.overrideSounds = overrideSounds;
    }

    /**
     * Sends OWNED to every loaded ball, the special balls included, so ownership-based effects
     * match the given save game. The update lock defers any reload requested by those effects
     * until the loop ends.
     */
    public static void refreshOwned(SaveGame saveGame)
    {
        setUpdatesAllowed(false, "refreshOwnedBalls");
        for (BowlingBall ball : BowlingBall.getBowlingBallMap().values())
        {
            Map<String, BowlingBall> info = Collections.singletonMap("ball", ball);
            ball.doSendBonusEvent(ball.bonuses, saveGame, null, SpecialTrigger.Event.OWNED, Dictionary.wrap(info), false);
        }
        setUpdatesAllowed(true, "refreshOwnedBalls");
    }

    /**
     * The item key is "ball:" followed by the string identifier, and the price comes from
     * whichever currency is chosen.
     */
    public PurchasableItem getPurchasableItem(SaveGame saveGame, boolean useTickets)
    {
        return new PurchasableItem(saveGame, "ball:" + identifier, 1, useTickets ? CurrencyType.TICKETS : CurrencyType.PINS, useTickets ? ticketPrice : pinPrice, null);
    }

    /**
     * power scales both speed bounds linearly, with 0 giving the low-power pair and 10 the
     * high-power pair; user then interpolates between the bounds. For example, power 5 gives
     * bounds 4 and 10, so user 0.25 yields 5.5.
     */
    public static float getSpeedFromUser(float user, float power)
    {
        float minSpeed = MIN_SPEED_LOW_POWER + (power * .1f) * (MIN_SPEED_HIGH_POWER - MIN_SPEED_LOW_POWER);
        float maxSpeed = MAX_SPEED_LOW_POWER + (power * .1f) * (MAX_SPEED_HIGH_POWER - MAX_SPEED_LOW_POWER);
        float speedRange = maxSpeed - minSpeed;
        return minSpeed + speedRange * user;
    }
}
