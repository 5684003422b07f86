/*
 * Base for a panel in the pro shop's left navigation. Subclasses supply the transition and content
 * sequences, the animation delegate, and the right-hand content shown beside the panel. They may
 * override the appearance and transition hooks, which do nothing here.
 */
package com.welronix.pbachallenge.ui.proshop;

import com.welronix.ui.animation.AnimationView;

public abstract class LeftNavContent extends ProShopContent {

    public LeftNavContent(ProShop proShop) {
        super(proShop);
    }

    public abstract boolean transitionRequiredFromContent(LeftNavContent oldContent);
    public abstract String getMainTransitionSequenceFromContent(LeftNavContent oldContent);
    public abstract boolean isOutgoingContentView(String viewID);
    public abstract boolean isIncomingContentView(String viewID);
    public abstract String getContentSequence();
    public abstract AnimationView.Delegate getDelegate();
    public abstract RightContent getRightContent();

    public void configureTransitionFromContent(LeftNavContent oldContent) {
    }
    
    public void configureTransitionToContent(LeftNavContent oldContent) {
    }
    
    public void selected(boolean isFirstSelection) {
    }
    
    public void willAppear(boolean animated) {
    }

    public void contentCreated() {
    }
    
    public void didAppear(boolean animated) {
    }
    
    public void willDisappear(boolean animated) {
    }
    
    public void didDisappear(boolean animated) {
    }
    
    protected AnimationView contentView;

    public AnimationView createContentView(String identifier) {
        // Builds the view on the first call and attaches the subclass's delegate; later calls
        // return the same view with opacity restored to 1. The identifier argument is not used.
        if (contentView == null) {
            contentView = new AnimationView();
            AnimationView.Delegate delegate = getDelegate();
            contentView.setDelegate(delegate);
        } else {
            contentView.setOpacity(1);
        }
        return contentView;
    }
}
