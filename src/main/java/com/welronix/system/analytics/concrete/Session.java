/*
 * Holds one app session: an ID, start, latest and end timestamps, accumulated length and an
 * app-config ID. It reads and writes itself in three layouts chosen by two flags: session tracker,
 * continued session, or a started session. read and write return an array of the timestamps
 * involved, which check folds into a single number. resumedTimestamp is never serialized but is
 * copied and compared, and drives the live total in getTotalSessionMillis.
 */
package com.welronix.system.analytics.concrete;

import android.os.SystemClock;

import com.welronix.system.time.TimeManager;
import com.welronix.system.time.Timestamp;
import com.welronix.util.ExtendedDataInputStream;
import com.welronix.util.ExtendedDataOutputStream;
import com.welronix.util.ObjectUtil;

import java.io.IOException;

public class Session
{
    /**
     * Subtracted from current Unix seconds in newAppSessionID to make smaller IDs.
     */
    private static long SESSION_ID_EPOCH = 1356069600;

    private long appSessionID;
    private Timestamp startTime;
    private Timestamp latestTime;
    private Timestamp endTime;
    private int lengthInMillis;
    /**
     * 0 means "not set": read leaves it unchanged and the merge below ignores it when 0.
     */
    private long appConfigID;
    
    // A temporary field that allows to track how long this session has been running.
    // This field, which should never be included in writes, is set to 0 normally and
    // set to the result of elapsedRealtime() when the session is resumed.
    private long resumedTimestamp;
    
    
    //===============================================================
    // init
    //===============================================================

    public Session()
    {
    }
    
    /**
     * Copies field by field; the Timestamp references are shared with the source, not duplicated.
     */
    public Session(Session s)
    {
        this();
        this.appSessionID = s.appSessionID;
        this.startTime = s.startTime;
        this.latestTime = s.latestTime;
        this.endTime = s.endTime;
        this.lengthInMillis = s.lengthInMillis;
        this.appConfigID = s.appConfigID;
        this.resumedTimestamp = s.resumedTimestamp;
    }
    
    
    /**
     * Starts from this session and takes from the other only an end time that is non-null, a
     * config ID that is non-zero and a length that is non-zero. ID, start, latest and
     * resumedTimestamp stay as they are. For example, this length 5000 and incoming 0 keeps 5000.
     */
    public Session copyAndMergeAfterSessionStarted(Session sessionWithNewData)
    {
        Session newSession = new Session(this);
        if(sessionWithNewData.getEndTime() != null)
            newSession.setEndTime(sessionWithNewData.getEndTime());
        if(sessionWithNewData.getAppConfigID() != 0)
            newSession.setAppConfigID(sessionWithNewData.getAppConfigID());
        if(sessionWithNewData.getLengthInMillis() != 0)
            newSession.setLengthInMillis(sessionWithNewData.getLengthInMillis());
        return newSession;
    }
    
    
    //===============================================================
    // getters and setters
    //===============================================================

    public long getAppSessionID()
    {
        return appSessionID;
    }

    public void setAppSessionID(long appSessionID)
    {
        this.appSessionID = appSessionID;
    }

    public Timestamp getStartTime()
    {
        return startTime;
    }
    public void setStartTime(Timestamp startTime)
    {
        this.startTime = startTime;
    }
    public Timestamp getLatestTime()
    {
        return latestTime;
    }
    public void setLatestTime(Timestamp latestTime)
    {
        this.latestTime = latestTime;
    }
    public Timestamp getEndTime()
    {
        return endTime;
    }
    public void setEndTime(Timestamp endTime)
    {
        this.endTime = endTime;
    }
    
    public int getLengthInMillis()
    {
        return lengthInMillis;
    }

    public void setLengthInMillis(int lengthInMillis)
    {
        this.lengthInMillis = lengthInMillis;
    }

    public void incrementLengthInMillis(int millisToAdd)
    {
        // Plain int addition, so a total past Integer.MAX_VALUE milliseconds wraps negative.
        setLengthInMillis(lengthInMillis + millisToAdd);
    }

