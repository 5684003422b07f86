package com.welronix.pbachallenge.userdata;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.welronix.pbachallenge.BuildConfig;
import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.ComputerPlayer;
import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.game.StoreBehindCheck;
import com.welronix.pbachallenge.gamedata.UnityContentDistributionConfig;
import com.welronix.pbachallenge.sounds.Haptics;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.system.StringFetcher;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.objects.Model;
import com.welronix.pbachallenge.gameservices.ServicesManager;
import com.welronix.pbachallenge.gameservices.braincloud.BrainCloudInterface;
import com.welronix.pbachallenge.gameservices.google.GoogleGameServicesInterface;
import com.welronix.pbachallenge.userdata.datastorage.DiscardableData;
import com.welronix.pbachallenge.userdata.datastorage.GameData;
import com.welronix.pbachallenge.userdata.datastorage.MergeableData;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.analytics.concrete.AppInstanceInfo;
import com.welronix.ui.Director;
import com.welronix.ui.Font;
import com.welronix.ui.Image;
import com.welronix.ui.View;
import com.welronix.ui.control.AbstractButton;
import com.welronix.ui.control.DialogView;
import com.welronix.ui.view.Label;
import com.welronix.util.ConfigManager;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * What the economy tests share: the program's statics, configuration and Director as
 * MainApplication.onCreate sets them up, the store data handed on behind the store check, a new
 * save game as the save manager makes one, and what the key window shows.
 */
public final class BehindTheCheck {
	private BehindTheCheck() {
	}

	/** Noon of a day in 2026: the device's clock when the tests begin. */
	private static final long DEVICE_TIME = 1780315200000L;

	/** Sets the program up behind the store check, once per sandbox. */
	public static void start() {
		if (System.currentTimeMillis() < DEVICE_TIME) {
			SystemClock.setCurrentTimeMillis(DEVICE_TIME);
		}
		if (ConcreteApplication.getConcreteApplication() == null) {
			Robolectric.buildActivity(MainApplication.class);
		}
		// A Director another test made may have come without the engine's image, font and model
		// statics, or the game's (MainApplication.initStatics).
		Font.initStatics();
		Image.initStatics();
		Model.initStatics();
		Location.initStatics();
		ComputerPlayer.initStatics();
		Haptics.initialize();
		// As MainApplication.onCreate's background start does; the about view reads its target.
		UnityContentDistributionConfig.Initialize();
		// As ConcreteApplication.initAllStatics does: the device ID's lookup, which getDeviceUID
		// waits for.
		try {
			Method refresh = ConcreteApplication.class.getDeclaredMethod("refreshDeviceUID");
			refresh.setAccessible(true);
			refresh.invoke(ConcreteApplication.getConcreteApplication());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		if (Director.getDirector() == null) {
			ConfigManager.setConfigManager(new com.welronix.pbachallenge.gameservices.google.ConfigManager());
			DialogView.setDialogViewFactory(AnimationDialog.FACTORY);
			new Director().createView(true, 8);
		}
		if (AppInstanceInfo.getCurrentAppInstanceInfo() == null) {
			// As MainApplication.onCreate starts analytics, which the inbox and purchases read.
			Analytics.initialize("pbavc", BuildConfig.BUILD_TYPE, (short) 0, MainApplication.getMainApplication().getStore(), null);
		}
		Director.start();
		// The configuration the program fetches: the in-app defaults, as the stand-in activates
		// nothing else.
		for (int frame = 0; frame < 100 && ConfigManager.getCachedConfiguration().isEmpty(); frame++) {
			if (frame == 0) {
				ConfigManager.loadConfiguration(null);
			}
			pass(0);
			shadowOf(Looper.getMainLooper()).idle();
		}
		StoreBehindCheck.handOn(StoreBehindCheck.STORE_DATA);
	}

	/** Runs on the Director's main thread and returns its result once it has run. */
	public static <T> T onMain(Callable<T> work) {
		Object[] result = new Object[1];
		Throwable[] failure = new Throwable[1];
		// What fails is handed back to the test: thrown on the Director's thread, it would end that
		// thread, and the next wait for it would never return.
		Director.runOnMainThread("test", () -> {
			try {
				result[0] = work.call();
			} catch (Throwable e) {
				failure[0] = e;
			}
		}, true);
		if (failure[0] != null) {
			throw new AssertionError("On the main thread", failure[0]);
		}
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	/** A new save game, made on the main thread as the save manager makes one. */
	public static SaveGame newSaveGame() {
		return onMain(() -> new SaveGame(new GameData(), new DiscardableData(), new MergeableData()));
	}

	/**
	 * The save manager's current save game. The save manager opens once per sandbox, with the
	 * game services MainApplication.startGame sets up before it (signed out, so the save stays on
	 * the device).
	 */
	public static SaveGame currentSaveGame() {
		boolean[] ready = new boolean[1];
		onMain(() -> {
			if (SaveManager.getInstance() == null) {
				// The loaded save makes the game scene, which needs the rest of the statics.
				Model.initStatics();
				StringFetcher.initStatics();
				Location.initStatics();
				ComputerPlayer.initStatics();
				Analytics.initialize("pbavc", BuildConfig.BUILD_TYPE, (short) 0, MainApplication.getMainApplication().getStore(), null);
				GoogleGameServicesInterface.initialize();
				BrainCloudInterface.initialize();
				new SaveManager(ServicesManager.getInstance().getSaveBacking());
			}
			SaveManager.runWhenReady(() -> ready[0] = true);
			return null;
		});
		for (int i = 0; i < 50 && !ready[0]; i++) {
			// The device's UI thread runs its work too (an upgrade of an old save loads it there).
			shadowOf(Looper.getMainLooper()).idle();
			pass(100);
		}
		return onMain(() -> SaveManager.getInstance().getCurrentSaveGame());
	}

	/** Lets the program's clock run on by the given milliseconds, and a few frames run. */
	public static void pass(long millis) {
		ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
		for (int frame = 0; frame < 20; frame++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(50));
			onMain(() -> null);
		}
	}

	/** The text of the visible labels of the key window, in the order they are drawn. */
	public static List<String> shown() {
		return onMain(() -> {
			List<String> texts = new ArrayList<String>();
			collect(Director.getKeyWindow(), texts);
			return texts;
		});
	}

	/** Taps the visible button with the given title, as the player does, and lets frames run. */
	public static void tap(String title) {
		boolean tapped = onMain(() -> {
			AbstractButton<?> button = find(Director.getKeyWindow(), title);
			return button != null && button.click();
		});
		if (!tapped) {
			throw new AssertionError("No button \"" + title + "\" to tap in " + shown());
		}
		pass(500);
	}

	private static AbstractButton<?> find(View view, String title) {
		if (!view.isVisible()) {
			return null;
		}
		if (view instanceof AbstractButton && title.contentEquals(String.valueOf(((AbstractButton<?>) view).getTitle()))) {
			return (AbstractButton<?>) view;
		}
		for (View subview : new ArrayList<View>(view.getSubviews())) {
			AbstractButton<?> button = find(subview, title);
			if (button != null) {
				return button;
			}
		}
		return null;
	}

	private static void collect(View view, List<String> texts) {
		if (!view.isVisible()) {
			return;
		}
		if (view instanceof Label && ((Label) view).getText() != null && ((Label) view).getText().length() > 0) {
			texts.add(((Label) view).getText().toString());
		}
		for (View subview : new ArrayList<View>(view.getSubviews())) {
			collect(subview, texts);
		}
	}
}
