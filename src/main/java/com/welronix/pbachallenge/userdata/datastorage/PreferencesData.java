package com.welronix.pbachallenge.userdata.datastorage;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.data.Circuit;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.saving.OptionalField;
import com.welronix.pbachallenge.userdata.saving.ReflectionPLSavable;
import com.welronix.pbachallenge.util.TimeUtils;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.util.Assert;
import com.welronix.util.ConfigManager;
import com.welronix.util.Dictionary;
import com.welronix.util.ObjectUtil;

import java.util.Date;

public class PreferencesData extends ReflectionPLSavable {
	private Dictionary circuitsSeenByType;
	private int ballID = BowlingBall.STARTING_BALL_ID_NUMBER;
	private int nonspecialBallID = BowlingBall.STARTING_BALL_ID_NUMBER;
	// circuit giveaway information
	@OptionalField private String circuitToGiveAway;
	@OptionalField private Date circuitGiveawayTime;
	public QuickplaySettings practiceSettings;
	public QuickplaySettings multiplayerSettings;
	public FavoritesData favoriteBalls;
	/**
	 * Has ballID been set via {@link #setBallID(int)}?
	 */
	@OptionalField
	private boolean ballIDSet;
	/**
	 * Has nonspecialBallID been set via {@link #setNonspecialBallID(int)}?
	 */
	@OptionalField
	private boolean nonspecialBallIDSet;
	/**
	 * A bitfield of free gifts that have been redeemed by the user. A free gift can only be redeemed once.
	 */
	@OptionalField
	private long freeGiftsRedeemed;
	/**
	 * The highest-numbered special offer that the user ever bought. If the user bought an offer, they should see any
	 * lower-numbered offers as well.
	 */
	@OptionalField
	private int lastSpecialOfferPurchased;

	public PreferencesData(PLStateLoader loader) {
		super(loader);
	}

	public PreferencesData() {
		super(null);
		// Only a fresh instance creates these. The loader constructor leaves them to be filled
		// from saved state.
		circuitsSeenByType = new Dictionary();
		practiceSettings = new QuickplaySettings();
		multiplayerSettings = new QuickplaySettings();
		favoriteBalls = new FavoritesData();
	}
	
	public void setNumberOfCircuitsSeen(int numberOfCircuits, String circuitTypeName) {
		circuitsSeenByType.putInt(circuitTypeName, numberOfCircuits);
	}
	
	public int getNumberOfCircuitsSeen(String circuitTypeName) {
		return circuitsSeenByType.getInt(circuitTypeName);
	}
	
	public int getBallID() {
		if (ballIDSet)
			return ballID;
		// Until setBallID has been called, every read resets ballID to the starting ID. A loaded
		// ballID without the set flag is therefore ignored.
		return ballID = BowlingBall.STARTING_BALL_ID_NUMBER;
	}
	
	public void setBallID(int ballID) {
		ballIDSet = true;
		this.ballID = ballID;
	}

	public int getNonspecialBallID() {
		if (nonspecialBallIDSet)
			return nonspecialBallID;
		else
			return nonspecialBallID = BowlingBall.STARTING_BALL_ID_NUMBER;
	}

	public void setNonspecialBallID(int nonspecialBallID) {
		nonspecialBallIDSet = true;
		this.nonspecialBallID = nonspecialBallID;
	}
	/**
	 * Checks if a special offer has been purchased.
	 * @param offer the offer to check
	 * @return true if the user bought this offer (or a higher-numbered one) before
	 */
	public boolean isSpecialOfferPurchased(int offer){
		// Purchases are cumulative. With 3 stored, offers 1 to 3 report purchased and offer 4 does
		// not.
		return lastSpecialOfferPurchased >= offer;
	}
	
	/**
	 * Sets a special offer as purchased. A negative value overwrites the stored value.
	 * @param offer the offer to mark as purchased
	 */
	public void setSpecialOfferPurchased(int offer){
		if (offer < 0){
			// A negative value replaces the stored one. Storing -1 makes offer 0 and above report
			// not purchased.
			lastSpecialOfferPurchased = offer;
		} else {
			// Non-negative offers only raise the stored value. Storing 2 after 5 keeps 5.
			lastSpecialOfferPurchased = Math.max(lastSpecialOfferPurchased, offer);
		}
	}
	
