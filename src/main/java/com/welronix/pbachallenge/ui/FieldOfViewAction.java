/*
 * An action that animates a View3D's field-of-view angle along a Bezier curve, applying the first
 * component of each update to the view.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.ui.action.BezierAction;
import com.welronix.ui.view.View3D;

public class FieldOfViewAction extends BezierAction {

	private View3D view;
	
	public FieldOfViewAction(View3D view, float duration, float startAngle, float endAngle) {
		// A one-dimensional, two-point curve from the start angle to the end angle.
		super(duration, new float[][]{{startAngle, endAngle}});
		this.view = view;
	}	

	public FieldOfViewAction(View3D view, float duration, float[][] points) {
		super(duration, points);
		this.view = view;
	}
	
	@Override
	protected void update(float[] value) {
		view.setFieldOfViewAngle(value[0]);
	}
}
