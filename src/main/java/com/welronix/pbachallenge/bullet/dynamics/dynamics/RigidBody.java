package com.welronix.pbachallenge.bullet.dynamics.dynamics;

import com.welronix.pbachallenge.bullet.collision.broadphase.BroadphaseProxy;
import com.welronix.pbachallenge.bullet.collision.dispatch.CollisionObject;
import com.welronix.pbachallenge.bullet.collision.shapes.CollisionShape;
import com.welronix.pbachallenge.bullet.linearmath.MotionState;
import com.welronix.pbachallenge.bullet.linearmath.Quaternion;
import com.welronix.pbachallenge.bullet.linearmath.Transform;
import com.welronix.pbachallenge.bullet.linearmath.Vector3;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.ordered.OrderedSavable;
import com.welronix.system.saving.ordered.OrderedStateLoader;
import com.welronix.system.saving.ordered.OrderedStateSaver;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Arrays;

/**
 * Represents rigid body objects that have dynamic properties.
 */
public class RigidBody extends CollisionObject implements PLSavable {

    /**
     * Mutable parameter bag read once by the RigidBody constructor; later changes to it do not
     * reach an existing body. shape and startTransform must be non-null because the constructor
     * dereferences them.
     */
    public static class ConstructionInfo {
        public float mass;
        public MotionState motionState;
        public CollisionShape shape;
        public Vector3 localInertia;
        public float linearDamping; // (defaults to zero)
        public float angularDamping; // (defaults to zero)
        public float friction = 0.5f; // (defaults to 0.5)
        public float restitution; // (defaults to zero)
        public Transform startTransform; // (defaults to Identity)
        public float linearSleepingThreshold = 0.8f; // (defaults to 0.8)
        public float angularSleepingThreshold = 1.0f; // (defaults to 1.0)
        public boolean additionalDamping = false; // (defaults to false)
        public float additionalDampingFactor = 0.005f; // (defaults to 0.005f)
        public float additionalLinearDampingThresholdSqr = 0.01f; // (defaults to 0.01f)
        public float additionalAngularDampingThresholdSqr = 0.01f; // (defaults to 0.01f)
        public float additionalAngularDampingFactor = 0.01f; // (defaults to 0.01f)

        public ConstructionInfo(float mass, MotionState motionState, CollisionShape shape, Vector3 localInertia) {
            this.mass = mass;
            this.motionState = motionState;
            this.shape = shape;
            // A null inertia becomes a new Vector3, so the constructor can always read its
            // components.
            this.localInertia = (localInertia != null) ? localInertia : new Vector3();
            startTransform = new Transform();
            startTransform.setIdentity();
        }

        public ConstructionInfo(float mass, MotionState motionState, CollisionShape shape) {
            this(mass, motionState, shape, null);
        }
    }

    private static class ConcreteBroadphaseProxy extends BroadphaseProxy {

        protected ConcreteBroadphaseProxy(CollisionObject clientObject) {
            super(clientObject);
        }

    }

    /**
     * Shared scratch buffer for the three-float setters. It is filled and handed to native within
     * a single call, so it holds nothing between calls.
     */
    private static final float[] TEMP_ARRAY = new float[3];

    private CollisionShape shape;
    private MotionState motionState;

    /**
     * Create a new RigidBody object.
     * 
     * @param constructionInfo
     *            The parameters used to create the native rigid body.
     */
    public RigidBody(ConstructionInfo constructionInfo) {
        // A null motion state is passed to native as pointer 0. The Java references are stored
        // only after the native body exists, so a failing native call leaves no half-built
        // wrapper.
        super(createRigidBody(constructionInfo.mass,
                (constructionInfo.motionState != null) ? constructionInfo.motionState.motionState : 0,
                constructionInfo.startTransform.transform, constructionInfo.shape.shape,
                constructionInfo.localInertia.components, constructionInfo.linearDamping, constructionInfo.angularDamping,
                constructionInfo.friction, constructionInfo.restitution, constructionInfo.linearSleepingThreshold,
                constructionInfo.angularSleepingThreshold, constructionInfo.additionalDamping,
                constructionInfo.additionalDampingFactor, constructionInfo.additionalLinearDampingThresholdSqr,
                constructionInfo.additionalAngularDampingThresholdSqr, constructionInfo.additionalAngularDampingFactor));
        motionState = constructionInfo.motionState;
        shape = constructionInfo.shape;
    }

