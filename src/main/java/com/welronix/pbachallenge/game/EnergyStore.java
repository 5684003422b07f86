/*
 * Offers the energy shop as a single shared instance, reading its items from the pro shop's
 * "shopEnergy" store list on every call, so the index-based getters always reflect the current
 * store data. getRequiredEnergyItemIndex picks an upgrade or the refill item for a given energy
 * need. buyItem spends pins through Currency.spend and, when the listener reports "ok", either
 * raises the maximum and refills or only refills, then posts onSuccess to the main thread. Any
 * other status is handed to Currency.handlePurchaseError together with onCancel.
 */
package com.welronix.pbachallenge.game;

import com.welronix.pbachallenge.ui.proshop.ProShop;
import com.welronix.pbachallenge.util.AnalyticsVariables;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;

import java.util.List;

public class EnergyStore {
    private static EnergyStore instance = new EnergyStore();

    public static EnergyStore sharedStore() {
        return instance;
    }

    private EnergyStore() {
    }

    /**
     * When the current maximum is already enough, this returns the refill item. Otherwise it
     * prefers the smallest upgrade that lifts the maximum strictly above the need, or else the
     * largest upgrade available. For example, with max 10, need 15 and upgrades +3, +8, +20, the
     * candidates are 13, then 18, which replaces 13 because 13 is still short, then 30, which is
     * kept out because 18 already exceeds 15. The result is the +8 item. It returns 0 when no
     * upgrade exists.
     */
    public int getRequiredEnergyItemIndex(int energyRequired) {
        int item = 0;
        int currentMax = EnergyManager.getMaximumEnergy();
        int count = getItemCount();
        if (currentMax < energyRequired) {
            int bestNewEnergy = 0;
            for (int c = 0; c < count; c++) {
                if (getItemType(c).equals("upgrade")) {
                    int newEnergy = currentMax + getItemEnergy(c);
                    if (newEnergy > energyRequired && (bestNewEnergy < energyRequired || newEnergy < bestNewEnergy) || newEnergy > bestNewEnergy && bestNewEnergy < energyRequired) {
                        bestNewEnergy = newEnergy;
                        item = c;
                    }
                }
            }
        } else {
            item = getRefillItemIndex();
        }
        return item;
    }

    private Dictionary getRefillDict() {
        return getItem(getRefillItemIndex());
    }

    /**
     * Returns the position of the first "refillBatch" entry, or 0 when there is none, so
     * getRefillDict then falls back to the first shop item.
     */
    public int getRefillItemIndex() {
        int index = 0;
        for (Dictionary energyItem : getShopList()) {
            if (energyItem.getString("type").equals("refillBatch")) return index;
            index++;
        }

        return 0;
    }

    private List<Dictionary> getShopList() {
        return ProShop.getSharedProShop().getStoreData().getList("shopEnergy");
    }

    public int getItemCount() {
        List<Dictionary> energyShop = getShopList();
        return (energyShop == null ? 0 : energyShop.size());
    }

    public Dictionary getItem(int index) {
        return getShopList().get(index);
    }

    public String getItemType(int index) {
        return getItem(index).getString("type");
    }

    public int getItemEnergy(int index) {
        return getItem(index).getInt("energy");
    }

    public int getItemCost(int index) {
        return getItem(index).getInt("cost");
    }

    public int getItemDisplay(int index) {
        return getItem(index).getInt("display");
    }

    public String getItemBonus(int index) {
        return getItem(index).getString("bonus");
    }

    /**
     * Buys whole refill batches, enough to reach the maximum, by rounding up with integer
     * division. For example, max 100, current 35 and batch 30 give (65 + 29) / 30 = 3 batches,
     * costing three times the batch cost. At full energy the result is 0.
     */
    public int getCostForRefill() {
        int cost = 0;
        Dictionary refillDict = getRefillDict();
        // With no refill item the cost stays 0.
        if (refillDict == null) {
        } else {
            int currentEnergy = EnergyManager.getEnergy();
            int maxEnergy = EnergyManager.getMaximumEnergy();
            int energyAmount = refillDict.getInt("energy");
            int refillsNeeded = (maxEnergy - currentEnergy + energyAmount - 1) / energyAmount;
            cost = refillsNeeded * refillDict.getInt("cost");
        }
        return cost;
    }

    public void buyItem(int index, Runnable onCancel, Runnable onSuccess) {
        // The cost and bonus are captured as finals so that the asynchronous listener uses the
        // values from the time of purchase.
        if (getItemType(index).equals("upgrade")) {
            final int cost = getItemCost(index);
            final int energyBonus = getItemEnergy(index);
            Currency.spend(cost, 0, null, null, new Currency.TransactionResultListener() {
                @Override
                public void run(String status, Currency.Error err) {
                    if (status == "ok") {
                        // This is logged before the increase, so "maxEnergy" reports the old
                        // maximum.
                        Analytics.logEvent("Energy Refreshed", String.valueOf(EnergyManager.getMaximumEnergy()), "maxEnergy", String.valueOf(EnergyManager.getEnergy()), "remainingEnergy", String.valueOf(cost), "price", "pins", "currency");
                        AnalyticsVariables.ENERGY_UPGRADES.increment();
                        // The maximum is raised first so that the award that follows equals the
                        // new, larger maximum.
                        EnergyManager.increaseMaxEnergy(energyBonus);
                        EnergyManager.awardEnergy(EnergyManager.getMaximumEnergy());
                        if (onSuccess != null) {
                            Director.runOnMainThread(onSuccess);
                        }
                    } else {
                        Currency.handlePurchaseError(err, cost, 0, onCancel, false);
                    }
                }
            });
        } else {
            // The refill cost is computed once, at purchase start, and the same value is logged
            // and passed to the error handler.
            int cost = getCostForRefill();
            Currency.spend(cost, 0, null, null, new Currency.TransactionResultListener() {
                @Override
                public void run(String status, Currency.Error err) {
                    if (status == "ok") {
                        int maxEnergy = EnergyManager.getMaximumEnergy();
                        int currentEnergy = EnergyManager.getEnergy();
                        Analytics.logEvent("Energy Refreshed", String.valueOf(maxEnergy), "maxEnergy", String.valueOf(currentEnergy), "remainingEnergy", String.valueOf(cost), "price", "pins", "currency");
                        EnergyManager.awardEnergy(maxEnergy);
                        if (onSuccess != null) {
                            Director.runOnMainThread(onSuccess);
                        }
                    } else {
                        Currency.handlePurchaseError(err, cost, 0, onCancel, false);
                    }
                }
            });
        }
    }
}
