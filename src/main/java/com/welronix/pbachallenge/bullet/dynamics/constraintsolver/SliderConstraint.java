/*
 * Creates a native slider constraint, either between two bodies or for one body alone, from frame
 * transforms, then gets and sets its linear and angular lower and upper limits. Each accessor
 * forwards straight to native code with the stored handle. No Java-side check keeps a lower limit
 * below its upper limit.
 */
package com.welronix.pbachallenge.bullet.dynamics.constraintsolver;

import com.welronix.pbachallenge.bullet.dynamics.dynamics.RigidBody;
import com.welronix.pbachallenge.bullet.linearmath.Transform;

public class SliderConstraint extends Constraint
{
	public SliderConstraint(RigidBody rigidBodyA, RigidBody rigidBodyB, Transform frameInA, Transform frameInB, boolean useLinearReferenceFrameA)
	{
		super(makeConstraint(rigidBodyA.collisionObject, rigidBodyB.collisionObject, frameInA.transform, frameInB.transform, useLinearReferenceFrameA), rigidBodyA, rigidBodyB);
	}
	
	/**
	 * The Java side records no body A and this body as B, so getRigidBodyA returns null; the
	 * native call gets only this body's handle and frame.
	 */
	public SliderConstraint(RigidBody rigidBody, Transform frameInA, boolean useLinearReferenceFrameA)
	{
		super(makeConstraint(rigidBody.collisionObject, frameInA.transform, useLinearReferenceFrameA), null, rigidBody);
	}

	public float getLowerLinLimit()
	{
		return getLowerLinLimit(constraint);
	}

	public void setLowerLinLimit(float lowerLimit)
	{
		setLowerLinLimit(constraint, lowerLimit);
	}
	public float getUpperLinLimit()
	{
		return getUpperLinLimit(constraint);
	}
	
	public void setUpperLinLimit(float upperLimit)
	{
		setUpperLinLimit(constraint, upperLimit);
	}
	
	public float getLowerAngLimit()
	{
		return getLowerAngLimit(constraint);
	}

	public void setLowerAngLimit(float lowerLimit)
	{
		setLowerAngLimit(constraint, lowerLimit);
	}
	public float getUpperAngLimit()
	{
		return getUpperAngLimit(constraint);
	}
	
	public void setUpperAngLimit(float upperLimit)
	{
		setUpperAngLimit(constraint, upperLimit);
	}
	
	
	
	/**
	 * The two overloads match the two constructors, and the one-body form takes no second body or
	 * frame.
	 */
	private static native long makeConstraint(long rigidBodyA, long rigidBodyB, long frameInA, long frameInB, boolean useLinearReferenceFrameA);
	private static native long makeConstraint(long rigidBodyA, long frameInA, boolean useLinearReferenceFrameA);
	private native float getUpperLinLimit(long constraint);
	private native void setUpperLinLimit(long constraint, float upperLimit);
	private native float getLowerLinLimit(long constraint);
	private native void setLowerLinLimit(long constraint, float lowerLimit);
	private native float getUpperAngLimit(long constraint);
	private native void setUpperAngLimit(long constraint, float upperLimit);
	private native float getLowerAngLimit(long constraint);
	private native void setLowerAngLimit(long constraint, float lowerLimit);
}
