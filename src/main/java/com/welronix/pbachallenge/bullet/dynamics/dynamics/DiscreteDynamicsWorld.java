package com.welronix.pbachallenge.bullet.dynamics.dynamics;

import com.welronix.pbachallenge.bullet.collision.dispatch.CollisionObject;
import com.welronix.pbachallenge.bullet.collision.narrowphase.Manifold;
import com.welronix.pbachallenge.bullet.dynamics.constraintsolver.Constraint;
import com.welronix.pbachallenge.bullet.linearmath.Vector3;
import com.welronix.util.Assert;
import com.welronix.util.IterableList;
import com.welronix.util.NativeObjectDestroyer;
import com.welronix.util.NativeObjectDestructionReference;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A wrapper class around Bullet's dynamics world. Stores and updates all objects taking part in the simulation.
 */
public class DiscreteDynamicsWorld {
    /**
     * Native pointer to the world. It is handed to every native call and freed by
     * DESTROYER_OF_WORLDS once this object is collected.
     */
    public final long world;
    private static long[] tempObjects1;
    private static long[] tempObjects2;
    /**
     * Declared static so the anonymous destroyer holds no reference to a DiscreteDynamicsWorld; it
     * works only from the pointer it is given.
     */
    private static final NativeObjectDestroyer DESTROYER_OF_WORLDS = new NativeObjectDestroyer() {
        @Override
        public void destroy(long nativePointer) {
            destroyWorld(nativePointer);
        }
    };

    /**
     * A manifold returned by getContacts. valid starts true and is set false by the next
     * stepSimulation on the world that returned it.
     */
    private static class InternalManifold extends Manifold {
        boolean valid = true;

        protected InternalManifold(long nativePointer) {
            super(nativePointer);
        }

        @Override
        public void setWorld(DiscreteDynamicsWorld newWorld) {
            super.setWorld(newWorld);
        }

        @Override
        public boolean isValid() {
            return valid;
        }
    }

    /**
     * Every array returned by getContacts since the last step. Created on first use and emptied by
     * each step after its manifolds are marked invalid.
     */
    private IterableList<InternalManifold[]> manifoldsNeedingInvalidate;

    public interface Action {
        public void updateAction(DiscreteDynamicsWorld world, float timeStep);
    }

    /**
     * When this list goes from empty to non-empty, the native callback hook is installed; when it
     * becomes empty again, the hook is removed.
     */
    private final IterableList<Action> actions = new IterableList<Action>(Action.class);
    /**
     * True only while nativeActionCallback is running; stepSimulation and removeAction check it.
     */
    private boolean runningActions;
    /**
     * Actions removed during the current callback pass. Created on demand and reset to null when
     * the pass ends.
     */
    private Set<Action> doNotRunActions;

    /**
     * Every body added through addRigidBody; findCollisionObject searches this set, and
     * removeAllRigidBodies uses it to reach the native bodies.
     */
    private Set<CollisionObject> retainedObjects = new HashSet<CollisionObject>();

    public DiscreteDynamicsWorld() {
        world = createWorld();
        new NativeObjectDestructionReference(this, world, DESTROYER_OF_WORLDS);
        // Java-side copy of the gravity. getGravity reads it, so setGravity must keep it equal to
        // the native value. Field initializers such as constraints run before this body, even
        // though they are declared below it.
        gravity = new Vector3(0, -10, 0);
    }

    private List<Constraint> constraints = new ArrayList<Constraint>();
    private Vector3 gravity;

    private native void addConstraint(long world, long constraint, boolean disableCollisionsBetweenLinkedBodies);

    private native void addRigidBody(long world, long body);

    private native void addRigidBody(long world, long body, short group, short mask);

    private static native long createWorld();

    private static native void destroyWorld(long world);

    private native InternalManifold[] getContacts(long world, long[] objectsA, long[] objectsB);

    private native void installNativeAction(long world);

    private native void removeConstraint(long world, long constraint);

    private native void removeNativeAction(long world);

    private native void removeRigidBody(long world, long body);

    private native void setGravity(long world, float x, float y, float z);

    private native void stepSimulation(long world, float timeStep, int maxSubSteps, float fixedTimeStep);

    /**
     * Sets the gravity of this world. By default, gravity is (0, -10, 0).
     * 
     * @param x
     *            The x component of the gravity
     * @param y
     *            The y component of the gravity
     * @param z
     *            The z component of the gravity
     */
    public void setGravity(float x, float y, float z) {
        // The native world is updated first, then the cached copy.
        setGravity(world, x, y, z);
        gravity.set(x, y, z);
    }

    /**
     * Gets the gravity of the world.
     * 
     * @param gravity
     *            The Vector3 to store the gravity in, or null if you want one to be created.
     * @return The same Vector3 that was passed in, or a new Vector3
     */
    public Vector3 getGravity(Vector3 gravity) {
        if (gravity == null)
            gravity = new Vector3();
        // Copies the values so the caller never gets this world's own Vector3.
        gravity.set(this.gravity.components[0], this.gravity.components[1], this.gravity.components[2]);
        return gravity;
    }

