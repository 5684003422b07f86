/*
 * Base for pro shop panels: keeps the owning shop and caches its animation at construction.
 */
package com.welronix.pbachallenge.ui.proshop;

import com.welronix.ui.animation.Animation;

public class ProShopContent {
	protected ProShop proShop;
	protected Animation animation;
	public ProShopContent(ProShop proShop) {
		this.proShop = proShop;
		animation = proShop.getAnimation();
	}

}
