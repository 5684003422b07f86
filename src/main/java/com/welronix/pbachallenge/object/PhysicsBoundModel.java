package com.welronix.pbachallenge.object;

import com.welronix.pbachallenge.bullet.dynamics.dynamics.RigidBody;
import com.welronix.pbachallenge.bullet.linearmath.BoundMotionState;
import com.welronix.ui.objects.Model;
import com.welronix.util.Point3D;

/**
 * Model whose matrix can back a physics motion state and be copied to or from a RigidBody.
 */
public class PhysicsBoundModel extends Model {
    private BoundMotionState myState;

    public PhysicsBoundModel() {
        super();
    }

    public PhysicsBoundModel(String fileName) {
        super(fileName);
    }

    public BoundMotionState getMotionState() {
        return getMotionState(false);
    }

    /**
     * The motion state is created once and then reused. A stale matrix is recomputed before
     * creating it, so the state never starts from an outdated transform. updateValues only
     * refreshes a state that already exists.
     */
    public BoundMotionState getMotionState(boolean updateValues) {
        if (myState == null) {
            if (!transformationValid) {
                recomputeTransformation();
            }
            setTransformNeedsApply(true);

            myState = makeMotionState();
        } else if (updateValues) {
            if (!transformationValid) {
                recomputeTransformation();
            }
            myState.updateValues();
        }

        return myState;
    }

    protected BoundMotionState makeMotionState() {
        return new BoundMotionState(t);
    }

    @Override
    public Point3D getWorldPosition(Point3D result) {
        if (!transformationValid) {
            recomputeTransformation();
        } else {
            // The transformation is valid, but it may have been modified
            // directly, so we need to make sure our position is up to
            // date.
            setPosition(t[12], t[13], t[14]);
            transformationValid = true;
        }
        return super.getWorldPosition(result);
    }

    @Override
    public void setPosition(Point3D position) {
        // The translation goes into the matrix first, so the valid flag can be kept after
        // super.setPosition and no full recompute is forced.
        t[12] = position.x;
        t[13] = position.y;
        t[14] = position.z;

        boolean wasTransformationValid = transformationValid;
        super.setPosition(position);
        transformationValid = wasTransformationValid;
    }

    public void updateFromPhysics(RigidBody rigidBody) {
        // Elements 0-2, 4-6 and 8-10 are the 3x3 rotation block and 12-14 the translation. The
        // rotation and position fields are synced from them.
        rigidBody.getCenterOfMassTransform(t);

        setRotationArbitrary(t[0], t[1], t[2], t[4], t[5], t[6],
                t[8], t[9], t[10]);
        setPosition(t[12], t[13], t[14]);
    }

    /**
     * Updates this PhysicsBoundModel's position to the transform's position,
     * without invalidating the transformation matrix.
     */
    public void updatePositionFromTransform() {
        boolean wasTransformationValid = transformationValid;
        super.setPosition(t[12], t[13], t[14]);
        transformationValid = wasTransformationValid;
    }

    /**
     * Copies this model's transformation into the rigid body's center of
     * mass transform.
     *
     * @param body The rigid body that will be modified
     */
    public void updatePhysicsFromModel(RigidBody body) {
        // Recompute first so the body gets the current position and rotation, not a stale matrix.
        if (!transformationValid) {
            recomputeTransformation();
        }
        body.setCenterOfMassTransform(t);
    }
}
