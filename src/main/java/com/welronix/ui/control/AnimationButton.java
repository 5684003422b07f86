package com.welronix.ui.control;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Director;
import com.welronix.ui.TestLabViewLogger;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Size;

/**
 * A button whose appearance is controlled by an Animation. Generally, the
 * animation should define the following multiple sequences (though fewer can be
 * defined):
 * <ul>
 * <li><b>up</b>: When the button is not selected and not being pressed</li>
 * <li><b>down</b>: When the button is being pressed</li>
 * <li><b>focused</b>: When the button is focused</li>
 * <li><b>disabled</b>: When the button is disabled</li>
 * <li><b>selected</b>: When the button is selected but not being pressed and not
 * focused</li>
 * <li><b>downSelected</b>: When the button is selected and being pressed</li>
 * <li><b>focusedSelected</b>: When the button is focused and selected</li>
 * <li><b>disabledSelected</b>: When the button is disabled but selected</li>
 * </ul>
 * 
 * Aside from those sequences, two other types of sequences are recognized:
 * 
 * <ul>
 * <li><b>during clicks</b>: sequences <b>click</b>/<b>clickSelected</b> can be
 * defined. If they are, then when the button is clicked and goes from the
 * down/downSelected state back up, click/clickSelected will be played.</li>
 * 
 * <li><b>transitions</b>: If another sequence exists that starts with this
 * sequence's name and includes 2 followed by the next sequence name, it will be
 * assumed that this sequence should be played before that one. For example, if
 * the focused sequence should transition into the up sequence, a sequence named
 * focused2up can be defined.</li>
 * </ul>
 * 
 * If there is no sequence for a state, the sequence of its super state is shown.
 * 
 * <h4>Labels</h4>
 * If your {@link Animation} contains a label animated view with the name "<code>buttonTitle</code>"
 * in it, it will use that label for its title text.
 */
public class AnimationButton extends AbstractButton<AnimationButton> {

    public interface Listener extends AbstractButton.Listener<AnimationButton> {
    }

    /**
     * Posted whenever the button is clicked
     */
    public static final String USER_INTERACTED_WITH_VIEW = "userInteractedWithView";

    private String animationFile;
    private Animation animation;
    protected AnimationView view;
    /**
     * The state whose sequence, or the transition into it, is currently playing. It may be a super
     * state of getState().
     */
    private int currentSequenceEndState;
    protected boolean inTransition;
    private boolean readyForNextSequence;
    private boolean waitingForClick;

    /**
     * Indexed by normalized state: adding 4 gives the selected variant. For example, 2 is "down"
     * and 2|4 = 6 is "downSelected".
     */
    private static final String[] SEQUENCE_NAMES = { "up", "focused", "down", "disabled", "selected", "focusedSelected", "downSelected", "disabledSelected" };
    /**
     * Shared scratch object, so its contents are valid only until the next call that fills it.
     */
    private static final Size TEMP_SIZE = new Size();

    /**
     * Creates a button using the specified file
     */
    public AnimationButton(String animationFile) {
        this.animationFile = animationFile;
        setupNode();
    }

    /**
     * Creates a button using the provided Animation
     * 
     * @param animation
     */
    public AnimationButton(Animation animation) {
        this.animation = animation;
        setupNode();
    }

    public AnimationButton(PLStateLoader loader) {
        super(loader);
        // A saved file name takes precedence, and the embedded animation is read only without one.
        animationFile = loader.getString("animationFile");
        if (animationFile == null) {
            animation = (Animation) loader.getObject("animation");
        }
        setupNode();
    }

    /**
     * No view is created here, so view stays null until setupNode runs.
     */
    public AnimationButton() {
    }

    /**
     * Changes the animation file
     * 
     * @param animationFile
     */
    public void setAnimationFile(String animationFile) {
        // Compares with null handling and reloads only on a real change. Setting null keeps the
        // current animation but stops it being saved by name.
        if (animationFile != this.animationFile && ((animationFile == null) != (this.animationFile == null) || !animationFile.equals(this.animationFile))) {
            this.animationFile = animationFile;
            setupNode();
        }
    }

    /**
     * Returns the name of the animation that this button is showing, or null if
     * it wasn't created with its own name.
     * 
     * @return
     */
    public String getAnimationFile() {
        return animationFile;
    }

    /**
     * Changes the animation
     * 
     * @param animation
     */
    public void setAnimation(Animation animation) {
        if (this.animation != animation) {
            // The file name is cleared so setupNode does not reload the file over this animation,
            // and saveState does not write it.
            this.animationFile = null;
            this.animation = animation;
            setupNode();
        }
    }