    public long getAppConfigID()
    {
        return appConfigID;
    }

    public void setAppConfigID(long appConfigID)
    {
        this.appConfigID = appConfigID;
    }
    
    public long getResumedTimestamp()
    {
        return resumedTimestamp;
    }
    
    public void setResumedTimestamp(long resumedTimestamp)
    {
        this.resumedTimestamp = resumedTimestamp;
    }
    

    
    //===============================================================
    // reading/writing/checking/equals
    //===============================================================
    
    public Object read(long appSessionID, ExtendedDataInputStream eis, boolean forSessionTracker, boolean forContinuedSession) throws IOException
    {
        // Field order must mirror write. Write puts the ID first in every layout, but here it
        // arrives as a parameter, so the caller has read it already. Tracker: start, latest, end,
        // length. Continued: config ID, end. Started: config ID, start, end.
        Object[] checkInfo = null;
        if(forSessionTracker)
        {
            setAppSessionID(appSessionID);
            Timestamp startTime = eis.readTimestamp();
            Timestamp latestTime = eis.readTimestamp();
            Timestamp endTime = eis.readTimestamp();
            setStartTime(startTime);
            setLatestTime(latestTime);
            setEndTime(endTime);
            // The unsigned value is narrowed to int, so readings above Integer.MAX_VALUE become
            // negative.
            setLengthInMillis((int)eis.readUnsignedInt());
            checkInfo = new Object[] {startTime, latestTime, endTime};
        }
        else
        {
            if(forContinuedSession)
            {
                setAppSessionID(appSessionID);
                long appConfigID = eis.readUnsignedInt();
                // A stored 0 leaves any existing config ID in place instead of clearing it.
                if(appConfigID != 0)
                    setAppConfigID(appConfigID);
                Timestamp endTime = eis.readTimestamp();
                setEndTime(endTime);
                // Nulls mark timestamps absent from this layout; check substitutes fixed constants
                // for them.
                checkInfo = new Object[] {null, null, endTime};
            }
            else
            {
                setAppSessionID(appSessionID);
                long appConfigID = eis.readUnsignedInt();
                if(appConfigID != 0)
                    setAppConfigID(appConfigID);
                Timestamp startTime = eis.readTimestamp();
                setStartTime(startTime);
                Timestamp endTime = eis.readTimestamp();
                setEndTime(endTime);
                checkInfo = new Object[] {startTime, null, endTime};
            }
        }
        
        return checkInfo;
    }
    
    
    public Object write(ExtendedDataOutputStream eos, Long timeToUse, boolean forSessionTracker, boolean forContinuedSession) throws IOException
    {
        // Each timestamp is converted with timeToUse and the analytics source before writing. The
        // returned array holds the converted values, so a check matching the stream must use this
        // array, not the fields.
        TimeManager timeManager = TimeManager.getInstance();
        Object[] checkInfo = null;
        if(forSessionTracker)
        {
            Timestamp usedStartTime = timeManager.convertAnyTimestamp(getStartTime(), timeToUse, ConcreteAnalytics.TIMESTAMP_SOURCE);
            Timestamp usedLatestTime = timeManager.convertAnyTimestamp(getLatestTime(), timeToUse, ConcreteAnalytics.TIMESTAMP_SOURCE);
            Timestamp usedEndTime = timeManager.convertAnyTimestamp(getEndTime(), timeToUse, ConcreteAnalytics.TIMESTAMP_SOURCE);
            eos.writeUnsignedInt(getAppSessionID());
            eos.writeTimestamp(usedStartTime);
            eos.writeTimestamp(usedLatestTime);
            eos.writeTimestamp(usedEndTime);
            eos.writeUnsignedInt(getLengthInMillis());
            checkInfo = new Object[] {usedStartTime, usedLatestTime, usedEndTime};
        }
        else
        {
            if(forContinuedSession)
            {
                eos.writeUnsignedInt(getAppSessionID());
                // Written even when 0, which read then treats as "keep current".
                eos.writeUnsignedInt(getAppConfigID());
                Timestamp usedEndTime = timeManager.convertAnyTimestamp(getEndTime(), timeToUse, ConcreteAnalytics.TIMESTAMP_SOURCE);
                eos.writeTimestamp(usedEndTime);
                checkInfo = new Object[] {null, null, usedEndTime};
            }
            else
            {
                eos.writeUnsignedInt(getAppSessionID());
                eos.writeUnsignedInt(getAppConfigID());
                Timestamp usedStartTime = timeManager.convertAnyTimestamp(getStartTime(), timeToUse, ConcreteAnalytics.TIMESTAMP_SOURCE);
                Timestamp usedEndTime = timeManager.convertAnyTimestamp(getEndTime(), timeToUse, ConcreteAnalytics.TIMESTAMP_SOURCE);
                eos.writeTimestamp(usedStartTime);
                eos.writeTimestamp(usedEndTime);
                checkInfo = new Object[] {usedStartTime, null, usedEndTime};
            }
        }
        
        return checkInfo;
    }
    
    
    public long check(Object checkInfo)
    {
        Object[] checkList = (Object[]) checkInfo;
        Timestamp startTime = (Timestamp)checkList[0];
        Timestamp latestTime = (Timestamp)checkList[1];
        Timestamp endTime = (Timestamp)checkList[2];

        // Sums parts of the ID, timestamps and length, using 123, 223 and 456 for missing
        // timestamps, then truncates to int. Example: ID 300, all timestamps null, length 27 gives
        // 100 + 123 + 223 + 456 + 1 = 903.
        long check = appSessionID / 3 +
            (startTime != null ? (startTime.check() / 2) :  123) + 
            (latestTime != null ? (latestTime.check() / 4) : 223) + 
            (endTime != null ? (endTime.check() / 4) : 456) + (lengthInMillis % 13);
        
        return (int)check;
    }
    
    
    @Override
    public boolean equals(Object other)
    {
        if(!(other instanceof Session))
            return false;
        
        Session o = (Session)other;
        // Includes resumedTimestamp, so a running and a paused copy with the same stored data are
        // unequal.
        return appSessionID == o.appSessionID &&
            lengthInMillis == o.lengthInMillis &&
            appConfigID == o.appConfigID &&
            resumedTimestamp == o.resumedTimestamp &&
            ObjectUtil.isEqual(startTime, o.startTime) &&
            ObjectUtil.isEqual(latestTime, o.latestTime) &&
            ObjectUtil.isEqual(endTime, o.endTime);
    }


    //===============================================================
    // utility
    //===============================================================
    

    @Override
    public String toString()
    {
        // End time is printed before latest time.
        return ("Session: " +
                appSessionID + 
                " - " + 
                startTime + 
                " - " + 
                endTime + 
                " - " + 
                latestTime + 
                " - " + 
                lengthInMillis + 
                " - " + 
                appConfigID);
    }


    public static long newAppSessionID()
    {
        // Seconds since the Unix epoch, offset by SESSION_ID_EPOCH. For example, 1356069600 + 500
        // gives 500. If the clock reads at or before that value, the raw seconds are returned
        // instead.
        long returnID = System.currentTimeMillis() / 1000;
        long convertedID =  (returnID - SESSION_ID_EPOCH);
        if(convertedID <= 0)
            return returnID;
        else
            return convertedID;
    }


    public int getTotalSessionMillis()
    {
        // A zero resumedTimestamp means not running, so only the stored length counts. Otherwise
        // the time since resume is added: length 4000, resumed at 10000, elapsedRealtime 12500
        // gives 6500.
        if(resumedTimestamp == 0)
            return lengthInMillis;
        else
            return lengthInMillis + (int)(SystemClock.elapsedRealtime() - resumedTimestamp);
    }


}
