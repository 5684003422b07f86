/*
 * Awards premium gold pins pushed in session-control configuration and shows the player a dialog
 * for them. Incoming amounts accumulate in unclaimedGoldPins until a save game is known, are then
 * awarded and moved to unshownGoldPins, and the dialog is shown at once or deferred until the
 * inbox closes. initNotificationObservers must be called on the singleton before rewards can
 * arrive. A save-data reload resets the unshown count and flushes pending pins onto the new save.
 */
package com.welronix.pbachallenge.util;

import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.ui.dialogs.InboxDialog;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.system.ThreadManager;
import com.welronix.ui.DirectorThreadManagerAdapter;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

public class SauronCurrencyCollector {


    private static final SauronCurrencyCollector _instance = new SauronCurrencyCollector();
    private ThreadManager threadManager = new DirectorThreadManagerAdapter();

    public static SauronCurrencyCollector getInstance(){
        return _instance;
    }

    /**
     * Pins received while no save game was available; kept until receiveCurrency sees a non-null
     * save.
     */
    private int unclaimedGoldPins;
    /**
     * Pins already awarded but not yet shown in a dialog; summed across awards so one dialog
     * covers them all.
     */
    private int unshownGoldPins;
    private SaveGame currentSaveGame;

    private Object sessionControlResponseNotificationReceipt;
    private Object dataDitReloadNotificationReceipt;



    static final String GOLD_PINS_KEY = "GOLD PINS";

    private SauronCurrencyCollector(){}

    public void initNotificationObservers(){
        sessionControlResponseNotificationReceipt = NotificationCenter.getDefaultCenter().addObserver("ConcreteAnalytics_SessionControlResponse", null, this::sessionControlResponse);
        dataDitReloadNotificationReceipt = NotificationCenter.getDefaultCenter().addObserver("SaveManagerDataDidReload", null, this::saveGameChanged);

    }

    private void saveGameChanged(Notification notification){
        unshownGoldPins = 0;
        receiveCurrency(SaveManager.getCurrentSaveGameOrNull(), 0);
    }

    public void sessionControlResponse(Notification notification) {
        // A missing "Rewards" entry means nothing to award; otherwise the gold-pin count is
        // applied on the main director thread, against whatever save game is current when the task
        // runs.
        Dictionary configuration = (Dictionary)notification.getUserInfo().get("Rewards");

        if (configuration != null) {
            threadManager.runOnMainDirectorThread("SauronCurrencyCollectorSessionControlResponse", () -> {
                receiveCurrency(currentSaveGame, configuration.getLong(GOLD_PINS_KEY));
            });
        }
    }

    private void receiveCurrency(SaveGame saveGame, long goldPins){
        this.currentSaveGame = saveGame;
        // The long amount is narrowed to int before adding. Example: 5 pins arriving with no save
        // leave unclaimedGoldPins at 5, and the next call that has a save awards those 5 plus its
        // own amount.
        this.unclaimedGoldPins += (int)goldPins;

        if(unclaimedGoldPins > 0 && saveGame != null){

            saveGame.currency.premium.awardInGame(unclaimedGoldPins, "support:reward");
            unshownGoldPins += unclaimedGoldPins;
            unclaimedGoldPins = 0;
            // The call back into receiveCurrency from doClaimAndRemoveGoldPins passes 0 after
            // unclaimed has been zeroed, so it does not recurse further.
            claimAndRemoveGoldPins(saveGame);
        }
    }



    public void claimAndRemoveGoldPins(SaveGame saveGame) {
        currentSaveGame = saveGame;

        // While the inbox is open, the dialog waits for the inboxStoppedDisplaying notification,
        // which invokes doClaimAndRemoveGoldPins by name.
        if (InboxDialog.isInboxDisplaying()) {
            NotificationCenter.getDefaultCenter().addObserver(this, "doClaimAndRemoveGoldPins", "inboxStoppedDisplaying", null);
        }
        else {
            doClaimAndRemoveGoldPins(null);
        }
    }

    private void doClaimAndRemoveGoldPins(Notification ignored) {
        // Removing the observer makes a deferred call run only once per registration.
        NotificationCenter.getDefaultCenter().removeObserver(this, "inboxStoppedDisplaying", null);

        // Flushes any pins that arrived while waiting, before the shown total is read.
        receiveCurrency(currentSaveGame, 0);

        int lastUnshownGoldPins = unshownGoldPins;
        unshownGoldPins = 0;

        if (lastUnshownGoldPins > 0) {
            // Example: awards of 3 and 4 made while the inbox was open produce a single dialog
            // showing +7.
            AnimationDialog.showDialog(currentSaveGame, "Currency Awarded", "You have received a reward.", "+" + lastUnshownGoldPins + "^", "OK", null);
        }
    }

    // test methods
    public static SauronCurrencyCollector createInstanceForTest() {
        return new SauronCurrencyCollector();
    }
    /**
     * Replaces the scheduler used by sessionControlResponse, letting tests control how the award
     * task is run.
     */
    public void setThreadManagerForTest(ThreadManager threadManager) { this.threadManager = threadManager; }
    public void setCurrentSaveGameForTest(SaveGame saveGame) {
        currentSaveGame = saveGame;
    }

}