    /**
     * Returns the animation that this button is showing
     * 
     * @return
     */
    public Animation getAnimation() {
        return animation;
    }

    protected void setupNode() {
        if (animationFile != null) {
            // The suffix check ignores case. For example, "play" tries "play.animation" first and
            // then "play". If neither loads, this throws.
            if (animationFile.toLowerCase().endsWith(".animation")) {
                animation = Animation.load(animationFile, true);
            } else {
                animation = Animation.load(animationFile + ".animation", true);
                if (animation == null) {
                    animation = Animation.load(animationFile, true);
                }
            }
            if (animation == null) {
                throw new IllegalArgumentException("File " + animationFile + " does not exist");
            }
        }

        // Created once and kept across animation changes. Its interaction is disabled so touches
        // go to the button.
        if (view == null) {
            view = new AnimationView();
            view.setInteractionEnabled(false);
            addSubview(view);
            view.setDelegate(createDelegate());
        }
        
        int state = getState();
        if (animation != null) {
            setSequenceAppropriateForState();
        } else {
            setSequence(null, state);
        }
        // Reapplied so the title is written into the new animation's sequences.
        setTitle(getTitle());
        sizeToFit();
    }

    protected AnimationButtonAnimationViewDelegate createDelegate() {
        return new AnimationButtonAnimationViewDelegate();
    }

    @Override
    public void saveState(PLStateSaver stateSaver) throws StateSaverException {
        super.saveState(stateSaver);

        if (animationFile != null) {
            stateSaver.putString("animationFile", animationFile);
        }
    }

    @Override
    protected void stateChanged(int oldState, int newState) {
        // State changes only start a new sequence when the current one has finished. Otherwise the
        // change is picked up on the next finish or loop callback.
        if (readyForNextSequence) {
            readyForNextSequence = false;
            Director.runOnMainThread("stateChanged", this::handleSequenceCompletion);
        }
    }

    @Override
    public void sizeToFit() {
        // Natural size is the "up" sequence's size, or 0x0 when there is none.
        if (animation == null || animation.getSequence(getSequenceNameForState(STATE_NORMAL)) == null) {
            setSize(0, 0);
        } else {
            setSize(animation.getSequence(getSequenceNameForState(STATE_NORMAL)).getSize(TEMP_SIZE));
        }
    }

    @Override
    public void setPositionAndSize(float x, float y, float width, float height) {
        float diffWidth = 0, diffHeight = 0;
        AnimationSequence sequence;
        // The stretch is measured against the "up" sequence before resizing. For example, an "up"
        // of 100x40 set to 120x40 stretches by 20 and 0.
        if (animation != null && (sequence = animation.getSequence(getSequenceNameForState(STATE_NORMAL))) != null) {
            Size curSize = TEMP_SIZE;
            sequence.getSize(curSize);
            diffWidth = width - curSize.width;
            diffHeight = height - curSize.height;
        }

        super.setPositionAndSize(x, y, width, height);

        if (diffWidth == 0 && diffHeight == 0) {
            return;
        }

        resizeAnimation(diffWidth, diffHeight);
    }

    private void resizeAnimation(float widthDiff, float heightDiff) {
        animation.stretchAnimation(widthDiff, heightDiff);
        // Cleared first so the stretched sequence is set afresh rather than counted as already
        // showing.
        view.setSequence(null);
        setSequenceAppropriateForState();
        TestLabViewLogger.logViewUpdated(this, true);
    }