	/**
	 * Checks if the given gift has been redeemed.
	 */
	public boolean isFreeGiftRedeemed(byte redeemableItem) {
		// Bit n marks gift n, so gift 3 tests bit value 8.
		return (freeGiftsRedeemed & (1L << redeemableItem)) != 0;
	}

	public void resetCircuitGiveaway(){
		circuitToGiveAway = null;
		circuitGiveawayTime = null;
	}
	
	public Circuit getCircuitToGiveAway(){
		if (circuitToGiveAway == null) return null;
		return Circuit.getCircuitByName(circuitToGiveAway);
	}
	
	public Date getCircuitGiveawayTime(){
		return circuitGiveawayTime;
	}
	
	/**
	 * Sets the free gift as redeemed.
	 */
	public void setFreeGiftRedeemed(byte redeemableItem) {
		Assert.isTrue(redeemableItem >= 0 && redeemableItem < 64, "Invalid free gift index %d", redeemableItem);
		// Keeps the shift within 0..63 so only bits of the long are touched.
		if (redeemableItem < 0 || redeemableItem >= 64) return; // if assertions are disabled, don't shift bits by a
																// negative or >= 64 amount.
		freeGiftsRedeemed |= (1L << redeemableItem);
	}
	
	public void clickedOnCircuit(Circuit circuit, SaveGame saveGame){
		// A giveaway starts only when none is pending and the clicked circuit is a locked bonus
		// circuit.
		if (circuitToGiveAway == null && circuit.getType() == Circuit.CircuitType.BONUS
				&& !circuit.isUnlocked(saveGame)){
			Dictionary config = ConfigManager.getCachedConfiguration();
			Dictionary circuitGivawayConfig = config.getDictionary(ConfigManager.getRootKey("circuitGiveaway"), false);
			// A missing config or a delayDays of zero or less turns the giveaway off.
			if (circuitGivawayConfig == null || circuitGivawayConfig.getInt("delayDays") <= 0){
				return;
			}
			int numDaysDelay = circuitGivawayConfig.getInt("delayDays");
			int circuitCount = Circuit.getCircuitCount(Circuit.CircuitType.BONUS);
			for (int i = 0; i < circuitCount; i++){
				Circuit curCircuit = Circuit.getCircuit(Circuit.CircuitType.BONUS, i);
				// Free bonus circuits are skipped. Any unlocked paid bonus circuit cancels the
				// giveaway.
				if (curCircuit.getUnlockCost() == 0) continue;
				if (curCircuit.isUnlocked(saveGame)) return;
			}
			circuitToGiveAway = circuit.getName();
			// The giveaway date is delayDays ahead, rounded to the start of that day. For example,
			// 2 days is 172,800,000 ms.
			circuitGiveawayTime = TimeUtils.beginningOfDayForDate(
					new Date(TimeUtils.currentTime() + numDaysDelay * 86400000L));
		}
	}

	public boolean hasNontrivialData() {
		return circuitsSeenByType.size() > 0 || practiceSettings.hasNontrivialData()
				|| multiplayerSettings.hasNontrivialData() || ballID != BowlingBall.STARTING_BALL_ID_NUMBER
				|| nonspecialBallID != BowlingBall.STARTING_BALL_ID_NUMBER || lastSpecialOfferPurchased > 0;
	}

	public boolean differsFrom(PreferencesData other) {
		// Expects a non-null other whose nested settings objects are also non-null.
		return practiceSettings.differsFrom(other.practiceSettings)
				|| multiplayerSettings.differsFrom(other.multiplayerSettings)
				|| favoriteBalls.differsFrom(other.favoriteBalls) || ballID != other.ballID
				|| nonspecialBallID != other.nonspecialBallID
				|| !ObjectUtil.isEqual(circuitsSeenByType, other.circuitsSeenByType)
				|| lastSpecialOfferPurchased != other.lastSpecialOfferPurchased;
	}

	public boolean validate() {
		// Nested objects must be non-null here, or these calls throw instead of returning false.
		return circuitsSeenByType != null && practiceSettings.validate() && multiplayerSettings.validate()
				&& favoriteBalls.validate();
	}
}
