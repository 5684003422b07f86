/*
 * Base for dialogs whose scroll view shows one sequence of the dialog's animation, named by the
 * subclass. When the delegate configures the scroll view, it clears the old content, plays that
 * sequence in a new AnimationView stored in scrollViewContent, and resizes the scroll area to fit.
 */
package com.welronix.pbachallenge.ui.dialogs;

import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.ScrollView;
import com.welronix.util.Dictionary;

public abstract class FullScreenScrollingDialog extends Dialog {
    /**
     * Replaced with a new view on each configureScrollViewContent call.
     */
    protected AnimationView scrollViewContent;
    
    public FullScreenScrollingDialog(SaveGame saveGame) {
        super(saveGame);
    }
    
    /**
     * Name of a sequence in getAnimation(), such as cheatPrompt in EnableCheatPasswordDialog.
     */
    protected abstract String getContentSequenceName();
    
    @Override
    protected DialogDelegateInterface createDelegate() {
        return new FullScreenScrollingAnimationDelegate();
    }
    
    protected class FullScreenScrollingAnimationDelegate extends StaticFullScreenScrollingAnimationDelegate {
        public FullScreenScrollingAnimationDelegate() {
            // Binds the static delegate to the enclosing dialog instance.
            super(FullScreenScrollingDialog.this);
        }
    }
    
    protected static class StaticFullScreenScrollingAnimationDelegate extends StaticDialogDelegate {
        public StaticFullScreenScrollingAnimationDelegate(Dialog parent) {
            super(parent);
        }

        @Override
        protected void configureScrollViewContent(AnimationView animationView, AnimatedViewInfo scrollView,
                ScrollView scrollViewControl, Dictionary userInfo) {
            
            View scrollContentView = scrollViewControl.getContentView();
            // Clearing first means a repeated configuration replaces the content rather than
            // stacking a second copy.
            scrollContentView.removeAllSubviews();
            
            // The parent must be a FullScreenScrollingDialog or this cast throws
            // ClassCastException.
            FullScreenScrollingDialog parent = (FullScreenScrollingDialog) this.parent;
            parent.scrollViewContent = new AnimationView();
            // The content view reports to this same delegate, including any subclass overrides.
            parent.scrollViewContent.setDelegate(this);
            parent.scrollViewContent.setSequence(parent.getAnimation().getSequence(parent.getContentSequenceName()));
            scrollContentView.addSubview(parent.scrollViewContent);
            
            // The content is sized before resetScrollSize so the scroll extent matches it.
            scrollContentView.sizeToFit();
            scrollViewControl.resetScrollSize();
            scrollViewControl.setClippingEnabled(true);
        }
    }
}
