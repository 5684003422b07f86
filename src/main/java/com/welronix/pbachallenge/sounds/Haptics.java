/*
 * Plays vibration feedback through the Android Vibrator service, gated by a persisted enabled flag
 * and by whether the device has a vibrator. initialize reads the "hapticsDisabled" preference and
 * looks up the vibrator, which play then relies on. createVibrationPattern splits a duration in
 * milliseconds into 20 ms pulses with 20 ms gaps, and the vibrate call runs on Director's
 * background thread.
 */
package com.welronix.pbachallenge.sounds;

import android.os.Vibrator;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.Player;
import com.welronix.system.Preferences;
import com.welronix.ui.Director;
import com.welronix.util.Log;

public class Haptics{
	private static Haptics instance = new Haptics();
	private static final int SEGMENT_DURATION = 20;
	private static final int PAUSE_SEGMENT_DURATION = SEGMENT_DURATION;
	
	/**
	 * Preset durations in milliseconds, passed to play through playGameFeedback.
	 */
	public static final int ENGINE1_33 = 20000;
	public static final int DOUBLE_SHARP_CLICK_66 = 150;
	public static final int SHARP_CLICK_33 = 10;
	public static final int SHARP_CLICK_100 = 20;
	public static final int SHORT_BUZZ_33 = 100;
	public static final int TRIPLE_STRONG_CLICK_33 = 50;
	public static final int EXPLOSION7 = 500;
	public static final int EXPLOSION5 = 100;
	public static final int EXPLOSION1 = 200;
	public static final int IMPACT_WOOD_33 = 80;
	public static final int IMPACT_METAL_66 = 50;
	
	private static Vibrator vibrator;
	private static boolean vibratorInitialized = false;
	private boolean supported = true;
	private boolean enabled = true;
	
	public static Haptics getInstance(){
		return instance;
	}
	
	/**
	 * The lookup happens once; the flag is set even when it throws, so a failed lookup is not
	 * retried and support stays false.
	 */
	private static boolean getVibrationSupported(){
		if( !vibratorInitialized ){
			try{
				vibrator = (Vibrator)MainApplication.getMainApplication().getApplicationContext().getSystemService( "vibrator" );
			}catch( Exception e ){
				Log.tagE( "Haptics", "Couldn't find vibrator", e );
			}
			vibratorInitialized = true;
		}
		return (vibrator == null || !vibrator.hasVibrator()) ? false : true;
	}
	public static void initialize(){
		instance.innerInitialize();
	}
	private void innerInitialize(){
		// The preference stores the inverse of enabled, and setHapticsEnabled writes it.
		enabled = !Preferences.getSharedPreferences().getBoolean("hapticsDisabled");
		supported = getVibrationSupported();
		if( !supported ){
			enabled = false;
		}
	}
	
	public void playGameFeedback( Player player, int preset ){
		if( enabled ){
			// Only the local human player's events vibrate.
			if( player != null && player.isLocalHuman() ){
				play( preset );
			}
		}
	}
	
	public void play( final int duration){
		if(enabled){
            Director.runOnBackgroundThread(()->{
                // Repeat index -1 plays the pattern once.
                vibrator.vibrate(createVibrationPattern(duration), -1);
            });
		}
	}
	
	private long[] createVibrationPattern(int duration){
		// Example: 50 ms gives 2 * ceil(2.5) = 6 slots, filled as 0, 20, 20, 20, 20, 10. That is a
		// zero start delay, then on and off times in turn, with the last pulse cut to what
		// remains.
		int length = 2 * (int)Math.ceil((float)duration / (float)SEGMENT_DURATION);

		long[] pattern = new long[length];
		pattern[0] = 0;
		
		int i = 1;
		while(duration > 0){
			pattern[i] = Math.min(duration, SEGMENT_DURATION);
			i++;
			duration -= SEGMENT_DURATION;
			if(duration > 0){
				pattern[i] = PAUSE_SEGMENT_DURATION;
				i++;
			}
		}
		return pattern;
	}

	public void stopAll(){
		if( vibratorInitialized && vibrator != null ){
			vibrator.cancel();
		}
	}

	public void setHapticsEnabled( boolean enabled ){
		// Enabling is refused on a device without a vibrator, and the stored preference follows
		// the result.
		this.enabled = (enabled && supported);
		Preferences.getSharedPreferences().set( "hapticsDisabled", !this.enabled );
		if( !this.enabled ){
			stopAll();
		}
	}
	public boolean getHapticsEnabled(){
		return enabled;
	}
	public boolean getHapticsSupported(){
		return supported;
	}

}
