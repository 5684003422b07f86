/*
 * Plays the video named under "ui.HouseAdScene.<theme>" in the default layout, on that entry's
 * background colour (opaque black by default), with tap-to-skip off. While it plays, it registers
 * itself to intercept the back button and stops the video before the app pauses; finishing removes
 * the interceptor.
 */
package com.welronix.ui.scene;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.layout.Layout;
import com.welronix.ui.VideoPlayer;

public class HouseAdScene extends VideoScene implements ConcreteApplication.BackPressedInterruptionListener {

	public HouseAdScene(String theme, Runnable toRun) {
		super(getVideoName(theme), toRun);
		setBackgroundColor(Layout.getDefaultProperties().getChildDictionary("ui.HouseAdScene." + theme, true).getColor("backgroundColor", 0, 0, 0, 1));
		setAutoSkipOnTap(false);
		ConcreteApplication.getConcreteApplication().runBeforePause(VideoPlayer::stopVideoNow);
		ConcreteApplication.getConcreteApplication().addBackInterrupter(this);
	}

	private static String getVideoName(String theme) {
		return Layout.getDefaultProperties().getChildDictionary("ui.HouseAdScene." + theme, true).getString("videoName", "");
	}

	@Override
	protected void videoPlaybackFinished() {
		ConcreteApplication.getConcreteApplication().removeBackInterrupter(this);
		super.videoPlaybackFinished();
	}

	@Override
	public boolean shouldInterruptOnBackPressed() {
		return true;
	}

}
