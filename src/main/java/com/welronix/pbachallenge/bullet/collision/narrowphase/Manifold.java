/*
 * Wraps a native contact manifold and resolves its two bodies to Java collision objects through
 * the world, caching each result. Every access first checks isValid and throws
 * IllegalStateException when it is false; subclasses decide when that is. Contact points are
 * returned as ManifoldPoint views chosen by index.
 */
package com.welronix.pbachallenge.bullet.collision.narrowphase;

import com.welronix.pbachallenge.bullet.collision.dispatch.CollisionObject;
import com.welronix.pbachallenge.bullet.dynamics.dynamics.DiscreteDynamicsWorld;

/**
 * The contact points between two collision objects. Only usable while {@link #isValid()} is true.
 */
public abstract class Manifold {
	final long manifold;

	protected Manifold(long manifold) {
		this.manifold = manifold;
	}

	/**
	 * Must be set before body0 or body1 is called, because the lookup goes through this world.
	 */
	protected void setWorld(DiscreteDynamicsWorld world) {
		this.world = world;
	}
	
	public CollisionObject body0() {
		checkValid();
		// Cached after the first lookup, so later calls do not read the native body again.
		if (body0 == null)
			body0 = world.findCollisionObject(getBody0(manifold));
		return body0;
	}
	
	public CollisionObject body1() {
		checkValid();
		if (body1 == null)
			body1 = world.findCollisionObject(getBody1(manifold));
		return body1;
	}
	
	final void checkValid() {
		if (!isValid())
			throw new IllegalStateException("Manifold is invalid (do not use except in the step it is fetched.)");
	}

	private DiscreteDynamicsWorld world;
	private CollisionObject body0;
	private CollisionObject body1;

	public abstract boolean isValid();

	public int size() {
		checkValid();
		return getNumContacts(manifold);
	}
	
	public ManifoldPoint getContactPoint(int index) {
		return getContactPoint(index, null);
	}

    /**
     * Passing the same reuse object lets a loop from 0 to size()-1 reuse one point, which is
     * re-pointed each time rather than copied. The bounds check calls size(), which also enforces
     * validity.
     */
    public ManifoldPoint getContactPoint(int index, ManifoldPoint reuse) {
        if (index >= size() || index < 0)
            throw new IndexOutOfBoundsException(index + " is invalid (" + size() + ")");

        if (reuse == null)
            reuse = new ManifoldPoint();
        reuse.reinit(this, index);
        return reuse;
    }

    private native long getBody0(long manifold);
    private native long getBody1(long manifold);
    private native int getNumContacts(long manifold);

}
