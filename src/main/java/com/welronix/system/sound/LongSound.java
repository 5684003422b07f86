package com.welronix.system.sound;

import com.welronix.util.WeakValueHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A piece of audio that is played mostly at full volume (example: music). The performance of loading these files is
 * that of streaming audio, whereas regular {@link SoundEffect} is that of pre-loaded audio.
 */
public class LongSound {
	private final String name;
	
	private SoundEffect effect;
	private SoundEffectInstance instance;
	
	private boolean playing;
	private boolean playsOverOtherApplications;
	
	private int sampleRate;
	private final int introStartFrame;
	private final int loopStartFrame;
	private final int loopEndFrame;

	/**
	 * Lookups by name return the same LongSound while the map still holds it.
	 */
	private static WeakValueHashMap<String, LongSound> cache = new WeakValueHashMap<String, LongSound>();

	/**
	 * Holds every LongSound whose playing flag is true, each at most once. All access synchronizes
	 * on the list itself. getPlayingSounds returns this live list.
	 */
	private static List<LongSound> playingSounds = new ArrayList<LongSound>();
	
	/**
	 * Create a LongSound based on a file.
	 * 
	 * @param name
	 *            The name of the file.
	 */
	public LongSound(String name) {
		this.name = name;
		this.introStartFrame = 0;
		this.loopStartFrame = 0;
		// The loop end at Integer.MAX_VALUE never limits playback, and looping stays off until
		// setLoop is called.
		this.loopEndFrame = Integer.MAX_VALUE;
		setupSound(name);
	}

	private void setupSound(String name) {
		effect = new SoundEffect(name, true);
		instance = effect.instantiate();
	}

	/**
	 * Create a LongSound based on a file, that plays once from the beginning and then loops between other defined
	 * points. All points are specified in frames.
	 * 
	 * @param name
	 *            The name of the file.
	 * @param introStartFrame
	 *            The frame to start the loop at initially
	 * @param loopStartFrame
	 *            The frame to start the loop at. Should be >= introStartFrame.
	 * @param loopEndFrame
	 *            The frame to loop back at. Should be > loopStartFrame.
	 */
	public LongSound(String name, int introStartFrame, int loopStartFrame, int loopEndFrame) {
		this.name = name;
		// Only the loop bounds are checked here; introStartFrame is passed on without validation.
		if (loopStartFrame >= loopEndFrame) {
			throw new IllegalArgumentException("endFrame must be greater than loopFrame");
		}
		this.introStartFrame = introStartFrame;
		this.loopStartFrame = loopStartFrame;
		this.loopEndFrame = loopEndFrame;

		setupSound(name);

		instance.setLoop(true);
		instance.setLoopTimes(introStartFrame, loopStartFrame, loopEndFrame);
	}

	/**
	 * Convenience method - find the LongSound with the given name, or create it if it hasn't been created before. This
	 * method will cache the LongSound. This allows a piece of code to get the same LongSound from different parts of
	 * code.
	 * 
	 * @param name
	 *            The name of the file.
	 * @return The LongSound with the given name.
	 */
	public static LongSound getLongSoundNamed(String name) {
		// Locking makes check-then-create atomic, so two threads asking for the same name get one
		// instance.
		synchronized (cache) {
			LongSound longSound = cache.get(name);
			if (longSound == null) {
				longSound = new LongSound(name);
				cache.put(name, longSound);
			}
			return (longSound);
		}
	}
	
	public static Collection<LongSound> getPlayingSounds(){
		return playingSounds;
	}

	static void interruptMusic() {
		synchronized (playingSounds) {
			// pause() removes each sound from playingSounds, so the loop must walk a copy to avoid
			// a ConcurrentModificationException.
			List<LongSound> instances = new ArrayList<LongSound>(playingSounds);
			for (LongSound li : instances) {
				li.pause();
			}
			// This keeps the paused sounds in the list of playing sounds so that they will be restarted.
			playingSounds.addAll(instances);
			// The flag must match the list again. Otherwise a later play() would add a second copy
			// of the sound.
			for (LongSound li : playingSounds) {
				li.playing = true;
			}
		}
	}

	static void restartInterruptedMusic() {
		synchronized (playingSounds) {
			// play() leaves the list unchanged here because playing is already true, so iterating
			// the live list does not throw. Sounds stopped through doStop stay listed and get
			// another try at the next restart.
			for (LongSound li : playingSounds) {
				if (Sound.isOtherAudioPlaying && !li.playsOverOtherApplications) {
					li.doStop();
				}
				else {
					li.play();
				}
			}
		}
	}

