/*
 * Overlays gesture hints on the game scene: drag arrows, a swipe or flick hint chosen by the
 * controlsBowlMethod preference, and a turn hint governed by controlsHookMethod. Arrow and swipe
 * positions come from projecting 3D points through the alley's model-view and projection matrices
 * into the static screen viewport that initScreen fills, so initScreen has to run before any
 * projection. Hiding a hint fades it over 0.25 seconds and then detaches it, and the showing
 * methods report state by checking whether the views are attached. The overlay leaves the scene
 * through its delegate, at the turn sequence's next loop after hideTurnAndRemoveFromParent sets
 * the flag.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.views.AlleyView;
import com.welronix.system.Preferences;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.FadeAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.gl.GLUtils;
import com.welronix.util.Point3D;

public class InteractiveControlsTutorial extends View implements GameScene.GameSceneView {
    private AnimationView arrowsView = new AnimationView();
    private AnimationView swipeView = new AnimationView();
    private AnimationView flickView = new AnimationView();
    private AnimationView tiltView = new AnimationView();
    
    private Animation tutorialAnimation;
    private InteractiveControlsTutorialDelegate delegate;
    
    private GameController controller;
    
    private SaveGame saveGame;
    
    /**
     * Set by showArrows and cleared by hideArrows, so a second hide does not queue another fade.
     */
    private boolean showingArrows;
    
    public InteractiveControlsTutorial(SaveGame saveGame, GameController controller) {
        tutorialAnimation = Tutorials.getAnimation();
        arrowsView.setSequence(tutorialAnimation.getSequence("controlDrag"));
        swipeView.setSequence(tutorialAnimation.getSequence("controlSwipe"));
        flickView.setSequence(tutorialAnimation.getSequence("controlFlick"));
        tiltView.setSequence(tutorialAnimation.getSequence("controlTurn"));
        delegate = new InteractiveControlsTutorialDelegate();
        // Only the turn view reports to this delegate, so the deferred removal of the whole
        // overlay depends on the turn sequence looping.
        tiltView.setDelegate(delegate);
        setSize(Director.screenSize);
        setInteractionEnabled(false);
        this.controller = controller;
        this.saveGame = saveGame;
        
        // Fills the shared viewport array from the alley bounds as they are at construction, and
        // later projections reuse those values.
        initScreen(saveGame);
    }
    
    public GameScene.GameSceneLayers getGameSceneLayer() {
        return GameScene.GameSceneLayers.INTERACTIVE_TUTORIALS;
    }
    
    /**
     * Viewport as x, y, width, height, shared by every instance and by makeSingleSwipeOrFlickView;
     * tempFloat receives the projected window coordinates.
     */
    private static int[] screen = new int[4];
    private static float[] tempFloat = new float[4];
    
    private static void initScreen(SaveGame saveGame) {
        AlleyView alleyView = saveGame.gameScene.getAlley();
        screen[0] = (int)alleyView.getX();
        screen[1] = (int)alleyView.getY();
        screen[2] = (int)alleyView.getWidth();
        screen[3] = (int)alleyView.getHeight();        
    }
    
    public void showArrows() {
        positionArrows();
        addSubview(arrowsView);
        arrowsView.setOpacity(1);
        showingArrows = true;
        // Clearing actions after resetting opacity cancels any fade-and-remove still pending from
        // hideArrows, so the arrows stay attached and fully visible.
        arrowsView.removeAllActions();
    }
    
    private void positionArrows() {
        AlleyView alleyView = saveGame.gameScene.getAlley();
        // Projects the alley origin. Example: a projected point (400, 100) in a viewport 600 high,
        // with an 80 by 40 arrows view, gives x = 400 - 40 = 360 and y = 600 - 100 - 20 = 480,
        // which centers the arrows on that point.
        GLUtils.gluProject(0, 0, 0, alleyView.getModelView(), alleyView.getProjection(), screen, tempFloat);

        float x = tempFloat[0];
        // Window y grows upward from the viewport bottom, so it is flipped against the viewport
        // height.
        float y = screen[3]-tempFloat[1];
        x -= 0.5f * arrowsView.getWidth();
        y -= 0.5f * arrowsView.getHeight();
        arrowsView.setPosition((int)x, (int)y);
    }
    
    public void hideArrows() {
        if (showingArrows) {
            showingArrows = false;
            arrowsView.addAction(new SequenceAction(new FadeAction(arrowsView, 0.25f, 0), new CommonAction.RemoveFromParentAction(arrowsView)));
        }
    }
    
    public void showSwipeOrFlick() {
        // A value of 0 picks the swipe hint and any other value picks flick; the other view is
        // detached first so only one of them shows.
        if (Preferences.getSharedPreferences().getInt("controlsBowlMethod") == 0) {
            flickView.removeFromParent();
            positionSwipe();
            addSubview(swipeView);
        } else {
            swipeView.removeFromParent();
            positionFlick();
            addSubview(flickView);            
        }
    }
    
    public void updateSwipeOrFlick() {
        // Acts only when a hint is already attached, repositioning it and switching its kind if
        // the preference has changed.
        if (flickView.getSuperview() != null || swipeView.getSuperview() != null) {
            // Update the location
            showSwipeOrFlick();
        }
    }
    
    public void positionSwipe() {
        positionSwipe(swipeView, controller);
    }
    
    private static void positionSwipe(View view, GameController controller) {
        AlleyView alleyView = controller.saveGame.gameScene.getAlley();
        Point3D ballLocation = controller.getBallController().getBallDisplayer().getBallLocation(new Point3D());        
        GLUtils.gluProject(ballLocation.x, ballLocation.y, ballLocation.z, alleyView.getModelView(), alleyView.getProjection(), screen, tempFloat);

        float x = tempFloat[0];
        float y = screen[3]-tempFloat[1];
        x -= 0.5f * view.getWidth();
        // Subtracting the full height puts the hint's bottom edge on the projected ball position,
        // with the hint centered horizontally.
        y -= view.getHeight();
        view.setPosition(x, y);
    }
    
    public void hideSwipeAndFlick() {
        // Hides the arrows as well, then fades out and detaches whichever hints are attached.
        hideArrows();
        if (swipeView.getSuperview() != null) {
            swipeView.addAction(new SequenceAction(new FadeAction(swipeView, 0.25f, 0), new CommonAction.RemoveFromParentAction(swipeView)));
        }
        if (flickView.getSuperview() != null) {
            flickView.addAction(new SequenceAction(new FadeAction(flickView, 0.25f, 0), new CommonAction.RemoveFromParentAction(flickView)));
        }
    }
    
    public void showOrHideTurnIfNecessary() {
        // A value of 1 removes the turn hint, and any other value positions and attaches it.
        if(Preferences.getSharedPreferences().getInt("controlsHookMethod") == 1){       
            tiltView.removeFromParent();
        }
        else{
            positionTurn();
            addSubview(tiltView);
        }
    }
    
    private void positionTurn() {
        positionUpperView(tiltView);
    }
    
    private void positionFlick() {
        positionUpperView(flickView);
    }
    
    private static void positionUpperView(View view) {
        View topBar = TopBar.getSharedTopBar();
        // Places the view below the top bar, offset by a third of its own height and centered
        // horizontally. Example: a top bar at y 0 and 60 high, with a 200 by 90 view on a 1024
        // wide screen, gives x = 412 and y = 89 after truncation.
        float y = topBar.getY() + topBar.getHeight();
        float x = (Director.screenSize.width - view.getWidth()) * 0.5f;
        y += 0.33f * view.getHeight();
        view.setPosition(x, (int)y);
    }
    
    public void hideTurnAndRemoveFromParent() {
        // Removal is left to the delegate so the turn animation finishes its current cycle before
        // the overlay goes away.
        delegate.removeTiltOnLoop = true;
    }
    
    public boolean showingArrows() {
        return showingArrows;
    }
    
    public boolean showingSwipeOrFlick() {
        return swipeView.getSuperview() != null || flickView.getSuperview() != null;
    }
    
    private class InteractiveControlsTutorialDelegate extends AnimationDelegate {
        boolean removeTiltOnLoop;
        
        public void willLoopSequence(AnimationView view, AnimationSequence sequence) {
            if (removeTiltOnLoop) {
                tiltView.removeFromParent();
                InteractiveControlsTutorial.this.removeFromParent();
            }
        }
    }
    
    /**
     * Makes a swipe or flick tutorial view, depending on the bowl method setting,
     * that removes itself after running once.
     * @param controller
     * @return
     */
    public static AnimationView makeSingleSwipeOrFlickView(GameController controller){
        if (Preferences.getSharedPreferences().getInt("controlsBowlMethod") == 0) {
            SingleRunAnimationView swipeView = new SingleRunAnimationView("controlSwipe");
            // The static viewport is refreshed before positionSwipe projects the ball; the flick
            // branch does no projection and skips this step.
            initScreen(controller.saveGame);
            positionSwipe(swipeView, controller);
            return swipeView;
        } else {
            SingleRunAnimationView flickView = new SingleRunAnimationView("controlFlick");
            positionUpperView(flickView);
            return flickView;
        }
    }
    
    /**
     * This is a class for a animation view that is removed after one loop
     *
     */
    private static class SingleRunAnimationView extends AnimationView implements AnimationView.Delegate, GameScene.GameSceneView {

        private AnimationSequence mySequence;
        
        public SingleRunAnimationView(String seqName) {
            super();
            mySequence = Tutorials.getAnimation().getSequence(seqName);
            setDelegate(this);
            setSequence(mySequence);
            
        }

        public void applyStaticConfig(AnimationView view, AnimatedViewInfo info, View customView) {
        }

        public View didLoadView(AnimationView view, View customView, AnimatedViewInfo info) {
            return null;
        }

        /**
         * Removing on either a loop or a finish makes the hint play one pass whether its sequence
         * repeats or ends.
         */
        public void willLoopSequence(AnimationView view, AnimationSequence sequence) {
            if (sequence == mySequence) {
                removeFromParent();
            }
        }
        
        public void didFinishSequence(AnimationView view, AnimationSequence sequence) {
            if (sequence == mySequence) {
                removeFromParent();
            }
        }

        public View willLoadView(AnimationView view, AnimatedViewInfo info) {
            return null;
        }

        @Override
        public GameScene.GameSceneLayers getGameSceneLayer() {
            return GameScene.GameSceneLayers.INTERACTIVE_TUTORIALS;
        }
        
    }
}
