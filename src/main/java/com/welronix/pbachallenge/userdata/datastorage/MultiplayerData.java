/*
 * Saved multiplayer state: challenge reward slots (ten for a new object), the daily challenge
 * expiry and streak, today's wins, invited player ids and optional challenge data, all loaded and
 * saved through ReflectionPLSavable. The override of initWithStateLoader normalizes an empty
 * challengeData after loading. hasNontrivialData, differsFrom and validate inspect a copy without
 * changing it.
 */
package com.welronix.pbachallenge.userdata.datastorage;

import com.welronix.pbachallenge.game.data.RewardType;
import com.welronix.pbachallenge.userdata.saving.OptionalField;
import com.welronix.pbachallenge.userdata.saving.ReflectionPLSavable;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.util.Dictionary;
import com.welronix.util.ObjectUtil;

import java.util.ArrayList;

public class MultiplayerData extends ReflectionPLSavable {

    public int[] challengeRewardAmounts = new int[10];
    public RewardType[] challengeRewardTypes = new RewardType[10];
    public long dailyChallengeExpireTime;
    public int consecutiveChallengesCompleted;    
    
    public int multiplayerWinsToday;
    
    public ArrayList<String> invitedPlayerIDs;    

    public boolean challengeCompleted;    

    @OptionalField
    public Dictionary challengeData;
    
    @OptionalField
    public boolean notifiedOfSpecialDeactivation;
    
    public MultiplayerData() {
        super(null);
        invitedPlayerIDs = new ArrayList<>();
    }

    public MultiplayerData(PLStateLoader state) {
        super(state);
    }

    @Override
    public void initWithStateLoader(PLStateLoader state) throws StateSaverException {
        super.initWithStateLoader(state);
        // A loaded empty dictionary becomes null, so in differsFrom it compares equal to an absent
        // one.
        if (challengeData != null && challengeData.size() == 0) {
            challengeData = null;
        }
    }
    
    /**
     * Ignores the expiry time, the reward arrays and challengeData; throws NullPointerException if
     * invitedPlayerIDs is null.
     */
    public boolean hasNontrivialData() {
        return consecutiveChallengesCompleted != 0 || 
                multiplayerWinsToday != 0 || 
                challengeCompleted ||
                invitedPlayerIDs.size() != 0;
    }
    
    public boolean differsFrom(MultiplayerData other) {
        // Leaves out the reward arrays and notifiedOfSpecialDeactivation; other must be non-null.
        return this.dailyChallengeExpireTime != other.dailyChallengeExpireTime ||
            this.consecutiveChallengesCompleted != other.consecutiveChallengesCompleted ||
            this.multiplayerWinsToday != other.multiplayerWinsToday ||
            !ObjectUtil.isEqual(this.challengeData, other.challengeData) ||
            this.challengeCompleted != other.challengeCompleted ||
            !this.invitedPlayerIDs.equals(other.invitedPlayerIDs);
    }
    
    public boolean validate() {
        // Only the no-argument constructor creates this list, so a loaded object has it only if
        // the stored data supplies it.
        return invitedPlayerIDs != null;
    }
}
