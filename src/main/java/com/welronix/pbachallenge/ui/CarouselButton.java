/*
 * Animation button that, after each state change inside a BufferedView, marks that view's buffer
 * for update on the main thread so the cached rendering shows the new state.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.control.AnimationButton;
import com.welronix.ui.view.BufferedView;

public class CarouselButton extends AnimationButton {

    public CarouselButton(Animation animation) {
        super(animation);
    }

    @Override
    protected void stateChanged(final int oldState, final int newState) {
        super.stateChanged(oldState, newState);
        final View superview = this.getSuperview();
        if (superview instanceof BufferedView) {
            Director.runOnMainThread("stateChanged", () -> ((BufferedView)superview).setBufferNeedsUpdate(true));
        }
    }
}
