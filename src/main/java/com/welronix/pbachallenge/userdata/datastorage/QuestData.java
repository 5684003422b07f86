/*
 * Stores tracked-event records keyed by event ID and offers lookup, comparison, validation and
 * pruning over them. The no-argument constructor starts with an empty dictionary, while the loader
 * constructor does not create eventData itself.
 */
package com.welronix.pbachallenge.userdata.datastorage;

import com.welronix.pbachallenge.userdata.saving.ReflectionPLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.util.Dictionary;

import java.util.ArrayList;
import java.util.Set;

public class QuestData extends ReflectionPLSavable
{
    private Dictionary eventData;
    
    public QuestData()
    {
        super(null);
        eventData = new Dictionary();
    }
    
    public QuestData(PLStateLoader state)
    {
        super(state);
    }
    
    public TrackedEventData getEventData(String eventID)
    {
        // The cast throws ClassCastException if the stored value is not a TrackedEventData.
        return (TrackedEventData)eventData.get(eventID);
    }
    
    public void putEventData(String eventID, TrackedEventData data)
    {
        eventData.put(eventID, data);
    }
    
    public boolean hasNontrivialData()
    {
        return eventData.size() > 0;
    }
    
    public boolean differsFrom(QuestData other)
    {
        // Uses the dictionary's equals, so other must not be null.
        return !this.eventData.equals(other.eventData);
    }
    
    public boolean validate()
    {
        // Stops at the first invalid record; an empty dictionary validates as true.
        for (String questName : eventData.keySet())
        {
            TrackedEventData questData = (TrackedEventData) eventData.get(questName);
            if (!questData.validate())
            {
                return false;
            }
        }
        
        return true;
    }

    public void retainOnlyQuestsWithMilestoneIDs(Set<String> validMilestoneIDs)
    {
        // Keys are collected first and removed in a second pass, so the key set is not changed
        // while it is being iterated.
        ArrayList<String> removeEvents = new ArrayList<String>();

        for (String eventName : eventData.keySet())
        {
            if (!validMilestoneIDs.contains(eventName))
            {
                removeEvents.add(eventName);
            }
        }

        for (String eventName : removeEvents)
        {
            eventData.remove(eventName);
        }
    }
}
