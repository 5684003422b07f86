/*
 * Holds the player's daily multiplayer challenge state in static fields and keeps it in step with
 * a ChangeTracker under the "dailyInfo" key. Either loadData overload fills the fields from saved
 * data, and rolls ten new rewards from the store's multiplayer payout tiers when no reward types
 * were saved. saveAll and trackChange hand the tracker a DailyInfoChanger snapshot of the fields.
 * In apply and combine, that snapshot decides whether the stored value or the snapshot wins: the
 * higher consecutive-completion count is preferred, and snapshots of the same challenge merge by
 * adding win counts. Scheduled saves reach storage only after the ChangeTracker overload of
 * loadData or saveAll has set the tracker.
 */
package com.welronix.pbachallenge.game.data;

import com.welronix.pbachallenge.game.StoreData;
import com.welronix.pbachallenge.gameservices.ChangeTracker;
import com.welronix.pbachallenge.util.TimeUtils;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Director;
import com.welronix.util.Assert;
import com.welronix.util.Dictionary;
import com.welronix.util.PropertyListFetcher;
import com.welronix.util.Random;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

@Deprecated
public class MultiplayerData
{
    /**
     * Amounts are kept in offset form (AMOUNT_OFFSET minus the configured amount), as
     * RewardSelector produces them; slot i pairs with challengeRewardTypes[i].
     */
    public static final int[] challengeRewardAmounts = new int[10];
    public static final RewardType[] challengeRewardTypes = new RewardType[10];
    public static long dailyChallengeExpireTime;
    public static int consecutiveChallengesCompleted;
    public static int multiplayerWinsToday;
    public static Dictionary challengeData;
    public static boolean challengeCompleted;
    public static List<String> invitedPlayerIDs;
    /**
     * Set by the ChangeTracker overload of loadData and by saveAll; while it is null, the write
     * queued by trackChange does nothing.
     */
    private static ChangeTracker tracker;
    /**
     * True while a main-thread write is queued, so that repeated trackChange calls collapse into
     * one write; read and written only under the class lock.
     */
    private static boolean changeScheduled;

    /**
     * One payout tier: parallel arrays of reward type, offset-form amount and normalized weight,
     * from which pick draws an index at random.
     */
    private static class RewardSelector
    {
        RewardType[] type;
        int[] amount;
        float[] weight;

        public RewardSelector(List<Dictionary> typeDictionaries)
        {
            int n = typeDictionaries.size();
            type = new RewardType[n];
            amount = new int[n];
            weight = new float[n];
            float sum = 0;
            int i = 0;
            for(Dictionary typeDict : typeDictionaries)
            {
                type[i] = RewardType.getReward(typeDict.getString("type"));
                // Stores the amount in offset form, so a configured amount of 100 is held as
                // AMOUNT_OFFSET - 100.
                amount[i] = AMOUNT_OFFSET - typeDict.getInt("amount");
                weight[i] = typeDict.getFloat("weight");
                sum += weight[i];
                i++;
            }
            // Scales the weights so they add up to one; for example, raw weights 1 and 3 become
            // 0.25 and 0.75.
            float scale = 1.0f/sum;
            for(i = 0; i < n; i++)
            {
                weight[i] *= scale;
            }
        }

        /**
         * Subtracts each weight in turn from the random draw and returns the first index at which
         * the draw reaches zero or below. With weights 0.25 and 0.75, a draw of 0.4 leaves 0.15
         * after the first weight and -0.6 after the second, so index 1 is chosen.
         */
        public int pick()
        {
            float r = Random.sharedRandom.nextFloat();
            for(int i = 0; i < type.length; i++)
            {
                r -= weight[i];
                if(r <= 0)
                    return i;
            }
            // Reached only when rounding leaves the draw above zero after every weight; the last
            // entry is used instead.
            return type.length - 1;
        }
    }

    /**
     * The loaders and initWithDictionary write this same value as the literal 928576 for the
     * legacy amount conversion, so the two must stay equal or saved amounts are misread.
     */
    private static final int AMOUNT_OFFSET = 928576;

