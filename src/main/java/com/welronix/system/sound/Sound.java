package com.welronix.system.sound;

import android.content.Context;
import android.media.AudioManager;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.Preferences;

import java.util.Collection;

/**
 * Controls system-wide sound settings: whether sound is enabled, and whether playback is interrupted. This includes
 * {@link SoundEffect} and {@link LongSound} playback.
 * <p>
 * An interruption count can be increased to allow audio to be paused (for example, when the application is paused).
 */
public abstract class Sound {

	static boolean masterAudioEnabled = true;
	
	static boolean isOtherAudioPlaying;
	private static int interruptionCount;
	private static Collection<SoundEffectInstance> interruptedInstances;
	
	private static boolean hasFocus = true;
	private static boolean paused = false;
	private static boolean checkingForOtherAudio;

	static {
		// The preference stores the inverse, so a missing "soundDisabled" key leaves sound
		// enabled.
		Sound.masterAudioEnabled = !Preferences.getSharedPreferences().getBoolean("soundDisabled");
		
		// Focus loss and pause each add at most one interruption, tracked by their flags. Audio
		// resumes only after both focus and resume have been regained.
		ConcreteApplication.getConcreteApplication().runBeforeFocusLost(() -> {
			if (hasFocus) {
				setAudioInterrupted(true);
				hasFocus = false;
			}
		});
		
		ConcreteApplication.getConcreteApplication().runBeforeFocusGained(() -> {
			if (!hasFocus){
				// Refresh the other-audio state before resuming, so restarted music sees the
				// current value.
				checkOtherAudioPlaying();
				setAudioInterrupted(false);
				hasFocus = true;
			}
		});
		
		ConcreteApplication.getConcreteApplication().runBeforePause(() -> {
			if (!paused) {
				setAudioInterrupted(true);
				paused = true;
			}
		});

		ConcreteApplication.getConcreteApplication().runBeforeResume(() -> {
			if (paused) {
				checkOtherAudioPlaying();
				setAudioInterrupted(false);
				paused = false;
			}
		});
		
		checkOtherAudioPlaying();
		// From here on, checks run until disableChecksForOtherAudio is called. After that,
		// isOtherAudioPlaying keeps its last value.
		checkingForOtherAudio = true;
	}

	private Sound() {
	}

	/**
	 * Returns whether sound is enabled.
	 */
	public static boolean getMasterAudioEnabled() {
		return masterAudioEnabled;
	}

	/**
	 * Sets whether sound is enabled.
	 */
	public static void setMasterAudioEnabled(boolean enabled) {
		// Set the field before notifying, because LongSound.soundsEnabledToggled reads it through
		// getMasterAudioEnabled.
		masterAudioEnabled = enabled;
		SoundEffect.soundsEnabledToggled(enabled);
		LongSound.soundsEnabledToggled();
		Preferences.getSharedPreferences().set("soundDisabled", !enabled);
	}

	/**
	 * Sets whether sound is interrupted and needs to be paused, or uninterrupted and can be resumed.
	 * <p>
	 * The audio system isn't resumed until every call to interrupt audio has been matched, because it's possible for two
	 * or more things to each want to pause the sound while they need it paused, and neither thing knows if the other
	 * thing is trying to pause the sound. So if two things call <code>setAudioInterrupted(true)</code>, then
	 * <code>setAudioInterrupted(false)</code> needs to be called twice before audio starts playing again.
	 */
	public static void setAudioInterrupted(boolean interrupted) {
		boolean pause = false;
		boolean resume = false;
		synchronized (Sound.class) {
			if (interrupted) {
				// Only the step from 0 to 1 pauses, and only the step from 1 to 0 resumes. Nested
				// calls in between change just the count.
				if (++interruptionCount == 1) {
					pause = true;
				}
			}
			else {
				if (--interruptionCount == 0) {
					resume = true;
				}
			}
		}
		// At most one of these is true per call. The work runs outside the count lock.
		if (resume) {
			resumePausedSounds();
		}
		if (pause) {
			pauseSounds();
		}
	}

	/**
	 * Gets the number of requests that have been made to interrupt the audio system. This method returns positive
	 * numbers greater than 0 if audio is supposed to currently be interrupted.
	 */
	public static int getAudioInterruptionCount() {
		return interruptionCount;
	}

	private synchronized static void pauseSounds() {
		// Keeps the exact instances that were paused, so resume restarts those and no others.
		interruptedInstances = SoundEffect.getPlayingInstances();
		for (SoundEffectInstance instance : interruptedInstances) {
			instance.pause();
		}
		LongSound.interruptMusic();
	}

	private synchronized static void resumePausedSounds() {
		// Null when no pause has captured instances since the last resume.
		if (interruptedInstances != null) {
			for (SoundEffectInstance instance : interruptedInstances) {
				instance.play();
			}
			interruptedInstances = null;
		}
		LongSound.restartInterruptedMusic();
	}

	private static void checkOtherAudioPlaying() {
		if (checkingForOtherAudio) {	
			AudioManager audioManager = (AudioManager) ConcreteApplication.getConcreteApplication()
					.getSystemService(Context.AUDIO_SERVICE);
			// This method might not be 100% reliable. but it seems to be about as good as we can do.
			isOtherAudioPlaying = audioManager != null && audioManager.isMusicActive();
		}
	}
	
	public static void disableChecksForOtherAudio() {
		checkingForOtherAudio = false;
	}

	/**
	 * Rechecks whether other apps' audio is still playing, if it was playing at the last check. Does nothing if other
	 * audio wasn't playing before.
	 */
	public static void otherAudioMayHaveFinished() {
		// This re-check can only clear the flag, never set it, because it is skipped while the
		// flag is false.
		if (isOtherAudioPlaying) {
			checkOtherAudioPlaying();
		}
	}
	
	public static boolean isOtherAudioPlaying() {
		return isOtherAudioPlaying;
	}	
}
