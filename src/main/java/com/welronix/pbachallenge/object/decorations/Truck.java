/*
 * Drives a truck model's effects from its world z position on every update. An exhaust particle
 * producer runs only while the truck is between the behind-camera and back-wall thresholds, and a
 * one-shot puff fires when it crosses the near-back-wall threshold. The model is detached once it
 * reaches the back wall. Both producers live in the exhaust container's particle system, and their
 * z positions follow the truck multiplied by particleScale.
 */
package com.welronix.pbachallenge.object.decorations;

import com.welronix.pbachallenge.util.AlleyDecorationsHelper;
import com.welronix.pbachallenge.util.TextureManager;
import com.welronix.ui.Object3D;
import com.welronix.ui.objects.Model;
import com.welronix.ui.particles.ParticleProducer;
import com.welronix.util.Point3D;

public class Truck extends Object3D {
	/**
	 * The checks in update rely on the order atBackWallPosition (-45) < nearBackWallPosition (-40)
	 * < behindCameraPosition (-15).
	 */
	private static final float atBackWallPosition = -45;
	private static final float behindCameraPosition = -15;
	private static final float nearBackWallPosition = -40;
	
	private static final float particleScale = 500;
	/**
	 * The exhaust offset is multiplied by the same particleScale used for the z updates, so its z
	 * of 2.068 becomes 1034 in particle units.
	 */
	private static final Point3D exhaustPosition = new Point3D(0.266f, .136f, 2.068f).scale(particleScale);
	
	private Model truck;
	private ParticleProducer puff;
	private AlleyDecorationsHelper.ParticleContainer exhaust;
	
	private boolean disappeared;
	
	public Truck() {
		truck = new Model("package://route66.tar.gz:route66_truck.cmdl");
		truck.setTexture(TextureManager.getTexture("package://route66.tar.gz:route66_truck.jpg"));
		addObject3D(truck);
		
		exhaust = new AlleyDecorationsHelper.ParticleContainer("truck_exhaust.particle");
		exhaust.getParticle().setPosition(exhaustPosition);
		exhaust.setStartTime(0);
		
		puff = new ParticleProducer("truck_disappear.particle");
		puff.setLoops(false);
		
		addObject3D(exhaust);
	}
	
	public Model getTruck() {
		return truck;
	}
	
	@Override
	protected void update(float timeDelta) {
		float truckZ = truck.getWorldZ();
		ParticleProducer exhaustParticle = exhaust.getParticle();
		
		// property 2 is the particle z position
		exhaustParticle.setProperty(ParticleProducer.PROPERTY_PRODUCER_POSITION_Z, 0, particleScale * truckZ);
		
		// turn the running effect on or off
		boolean exhaustIsShowing = exhaust.getParticleSystem().getProducers().contains(exhaustParticle);
		// Both bounds are strict: at exactly -15 or -45 the exhaust is off, while z -30 shows it.
		boolean shouldBeShowingExhaust = (truckZ < behindCameraPosition && truckZ > atBackWallPosition);
		if (!shouldBeShowingExhaust && exhaustIsShowing) {
			exhaust.getParticleSystem().removeProducer(exhaustParticle);
		} else if (shouldBeShowingExhaust && !exhaustIsShowing) {
			exhaustParticle.setCurrentTime(0);
			exhaust.getParticleSystem().addProducer(exhaustParticle);
		}
		
		// turn the disappearing effect on or off
		boolean willDisappear = (truckZ < nearBackWallPosition);
		// The puff fires only on the update where truckZ first drops below -40, restarting from
		// time zero. Because it does not loop it plays once, and it is removed only after the
		// truck comes back above -40.
		if (!disappeared && willDisappear) {
			puff.setProperty(ParticleProducer.PROPERTY_PRODUCER_POSITION_Z, 0, particleScale * truckZ);
			exhaust.getParticleSystem().addProducer(puff);
			puff.setCurrentTime(0);
		} else if (!willDisappear && disappeared) {
			exhaust.getParticleSystem().removeProducer(puff);
		}
		disappeared = willDisappear;
		
		// turn the truck on or off
		boolean shouldBeVisible = !(truckZ <= atBackWallPosition);
		if (truck.getParentNode() == null && shouldBeVisible) {
			// Reinserting at index 0 puts the truck ahead of the exhaust container among the
			// children, the same order the constructor used.
			insertObject3D(truck, 0);
		} else if (truck.getParentNode() != null && !shouldBeVisible) {
			truck.removeFromParent();
		}
		
		super.update(timeDelta);
	}
	
	@Override
	protected boolean needsUpdates() {
		// Updates are requested unconditionally because every check in update depends on the
		// truck's current position.
		return true;
	}
}
