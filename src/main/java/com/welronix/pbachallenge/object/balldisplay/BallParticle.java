/*
 * Each instance ties one particle producer, loaded from a ".particle" file named in a config
 * dictionary, to a physics-bound model. It also picks which particle system of the view the
 * producer is drawn in. On each call, addPositionKeyFrames reads the model's transform and turns
 * the anchor point into a producer position in that system's units. It then records that position
 * as X/Y/Z keyframes at a given time. The producer only starts emitting once start or another
 * caller adds it to the system.
 */
package com.welronix.pbachallenge.object.balldisplay;

import com.welronix.pbachallenge.object.PhysicsBoundModel;
import com.welronix.pbachallenge.views.BallDisplayingView;
import com.welronix.ui.objects.ViewWrapper;
import com.welronix.ui.particles.ParticleProducer;
import com.welronix.ui.particles.ParticleSystem;
import com.welronix.ui.particles.ParticleSystem2D;
import com.welronix.ui.particles.ParticleSystem3D;
import com.welronix.util.Assert;
import com.welronix.util.Dictionary;
import com.welronix.util.Point3D;

/**
 * Wraps up a particle producer.
 */
public class BallParticle {
	/**
	 * Scratch 3x4 row-major transform shared by every instance; it is filled and read within a
	 * single addPositionKeyFrames call.
	 */
	private static final float[] transformationTemp = new float[12];
	protected PhysicsBoundModel model;
	protected ParticleProducer producer;
	protected ParticleSystem system;
	/**
	 * Reciprocal of the chosen system's scale, multiplied into every position so it lands in that
	 * system's units; a scale of 100 gives 0.01.
	 */
	protected float systemFactorInverted;
	protected final boolean groundPlane;
	protected final Point3D centerPoint;
	protected final boolean anchorRotates;
	protected String particleFile;

	public BallParticle(PhysicsBoundModel model, BallDisplayingView view, Dictionary definition) {
		this.model = model;
		this.centerPoint = definition.getPoint3D("anchor", 0, 0, 0);
		this.particleFile = definition.getString("particle");
		this.anchorRotates = definition.getBoolean("anchorRotates");
		this.groundPlane = definition.getBoolean("onGround");
		// A bare name such as "smoke" becomes "smoke.particle"; names that already end with the
		// suffix are kept as they are.
		if (particleFile != null && !particleFile.endsWith(".particle"))
			particleFile = particleFile + ".particle";
		loadParticleAndSystem(view);
	}

	public void addPositionKeyFrames(float currentTime) {
		// In the row-major layout, indices 3, 7 and 11 hold the model's translation.
		model.getTransformRowMajor(transformationTemp);
		float x, y, z;
		// With anchorRotates the anchor turns with the model's rotation; otherwise it is a fixed
		// offset, so anchor (0, 0.1, 0) with the model at (1, 0, 5) gives (1, 0.1, 5).
		if (anchorRotates) {
			x = transformationTemp[0] * centerPoint.x + transformationTemp[1] * centerPoint.y + transformationTemp[2] * centerPoint.z + transformationTemp[3];
			y = transformationTemp[4] * centerPoint.x + transformationTemp[5] * centerPoint.y + transformationTemp[6] * centerPoint.z + transformationTemp[7];
			z = transformationTemp[8] * centerPoint.x + transformationTemp[9] * centerPoint.y + transformationTemp[10] * centerPoint.z + transformationTemp[11];
		} else {
			x = centerPoint.x + transformationTemp[3];
			y = centerPoint.y + transformationTemp[7];
			z = centerPoint.z + transformationTemp[11];
		}
		// We automatically negate the z if we're not in 3D.
		if (!producer.is3D())
			z = -z;

		z *= systemFactorInverted;
		x *= systemFactorInverted;
		y *= systemFactorInverted;

		// Ground-plane systems take (x, -z, y), moving depth onto the second axis with its sign
		// flipped.
		if (groundPlane) {
			addKeyFrame(currentTime, x, -z, y);
		} else {
			addKeyFrame(currentTime, x, y, z);
		}
	}

	/**
	 * Assumes everything is pre-multiplied correctly.
	 */
	public void addKeyFrame(float currentTime, float x, float y, float z) {
		producer.addKeyFrame(ParticleProducer.PROPERTY_PRODUCER_POSITION_X, currentTime, x);
		producer.addKeyFrame(ParticleProducer.PROPERTY_PRODUCER_POSITION_Y, currentTime, y);
		producer.addKeyFrame(ParticleProducer.PROPERTY_PRODUCER_POSITION_Z, currentTime, z);
	}

	/**
	 * Tells the particle to remove the position for a given key frame in time.
	 */
	public void removeKeyFrame(float keyframeTime) {
		producer.removeKeyFrame(ParticleProducer.PROPERTY_PRODUCER_POSITION_X, keyframeTime);
		producer.removeKeyFrame(ParticleProducer.PROPERTY_PRODUCER_POSITION_Y, keyframeTime);
		producer.removeKeyFrame(ParticleProducer.PROPERTY_PRODUCER_POSITION_Z, keyframeTime);
	}

	/**
	 * Sets the model of the particle.
	 */
	public void setModel(PhysicsBoundModel newModel) {
		this.model = newModel;
	}

	public ParticleSystem getSystem() {
		return system;
	}

	public void updateSystem(BallDisplayingView alley) {
		loadParticleAndSystem(alley);
	}

	public ParticleProducer getProducer() {
		return producer;
	}

	/**
	 * A fresh producer is built from particleFile on every call, so updateSystem replaces the
	 * producer rather than reusing it.
	 */
	private void loadParticleAndSystem(BallDisplayingView alley) {
		if (particleFile != null)
			this.producer = new ParticleProducer(particleFile);
		boolean additive = false;
		if (producer == null) {
			Assert.isTrue(false, "Unable to load producer %s", particleFile);
		} else {
			// Blending mode 1 is additive blending.
			additive = producer.getBlendingMode() == ParticleProducer.BLENDING_MODE_ADD;
		}

		// Line particles always go to the line system; otherwise ground-plane placement is checked
		// before additive blending. An additive producer on the ground uses the additive 2D ground
		// system only when the producer is not 3D.
		if (producer.getParticleType() == ParticleProducer.PARTICLE_TYPE_LINE) 
			system = alley.getLineParticles();
		else if (groundPlane) {
			if (additive && !producer.is3D()) {
				system = alley.getAdditive2DGroundPlaneParticles();
			} else {
				system = alley.getGroundPlaneParticles();
			}
		} else if (additive)
			system = alley.getAdditiveParticles();
		else {
			system = alley.getNormalParticles();
		}

		if (system instanceof ParticleSystem3D)
			systemFactorInverted = 1.0f / ((ParticleSystem3D) system).getScaleX();
		else {
			// For 2D systems the scale comes from the ViewWrapper that is the system's parent
			// node.
			systemFactorInverted = 1.0f / ((ViewWrapper) ((ParticleSystem2D) system).getParentNode()).getScaleX();
		}
	}

	/**
	 * This adds the producer to the system and starts actually producing it.
	 */
	public void start() {
		// Only hands the producer to the system; callers set its position keyframes first.
		if (producer != null)
			system.addProducer(producer);
	}
}
