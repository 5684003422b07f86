package com.welronix.pbachallenge.views;

import static com.welronix.pbachallenge.userdata.BehindTheCheck.onMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.bullet.linearmath.Vector3;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.GameController.GameControllerState;
import com.welronix.pbachallenge.ui.Tutorials;
import com.welronix.pbachallenge.userdata.BehindTheCheck;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.system.Preferences;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Motion controls on a phone with an accelerometer: with flick to throw chosen, a flick of the
 * device throws the ball (TiltSwipeBallRollView), and with the default turn to hook, the device
 * turned to the left while the ball rolls hooks it to the left (SpinController).
 */
@RunWith(RobolectricTestRunner.class)
public class TiltSwipeBallRollViewTest {
	private SensorManager sensors;
	private Sensor accelerometer;

	@Test
	public void aFlickThrowsAndATurnHooks() {
		// The sensor is there before the program first asks for it.
		sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		BehindTheCheck.start();
		SaveGame saveGame = BehindTheCheck.currentSaveGame();
		Preferences.getSharedPreferences().set("controlsBowlMethod", 1);
		Tutorials.setAllTutorialsDisplayed(true);
		GameController controller = onMain(() -> {
			saveGame.gameScene.firstTimeGame(null);
			return MainApplication.getMainApplication().getCurrentGameController();
		});
		for (int i = 0; i < 30 && onMain(controller::getState) != GameControllerState.SETUP; i++) {
			BehindTheCheck.pass(0);
		}

		// Lying still, then flicked toward the screen's back for 60 ms.
		read(0, 0, SensorManager.STANDARD_GRAVITY, 300);
		read(0, 0, 25, 60);
		read(0, 0, SensorManager.STANDARD_GRAVITY, 300);
		assertEquals(GameControllerState.BOWLING, onMain(controller::getState));
		float start = ballX(controller);

		// Turned to the left (its left edge down) while the ball rolls.
		read(6.93f, 0, 6.93f, 1500);
		float end = ballX(controller);
		assertTrue(start + " to " + end, end < start - 0.1f);
	}

	/** The accelerometer reads x, y, z (m/s²) every 20 ms for the given time, a frame after each. */
	private void read(float x, float y, float z, long millis) {
		for (long time = 0; time < millis; time += 20) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(20));
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {x, y, z}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
			onMain(() -> null);
		}
	}

	private static float ballX(GameController controller) {
		return onMain(() -> controller.getSimulation().getSimulation().getPhysicsBall().getCenterOfMassPosition(new Vector3()).components[0]);
	}
}