    /**
     * Adds a rigid body to the world. Some details:
     * <ul>
     * <li>A rigid body must exist in only one dynamics world at a time
     * </ul>
     * 
     * @param body
     *            The rigid body to add
     */
    public void addRigidBody(RigidBody body) {
        // Checked before the native add, so a body already in a world is neither added twice
        // natively nor retained again.
        if (body.isInWorld())
            throw new IllegalArgumentException(
                    "bodies cannot be added to a world when they are already in a world");
        addRigidBody(world, body.collisionObject);
        retainedObjects.add(body);
    }

    /**
     * Adds a rigid body to the world. Some details:
     * <ul>
     * <li>A rigid body must exist in only one dynamics world at a time
     * </ul>
     * 
     * @param body
     *            The rigid body to add
     * @param group
     *            A bitfield indicating the collision groups to which the body belongs
     * @param mask
     *            A bitfield indicating the collision groups with which the body collides
     */
    public void addRigidBody(RigidBody body, short group, short mask) {
        if (body.isInWorld())
            throw new IllegalArgumentException(
                    "bodies cannot be added to a world when they are already in a world");
        // The body is retained here as well, so findCollisionObject can resolve it.
        addRigidBody(world, body.collisionObject, group, mask);
        retainedObjects.add(body);
    }

    /**
     * Removes the rigid body from the world.
     * 
     * @param body
     */
    public void removeRigidBody(RigidBody body) {
        removeRigidBody(world, body.collisionObject);
        // Removing a body that was never retained leaves the set unchanged.
        retainedObjects.remove(body);
    }

    /**
     * Removes all rigid bodies from the world.
     */
    public void removeAllRigidBodies() {
        // The native removals do not touch retainedObjects, so iterating the set while removing is
        // allowed. It is cleared in one step afterwards.
        for (CollisionObject co : retainedObjects) {
            removeRigidBody(world, co.collisionObject);
        }
        retainedObjects.clear();
    }

    /**
     * Adds a constraint to the world.
     * 
     * @param constraint
     *            The constraint to add.
     */
    public void addConstraint(Constraint constraint) {
        addConstraint(constraint, false);
    }

    /**
     * Adds a constraint to the world.
     * 
     * @param constraint
     *            The constraint to add.
     * @param disableCollisionsBetweenLinkedBodies
     *            false = enable collision between A and B, true = disable collision between A and B
     */
    public void addConstraint(Constraint constraint, boolean disableCollisionsBetweenLinkedBodies) {
        // The list allows duplicates, and getConstraint indexes into it in the order constraints
        // were added.
        constraints.add(constraint);
        addConstraint(world, constraint.constraint, disableCollisionsBetweenLinkedBodies);
    }

    /**
     * Removes a constraint from the world, if it is part of this world.
     * 
     * @param constraint
     *            The constraint to remove from the world.
     */
    public void removeConstraint(Constraint constraint) {
        // The native removal happens only if the list held the constraint. Removing one that was
        // never added does nothing, and only the first duplicate is removed.
        if (constraints.remove(constraint)) {
            removeConstraint(world, constraint.constraint);
        }
    }

    /**
     * Gets the constraint at the specified index in this world's list of constraints.
     * 
     * @param index
     * @return The constraint at the specified index
     */
    public Constraint getConstraint(int index) {
        // index must be from 0 to getNumberOfConstraints() - 1; otherwise the list throws
        // IndexOutOfBoundsException.
        return constraints.get(index);
    }

    /**
     * Gets the number of constraints that are in this world.
     * 
     * @return The number of constraints
     */
    public int getNumberOfConstraints() {
        return constraints.size();
    }

    /**
     * Advances the world's simulation by timeStep. Manifolds returned by getContacts become invalid.
     * 
     * @param timeStep
     *            The timeStep to advance by.
     * @param maxSubSteps
     *            The maximum number of sub steps that the simulation is allowed to take.
     * @param fixedTimeStep
     *            The duration of a fixed sub step.
     */
    public void stepSimulation(float timeStep, int maxSubSteps, float fixedTimeStep) {
        // Actions run from inside the native step, so a nested step would re-enter the simulation.
        // The Assert reports it, and the early return skips it.
        Assert.isTrue(!runningActions, "Calling stepSimulation from an action callback");
        if (runningActions)
            return;
        // Manifolds are invalidated before stepping. Any manifold from an earlier getContacts call
        // reports isValid() false from this step on.
        if (manifoldsNeedingInvalidate != null) {
            IterableList.FastIterator<InternalManifold[]> it = manifoldsNeedingInvalidate.safeEnumerate();
            for (InternalManifold[] manifolds : it.get()) {
                for (int i = 0, n = manifolds.length; i < n; i++) {
                    manifolds[i].valid = false;
                }
            }
            // Closes the enumeration opened by safeEnumerate; it must run before the list is
            // cleared.
            it.finishIteration();
            manifoldsNeedingInvalidate.clear();
        }
        stepSimulation(world, timeStep, maxSubSteps, fixedTimeStep);
    }

