/*
 * Drives an accuracy meter in which a selector node swings back and forth along the meter with a
 * cosine motion until stop() freezes it and plays a pressed animation. The constructor takes the
 * meter's two ends from the node's X at 0.0 and 1.0 of the "meter" sequence, and update() advances
 * a phase each frame and maps it between them. stop() catches the position up to the given uptime,
 * ends per-frame updates and sets the pressed sequence, whose finish runs the caller's callback
 * once. reset() restarts the swing from phase 0.
 */
package com.welronix.pbachallenge.views;

import android.os.SystemClock;

import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;

public class AccuracyWidget extends View {

	private static final float CYCLE_TIME = 1.5f;
	/**
	 * Radians per second, so that one full swing takes CYCLE_TIME; for 1.5 s this is about 4.19.
	 */
	private static final float TIME_MULTIPLIER = (float) (2 * Math.PI / CYCLE_TIME);

	private Animation animation;
	private AnimationView selector;
	private boolean animating = true;
	private long lastUptime;
	private float phase = 0;
	private float position;
	private float x0, x1;
	private Runnable runWhenStopAnimationFinishes;

	public AccuracyWidget() {
		super();
		animation = Animation.load("accuracy.animation", true);

		AnimationView baseViews = new AnimationView();

		AnimationSequence meterSequence = animation.getSequence("meter");
		AnimatedViewInfo node = animation.getView("node_static");
		x0 = meterSequence.getFloatProperty(node, AnimationSequence.Property.POSITION_X, 0.0f);
		x1 = meterSequence.getFloatProperty(node, AnimationSequence.Property.POSITION_X, 1.0f);
		baseViews.setSequence(meterSequence);
		setSize(baseViews.getWidth(), baseViews.getHeight());
		addSubview(baseViews.getView("accuracy_meter_png"));

		selector = (AnimationView) baseViews.getView("node_static");
		addSubview(selector);

		selector.setDelegate(new AnimationDelegate() {
			@Override
			public void didFinishSequence(AnimationView view, AnimationSequence seq) {
				// The callback is cleared before it runs, so it fires once even if this sequence
				// finishes again.
				if (seq.getName().equals("node_pressed")) { //$NON-NLS-1$
					Runnable r = runWhenStopAnimationFinishes;
					runWhenStopAnimationFinishes = null;
					if (r != null)
						r.run();
				}
			}
		});
	}

	@Override
	protected boolean needsUpdates() {
		return super.needsUpdates() || animating;
	}

	@Override
	protected void update(float timeDelta) {
		super.update(timeDelta);
		if (animating) {
			// Recorded so that stop() can measure the time since the last frame.
			lastUptime = SystemClock.uptimeMillis();
			updatePosition(timeDelta);
		}
	}

	private void updatePosition(float timeDelta) {
		phase += TIME_MULTIPLIER * timeDelta;
		// For example, 7.0 becomes 7.0 − 2π ≈ 0.717.
		if (phase > 2 * Math.PI) {
			// wrap the phase back into [0, 2 PI)
			phase = (float) (phase - (int) (phase / (2 * Math.PI)) * Math.PI * 2);
		}
		// Phase 0 gives 1, the x1 end; after 0.375 s the phase is π/2 and the selector sits at the
		// midpoint.
		position = 0.5f + 0.5f * (float) Math.cos(phase);
		selector.setX(x0 + (x1 - x0) * position);
	}

	public void reset() {
		// Comparing before and after means setNeedsUpdates is called only when the flag really
		// changes.
		boolean needsUpdates = needsUpdates();
		animating = true;
		boolean nowNeedsUpdates = needsUpdates();
		if (nowNeedsUpdates != needsUpdates)
			setNeedsUpdates(nowNeedsUpdates);
		selector.setSequence(animation.getSequence("node_static"));
		phase = 0;
		updatePosition(0);
	}

	public void stop(long newUptime, Runnable runWhenStopAnimationFinishes) {
		// Converts milliseconds to seconds: a stop 200 ms after the last frame advances the phase
		// by 0.2 s, while gaps of 0.5 s or more keep the last drawn position.
		float timeDelta = (newUptime - lastUptime) * 0.001f;
		if (Math.abs(timeDelta) < 0.5f) {
			// CONSIDER handle the case where things have gone unchecked for too
			// long an interval
			updatePosition(timeDelta);
		}
		this.runWhenStopAnimationFinishes = runWhenStopAnimationFinishes;
		boolean needsUpdates = needsUpdates();
		animating = false;
		boolean nowNeedsUpdates = needsUpdates();
		if (nowNeedsUpdates != needsUpdates)
			setNeedsUpdates(nowNeedsUpdates);

		selector.setSequence(animation.getSequence("node_pressed")); //$NON-NLS-1$
	}

	public float getCurrentPosition() {
		return position;
	}
}
