/*
 * Java wrapper around a native collision object handle. Each public method forwards to a native
 * method together with that handle. The constructor links the wrapper to a native destruction
 * reference whose destroyer frees the handle through destroyObject.
 */
package com.welronix.pbachallenge.bullet.collision.dispatch;

import com.welronix.util.NativeObjectDestroyer;
import com.welronix.util.NativeObjectDestructionReference;

public abstract class CollisionObject {
    /**
     * Activation-state codes that are passed to and returned by the activation methods below.
     */
    public static final int ACTIVE_TAG = 1;
    public static final int ISLAND_SLEEPING = 2;
    public static final int WANTS_DEACTIVATION = 3;
    public static final int DISABLE_DEACTIVATION = 4;
    public static final int DISABLE_SIMULATION = 5;

    /**
     * Fixed at construction and public, so other wrappers such as BroadphaseProxy read the handle
     * directly.
     */
    public final long collisionObject;

    protected CollisionObject(long nativeCollisionObject) {
        collisionObject = nativeCollisionObject;
        // The reference is not kept in a field; creating it pairs this wrapper with its handle and
        // the shared static destroyer.
        new NativeObjectDestructionReference(this, nativeCollisionObject, DESTROYER_OF_COLLISION_OBJECTS);
    }

    /**
     * Because it is static, the destroyer holds no reference to any wrapper instance and works
     * only from the raw handle it is given.
     */
    private static final NativeObjectDestroyer DESTROYER_OF_COLLISION_OBJECTS = new NativeObjectDestroyer() {
        @Override
        public void destroy(long nativeObject) {
            destroyObject(nativeObject);
        }
    };

    public void setFriction(float friction) {
        setFriction(collisionObject, friction);
    }

    public float getFriction() {
        return getFriction(collisionObject);
    }

    public int getActivationState() {
        return getActivationState(collisionObject);
    }

    public void setActivationState(int state) {
        setActivationState(collisionObject, state);
    }

    public void forceActivationState(int state) {
        forceActivationState(collisionObject, state);
    }

    public void activate(boolean forceActivation) {
        activate(collisionObject, forceActivation);
    }

    public float getCCDSweptSphereRadius() {
        return getCCDSweptSphereRadius(collisionObject);
    }

    public void setCCDSweptSphereRadius(float radius) {
        setCCDSweptSphereRadius(collisionObject, radius);
    }

    public float getCCDMotionThreshold() {
        return getCCDMotionThreshold(collisionObject);
    }

    public void setCCDMotionThreshold(float threshold) {
        setCCDMotionThreshold(collisionObject, threshold);
    }

    /**
     * Static, so the native object can be freed from just a handle, without a wrapper instance.
     */
    private static native void destroyObject(long collisionObject);
    private native void setFriction(long collisionObject, float friction);
    private native float getFriction(long collisionObject);
    private native int getActivationState(long collisionObject);
    private native void setActivationState(long collisionObject, int state);
    private native void forceActivationState(long collisionObject, int state);
    private native void activate(long collisionObject, boolean forceActivation);
    private native float getCCDSweptSphereRadius(long collisionObject);
    private native void setCCDSweptSphereRadius(long collisionObject, float radius);
    private native float getCCDMotionThreshold(long collisionObject);
    private native void setCCDMotionThreshold(long collisionObject, float threshold);
}
