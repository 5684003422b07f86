/*
 * A circuit row in the main navigation banner, supplying its own placeholder image and animation
 * names. It keeps an on-sale flag, which posts a row-changed notification when it flips, and a
 * pin-mania flag. Both flags are applied to the animation when the button is updated.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationUtils;
import com.welronix.util.NotificationCenter;
import com.welronix.util.RunnableWith1Parameter;

public class CircuitNavRowItem extends BannerNavRowItem {
	private boolean onSale;
	private boolean pinMania;
	
	public CircuitNavRowItem(String text, String subtext, String imagePrefix, RunnableWith1Parameter<MainNavRowItem> action) {
		super(text, subtext, imagePrefix, action);
	}

	@Override
	protected String getPlaceholderImagePrefix() {
		return "circuit_banner_blackbeards_cove";
	}

	@Override
	protected String getAnimationName() {
		return "button_menuList_circuit.animation";
	}
	
	public boolean getOnSale() {
		return onSale;
	}
	
	public void setOnSale(boolean isOnSale) {
		if (this.onSale != isOnSale) {
			this.onSale = isOnSale;
			// The notification is posted only when the value actually changes.
			NotificationCenter.getDefaultCenter().postNotification("PBMainNavRowItemChanged", this);
		}
	}
	
	public void setPinMania(boolean isPinMania) {
		pinMania = isPinMania;
	}
	
	@Override
	public PBAAnimationButton updateButton(PBAAnimationButton button, Animation animation, MainNavMenu context,
			int menuItemWidth) {
		PBAAnimationButton returnVal = super.updateButton(button, animation, context, menuItemWidth);
		if (pinMania) {
			// The subtitle is set before the text property below, so the animation shows the
			// replacement text.
			setSubtitle("PIN MANIA!");
		}
		// A null subtitle is written as empty text.
		AnimationUtils.setPropertyInAllSequences(animation, "additionalInfo", AnimationSequence.Property.TEXT, getSubtitle() == null ? "" : getSubtitle());
		// A null sequence name is passed when the item is not on sale.
		AnimationUtils.setPropertyInAllSequences(animation, "sale", AnimationSequence.Property.SEQUENCE_NAME, onSale ? "sale" : null);
		return returnVal;
	}
}