    /**
     * Adds an action to this world. Actions are called back from the native simulation.
     * 
     * @param action
     */
    public void addAction(Action action) {
        actions.add(action);
        // The hook is installed only on the transition from zero actions to one.
        if (actions.size() == 1)
            installNativeAction(world);
    }

    /**
     * Removes an action from this world. It is okay if the action has already been removed from the world, nothing will
     * happen in that case.
     * 
     * @param action
     */
    public void removeAction(Action action) {
        // The current pass walks an enumeration taken before this call, so the removed action is
        // also listed in doNotRunActions and skipped for the rest of the pass.
        if (runningActions) {
            // An action is being removed during the callback; make sure it is skipped for the rest of this pass.
            if (doNotRunActions == null) {
                doNotRunActions = new HashSet<Action>();
            }
            doNotRunActions.add(action);
        }
        // If the list is already empty, nothing happens and the hook is not removed a second time.
        // Removing an action that is absent from a non-empty list leaves the size unchanged, so
        // the hook stays installed.
        if (actions.size() > 0) {
            actions.remove(action);
            if (actions.size() == 0)
                removeNativeAction(world);
        }
    }

    /**
     * Calls the updateAction method of all actions that are registered with this world. This method is called from the
     * native code that implements the simulation.
     */
    @SuppressWarnings("unused")
    private void nativeActionCallback(float timeStep) {
        // Set for the whole pass so that removeAction defers skipped actions and stepSimulation
        // refuses to nest.
        runningActions = true;
        IterableList.FastIterator<Action> it = actions.safeEnumerate();
        for (Action action : it.get()) {
            if (doNotRunActions == null || !doNotRunActions.contains(action))
                action.updateAction(this, timeStep);
        }
        it.finishIteration();
        runningActions = false;
        // Removals apply only to the pass in which they happened; the next pass starts with no
        // skip set.
        doNotRunActions = null;
    }

    /**
     * Returns the set of manifolds of intersections between the bodies. Note: The manifolds that are returned are only
     * valid until the next time the world is stepped. If you need them to last longer than that, retrieve the data from
     * them and save the data, not the Manifolds themselves.
     * 
     * @param bodiesA
     *            Either all bodies (null) or the set of bodies to check
     * @param bodiesB
     *            Either all bodies (null) or the set of bodies to check
     * @return An array of Manifold objects containing the set of manifolds of intersections that is requested, or null.
     */
    public Manifold[] getContacts(CollisionObject[] bodiesA, CollisionObject[] bodiesB) {
        // A null array is passed to native as null, which the javadoc describes as all bodies.
        long[] nativeBodiesA = null;
        long[] nativeBodiesB = null;
        if (bodiesA != null) {
            // reuse a static array, with room for the terminating zero
            if (tempObjects1 == null || bodiesA.length + 1 > tempObjects1.length) {
                tempObjects1 = new long[bodiesA.length + 1];
            }
            nativeBodiesA = tempObjects1;
            copyObjects(bodiesA, nativeBodiesA);
        }
        if (bodiesB != null) {
            // reuse a static array, with room for the terminating zero
            if (tempObjects2 == null || bodiesB.length + 1 > tempObjects2.length) {
                tempObjects2 = new long[bodiesB.length + 1];
            }
            nativeBodiesB = tempObjects2;
            copyObjects(bodiesB, nativeBodiesB);
        }
        // The temp arrays are static and shared by every world. Their contents are meaningful only
        // up to the first zero entry and only during this call.
        InternalManifold[] ret = getContacts(world, nativeBodiesA, nativeBodiesB);
        if (ret != null) {
            // remember the manifolds so they can be invalidated on the next step
            if (manifoldsNeedingInvalidate == null) {
                manifoldsNeedingInvalidate = new IterableList<InternalManifold[]>(InternalManifold[].class);
            }
            // Recorded so the next stepSimulation can mark these manifolds invalid.
            manifoldsNeedingInvalidate.add(ret);
            for (InternalManifold m : ret) {
                m.setWorld(this);
            }
        }
        return ret;
    }

    // copies the native pointers of the objects into a zero-terminated array
    private void copyObjects(CollisionObject[] from, long[] to) {
        // Example: from = [a, null, b] writes to[0] = a, to[1] = b and to[2] = 0. Entries after
        // the zero may be left over from earlier, larger calls. The caller sizes "to" as
        // from.length + 1, so the zero always fits.
        int index = 0;
        for (CollisionObject obj : from) {
            // skip null objects
            if (obj != null) {
                to[index++] = obj.collisionObject;
            }
        }
        to[index] = 0;
    }

    /**
     * Returns the CollisionObject that has a particular native pointer. This only works with objects that have been
     * added to this world as rigid bodies.
     * 
     * @param collisionObject
     *            The native location of the object we're looking for
     */
    public CollisionObject findCollisionObject(long collisionObject) {
        // Linear scan over the retained bodies. Returns null for a pointer not added through
        // addRigidBody.
        for (CollisionObject obj : retainedObjects) {
            if (obj.collisionObject == collisionObject) {
                return obj;
            }
        }
        return null;
    }

}
