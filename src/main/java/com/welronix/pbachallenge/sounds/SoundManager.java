/*
 * Static front end for background music and sound effects. setMusic switches tracks by filename
 * through one cached MusicFader per file. It either cuts, crossfades, or fades out and starts the
 * next track once the fade-out notification arrives. The music methods assert the main thread.
 * Muted music only records the current filename, and muted sound effects make every
 * playSoundEffect overload do nothing.
 */
package com.welronix.pbachallenge.sounds;

import com.welronix.system.Preferences;
import com.welronix.system.sound.SoundEffect;
import com.welronix.system.sound.SoundEffectInstance;
import com.welronix.ui.Director;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.util.HashMap;

public class SoundManager {
	public enum CrossfadeStyle {
		NONE,
		CROSS_FADE,
		FADE_OUT,
	}
	
	public static final String MENU_MUSIC = "music.ogg";
	public static final String END_GAME_MUSIC = "musicEndLoop.ogg";
	public static final String AMBIENT_LOUD = "ambience_intensity_high.ogg";
	public static final String AMBIENT_MEDIUM = "ambience_intensity_med.ogg";
	public static final String AMBIENT_QUIET = "ambience_intensity_low.ogg";
	public static final String AMBIENT_DAILY_SPIN = "dailySpinIntro.ogg";
	private static boolean muteMusic;
	private static boolean muteSfx;
	/**
	 * Filename of the track that should be playing; set even while music is muted, so unmuting can
	 * start it.
	 */
	private static String currentMusic;
	private static boolean musicDisabled;
	/**
	 * Receipt of the newest FADE_OUT observer; replacing or clearing it makes older observers
	 * ignore their notification.
	 */
	private static Object fadeNotificationReceipt;
	private static final float CROSSFADE_DURATION = 2;
	/**
	 * Created once when the class loads, so every playConfirm replays the same instance; null if
	 * the effect is not found.
	 */
	private static SoundEffectInstance SHARED_CONFIRM_INSTANCE = getSoundEffectInstance("confirm.ogg");

	private static SoundEffectInstance getSoundEffectInstance( String name ){
		SoundEffect se = SoundEffect.getSoundEffectNamed(name);
		if (se != null) {
			return se.instantiate();
		} else {
			return null;
		}
	}

	public static SoundEffectInstance getSharedConfirmInstance(){
		return SHARED_CONFIRM_INSTANCE;
	}

	public static void playConfirm(){
		playSoundEffect(getSharedConfirmInstance());
	}

	private static HashMap<String, MusicFader> ambientMusicFaderMap  = new HashMap<String, MusicFader>();
	private static LoopInfo getLoopInfo(String filename){
		// Only this file has fixed frame values; every other file gets null and the defaults in
		// getFader.
		if (filename.endsWith("rocknbowl.ogg")) {
			return new LoopInfo(0, 16665, 1604267);
		}
		return null;
	}
	private static class LoopInfo {
		public LoopInfo(int introFrame, int loopStartFrame, int loopEndFrame) {
			this.introFrame = introFrame;
			this.loopStartFrame = loopStartFrame;
			this.loopEndFrame = loopEndFrame;
		}
		public final int introFrame;
		public final int loopStartFrame;
		public final int loopEndFrame;
	}
	private static MusicFader getFader(String filename){
		// Faders are cached per filename and never removed, so a track keeps its volume and fade
		// state between switches.
		MusicFader fader = ambientMusicFaderMap.get(filename);
		if(fader == null){
			LoopInfo loopInfo = getLoopInfo(filename);
			if (loopInfo != null) {
				fader = new MusicFader(filename, CROSSFADE_DURATION, true, loopInfo.introFrame, loopInfo.loopStartFrame, loopInfo.loopEndFrame);
			} else {
				fader = new MusicFader(filename, CROSSFADE_DURATION, true, 0, 0, Integer.MAX_VALUE);
			}
			ambientMusicFaderMap.put(filename, fader);
		}
		
		return fader;
	}
	public static void setMusic(String filename, CrossfadeStyle crossfade){
		Director.assertMainThread();
		if(!musicDisabled){
			if (muteMusic) {
				currentMusic = filename;
			} else if (filename != currentMusic && (filename == null || !filename.equals(currentMusic))) {
				if (crossfade == CrossfadeStyle.NONE) {
					// Clearing the receipt cancels the follow-up of any pending FADE_OUT switch.
					fadeNotificationReceipt = null;
					if (currentMusic != null) {
						getFader(currentMusic).stop();
					}
					currentMusic = filename;
					if (filename != null) {
						getFader(filename).play();
					}
				} else if (crossfade == CrossfadeStyle.FADE_OUT) {
					if (currentMusic != null) {
						getFader(currentMusic).fadeOut();
						// The one-element array lets the observer compare its own receipt, which
						// is only assigned after the observer is created. It listens on the old
						// fader and, on completion, plays whatever currentMusic is by then.
						final Object[] receipt = new Object[1];
						receipt[0] = fadeNotificationReceipt = NotificationCenter.getDefaultCenter().addObserver(MusicFader.FADE_COMPLETED_NOTIFICATION, getFader(currentMusic), new NotificationCenter.NotificationRunnable() {
							@Override
							public void run(Notification n) {
								// A later setMusic call replaced or cleared the receipt, so this
								// observer is stale.
								if (receipt[0] != fadeNotificationReceipt) {
									return;
								}
								fadeNotificationReceipt = null;
								if (currentMusic != null) {
									getFader(currentMusic).play();
								}
							}
						});
					} else {
						getFader(filename).play();
					}
					currentMusic = filename;
				} else {
					// CROSS_FADE: the old track fades down while the new one fades up, both over
					// CROSSFADE_DURATION seconds.
					fadeNotificationReceipt = null;
					if (currentMusic != null) {
						getFader(currentMusic).fadeOut();
					}
					currentMusic = filename;
					if (filename != null) {
						getFader(filename).fadeIn();
					}
				}
			}
		}
	}
	public static void disableMusic(){
		Director.assertMainThread();
		// From here on setMusic ignores every call.
		musicDisabled = true;
		if(currentMusic != null){
			getFader(currentMusic).stop();
		}
	}
	public static void initializeSoundStates(){
		Preferences prefs = Preferences.getSharedPreferences();
		boolean muted = prefs.getBoolean("musicMuted");
		setMusicMuted(muted);
		muted = prefs.getBoolean("sfxMuted");
		setSfxMuted(muted);
	}
	public static void setMusicMuted(boolean mute){
		Director.assertMainThread();
		// On unmute the current track restarts through MusicFader.play, which begins from the
		// start unless it is already playing.
		if( muteMusic != mute ){
			muteMusic = mute;
			if( currentMusic != null ){
				if( mute ){
					getFader(currentMusic).stop();
				}else{
					getFader(currentMusic).play();
				}
			}
		}
	}
	public static boolean musicMuted(){
		return muteMusic;
	}
	
	public static void setSfxMuted(boolean mute){
		muteSfx = mute;
	}
	public static boolean sfxMuted(){
		return muteSfx;
	}
	
	public static void playSoundEffect(String filename){
		SoundEffect se = SoundEffect.getSoundEffectNamed(filename);
		playSoundEffect(se);
	}
	public static void playSoundEffect(SoundEffect se){
		if(!muteSfx && se != null){
			se.play();
		}
	}
	public static void playSoundEffect(SoundEffectInstance sei){
		if(!muteSfx && sei != null){		
			sei.play();
		}
	}
	
	
}
