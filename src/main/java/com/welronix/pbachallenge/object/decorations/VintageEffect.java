/*
 * Full-screen vintage shader effect that fades out as the alley camera moves forward, paired with
 * an old-TV overlay view that grows and then disappears. A repeating one-second action maps the
 * camera z to a transition percent. setTransitionPercent passes that percent to the shader config
 * and uses it to scale or remove the overlay. The effect is active only while setActive has
 * requested it and the percent is below 1. decorationLoaded must supply the alley before the
 * action does any work, and unloading clears it.
 */
package com.welronix.pbachallenge.object.decorations;

import com.welronix.pbachallenge.object.ShaderManager;
import com.welronix.pbachallenge.object.programconfig.VintageConfig;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.ui.TopBar;
import com.welronix.pbachallenge.views.AlleyView;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.action.DurationAction;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.util.Size;

public class VintageEffect extends FullScreenEffectDecoration {
	
	private static final int TOP_BAR_HEIGHT_ADJUST = -3;
	
	/**
	 * The clamped percent is never -1, so the first update always applies, and setActive(true)
	 * before any update activates the effect.
	 */
	private float currentTransitionPercent = -1;
	private boolean shouldBeActive;
	/**
	 * Field initializers run after the superclass constructor, so getConfig() sees whatever that
	 * constructor left, cast to the vintage type.
	 */
	private VintageConfig vintageConfig = (VintageConfig) getConfig();
	private AlleyView alley;
	private TVView tvView;
	
	public VintageEffect() {
		super(ShaderManager.ShaderProgramType.VINTAGE);
		
		addAction(new UpdateVintageEffectAction().repeatForever());
		
		tvView = new TVView();
		tvView.setSize(Director.screenSize);
		Animation anim = Animation.load("old_tv_overlay.animation");
		AnimationSequence seq = anim.getSequence("overlay");
		Size seqSize = seq.getSize(null);
		Size screenSize = Director.screenSize;
		float topBarHeight = TopBar.getSharedTopBar().getShortHeight() + TOP_BAR_HEIGHT_ADJUST;
		// The overlay is stretched by the difference between screen and sequence size, less the
		// top bar height vertically. It is then shifted down by that height so it covers the
		// screen below the top bar.
		anim.stretchAnimation(screenSize.width - seqSize.width, screenSize.height - seqSize.height - topBarHeight);
		AnimationView animationView = new AnimationView();
		animationView.setSequence(seq);
		tvView.addSubview(animationView);
		animationView.setY(topBarHeight);
		tvView.setAnchorPoint(.424f, 0.541f);
		
	}
	
	@SuppressWarnings("unused")
	private VintageEffect(PLStateLoader stateLoader) {
		// Saved state is ignored, so a loaded instance is rebuilt exactly like a new one.
		this();
	}
	
	@Override
	public void setActive(boolean active) {
		// The requested state is kept so that setTransitionPercent can reapply it whenever the
		// percent changes.
		shouldBeActive = active;
		super.setActive(active && (currentTransitionPercent < 1));
	}

	public void setTransitionPercent(float transitionPercent) {
		if (currentTransitionPercent == transitionPercent) {
			return;
		}
		currentTransitionPercent = transitionPercent;
		vintageConfig.setTransitionPercent(transitionPercent);
		if (transitionPercent < 1) {
			// Scale grows linearly from 1 at percent 0 toward 4 as the percent nears 1; for
			// example, 0.5 gives 2.5.
			tvView.setScale(1 + transitionPercent * 3);
			if (tvView.getSuperview() == null) {
				alley.getScene().addSubview(tvView);
			}
		} else {
			tvView.removeFromParent();
		}
		super.setActive(shouldBeActive && (transitionPercent < 1));
	}
	
	private class UpdateVintageEffectAction extends DurationAction {

		UpdateVintageEffectAction() {
			super(1);
		}
		
		@SuppressWarnings("unused")
		protected UpdateVintageEffectAction(PLStateLoader stateLoader) {
			super(stateLoader);
		}
		
		@Override
		public void update(float dt) {
			if (alley == null) {
				// Without an alley there is no camera to read and no scene to hold the overlay, so
				// the action finishes here.
				finish();
				return;
			}
			
			float scaleStart = 14;
			// The percent is clamp((z - 14) / -9.68, 0, 1). A camera z of 14 or more gives 0, z
			// 9.16 gives 0.5, and z 4.32 or less gives 1.
			float percentComplete = Math.min(1, Math.max(0, (alley.getCameraLocationZ() - scaleStart) / -9.68f));
			setTransitionPercent(percentComplete);
			vintageConfig.addTime(dt);
		}
		
	}

	@Override
	public void decorationLoaded(GameScene scene) {
		super.decorationLoaded(scene);
		alley = scene.getAlley();
	}

	@Override
	public void decorationUnloaded(GameScene scene) {
		super.decorationUnloaded(scene);
		alley = null;
		// Removing the overlay is posted to the main thread rather than done on the calling
		// thread.
		Director.runOnMainThread("decorationUnloaded", () -> tvView.removeFromParent());
	}
	
	private class TVView extends View implements GameScene.GameSceneView {

		@Override
		public GameScene.GameSceneLayers getGameSceneLayer() {
			return GameScene.GameSceneLayers.ALLEY_2D;
		}
		
	}
}