    private void handleSequenceCompletion() {
        int state = getState();
        if (animation == null) {
            setSequence(null, state);
            readyForNextSequence = true;
            return;
        }

        // Nothing new to show. A looping sequence stays not-ready, so only loop callbacks can
        // replace it.
        if (!inTransition && currentSequenceEndState == state) {
            readyForNextSequence = view.getSequence() == null || !view.getSequence().getLoops();
            return;
        }

        // Clicked
        AnimationSequence sequence = null;

        if (waitingForClick) {
            // State bit 4 is the selected flag; ignoring it, 2 is down and 0 is up
            if ((currentSequenceEndState & ~STATE_SELECTED) == STATE_CLICKED && (state & ~STATE_SELECTED) == STATE_NORMAL) {
                // clicked
                String clickSequenceName = (currentSequenceEndState & STATE_SELECTED) == STATE_SELECTED ? "clickSelected" : "click";
                sequence = animation.getSequence(clickSequenceName);
            }

            // Cleared whether or not a click sequence was found, so only the first transition
            // after click can play one.
            waitingForClick = false;
        }

        boolean foundSequence = sequence != null;
        // A click sequence skips both the state search and the transition lookup. Marking it as a
        // transition makes its completion go on to the state's own sequence.
        boolean searchedTransition = foundSequence;
        inTransition = foundSequence;
        int lastStateChecked = state;
        String sequenceName;

        // Walks super states until one has a sequence, or until getSuperState returns the same
        // state.
        while (!foundSequence) {
            sequenceName = getSequenceNameForState(state);
            sequence = animation.getSequence(sequenceName);
            int nextState = getSuperState(state);

            foundSequence = sequence != null || nextState == state;
            lastStateChecked = state;
            state = nextState;
        }

        if (!searchedTransition && currentSequenceEndState != lastStateChecked) {
            // For example, end state "focused" and target "up" looks for "focused2up".
            sequenceName = getSequenceNameForState(currentSequenceEndState) + "2" + getSequenceNameForState(lastStateChecked);
            AnimationSequence transitionSequence = animation.getSequence(sequenceName);
            if (transitionSequence != null) {
                inTransition = true;
                sequence = transitionSequence;
            }
        }

        setSequence(sequence, lastStateChecked);
    }

    /**
     * Same search without click or transition handling. animation must be non-null.
     */
    private void setSequenceAppropriateForState() {
        AnimationSequence sequence = null;
        boolean found = false;
        String name;
        int state = getState();
        int lastState = 0;

        while (!found) {
            name = getSequenceNameForState(state);
            sequence = animation.getSequence(name);
            int next = getSuperState(state);

            found = sequence != null || next == state;
            lastState = state;
            state = next;
        }

        setSequence(sequence, lastState);
    }

    protected void setSequence(AnimationSequence newSequence, int endState) {
        currentSequenceEndState = endState;
        AnimationSequence oldSequence = view.getSequence();
        view.setSequence(newSequence);
        // Ready when there is no sequence, the sequence has zero length, or the same sequence was
        // already at its end.
        readyForNextSequence = newSequence == null || oldSequence == newSequence && newSequence.getDuration() == view.getCurrentTime() || newSequence.getDuration() == 0;
    }

    private String getSequenceNameForState(int state) {
        // normalizeState must yield 0 to 7, or this index is out of range.
        return SEQUENCE_NAMES[normalizeState(state)];
    }

    @Override
    public void setTitle(CharSequence newTitle) {
        super.setTitle(newTitle);
        if (animation != null) {
            AnimatedViewInfo label = animation.getView("buttonTitle");
            if (label != null && label.getType() == AnimatedViewInfo.Type.LABEL) {
                for (AnimationSequence seq : animation.getSequences()) {
                    // Writes the title as a key frame at time 0 in every sequence, including a
                    // null title.
                    seq.addKeyFrame(label, AnimationSequence.Property.TEXT, 0, newTitle);
                }
            }
        }
    }
    
    @Override
    protected String defaultAnalyticsIdentifier() {
    	// Null for a button built from an Animation, so the identifier falls through to
    	// "<generic>" unless another is set.
    	return animationFile;
    }

    @Override
    public boolean click() {
        NotificationCenter.getDefaultCenter().postNotification(USER_INTERACTED_WITH_VIEW, this);
        // Set before super.click so the down-to-up change during the click is recognized.
        waitingForClick = true;
        return super.click();
    }
    
    public void forceStateChange() {
    	// Makes stateChanged schedule a re-evaluation even while a sequence is still playing.
    	readyForNextSequence = true;
    	stateChanged(0,0);
    }
    
    public class AnimationButtonAnimationViewDelegate implements AnimationView.Delegate {

        protected AnimationButtonAnimationViewDelegate() {
        }

        @Override
        public void applyStaticConfig(AnimationView view, AnimatedViewInfo animatedView, View staticView) {
            // Don't do anything
        }

        @Override
        public View didLoadView(AnimationView view, View staticView, AnimatedViewInfo animatedView) {
            return null;
        }

        @Override
        public View willLoadView(AnimationView view, AnimatedViewInfo animatedView) {
            return null;
        }

        @Override
        public void didFinishSequence(AnimationView view, AnimationSequence sequence) {
            handleSequenceCompletion();
        }

        @Override
        public void willLoopSequence(AnimationView view, AnimationSequence sequence) {
            // Loop boundaries also count as completions, so a looping sequence can give way to a
            // new state.
            handleSequenceCompletion();
        }

    }
}