    /**
     * Creates the native rigid body from the values of a {@link ConstructionInfo}.
     * 
     * @return The native pointer to this object
     */
    private static native long createRigidBody(float mass, long motionState, long transform, long collisionShape,
            float[] localInertia, float linearDamping, float angularDamping, float friction, float restitution,
            float linearSleepingThreshold, float angularSleepingThreshold, boolean additionalDamping,
            float additionalDampingFactor, float additionalLinearDampingThresholdSqr,
            float additionalAngularDampingThresholdSqr, float additionalAngularDampingFactor);

    /**
     * Gets the motion state for this rigid body.
     * 
     * @return The motion state that tracks the location of this rigid body over time, or null.
     */
    public MotionState getMotionState() {
        return motionState;
    }

    /**
     * Sets the motion state.
     * 
     * @param motionState
     *            The motion state that defines this rigid body's location over time, or null for none.
     */
    public void setMotionState(MotionState motionState) {
        // The native pointer is set first, and a null motion state becomes 0. The field then
        // mirrors it for getMotionState.
        setMotionState(collisionObject, motionState == null ? 0 : motionState.motionState);
        this.motionState = motionState;
    }

    private native void applyCentralForce(long collisionObject, float[] force);

    private native void applyCentralImpulse(long collisionObject, float[] impulse);

    private native void applyForce(long collisionObject, float[] force, float[] relPos);

    private native void applyGravity(long collisionObject);

    private native void applyImpulse(long collisionObject, float[] impulse, float[] relPos);

    private native void applyTorque(long collisionObject, float[] torque);

    private native void applyTorqueImpulse(long collisionObject, float[] torque);

    private native void clearForces(long collisionObject);

    private native void getAngularVelocity(long collisionObject, float[] angVel);

    private native void getCenterOfMassPosition(long collisionObject, float[] comPos);

    private native void getCenterOfMassTransform(long collisionObject, float[] xform);

    private native void getGravity(long collisionObject, float[] gravity);

    private native void getLinearVelocity(long collisionObject, float[] linVel);

    private native void getOrientation(long collisionObject, float[] orn);

    private native boolean isInWorld(long collisionObject);

    private native void setAngularVelocity(long collisionObject, float[] angVel);

    private native void setCenterOfMassPosition(long collisionObject, float[] comPos);

    private native void setCenterOfMassTransform(long collisionObject, long xform);

    private native void setCenterOfMassTransform(long collisionObject, float[] xform);

    private native void setDamping(long collisionObject, float linearDamping, float angularDamping);

    private native void setGravity(long collisionObject, float[] gravity);

    private native void setLinearVelocity(long collisionObject, float[] lInearVel);

    private native void setMotionState(long collisionObject, long motionState);

    private native void translate(long collisionObject, float[] v);

    /**
     * Gets the linear velocity of the rigid body
     * 
     * @return the array passed in, holding the linear velocity of the object
     */
    public float[] getLinearVelocity(float[] out) {
        // The length is checked before the native call, so native code never writes past a short
        // array. Extra elements are left untouched.
        if (out.length < 3)
            throw new IndexOutOfBoundsException();
        getLinearVelocity(collisionObject, out);
        return out;
    }

    /**
     * Gets the angular velocity of the rigid body
     * 
     * @return the array passed in, holding the angular velocity of the object
     */
    public float[] getAngularVelocity(float[] out) {
        if (out.length < 3)
            throw new IndexOutOfBoundsException();
        getAngularVelocity(collisionObject, out);
        return out;
    }