    /**
     * True once the current time is more than one calendar day past the expiry. The day is added
     * through the calendar in the default time zone, not as a fixed span of milliseconds.
     */
    private static boolean skippedDay(long expireTime)
    {
        GregorianCalendar expire = new GregorianCalendar();
        expire.setTimeInMillis(expireTime);
        expire.add(Calendar.DAY_OF_YEAR, 1);
        return TimeUtils.currentTime() > expire.getTimeInMillis();
    }

    /**
     * Fills the reward slots from index to the end, drawing each slot from the tier at level and
     * moving up one tier per slot, then schedules a save. With three tiers and level 0, slots 0 to
     * 2 use tiers 0 to 2, and slots 3 to 9 all use tier 2 because the level is clamped to the last
     * tier.
     */
    private static void chooseChallengeRewards(int index, int level)
    {
        // The payout tiers are rebuilt from store data on every call.
        RewardSelector[] selectors = loadRewards();
        while(index<challengeRewardAmounts.length)
        {
            level = Math.min(level, selectors.length-1);
            RewardSelector selector = selectors[level];
            int chosen = selector.pick();
            challengeRewardAmounts[index] = selector.amount[chosen];
            challengeRewardTypes[index] = selector.type[chosen];
            level++;
            index++;
        }
        trackChange();
    }

    /**
     * Restores the static fields from the tracker's "dailyInfo" dictionary and remembers the
     * tracker for later writes; invitedPlayerIDs is read even when no dailyInfo exists.
     */
    public static void loadData(ChangeTracker tracker)
    {
        MultiplayerData.tracker = tracker;
        Dictionary dict = (Dictionary) tracker.get("dailyInfo");
        if(dict != null)
        {
            dailyChallengeExpireTime = dict.getLong("dailyChallengeExpireTime");
            consecutiveChallengesCompleted = dict.getInt("consecutiveChallengesCompleted");
            multiplayerWinsToday = dict.getInt("multiplayerWinsToday");
            // The legacy list holds plain amounts, which are turned into offset form here. The
            // fallback of 928576 minus the current value means an entry that won't convert leaves
            // its slot unchanged: 928576 - (928576 - x) is x.
            List list = dict.getList("rewardAmounts");
            if(list != null)
            {
                for(int i = 0, n = Math.min(list.size(), challengeRewardAmounts.length); i<n; i++)
                {
                    challengeRewardAmounts[i] = 928576 - PropertyListFetcher.convertToInt(list.get(i), 928576-challengeRewardAmounts[i]);
                }
            }
            // This list already holds offset form and is read after the legacy one, so it wins for
            // every slot it covers.
            list = dict.getList("rewardAmountsNew");
            if(list != null)
            {
                for(int i = 0, n = Math.min(list.size(), challengeRewardAmounts.length); i<n; i++)
                {
                    challengeRewardAmounts[i] = PropertyListFetcher.convertToInt(list.get(i), challengeRewardAmounts[i]);
                }
            }
            list = dict.getList("rewardTypes");
            if(list != null)
            {
                for(int i = 0, n = Math.min(list.size(), challengeRewardTypes.length); i<n; i++)
                {
                    // Types are saved as enum ordinals; an entry that won't convert becomes the
                    // first enum constant.
                    challengeRewardTypes[i] = RewardType.values()[PropertyListFetcher.convertToInt(list.get(i), 0)];
                }
            }
            // No saved types means no rewards were rolled, so the tiers restart at the start of
            // the current block of five completions; for example, 13 completions give level 10.
            if(challengeRewardTypes[0]==null)
            {
                chooseChallengeRewards(0, consecutiveChallengesCompleted / 5 * 5);
            }

            Dictionary challengeDict = dict.getDictionary("challengeData");
            // A missing challengeData leaves the previous in-memory value in place.
            if(challengeDict != null)
            {
                challengeData = challengeDict;
            }

            challengeCompleted = dict.getBoolean("challengeCompleted");
        }
        invitedPlayerIDs = tracker.getList("invitedPlayers");
    }

