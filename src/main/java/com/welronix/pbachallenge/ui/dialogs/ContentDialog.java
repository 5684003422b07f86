/*
 * Template for dialogs built from a shared dialog animation. Subclasses supply a title, a content
 * file and optional button titles, and the dialog size picks which animation file is used. Once
 * the animation exists, animationCreated writes the title and button titles into it, removes
 * buttons whose title is empty, and points the content view at the subclass's content file.
 */
package com.welronix.pbachallenge.ui.dialogs;

import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationUtils;
import com.welronix.ui.animation.AnimationView;
import com.welronix.util.Dictionary;

import java.util.Collections;

public abstract class ContentDialog extends Dialog {
    public enum DialogSize {
        SMALL, MEDIUM, LARGE
    }

    protected final static String LEFT_BUTTON_NAME = "button_grey_L";
    protected final static String RIGHT_BUTTON_NAME = "button_blue_R";

    public ContentDialog(SaveGame gameData) {
        super(gameData);
    }

    protected abstract String getDialogTitle();

    protected abstract String getContentFileName();

    protected String getLeftButtonTitle() {
        return "Cancel";
    }

    protected String getRightButtonTitle() {
        return "Continue";
    }

    /**
     * Final, so subclasses choose among the three templates through getDialogSize; any size not
     * matched falls back to the medium file.
     */
    @Override
    protected final String getAnimationFileName() {
        switch (getDialogSize()) {
        case SMALL:
            return "dialog_sourcesm.animation";
        case LARGE:
            return "dialog_sourcelg.animation";
        case MEDIUM:
        default:
            return "dialog_sourcemed.animation";
        }
    }

    protected DialogSize getDialogSize() {
        return DialogSize.MEDIUM;
    }

    public String dialogName() {
        return this.getContentFileName();
    }
    
    @Override
    protected void animationCreated() {
        AnimationUtils.setPropertyInAllSequences(getAnimation(), "dialogTitle", AnimationSequence.Property.TEXT, getDialogTitle());
        
        // A null or empty title removes the button from the current focus layer as well as from
        // the animation, so navigation can't land on a missing button. Subclasses return null or
        // "" to drop the Cancel or Continue button.
        String leftButtonTitle = getLeftButtonTitle();
        if (leftButtonTitle == null || leftButtonTitle.length() == 0) {
            FocusManager.getSharedManager().getCurrentLayer().removeFocusItem(FocusManager.getSharedManager().getCurrentLayer().getFocusItem(LEFT_BUTTON_NAME));
            getAnimation().removeView(getAnimation().getView(LEFT_BUTTON_NAME));
        } else {
            addKey("title", leftButtonTitle, LEFT_BUTTON_NAME);
        }

        String rightButtonTitle = getRightButtonTitle();
        if (rightButtonTitle == null || rightButtonTitle.length() == 0) {
            FocusManager.getSharedManager().getCurrentLayer().removeFocusItem(FocusManager.getSharedManager().getCurrentLayer().getFocusItem(RIGHT_BUTTON_NAME));
            getAnimation().removeView(getAnimation().getView(RIGHT_BUTTON_NAME));
        } else {
            addKey("title", rightButtonTitle, RIGHT_BUTTON_NAME);
        }

        String fileName = getContentFileName();
        // With no content file name, the template's own content view config is left unchanged.
        if (fileName != null && fileName.length() > 0) {
            AnimationSequence contentSeq = getAnimation().getSequence("content");
            contentSeq.setStaticConfig(Dictionary.dictionaryWithObjectsAndKeys("instance", "type", fileName, "style"), getAnimation().getView("content"));
        }
    }

    /**
     * Sets the key on the control's static config in every sequence, so the title holds whichever
     * sequence plays. A sequence with no config for the control gets a new one holding only this
     * key.
     */
    private void addKey(String keyName, String value, String controlName) {
        AnimatedViewInfo buttonInfo = getAnimation().getView(controlName);
        for (AnimationSequence seq : getAnimation().getSequences()) {
            Dictionary config = seq.getStaticConfig(buttonInfo);
            if (config != null) {
                config.putObject(keyName, value);
                seq.setStaticConfig(config, buttonInfo);
            } else {
                seq.setStaticConfig(Dictionary.wrap(Collections.singletonMap(keyName, value)), buttonInfo);
            }
        }
    }

    /**
     * Looks up the content view inside the "contentseq" sequence and returns the animation it
     * plays. Returns null when that view is missing or is not an animation view.
     */
    public Animation getContentAnimation() {
        View contentContainer = getAnimationView().getView("contentseq.content");
        if (contentContainer instanceof AnimationView) {
            AnimationSequence contentSeq = ((AnimationView) contentContainer).getSequence();
            return contentSeq.getAnimation();
        }
        return null;
    }
}