    /**
     * Sets the linear velocity of the object
     * 
     * @param vx
     *            The linear velocity x-component
     * @param vy
     *            The linear velocity y-component
     * @param vz
     *            The linear velocity z-component
     */
    public void setLinearVelocity(float vx, float vy, float vz) {
        TEMP_ARRAY[0] = vx;
        TEMP_ARRAY[1] = vy;
        TEMP_ARRAY[2] = vz;
        setLinearVelocity(collisionObject, TEMP_ARRAY);
    }

    /**
     * Sets the linear velocity of the object
     */
    public void setLinearVelocity(float[] vel) {
        if (vel.length < 3)
            throw new IndexOutOfBoundsException();
        setLinearVelocity(collisionObject, vel);
    }

    /**
     * Sets the angular velocity of the object
     * 
     * @param vx
     *            The angular velocity x-component
     * @param vy
     *            The angular velocity y-component
     * @param vz
     *            The angular velocity z-component
     */
    public void setAngularVelocity(float vx, float vy, float vz) {
        TEMP_ARRAY[0] = vx;
        TEMP_ARRAY[1] = vy;
        TEMP_ARRAY[2] = vz;
        setAngularVelocity(collisionObject, TEMP_ARRAY);
    }

    /**
     * Sets the angular velocity of the object
     */
    public void setAngularVelocity(float[] vel) {
        if (vel.length < 3)
            throw new IndexOutOfBoundsException();
        setAngularVelocity(collisionObject, vel);
    }

    /**
     * Gets the center of mass transform of the object as 16 floats
     * 
     * @param out
     *            out
     */
    public void getCenterOfMassTransform(float[] out) {
        // Transform arrays hold 16 floats. Shorter arrays are rejected before reaching native
        // code.
        if (out.length < 16)
            throw new IndexOutOfBoundsException();
        getCenterOfMassTransform(collisionObject, out);
    }

    /**
     * Gets the coordinates of object's center of mass
     */
    public Vector3 getCenterOfMassPosition(Vector3 out) {
        getCenterOfMassPosition(collisionObject, out.components);
        return out;
    }

    /**
     * Gets the orientation of the object.
     * 
     * @param out
     *            out
     */
    public Quaternion getOrientation(Quaternion out) {
        getOrientation(collisionObject, out.components);
        return out;
    }

    /**
     * Sets the center of mass transform of the object.
     * 
     * @param xform
     *            The transform matrix
     */
    public void setCenterOfMassTransform(float[] xform) {
        if (xform.length < 16)
            throw new IndexOutOfBoundsException();
        setCenterOfMassTransform(collisionObject, xform);
    }

    /**
     * Sets the transform of the object
     * 
     * @param xform
     *            A Transform that defines the new position of the object
     */
    public void setCenterOfMassTransform(Transform xform) {
        setCenterOfMassTransform(collisionObject, xform.transform);
    }

    /**
     * Moves the object's center of mass to a given point
     * 
     * @param point
     *            The point to move the object to
     */
    public void setCenterOfMassPosition(Vector3 point) {
        setCenterOfMassPosition(collisionObject, point.components);
    }

    /**
     * Applies a force to the object's center of mass
     * 
     * @param force
     *            The force to apply
     */
    public void applyCentralForce(Vector3 force) {
        applyCentralForce(collisionObject, force.components);
    }

    /**
     * Applies a force to the object at a relative point
     * 
     * @param force
     *            The force to apply
     * @param point
     *            The relative point
     */
    public void applyForce(Vector3 force, Vector3 point) {
        applyForce(collisionObject, force.components, point.components);
    }

    /**
     * Applies torque force to the object
     * 
     * @param torque
     *            A Vector describing the direction, if any, of the torque force
     */
    public void applyTorque(Vector3 torque) {
        applyTorque(collisionObject, torque.components);
    }

    /**
     * Removes all forces from the object
     */
    public void clearForces() {
        clearForces(collisionObject);
    }

    /**
     * Applies an impulse to the object's center of mass
     * 
     * @param impulse
     *            The impulse force Vector
     */
    public void applyCentralImpulse(Vector3 impulse) {
        applyCentralImpulse(collisionObject, impulse.components);
    }

