package com.welronix.pbachallenge.sounds;

import com.welronix.system.sound.SoundEffect;
import com.welronix.system.sound.SoundEffectInstance;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps track of game sound effect instances so that they can be paused, resumed and cleared together.
 */
public class GameSounds {
	private static List<SoundEffectInstance> playingInstances = new ArrayList<SoundEffectInstance>();
	/**
	 * Starts paused, so sounds played before the first resume are only queued.
	 */
	private static boolean soundsPaused = true;
	
	/**
	 * Plays a new instance of a sound effect.  The instance starts playing immediately or, if game sounds are paused, when game sounds are next resumed.
	 * 
	 * @param effect The sound effect to play.  If the instance itself is needed, call instantiate() on this and pass the instantiated object to playGameSound(SoundEffectInstance).
	 */
	public static void playGameSound(SoundEffect effect) {
		SoundEffectInstance instance = effect.instantiate();
		playGameSound(instance);
	}

	/**
	 * Variation of playGameSound(SoundEffect effect) that takes a SoundEffectInstance instead of a SoundEffect.
	 * 
	 * @param instance The instance to play.
	 */
	public static void playGameSound(SoundEffectInstance instance) {
		// Added before playing, so a paused instance is still tracked and starts on resume.
		playingInstances.add (instance);
		if (!soundsPaused) {
			instance.play();
			// Cleaned up after play() so the new, now playing, instance is kept.
			cleanUpList();
		}
	}
	
	/**
	 * Stops a previously-played sound effect instance and stops tracking it, so resuming game sounds will not restart it.
	 * 
	 * @param instance The instance to stop.
	 */
	public static void stopGameSound(SoundEffectInstance instance) {
		instance.stop();
		playingInstances.remove(instance);
	}
	
	/**
	 * Pauses all game sounds that are being managed by GameSounds.
	 */
	public static void pauseGameSounds() {
		if (!soundsPaused) {
			soundsPaused = true;
			// Finished instances are dropped first so they are not paused and then restarted on
			// resume.
			cleanUpList();
			for (SoundEffectInstance instance : playingInstances) {
				instance.pause();
			}
		}
	}

	/**
	 * Resumes all game sounds that are being managed by GameSounds.
	 */
	public static void resumeGameSounds() {
		if (soundsPaused) {
			soundsPaused = false;
			
			// Start every tracked instance, including ones queued while paused.
			for (SoundEffectInstance instance : playingInstances) {
				instance.play();
			}
		}
	}
	
	/**
	 * Stops all tracked sound instances and forgets them.
	 */
	public static void clearGameSounds() {
		// Stops even instances that have not started yet.
		for  (SoundEffectInstance instance : playingInstances) {
			instance.stop();
		}
		playingInstances.clear();
	}
	
	// Drops instances that have finished playing.
	private static void cleanUpList() {
		// Finished instances are gathered first and removed after the loop, because removing from
		// the list while iterating it would throw.
		List<SoundEffectInstance> toRemove = null;
		for (SoundEffectInstance instance : playingInstances) {
			if (!instance.getPlaying()) {
				if (toRemove == null) {
					toRemove = new ArrayList<SoundEffectInstance>();
				}
				toRemove.add (instance);
			}
		}
		if (toRemove != null) {
			playingInstances.removeAll(toRemove);
		}
	}
	
	/**
	 * Returns whether or not the game sounds are paused.  Note that this is not synchronized.
	 * @return True if the sounds are paused and false if they're not.
	 */
	public static boolean getGameSoundsPaused() {
		return soundsPaused;
	}
}
