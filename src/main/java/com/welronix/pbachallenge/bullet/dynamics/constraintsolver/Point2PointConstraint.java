/*
 * Joins two rigid bodies at pivot points by building a native constraint from their collision
 * object handles and the pivots' component arrays. Setters push new pivots, and getters fill a
 * caller-supplied Vector3 in place.
 */
package com.welronix.pbachallenge.bullet.dynamics.constraintsolver;

import com.welronix.pbachallenge.bullet.dynamics.dynamics.RigidBody;
import com.welronix.pbachallenge.bullet.linearmath.Vector3;

public class Point2PointConstraint extends Constraint
{

	public Point2PointConstraint(RigidBody rigidBodyA, RigidBody rigidBodyB, Vector3 pivotInA, Vector3 pivotInB)
	{
		super(makeConstraint(rigidBodyA.collisionObject, rigidBodyB.collisionObject, pivotInA.components, pivotInB.components), rigidBodyA, rigidBodyB);
	}
	
	public void setPivotA(Vector3 pivotA)
	{
		setPivotA(constraint, pivotA.components);
	}
	
	public void setPivotB(Vector3 pivotB)
	{
		setPivotB(constraint, pivotB.components);
	}
	
	/**
	 * Nothing is returned and no vector is allocated, so a null argument throws
	 * NullPointerException.
	 */
	public void getPivotInA(Vector3 pivotInA)
	{
		getPivotInA(constraint, pivotInA.components);
	}
	
	public void getPivotInB(Vector3 pivotInB)
	{
		getPivotInB(constraint, pivotInB.components);
	}
	
	private static native long makeConstraint(long rigidBodyA, long rigidBodyB, float[] pivotInA, float[] pivotInB);
	private native void setPivotA(long constraint, float[] pivotA);
	private native void setPivotB(long constraint, float[] pivotB);
	private native void getPivotInA(long constraint, float[] pivotInA);
	private native void getPivotInB(long constraint, float[] pivotInB);
}