    /**
     * Applies an impulse to the object at a relative point
     * 
     * @param impulse
     *            The impulse force Vector
     * @param relativePoint
     *            The relative point
     */
    public void applyImpulse(Vector3 impulse, Vector3 relativePoint) {
        applyImpulse(collisionObject, impulse.components, relativePoint.components);
    }

    /**
     * Applies a torque impulse to the object
     * 
     * @param torque
     *            The Vector describing the direction and magnitude of the torque force to apply
     */
    public void applyTorqueImpulse(Vector3 torque) {
        applyTorqueImpulse(collisionObject, torque.components);
    }

    /**
     * Sets the gravity of the body
     * 
     * @param gravity
     *            The gravity
     */
    public void setGravity(Vector3 gravity) {
        setGravity(collisionObject, gravity.components);
    }

    /**
     * Gets the gravity of the body
     * 
     * @param gravity
     *            The Vector3 to store the gravity of the body in
     */
    public void getGravity(Vector3 gravity) {
        getGravity(collisionObject, gravity.components);
    }

    public void applyGravity() {
        applyGravity(collisionObject);
    }

    /**
     * Sets the damping factors of the object in linear motion and angular rotation
     * 
     * @param linearDamping
     *            The damping of the linear velocity
     * @param angularDamping
     *            The damping of the angular velocity
     */
    public void setDamping(float linearDamping, float angularDamping) {
        setDamping(collisionObject, linearDamping, angularDamping);
    }

    /**
     * Translates an object by a given vector
     * 
     * @param point
     *            The vector to translate the object by
     */
    public void translate(Vector3 point) {
        translate(collisionObject, point.components);
    }

    /**
     * Determines if this rigid body is in a dynamics world
     * 
     * @return TRUE if this rigid body is in the world; FALSE, otherwise
     */
    public boolean isInWorld() {
        return isInWorld(collisionObject);
    }

    public BroadphaseProxy getBrodphaseProxy() {
        // A new proxy object is created on every call.
        return new ConcreteBroadphaseProxy(this);
    }
    
    @Override
    public void saveState(PLStateSaver saver) throws StateSaverException {
        // Sized for the 16-float transform and reused for both velocity reads, which fill only the
        // first three entries. Both ByteBuffers use the default big-endian order, and
        // asFloatBuffer inherits it, so this is the byte layout that initWithStateLoader expects.
        float[] temp = new float[16];
        getCenterOfMassTransform(temp);
        ByteBuffer buffer = ByteBuffer.allocate(4*16);
        buffer.asFloatBuffer().put(temp);
        saver.putData("transform", buffer.array());
        getLinearVelocity(temp);
        buffer = ByteBuffer.allocate(4*3);
        FloatBuffer floatBuffer = buffer.asFloatBuffer();
        floatBuffer.put(temp, 0, 3);
        // The velocity bytes are copied out because the same buffer is rewritten with the angular
        // velocity below. Passing buffer.array() here would let that rewrite reach the saved
        // velocity.
        byte[] data = new byte[4*3];
        buffer.get(data);
        saver.putData("velocity", data);
        
        getAngularVelocity(temp);
        ((Buffer) floatBuffer).rewind();
        floatBuffer.put(temp, 0, 3);
        saver.putData("angularVelocity", buffer.array());
        saver.putInt("activationState", getActivationState());
    }
    
    @Override
    public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
        float[] temp = new float[16];
        // The "transform" data must hold at least 16 floats (64 bytes). The velocity steps below
        // also write into this same backing array.
        ByteBuffer buffer = ByteBuffer.wrap(loader.getData("transform"));
        FloatBuffer floatBuffer = buffer.asFloatBuffer();
        // Reading through the float view does not move the byte buffer, which stays at position 0.
        floatBuffer.get(temp);
        setCenterOfMassTransform(temp);
        // Writes the 12 velocity bytes at byte offset 0, and the byte position moves to 12. After
        // the rewind, the float view reads them back as floats 0..2.
        buffer.put(loader.getData("velocity"));
        ((Buffer) floatBuffer).rewind();
        floatBuffer.get(temp, 0, 3);
        setLinearVelocity(temp);
        // Lands at byte offset 12, which the float view, now at float 3, reads as floats 3..5.
        buffer.put(loader.getData("angularVelocity"));
        floatBuffer.get(temp, 0, 3);
        setAngularVelocity(temp);
        