	static void soundsEnabledToggled() {
		if (Sound.getMasterAudioEnabled()) {
			restartInterruptedMusic();
		}
		else {
			interruptMusic();
		}
	}
	
	/**
	 * Returns the name of the file this LongSound is based on.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the duration of this LongSound (if it isn't looping).
	 */
	public float getDuration() {
		return effect.getDuration();
	}

	public boolean getLoop() {
		return instance.getLoop();
	}

	/**
	 * Controls whether the sound is looped or not.
	 */
	public void setLoop(boolean loop) {
		instance.setLoop(loop);
	}

	/**
	 * Gets the volume of this sound.
	 */
	public float getVolume() {
		return instance.getVolume();
	}

	/**
	 * Sets the volume of this sound.
	 */
	public void setVolume(float volume) {
		instance.setVolume(volume);
	}

	public boolean getPlaysOverOtherApplications() {
		return playsOverOtherApplications;
	}

	public void setPlaysOverOtherApplications(boolean playsOverOtherApplications) {
		if (this.playsOverOtherApplications != playsOverOtherApplications) {
			this.playsOverOtherApplications = playsOverOtherApplications;
			if (playsOverOtherApplications) {
				// Other sounds may have interrupted this one. If this one is marked as playing we want to resume it.
				if (playing && Sound.getMasterAudioEnabled()) {
					play();
				}
			}
			else {
				// We may need to interrupt this LongSound if other audio is playing.
				if (playing && Sound.isOtherAudioPlaying() && Sound.getMasterAudioEnabled()) {
					// pause() takes the sound out of the list. Putting it back lets
					// restartInterruptedMusic resume it once other audio ends.
					pause();
					setInPlayingList(true);
				}
			}
		}
	}

	/**
	 * Reports the instance's actual state. The playing flag can stay true while the sound is held
	 * back by an interruption.
	 */
	public boolean getPlaying() {
		return instance.getPlaying();
	}

	/**
	 * Plays or pauses the sound so that its playing state matches the given value.
	 */
	public void setPlaying(boolean playing) {
		if (playing != getPlaying()) {
			if (playing) {
				play();
			}
			else {
				pause();
			}
		}
	}

	public float getCurrentTime() {
		return instance.getCurrentTime();
	}

	public void setCurrentTime(float currentTime) {
		instance.setCurrentTime(currentTime);
	}

	/**
	 * Returns the frame to start the loop at intially.
	 */
	public int getIntroStartFrame() {
		return introStartFrame;
	}

	/**
	 * Returns the frame to start the loop at.
	 */
	public int getLoopStartFrame() {
		return loopStartFrame;
	}

	/**
	 * Returns the frame to loop back at.
	 */
	public int getLoopEndFrame() {
		return loopEndFrame;
	}

	/**
	 * Returns the frame rate of this sound.
	 */
	public int getFramesPerSecond() {
		return sampleRate;
	}

	/**
	 * Adds or removes the LongSound instance to the playingSounds list. playingSounds should have as value all
	 * LongSound instances that are currently playing.
	 */
	private void setInPlayingList(boolean inList) {
		synchronized (playingSounds) {
			// Does nothing when the state already matches, which keeps each sound in the list at
			// most once.
			if (playing != inList) {
				if (inList) {
					playingSounds.add(this);
				}
				else {
					playingSounds.remove(this);
				}
				playing = inList;
			}
		}
	}
	
	/**
	 * Start the sound playing.
	 */
	public void play() {
		setInPlayingList(true);
		// The sound is marked as playing even when output is held back. restartInterruptedMusic
		// starts it later.
		if (Sound.getMasterAudioEnabled() && (!Sound.isOtherAudioPlaying || playsOverOtherApplications)) {
			instance.play();
		}
	}

	/**
	 * Temporarily stop the playing sound; the sound can be resumed by calling {@link #play() play()} again.
	 */
	public void pause() {
		setInPlayingList(false);
		instance.pause();
	}

	/**
	 * Stop the sound playing.
	 */
	public void stop() {
		// Leaving the list means a later interruption restart will not start this sound again.
		setInPlayingList(false);
		doStop();
	}

	private void doStop() {
		instance.stop();
	}

	/**
	 * Does nothing; a LongSound needs no preparation before playing.
	 */
	public void prepare() {
	}
}