    /**
     * Restores the same fields from a plain dictionary and clamps the time and counts to zero or
     * more. The "rewardAmounts" entries are copied as they stand, with no offset conversion, and
     * "rewardAmountsNew" is not read. This overload does not set the tracker.
     */
    public static void loadData(Dictionary dict)
    {
        if(dict == null)
            return;
        dailyChallengeExpireTime = Math.max(dict.getLong("dailyChallengeExpireTime"), 0);
        consecutiveChallengesCompleted = Math.max(dict.getInt("consecutiveChallengesCompleted"), 0);
        multiplayerWinsToday = Math.max(dict.getInt("multiplayerWinsToday"), 0);
        List list = dict.getList("rewardAmounts");
        if(list != null)
        {
            for(int i = 0, n = Math.min(list.size(), challengeRewardAmounts.length); i<n; i++)
            {
                challengeRewardAmounts[i] = PropertyListFetcher.convertToInt(list.get(i), challengeRewardAmounts[i]);
            }
        }
        list = dict.getList("rewardTypes");
        if(list != null)
        {
            for(int i = 0, n = Math.min(list.size(), challengeRewardTypes.length); i<n; i++)
            {
                challengeRewardTypes[i] = RewardType.values()[PropertyListFetcher.convertToInt(list.get(i), 0)];
            }
        }
        if(challengeRewardTypes[0]==null)
        {
            chooseChallengeRewards(0, consecutiveChallengesCompleted / 5 * 5);
        }

        Dictionary challengeDict = dict.getDictionary("challengeData");
        if(challengeDict != null)
        {
            challengeData = challengeDict;
        }

        challengeCompleted = dict.getBoolean("challengeCompleted");

        // Replaces the current list with whatever the dictionary holds under this key.
        invitedPlayerIDs = dict.getList("invitedPlayers");
    }

