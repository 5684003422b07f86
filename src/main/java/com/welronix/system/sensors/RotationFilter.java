/*
 * Remaps sensor readings into screen axes: the constructor records the display's natural rotation
 * once and fetches the requested orientation via the UI thread, processData fills a shared
 * three-slot array, and the getters read it back.
 */
package com.welronix.system.sensors;

import android.content.Context;
import android.view.WindowManager;

import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;

public class RotationFilter extends Filter.Adapter {
	private float [] data;
	private int requestedOrientation;
	private int defaultRotation;
	private final float ROTATION_CHECK_DELAY = 1.0f;
	
	public RotationFilter() {
		data = new float [3];
		WindowManager winManager = (WindowManager) ConcreteApplication.getConcreteApplication().getSystemService(Context.WINDOW_SERVICE);
		defaultRotation = winManager.getDefaultDisplay().getRotation();		
		UpdateRequestedOrientation();
	}
	
	public void UpdateRequestedOrientation(){
		Runnable getOrientation = new Runnable() {
			
			@Override
			public void run() {
				requestedOrientation = ConcreteApplication.getConcreteApplication().getRequestedOrientation();
				
			}
		};
		// requestedOrientation keeps its previous value, 0 initially, until this Runnable runs.
		Director.runOnUiThread(getOrientation, false);
	}

	@Override
	public float getX() {
		return data[0];
	}

	@Override
	public float getY() {
		return data[1];
	}
	
	@Override
	public float getZ() {
		return data[2];
	}

	@Override
	public void reset() {
		data[2] = data[1] = data[0] = 0;
		UpdateRequestedOrientation();
	}

	@Override
	public void getData( float [] result ) {
		// Copies three floats, so result needs length at least 3.
		System.arraycopy( data, 0, result, 0, 3 );
	}
	
	// Maps the raw x/y axes to screen axes based on the display's natural rotation and the requested orientation.
	@Override
	public void processData( float x, float y, float z, float time )
	{
		switch (defaultRotation)
		{
		case 0:
			// Example: x=2, y=5 with requestedOrientation 1 gives (-5, 2); otherwise (2, 5).
			if (requestedOrientation != 1){
				data[0] = x;
				data[1] = y;
			}
			else {
				data[0] = - y;
				data[1] = x;
			}
			break;
		case 1:
			if (requestedOrientation != 0){
				data[0] = x;
				data[1] = y;
			}
			else {
				data[0] = - y;
				data[1] = x;
			}
			break;
		// Rotations 2 and 3 negate both outputs of cases 0 and 1, e.g. (2, 5) becomes (-2, -5).
		case 2:
			if (requestedOrientation != 1){
				data[0] = - x;
				data[1] = - y;
			}
			else {
				data[0] = y;
				data[1] = - x;
			}
			break;
		case 3:
			if (requestedOrientation != 0){
				data[0] = - x;
				data[1] = - y;
			}
			else {
				data[0] = y;
				data[1] = - x;
			}
			break;
		}
		
		// z passes through unchanged whatever the rotation.
		data[2] = z;
	}
}
