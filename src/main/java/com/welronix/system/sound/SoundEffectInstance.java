package com.welronix.system.sound;

import com.welronix.util.Point3D;

/** 
 * Represents an instantiated SoundEffect. com.welronix.system.sound.SoundEffectInstance allows for finer control of a SoundEffect. 
 * You can manipulate position, pitch, loop, volume and much more for each individual instance of a SoundEffect. 
 * After creating a SoundEffectInstance from a SoundEffect (by sending a SoundEffect.instantiate()), you can set 
 * the sound effect aside or let it be discarded (as long as you don't retain a reference to it).  It will be 
 * automatically cleaned up when it stops playing.
 */
public abstract class SoundEffectInstance {
	/**
	 * Mirrors membership in SoundEffect.playingInstances. SoundEffect.cleanup resets it when it
	 * removes the instance.
	 */
	private boolean addedToPlayingList;

	public abstract SoundEffect getSoundEffect();
	
	
	protected boolean loop;
	protected float volume;
	protected final Point3D position;
	protected final Point3D velocity;
	protected float pitch;
	protected int priority;
	
	/**
	 * These start values match the defaults of SoundEffectInstanceConfiguration: volume 1, pitch
	 * 1, no loop, priority 0, zero vectors.
	 */
	protected SoundEffectInstance() {
		volume = 1f;
		pitch = 1f;
		position = new Point3D();
		velocity = new Point3D();
	}

	abstract void setLoopTimes(int introFrame, int loopFrame, int loopEnd);

	public abstract void play();
	
	public abstract void pause();
	
	/**
	 * Returns whether or not the sound effect instance is playing.
	 * @return whether the sound effect instance is currently playing or not.
	 */
	public abstract boolean getPlaying();
	
	/**
	 * Acts only when the state differs. Passing false pauses rather than stops, so the position is
	 * kept.
	 */
	public void setPlaying(boolean playing) {
		if (getPlaying() != playing) {
			if (playing) {
				play();
			} else {
				pause();
			}
		}
	}

	public abstract void stop();
	
	public float getVolume() {
		return volume;
	}
	
	public void setVolume(float volume) {
		this.volume = volume;
	}
	
	public boolean getLoop() {
		return loop;
	}
	
	public void setLoop(boolean loop) {
		this.loop = loop;
	}

	public int getPriority() {
		return priority;
	}
	
	public void setPriority(int priority) {
		this.priority = priority;
	}
	
	
	public float getPitch() {
		return pitch;
	}
		
	public void setPitch(float pitch) {
		this.pitch = pitch;
	}
		
	/**
	 * Copies into out, so callers never hold the internal Point3D.
	 */
	public Point3D getPosition(Point3D out) {
		out.set(position.x, position.y, position.z);
		return out;
	}
	
	public void setPosition(Point3D position) {
		this.position.set(position.x, position.y, position.z);
	}
	
	public Point3D getVelocity(Point3D out) {
		out.set(velocity.x, velocity.y, velocity.z);
		return out;
	}
	
	public void setVelocity(Point3D velocity) {
		this.velocity.set(velocity.x, velocity.y, velocity.z);
	}
	
	/**
	 * Retrieves the current time offset of the sound.
	 * @return The current time offset of the sound in seconds.
	 */
	public float getCurrentTime() {
		// The base class has no playback clock and always reports 0. Subclasses override this.
		return 0f;
	}
	
	/**
	 * Sets the current time offset of the sound.
	 * @param secondsOffset The time that you want the sound to jump to in seconds.
	 */
	public void setCurrentTime(float secondsOffset) {
		
	}
	
	/**
	 * Sets all of the properties of the SoundEffectInstance.
	 * @param configuration How the SoundEffectInstance will be set.
	 */
	public void setConfiguration(SoundEffectInstanceConfiguration configuration) {
		// Goes through the overridable setters, so a subclass can push each value to its native
		// side.
		setLoop(configuration.loop);
		setVolume(configuration.volume);
		setPitch(configuration.pitch);
		setPosition(configuration.position);
		setVelocity(configuration.velocity);
		setPriority(configuration.priority);
	}
	
	/**
	 * Returns a copy of the current local attributes for this SoundEffectInstance.
	 * @param out where the current configuration should be recorded.
	 */
	public SoundEffectInstanceConfiguration getConfiguration(SoundEffectInstanceConfiguration out) {
		out.loop = loop;
		out.pitch = pitch;
		out.volume = volume;
		out.priority = priority;
		out.position.set(position.x, position.y, position.z);
		out.velocity.set(velocity.x, velocity.y, velocity.z);
		return out;
	}

	void setAddedToPlayingList(boolean addedToPlayingList) {
		this.addedToPlayingList = addedToPlayingList;
	}
	
	/**
	 * The flag test makes repeated calls no-ops, so the list never gets duplicate entries.
	 */
	void setShouldBeInPlayingList(boolean shouldBe) {
		if (addedToPlayingList == shouldBe)
			return;
		
		addedToPlayingList = shouldBe;
		synchronized (SoundEffect.playingInstances) {
			if (shouldBe)
				SoundEffect.playingInstances.add(this);
			else
				SoundEffect.playingInstances.remove(this);
		}
	}
}
