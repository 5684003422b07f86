package com.welronix.pbachallenge.userdata;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.PersistentData;
import com.welronix.pbachallenge.gameservices.ChangeTracker;
import com.welronix.util.Assert;
import com.welronix.util.ObjectUtil;

/**
 * The FavoritesManager keeps track of the favorite bowling balls assigned to each slot.
 */
@Deprecated
public class FavoritesManager {
	public static final int NUMBER_OF_FAVORITES_SLOTS = 5;
	private String[] favorites = new String[NUMBER_OF_FAVORITES_SLOTS];
	private int unlockedFavoriteSlots;
	
	private Object levelChangedNotificationObservationReceipt;
	
	private ChangeTracker myTracker;
	
	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static FavoritesManager instance = new FavoritesManager();
	
	private FavoritesManager() {
	}
	
	public static FavoritesManager getInstance() {
		return instance;
	}
	
	/**
	 * Returns the bowling ball assigned to slot <code>index</code>.
	 * 
	 * @param index The slot position for which we want the assigned ball data.
	 * @return The BowlingBall instance corresponding to the correct ball for the assigned slot.
	 */
	public BowlingBall getBallForSlot(int index) {
		// Index 5 or above fails the assertion. If the assertion returns, the caller gets null.
		if (index >= NUMBER_OF_FAVORITES_SLOTS) {
			Assert.isTrue(false, "index (%d) out of bounds (%d)", index, NUMBER_OF_FAVORITES_SLOTS);
			return null;
		}
		
		synchronized (this){
            return BowlingBall.getBowlingBall(favorites[index]);
        }
	}
	
	/**
	 * Returns the number of slots that are unlocked.
	 * 
	 * @return The number of unlocked slots.
	 */
	public int getUnlockedFavoriteSlots() {
		return unlockedFavoriteSlots;
	}
	
	/**
	 * Initializes the FavoritesManager with the data stored in the given <code>dataContainer</code>.
	 * 
	 * @param dataContainer A ChangeTracker that contains the necessary metadata (number of unlocked slots, ball assignments, etc.)
	 */
	public void initializeWithData(ChangeTracker dataContainer){
		initializeWithData(dataContainer, false);
	}
	
	public void reinitializeWithData(ChangeTracker dataContainer){
		initializeWithData(dataContainer, true);
	}
	
	private void initializeWithData(ChangeTracker dataContainer, boolean fromReboot){
		String[] oldFavorites = new String[NUMBER_OF_FAVORITES_SLOTS];
		String[] newFavorites = new String[NUMBER_OF_FAVORITES_SLOTS];
		synchronized(this){
			myTracker = dataContainer;
			// grab the number of unlocked slots from the data structure
			unlockedFavoriteSlots = dataContainer.getInt("unlockedFavoriteSlots");
		}

        synchronized(this){
            // loop through the unlocked slots and place their bowling ball in the slot.
            for (int i = 0; i < unlockedFavoriteSlots; i++){
                oldFavorites[i] = favorites[i];
                Object ballObject = dataContainer.getVersionedObject("ball"+i);
                String ball;
                // A missing key and the string "none" both mean an empty slot.
                if (ballObject == null || ballObject.equals("none")){
                    ball = null;
                }
                else{
                    ball = ballObject.toString();
                }
                newFavorites[i] = ball;
                // An empty stored value does not clear a ball already held in memory. The previous
                // favorite is kept instead.
                if (newFavorites[i] == null) {
                	String oldFavorite = oldFavorites[i];
                	if (oldFavorite != null) {
                		newFavorites[i] = oldFavorite;
                	}
                }
            }

            String nullCheck = newFavorites[0];
            for (int i = 0; i < NUMBER_OF_FAVORITES_SLOTS; i++){
                if (!ObjectUtil.isEqual(favorites[i], newFavorites[i])){
                    // this favorite changed, we need to update the array.
                    favorites[i] = newFavorites[i];
                    // Only changed slots are written back, which keeps the tracker in step with
                    // the array.
                    myTracker.setVersionedValue("ball"+i, favorites[i]);
                }
            }
            
            // Persistent data is marked dirty on every call, even when no slot changed.
            PersistentData.markDirty(32);
        }
	}
	
	public void saveData(ChangeTracker dataContainer){
    	
    }
}
