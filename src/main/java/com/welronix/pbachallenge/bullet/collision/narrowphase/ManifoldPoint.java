/*
 * A light view of one contact, identified by its manifold and index. Every getter checks that the
 * owning manifold is still valid and then reads the value natively. The vector getters write into
 * the caller's Vector3 instead of allocating a new one.
 */
package com.welronix.pbachallenge.bullet.collision.narrowphase;

import com.welronix.pbachallenge.bullet.linearmath.Vector3;

/**
 * One contact point of a {@link Manifold}. Distance and applied impulse may only be read
 * while the manifold is valid.
 */
public class ManifoldPoint {
	/**
	 * Package-private; Manifold.getContactPoint calls it to point a new or reused instance at a
	 * contact.
	 */
	void reinit(Manifold manifold, int index) {
		this.manifold = manifold;
		this.index = index;
	}

    private Manifold manifold;
    private int index;

    /**
     * Needs a prior reinit: with no manifold set, the validity check dereferences null.
     */
    public float getDistance() {
		manifold.checkValid();
		return getDistance(manifold.manifold, index);
	}
	
	public float getAppliedImpulse() {
		manifold.checkValid();
		return getAppliedImpulse(manifold.manifold, index);
	}
	
	/**
	 * Overwrites storage's components in place, so one Vector3 can be reused across many points.
	 */
	public void getWorldPositionOnA(Vector3 storage) {
		manifold.checkValid();
		getWorldPositionOnA(manifold.manifold, index, storage.components);
	}
	
	public void getWorldPositionOnB(Vector3 storage) {
		manifold.checkValid();
		getWorldPositionOnB(manifold.manifold, index, storage.components);
	}
	
	public void getNormalWorldOnB(Vector3 storage) {
		manifold.checkValid();
		getNormalWorldOnB(manifold.manifold, index, storage.components);
	}
	
	public void getLocalPointA(Vector3 storage) {
		manifold.checkValid();
		getLocalPointA(manifold.manifold, index, storage.components);
	}
	
	public void getLocalPointB(Vector3 storage) {
		manifold.checkValid();
		getLocalPointB(manifold.manifold, index, storage.components);
	}

    private native float getDistance(long manifold, int index);
    private native float getAppliedImpulse(long manifold, int index);
    private native void getWorldPositionOnA(long manifold, int index, float[] components);
    private native void getWorldPositionOnB(long manifold, int index, float[] components);
    private native void getNormalWorldOnB(long manifold, int index, float[] components);
    private native void getLocalPointA(long manifold, int index, float[] components);
    private native void getLocalPointB(long manifold, int index, float[] components);
}
