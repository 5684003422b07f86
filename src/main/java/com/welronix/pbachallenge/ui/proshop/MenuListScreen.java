/*
 * A left-navigation menu whose list items are radio-behaving buttons, and which tracks the
 * right-hand content picked from that list. The delegate collects buttons by identifier as it
 * updates views and hands them back when views are recreated, so selection state persists. Right
 * content chosen while the menu is hidden is held until willAppear, and it is cleared again on
 * didDisappear. Transitions into and out of this menu insert the configured list sequence into the
 * shared list view.
 */
package com.welronix.pbachallenge.ui.proshop;

import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.AbstractButton;
import com.welronix.ui.control.AnimationButton;
import com.welronix.util.Dictionary;

import java.util.HashMap;

public class MenuListScreen extends LeftNavContent {
    private static final String LIST_CONTENT_VIEW_IDENTIFIER = "bankList";
    /**
     * Sequences that need the list-sequence key frame when arriving from another panel;
     * TO_CONTENT_SEQUENCES lists the ones used when leaving.
     */
    private static final String[] FROM_CONTENT_SEQUENCES = { "shopNav_in", "shopNav_static" };
    private static final String[] TO_CONTENT_SEQUENCES = { "shopNav_out" };

    private MenuListDelegate delegate;
    private RightContent contentForNextAppear;
    private RightContent currentContent;
    private boolean visible;
    
    /**
     * Keyed by custom view identifier; filled in updateView and read back in createCustomView, so
     * the same button objects are reused.
     */
    private HashMap<String, AbstractButton<AnimationButton>> buttons = new HashMap<String, AbstractButton<AnimationButton>>();
    private String listSequence;
    
    public MenuListScreen(ProShop proShop, String listSequence) {
        super(proShop);
        this.delegate = createDelegate();
        this.listSequence = listSequence;
    }

    public boolean transitionRequiredFromContent(LeftNavContent oldContent) {
        // Only a transition from BallsScreen needs the main transition sequence.
        return oldContent instanceof BallsScreen;
    }

    protected MenuListDelegate createDelegate() {
        return new MenuListDelegate();
    }

    public String getMainTransitionSequenceFromContent(LeftNavContent oldContent) {
        return "menuProShopTransitionBankIn";
    }
    
    public void configureTransitionFromContent(LeftNavContent oldContent) {
        configureTransitionContent(FROM_CONTENT_SEQUENCES);
    }
    
    public void configureTransitionToContent(LeftNavContent newContent) {
        configureTransitionContent(TO_CONTENT_SEQUENCES);
    }

    private void configureTransitionContent(String[] sequenceNames) {
        AnimatedViewInfo listContentView = animation.getView(LIST_CONTENT_VIEW_IDENTIFIER);
        for (String sequenceName : sequenceNames) {
            AnimationSequence sequence = animation.getSequence(sequenceName);
            // Adds a key frame on bankList at the time getNextKeyFrame returns when searching from
            // -1. It sets this screen's list sequence on the shared view.
            float time = sequence.getNextKeyFrame(listContentView, AnimationSequence.Property.SEQUENCE_NAME, -1);
            sequence.addKeyFrame(listContentView, AnimationSequence.Property.SEQUENCE_NAME, time, listSequence);
        }
    }

    public boolean isOutgoingContentView(String viewID) {
        // Both checks accept the same view id, so bankScreen_in is treated as this content whether
        // it is entering or leaving.
        return viewID.equals("bankScreen_in");
    }

    public boolean isIncomingContentView(String viewID) {
        return viewID.equals("bankScreen_in");
    }

    public String getContentSequence() {
        return "shopNav_static";
    }

    public AnimationView.Delegate getDelegate() {
        return delegate;
    }

    public void selected(boolean isFirstSelection) {
        super.selected(isFirstSelection);
        // Only the first selection resets the list; a later selection keeps the highlighted button
        // and the current right content.
        if (isFirstSelection) {
            deselectAllButtons();
            currentContent = null;
        }
    }

    public RightContent getRightContent() {
        return currentContent;
    }

    protected void setRightContent(RightContent rightContent) {
        // Repeated calls with the same content do nothing; while the menu is hidden, the content
        // is parked in contentForNextAppear instead of being shown.
        if (currentContent != rightContent) {
            currentContent = rightContent;
            if (visible) {
                proShop.setRightContent(rightContent);
            } else {
                setContentForNextAppear(rightContent);
            }
        }
    }
    
    public void willAppear(boolean animated) {
        super.willAppear(animated);
        // Adopts any content parked while hidden; if none was parked, currentContent becomes null.
        currentContent = contentForNextAppear;
        contentForNextAppear = null;
        visible = true;
    }

    public void didDisappear(boolean animated) {
        super.didDisappear(animated);
        // Leaving clears both the button highlight and the current content, so the next appearance
        // starts empty unless content was parked.
        deselectAllButtons();
        visible = false;
        currentContent = null;
    }

    protected void setContentForNextAppear(RightContent rightContent) {
        this.contentForNextAppear = rightContent;
    }

    /**
     * Deselects all of the buttons in the list.
     */
    public void deselectAllButtons() {
        for (AbstractButton<AnimationButton> button : buttons.values()) {
            button.setSelected(false);
        }
    }

    /**
     * Selects a particular button based on its custom identifier.
     */
    public void selectButton(String identifier) {
        AbstractButton<?> button = buttons.get(identifier);
        if (button != null) {
            button.setSelected(true);
        }
    }

    protected class MenuListDelegate extends AnimationDelegate {
        protected View createCustomView(String type, Dictionary config, AnimationView view, AnimatedViewInfo info, View useThisView) {
            AbstractButton<?> button = buttons.get(info.getIdentifier());
            // First creation goes to the default factory; after that, the button collected by
            // updateView is returned so its state carries over.
            if (button == null) {
                return super.createCustomView(type, config, view, info, useThisView);
            } else {
                return button;
            }
        }
        
        protected void updateView(AnimationView parentView, AnimatedViewInfo info, View view) {
            AnimatedViewInfo.Type type = info.getType();
            // The default update runs first. Then custom views whose id starts with button are set
            // to radio behavior and recorded, which assumes they are AnimationButton instances.
            super.updateView(parentView, info, view);
            if (type == AnimatedViewInfo.Type.CUSTOM) {
                String identifier = info.getIdentifier();
                if (identifier.startsWith("button")) {
                    AnimationButton button = (AnimationButton) view;
                    button.setBehavior(AbstractButton.Behavior.RADIO);
                    buttons.put(identifier, button);
                }
            }
        }
    }
}
