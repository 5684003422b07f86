/*
 * Shows the energy store as a carousel with one button per store item, each backed by its own copy
 * of the buy-energy animation holding that item's amount, cost and bonus text. Items are either
 * upgrades that raise maximum energy or refills. Refill buttons are disabled at full energy, and
 * their cost is refreshed whenever an energyChanged notification arrives while the screen is
 * visible. Pressing a button asks for confirmation and, on OK, buys through the shared
 * EnergyStore, passing a runnable that reopens the shop on the energy page.
 */
package com.welronix.pbachallenge.ui.proshop;

import com.welronix.pbachallenge.game.EnergyManager;
import com.welronix.pbachallenge.game.EnergyStore;
import com.welronix.pbachallenge.ui.AnimationDialog;
import com.welronix.pbachallenge.ui.CarouselButton;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.control.AbstractButton;
import com.welronix.ui.control.AnimationButton;
import com.welronix.ui.control.DialogView;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

public class EnergyScreen extends CarouselScreen {
    private int requiredEnergy;

    /**
     * Indexed like the store items and sized once in the constructor; slots stay null until
     * makeStoreItem builds that item, and updateEnergy skips null slots.
     */
    private Animation[] itemAnimations;
    private CarouselButton[] buttons;

    public EnergyScreen(ProShop proShop) {
        super(proShop);
        int numItems = getCarouselItemCount();
        itemAnimations = new Animation[numItems];
        buttons = new CarouselButton[numItems];
    }

    public void setRequiredEnergy(int requiredEnergy) {
        // Stored before the reset, because the reset chooses its start item through
        // getInitiallySelectedOption, which looks up the store item for this amount.
        this.requiredEnergy = requiredEnergy;
        resetScrollViewToInitiallySelectedOption();
    }

    public void didAppear() {
        // Registers updateEnergy by name as the callback. The immediate call syncs the refill
        // buttons with energy that may have changed while the screen was hidden; willDisappear
        // removes the observer.
        NotificationCenter.getDefaultCenter().addObserver(this, "updateEnergy", "energyChanged", null);
        updateEnergy(null);
        super.didAppear();
    }

    public void willDisappear() {
        NotificationCenter.getDefaultCenter().removeObserver(this, "energyChanged", null);
        super.willDisappear();
    }

    private void updateEnergy(Notification notification) {
        EnergyStore store = EnergyStore.sharedStore();
        int count = store.getItemCount();
        for (int i = 0; i < count; i++) {
            // Only refill items depend on the current energy; upgrade items keep the text set when
            // they were built.
            if (itemAnimations[i] != null && store.getItemType(i).equals("refillBatch")) {
                buttons[i].setDisabled(updateRefillItemAnimation(itemAnimations[i]));
            }
        }
    }

    protected int getInitiallySelectedOption() {
        return EnergyStore.sharedStore().getRequiredEnergyItemIndex(requiredEnergy);
    }

    protected int getCarouselItemCount() {
        return EnergyStore.sharedStore().getItemCount();
    }

