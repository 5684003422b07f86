/*
 * Tracks, for one save game, whether each bowling ball is owned and which viewing state the player
 * last saw for it in the pro shop list and on the detail screen. It also keeps the special balls'
 * charge rates and level unlocks current. State comes from inventory counts and BowlingBall rules
 * and is stored in saveGame.gameData, with a notification posted whenever a stored viewing state
 * advances. becomeCurrentGame registers for "BowlingBallsChanged" and resignCurrentGame removes
 * every registration for this object, so the two should be called in pairs.
 */
package com.welronix.pbachallenge.userdata;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.SpecialBall;
import com.welronix.pbachallenge.userdata.datastorage.BowlingBallData.ViewingState;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.util.List;

public class BowlingBallManager {

    public static final String BOWLING_BALL_STATE_ON_PRO_SHOP_LAST_VIEWED_CHANGED_NOTIFICATION = "PBABowlingBallProShopLastViewedChanged";
    public static final String BOWLING_BALL_STATE_ON_DETAIL_LAST_VIEWED_CHANGED_NOTIFICATION = "PBABowlingBallDetailLastViewedChanged";

    public static final String BOWLING_BALL_KEY = "bowlingBall";

    public final SaveGame saveGame;
    private final InventoryManager inventory;

    public BowlingBallManager(SaveGame game) {
        this.saveGame = game;
        this.inventory = game.inventory;
    }

    public boolean isOwned(int id) {
        saveGame.checkThread();
        // A ball counts as owned when its inventory count is above zero.
        return inventory.get(id) > 0;
    }

    public ViewingState getBallState(int id) {
        saveGame.checkThread();
        // The checks run in order: owned, then missing or hidden, then buyable with tickets, then
        // buyable with pins, else locked. So an owned ball reports OWNED even if it is hidden.
        if (isOwned(id)) {
            return ViewingState.OWNED;
        } else {
            BowlingBall ball = getBall(id);
            if (ball == null || ball.hidden()) {
                return ViewingState.NOT_PRESENT;
            } else if (ball.purchasableWithTickets(saveGame)) {
                return ViewingState.AVAILABLE_BASIC;
            } else if (ball.purchasableWithPins(saveGame)) {
                return ViewingState.AVAILABLE_PREMIUM;
            } else {
                return ViewingState.LOCKED;
            }
        }
    }

    private BowlingBall getBall(int id) {
        return BowlingBall.getBowlingBall(id);
    }

    public ViewingState getBallStateOnProShopLastViewed(int id) {
        saveGame.checkThread();
        return saveGame.gameData.bowlingBalls.getBowlingBallData(id).ballStateOnProShopLastViewed;
    }

    public void setBallStateOnProShopLastViewed(int id, ViewingState ballStateOnProShopLastViewed) {
        saveGame.checkThread();
        saveGame.gameData.bowlingBalls.getBowlingBallData(id).ballStateOnProShopLastViewed = ballStateOnProShopLastViewed;
    }

    /**
     * Updates the ballStateOnProShopLastViewed if the ball's current state is further along than it
     * 
     * @param id the ball's numeric identifier
     * @return true if we updated, false otherwise
     */
    public boolean updateBallStateOnProShopLastViewed(int id) {
        saveGame.checkThread();
        ViewingState lastViewed = getBallStateOnProShopLastViewed(id);
        ViewingState currentState = getBallState(id);
        // Stored states only move forward by enum ordinal, so a ball that drops back to a lower
        // state keeps its higher last-viewed value and posts nothing. Listeners get the ball under
        // BOWLING_BALL_KEY.
        if (currentState.ordinal() > lastViewed.ordinal()) {
            setBallStateOnProShopLastViewed(id, currentState);
            NotificationCenter.getDefaultCenter().postNotification(BOWLING_BALL_STATE_ON_PRO_SHOP_LAST_VIEWED_CHANGED_NOTIFICATION,
                    this, Dictionary.dictionaryWithObjectsAndKeys(BowlingBall.getBowlingBall(id), BOWLING_BALL_KEY));
            return true;
        }
        return false;
    }

    public ViewingState getBallStateOnDetailLastViewed(int id) {
        saveGame.checkThread();
        return saveGame.gameData.bowlingBalls.getBowlingBallData(id).ballStateOnDetailLastViewed;
    }

    public void setBallStateOnDetailLastViewed(int id, ViewingState ballStateOnDetailLastViewed) {
        saveGame.checkThread();
        saveGame.gameData.bowlingBalls.getBowlingBallData(id).ballStateOnDetailLastViewed = ballStateOnDetailLastViewed;
    }

    /**
     * Updates the ballStateOnDetailLastViewed if the ball's current state is further along than it
     * 
     * @param id the ball's numeric identifier
     * @return true if we updated, false otherwise
     */
    public boolean updateBallStateOnDetailLastViewed(int id) {
        saveGame.checkThread();
        ViewingState lastViewed = getBallStateOnDetailLastViewed(id);
        ViewingState currentState = getBallState(id);
        if (currentState.ordinal() > lastViewed.ordinal()) {
            setBallStateOnDetailLastViewed(id, currentState);
            NotificationCenter.getDefaultCenter().postNotification(BOWLING_BALL_STATE_ON_DETAIL_LAST_VIEWED_CHANGED_NOTIFICATION,
                    this, Dictionary.dictionaryWithObjectsAndKeys(BowlingBall.getBowlingBall(id), BOWLING_BALL_KEY));
            return true;
        }
        return false;
    }

