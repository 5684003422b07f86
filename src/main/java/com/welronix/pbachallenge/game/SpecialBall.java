/*
 * Tracks and spends the charge of a special bowling ball whose energy is stored in the save game
 * as a value where 1 counts as fully charged. The charge methods and `use` write that energy, and
 * each then goes through `setKnownCharged`. That method keeps a per-ball known-charged flag in the
 * save data and can play a sound when the flag turns on. Charge time is the base duration scaled
 * by an identifier-keyed multiplier set. `update` must run before `getTotalChargeTime` or
 * `getChargeCost` because it fills the duration and the cost.
 */
package com.welronix.pbachallenge.game;

import com.welronix.pbachallenge.sounds.SoundManager;
import com.welronix.pbachallenge.userdata.BowlingBallUserData;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.datastorage.EnergyData;
import com.welronix.pbachallenge.userdata.datastorage.SpecialBowlingBallData;
import com.welronix.pbachallenge.util.AmountMultiplier;
import com.welronix.util.Dictionary;

public class SpecialBall extends BowlingBall {
    private static final int CHARGE_OFFSET = 1075;

    /**
     * Holds the offset minus the defined cost, so `getChargeCost` subtracts it from the offset
     * again to get the defined value back; it is null until `update` runs, and unboxing it earlier
     * would throw.
     */
    private Integer chargeCost;
    private static Object levelUpObservationReceipt = null;
    private static boolean canPlayChargedSound = false;

    // How long it takes to fully charge the ball, before multipliers are applied.
    private long chargeDuration;
    
    // Used to determine how long it takes to charge this ball
    private AmountMultiplier chargeDurationMultiplier;


    SpecialBall(Dictionary metadata, Dictionary ballDefinition) {
        super(metadata,ballDefinition);
        chargeDurationMultiplier = new AmountMultiplier();
    }
    
    void update(SaveGame saveGame, Dictionary ballDefinition, Dictionary imageInfo) {
        super.update(saveGame, ballDefinition, imageInfo);
        this.chargeDuration = ballDefinition.getLong("chargeTime");
        this.chargeCost = (CHARGE_OFFSET - ballDefinition.getInt("chargeCost"));
    }
    
    
    @Override
    @Deprecated
    public BowlingBallUserData.SpecialBowlingBallUserData getUserData() {
        return (BowlingBallUserData.SpecialBowlingBallUserData) super.getUserData();
    }
    
    /**
     * Reads the stored charge energy fresh from the save game on each call, so no charge state
     * lives in this object.
     */
    public float getValue(SaveGame saveGame) {
        return saveGame.gameData.bowlingBalls.getSpecialBowlingBallData(getNumericIdentifier()).charge.getEnergy();    
    }
    
    /**
     * Needs the energy to equal exactly 1; any value short of that counts as not charged.
     */
    public boolean isCharged(SaveGame saveGame) {
        return getValue(saveGame) == 1;
    }
    
    /**
     * Scales the uncharged fraction by the multiplied duration: with energy 0.25 and a total of
     * 8000, this returns 0.75 × 8000 = 6000.
     */
    public float getTimeToCharge(SaveGame saveGame) {
        float value = getValue(saveGame);
        float timeToCharge = 1-value;
        return timeToCharge*getTotalChargeTime();
    }
    
    public void use(SaveGame saveGame){
        saveGame.gameData.bowlingBalls.getSpecialBowlingBallData(getNumericIdentifier()).charge.setEnergy(0);    
        setKnownCharged(saveGame, false);
    }
    
    /**
     * Prices only the missing part of the charge and rounds up: with energy 0.4 and a defined cost
     * of 50, this returns ceil(0.6 × 50) = 30.
     */
    public int getChargeCost(SaveGame saveGame){
        return (int)Math.ceil((1-getValue(saveGame))*(CHARGE_OFFSET-chargeCost));
    }
    
    public void charge(SaveGame saveGame) {
        saveGame.gameData.bowlingBalls.getSpecialBowlingBallData(getNumericIdentifier()).charge.setEnergy(1);
        setKnownCharged(saveGame, true);
    }
    
    public float getTotalChargeTime() {
        return chargeDurationMultiplier.getValue(chargeDuration);
    }
    
    /**
     * Does nothing once the ball is charged, and marks it known-charged only when the added amount
     * leaves the energy reading exactly 1.
     */
    public void charge(SaveGame saveGame, float amount) {
        if (!isCharged(saveGame)) {
            EnergyData chargeData = saveGame.gameData.bowlingBalls.getSpecialBowlingBallData(getNumericIdentifier()).charge;
            chargeData.setEnergy(chargeData.getEnergy()+amount);
            if (isCharged(saveGame)) {
                setKnownCharged(saveGame, true);
            }
        }
    }

    /**
     * The multiplier is stored under its identifier, and then the save game is handed this ball so
     * its stored charge time reflects the new multiplier.
     */
    public void addChargeDurationMultiplier(SaveGame saveGame, Object identifier, float multiplier) {
        chargeDurationMultiplier.addMultiplier(identifier, multiplier);
        saveGame.bowlingBalls.updateSpecialBallChargeTimeAndLevelLock(getNumericIdentifier(), this);
    }

    public void removeChargeDurationMultiplier(SaveGame saveGame, Object identifier) {
        chargeDurationMultiplier.removeMultiplier(identifier);
        saveGame.bowlingBalls.updateSpecialBallChargeTimeAndLevelLock(getNumericIdentifier(), this);
    }
    
    static void setCanPlayChargedSound(boolean canPlaySound) {
        canPlayChargedSound = canPlaySound;
    }
    
    /**
     * An unowned ball is always recorded as not charged. The flag is written only when it changes,
     * so the sound plays once on the false-to-true transition and only while the static sound
     * switch is on.
     */
    private void setKnownCharged(SaveGame saveGame, boolean knownCharged) {
        if (!owned(saveGame)) {
            knownCharged = false;
        }
        SpecialBowlingBallData specialData = saveGame.gameData.bowlingBalls.getSpecialBowlingBallData(getNumericIdentifier());
        if (specialData.knownCharged != knownCharged) {
            specialData.knownCharged = knownCharged;
            if (knownCharged && canPlayChargedSound) {
                SoundManager.playSoundEffect("ball_charged.ogg");
            }
        }
    }
}
