/*
 * Maps each favorite slot to a bowling ball and tracks how many slots are unlocked, reading and
 * writing both through the shared SaveGame. Slot contents live in the save's favorite-ball
 * preferences as numeric ball ids, with 0 meaning an empty slot, while the unlocked count is the
 * inventory quantity of item 1. Slots unlock strictly in order, either one at a time through
 * canUnlockSlot and unlockSlot or in a batch when levelChanged finds newly reached level
 * requirements. Changes are announced through the default NotificationCenter with the slot index
 * under SLOT_KEY. Most public methods call saveGame.checkThread before touching data.
 */
package com.welronix.pbachallenge.userdata;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.stores.FavoriteSlotStore;
import com.welronix.pbachallenge.userdata.datastorage.FavoritesData;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.Director;
import com.welronix.util.Assert;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.NotificationCenter;
import com.welronix.util.ObjectUtil;

import java.util.Collections;

public class FavoriteBallsManager {
	
	public static final String BALL_CHANGED_NOTIFICATION = "PBAFavoritesManagerBallChanged";
	public static final String UNLOCKED_SLOT_NOTIFICATION = "PBAFavoritesManagerUnlockedSlot";
	public static final String SLOT_KEY = "slot";
	
	/**
	 * The unlocked slot count is the quantity of this inventory item, so unlocking a slot means
	 * awarding one more of it.
	 */
	public static final int FAVORITE_SLOT_INVENTORY_ITEM_ID = 1;
	
	private final SaveGame saveGame;
	
	public FavoriteBallsManager(SaveGame saveGame) {
		this.saveGame = saveGame;
	}
	
	public BowlingBall getBallForSlot(int index) {
		saveGame.checkThread();
		if (index >= FavoritesData.NUMBER_OF_FAVORITES_SLOTS) {
			Assert.isTrue(false, "index (%d) out of bounds (%d)", index, FavoritesData.NUMBER_OF_FAVORITES_SLOTS);
			return null;
		}
		
        return BowlingBall.getBowlingBall(saveGame.gameData.preferences.favoriteBalls.getFavorite(index));
	}
	
	public void setBallForSlot(BowlingBall ball, int index) {
		saveGame.checkThread();
		if (index >= FavoritesData.NUMBER_OF_FAVORITES_SLOTS) {
			Assert.isTrue(false, "index (%d) out of bounds (%d)", index, FavoritesData.NUMBER_OF_FAVORITES_SLOTS);
			return;
		}
		
		BowlingBall oldBall = BowlingBall.getBowlingBall(saveGame.gameData.preferences.favoriteBalls.getFavorite(index));
		// The slot is written even when the ball is unchanged, and a null ball is stored as id 0,
		// the empty marker; analytics and the change notification fire only when the old and new
		// balls differ.
		saveGame.gameData.preferences.favoriteBalls.setFavorite(index, ball != null ? ball.getNumericIdentifier() : 0);
        if (!ObjectUtil.isEqual(oldBall, ball)) {
        	String ballName = ball == null ? "none" : ball.getIdentifier();
        	Analytics.logEvent("Favorite Ball Set", String.valueOf(index), SLOT_KEY, ballName, "ball");
        	postBallChanged(index);
        }
	}
	
    public int getSlotForBall(BowlingBall ball) {
    	saveGame.checkThread();
    	// A null ball searches for id 0, so it returns the first empty slot, or -1 if every slot
    	// holds a ball.
    	int id = ball == null ? 0 : ball.getNumericIdentifier();
    	
    	FavoritesData favorites = saveGame.gameData.preferences.favoriteBalls;
    	for (int i = 0; i < FavoritesData.NUMBER_OF_FAVORITES_SLOTS; i++) {
    		if (favorites.getFavorite(i) == id)
    			return i;
    	}
    	return -1;
    }

	
	public boolean isSlotUnlocked(int index) {
		saveGame.checkThread();
		// Treats unlocked slots as a prefix: with 3 unlocked, indexes 0 to 2 count as unlocked.
		return index < getUnlockedFavoriteSlots();
	}
	
	public int getUnlockedFavoriteSlots() {
		saveGame.checkThread();
		return saveGame.inventory.get(FAVORITE_SLOT_INVENTORY_ITEM_ID);
	}
	
	public boolean canUnlockSlot(int index) {
		saveGame.checkThread();
		// Only the next slot in order passes: with 2 unlocked, only index 2 is accepted, and no
		// index passes once all slots are unlocked.
		return (index == getUnlockedFavoriteSlots() && index < FavoritesData.NUMBER_OF_FAVORITES_SLOTS);
	}
	
    public void unlockSlot(int index) {
    	saveGame.checkThread();
    	if (canUnlockSlot(index)) {
    		saveGame.inventory.awardInGame(FAVORITE_SLOT_INVENTORY_ITEM_ID, 1);
    		NotificationCenter.getDefaultCenter().postNotification(UNLOCKED_SLOT_NOTIFICATION, this,
    				Collections.singletonMap(SLOT_KEY, (Object)index));
    	}
    	else {
    		Log.d("Couldn't unlock slot %d because currently %d slots are unlocked", index, getUnlockedFavoriteSlots());
    	}
    }
    
    private void postBallChanged(final int slot) {
    	Dictionary info = new Dictionary();
		info.putInt(SLOT_KEY, slot);
		// Posts synchronously when already on the main thread; otherwise hands the same info to
		// postNotificationOnMainThread.
		if (Director.isMainThread()) {
			NotificationCenter.getDefaultCenter().postNotification(BALL_CHANGED_NOTIFICATION, this, info);
		}
		else {
			NotificationCenter.getDefaultCenter().postNotificationOnMainThread(BALL_CHANGED_NOTIFICATION, this, info);
		}
    }

    public void levelChanged(int accountLevel) {
    	final int currentFavoriteSlots = getUnlockedFavoriteSlots();
    	
    	int newLevelFavoriteSlots = currentFavoriteSlots;
    	// Walks upward from the first locked slot and stops at the first slot with no store item
    	// or a level above accountLevel, so no slot is unlocked past a gap. Example: 2 unlocked,
    	// slot 2 needs level 5, slot 3 needs 10, accountLevel 7 gives 3 slots, awarding 1 and
    	// notifying slot 2.
    	for (int slot = getUnlockedFavoriteSlots(); slot < FavoritesData.NUMBER_OF_FAVORITES_SLOTS; slot++) {
    		FavoriteSlotStore.FavoriteSlotPurchasableItem levelItem = FavoriteSlotStore.sharedSlotStore().getPurchasableItemForSlot(saveGame, slot);
    		if (levelItem == null || levelItem.getLevel() > accountLevel) {
    			break;
    		}
    		newLevelFavoriteSlots++;
    	}
    	if (currentFavoriteSlots != newLevelFavoriteSlots) {
    		saveGame.inventory.awardInGame(FAVORITE_SLOT_INVENTORY_ITEM_ID, newLevelFavoriteSlots - currentFavoriteSlots);
			int i = currentFavoriteSlots;
			while (i < newLevelFavoriteSlots) {
				NotificationCenter.getDefaultCenter().postNotification(UNLOCKED_SLOT_NOTIFICATION, this,
		    			Collections.singletonMap(SLOT_KEY, (Object)i));
				i++;
			}
    	}
    }
}
