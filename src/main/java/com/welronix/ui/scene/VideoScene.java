package com.welronix.ui.scene;

import com.welronix.system.sound.Sound;
import com.welronix.ui.VideoPlayer;
import com.welronix.ui.view.Scene;
import com.welronix.util.ReflectionUtils;

/**
 * 
 * <p>
 * Implements an easy video scene, with the capability to automatically exit on a tap.
 * </p>
 * <p>
 * <b>Important:</b>  Only ever have one of these around per app at a time.  If you down from a subclass of VideoScene
 * of another type while it is still playing the logic of the game may be really off.  So, don't do that.
 * 
 * 
 * 
 *
 */
public class VideoScene extends Scene {
	/**
	 * Shared by all VideoScenes: set by the first constructor and cleared when its playback
	 * finishes, before its callback runs.
	 */
	protected static boolean isRunning;

	private String videoName;
	private Runnable toRun;
	private boolean autoSkip;

	/**
	 * This will construct a VideoScene, which will play the video specified with the filename videoName
	 * when the Scene appears, and then once the video is done playing toRun will run and the Scene will go
	 * away.  toRun doesn't have to be a new thread.  The video is played in scale-to-fill mode.
	 * @param videoName Filename of a video in the Assets Folder.  Preferbaly a .mp4
	 * @param toRun Will run when the video is done, or the user has tapped to skip the video if autoSkipOnTap is enabled for this Scene.
	 */
	public VideoScene(String videoName, Runnable toRun) {
		super();
		// While another VideoScene is running, this one keeps no video name and no callback, so
		// finishing it runs nothing.
		if (isRunning) {
			return;
		}
		isRunning = true;
		this.videoName = videoName;
		this.toRun = toRun;
	}

	@Override
	public void sceneDidAppear(boolean animated) {
        // The finish callback is looked up by name through reflection, so videoPlaybackFinished
        // must keep that name.
        VideoPlayer.playVideo(videoName, VideoPlayer.FitType.SCALE_TO_FILL, autoSkip, new ReflectionUtils.MethodRunner(this, "videoPlaybackFinished"));
	}

	/**
	 * Sets whether or not tapping on the video screen should cause the video to stop playing.  Defaults to NO.
	 * @param autoSkip
	 */
	public void setAutoSkipOnTap(boolean autoSkip) {
		this.autoSkip = autoSkip;
	}
	
	/**
	 * Gets whether or not tapping on the video screen should cause the video to stop playing.  Defaults to NO.
	 * @return boolean of if it will autoskip on tap.
	 */
	public boolean getAutoSkipOnTap() {
		return autoSkip;
	}

    /**
     * Called when the video finishes (or is skipped)
     */
    protected void videoPlaybackFinished() {
    	Sound.otherAudioMayHaveFinished();
		// Cleared before toRun, so a VideoScene built inside toRun plays its own video.
		isRunning = false;
		if (toRun != null) {
			toRun.run();
			// Cleared after running so the callback runs at most once even if finishing is
			// reported again.
			toRun = null;
		}
    }
    
}
