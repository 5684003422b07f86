/*
 * Configures one trail emitter for a ball from a dictionary (anchor, particle, anchorRotates,
 * onGround), and chooses which of the alley's particle systems it joins: ground plane, additive
 * when the producer blends additively, or normal. addPositionKeyFrames moves the anchor into world
 * space through the model's transform, rescales it into the chosen system's units and records it
 * as position keyframes. start attaches the producer to that system.
 */
package com.welronix.pbachallenge.object;

import com.welronix.pbachallenge.views.AlleyView;
import com.welronix.system.crashreport.Asserts;
import com.welronix.ui.particles.ParticleProducer;
import com.welronix.ui.particles.ParticleSystem3D;
import com.welronix.util.Dictionary;
import com.welronix.util.Point3D;

public class BallParticle {
    protected PhysicsBoundModel model;
    protected final Point3D centerPoint;
    protected final boolean anchorRotates;
    protected final boolean groundPlane;
    protected String particleFile;

    protected ParticleSystem3D system;
    protected ParticleProducer producer;

    protected float systemFactorInverted;

    public BallParticle(final PhysicsBoundModel aModel, AlleyView theAlley, Dictionary configuration) {
        model = aModel;
        centerPoint = configuration.getPoint3D("anchor", 0, 0, 0);
        particleFile = configuration.getString("particle");
        anchorRotates = configuration.getBoolean("anchorRotates");
        groundPlane = configuration.getBoolean("onGround");
        // Appends the ".particle" extension when the configured name lacks it.
        if (particleFile != null && !particleFile.endsWith(".particle")) particleFile = particleFile + ".particle";
        if (particleFile != null) producer = new ParticleProducer(particleFile);

        boolean additive = false;
        // producer is null only when no particle name was configured; then the assertion fires and
        // the normal or ground system is still chosen.
        if (producer == null) {
            Asserts.CSAssert(false, "Unable to load producer %s", particleFile);
        } else if (producer.getBlendingMode() == ParticleProducer.BLENDING_MODE_ADD) {
            additive = true;
        }

        if (groundPlane) {
            system = theAlley.getGroundPlaneParticles();
        } else if (additive) {
            system = theAlley.getAdditiveParticles();
        } else {
            system = theAlley.getNormalParticles();
        }

        // Inverse of the system's X scale, used to convert world coordinates into system units.
        // For example, a scale of 2 gives 0.5.
        systemFactorInverted = 1f / system.getScaleX();
    }

    /**
     * Static scratch space for a row-major 3x4 transform shared by all instances; the translation
     * sits at indices 3, 7 and 11.
     */
    private static final float[] transformationTemp = new float[3 * 4];

    public void addPositionKeyFrames(float time) {
        model.getTransformRowMajor(transformationTemp);
        float x, y, z;
        if (anchorRotates) {
            // Each coordinate is one row of the affine transform applied to (anchor, 1), rotating
            // the anchor with the ball before adding the translation.
            x =
                    (transformationTemp[0] * centerPoint.x
                                    + transformationTemp[1] * centerPoint.y
                                    + transformationTemp[2] * centerPoint.z
                                    + transformationTemp[3])
                            * systemFactorInverted;
            y =
                    (transformationTemp[4] * centerPoint.x
                                    + transformationTemp[5] * centerPoint.y
                                    + transformationTemp[6] * centerPoint.z
                                    + transformationTemp[7])
                            * systemFactorInverted;
            z =
                    (transformationTemp[8] * centerPoint.x
                                    + transformationTemp[9] * centerPoint.y
                                    + transformationTemp[10] * centerPoint.z
                                    + transformationTemp[11])
                            * systemFactorInverted;
        } else {
            // Don't account for rotation, just position
            x = (centerPoint.x + transformationTemp[3]) * systemFactorInverted;
            y = (centerPoint.y + transformationTemp[7]) * systemFactorInverted;
            z = (centerPoint.z + transformationTemp[11]) * systemFactorInverted;
        }

        // Ground-plane systems use swapped axes: (x, y, z) becomes (x, -z, y), so (1, 2, 3) maps
        // to (1, -3, 2).
        if (groundPlane) {
            float temp = y;
            y = -z;
            z = temp;
        }

        addKeyFrame(time, x, y, z);
    }

    /**
     * Writes X, Y and Z keyframes at the same time, so removeKeyFrame must be given that same time
     * to undo them.
     */
    public void addKeyFrame(float time, float x, float y, float z) {
        producer.addKeyFrame(ParticleProducer.PROPERTY_PRODUCER_POSITION_X, time, x);
        producer.addKeyFrame(ParticleProducer.PROPERTY_PRODUCER_POSITION_Y, time, y);
        producer.addKeyFrame(ParticleProducer.PROPERTY_PRODUCER_POSITION_Z, time, z);
    }

    public void removeKeyFrame(float time) {
        producer.removeKeyFrame(ParticleProducer.PROPERTY_PRODUCER_POSITION_X, time);
        producer.removeKeyFrame(ParticleProducer.PROPERTY_PRODUCER_POSITION_Y, time);
        producer.removeKeyFrame(ParticleProducer.PROPERTY_PRODUCER_POSITION_Z, time);
    }

    public void setModel(PhysicsBoundModel aModel) {
        model = aModel;
    }

    public ParticleProducer getProducer() {
        return producer;
    }

    /**
     * Without a producer, start does nothing.
     */
    public void start() {
        if (producer != null) {
            system.addProducer(producer);
        }
    }
}
