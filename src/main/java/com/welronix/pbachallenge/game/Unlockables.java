/*
 * Tracks which opponents, locations, oil patterns and circuits a player has unlocked. An item
 * counts as unlocked when the SaveGame inventory holds a positive count of its numeric ID. Each
 * Type constant lists its unlockable IDs and maps string identifiers to them. The deprecated path
 * instead keeps a per-Type set of string identifiers, loaded from and saved to a ChangeTracker
 * under the Type's name. Unlocking through either setLocked posts UNLOCKED_NOTIFICATION with the
 * type, identifier and reason in its dictionary.
 */
package com.welronix.pbachallenge.game;

import com.welronix.pbachallenge.game.data.Circuit;
import com.welronix.pbachallenge.gameservices.ChangeTracker;
import com.welronix.pbachallenge.userdata.InventoryManager;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.util.Dictionary;
import com.welronix.util.NotificationCenter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class Unlockables {

    /**
     * Keys and reason values for the dictionary carried by UNLOCKED_NOTIFICATION;
     * initializeWithData always uses the other reason.
     */
    public static final String UNLOCKED_NOTIFICATION = "PBUnlockablesUnlocked";
    public static final String UNLOCKED_TYPE_KEY = "type";
    public static final String UNLOCKED_ID_KEY = "id";
    public static final String UNLOCKED_REASON_KEY = "why";
    public static final String UNLOCKED_REASON_EARNED = "earned";
    public static final String UNLOCKED_REASON_OTHER = "other";

    public enum Type {
        /**
         * Each constant supplies its own ID list, count and name-to-ID lookup. convertIdentifier
         * delegates to the owning class's lookup, so an unknown name behaves as that lookup does.
         */
        OPPONENT {
            @Override
            public int getUnlockableCount(SaveGame game) {
                return ComputerPlayer.getUnlockablePlayerCount(game);
            }

            @Override
            public int[] getUnlockables(SaveGame game) {
                return ComputerPlayer.getUnlockablePlayers();
            }

            @Override
            public int convertIdentifier(String identifier) {
                return ComputerPlayer.getPlayer(identifier).getNumericIdentifier();
            }
        },
        LOCATION {
            @Override
            public int getUnlockableCount(SaveGame game) {
                return Location.getAvailableLocationCount(game);
            }

            @Override
            public int[] getUnlockables(SaveGame game) {
                return Location.getAvailableLocations(game);
            }

            @Override
            public int convertIdentifier(String identifier) {
                return Location.getLocation(identifier).getNumericIdentifier();
            }
        },
        OIL_PATTERN {
            @Override
            public int getUnlockableCount(SaveGame game) {
                return OilPattern.values().length;
            }

            @Override
            public int[] getUnlockables(SaveGame game) {
                return OilPattern.getItemIDs();
            }

            @Override
            public int convertIdentifier(String identifier) {
                return OilPattern.oilPatternNamed(identifier).getNumericIdentifier();
            }
        },
        CIRCUIT {
            @Override
            public int getUnlockableCount(SaveGame game) {
                return Circuit.getUnlockableCircuitCount(game);
            }

            @Override
            public int[] getUnlockables(SaveGame game) {
                return Circuit.getUnlockableCircuitIDs();
            }

            @Override
            public int convertIdentifier(String identifier) {
                return Circuit.getCircuitByName(identifier).getNumericIdentifier();
            }
        };

        public abstract int[] getUnlockables(SaveGame game);
        public abstract int convertIdentifier(String identifier);

        public int getUnlockableCount(SaveGame game) {
            return getUnlockables(game).length;
        }

        /**
         * Counts the IDs from getUnlockables that have a positive inventory count, so an empty
         * list gives 0. Each constant computes getUnlockableCount separately, so the two counts
         * come from different sources.
         */
        public int getUnlockedCount(SaveGame game) {
            int result = 0;
            InventoryManager inventory = game.inventory;
            for (int id : getUnlockables(game)) {
                if (inventory.get(id) > 0) {
                    result++;
                }
            }
            return result;
        }

        @Deprecated
        private HashSet<String> unlockedIdentifiers = new HashSet<String>();
    }

    public static boolean isUnlocked(SaveGame game, Type type, String identifier) {
        // Any count above zero means unlocked, so a count of 3 is treated the same as 1.
        return game.inventory.get(type.convertIdentifier(identifier)) > 0;
    }

    // TODO: This probably shouldn't be public
    @Deprecated
    public static void setLocked(Type type, String identifier, boolean locked, String why) {
        // HashSet add and remove report whether membership changed, so repeating a call posts no
        // second notification and makes no second markDirty call.
        boolean didChange;
        if (locked) {
            didChange = type.unlockedIdentifiers.remove(identifier);
        } else {
            didChange = type.unlockedIdentifiers.add(identifier);
        }

        if (didChange && !locked) {
            NotificationCenter.getDefaultCenter().postNotification(UNLOCKED_NOTIFICATION, null, Dictionary.dictionaryWithObjectsAndKeys(type, UNLOCKED_TYPE_KEY, identifier, UNLOCKED_ID_KEY, why, UNLOCKED_REASON_KEY));
        }

        if (didChange) {
            PersistentData.markDirty(16);
        }
    }

    // TODO: This probably shouldn't be public
    public static void setLocked(SaveGame game, Type type, String identifier, boolean locked, String why) {
        int item = type.convertIdentifier(identifier);
        int count = game.inventory.get(item);
        // Acts only when the current state differs from the requested one. Locking with a count of
        // 3 spends all 3 to reach 0, and unlocking with a count of 0 awards 1 and notifies.
        // Locking at 0 or unlocking at 2 does nothing.
        if (locked != (count == 0)) {
            if (locked) {
                game.inventory.spend(item, count);
            } else {
                game.inventory.awardInGame(item, 1);
                NotificationCenter.getDefaultCenter().postNotification(UNLOCKED_NOTIFICATION, null, Dictionary.dictionaryWithObjectsAndKeys(type, UNLOCKED_TYPE_KEY, identifier, UNLOCKED_ID_KEY, why, UNLOCKED_REASON_KEY));
            }
        }
    }

    @Deprecated
    public static HashSet<String> getUnlockedItems(Type type) {
        return type.unlockedIdentifiers;
    }

    @Deprecated
    static void initializeWithData(ChangeTracker tracker) {
        // Syncs each Type's set with the tracker's list under the Type's name: names found only in
        // the tracker are unlocked, and names held only locally are locked.
        for (Type type : Type.values()) {
            HashSet<String> currentlyUnlocked = type.unlockedIdentifiers;
            List<String> serverUnlocked = tracker.getList(type.name());
            List<String> toLock = null;

            if (serverUnlocked != null) {
                for (String s : serverUnlocked) {
                    if (!currentlyUnlocked.contains(s)) {
                        setLocked(type, s, false, UNLOCKED_REASON_OTHER);
                    }
                }

                HashSet<String> serverUnlockedSet = new HashSet<String>(serverUnlocked);
                // Names to lock are gathered first and locked after the loop, because removing
                // from currentlyUnlocked while iterating it would throw
                // ConcurrentModificationException.
                for (String s : currentlyUnlocked) {
                    if (!serverUnlockedSet.contains(s)) {
                        if (toLock == null) {
                            toLock = new ArrayList<String>();
                        }
                        toLock.add(s);
                    }
                }
            } else {
                // With no list in the tracker, every local name is locked. The copy again avoids
                // changing the set while it is iterated.
                toLock = new ArrayList<String>(currentlyUnlocked);
            }

            if (toLock != null) {
                for (String s : toLock) {
                    setLocked(type, s, true, UNLOCKED_REASON_OTHER);
                }
            }
        }
    }

    /** Resets the list of unlocked items to the ones in tracker. */
    @Deprecated
    public static void reinitializeWithData(ChangeTracker tracker) {
        initializeWithData(tracker);
        // Makes the next saveData remove each Type's stored value before the local set is added,
        // so the stored values are replaced rather than only added to.
        deleteDataOnNextSave = true;
    }

    private static boolean deleteDataOnNextSave = false;
    @Deprecated
    static void saveData(ChangeTracker tracker) {
        for (Type type : Type.values()) {
            if (deleteDataOnNextSave) {
                tracker.removeValue(type.name());
            }
            tracker.addToSetAsIncrement(type.name(), type.unlockedIdentifiers);
        }
        // The flag is cleared only after every Type has been written, so one reinitialize affects
        // exactly one save.
        deleteDataOnNextSave = false;
    }

    /**
     * Spends the whole count of each unlockable ID of every Type, apart from the two kept IDs,
     * leaving each at 0 and therefore locked.
     */
    public static void lockAll(SaveGame game) {
        InventoryManager inventory = game.inventory;
        for (Type type : Type.values()) {
            for (int item : type.getUnlockables(game)) {
                // Items 2000 and 3000 always stay unlocked
                if (item != 2000 && item != 3000) {
                    inventory.spend(item, inventory.get(item));
                }
            }
        }
    }
}
