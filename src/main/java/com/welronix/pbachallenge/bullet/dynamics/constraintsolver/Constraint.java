/*
 * Base for native constraints. It stores the native handle, registers it with a destroyer that
 * calls the native destroy, and remembers the two Java rigid bodies involved. Subclasses create
 * the native constraint first and pass its handle here.
 */
package com.welronix.pbachallenge.bullet.dynamics.constraintsolver;

import com.welronix.pbachallenge.bullet.dynamics.dynamics.RigidBody;
import com.welronix.util.NativeObjectDestroyer;
import com.welronix.util.NativeObjectDestructionReference;

public class Constraint
{
	private static final NativeObjectDestroyer DESTROYER_OF_CONSTRAINTS = new NativeObjectDestroyer() {
		/**
		 * Destroys the object with the given native pointer.
		 *
		 * @param nativeObject The pointer to the object that should be destroyed
		 */
		@Override
		public void destroy(long nativeObject)
		{
			destroyConstraint(nativeObject);
		}
	};
	
	public final long constraint;
	
	/**
	 * Either body may be null; the one-body SliderConstraint stores null as A.
	 */
	private RigidBody rigidBodyA;
	private RigidBody rigidBodyB;

	protected Constraint(long constraint, RigidBody rigidBodyA, RigidBody rigidBodyB)
	{
		this.constraint = constraint;
		new NativeObjectDestructionReference(this, constraint, DESTROYER_OF_CONSTRAINTS);
		this.rigidBodyA = rigidBodyA;
		this.rigidBodyB = rigidBodyB;
	}
	
	public RigidBody getRigidBodyA()
	{
		return rigidBodyA;
	}
	
	public RigidBody getRigidBodyB()
	{
		return rigidBodyB;
	}

	private static native void destroyConstraint(long constraint);
}
