/*
 * Shop menu list that switches the right-hand panel between an energy screen and a quickplay item
 * screen, both built lazily. Each open method highlights the matching menu button, optionally
 * prepares the panel, then shows it. Closing the shop drops both panels, so the next opening
 * builds fresh ones.
 */
package com.welronix.pbachallenge.ui.proshop;

import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

public class ShopListScreen extends MenuListScreen {
	private EnergyScreen energyScreen;
    private QuickplayItems quickplayScreen;
	private ShopAnimationDelegate delegate;

	public ShopListScreen(ProShop proShop) {
		super(proShop, "shopList");
        // Observes only close notifications posted with this shop as their object.
        NotificationCenter.getDefaultCenter().addObserver(this, "proshopClosed", "proShopClose", proShop);
	}

    private void proshopClosed(Notification notification) {
        energyScreen = null;
        quickplayScreen = null;
    }

    @Override protected MenuListDelegate createDelegate() {
		delegate = new ShopAnimationDelegate();
		return delegate;
	}

	public EnergyScreen getEnergyScreen() {
		if (energyScreen == null) {
			energyScreen = new EnergyScreen(proShop);
		}
		return energyScreen;
	}

	public QuickplayItems getQuickplayScreen() {
		if (quickplayScreen == null) {
			quickplayScreen = new QuickplayItems(proShop);
		}
		return quickplayScreen;
	}

	public void openEnergy(int requiredEnergy) {
		selectButton("buttonShopEnergy");
		if (requiredEnergy > 0) {
			getEnergyScreen().setRequiredEnergy(requiredEnergy);
		}
		setRightContent(getEnergyScreen());
	}

    public void openQuickplayItems(int quickplayIndex) {
        selectButton("buttonBankBuyPins");
        // Index 0 is treated as no request, so this call cannot select the first item, and the
        // screen keeps its previous selection.
        if (quickplayIndex > 0) {
            getQuickplayScreen().setInitiallySelectedItem(quickplayIndex);
        }
        setRightContent(getQuickplayScreen());
    }

	public void openQuickplayItems(String unlockableID) {
		selectButton("buttonBankBuyPins");
		if (unlockableID != null) {
			getQuickplayScreen().setInitiallySelectedItem(unlockableID);
		}
		setRightContent(getQuickplayScreen());
	}

	private class ShopAnimationDelegate extends MenuListDelegate {

		/**
		 * Clears any required-energy value left by openEnergy. The getter call also makes sure
		 * energyScreen is built before the field is used on the next line.
		 */
		private void energySlideout() {
            getEnergyScreen().setRequiredEnergy(0);
			setRightContent(energyScreen);
		}

        private void quickplayItemsSlideout() {
            setRightContent(getQuickplayScreen());
        }
	}
}
