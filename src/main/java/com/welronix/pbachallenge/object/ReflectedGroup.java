package com.welronix.pbachallenge.object;

import com.welronix.ui.Object3D;

/**
 * The group of objects the floor reflects: the alley, pins, rake, setter, balls and decorations.
 * With buffered reflections it is drawn twice a frame, once mirrored into the ReflectionBuffer and
 * once in its own place in the alley view.
 */
public class ReflectedGroup extends Object3D {
	/**
	 * Called after the group was rendered outside its place in the tree. The GL state it left
	 * cached no longer matches what comes before it there, so all of it is applied again on the
	 * next in-order render.
	 */
	public void renderedOutOfOrder() {
		dirtyStateBits = -1;
	}
}
