/*
 * Supplies the pro shop's right-hand panel for the "slideout_tapjoy" sequence. Its delegate has
 * two button handlers: one dispatches a watch-video event and the other opens the currency offer
 * wall.
 */
package com.welronix.pbachallenge.ui.proshop;

import com.welronix.pbachallenge.game.Currency;
import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.pbachallenge.util.TapjoyEventDispatcher;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.AbstractButton;
import com.welronix.ui.control.AnimationButton;

public class OffersScreen extends RightContent {
	/**
	 * Created once per screen and returned by every getDelegate call, so the content view always
	 * gets the same handler instance.
	 */
	private OffersScreenDelegate delegate;

	public OffersScreen(ProShop proShop) {
		super(proShop);
		delegate = new OffersScreenDelegate();
	}

	@Override
	public String getContentSequence() {
		return "slideout_tapjoy";
	}

    @Override public AnimationView.Delegate getDelegate() {
        return delegate;
    }

    private class OffersScreenDelegate extends AnimationDelegate {
        public void watch(AbstractButton<AnimationButton> button) {
            TapjoyEventDispatcher.send("shop_watch_video", true);
        }

        public void offers(AbstractButton<AnimationButton> button) {
            Currency.showOfferWall();
        }
    }
}
