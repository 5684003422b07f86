/*
 * Reads and writes the collision filter group and mask of one collision object through native
 * calls. Each accessor passes the object's native handle to the matching native method, so the
 * proxy stores no filter values of its own.
 */
package com.welronix.pbachallenge.bullet.collision.broadphase;

import com.welronix.pbachallenge.bullet.collision.dispatch.CollisionObject;

/**
 * Gives access to the collision filter group and mask of a collision object.
 */
public class BroadphaseProxy {

    // Collision filter groups.
    public static final short DEFAULT_FILTER = 1;
    /**
     * Each group is a single bit, so groups combine into a mask with bitwise OR; for example,
     * STATIC_FILTER | KINEMATIC_FILTER gives 6.
     */
    public static final short STATIC_FILTER = 2;
    public static final short KINEMATIC_FILTER = 4;
    public static final short DEBRIS_FILTER = 8;
    public static final short SENSOR_TRIGGER = 16;
    public static final short CHARACTER_FILTER = 32;

    // With java signed values, this is how we indicate collide with all groups.
    public static final short ALL_FILTER = -1;

    /**
     * Supplies the native handle that every accessor reads on each call.
     */
    private CollisionObject object;

    protected BroadphaseProxy(CollisionObject object) {
        this.object = object;
    }

    public short getCollisionFilterGroup() { return getCollisionFilterGroup(object.collisionObject); }
    public void setCollisionFilterGroup(short group) { setCollisionFilterGroup(object.collisionObject, group); }

    public short getCollisionFilterMask() { return getCollisionFilterMask(object.collisionObject); }
    public void setCollisionFilterMask(short mask) { setCollisionFilterMask(object.collisionObject, mask); }

    //================================================
    // Native methods
    //================================================
    private native short getCollisionFilterGroup(long collisionObject);
    private native void setCollisionFilterGroup(long collisionObject, short group);
    private native short getCollisionFilterMask(long collisionObject);
    private native void setCollisionFilterMask(long collisionObject, short mask);
}