    /**
     * Queues at most one main-thread write at a time. The flag is cleared inside the runnable
     * before the write, so a change made after that point queues another write.
     */
    private static void trackChange()
    {
        synchronized (MultiplayerData.class)
        {
            if(!changeScheduled)
            {
                changeScheduled = true;
                Director.runOnMainThread("trackChange", new Runnable()
                {

                    public void run()
                    {
                        synchronized (MultiplayerData.class)
                        {
                            changeScheduled = false;
                            if(tracker!=null)
                            {
                                // The snapshot is built when the runnable runs, so it captures the
                                // latest state rather than the state at scheduling time. A win
                                // offset of zero keeps this write from adding to the stored win
                                // count.
                                tracker.change("dailyInfo", new DailyInfoChanger(0));
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Writes a snapshot whose win offset is the whole in-memory wins count, then passes the
     * invited player IDs to the tracker's "invitedPlayers" set.
     */
    public static void saveAll(ChangeTracker tracker)
    {
        MultiplayerData.tracker = tracker;
        // write the data to the tracker
        tracker.change("dailyInfo", new DailyInfoChanger(multiplayerWinsToday));
        List<String> playerIDs = invitedPlayerIDs;
        if(playerIDs != null)
            tracker.addToSetAsIncrement("invitedPlayers", playerIDs);
    }

    /**
     * Snapshot of the daily state that the tracker either applies to the stored "dailyInfo" value
     * or combines with another pending snapshot. multiplayerWinsOffset is a count to add to the
     * stored wins when both describe the same challenge, not a total.
     */
    private static class DailyInfoChanger implements ChangeTracker.Change
    {
        private long dailyChallengeExpireTime;
        private int consecutiveChallengesCompleted;
        private int[] challengeRewardAmounts = new int[10];
        private RewardType[] challengeRewardTypes = new RewardType[10];
        private int multiplayerWinsOffset;
        private Dictionary challengeData;
        private boolean challengeCompleted;

        public DailyInfoChanger(int multiplayerWinsToday)
        {
            dailyChallengeExpireTime = MultiplayerData.dailyChallengeExpireTime;
            consecutiveChallengesCompleted = MultiplayerData.consecutiveChallengesCompleted;
            multiplayerWinsOffset = multiplayerWinsToday;
            System.arraycopy(MultiplayerData.challengeRewardAmounts, 0, challengeRewardAmounts, 0, challengeRewardAmounts.length);
            System.arraycopy(MultiplayerData.challengeRewardTypes, 0, challengeRewardTypes, 0, challengeRewardTypes.length);
            // challengeData is the same dictionary object, not a copy, whereas the two arrays
            // above are copied.
            challengeData = MultiplayerData.challengeData;
            challengeCompleted = MultiplayerData.challengeCompleted;
        }

        /**
         * Leaves every field at its default; initWithStateLoader is what fills them.
         */
        public DailyInfoChanger(PLStateLoader loader)
        {
        }

        public void saveState(PLStateSaver saver) throws StateSaverException
        {
            writeToDictionary(saver);
        }

        /**
         * Amounts go only under "rewardAmountsNew", in offset form, and the win offset goes under
         * "multiplayerWinsToday". Null types are skipped, so the types list can hold fewer than
         * ten entries, and canBeMergedWith then rejects it.
         */
        private void writeToDictionary(Dictionary dict)
        {
            dict.putLong("dailyChallengeExpireTime", dailyChallengeExpireTime);
            dict.putInt("consecutiveChallengesCompleted", consecutiveChallengesCompleted);
            dict.putInt("multiplayerWinsToday", multiplayerWinsOffset);
            List list = new ArrayList();
            for(int value: challengeRewardAmounts)
            {
                list.add(value);
            }
            dict.putList("rewardAmountsNew", list);

            list = new ArrayList();
            for(RewardType type: challengeRewardTypes)
            {
                if(type!=null)
                    list.add(type.ordinal());
            }
            dict.putList("rewardTypes", list);
            dict.put("challengeData", challengeData);
            dict.putBoolean("challengeCompleted", challengeCompleted);
        }

        public void initWithStateLoader(PLStateLoader loader) throws StateSaverException
        {
            initWithDictionary(loader);

        }

        /**
         * Reads the same keys, with the same legacy conversion, as the ChangeTracker loadData, but
         * into this snapshot; unlike the loaders, it sets challengeData to whatever the dictionary
         * holds, even when that entry is absent.
         */
        private void initWithDictionary(Dictionary dict)
        {
            dailyChallengeExpireTime = dict.getLong("dailyChallengeExpireTime");
            consecutiveChallengesCompleted = dict.getInt("consecutiveChallengesCompleted");
            multiplayerWinsOffset = dict.getInt("multiplayerWinsToday");
            List list = dict.getList("rewardAmounts");
            if(list != null)
            {
                for(int i = 0, n = Math.min(list.size(), challengeRewardAmounts.length); i<n; i++)
                {
                    challengeRewardAmounts[i] = 928576 - PropertyListFetcher.convertToInt(list.get(i), 928576 - challengeRewardAmounts[i]);
                }
            }
            list = dict.getList("rewardAmountsNew");
            if(list != null)
            {
                for(int i = 0, n = Math.min(list.size(), challengeRewardAmounts.length); i<n; i++)
                {
                    challengeRewardAmounts[i] = PropertyListFetcher.convertToInt(list.get(i), challengeRewardAmounts[i]);
                }
            }
            list = dict.getList("rewardTypes");
            if(list != null)
            {
                for(int i = 0, n = Math.min(list.size(), challengeRewardTypes.length); i<n; i++)
                {
                    challengeRewardTypes[i] = RewardType.values()[PropertyListFetcher.convertToInt(list.get(i), 0)];
                }
            }
            // With no saved types, every slot falls back to EXP with a fixed offset-form amount
            // instead of rolling new rewards.
            if(challengeRewardTypes[0]==null)
            {
                Assert.isTrue(false, "No reward types loaded");
                for(int i = 0; i< challengeRewardTypes.length; i++)
                {
                    challengeRewardTypes[i] = RewardType.EXP;
                    challengeRewardAmounts[i] = 928426;
                }
            }
            challengeData = dict.getDictionary("challengeData");
            challengeCompleted = dict.getBoolean("challengeCompleted");
        }

        /**
         * Chooses the new stored value from the existing one. A side is stale when it is past its
         * expiry without completion, or more than a day past its expiry; a stale snapshot keeps
         * the stored value, and a stale stored value is replaced. Otherwise the higher consecutive
         * count wins. On a tie, identical challenges merge, a completed side beats an uncompleted
         * one, and a later expiry wins. A completed snapshot that expired at noon is therefore
         * still applied at six that evening.
         */
        public Object apply(Object value)
        {
            long currentTime = TimeUtils.currentTime();
            if((dailyChallengeExpireTime < currentTime && !challengeCompleted) || skippedDay(dailyChallengeExpireTime))
            {
                return value;
            }
            // If the stored value doesn't convert to a dictionary, this snapshot replaces it.
            Dictionary mergeInto = PropertyListFetcher.convertToDictionary(value, null);
            if(mergeInto != null)
            {
                long existingExpiration = mergeInto.getLong("dailyChallengeExpireTime");
                boolean existingCompletedChallenge = mergeInto.getBoolean("challengeCompleted");
                if((existingExpiration < currentTime && !existingCompletedChallenge) || skippedDay(existingExpiration))
                {
                    // the existing one is expired, so replace it
                    return makeDictionaryFromThis();
                }
                int existingConsecutiveCompleted = mergeInto.getInt("consecutiveChallengesCompleted");
                if(existingConsecutiveCompleted > consecutiveChallengesCompleted)
                {
                    // the data in the tracker is newer than we have here, so don't overwrite it
                    return value;
                }
                else if(existingConsecutiveCompleted < consecutiveChallengesCompleted)
                {
                    // the data in the tracker is older than what we have here, so overwrite it
                    return makeDictionaryFromThis();
                }
                else
                {
                    // They've got the same daily challenge information
                    if(canBeMergedWith(mergeInto))
                    {
                        // we can to be merged by just adding the number of multiplayer wins
                        return makeDictionaryByMergingWith(mergeInto);
                    }
                    else if(challengeCompleted && !existingCompletedChallenge)
                    {
                        // we must have completed the challenge but they might not have, so preserve our data
                        return makeDictionaryFromThis();
                    }
                    else if(existingCompletedChallenge || existingExpiration > dailyChallengeExpireTime)
                    {
                        // they completed the challenge or are supposed to expire later, so preserve their data
                        return value;
                    }
                    else
                    {
                        // they haven't completed the challenge and expire no later, so preserve our data
                        return makeDictionaryFromThis();
                    }
                }
            }
            else
                return makeDictionaryFromThis();
        }

        /**
         * Keeps this snapshot's fields, adds the stored win count to the offset and ORs the two
         * completion flags; for example, 3 stored wins and an offset of 2 give 5.
         */
        private Dictionary makeDictionaryByMergingWith(Dictionary dict)
        {
            Dictionary newDict = makeDictionaryFromThis();
            newDict.putInt("multiplayerWinsToday", dict.getInt("multiplayerWinsToday") + multiplayerWinsOffset);
            newDict.putBoolean("challengeCompleted", challengeCompleted || dict.getBoolean("challengeCompleted"));
            return newDict;
        }

        private Dictionary makeDictionaryFromThis()
        {
            Dictionary newDict = new Dictionary();
            writeToDictionary(newDict);
            return newDict;
        }

        /**
         * The same challenge means the same expiry and count, ten matching offset-form amounts and
         * type ordinals, and equal challengeData. Win counts and completion are not compared,
         * because those are what a merge combines. The -1 fallback makes a type entry that won't
         * convert a mismatch, since ordinals are never negative.
         */
        private boolean canBeMergedWith(Dictionary dict)
        {
            if(dailyChallengeExpireTime != dict.getLong("dailyChallengeExpireTime"))
                return false;
            if(consecutiveChallengesCompleted != dict.getInt("consecutiveChallengesCompleted"))
                return false;
            List list = dict.getList("rewardAmounts");
            List newList = dict.getList("rewardAmountsNew");
            List typeList = dict.getList("rewardTypes");
            int n = challengeRewardAmounts.length;
            if(newList == null || typeList == null || newList.size() != n || typeList.size() != n)
            {
                return false;
            }
            for(int i = 0; i<n; i++)
            {
                // The offset-form list takes precedence over the legacy list, as in the loaders.
                int amount = PropertyListFetcher.convertToInt(newList.get(i), -1);
                if(amount != challengeRewardAmounts[i] || PropertyListFetcher.convertToInt(typeList.get(i), -1) != challengeRewardTypes[i].ordinal())
                    return false;
            }
            Dictionary dataDict = dict.getDictionary("challengeData");
            if(!dataDict.equals(challengeData))
                return false;
            return true;
        }

        /**
         * Applies the same test to another pending snapshot, comparing the in-memory arrays
         * directly and the types by identity.
         */
        private boolean canBeMergedWith(DailyInfoChanger change)
        {
            if(dailyChallengeExpireTime != change.dailyChallengeExpireTime)
                return false;
            if(consecutiveChallengesCompleted != change.consecutiveChallengesCompleted)
                return false;
            int[] amounts2 = change.challengeRewardAmounts;
            RewardType[] types2 = change.challengeRewardTypes;
            for(int i = 0; i<challengeRewardAmounts.length; i++)
            {
                if(amounts2[i] != challengeRewardAmounts[i] || types2[i] != challengeRewardTypes[i])
                    return false;
            }
            if(!change.challengeData.equals(challengeData))
                return false;
            return true;
        }

        /**
         * Folds two pending snapshots into one with the same precedence as apply: a stale side
         * loses, a higher consecutive count wins, and on a tie a completed or later-expiring side
         * is kept. When both describe the same challenge, this snapshot absorbs the other's win
         * offset and completion and is returned, so it is changed in place.
         */
        public ChangeTracker.Change combine(ChangeTracker.Change otherChange)
        {
            if(otherChange instanceof DailyInfoChanger)
            {
                DailyInfoChanger otherDailyInfo = (DailyInfoChanger)otherChange;
                long currentTime = TimeUtils.currentTime();
                if((dailyChallengeExpireTime < currentTime && !challengeCompleted) || skippedDay(dailyChallengeExpireTime))
                {
                    return otherChange;
                }
                if((otherDailyInfo.dailyChallengeExpireTime < currentTime && !otherDailyInfo.challengeCompleted) || skippedDay(otherDailyInfo.dailyChallengeExpireTime))
                {
                    return this;
                }
                if(otherDailyInfo.consecutiveChallengesCompleted > consecutiveChallengesCompleted)
                {
                    // the data in the tracker is newer than we have here, so don't overwrite it
                    return otherChange;
                }
                else if(otherDailyInfo.consecutiveChallengesCompleted < consecutiveChallengesCompleted)
                {
                    // the data in the tracker is older than what we have here, so overwrite it
                    return this;
                }
                else
                {
                    // They've got the same daily challenge information
                    if(canBeMergedWith(otherDailyInfo))
                    {
                        // we can to be merged by just adding the number of multiplayer wins
                        multiplayerWinsOffset += otherDailyInfo.multiplayerWinsOffset;
                        challengeCompleted = challengeCompleted || otherDailyInfo.challengeCompleted;
                        return this;
                    }
                    else if(challengeCompleted && !otherDailyInfo.challengeCompleted)
                    {
                        // we must have completed the challenge but they might not have, so preserve our data
                        return this;
                    }
                    else if(!otherDailyInfo.challengeCompleted && otherDailyInfo.dailyChallengeExpireTime <= dailyChallengeExpireTime)
                    {
                        // they haven't completed the challenge and expire no later, so preserve our data
                        return this;
                    }
                    else
                    {
                        // they completed the challenge or are supposed to expire later, so preserve their data
                        return otherChange;
                    }
                }
            }
            else
            {
                // A pending change of any other kind gives way to this snapshot.
                return this;
            }
        }

        /**
         * Returns false only when the stored value is a dictionary for the same challenge, no wins
         * are to be added, and this snapshot does not newly mark the challenge complete; in that
         * case applying would change nothing that counts.
         */
        public boolean relevant(Object oldValue)
        {
            if(!(oldValue instanceof Dictionary))
                return true;
            if(multiplayerWinsOffset > 0)
                return true;
            Dictionary dict = (Dictionary)oldValue;
            if(!canBeMergedWith(dict))
                return true;
            return challengeCompleted && !dict.getBoolean("challengeCompleted");
        }
    }

    /**
     * Reads the store's "payouts" list under "multiplayer", which holds one list of reward
     * dictionaries per tier, and builds one selector per tier in order, so a tier's index matches
     * the level chooseChallengeRewards uses.
     */
    private static RewardSelector[] loadRewards()
    {
        List<List<Dictionary>> rewardDicts = StoreData.getStoreData().getDictionary("multiplayer").getList("payouts");
        RewardSelector[] result = new RewardSelector[rewardDicts.size()];
        int i = 0;
        for (List<Dictionary> typeDicts : rewardDicts)
        {
            result[i++] = new RewardSelector(typeDicts);
        }
        return result;
    }
}
