package com.welronix.system.sound;

import com.welronix.util.Point3D;

/**
 * <p>The configuration of a single sound effect instance. This allows you to 
 * create custom properties for one sound effect instance and play it.</p> 
 * When passed to SoundEffect.play(configuration), the data in the SoundEffectInstanceConfiguration
 * is used to set the following SoundEffectInstance configuration values:
 * <ul>
 * <li>loop
 * <li>volume
 * <li>pitch
 * <li>priority
 * <li>position
 * <li>velocity
 * </ul>
 */
public class SoundEffectInstanceConfiguration {
	
	public final Point3D position;
	public final Point3D velocity;
	public float volume;
	public float pitch;
	/**
	 * Whether the sound is to loop or not. 
	 */
	public boolean loop;
	
	/** 
	 * The priority of the sound.
	 */
	public int priority;
	
	/**
	 * These defaults equal a new SoundEffectInstance's values, so play() with a default
	 * configuration changes nothing.
	 */
	public SoundEffectInstanceConfiguration() {
		position = new Point3D();
		velocity = new Point3D();
		volume = 1f;
		pitch = 1f;
		loop = false;
		priority = 0;
	}
	
	/**
	 * Fresh Point3D objects are filled by value, so later edits to other do not leak into this
	 * copy.
	 */
	public SoundEffectInstanceConfiguration(SoundEffectInstanceConfiguration other) {
		position = new Point3D();
		velocity = new Point3D();
		position.set(other.position);
		velocity.set(other.velocity);
		volume = other.volume;
		pitch = other.pitch;
		loop = other.loop;
		priority = other.priority;
	}
}
