/*
 * Loading screen that shows a background, a loading graphic, the logo and a rotating tip line with
 * a start-up percentage. Progress is kept in a static field, so updateProgress works whether or
 * not a splash exists; the value only moves forward and refreshes the live instance if there is
 * one. While the scene is shown, timers pick a new tip every two seconds and add one percent every
 * second up to 98. Leaving the scene stops both timers and releases the instance.
 */
package com.welronix.pbachallenge.scene;

import com.welronix.ui.Director;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.view.ImageView;
import com.welronix.ui.view.Label;
import com.welronix.ui.view.Scene;
import com.welronix.util.Log;
import com.welronix.util.Random;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class GameSplashScene extends Scene {
	private class MultipleSplashScenesException extends RuntimeException {

		MultipleSplashScenesException(String s) {
			super(s);
		}

	}

	private static int currentProgress = 5;

	private int currentTipIndex = -1;
	private String tips[];
	private Label tipLabel;

	private static GameSplashScene instance;

	public GameSplashScene() {
		// A second splash created while one is live is reported to Crashlytics and left empty,
		// without timers and without replacing the instance.
		if (instance != null) {
			Log.tagW("GameSplashScene","Creating multiple splash scenes!");
			FirebaseCrashlytics.getInstance().recordException(new MultipleSplashScenesException("Creating multiple splash scenes!"));
			return;
		}
		ImageView splashBackground = new ImageView("loadScreen.jpg");
		ImageView loadingTextView = new ImageView("loading.ctx");
		ImageView logoView = new ImageView("logo_PBABC.ctx");

		addSubview(splashBackground);
		addSubview(loadingTextView);
		addSubview(logoView);

		// The background is scaled by the larger factor so it fills the screen, and the logo and
		// loading graphic by the smaller factor so they fit. Example: a 1920x1080 screen and a
		// 1280x960 background give factors 1.5 and 1.125.
		float backgroundWidthScaleFactor = Director.screenSize.width / splashBackground.getWidth();
		float backgroundHeightScaleFactor = Director.screenSize.height / splashBackground.getHeight();
		float backgroundScaleFactor = Math.max(backgroundWidthScaleFactor, backgroundHeightScaleFactor);

		float viewScaleFactor = Math.min(backgroundWidthScaleFactor, backgroundHeightScaleFactor);

		splashBackground.setScale(backgroundScaleFactor);
		splashBackground.setAnchorPoint(0.5f, 0.5f);
		splashBackground.setPosition((int)(Director.screenSize.width / 2.0f), (int)(Director.screenSize
				.height / 2.0f));

		loadingTextView.setScale(viewScaleFactor);
		loadingTextView.setAnchorPoint(1.0f,1.0f);
		loadingTextView.setPosition(Director.screenSize.width * 0.94f, Director.screenSize.height * 0.94f);
		
		logoView.setScale(viewScaleFactor);
		logoView.setAnchorPoint(0.5f, 0.5f);
		logoView.setPosition(splashBackground.getPosition());

		tips = new String[]{
				"Setting pins...",
				"Oiling lanes...",
				"Sorting shoe sizes...",
				"Buffing out scratches...",
				"Charging Lightning Balls...",
				"Detonating Bomb Balls...",
				"Cloning Split Balls...",
				"Scheduling events...",
				"Verifying standings...",
				"Notifying the press..."
		};
		
		tipLabel = new Label();
		tipLabel.setAnchorPoint(0.5f, 0);
		tipLabel.setText(tips[0]);
		tipLabel.setScale(1.5f);
		tipLabel.setPosition(getWidth() / 2.0f, getHeight() * 0.03f);
		addSubview(tipLabel);
		
		chooseNewTip();
		incrementCurrentProgressByTime();
		
		GameSplashScene.instance = this;
	}

	private void chooseNewTip() {
		// Avoids showing the same tip twice in a row by stepping to the next index with
		// wrap-around: with 10 tips, a repeat of index 9 becomes 0. The method then schedules
		// itself to run again in two seconds.
		int newIndex = Random.sharedRandom.nextInt(tips.length);
		if (newIndex == currentTipIndex) {
			newIndex += 1;
			newIndex = newIndex % tips.length;
		}
		currentTipIndex = newIndex;
		setTipText();
		addAction(new WaitAction(2).thenRun(this, "chooseNewTip"));
	}

	@Override
	public void sceneDidDisappear(boolean animated) {
		removeAllActions();
		super.sceneDidDisappear(animated);
		// Only the registered instance clears the static reference, so a rejected duplicate
		// leaving the screen does not detach the live splash.
		if (instance == this) {
			instance = null;
		}
	}
	
	private void setTipText() {
		// Can be reached from other threads through updateProgress, so it reposts itself to the
		// main thread.
		if(!Director.isMainThread()){
			Director.runOnMainThread("setTipText", () -> setTipText());
		} else {
			if(tips == null) {
				return;
			}
			tipLabel.setText(tips[currentTipIndex] + "(" + currentProgress + "%)");
		}
	}
	
	private void incrementCurrentProgressByTime() {
		// Adds one percent each second and stops rescheduling once progress reaches 98; higher
		// values reported from elsewhere are kept, because updateProgress ignores lower ones.
		addAction(new WaitAction(1).thenRun(() -> {
			int progress = currentProgress;
			if(progress < 98) {
				progress++;
				updateProgress(progress, false);
				incrementCurrentProgressByTime();
			}
		}));
	}
	public static void updateProgress(int progress, boolean shouldLog) {
		if(shouldLog) {
			try {
				// The message includes a frame from further up the call stack to show who reported
				// the progress; any failure while logging is recorded instead of thrown.
				String message = String.format("Starting up. Setting progress to %d from %s", progress, Thread.currentThread().getStackTrace()[3]);
				Log.d(message);
				FirebaseCrashlytics.getInstance().log(message);
			} catch (Exception e){
				FirebaseCrashlytics.getInstance().recordException(e);
			}
		}
		// Progress only moves forward
		synchronized (GameSplashScene.class) {
			if (progress > currentProgress) {
				currentProgress = progress;
				GameSplashScene splash = instance;
				if(splash != null) {
					splash.setTipText();
				}
			}
		}
	}
}
