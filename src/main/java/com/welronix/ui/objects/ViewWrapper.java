/*
 * Places a View in the 3D scene graph as a renderable child of an Object3D. The stored Y scale is
 * always the negation of the one the caller gives, and getScaleY negates it back, so callers see
 * unflipped values. Bounds and touch events are forwarded to the wrapped view. The view is saved
 * and restored through its own key, not as a regular child.
 */
package com.welronix.ui.objects;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Node;
import com.welronix.ui.Object3D;
import com.welronix.ui.View;
import com.welronix.ui.event.Touch;
import com.welronix.ui.event.TouchEvent;
import com.welronix.util.IterableList;

public class ViewWrapper extends Object3D {
	private View wrappedView;
	
	public ViewWrapper() {
		// A fresh wrapper starts with a stored Y scale of -1, which getScaleY reports as 1.
		super.setScale(1, -1, 1);
	}
	
	public ViewWrapper(View view) {
		super.setScale(1, -1, 1);
		setWrappedView(view);
	}
	
	protected ViewWrapper(PLStateLoader loader) {
		super(loader);
	}

	@Override
	public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
		super.initWithStateLoader(loader);
		setWrappedView((View) loader.getSavable("wrappedView"));
		// The loader constructor skips the flip, so it is applied here by negating the Y scale the
		// base state restored.
		super.setScale(getScaleX(), -super.getScaleY(), getScaleZ());
	}

	@Override
	public void saveState(PLStateSaver saver) throws StateSaverException {
		super.saveState(saver);
		saver.putSavable("wrappedView", wrappedView);
	}
	
	@Override
	public void setScale(float scaleX, float scaleY, float scaleZ) {
		// For example, setScale(2, 3, 1) stores a Y scale of -3, and getScaleY then returns 3.
		super.setScale(scaleX, -scaleY, scaleZ);
	}
	
	@Override
	public float getScaleY() {
		return -super.getScaleY();
	}
	
	@Override
	protected Class<? extends Node> getChildClass() {
		return View.class;
	}
	
	@Override
	public IterableList<Object3D> getObject3Ds() {
		// An empty list is returned, so the wrapped view is not reported as one of this node's 3D
		// objects.
		return IterableList.getZeroList(Object3D.class);
	}
	
	public View getWrappedView() {
		return wrappedView;
	}
	
	public void setWrappedView(View wrappedView) {
		// Setting the same view again does nothing. An old view is removed before the new one is
		// added, and passing null just detaches the current view.
		if (wrappedView != this.wrappedView) {
			if (this.wrappedView != null)
				removeAbstractRenderableNode(this.wrappedView);
			if (wrappedView != null)
				addAbstractRenderableNode(wrappedView);
			
			this.wrappedView = wrappedView;
		}
	}
	
	/**
	 * The bounds read the view's position and size, so they need a wrapped view to be set.
	 */
	public float getMinX() {
		return wrappedView.getX();
	}
	
	public float getMaxX() {
		return wrappedView.getX() + wrappedView.getWidth();
	}
	
	public float getMinY() {
		return wrappedView.getY();
	}
	
	public float getMaxY() {
		return wrappedView.getY() + wrappedView.getHeight();
	}
	
	public float getMaxZ() {
		return 0;
	}
	
	public float getMinZ() {
		return 0;
	}
	
	public boolean touchEvent(Touch[] touches, TouchEvent touchEvent) {
		return wrappedView.touchEvent(touches, touchEvent);
	}
	
	@Override
	protected boolean shouldSaveChildren() {
		// The view is already saved under "wrappedView" and reattached by setWrappedView on load,
		// so it is not saved a second time as a child.
		return false;
	}
}
