/*
 * Replaces the moving setter with fire effects built from particle producers: a set of looping
 * candle flames, a fireplace, and a flame burst that plays during the sweep. initializeSetter
 * starts the candles and sets setter to the shared dummy object; uninitializeSetter stops the
 * burst and the candles. lowerRakeAndSetter schedules playFire after one second, and
 * runRakeAndSetter queues the sweep end, the pin reset, endFire and the removal with short waits
 * between them. flamesProducer is shared by playFire, endFire and cancelRakeAndSetter, and each of
 * them nulls it once the burst is stopping, so the next sweep creates a new one.
 */
package com.welronix.pbachallenge.game.components.special;

import com.welronix.pbachallenge.util.Units;
import com.welronix.system.sound.SoundEffect;
import com.welronix.ui.particles.ParticleProducer;
import com.welronix.ui.particles.ParticleSystem3D;
import com.welronix.util.Point3D;
import com.welronix.util.Random;

import java.util.ArrayList;
import java.util.List;

public class GameAnimationsLaneOfThrones extends GameAnimsSpecial
{
	private ParticleProducer flamesProducer;	
	private List<ParticleProducer> candelabras;
	
	private void startCandelabras()
	{
		if (candelabras == null)
		{
			// Each group of three values is an x, y, z position in meters, multiplied by 500
			// below. The 60 values give 20 flames; with the fireplace the list holds 21 producers.
			float [] breakpoints = new float [] 
			      {
					-2.78f, 1.825f, -16.25f,
					-3.04f, 1.768f, -16.267f,
					-2.78f, 1.768f, -16.507f,
					-2.563f, 	1.756f, -16.192f,
					-2.835f, 	1.768f, -16.054f,
					2.78f, 1.825f, -16.224f,
					2.725f, 1.75f, -16.008f,
					2.577f, 1.768f, -16.274f,
					2.802f, 1.768f, -16.487f,
					3.034f, 1.796f, -16.229f,
					
					-2.029f, 3.281f, -27.897f,
					-1.907f, 3.242f, -27.680f,
					-1.796f, 3.233f, -28.013f,
					-2.084f, 3.233f, -28.101f,
					-2.250f, 3.200f, -27.845f,
					
					2.028f, 3.281f, -27.910f,
					1.804f, 3.222f, -27.792f,
					1.912f, 3.242f, -28.118f,
					2.249f, 3.200f, -27.956f,
					2.087f, 3.225f, -27.697f};
			
			candelabras = new ArrayList<ParticleProducer>(20);
			for (int i = 0; i < breakpoints.length; i+=3)
			{
				ParticleProducer flame = new ParticleProducer("candelabra.particle");
				flame.setLoops(true);
				flame.setPosition(breakpoints[i] * 500, breakpoints[i + 1] * 500, breakpoints[i + 2] * 500);
				// Each flame gets its own seed, so the flames do not animate identically.
				flame.setRandomSeed(Random.sharedRandom.nextInt());
				controller.getAlley().getAlleyView().getAdditiveParticles().addProducer(flame);
				candelabras.add(flame);
			}
			
			ParticleProducer fireplace = new ParticleProducer("thrones_fireplace.particle");
			fireplace.setLoops(true);
			// The fireplace position is given directly in scene units, without the ×500 scaling.
			fireplace.setPosition(0, -75, -9825);
			controller.getAlley().getAlleyView().getAdditiveParticles().addProducer(fireplace);
			candelabras.add(fireplace);
		}
		else
		{
			// On later initializations, the producers already built are added again instead of
			// being recreated.
			ParticleSystem3D particles = controller.getAlley().getAlleyView().getAdditiveParticles();
			for(ParticleProducer candelabra : candelabras)
			{
				particles.addProducer(candelabra);
			}
		}
	}
	
	private void endCandelabras()
	{
		// If there are flames in play, end them.
		if (candelabras != null)
		{
			// The producers stay in the list, so startCandelabras can add them again.
			ParticleSystem3D particles = controller.getAlley().getAlleyView().getAdditiveParticles();
			for(ParticleProducer candelabra : candelabras)
			{
				particles.removeProducer(candelabra);
			}
		}
	}

	
	
	@Override
	protected void lowerRakeAndSetter()
	{
		// Does not call the superclass: there is no setter to place or lower, only a 1 s delay
		// before the fire starts.
		rakeAnimationsInProgress = true;
		animations.addWaitAction(1);
		animations.addRunnableAction(this, "playFire");
	}
	
	@Override
	protected void runRakeAndSetter()
	{
		animations.addRunnableAction( controller.getSimulation().getSimulation(), "endRakeSweep" );
		animations.addWaitAction(0.125f);
		animations.addRunnableAction(this, "resetPins");
		animations.addWaitAction(0.125f);
		animations.addRunnableAction(this, "endFire");	
		animations.addWaitAction(0.5f);
		animations.addRunnableAction(this, "removeRakeAndSetter");		
	}
	
	@Override
	protected void cancelRakeAndSetter()
	{
		rakeAnimationsInProgress = false;
		if (flamesProducer != null)
		{
			// A sequence length of 0 with looping off ends the burst at once, unlike the 2 s fade
			// in endFire.
			flamesProducer.setSequenceLength(0);
			flamesProducer.setLoops(false);
			flamesProducer = null;
		}		
		super.cancelRakeAndSetter();
	}
	
	private void playFire()
	{
		// If the sweep was cancelled during the 1 s wait, the flag is false and nothing starts.
		// The null check prevents a second burst.
		if (flamesProducer == null && rakeAnimationsInProgress)
		{
			flamesProducer = new ParticleProducer("thrones_rake_setter.particle");
			flamesProducer.setLoops(true);
			flamesProducer.setPosition(new Point3D(0,0,Units.feetToM(-63)).scale(500));
			controller.getAlley().getAlleyView().getAdditiveParticles().addProducer(flamesProducer);
			
			controller.getSounds().getSounds().playInstance(SoundEffect.getSoundEffectNamed("whoomp.ogg").instantiate());			
		}
	}
		
	private void endFire()
	{
		if (flamesProducer != null)
		{
			// The producer keeps running for 2 more seconds with an emission rate of 0, so
			// particles already emitted play out. Nulling the field stops this class from tracking
			// it.
			flamesProducer.setSequenceLength(flamesProducer.getCurrentTime() + 2);
			flamesProducer.setProperty(ParticleProducer.PROPERTY_PRODUCER_RATE, 0, 0);
			flamesProducer.setLoops(false);
			flamesProducer = null;
		}
	}
	
	@Override
	protected void removeRakeAndSetter()
	{
		// Calling endFire here ends the burst even if the queued endFire step never ran.
		endFire();
		super.removeRakeAndSetter();
	}
	
	@Override
	protected void initializeSetter()
	{
		startCandelabras();
		// The dummy object gives base-class code a non-null setter, though nothing is shown.
		setter = SETTER_DUMMY;
	}
	
	@Override
	protected void uninitializeSetter()
	{
		endFire();
		endCandelabras();

		setter = null;
	}
	
}
