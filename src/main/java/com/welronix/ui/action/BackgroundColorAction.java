/*
 * Animates a view's background color with a BezierAction whose control-point rows are the r, g, b
 * and a channels. The action passes each interpolated value array to setBackgroundColor. With
 * resetFirstPoint set, the first column is replaced by the view's current color just before the
 * first update.
 */
package com.welronix.ui.action;

import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.View;
import com.welronix.util.Log;
import com.welronix.util.RGBAColor;

/**
 * Animate the background color of a view using an action.
 * 
 */
public class BackgroundColorAction extends BezierAction {
	/**
	 * A holder shared by all instances and passed to getBackgroundColor, so reading the current
	 * color allocates once.
	 */
	private static RGBAColor reader;
	
	private View view;
	private boolean resetFirstPoint;
	
	public BackgroundColorAction(View view, float duration, RGBAColor start, RGBAColor end) {
		super(duration, createControlPoints(start, end));
		resetFirstPoint = false;
		this.view = view;
	}
	
	public BackgroundColorAction(View view, float duration, RGBAColor end) {
		// The start is a placeholder equal to end; prepareForFirstUpdate overwrites it with the
		// view's color.
		super(duration, createControlPoints(end, end));
		resetFirstPoint = true;
		this.view = view;
	}
	
	public BackgroundColorAction(View view, RGBAColor color) {
		// One control point per channel and zero duration set the color without a transition.
		this(view, 0.0f, new float[][]{{color.r},
				{color.g},
				{color.b},
				{color.a}}, 
				false);
	}
	
	public BackgroundColorAction(View view, float duration, float[][] controlPoints, boolean resetFirstPoint) {
		super(duration, controlPoints);
		// Checked after super(), so a short array is rejected before the view is stored.
		if (controlPoints.length < 4) {
			throw new IllegalArgumentException("Background color actions must specify 4 color components");
		}
		this.resetFirstPoint = resetFirstPoint;
		this.view = view;
	}

	protected BackgroundColorAction(PLStateLoader loader) {
		super(loader);
	}

	@Override
	public void initWithStateLoader(PLStateLoader loader) {
		Log.tagD("BackgroundColorAction", "Saving/Loading BackgroundColorActions is not implemented");
	}

	@Override
	public void saveState(PLStateSaver saver) {
		Log.tagD("BackgroundColorAction", "Saving/Loading BackgroundColorActions is not implemented");
	}		
	
	private static float[][] createControlPoints(RGBAColor start, RGBAColor end) {
		float[][] components = new float[][]{{start.r, end.r},
				{start.g, end.g},
				{start.b, end.b},
				{start.a, end.a}};
		return components;
	}
	
	@Override
	protected void prepareForFirstUpdate() {
		// Done at the first update rather than at construction, so the fade starts from whatever
		// color the view has when the action begins.
		if (resetFirstPoint) {
			if (reader == null) {
				reader = new RGBAColor();
			}
			RGBAColor oldColor = view.getBackgroundColor(reader);
			// a transparent background only supplies the starting alpha
			if (oldColor.a != 0) {
				controlPoints[0][0] = oldColor.r;
				controlPoints[1][0] = oldColor.g;
				controlPoints[2][0] = oldColor.b;
				controlPoints[3][0] = oldColor.a;
			} else {
				// Example: current (1,0,0,0) toward end (0,0,1,1) keeps the start at (0,0,1) with
				// alpha 0, so only alpha changes, from 0 to 1.
				controlPoints[3][0] = 0;
			}
		}
	}

	@Override
	protected void update(float[] value) {
		// Indices follow the row order of the control points: r, g, b, a.
		view.setBackgroundColor(value[0], value[1], value[2], value[3]);
	}
}
