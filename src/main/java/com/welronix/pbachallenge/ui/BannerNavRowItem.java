/*
 * Navigation row item drawn as a banner over a background image. Changing the image to a different
 * value posts "PBMainNavRowItemChanged". updateButton makes sure the button is a BannerRowButton
 * and lets the superclass configure it. It then maps the subclass's placeholder images to the
 * background image in normal, selected and disabled variants, and sets each state's upImage.
 * BannerRowButton raises itself to the front while clicked or selected and returns to its earlier
 * sibling position afterwards.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.ui.View;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationUtils;
import com.welronix.util.NotificationCenter;
import com.welronix.util.RunnableWith1Parameter;

public abstract class BannerNavRowItem extends MainNavRowItem {

    private String backgroundImage;

    public BannerNavRowItem(String title, String logo, String subtitle, RunnableWith1Parameter<MainNavRowItem> runOnSelect) {
        super(title, logo, subtitle, runOnSelect);
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }

    public void setBackgroundImage(String backgroundImage) {
        // The notification is posted only on a real change, so setting the same value twice
        // triggers no refresh.
        if (possiblyNullStringsDiffer(this.backgroundImage, backgroundImage)) {
            this.backgroundImage = backgroundImage;
            NotificationCenter.getDefaultCenter().postNotification("PBMainNavRowItemChanged", this);
        }
    }

    @Override
    public Animation loadButtonAnimation() {
        return Animation.load(getAnimationName(), true);
    }

    @Override
    public PBAAnimationButton updateButton(PBAAnimationButton button, Animation animation, MainNavMenu menu, int index) {
        // An existing button is reused only if it is already a BannerRowButton; otherwise a new
        // one is built on the given animation.
        if (!(button instanceof BannerRowButton)) {
            button = new BannerRowButton(animation);
        }
        button = super.updateButton(button, animation, menu, index);

        // For example, a background of "promo" yields "promo.ctx", "promo_selected.ctx" and
        // "promo_disabled.ctx".
        String mainBackgroundImageName = this.getBackgroundImage() + ".ctx";
        String mainSelectedBackgroundImageName = this.getBackgroundImage() + "_selected.ctx";
        String mainDisabledBackgroundImageName = this.getBackgroundImage() + "_disabled.ctx";

        String placeholderImageName = this.getPlaceholderImagePrefix() + ".ctx";
        String placeholderSelectedImageName = this.getPlaceholderImagePrefix() + "_selected.ctx";
        String placeholderDisabledImageName = this.getPlaceholderImagePrefix() + "_disabled.ctx";

        // Substitutions replace the placeholder images baked into the animation with this item's
        // banner images.
        AnimationUtils.addSubstituteImage(animation, placeholderImageName, mainBackgroundImageName);
        AnimationUtils.addSubstituteImage(animation, placeholderSelectedImageName, mainSelectedBackgroundImageName);
        AnimationUtils.addSubstituteImage(animation, placeholderDisabledImageName, mainDisabledBackgroundImageName);
        
        // The up, pulseUp and normalUp states use the normal image, disabled uses the disabled
        // one, and down and selected use the selected image.
        AnimationUtils.setProperty(animation, "up", "upImage", AnimationSequence.Property.IMAGE_NAME, mainBackgroundImageName);
        AnimationUtils.setProperty(animation, "disabled", "upImage", AnimationSequence.Property.IMAGE_NAME, mainDisabledBackgroundImageName);
        AnimationUtils.setProperty(animation, "pulseUp", "upImage", AnimationSequence.Property.IMAGE_NAME, mainBackgroundImageName);
        AnimationUtils.setProperty(animation, "normalUp", "upImage", AnimationSequence.Property.IMAGE_NAME, mainBackgroundImageName);
        AnimationUtils.setProperty(animation, "down", "upImage", AnimationSequence.Property.IMAGE_NAME, mainSelectedBackgroundImageName);
        AnimationUtils.setProperty(animation, "selected", "upImage", AnimationSequence.Property.IMAGE_NAME, mainSelectedBackgroundImageName);
        
        return button;
    }

    // Cheap approximation to raising the button to the front when touch down or selected
    private static class BannerRowButton extends PBAAnimationButton {

        private boolean onTop;
        private int oldSiblingOrder;

        public BannerRowButton(Animation animation) {
            super(animation);
        }

        @Override
        protected void stateChanged(int oldState, int newState) {
            // The button should be on top when its state is exactly clicked or has the selected
            // bit set.
            boolean shouldBeOnTop = newState == STATE_CLICKED || (newState & STATE_SELECTED) == STATE_SELECTED;
            if (shouldBeOnTop != onTop) {
                onTop = shouldBeOnTop;
                View superview = getSuperview();
                if (!shouldBeOnTop) {
                    // The saved index is clamped to the range 0 to the subview count, because
                    // siblings may have changed while this button was on top.
                    superview.insertSubview(this, Math.max(Math.min(oldSiblingOrder, superview.getSubviews().size()), 0));
                } else {
                    // The index must be recorded before bringToFront changes it.
                    oldSiblingOrder = superview.getSubviews().indexOf(this);
                    superview.bringSubviewToFront(this);
                }
            }

            // Let the superclass handle the new state
            super.stateChanged(oldState, newState);
        }
    }

    protected abstract String getAnimationName();
    protected abstract String getPlaceholderImagePrefix();
}
