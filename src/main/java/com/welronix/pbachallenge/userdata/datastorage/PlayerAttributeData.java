/*
 * Saves the player's experience as one long. Loading accepts it either wrapped in a SecureValue or
 * as a plain long. Saving always writes the plain long, so loading and then saving converts the
 * first form into the second.
 */
package com.welronix.pbachallenge.userdata.datastorage;

import com.welronix.pbachallenge.userdata.SecureValue;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;

public class PlayerAttributeData implements PLSavable {
    public PlayerAttributeData() {}

    public long experience;

    private PlayerAttributeData(PLStateLoader loader) {}
    @Override
    public void initWithStateLoader(PLStateLoader state) {
        // experience may be stored as a SecureValue or as a plain long
        SecureValue sec = (SecureValue) state.getSavable("experience");
        if (sec != null) {
            this.experience = sec.get();
        } else {
            this.experience = state.getLong("experience");
        }
    }

    @Override
    public void saveState(PLStateSaver state) {
        state.putLong("experience", experience);
    }

    public boolean hasNontrivialData() {
        // Zero counts as no data; validate rejects only negative values.
        return experience > 0;
    }
    
    public boolean differsFrom(PlayerAttributeData other) {
        return this.experience != other.experience;
    }
    
    public boolean validate() {
        return experience >= 0;
    }
}