    protected CarouselButton makeStoreItem(int index) {
        Animation animation = Animation.load("shop_buyEnergy.animation", true);
        EnergyStore store = EnergyStore.sharedStore();
        CarouselButton button = null;

        int storeItemCount = store.getItemCount();
        // Indices past the store's item count get no button, and the method returns null.
        if (storeItemCount > index) {
            boolean disableButton = false;
            if (store.getItemType(index).equals("upgrade")) {
                AnimationUtils.setPropertyInAllSequences(animation, "energyAmount", AnimationSequence.Property.TEXT, "+" + store.getItemEnergy(index));
                AnimationUtils.setPropertyInAllSequences(animation, "energyCost", AnimationSequence.Property.TEXT, String.valueOf(store.getItemCost(index)));

                int display = store.getItemDisplay(index);
                String sequenceName = "energyUpgrade" + display;
                // The display-variant sequence is applied only if the animation defines it;
                // otherwise energyRefill keeps its default sequence.
                if (animation.getSequence(sequenceName) != null) {
                    AnimationUtils.setPropertyInAllSequences(animation, "energyRefill", AnimationSequence.Property.SEQUENCE_NAME, sequenceName);
                }
            } else {
                AnimationUtils.setPropertyInAllSequences(animation, "energyAmount", AnimationSequence.Property.TEXT, "Refill");
                AnimationUtils.setPropertyInAllSequences(animation, "energyRefill", AnimationSequence.Property.SEQUENCE_NAME, "energyRefill");
                // Refill items have no maximum text, and their cost and disabled state come from
                // the current energy rather than a fixed price.
                animation.removeView(animation.getView("maxText"));
                disableButton = updateRefillItemAnimation(animation);
            }

            String bonusAmount = store.getItemBonus(index);
            // A null or empty bonus removes both the bonus amount and its title instead of showing
            // a blank label.
            if (bonusAmount != null && bonusAmount.length() > 0) {
                AnimationUtils.setPropertyInAllSequences(animation, "bonusAmount", AnimationSequence.Property.TEXT, bonusAmount);
            } else {
                animation.removeView(animation.getView("bonusAmount"));
                animation.removeView(animation.getView("bonusTitle"));
            }

            button = new CarouselButton(animation);
            button.setTarget(this, "buyEnergyItem");
            // The tag carries the store index back to buyEnergyItem.
            button.tag = index;
            if (disableButton) {
                button.setDisabled(true);
            }

            buttons[index] = button;
            itemAnimations[index] = animation;
        }
        return button;
    }

    /**
     * Returns whether the refill button should be disabled. At full energy it returns true and
     * leaves the cost text unchanged; otherwise it writes the current refill cost into every
     * sequence and returns false.
     */
    private boolean updateRefillItemAnimation(Animation animation) {
        int energy = EnergyManager.getEnergy();
        int maxEnergy = EnergyManager.getMaximumEnergy();
        boolean disableButton;
        if (energy == maxEnergy) {
            disableButton = true;
        } else {
            EnergyStore store = EnergyStore.sharedStore();
            int refillCost = store.getCostForRefill();
            AnimationUtils.setPropertyInAllSequences(animation, "energyCost", AnimationSequence.Property.TEXT, String.valueOf(refillCost));
            disableButton = false;
        }
        return disableButton;
    }

    private void buyEnergyItem(AbstractButton<AnimationButton> button) {
        int index = button.tag;
        EnergyStore store = EnergyStore.sharedStore();
        // Any type other than upgrade is treated as a refill, priced by getCostForRefill at the
        // time of the press.
        if ("upgrade".equals(store.getItemType(index))) {
            int cost = store.getItemCost(index);
            int energy = store.getItemEnergy(index);
            // Nothing is bought unless the dialog returns OK. The text shows the maximum after the
            // upgrade, e.g. a maximum of 20 plus an upgrade of 5 shows 25.
            if (AnimationDialog.showDialog("Increase Max *", "Increase your maximum * to " + (EnergyManager.getMaximumEnergy() + energy) + " for "
                    + cost + " ^?",
                    "Upgrade > Now?", "Upgrade", "Later") == DialogView.DialogResult.OK) {
                store.buyItem(index, makeRetrier(), null);
            }
        } else {
            int cost = store.getCostForRefill();
            if (AnimationDialog.showDialog("Recharge *", "Completely recharge * for " + cost + " ^?",
                    "Recharge > now?", "Yes", "Later") == DialogView.DialogResult.OK) {
                store.buyItem(index, makeRetrier(), null);
            }
        }
    }

    /**
     * The runnable only reopens the shop on the energy page; it is handed to buyItem, which
     * decides when to run it.
     */
    private Runnable makeRetrier() {
        return new Runnable() {
            public void run() {
                proShop.openShopToEnergy(null, 0, false);
            }
        };
    }
}
