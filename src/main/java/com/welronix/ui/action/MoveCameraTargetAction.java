package com.welronix.ui.action;

import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.view.View3D;
import com.welronix.util.Log;

/**
 * Animates a View3D's camera target along a Bezier curve. Arrays 0 to 2 hold the target's x, y and
 * z values.
 */
public class MoveCameraTargetAction extends BezierAction {
	private View3D viewToAnimate;
	private boolean updateInitialValues;
	private boolean targetRelative;

	/**
	 * @param viewToAnimate The view3D whose camera target moves.
	 * @param duration The time that the action should take, in seconds.
	 * @param controlPoints The control points in the format [startX, ..., endX], [startY, ..., endY],
	 *            [startZ, ..., endZ].
	 * @param updateInitialValues If true, the first points are replaced with the camera's current
	 *            target when the action starts.
	 * @param targetRelative Passed on to {@link View3D#setCameraTarget(float, float, float, boolean)}:
	 *            if true the values are a direction relative to the camera's location, otherwise an
	 *            absolute position.
	 */
	public MoveCameraTargetAction(View3D viewToAnimate, float duration, float[][] controlPoints, boolean updateInitialValues, boolean targetRelative) {
		super(duration, controlPoints);
		// The check has to follow super(), which must come first.
		if (controlPoints.length != 3)
			throw new IllegalArgumentException("Move camera target actions must have 3 control point arrays.");

		this.viewToAnimate = viewToAnimate;
		this.updateInitialValues = updateInitialValues;
		this.targetRelative = targetRelative;
	}

	protected MoveCameraTargetAction(PLStateLoader loader) {
		super(loader);
	}

	@Override
	public void initWithStateLoader(PLStateLoader loader) {
		Log.tagD("MoveCameraTargetAction", "Saving/Loading MoveCameraTargetActions is not implemented");
	}

	@Override
	public void saveState(PLStateSaver saver) {
		Log.tagD("MoveCameraTargetAction", "Saving/Loading MoveCameraTargetActions is not implemented");
	}

	@Override
	protected void prepareForFirstUpdate() {
		if (updateInitialValues) {
			controlPoints[0][0] = viewToAnimate.getCameraTargetX();
			controlPoints[1][0] = viewToAnimate.getCameraTargetY();
			controlPoints[2][0] = viewToAnimate.getCameraTargetZ();
		}
	}

	@Override
	protected void update(float[] values) {
		viewToAnimate.setCameraTarget(values[0], values[1], values[2], targetRelative);
	}
}
