/*
 * Logo overlay for the game scene that plays a "logoIn" sequence when shown and a "logoOut"
 * sequence when hidden, removing itself from its parent once "logoOut" finishes. A black view
 * behind the logo fades to 0.4 opacity on show and back to 0 on hide over the current sequence's
 * duration. It is repositioned to cover the whole screen whenever this view is resized or moved
 * between windows. onScreen guards show and hide so repeated calls do nothing.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.Window;
import com.welronix.ui.action.FadeAction;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.util.Point;

public class PBALogoView extends View implements GameScene.GameSceneView {
	public final SaveGame saveGame;

	private Animation animation;
	private PBALogoViewDelegate delegate;
	private AnimationView animationView;
	private boolean onScreen;
	private View darkView;
	/**
	 * Scratch point reused for coordinate conversion so each layout does not allocate.
	 */
	private Point tmpPoint = new Point();
	
	private class PBALogoViewDelegate extends AnimationDelegate {

		@Override
		public void didFinishSequence(AnimationView av,
				AnimationSequence sequence) {
			// Removal waits for the out sequence to finish, so the logo animation and the dark
			// fade play out before the view leaves the scene.
			if (sequence.getName().equals("logoOut")) {
				PBALogoView.this.removeFromParent();
			}
		}
		
	}
	public PBALogoView(SaveGame saveGame) {
	    this.saveGame = saveGame;
		this.animation = Animation.load("PBALogo_mainMenu.animation", true);
        this.delegate = new PBALogoViewDelegate();
        this.animationView = new AnimationView();
        this.animationView.setDelegate(delegate);
        this.animationView.setSequence(animation.getSequence("logoIn"));
        this.addSubview(this.animationView);
        // Sizes to the logo animation; the dark view is inserted at index 0 afterwards so it sits
        // behind the logo.
        this.sizeToFit();
        this.setInteractionEnabled(false);
        
        // Add a dark view behind the logo that fades in to darken the background.
        darkView = new View();
        darkView.setBackgroundColor(0.0f, 0.0f, 0.0f, 1.0f);
        darkView.setOpacity(0.0f);
        darkView.setInteractionEnabled(false);
        insertSubview(darkView, 0);
	}

	@Override
	public GameScene.GameSceneLayers getGameSceneLayer() {
		return GameScene.GameSceneLayers.LOGO;
	}
	
	@Override
	public void setPositionAndSize(float x, float y, float width, float height) {
		super.setPositionAndSize(x, y, width, height);
		positionDarkView();
	}
	
	@Override
	public void didMoveFromWindow(Window oldWindow) {
		super.didMoveFromWindow(oldWindow);
		positionDarkView();
	}
	
	private void positionDarkView() {
		// Needs a window to measure against; until attached, didMoveFromWindow repeats the
		// placement.
		if (darkView != null && getWindow() != null) {
			// Place the dark view at the window's origin, sized to cover the screen.
			convertPoint(tmpPoint.set(0, 0), this, getWindow(), tmpPoint);
			// Negating this view's window position puts the dark view on the window origin; for
			// example, at (100, 50) in the window the dark view goes to (-100, -50).
			darkView.setPositionAndSize(-tmpPoint.x, -tmpPoint.y, Director.screenSize.width, Director.screenSize.height);
		}
	}
	/**
	 * Duration of whichever sequence is currently set, so callers must set the sequence before
	 * timing a fade with it.
	 */
	public float getAnimationTime() {
		return animationView.getSequence().getDuration();
	}
	
	public boolean isOnScreen() {
		return onScreen;
	}
	
	public void show() {
		if (!onScreen) {
			// Added to the scene before the in sequence starts; hide does not remove it, the
			// delegate does when logoOut ends.
			saveGame.gameScene.addSubview(this);
			onScreen = true;
			animationView.setSequence(animation.getSequence("logoIn"));

			darkView.removeAllActions();
			// Fades to 40% black over the logoIn duration; removeAllActions first stops any fade
			// still running from hide.
			darkView.addAction(new FadeAction(darkView, getAnimationTime(), 0.4f));
		}
	}
	
	public void hide() {
		if (onScreen) {
			onScreen = false;

			animationView.setSequence(animation.getSequence("logoOut"));

			darkView.removeAllActions();
			// Fades back to transparent over the logoOut duration, matching the point where the
			// delegate removes the view.
			darkView.addAction(new FadeAction(darkView, getAnimationTime(), 0));
		}
	}
}