    public void becomeCurrentGame() {
        // The stored detail state of id 4000 is the test here; when it is still NOT_PRESENT, the
        // stored states are seeded before ownership is refreshed and the observer is added.
        if (getBallStateOnDetailLastViewed(4000) == ViewingState.NOT_PRESENT) {
            clearBallNotificationsForNewUsers();
        }

        BowlingBall.refreshOwned(saveGame);

        // The observer is found by method name, so renaming bowlingBallsReloaded breaks this
        // registration.
        NotificationCenter.getDefaultCenter().addObserver(this, "bowlingBallsReloaded",
                "BowlingBallsChanged", null);

        updateSpecialBallChargeTimesAndLevelLocks();
    }

    public void resignCurrentGame() {
        NotificationCenter.getDefaultCenter().removeObserver(this);
    }

    public void findInCategory(String category, List<BowlingBall> ownedList, List<BowlingBall> unownedList) {
        // A null or empty category matches every regular ball.
        boolean hasCategory = category != null && category.length() > 0;
        for (BowlingBall ball : BowlingBall.getRegularBalls()) {
            if (ball.hasInvalidIdentifier()) {
                continue;
            }
            if (!hasCategory || ball.getCategories().contains(category)) {
                boolean isOwned = ball.owned(saveGame);
                // Owned balls go to ownedList. Unowned balls go to unownedList only if they are
                // not hidden, so hidden unowned balls appear in neither list. Either list may be
                // null to skip collecting it.
                if (isOwned && ownedList != null) {
                    ownedList.add(ball);
                } else if (!isOwned && !ball.hidden() && unownedList != null) {
                    unownedList.add(ball);
                }
            }
        }
    }

    // called as a response to the BowlingBallsChanged notification
    private void bowlingBallsReloaded(Notification notification) {
        updateSpecialBallChargeTimesAndLevelLocks();

        // The test is level below 3 here but at most 3 in levelChanged.
        if (saveGame.experienceManager.getLevel() < 3 && saveGame.favorites.getUnlockedFavoriteSlots() == 0) {
            clearBallNotificationsForNewUsers();
        }
    }

    private void updateSpecialBallChargeTimesAndLevelLocks() {
        updateSpecialBallChargeTimeAndLevelLock(BowlingBall.LIGHTNING_BALL_ID_NUMBER, BowlingBall.getLightningBall());
        updateSpecialBallChargeTimeAndLevelLock(BowlingBall.SPLIT_BALL_ID_NUMBER, BowlingBall.getSplitBall());
        updateSpecialBallChargeTimeAndLevelLock(BowlingBall.BOMB_BALL_ID_NUMBER, BowlingBall.getBombBall());
    }

    public void updateSpecialBallChargeTimeAndLevelLock(int identifier, SpecialBall ball) {
        // The regeneration rate is the reciprocal of the total charge time; a charge time of 60
        // gives about 0.0167 per unit of time, so a full charge takes that whole time.
        saveGame.gameData.bowlingBalls.getSpecialBowlingBallData(identifier).charge
                .setEnergyRegenerationRate(1f / ball.getTotalChargeTime());

        // Unlike unlockOrRechargeSpecialBall, this grants ownership at the unlock level but does
        // not charge the ball.
        if (ball.getLevel() <= saveGame.experienceManager.getLevel()) {
            ball.setOwned(saveGame, true);
        }
    }

    public int numberOfOwnedBowlingBalls() {
        int n = 0;
        // Counts across all balls from getBowlingBalls, while the next two methods count only the
        // regular or only the special lists.
        for (BowlingBall b : BowlingBall.getBowlingBalls()) {
            if (b.owned(saveGame)) {
                n++;
            }
        }
        return n;
    }

    public int numberOfOwnedRegularBalls() {
        int n = 0;
        for (BowlingBall b : BowlingBall.getRegularBalls()) {
            if (b.owned(saveGame)) {
                n++;
            }
        }
        return n;
    }

    public int numberOfOwnedSpecialBalls() {
        int n = 0;
        for (BowlingBall b : BowlingBall.getSpecialBalls()) {
            if (b.owned(saveGame)) {
                n++;
            }
        }
        return n;
    }

    public void levelChanged(int newLevel) {
        unlockOrRechargeSpecialBall(BowlingBall.getLightningBall(), newLevel);
        unlockOrRechargeSpecialBall(BowlingBall.getSplitBall(), newLevel);
        unlockOrRechargeSpecialBall(BowlingBall.getBombBall(), newLevel);

        if (newLevel <= 3 && saveGame.favorites.getUnlockedFavoriteSlots() == 0) {
            clearBallNotificationsForNewUsers();
        }
    }

    private void clearBallNotificationsForNewUsers() {
        for (BowlingBall ball : BowlingBall.getRegularBalls()) {
            int id = ball.getNumericIdentifier();
            // Only balls whose pro shop state was never recorded are touched. Both stored states
            // are set to the current state, so those balls are not flagged as new, and each
            // advance posts its change notification.
            if (getBallStateOnProShopLastViewed(id) == ViewingState.NOT_PRESENT) {
                updateBallStateOnProShopLastViewed(id);
                updateBallStateOnDetailLastViewed(id);
            }
        }
    }

    private void unlockOrRechargeSpecialBall(SpecialBall ball, int level) {
        // This runs on every level change at or above the ball's level, so each later level-up
        // charges the ball again as well as keeping it owned.
        if (ball.getLevel() <= level) {
            ball.setOwned(saveGame, true);
            ball.charge(saveGame);
        }
    }
}
