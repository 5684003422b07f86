/*
 * Base for panels shown on the shop's right side. Subclasses name their animation sequence and
 * delegate, and may override the empty appearance hooks.
 */
package com.welronix.pbachallenge.ui.proshop;

import com.welronix.pbachallenge.ui.ClickThroughAnimationView;
import com.welronix.ui.animation.AnimationView;

public abstract class RightContent extends ProShopContent {
	protected ClickThroughAnimationView contentView;

	public RightContent(ProShop proShop) {
		super(proShop);
	}

	public void didAppear() {
	}

	public void willAppear() {
	}

	public void willDisappear() {
	}

	/**
	 * Reuses one view per panel and restores full opacity when reusing it. The delegate is
	 * reattached on each call.
	 */
	public ClickThroughAnimationView createContentView(String sequence) {
		if (contentView == null) {
			contentView = new ClickThroughAnimationView();
		} else {
			contentView.setOpacity(1f);
		}
		contentView.setDelegate(getDelegate());
		return contentView;
	}

	public abstract String getContentSequence();

	public abstract AnimationView.Delegate getDelegate();
}
