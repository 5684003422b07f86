/*
 * Shows a sprite animation by pushing frames, given as names or images, onto an Animatable at a
 * fixed rate. It is a DurationAction whose duration is frameCount times the seconds per frame.
 * update advances elapsed through the superclass and maps it to a frame index, and finish jumps
 * straight to the last frame.
 */
package com.welronix.ui.action;

import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Image;
import com.welronix.ui.interfaces.Animatable;
import com.welronix.util.Log;

/**
 * Run a simple sprite animation. Frames can 
 * be given as names or as preloaded images.
 * 
 */
public class AnimationAction extends DurationAction {
	int frameCount;
	private float secondsPerFrame;
	private Animatable imgView;
	private Image[] frameImages;
	private String[] frameNames;
	/**
	 * -1 means no frame has been shown yet, so frame 0 is pushed on the first update.
	 */
	private int lastFrameNumber;
	private boolean framesAreStrings;

	public AnimationAction(Animatable imgView, float framesPerSecond, String... frames) {
		super(0);
		frameNames = new String[frames.length];
		// The caller's array is copied, so later changes to it do not alter the animation.
		System.arraycopy(frames, 0, frameNames, 0, frames.length);
		frameCount = frameNames.length;
		framesAreStrings = true;
		init(framesPerSecond, imgView);
	}
	
	public AnimationAction(Animatable imgView, float framesPerSecond, Image... frames) {
		super(0);
		frameImages = new Image[frames.length];
		System.arraycopy(frames, 0, frameImages, 0, frames.length);
		frameCount = frameImages.length;
		framesAreStrings = false;
		init(framesPerSecond, imgView);
	}

	protected AnimationAction(PLStateLoader loader) {
		super(loader);
	}

	@Override
	public void initWithStateLoader(PLStateLoader loader) {
		Log.tagD("AnimationAction", "Saving/Loading AnimationActions is not implemented");
	}

	@Override
	public void saveState(PLStateSaver saver) {
		Log.tagD("AnimationAction", "Saving/Loading AnimationActions is not implemented");
	}	
	
	private void init(float framesPerSecond, Animatable imgView) {
		this.imgView = imgView;
		// At 8 frames per second with 4 frames, each frame lasts 0.125 s and the action lasts 0.5
		// s.
		secondsPerFrame = 1.0f / framesPerSecond;
		duration = secondsPerFrame * frameCount;
		lastFrameNumber = -1;
		// Checked after duration is set; a frameless animation fails at construction.
		if (frameCount < 1) {
			throw new RuntimeException("Sprite animation must have at least one frame");
		}
	}
	
	@Override
	public void update(float delta) {
		// Once done, further updates push nothing.
		if (!isDone()) {
			super.update(delta);
			// Example: elapsed 0.3 / 0.125 gives frame 2. Frames only move forward, and frameCount
			// itself, reached when elapsed equals duration, is clamped to the last frame.
			int frame = Math.min((int)(elapsed / secondsPerFrame), frameCount - 1);
			if (frame > lastFrameNumber && frame < frameCount) {
				if (framesAreStrings) {
					imgView.setImageName(frameNames[frame]);
				} else {
					imgView.setImage(frameImages[frame]);
				}
				lastFrameNumber = frame;
			}
		}
	}
	
	@Override
	public void finish() {
		if (!isDone()) {
			if (framesAreStrings) {
				imgView.setImageName(frameNames[frameCount - 1]);
			} else {
				imgView.setImage(frameImages[frameCount - 1]);
			}
			setDone();
		}
	}
	
	@Override
	public void rewind() {
		super.rewind();
		// Clearing lastFrameNumber lets the next pass push frame 0 again.
		lastFrameNumber = -1;
	}
}
