/*
 * Plays one music file through a lazily created LongSound and ramps its volume toward a target on
 * a separate thread. fadeIn and fadeOut set the target, start playback if needed and launch a fade
 * thread, while play and stop cut any fade short. All state is guarded by this object's monitor,
 * and the fade thread waits on it between steps, releasing it while idle. A generation counter
 * makes older threads exit.
 */
package com.welronix.pbachallenge.sounds;

import com.welronix.system.sound.LongSound;
import com.welronix.util.NotificationCenter;

public class MusicFader {
	public static final String FADE_COMPLETED_NOTIFICATION = "PBMusicFaderFadeCompleted";
	private LongSound music;
	private float targetVolume = 1;
	private float currentVolume = 1;
	private boolean musicFading;
	/**
	 * Incremented per fade thread; a thread keeps working only while its captured value is still
	 * current.
	 */
	private int fadeGeneration;
	private String musicFileName;
	/**
	 * Seconds for a volume change of 1.0, the full range.
	 */
	private float fadeDuration;
	private boolean shouldLoop;
	private int introFrame;
	private int startLoopFrame;
	private int endLoopFrame;

	public MusicFader(String name, float duration, boolean shouldLoop, int introFrame, int startLoopFrame, int endLoopFrame){
		this.musicFileName = name;
		this.fadeDuration = duration;
		this.shouldLoop = shouldLoop;

		this.introFrame = introFrame;
		this.startLoopFrame = startLoopFrame;
		this.endLoopFrame = endLoopFrame;
	}
	private void loadMusic(){
		if( music == null ){
			music = new LongSound(musicFileName, introFrame, startLoopFrame, endLoopFrame);
            music.setLoop( shouldLoop );
			music.setVolume(currentVolume);

		}
	}

	public void play(){
		synchronized (this) {
			loadMusic();
			// Clearing the flag makes a running fade thread stop, and the volume then jumps
			// straight to full.
			if (musicFading) {
				musicFading = false;
			}
			setVolume(1.0f);
			// Restarts from the beginning only when not already playing, so playing music keeps
			// its position.
			if (!music.getPlaying()) {
				music.setCurrentTime(0.0f);
				music.play();
			}
		}
	}
	
	private void setVolume(float vol){
		this.currentVolume = vol;
		if( music != null ){
			music.setVolume( vol );
		}
	}
	private void setTargetVolume(float vol){
		synchronized( this ){
			this.targetVolume = vol;
			loadMusic();
			if( !music.getPlaying() ){
				music.play();
			}
			// A fade already running picks up the new target on its next step, so no second thread
			// starts.
			if( !musicFading && this.currentVolume != targetVolume ){
				startFadingLocked();
			}
		}
	}
	private static final int FADE_STEP_LENGTH = 30;
	/**
	 * Caller must hold this object's monitor.
	 */
	private void startFadingLocked(){
		if (musicFading) {
			return;
		}
		musicFading = true;
		final int generation = ++fadeGeneration;

		Thread thread = new Thread(new Runnable() {
			public void run() {
				long previousTime = System.currentTimeMillis();
				boolean finished = false;
				synchronized (MusicFader.this) {
					while (musicFading && generation == fadeGeneration && !finished) {
						try {
							MusicFader.this.wait(FADE_STEP_LENGTH);
						} catch (InterruptedException ignore) {
						}
						if(musicFading && generation == fadeGeneration) {
							long newTime = System.currentTimeMillis();
							long timePassed = newTime - previousTime;
							float diff;
							if (currentVolume < targetVolume) {
								// The step follows real elapsed time: with fadeDuration 2 and a 30
								// ms wait, diff is 0.03 / 2 = 0.015, so 0 to 1 takes about two
								// seconds.
								diff = ((float) timePassed * 0.001f) / fadeDuration;
								currentVolume += diff;
								if (currentVolume >= targetVolume) {
									finished = true;
									currentVolume = targetVolume;
								}
							} else if (currentVolume > targetVolume) {
								diff = ((float) timePassed * 0.001f) / fadeDuration;
								currentVolume -= diff;
								if (currentVolume <= targetVolume) {
									finished = true;
									currentVolume = targetVolume;
								}
							} else {
								finished = true;
							}
							if (finished) {
								NotificationCenter.getDefaultCenter().postNotification(FADE_COMPLETED_NOTIFICATION, MusicFader.this);
								// A fade ending at silence also stops the sound, so a later play
								// restarts it from the beginning.
								if (currentVolume == 0 && music != null) {
									music.stop();
								}
							}

							setVolume(currentVolume);
							previousTime = newTime;
						}
					}

					// Only the current generation clears the flag, so an old thread cannot end a
					// newer fade.
					if (generation == fadeGeneration) {
						musicFading = false;
					}
				}
			}
		}, "musicFadeThread");
		thread.start();
	}

	public void stop(){
		synchronized (this) {
			if( music != null ){
				music.stop();
			}
			musicFading = false;
		}
	}
	public void fadeIn(){
		setTargetVolume( 1.0f );
	}

	public void fadeOut(){
		setTargetVolume( 0.0f );
	}
	public LongSound getMusic() {
		loadMusic();
		return music;
	}
}
