/*
 * Saves the date of the last bad-throw mulligan; both constructors default it to the epoch
 * (Date(0)), so it starts non-null even when a loaded save lacks it.
 */
package com.welronix.pbachallenge.userdata.datastorage;

import com.welronix.pbachallenge.userdata.saving.ReflectionPLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;

import java.util.Date;

public class MulliganData extends ReflectionPLSavable {

    public Date lastBadThrowMulliganDate;
    
    public MulliganData() {
        super(null);
        lastBadThrowMulliganDate = new Date(0);
    }
    
    public MulliganData(PLStateLoader state) {
        super(state);
        if (lastBadThrowMulliganDate == null) {
            lastBadThrowMulliganDate = new Date(0);
        }
    }
}
