/*
 * Models a computer-controlled bowler whose ratings, balls, trained strike throws and
 * per-oil-pattern score data come from the playerdata.plist dictionary. Static methods keep a
 * shared registry: loadPlayerData reads the dictionary, indexes every player ID once, and
 * schedules the dictionary to be dropped a few seconds later, while getPlayer builds each
 * ComputerPlayer on first request and caches it. Before each throw, prepareToBowlAtPins computes
 * an accuracy fudge factor from the game's target score and picks a base throw for the standing
 * pins through loadThrowForPins. It then either forces a deliberate miss or perturbs the throw
 * with addNoise.
 */
package com.welronix.pbachallenge.game;

import com.welronix.pbachallenge.game.stores.QuickplayItemsStore;
import com.welronix.pbachallenge.game.stores.StoreItem;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.pbachallenge.util.Units;
import com.welronix.ui.Director;
import com.welronix.ui.Image;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Point3D;
import com.welronix.util.Random;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ComputerPlayer extends Player {
	/**
	 * Returns null for IDs absent from the plist. A known ID maps to null until first requested;
	 * then the dictionary is reloaded if it was released, the player is built from its merged
	 * entry and cached, so later calls return the same instance.
	 */
	public static synchronized ComputerPlayer getPlayer(String playerID) {
		if (!players.containsKey(playerID))
			return null;
		
		ComputerPlayer player = players.get(playerID);
		
		if (player == null) {
            loadPlayerData(); // this should ensure the player dictionary is not null.
			Dictionary playerDictionary = getPlayerDictionary(playerID);
			player = new ComputerPlayer(playerDictionary);
			player.playerID = playerID;
			players.put(playerID, player);
		}
		
		return player;
	}

	private static Dictionary getPlayerDictionary(String playerID) {
		return playerData.getMergedChildDictionary(playerID, null);
	}

    public static void initStatics() {
        loadPlayerData();
    }

	/**
	 * Runs under the class lock because the main-thread release task touches the same statics.
	 * When the dictionary is already loaded, the call only sets delayUnloadFurther so the pending
	 * release waits one more period.
	 */
	private static synchronized void loadPlayerData() {
	    if (playerData == null) {
    		playerData = Dictionary.getDictionaryNamed("playerdata.plist");
			
    		// The indexes are built only on the first load; reloads after a release reuse them.
    		if (players == null) {
	            players = new HashMap<String, ComputerPlayer>();
    			quickplayPlayersToImages = new HashMap<String, String>();
    			removedPlayers = new HashSet<String>();

    			ArrayList<Integer> numericIdentifiers = new ArrayList<Integer>();
    			for (String key : playerData.keySet()) {
    				players.put(key, null);
    				Dictionary childDictionary = getPlayerDictionary(key);
                    // Only entries with a non-negative quickplayOrder are offered in quickplay,
                    // and their idNumber values are collected in keySet iteration order.
                    if (childDictionary.getInt("quickplayOrder", -1) >= 0) {
                        String image = childDictionary.getString("quickplayImage", "oppQuickplay_pro_kellyKulick.ctx");
    					quickplayPlayersToImages.put(key, image);
    					numericIdentifiers.add(childDictionary.getInt("idNumber"));
    				}
                    final Dictionary observer = playerData.getDictionary(key);
                    // Removed players stay in the players map and are filtered out by callers such
                    // as getPlayersAtSkillLevel.
                    if (observer.getBoolean("removed")) {
                        removedPlayers.add(key);
                    }
    			}
                quickplayPlayersNumericIdentifiers = new int[numericIdentifiers.size()];
                for (int i = 0; i < quickplayPlayersNumericIdentifiers.length; i++) {
                    quickplayPlayersNumericIdentifiers[i] = numericIdentifiers.get(i);
                }
            }
	      // Frees the dictionary five seconds later. If another load happened meanwhile, the task
	      // reschedules itself for another five seconds and clears the flag, so repeated loads
	      // keep the data around.
	      Director.runOnMainThread("loadPlayerData2", new Runnable() {
			        @Override
			        public void run() {
			            synchronized (ComputerPlayer.class) {
			                if (delayUnloadFurther) {
			                    Director.runOnMainThread("loadPlayerData1", this, 5.0f);
			                    delayUnloadFurther = false;
			                } else
			                    playerData = null;
			            }
			        }
			    }, 5.0f);
        } else
            delayUnloadFurther = true;
	}
	/**
	 * A player with no parent entry carries its own training data.
	 */
	public boolean hasUniqueTrainingData() {
	    return parentID == null;
	}

    /**
     * The iterator covers every ID in the plist, including removed players and ones not yet
     * constructed.
     */
    public static synchronized Iterator<String> getPlayerIdentifierIterator() {
        return players.keySet().iterator();
    }
	
	/**
	 * Reads every setting from an already merged player dictionary; playerID is not set here, so
	 * getPlayer assigns it after construction.
	 */
	public ComputerPlayer(Dictionary playerDictionary) {
		super(playerDictionary.getString("name"));
		parentID = playerDictionary.getString("parent");
		// skillLevel is stored as the enum's ordinal index.
		skill = SkillLevel.values()[playerDictionary.getInt("skillLevel")];
		skillName = playerDictionary.getString("skillLevelName");
		quickplayOrder = playerDictionary.getInt("quickplayOrder", -1);
		// determine player power/accuracy (10 max)
		powerRating = playerDictionary.getFloat("power");
		accuracyRating = playerDictionary.getFloat("accuracy");
		hookRating = playerDictionary.getFloat("hook");
		image = playerDictionary.getString("image", "oppSquare_pro_kellyKulick.ctx");
		quickplayImage = playerDictionary.getString("quickplayImage", "oppQuickplay_pro_kellyKulick.ctx");
        idNumber = playerDictionary.getInt("idNumber");
        gender = playerDictionary.getBoolean("female") ? Gender.FEMALE : Gender.MALE;
		// Interning lets the literals be compared with ==; any value other than right or left,
		// including a missing one, yields ambidextrous.
		String hand = playerDictionary.getString("hand", "").intern();
		if (hand == "right") {
			setHand(Handedness.RIGHT_HANDED);
		} else if (hand == "left") {
			setHand(Handedness.LEFT_HANDED);
		} else {
			setHand(Handedness.AMBIDEXTROUS);
		}
		
		Dictionary balls = playerDictionary.getDictionary("balls");
		
		strikeBall = new BowlingBall(balls.getMergedChildDictionary("strike", null), null);
		spareBall = new BowlingBall(balls.getMergedChildDictionary("spare", null), null);
		
		// The strike ball is the default until loadThrowForPins chooses a ball per throw.
		setBowlingBall(strikeBall);
		
		Dictionary training = playerDictionary.getDictionary("strikes");


		configurations = new HashMap<String, Config[]>();
		// Each key of the strikes dictionary is an oil pattern name whose list becomes that
		// pattern's weighted throw options.
		for (String patternName : training.keySet()) {
			loadNewTrainingData(patternName, training.getList(patternName));
		}
		
		oilScoreAdjustment = new HashMap<String, Float>();
		Dictionary scoreStats = playerDictionary.getDictionary("scores");
		for (String patternName : scoreStats.keySet()) {
			oilScoreAdjustment.put(patternName, scoreStats.getFloat(patternName));
		}
		
		// Each pattern's fudge entries keep their plist order, which calculateFudgeFactor treats
		// as descending by mean score.
		fudgeInfo = new HashMap<String, FudgeInfo[]>();
		Dictionary testResults = playerDictionary.getDictionary("scoreTestResults");
		for (String patternName : testResults.keySet()) {
			List<Dictionary> fudges = testResults.getList(patternName);
			FudgeInfo[] fudgeArray = new FudgeInfo[fudges.size()];
			int index = 0;
			for (Dictionary fudge : fudges) {
				FudgeInfo info = new FudgeInfo();
				fudgeArray[index] = info;
				index++;
				info.fudgeFactor = fudge.getFloat("fudge");
				info.mean = fudge.getFloat("mean");
			}
			fudgeInfo.put(patternName, fudgeArray);
		}
	}
	
	/**
	 * Replaces any existing throw list for the pattern; each dictionary becomes one Config in the
	 * same order.
	 */
	void loadNewTrainingData(String patternName, List<Dictionary> patternArray) {
		Config[] throwArray = new Config[patternArray.size()];
		configurations.put(patternName, throwArray);

		int strikeIndex = 0;
		for (Dictionary strikeConfig : patternArray) {
			Config config = new Config();
			throwArray[strikeIndex] = config;
			strikeIndex++;
			config.angle = strikeConfig.getFloat("angle");
			config.position = strikeConfig.getFloat("position");
			config.score = strikeConfig.getFloat("score");
			config.speed = strikeConfig.getFloat("speed");
			config.spin = strikeConfig.getFloat("spin");
		}	
	}
	
	@Override
	public SkillLevel getSkillLevel() {
		return skill;
	}
	
	@Override
	public String getSkillLevelName() {
		// Falls back to the enum's display text when the plist gives no skill name or an empty
		// one.
		if (skillName == null || skillName.length() == 0)
			return skill.getDisplayString();
		else
			return skillName;
	}

	@Override
	public String getPlayerID() {
		return playerID;
	}

	public void setInitialSpin(float spin) {
		this.spin = spin;
	}
	
	@Override
	public float getInitialSpin() {
		return spin;
	}
	
	@Override
	public boolean shouldMiss() {
		return shouldMiss;
	}

	public int getQuickplayOrder() {
		return quickplayOrder;
	}

	@Override
	public float getPowerRating() {
		return powerRating;
	}

	@Override
	public float getHookRating() {
		return hookRating;
	}
	
	@Override
	public float getAccuracyRating() {
		return accuracyRating;
	}

	/**
	 * Maps power 0..10 linearly onto 6..14, so power 5 gives 10 and power 10 reaches MAX_SPEED.
	 */
	protected float getMaxSpeed() {
		return MIN_SPEED + 8 * getPowerRating() / 10f;
	}
	
	/**
	 * Hook 10 yields a spin of 37 and hook 5 yields 18.5.
	 */
	protected float getMaxSpin() {
		return getHookRating() / 10f * 37;
	}
	
	public BowlingBall getStrikeBall() {
		return strikeBall;
	}
	
	protected void setStrikeBall(BowlingBall strikeBall) {
		this.strikeBall = strikeBall;
	}
	
	public BowlingBall getSpareBall() {
		return spareBall;
	}
	
	protected void setSpareBall(BowlingBall spareBall) {
		this.spareBall = spareBall;
	}
	
	public void setBowlingBall(BowlingBall bowlingBall) {
		setBowlingBall(null, bowlingBall);
	}

	/**
	 * Sets the angle from the current position toward the mean location of the pins in the mask,
	 * as atan of the x offset over z; an offset of 0.5 with z of 18 gives about 0.0278 radians.
	 */
	private void aimAtPins(int pins) {
		// Note that this assumes that the caller has already set the position!
		Point3D averagePinLocation = Pins.getAveragePinLocation(pins);
		setAngle((float) Math.atan((averagePinLocation.x - getPosition()) / averagePinLocation.z));
	}

	/**
	 * The fudge factor must be set before addNoise runs at the end, and the miss decision comes
	 * after the base throw so it can overwrite position and angle. Without a game the fudge factor
	 * is neutral at 1.
	 */
	@Override
	public void prepareToBowlAtPins(int pinsLeft, OilPattern oilPattern, Game game) {
		if (game != null) {
			String name = oilPattern.getName();
			float score = getTargetScore(game.getTargetAIScoreBase(), name);
			accuracyFudgeFactor = calculateFudgeFactor(score, name);
		} else {
			accuracyFudgeFactor = 1f;
		}

		loadThrowForPins(oilPattern, pinsLeft);

		shouldMiss = false;
		// In progressive games against the AI, once a perfect game is still possible in the tenth
		// frame, the second and third throws of that frame may become deliberate misses.
		if (game != null && game.getGameType() == Game.GameType.ProgressiveVsAI) {
			Scores scores = game.getScoresForPlayer(this);
			if (scores.isPossible300InFrame10()) {
				if (scores.getBalls() == 1) {
					shouldMiss = shouldMissShot(game.getMissChanceFinalFrameSecondThrow(), game.getMaxUserAverageForHandicap());
				} else if (scores.getBalls() == 2) {
					shouldMiss = shouldMissShot(game.getMissChanceFinalFrameThirdThrow(), game.getMaxUserAverageForHandicap());
				}
			}
		}

		// The cheat flag forces a miss regardless of the game type.
		if (shouldMiss || CheatCodes.computerPlayerNeverGetsStrike)
			shouldMiss = true;

		// A miss starts from position 0, aims at one of two fixed pin masks chosen at random, and
		// skips noise so the aim stays exact.
		if (shouldMiss) {
			setPosition(0);

			if (Random.sharedRandom.nextBoolean())
				aimAtPins(10);
				else 
					aimAtPins(36);
		} else
			addNoise();
	}

	/**
	 * Misses are allowed only while the human's lifetime average is at or below the cap; with
	 * average 180, cap 190 and chance 0.3, a miss happens when the random draw is below 0.3.
	 */
	private boolean shouldMissShot(double chance, int maxAverage) {
		return (SaveManager.getInstance().getCurrentSaveGame().gameData.stats.getLifetimeAverage() <= maxAverage) &&
			(Random.sharedRandom.nextFloat() < chance);
	}

	/**
	 * Interpolates linearly between pairs of mean score and fudge factor, which must be ordered
	 * from highest mean down, with at least one entry for the pattern. Pairs (220, 0.5) and (180,
	 * 1.0) with score 200 give diff 20, range 40 and 1.0 + (0.5 - 1.0) * 0.5 = 0.75.
	 */
	float calculateFudgeFactor(float score, String oilPattern) {
		FudgeInfo[] fudgeInfo = this.fudgeInfo.get(oilPattern);
		// Scores at or above the highest tested mean use its factor unchanged.
		if (fudgeInfo[0].mean <= score)
			return fudgeInfo[0].fudgeFactor;

		for (int i = 1; i < fudgeInfo.length; i++) {
			if (fudgeInfo[i].mean <= score) {
				float diffFromHigh = score - fudgeInfo[i].mean;
				float range = fudgeInfo[i-1].mean - fudgeInfo[i].mean;
				return fudgeInfo[i].fudgeFactor + (fudgeInfo[i-1].fudgeFactor - fudgeInfo[i].fudgeFactor) * (diffFromHigh / range);
			}
		}

		// Scores below every tested mean use the lowest entry's factor.
		return fudgeInfo[fudgeInfo.length - 1].fudgeFactor;
	}

	// pinsLeft is a bit mask of the pins still standing
	private void loadThrowForPins(OilPattern oilPattern, int pinsLeft) {
		// Spare defaults are no spin, the spare ball and 80 percent of maximum speed; only the
		// standard-throw cases replace them with a trained configuration and the strike ball.
		setInitialSpin(0);
		setBowlingBall(getSpareBall());

		setSpeed(getMaxSpeed() * .8f);
		// Each case is a bit mask of standing pins mapped to a fixed start position and target
		// mask; unlisted masks fall through to the general rule in default.
		switch(pinsLeft) {
		
		case 1023:
		case 959:
		case 511:
		case 233:
		case 823:
			loadStandardThrow(oilPattern);
			setBowlingBall(getStrikeBall());
			break;

		case 75:
		case 73:
		case 67:
		case 11:
			setPosition(PlayerPositionUtil.RIGHTMOST);
			aimAtPins(3);
			break;

		case 549:
		case 545:
		case 517:
		case 37:
			setPosition(PlayerPositionUtil.LEFTMOST);
			aimAtPins(5);
			break;

		case 130:
		case 17:
		case 249:
			setPosition(Pins.getAveragePinLocation(pinsLeft).x);
			setAngle(0);
			break;

		case 520:
		case 584:
		case 104:
			setPosition(PlayerPositionUtil.RIGHTMOST);
			aimAtPins(72);
			break;

		case 96:
		case 608:
		case 552:
			setPosition(PlayerPositionUtil.LEFTMOST);
			aimAtPins(544);
			break;

		case 40:
		case 576:
		case 616:
			if (isRightHanded()) {
				setPosition(PlayerPositionUtil.RIGHTMOST);
				aimAtPins(72);
			} else {
				setPosition(PlayerPositionUtil.LEFTMOST);
				aimAtPins(544);
			}
			break;

		case 640:
			setPosition(PlayerPositionUtil.LEFTMOST);
			aimAtPins(192);
			break;

		case 320:
			setPosition(PlayerPositionUtil.RIGHTMOST);
			aimAtPins(768);
			break;

		case 650:
			setPosition(PlayerPositionUtil.LEFTMOST);
			aimAtPins(10);
			break;

		case 356:
			setPosition(PlayerPositionUtil.RIGHTMOST);
			aimAtPins(36);
			break;

		case 80:
			setPosition(PlayerPositionUtil.RIGHTMOST);
			aimAtPins(272);
			break;

		case 528:
			setPosition(PlayerPositionUtil.LEFTMOST);
			aimAtPins(144);
			break;

		case 514:
			setPosition(PlayerPositionUtil.LEFTMOST);
			aimAtPins(10);
			break;

		case 68:
			setPosition(PlayerPositionUtil.RIGHTMOST);
			aimAtPins(36);
			break;

		case 160:
			setPosition(PlayerPositionUtil.RIGHTMOST);
			aimAtPins(544);
			break;

		case 12:
			setPosition(PlayerPositionUtil.RIGHTMOST);
			aimAtPins(36);
			break;

		case 264:
			setPosition(PlayerPositionUtil.LEFTMOST);
			aimAtPins(72);
			break;

		case 34:
			setPosition(PlayerPositionUtil.LEFTMOST);
			aimAtPins(10);
			break;

		// TEMP_PIN_BOOLS is a shared scratch array filled from the mask. If the standing pins do
		// not form a single group, the method recurses on the largest group and ignores the rest.
		default:
			boolean []pinsAsBools = TEMP_PIN_BOOLS;
			int anyPinGroup = Pins.getAnyPinGroup(Pins.intToBools(pinsLeft, pinsAsBools));
			if (anyPinGroup != pinsLeft) {
				int largestGroup = Pins.getLargestPinGroup(pinsAsBools);
				loadThrowForPins(oilPattern, largestGroup);
			} else {
				Point3D averagePinLocation = Pins.getAveragePinLocation(pinsLeft);
				// A single group is approached from the opposite side, starting rightmost when its
				// mean x is negative.
				if (averagePinLocation.x < 0) {
					setPosition(PlayerPositionUtil.RIGHTMOST);
				} else {
					setPosition(PlayerPositionUtil.LEFTMOST);
				}
				aimAtPins(pinsLeft);
			}
			break;
		}

	}

	public void setNoiseDisabled(boolean noiseDisabled) {
		this.noiseDisabled = noiseDisabled;
	}
	
	/**
	 * Applies a clamped normal error to each throw parameter, scaled by the error factor and both
	 * fudge values: speed and spin multiplicatively at half strength, angle and position
	 * additively. At accuracy 10 the error factor is 0.02, so a draw of 2 with fudges of 1
	 * multiplies speed by 1.003. A spin of 0 stays 0.
	 */
	protected void addNoise() {
		if (noiseDisabled)
			return;
				
		float speedMultiplier = 1.0f + clampedGaussian() * getErrorFactor() * fudgeOverride * accuracyFudgeFactor * .5f * SPEED_ERROR;
		setSpeed(getSpeed() * speedMultiplier);
		
		float spin = 1 + clampedGaussian() * getErrorFactor() * fudgeOverride * accuracyFudgeFactor * .5f * SPIN_ERROR;
		setInitialSpin(getInitialSpin() * spin);
		
		float angleAdjustment = clampedGaussian() * getErrorFactor() * fudgeOverride * accuracyFudgeFactor * ANGLE_ERROR;
		setAngle(getAngle() + angleAdjustment);
		
		float positionAdjustment = clampedGaussian() * getErrorFactor() * fudgeOverride * accuracyFudgeFactor * POSITION_ERROR;
		setPosition(getPosition() + positionAdjustment);		
	}
	
	public void setFudgeOverride(float fudgeOverride) {
		this.fudgeOverride = fudgeOverride;
	}

	/**
	 * Clamps to two standard deviations, bounding the largest error any single throw can receive.
	 */
	private static float clampedGaussian() {
		float gaussian = (float) Random.sharedRandom.nextGaussian();
		if (gaussian < -2)
			return -2;
		if (gaussian > 2)
			return 2;
		return gaussian;
	}

	/**
	 * Accuracy 0 gives 0.4, accuracy 5 gives 0.305 and accuracy 10 gives 0.02, so error falls
	 * quadratically with the rating.
	 */
	protected float getErrorFactor() {
		float accuracyScale = (getAccuracyRating() / 10f);
		float reduceBy = .38f * accuracyScale * accuracyScale;
		return 1f - (reduceBy + .6f);
	}
	
	/**
	 * Picks one trained configuration at random, weighted by its score. With no data for the
	 * pattern it logs and leaves the spare defaults in place.
	 */
	protected void loadStandardThrow(OilPattern oilPattern) {
		Config[] configurationArray = configurations.get(oilPattern.getName());
		if (configurationArray == null || configurationArray.length == 0) {
			System.err.println("No valid configurations for " + playerID + " on " + oilPattern);
			return;
		}
		
		float totalScores = 0;
		
		for (int index = 0; index < configurationArray.length; index++) {
			totalScores += configurationArray[index].score;
		}
		// Walks the cumulative weights: with scores 1 and 3, a pick of 2.5 leaves 1.5 after the
		// first entry, so the second is chosen, while 0.5 stops at the first. The index bound
		// keeps rounding from running past the last entry.
		float pick = Random.sharedRandom.nextFloat(totalScores);
		int index = 0;
		pick -= configurationArray[0].score;
		while (index < configurationArray.length - 1 && pick > 0) {
			index++;
			pick -= configurationArray[index].score;
		}
		Config configuration = configurationArray[index];
		setSpeed(configuration.speed);
		setPosition(configuration.position);
		setAngle(configuration.angle);
		setInitialSpin(configuration.spin);
	}
	
	/**
	 * Left-handers may stand at the far left, while others are limited to the right-handed
	 * leftmost position; getMaximumPosition mirrors this.
	 */
	public float getMinimumPosition() {
		return isLeftHanded() ? PlayerPositionUtil.LEFTMOST : PlayerPositionUtil.RIGHTHANDED_LEFTMOST;
	}
	
	public float getMaximumPosition() {
		return isRightHanded() ? PlayerPositionUtil.RIGHTMOST : PlayerPositionUtil.LEFTHANDED_RIGHTMOST;
	}

	@Override
	public Image getImage() {
		return Image.getImage(image);
	}
	
	/**
	 * Draws a simulated game total from a normal distribution with standard deviation 25 around
	 * the target; target 190 and a draw of 1.2 give 220. The cast truncates, and the result is
	 * clamped to 0..300.
	 */
	public int getRandomScore(String stageId, float baseScore) {
		float targetScore = getTargetScore(baseScore, stageId);
		int score = (int) ((float) Random.sharedRandom.nextGaussian() * SCORE_STANDARD_DEVIATION + targetScore);
		if (score < 0)
			return 0;
		if (score > 300)
			return 300;
		return score;
	}

	/**
	 * A pattern without score stats logs a warning and uses the base score unchanged.
	 */
	float getTargetScore(float baseScore, String stageId) {
		Float adjustment = oilScoreAdjustment.get(stageId);
		if (adjustment == null) {
			Log.w("No score stats for %s on %s", playerID, stageId);
			adjustment = Float.valueOf(0);
		}
		return baseScore + adjustment;
	}

	public float getOilScoreAdjustment(String stageId) {
		return oilScoreAdjustment.get(stageId);
	}
	
	public FudgeInfo[] getFudgeInfo(String stageId) {
		return fudgeInfo.get(stageId);
	}
	
	public static synchronized int[] getUnlockablePlayers() {
	    return quickplayPlayersNumericIdentifiers;
	}
	
	@Override
	public boolean canAddSpin() {
		return false;
	}
	
	public static synchronized boolean isPlayerAvailableForQuickplay(String playerID) {
		return quickplayPlayersToImages.containsKey(playerID);
	}

	public static synchronized boolean isPlayerRemoved(String playerID) {
		return removedPlayers.contains(playerID);
	}
	
	public static synchronized String getPlayerQuickplayImageName(String playerID) {
		return quickplayPlayersToImages.get(playerID);
	}
	
	public String getQuickplayImageName() {
		return quickplayImage;
	}
	
	/**
	 * Built once on the first call by constructing every non-removed player, grouped by skill
	 * level and sorted by player ID; a level with no players returns null. The cache is assigned
	 * only here, so later calls reuse it.
	 */
	public static synchronized List<ComputerPlayer> getPlayersAtSkillLevel(SkillLevel level) {
		if (playersBySkillLevel == null) {
			playersBySkillLevel = new HashMap<SkillLevel, List<ComputerPlayer>>();
			Iterator<String> playerIDIterator = getPlayerIdentifierIterator();
            while (playerIDIterator.hasNext()) {
				String playerID = playerIDIterator.next();
				if (isPlayerRemoved(playerID))
                    continue;
                
				ComputerPlayer player = getPlayer(playerID);
				List<ComputerPlayer> list = playersBySkillLevel.get(player.getSkillLevel());
				if (list == null) {
					list = new ArrayList<ComputerPlayer>();
					playersBySkillLevel.put(player.getSkillLevel(), list);
				}
				list.add(player);
			}
			for (List<ComputerPlayer> list : playersBySkillLevel.values()) {
				Collections.sort(list, new Comparator<ComputerPlayer>() {
					@Override
					public int compare(ComputerPlayer o1, ComputerPlayer o2) {
						return o1.getPlayerID().compareTo(o2.getPlayerID());
					}
				});
			}
		}
		return playersBySkillLevel.get(level);
	}
	
	public static int getUnlockablePlayerCount(SaveGame saveGame) {
		int playerCount = 0;
		for (StoreItem<QuickplayItemsStore.QuickplayPurchasableItem> item : QuickplayItemsStore.getStore(Unlockables.Type.OPPONENT).getAllItemsIncludingHidden(saveGame)) {
            if (item.getPurchasableItem().isUnlocked(saveGame) || !item.isHidden(saveGame)) { // for the count, we don't include players that are hidden and not yet unlocked
                playerCount++;
            }
		}
		return playerCount;
	}
	
	@Override
	public Gender getGender() {
		return gender;
	}
	
	/**
	 * Resolves the parent through the shared registry, so it returns null when this player has no
	 * parent or the parent ID is unknown.
	 */
	public ComputerPlayer getParentPlayer() {
		if (parentID != null) {
			return getPlayer(parentID);
		}
		return null;
	}

	@Override
	public boolean isHuman() {
		return false;
	}
	
	public int getNumericIdentifier() {
		return idNumber;
	}

    /**
     * Scratch buffer for one ten-pin mask, reused across calls to loadThrowForPins.
     */
    private static final boolean []TEMP_PIN_BOOLS = new boolean[10];

    private static final float SCORE_STANDARD_DEVIATION = 25f;
    /**
     * The error constants are divided by 0.4, the error factor at accuracy 0, so a unit draw at
     * that accuracy with neutral fudges moves position by three quarters of an inch.
     */
    private static final float POSITION_ERROR = Units.inchToM(.75f) / 0.4f;
    private static final float ANGLE_ERROR = (float) Math.atan(0.004166666883975267) / 0.4f;
    private static final float SPEED_ERROR = 0.14999999f;
    private static final float SPIN_ERROR = 0.19999999f;
    private static final int MAX_SPEED = 14;
    private static final int MIN_SPEED = 6;
    
    /**
     * Set when a load happens while the dictionary is still held, so the pending release is
     * postponed once.
     */
    private static boolean delayUnloadFurther;

    /**
     * Null whenever the raw plist has been released; loadPlayerData reloads it on demand.
     */
    private static Dictionary playerData;

    /**
     * Every plist ID is a key, and its value stays null until getPlayer builds it.
     */
    private static HashMap<String, ComputerPlayer> players;
	
	private static HashMap<SkillLevel, List<ComputerPlayer>> playersBySkillLevel;
	
	private static HashMap<String, String> quickplayPlayersToImages;
	/**
	 * Identifiers of quickplay-eligible players, in the order they were found.
	 */
	private static int[] quickplayPlayersNumericIdentifiers;
	private static Set<String> removedPlayers;
	
	private boolean shouldMiss;
    /**
     * Set per throw by prepareToBowlAtPins; fudgeOverride defaults to 1 and multiplies the same
     * noise terms.
     */
    private float accuracyFudgeFactor;
    private float fudgeOverride = 1;
    private float spin;
	private HashMap<String, Config[]> configurations;
	protected BowlingBall strikeBall;
	protected BowlingBall spareBall;
    private SkillLevel skill;
    private String skillName;
    private String playerID;
    private float powerRating;
    private float accuracyRating;
    private String image;
    private String quickplayImage;
    private HashMap<String, Float> oilScoreAdjustment;
    private HashMap<String, FudgeInfo[]> fudgeInfo;
    private float hookRating;
    private boolean noiseDisabled;
    private String parentID;
    private int quickplayOrder;
    private int idNumber;
    private Gender gender;
	
	/**
	 * One trained strike throw; score serves only as its selection weight.
	 */
	private static class Config {
        float speed;
        float position;
        float angle;
        float spin;
        float score;
    }
    
    /**
     * Pairs a mean score with the fudge factor calculateFudgeFactor returns at exactly that score.
     */
    static class FudgeInfo {
    	float fudgeFactor;
    	float mean;
    }
}