        int activationState = loader.getInt("activationState");
        // Loaded activation states pass through makeActivationStateSafe, as they do in
        // PhysicsState.
        setActivationState(makeActivationStateSafe(activationState));
    }
    
    /**
     * Compact snapshot of 13 native state floats plus the activation state. Written as 14 ints in
     * that order, and read back in the same order.
     */
    public static class PhysicsState implements OrderedSavable {
        private float[] state;
        private int activationState;
        public PhysicsState(RigidBody body) {
            state = new float[13];
            body.getPhysicsState(body.collisionObject, state);
            activationState = body.getActivationState();
        }
        
        public PhysicsState(OrderedStateLoader loader) throws StateSaverException {
            state = new float[13];
            for (int i = 0; i < state.length; i++) {
                // Bit-exact round trip with floatToRawIntBits in saveState, including NaN
                // payloads.
                state[i] = Float.intBitsToFloat(loader.readInt());
            }
            activationState = makeActivationStateSafe(loader.readInt());
        }

        @Override
        public void saveState(OrderedStateSaver saver) {
            for (int i = 0; i < state.length; i++) {
                saver.write(Float.floatToRawIntBits(state[i]));
            }
            saver.write(activationState);
        }
        
        /**
         * Reads state[8] of the array filled by getPhysicsState.
         */
        public float getZ() {
            return state[8];
        }
        
    }
    private native void getPhysicsState(long mover, float[] data);
    
    // maps loaded activation states 5 and 4 to 2 and 1; all others are kept
    private static int makeActivationStateSafe(int activationState) {
        // Only 5 and 4 are remapped. The mapping is applied on load, so saved data keeps the
        // original value.
        if (activationState == DISABLE_SIMULATION) {
            return ISLAND_SLEEPING;
        } else if (activationState == DISABLE_DEACTIVATION) {
            return ACTIVE_TAG;
        }
        return activationState;
    }
    
    /**
     * Sets the physics state data and activation state for a rigid body.
     * 
     * @param mover
     *            the rigid body.
     * @param data
     *            The physics state data to set.
     * @param activationState
     *            The activation state to set.
     */
    private native void setPhysicsState(long mover, float[] data, int activationState);
    
    /**
     * Sets the entire RigidBody state from a PhysicsState object.
     * @param physicsState
     */
    public void setFromPhysicsState(PhysicsState physicsState) {
        setPhysicsState(collisionObject, physicsState.state, physicsState.activationState);
    }
    
    /**
     * Compares current native state rather than identity. Arrays.equals matches floats by bit
     * pattern, so NaN equals NaN, 0.0f differs from -0.0f, and any tiny difference makes the
     * bodies unequal.
     */
    public boolean equals(Object o) {
        // Requires the exact same runtime class, so a subclass instance never equals a plain
        // RigidBody.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        RigidBody other = (RigidBody)o;
        
        float[] transform1 = new float[16];
        float[] transform2 = new float[16];
        getCenterOfMassTransform(transform1);
        other.getCenterOfMassTransform(transform2);
        if (!Arrays.equals(transform1, transform2)) {
            return false;
        }
        
        float[] v1 = new float[3];
        // Reused for both velocity comparisons; each native read overwrites all three entries.
        float[] v2 = new float[3];
        
        getLinearVelocity(v1);
        other.getLinearVelocity(v2);
        if (!Arrays.equals(v1, v2)) {
            return false;
        }
        
        getAngularVelocity(v1);
        other.getAngularVelocity(v2);
        if (!Arrays.equals(v1, v2)) {
            return false;
        }
        
        return getActivationState() == other.getActivationState();
    }
}
