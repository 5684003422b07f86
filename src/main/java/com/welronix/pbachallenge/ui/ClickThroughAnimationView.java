/*
 * Animation view whose hit test reports only buttons and scroll views; for any other node it
 * returns no hit, so touches elsewhere are not claimed by this view.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.ui.Node;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.AbstractButton;
import com.welronix.ui.control.ScrollView;

public class ClickThroughAnimationView extends AnimationView {

	@Override
	public Node hitTest(float x, float y) {
		Node hit = super.hitTest(x, y);
		if (hit instanceof AbstractButton || hit instanceof ScrollView) {
			return hit;
		} else {
			return null;
		}
	}
	
}
