/*
 * Shows the pro shop's main menu animation without its restore button, scaled to the screen
 * height. It also offers promo code entry and pin-to-ticket conversion for the current save.
 */
package com.welronix.pbachallenge.ui.proshop.screens;

import com.welronix.pbachallenge.game.stores.PinStore;
import com.welronix.pbachallenge.game.stores.PurchasableItem;
import com.welronix.pbachallenge.ui.dialogs.PromoCodeEntryDialog;
import com.welronix.pbachallenge.ui.proshop.ProShop;
import com.welronix.pbachallenge.ui.proshop.ProShopScene;
import com.welronix.pbachallenge.ui.proshop.ProShopTask;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.system.layout.Layout;
import com.welronix.ui.Director;
import com.welronix.ui.animation.Animation;

public class MainScreen extends AnimationViewScreen<PurchasableItem> {

	public MainScreen(ProShop shop, ProShopScene scene, ProShopTask initialTask) {
		super(shop, scene, "main", "storeMainMenu.animation", "storemain", initialTask);
	}
	
	@Override
	protected void configureAnimation(Animation animation) {
		super.configureAnimation(animation);
		AnimationUtils.removeView(animation, "button_restore");
	}
	
	@Override
	protected float getScaleFactor() {
		// The scale is the screen height minus 336 scaled units, divided by 1200; e.g. height 1536
		// with an image scale of 1 gives 1200/1200 = 1.0.
		return (Director.screenSize.height - Math.round(336 * Layout.DEFAULT_IMAGE_SCALE))/1200f;
	}

	private void promocode() {
		new PromoCodeEntryDialog(saveGame).display();
	}

	void convertPinsToTickets() {
		// Converts through the shared pin store, passing this screen's identifier with the save.
		PinStore.sharedPinStore().convertPinsToTickets(saveGame, getScreenIdentifier());
	}

}
