package com.welronix.ui.action;

import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.interfaces.Transformable;
import com.welronix.util.Log;

/**
 * Scales a Transformable in 2D along a Bezier curve, with one row of control points for a uniform
 * scale or two rows for separate X and Y scales.
 */
public class ScaleAction extends BezierAction {
	private Transformable object;
	private boolean resetFirstPoint;
	/**
	 * These stay 1, so curve values are used as the scale directly, unless the action is relative;
	 * then they take the object's scale at the start.
	 */
	private float initialScaleX = 1, initialScaleY = 1;
	private boolean relative;

	/**
	 * Create an absolute, uniform scale action.
	 * @param object The object to scale.
	 * @param duration The length of time this action will run, in seconds.
	 * @param scale The control points of the uniform scale curve.
	 */
	public ScaleAction(Transformable object, float duration, float... scale) {
		this(object, duration, new float[][] { scale }, false);
	}

	/**
	 * Create a scale action from control points.
	 * @param object The object to scale.
	 * @param duration The length of time this action will run, in seconds.
	 * @param controlPoints One row (uniform scale) or two rows (X and Y scale).
	 * @param resetFirstPoint If true, the first point of each row is replaced by the object's scale
	 *            when the action starts.
	 */
	public ScaleAction(Transformable object, float duration, float[][] controlPoints, boolean resetFirstPoint) {
		super(duration, controlPoints);
		// This check has to follow super(), which must come first.
		if (controlPoints.length != 1 && controlPoints.length != 2) {
			throw new IllegalArgumentException("A scale action must have a dimension of 1 or 2");
		}
		this.object = object;
		this.resetFirstPoint = resetFirstPoint;
	}

	/**
	 * Create a relative, uniform scale action. The curve values are multiplied by the object's
	 * scale at the start of the action. For example, scale 2 with a curve from 1 to 1.5 ends at 3.
	 * @param object The object to scale.
	 * @param duration The length of time this action will run, in seconds.
	 * @param scale The control points of the uniform scale curve.
	 */
	public static ScaleAction createRelativeScale(Transformable object, float duration, float... scale) {
		ScaleAction action = new ScaleAction(object, duration, scale);
		action.relative = true;
		return action;
	}

	protected ScaleAction(PLStateLoader loader) {
		super(loader);
	}

	@Override
	public void initWithStateLoader(PLStateLoader loader) {
		Log.tagD("ScaleAction", "Saving/Loading ScaleActions is not implemented");
	}

	@Override
	public void saveState(PLStateSaver saver) {
		Log.tagD("ScaleAction", "Saving/Loading ScaleActions is not implemented");
	}

	@Override
	protected void prepareForFirstUpdate() {
		if (relative) {
			initialScaleX = object.getScaleX();
			initialScaleY = object.getScaleY();
		} else if (resetFirstPoint) {
			// A uniform curve takes its start from the X scale only.
			controlPoints[0][0] = object.getScaleX();
			if (controlPoints.length == 2) {
				controlPoints[1][0] = object.getScaleY();
			}
		}
	}

	@Override
	protected void update(float[] scale) {
		if (scale.length == 1) {
			object.setScale(scale[0] * initialScaleX, scale[0] * initialScaleY);
		} else {
			object.setScale(scale[0] * initialScaleX, scale[1] * initialScaleY);
		}
	}
}
