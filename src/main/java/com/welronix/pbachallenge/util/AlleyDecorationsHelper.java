/*
 * Builds status-style decorations for a game scene's alley: battery, charging, cell-signal and
 * Wi-Fi icon models, a minute clock, a looping particle emitter and a three-reel slot machine. The
 * level-driven icons share one pipeline. A system listener (a broadcast receiver or a telephony
 * listener) turns each event into a small integer level. A LevelChangeListener holding only a weak
 * reference forwards that level to LevelUpdatableModel.setLevel, which coalesces changes and swaps
 * the texture on the main thread. Listeners, the clock's rescheduling and the particle update
 * action stop once a parent walk finds the node no longer under the alley's decorations node, and
 * that walk needs the scene handed over by decorationLoaded.
 */
package com.welronix.pbachallenge.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.welronix.pbachallenge.object.decorations.GameSceneDecoration;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.views.AlleyView;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Director;
import com.welronix.ui.Font;
import com.welronix.ui.Node;
import com.welronix.ui.Object3D;
import com.welronix.ui.OpenGLState;
import com.welronix.ui.TextureAtlas;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.DurationAction;
import com.welronix.ui.gl.BitmapTextureDataProvider;
import com.welronix.ui.objects.AtlasModel;
import com.welronix.ui.objects.AtlasObjectGroup;
import com.welronix.ui.objects.Model;
import com.welronix.ui.objects.ViewWrapper;
import com.welronix.ui.particles.ParticleProducer;
import com.welronix.ui.particles.ParticleSystem3D;
import com.welronix.ui.view.Label;
import com.welronix.util.AnchorAlignment;
import com.welronix.util.Dictionary;
import com.welronix.util.Random;

import java.lang.ref.WeakReference;
import java.util.Calendar;

public class AlleyDecorationsHelper {

	/**
	 * Walks up from node through getParentNode and returns true only if it reaches the alley's
	 * decorations node itself, so a node counts as on screen when it is that node or any
	 * descendant of it. A scene without an alley, or an alley without decorations, gives false, as
	 * does a node whose parent chain never meets the decorations node.
	 */
	public static boolean isDecorationOnScreen(GameScene scene, Node node) {
		AlleyView alley = scene.getAlley();
		if (alley == null)
			return false;
		Object3D decorations = alley.getDecorations();
		if (decorations == null)
			return false;
		while (node != null) {
			if (node == decorations)
				return true;
			node = node.getParentNode();
		}
		return false;
	}

	/**
	 * A node that displays battery icons. It chooses the appropriate battery icon based on its charge level. If possible, it
	 * listens to changes in the system charge level, and updates the charge icon accordingly.
	 */
	public static class BatteryChargeModel extends LevelUpdatableViaBroadcastModel {

		public BatteryChargeModel() {
			super("package://android.tar.gz:android_plane_battery.cmdl");
		}

		protected BatteryChargeModel(PLStateLoader stateLoader) {
			super(stateLoader);
		}

		@Override
		protected LevelChangeBroadcastReceiver setupListener() {
			// ACTION_BATTERY_CHANGED is a sticky broadcast, so registerReceiver returns the last
			// battery intent at once, and that intent seeds the level before any new broadcast
			// arrives.
			BatteryBroadcastReceiver batteryReceiver = new BatteryBroadcastReceiver(this);
			Intent intent = ConcreteApplication.getConcreteApplication().registerReceiver(batteryReceiver,
					new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			setLevel(getBatteryLevel(intent));
			return batteryReceiver;
		}

		private static final class BatteryBroadcastReceiver extends LevelChangeBroadcastReceiver {

			private BatteryBroadcastReceiver(LevelUpdatableViaBroadcastModel parent) {
				super(parent);
			}

			@Override
			protected int getLevel(Intent intent) {
				return getBatteryLevel(intent);
			}

		}

		/**
		 * Maps the charge fraction level/scale to four buckets. With scale 100, level 95 gives
		 * 0.95 and icon 3, 70 gives 2 and 50 gives 1, while exactly 20 gives 0 because the third
		 * test is strict. A missing or non-positive scale skips the buckets and falls through to
		 * the full icon 3, as does any RuntimeException, such as one from a null intent.
		 */
		protected static int getBatteryLevel(Intent batteryIntent) {
			try {
				int batteryLevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				int batteryScale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
				if (batteryScale > 0) {
					double level = (float) batteryLevel / (float) batteryScale;
					if (level >= 0.9) // at least 90%, show full battery
						return 3;
					if (level >= 0.66) // between 2/3 and 9/10, show 2/3 battery
						return 2;
					if (level > 0.20) // between 1/5 and 2/3, show nearly empty battery
						return 1;
					return 0; // at most 1/5, show empty battery
				}
			} catch (RuntimeException ex) {
				// Something has gone wrong with the battery stats. Assume battery is full.
			}
			return 3; // Assume battery is full
		}

		@Override
		public String imageNameForLevel(int level) {
			return "package://android.tar.gz:android_status/android_batt_" + level + ".ctx";
		}

		@Override
		protected int initialLevel() {
			return 3;
		}

	}

	public static class BatteryIsChargingModel extends LevelUpdatableViaBroadcastModel {
		// the plugged status will be 0 when the battery is not plugged in and non-zero when it is

		public BatteryIsChargingModel() {
			super("package://android.tar.gz:android_plane_battery.cmdl");
			// Offsets the charging overlay by three inches, converted to metres, along z from the
			// shared battery plane model.
			setZ(Units.inchToM(3.0f));
		}

		protected BatteryIsChargingModel(PLStateLoader stateLoader) {
			super(stateLoader);
		}

		@Override
		protected LevelChangeBroadcastReceiver setupListener() {
			BatteryBroadcastReceiver batteryReceiver = new BatteryBroadcastReceiver(this);
			Intent intent = ConcreteApplication.getConcreteApplication().registerReceiver(batteryReceiver,
					new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			// EXTRA_PLUGGED is used directly as the level: it is 0 when unplugged and one of the
			// non-zero plug types otherwise, so every plug type maps to the same charging image.
			setLevel(intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0));

			return batteryReceiver;
		}

		private static final class BatteryBroadcastReceiver extends LevelChangeBroadcastReceiver {

			private BatteryBroadcastReceiver(LevelUpdatableViaBroadcastModel parent) {
				super(parent);
			}

			@Override
			protected int getLevel(Intent intent) {
				return intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
			}
		}

		@Override
		protected String imageNameForLevel(int level) {
			// A null name makes setLevel hide the model instead of swapping its texture, so the
			// overlay disappears while unplugged.
			return level == 0 ? null : "package://android.tar.gz:android_status/android_batt_charging.ctx";
		}

		@Override
		protected int initialLevel() {
			return 0;
		}
	}

	public static class CellSignalModel extends LevelUpdatableModel {

		/**
		 * Telephony listener created in registerListener; it stays null on a device without
		 * telephony, which unregisterListener checks before using it.
		 */
		PhoneLevelListener listener;

		public CellSignalModel() {
			super("package://android.tar.gz:android_plane_bars.cmdl");
		}

		protected CellSignalModel(PLStateLoader stateLoader) {
			super(stateLoader);
		}

		@Override
		protected String imageNameForLevel(int level) {
			return "package://android.tar.gz:android_status/android_bars_" + level + ".ctx";
		}

		@Override
		protected void registerListener() {
			// Resets to zero bars first, so a device without telephony shows an empty signal icon
			// rather than the initial four bars. The PhoneStateListener is built on the UI thread
			// because it takes the looper of the thread that creates it for its callbacks.
			Director.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					setLevel(0);
					TelephonyManager phoneManager = (TelephonyManager) ConcreteApplication.getConcreteApplication()
							.getSystemService(Context.TELEPHONY_SERVICE);
					if (phoneManager == null || phoneManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
						// no telephony available, so there is nothing to listen to
						return;
					}
					listener = new PhoneLevelListener(CellSignalModel.this);
					// Asks for both signal-strength and service-state callbacks. Both flow into
					// the same LevelChangeListener, which picks the mapping from the parameter's
					// type.
					phoneManager.listen(listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
							| PhoneStateListener.LISTEN_SERVICE_STATE);
				}
			}, false);
		}

		@Override
		protected void unregisterListener() {
			if (listener != null)
				listener.unregister();
		}

		private static final class PhoneLevelListener extends PhoneStateListener {

			/**
			 * Adapter into the shared level pipeline; it holds the model only weakly, so this
			 * telephony listener does not keep a discarded model alive.
			 */
			LevelChangeListener listener;

			public PhoneLevelListener(CellSignalModel parent) {
				listener = new LevelChangeListener(parent) {

					@Override
					protected void unregister() {
						PhoneLevelListener.this.unregister();
					}

					@Override
					protected int getLevel(Object parameter) {
						// Anything that is not a SignalStrength is cast to ServiceState, which is
						// the only other type the two callbacks below pass.
						if (parameter instanceof SignalStrength) {
							return getCellLevel((SignalStrength) parameter);
						} else {
							return getCellLevel((ServiceState) parameter);
						}
					}
				};
			}

			@Override
			public void onSignalStrengthsChanged(SignalStrength signalStrength) {
				listener.levelChanged(signalStrength);
			}

			@Override
			public void onServiceStateChanged(ServiceState serviceState) {
				// In-service updates are dropped. Only a change to a non-serving state reaches
				// getCellLevel(ServiceState), which turns it into zero bars; otherwise the bars
				// come from signal-strength callbacks.
				if (serviceState.getState() == ServiceState.STATE_IN_SERVICE) {
					return; // ignore this message
				}
				listener.levelChanged(serviceState);
			}

			public void unregister() {
				TelephonyManager phoneManager = (TelephonyManager) ConcreteApplication.getConcreteApplication()
						.getSystemService(Context.TELEPHONY_SERVICE);
				// LISTEN_NONE stops all callbacks to this listener.
				phoneManager.listen(this, PhoneStateListener.LISTEN_NONE);
			}
		}

		private static int getCellLevel(ServiceState serviceState) {
			if (serviceState.getState() != ServiceState.STATE_IN_SERVICE)
				return 0;
			return 4;
		}

		/**
		 * Returns 0 to 4 bars. For GSM, 99 and 0 to 2 give 0 bars, 3 to 4 give 1, 5 to 7 give 2, 8
		 * to 11 give 3, and 12 or more give 4; for example, 10 gives 3.
		 */
		private static int getCellLevel(SignalStrength signal) {
			final int numBars = 4;
			if (signal.isGsm()) {
				int gsmSignalStrength = signal.getGsmSignalStrength();
				int asu;

				if (gsmSignalStrength <= 2 || gsmSignalStrength == 99) {
					asu = 0;
				} else if (gsmSignalStrength >= 12) {
					asu = numBars;
				} else if (gsmSignalStrength >= 8) {
					asu = numBars - 1;
				} else if (gsmSignalStrength >= 5) {
					asu = numBars - 2;
				} else {
					asu = numBars - 3;
				}

				return asu;

			} else {
				// CDMA bars come from RSSI in dBm and are then capped by Ec/Io. A reading below
				// -100 dBm stays at 0, and Ec/Io below -150 forces 0 whatever the RSSI. Example:
				// -80 dBm gives 3, and an Ec/Io of -100 caps it at min(3, 3) = 3.
				int cdmaDbm = signal.getCdmaDbm(); // RSSI
				int cdmaEcio = signal.getCdmaEcio();
				int cdmaBars = 0;
				int evdoBars = 0;
				if (cdmaDbm >= -75)
					cdmaBars = numBars;
				else if (cdmaDbm >= -85)
					cdmaBars = numBars - 1;
				else if (cdmaDbm >= -95)
					cdmaBars = numBars - 2;
				else if (cdmaDbm >= -100)
					cdmaBars = numBars - 3;

				if (cdmaEcio >= -90)
					cdmaBars = Math.min(cdmaBars, numBars);
				else if (cdmaEcio >= -110)
					cdmaBars = Math.min(cdmaBars, numBars - 1);
				else if (cdmaEcio >= -130)
					cdmaBars = Math.min(cdmaBars, numBars - 2);
				else if (cdmaEcio >= -150)
					cdmaBars = Math.min(cdmaBars, numBars - 3);
				else
					cdmaBars = 0;

				// EV-DO bars are computed the same way from its RSSI and signal-to-noise ratio.
				// For example, -70 dBm gives 3, and an SNR of 4 caps that at 2.
				int evdoDbm = signal.getEvdoDbm(); // RSSI
				int evdoSnr = signal.getEvdoSnr();
				if (evdoDbm >= -65)
					evdoBars = numBars;
				else if (evdoDbm >= -75)
					evdoBars = numBars - 1;
				else if (evdoDbm >= -90)
					evdoBars = numBars - 2;
				else if (evdoDbm >= -105)
					evdoBars = numBars - 3;

				if (evdoSnr >= 7)
					evdoBars = Math.min(evdoBars, numBars);
				else if (evdoSnr >= 5)
					evdoBars = Math.min(evdoBars, numBars - 1);
				else if (evdoSnr >= 3)
					evdoBars = Math.min(evdoBars, numBars - 2);
				else if (evdoSnr >= 1)
					evdoBars = Math.min(evdoBars, numBars - 3);
				else
					evdoBars = 0;

				// The result is whichever technology has bars, or the smaller count when both do.
				// With CDMA 3 and EV-DO 2 this returns 2; with EV-DO 0 it returns the CDMA value,
				// even if that is also 0.
				if (evdoBars == 0)
					return cdmaBars;
				if (cdmaBars == 0 || evdoBars < cdmaBars)
					return evdoBars;
				return cdmaBars;
			}
		}

		@Override
		protected int initialLevel() {
			// Four bars are shown until registerListener runs and resets the level.
			return 4;
		}

	}

	/**
	 * A model that updates its image based on a level that can be changed via calls to {@link #setLevel(int)}
	 */
	private static abstract class LevelUpdatableModel extends Model implements GameSceneDecoration {

		/**
		 * Scene given by decorationLoaded; the listeners pass it to isDecorationOnScreen to decide
		 * whether to keep delivering levels.
		 */
		public GameScene gameScene;

		/**
		 * Starts at -1, below every level produced here, so the first real setLevel call always
		 * queues a redraw even though the constructor already showed initialLevel.
		 */
		private int prevLevel = -1; // the last time I checked the level
		/**
		 * True while a main-thread redraw is queued but has not yet run; guarded by this object's
		 * monitor.
		 */
		private boolean scheduled; // is someone trying to change the level on my behalf?

		protected LevelUpdatableModel(PLStateLoader stateLoader) {
			super(stateLoader);
			startRegisterListener();
		}

		public LevelUpdatableModel(String filename) {
			super(filename);
			startRegisterListener();
		}

		private void startRegisterListener() {
			// Shows the initial level's image at once. Registering the system listener is deferred
			// to an action, so it happens when the node runs its actions rather than inside the
			// constructor, after subclass construction has finished.
			setTexture(TextureManager.getTexture(imageNameForLevel(initialLevel())));
			addAction(new CallFunctionAction(new Runnable() {

				@Override
				public void run() {
					registerListener();
				}
			}));
		}

		/**
		 * A thread calls this to ask me to update my level and the image that shows it
		 */
		public synchronized void setLevel(int level) {
			// Coalesces bursts of updates into one main-thread redraw. Example: setLevel(2) queues
			// a task; setLevel(3) arrives before it runs and only overwrites prevLevel; the task
			// then draws 3. A call repeating the current level with nothing queued does nothing.
			if (scheduled) {
				// I've been asked to change the level and someone else is already working on changing it, so we should just
				// be sure that
				// whoever is working on changing the level has the most up-to-date information.
				prevLevel = level;
			} else if (level != prevLevel) {
				// OK, it actually is different than it was. Now we should schedule the actual change.
				scheduled = true;
				prevLevel = level;

				Director.runOnMainThread("setLevel", () -> {
					// Taking the same lock as setLevel makes clearing scheduled and reading
					// prevLevel atomic with respect to new calls, so a level set just after this
					// block queues a fresh task instead of being lost.
					synchronized (this) {
						scheduled = false;

						// Now that I'm on the main thread, maybe prevLevel has changed again. When I finally get up to draw
						// the level, I should get whatever the most recent value is.
						String imageName = imageNameForLevel(prevLevel);
						if (imageName != null) {
							setVisible(true);
							setTexture(TextureManager.getTexture(imageName));
						} else {
							setVisible(false);
						}
					}
				});
			}
		}

		@Override
		protected void finalize() {
			// When the model is garbage collected its system listener is released; the listeners
			// hold the model only weakly and cannot keep it reachable.
			unregisterListener();
		}

		/**
		 * Level whose image is shown before the listener delivers a real value.
		 */
		protected abstract int initialLevel();

		/**
		 * Returns the texture name for a level, or null to hide the model.
		 */
		protected abstract String imageNameForLevel(int level);

		protected abstract void registerListener();

		protected abstract void unregisterListener();

		@Override
		public void decorationLoaded(GameScene scene) {
			gameScene = scene;
		}

		@Override
		public void decorationUnloaded(GameScene scene) {
		}

	}

	private static abstract class LevelUpdatableViaBroadcastModel extends LevelUpdatableModel {

		/**
		 * Receiver returned by setupListener. Both accessors synchronize on the model, so
		 * registration and unregistration do not interleave.
		 */
		private LevelChangeBroadcastReceiver listener;

		public LevelUpdatableViaBroadcastModel(String filename) {
			super(filename);
		}

		protected LevelUpdatableViaBroadcastModel(PLStateLoader stateLoader) {
			super(stateLoader);
		}

		@Override
		protected final synchronized void registerListener() {
			listener = setupListener();

		}

		@Override
		protected final synchronized void unregisterListener() {
			if (listener != null) {
				listener.unregister();
			}

		}

		/**
		 * Must register the receiver, seed the level with setLevel, and return the receiver so it
		 * can later be unregistered.
		 */
		protected abstract LevelChangeBroadcastReceiver setupListener();

	}

	private static abstract class LevelChangeBroadcastReceiver extends BroadcastReceiver {

		private LevelChangeListener listener;

		/**
		 * Starts true because each setupListener registers the receiver right after constructing
		 * it. The flag keeps unregisterReceiver from being called twice, which Android rejects
		 * with an exception.
		 */
		boolean registered = true;

		public LevelChangeBroadcastReceiver(LevelUpdatableViaBroadcastModel parent) {
			listener = new LevelChangeListener(parent) {

				@Override
				protected void unregister() {
					LevelChangeBroadcastReceiver.this.unregister();
				}

				@Override
				protected int getLevel(Object parameter) {
					return LevelChangeBroadcastReceiver.this.getLevel((Intent) parameter);
				}
			};
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Every matching broadcast goes through the shared listener, which may unregister this
			// receiver instead of updating the level.
			listener.levelChanged(intent);
		}

		public void unregister() {
			if (registered) {
				ConcreteApplication.getConcreteApplication().unregisterReceiver(this);
			}
			registered = false;
		}

		protected abstract int getLevel(Intent parameter);

	}

	private abstract static class LevelChangeListener {
		// a class that processes a level change

		private WeakReference<LevelUpdatableModel> updatable;

		/**
		 * Holds the model only weakly, so system listeners do not keep a removed decoration in
		 * memory.
		 */
		public LevelChangeListener(LevelUpdatableModel parent) {
			updatable = new WeakReference<>(parent);
		}

		/**
		 * Delivers one event. When the model is no longer under the alley's decorations, it
		 * unregisters the listener so events stop; otherwise it maps the event with getLevel and
		 * passes the result to setLevel. Any RuntimeException, including one from a model already
		 * collected or a scene not yet set, is swallowed and the event is dropped.
		 */
		public synchronized void levelChanged(Object parameter) {
			try {
				LevelUpdatableModel theModel = updatable.get();
				if (!isDecorationOnScreen(theModel.gameScene, theModel)) {
					unregister();
				} else {
					theModel.setLevel(getLevel(parameter));
				}
			} catch (RuntimeException ex) {
			}
		}

		protected abstract void unregister();

		protected abstract int getLevel(Object parameter);

	}

	public static class WifiSignalModel extends LevelUpdatableViaBroadcastModel {

		public WifiSignalModel() {
			super("package://android.tar.gz:android_plane_wifi.cmdl");
		}

		protected WifiSignalModel(PLStateLoader stateLoader) {
			super(stateLoader);
		}

		@Override
		protected LevelChangeBroadcastReceiver setupListener() {
			// Listens for both RSSI changes and network state changes, then reads the current
			// connection once so the icon is correct before the first broadcast.
			WifiBroadcastReceiver wifiReceiver = new WifiBroadcastReceiver(this);
			IntentFilter filter = new IntentFilter();
			filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
			filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			ConcreteApplication.getConcreteApplication().registerReceiver(wifiReceiver, filter);

			// If the Wi-Fi lookup fails, the RSSI stays 0 dBm, above the strong end of
			// calculateSignalLevel's scale, so the icon shows the full 4.
			int rssi = 0;
			try {
				Context context = ConcreteApplication.getConcreteApplication().getApplicationContext();
				WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				WifiInfo info = wifiManager.getConnectionInfo();
				if (info != null)
					rssi = info.getRssi();
			} catch (RuntimeException ex) {
			}
			// calculateSignalLevel with 5 levels yields 0 to 4, matching the android_wifi_0 to
			// android_wifi_4 images and the initial level 4.
			setLevel(WifiManager.calculateSignalLevel(rssi, 5));
			return wifiReceiver;
		}

		private static final class WifiBroadcastReceiver extends LevelChangeBroadcastReceiver {

			private WifiBroadcastReceiver(LevelUpdatableViaBroadcastModel parent) {
				super(parent);
			}

			@Override
			protected int getLevel(Intent intent) {
				// RSSI broadcasts carry the new value; network-state broadcasts do not, so the
				// level is re-read from the current connection, and missing connection info means
				// 0 bars.
				if (intent.hasExtra(WifiManager.EXTRA_NEW_RSSI)) {
					return WifiManager.calculateSignalLevel(intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, 0), 5);
				} else {
					Context context = ConcreteApplication.getConcreteApplication().getApplicationContext();
					WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
					WifiInfo info = wifiManager.getConnectionInfo();
					return (info != null) ? WifiManager.calculateSignalLevel(info.getRssi(), 5) : 0;
				}
			}

		}

		@Override
		protected String imageNameForLevel(int level) {
			return "package://android.tar.gz:android_status/android_wifi_" + level + ".ctx";
		}

		@Override
		protected int initialLevel() {
			return 4;
		}

	}

	public static class ClockLabel extends ViewWrapper implements GameSceneDecoration {

		private Label lbl;
		/**
		 * Calendar reused for formatting and for computing the next refresh; setDisplayedTime
		 * leaves it one minute and one second past the displayed minute.
		 */
		private Calendar cal;
		private GameScene gameScene;

		@SuppressWarnings("unused")
		public ClockLabel(PLStateLoader loader) throws StateSaverException {
			super(loader);
		}

		public ClockLabel() {
			setupClockLabel();
			getOpenGLState().setCullingMode(OpenGLState.CullingMode.NONE);
		}

		@Override
		public void initWithStateLoader(PLStateLoader stateLoader) throws StateSaverException {
			super.initWithStateLoader(stateLoader);
			// The label is not restored from saved state; it is rebuilt here, which also starts
			// the refresh chain for a loaded clock.
			setupClockLabel();
		}

		private void setupClockLabel() {
			lbl = new Label();
			lbl.setFont(Font.getFont("roboto_clock", 60.0f));
			// The label is sized against a four-digit placeholder before the real time is written,
			// rather than against the current time.
			lbl.setText("88:88");
			lbl.setAlignment(AnchorAlignment.BOTTOM_RIGHT);
			lbl.sizeToFit();
			setWrappedView(lbl);

			cal = Calendar.getInstance();
			setDisplayedTime();

			// The refresh loop starts from an action rather than in the constructor, so it begins
			// once the node runs its actions.
			addAction(new CallFunctionAction(new Runnable() {
				@Override
				public void run() {
					updateClock();
				}
			}));

		}

		/**
		 * Schedules the next refresh for one second after the next minute starts. Example: at
		 * 10:15:42.300 the display shows 10:15, and the calendar becomes 10:15:00.300 plus 1 min 1
		 * s, which is 10:16:01.300, so the delay is 19.0 seconds. The chain ends the first time
		 * the label is found off the alley's decorations.
		 */
		private void updateClock() {
			long time = setDisplayedTime();
			time = cal.getTimeInMillis() - time;
			Director.runOnMainThread("updateClock", () -> {
				if (isDecorationOnScreen(gameScene, ClockLabel.this))
					updateClock();
			}, (float) time / 1000);
		}

		private long setDisplayedTime() {
			long time = System.currentTimeMillis();
			cal.setTimeInMillis(time);
			cal.set(Calendar.SECOND, 0);
			// HOUR runs 0 to 11, so the midnight and noon hours both read 0 and are shown as 12;
			// for example, 00:05 and 12:05 both become "12:05".
			int hour = cal.get(Calendar.HOUR);
			if (hour == 0)
				hour = 12;
			lbl.setText(String.format("%d:%02d", hour, cal.get(Calendar.MINUTE)));
			cal.add(Calendar.MINUTE, 1);
			cal.add(Calendar.SECOND, 1);
			return time;
		}

		@Override
		public void decorationLoaded(GameScene scene) {
			this.gameScene = scene;
		}

		@Override
		public void decorationUnloaded(GameScene scene) {
		}
	}

	public static class ParticleContainer extends Object3D implements SetupUpdateChildrenAction.ChildUpdatable,
			GameSceneDecoration {

		private ParticleProducer particle;
		private ParticleSystem3D particleSystem;
		private GameScene gameScene;
		private String particleName;
		/**
		 * Producer time applied when the producer is created, so the effect appears already
		 * running; defaults to 20 for both new and loaded containers.
		 */
		private int startTime;

		public ParticleContainer(PLStateLoader stateLoader) throws StateSaverException {
			super(stateLoader);
		}

		public ParticleContainer(String particleName) {
			this.particleName = particleName;
			this.startTime = 20;
			// The container does not write depth, so its particles do not occlude what is drawn
			// after them.
			getOpenGLState().setDepthMask(false);
			setupParticleSystem();
		}

		@Override
		public void initWithStateLoader(PLStateLoader stateLoader) throws StateSaverException {
			super.initWithStateLoader(stateLoader);
			// Only the name and start time are saved. The particle system is rebuilt here, and
			// shouldSaveChildren returns false, so the saved tree does not hold a second copy of
			// it.
			particleName = stateLoader.getString("particleName");
			startTime = stateLoader.getInt("startTime", 20);
			setupParticleSystem();
		}

		@Override
		public void saveState(PLStateSaver stateSaver) throws StateSaverException {
			super.saveState(stateSaver);
			stateSaver.putString("particleName", particleName);
			stateSaver.putInt("startTime", startTime);
		}

		private void setupParticleSystem() {
			particleSystem = new ParticleSystem3D();
			particleSystem.setAtlas(TextureAtlas.getAtlasNamed("particles.atlas"));
			particleSystem.setScale(0.002f);
			addObject3D(particleSystem);
			setupParticle();
		}

		private void setupParticle() {
			particle = new ParticleProducer(particleName);
			// Each container gets its own seed from the shared random source, so two containers
			// with the same particle name do not emit identical patterns.
			particle.setRandomSeed(Random.sharedRandom.nextInt());
			particle.setLoops(true);
			particle.setCurrentTime(startTime);
			particleSystem.addProducer(particle);
		}

		@Override
		public boolean updateChildren(float elapsed) {
			return super.updateChildren(elapsed);
		}

		@Override
		protected boolean shouldSaveChildren() {
			return false;
		}

		@Override
		public boolean shouldContinueToUpdateChildren() {
			// Same parent walk as isDecorationOnScreen: updates continue only while this container
			// is under the alley's decorations.
			AlleyView alleyView = gameScene.getAlley();
			Node node = this;
			while (node != null) {
				if (alleyView.getDecorations() == node)
					return true;
				node = node.getParentNode();
			}
			return false;
		}

		public void setStartTime(int startTime) {
			this.startTime = startTime;
		}

		public int getStartTime() {
			return startTime;
		}

		@Override
		public void decorationLoaded(GameScene scene) {
			gameScene = scene;
		}

		public ParticleProducer getParticle() {
			return particle;
		}

		public ParticleSystem3D getParticleSystem() {
			return particleSystem;
		}

		@Override
		public void decorationUnloaded(GameScene scene) {
		}
	}

	public static class SetupUpdateChildrenAction extends CommonAction {

		public SetupUpdateChildrenAction(ChildUpdatable updatable) {
			this.toUpdate = updatable;
		}

		@SuppressWarnings("unused")
		SetupUpdateChildrenAction(PLStateLoader stateLoader) {
			super(stateLoader);
		}

		@Override
		public void initWithStateLoader(PLStateLoader stateLoader) throws StateSaverException {
			super.initWithStateLoader(stateLoader);
			// The target is saved and restored as a savable, so a loaded action keeps driving the
			// same object.
			toUpdate = (ChildUpdatable) stateLoader.getSavable("toUpdate");
		}

		private ChildUpdatable toUpdate;

		public static interface ChildUpdatable extends PLSavable {
			boolean updateChildren(float time);

			boolean shouldContinueToUpdateChildren();

		}

		@Override
		public void saveState(PLStateSaver stateSaver) throws StateSaverException {
			super.saveState(stateSaver);
			stateSaver.putSavable("toUpdate", toUpdate);
		}

		@Override
		protected void doAction() {

			// Use an action with infinite duration to have the toUpdate get updated every frame until it's told to stop
			Director.getKeyWindow().addAction(new DurationAction(Float.POSITIVE_INFINITY) {
				@Override
				public void update(float elapsedTime) {
					// Children are updated before the check, so the container gets one more update
					// on the frame it is found off the decorations, and then the action ends.
					toUpdate.updateChildren(elapsedTime);
					if (!toUpdate.shouldContinueToUpdateChildren())
						setDone();
				}
			});
		}

	}

	public static class SlotMachine extends AtlasObjectGroup {

		private static final int SLOT_MACHINE_VERTEX_FORMAT = 4097;

		private AtlasModel[] slots;
		private AtlasModel banner;
		private SlotState[] slotState;
		private boolean[] slotSpinning;
		private BannerState bannerState;

		private final static int SLOT_COUNT = 3;

		public SlotMachine() {
			super(TextureAtlas.getAtlasNamed("luckylanes.atlas", BitmapTextureDataProvider.Format.OPAQUE),
					SLOT_MACHINE_VERTEX_FORMAT);
			slots = new AtlasModel[SLOT_COUNT];
			slotState = new SlotState[SLOT_COUNT];
			slotSpinning = new boolean[SLOT_COUNT];
			setupSlotMachine();
		}

		@SuppressWarnings("unused")
		public SlotMachine(PLStateLoader stateLoader) throws StateSaverException {
			super(TextureAtlas.getAtlasNamed("luckylanes.atlas", BitmapTextureDataProvider.Format.OPAQUE),
					SLOT_MACHINE_VERTEX_FORMAT);
			slots = new AtlasModel[SLOT_COUNT];
			slotState = new SlotState[SLOT_COUNT];
			slotSpinning = new boolean[SLOT_COUNT];
			setupSlotMachine();
		}

		@Override
		public void initWithStateLoader(PLStateLoader stateLoader) throws StateSaverException {
			super.initWithStateLoader(stateLoader);
		}

		private void setupSlotMachine() {
			for (int i = 0; i < SLOT_COUNT; i++) {
				// Each reel starts on the first rotator image, matching CHERRY, the first
				// SlotState.
				slots[i] = new AtlasModel("package://luckylanes.tar.gz:luckylanes_slot" + i + ".cmdl", this,
						"slotrotator_0.png");
				slotState[i] = SlotState.CHERRY;
			}
			banner = new AtlasModel("package://luckylanes.tar.gz:luckylanes_payoutwindow.cmdl", this,
					"underbanner_inactive.png");
			bannerState = BannerState.OFF;
		}

		public void setBannerState(BannerState bannerState) {
			if (bannerState == this.bannerState)
				return;
			this.bannerState = bannerState;
			// BUST and OFF share the inactive banner image.
			switch (bannerState) {
			case BUST:
			case OFF:
				banner.setTexture("underbanner_inactive.png");
				break;
			case JACKPOT:
				banner.setTexture("underbanner_jackpot.png");
				break;
			case WIN:
				banner.setTexture("underbanner_win.png");
				break;
			}
		}

		public BannerState getBannerState() {
			return bannerState;
		}

		public void setSlotState(int slot, SlotState slotState) {
			if (this.slotState[slot] == slotState)
				return;
			this.slotState[slot] = slotState;
			// The image name comes from the enum ordinal, so SlotState's order must match the
			// slotrotator_0 to slotrotator_5 images and the ordinals stored by getSaveDictionary.
			slots[slot].setTexture("slotrotator_" + slotState.ordinal() + ".png");
		}

		public SlotState getSlotState(int slot) {
			return slotState[slot];
		}

		public void setSlotSpinning(int slot, boolean spinning) {
			if (slotSpinning[slot] == spinning)
				return;
			// Compares needsUpdates before and after the change and flips setNeedsUpdates only
			// when the answer changes. Starting the first reel turns updates on, starting a second
			// changes nothing, and stopping the last turns them off unless the base class still
			// needs them.
			boolean needsUpdates = needsUpdates();
			slotSpinning[slot] = spinning;
			if (needsUpdates != needsUpdates())
				setNeedsUpdates(!needsUpdates);
		}

		public boolean getSlotSpinning(int slot) {
			return slotSpinning[slot];
		}

		@Override
		protected boolean needsUpdates() {
			for (int i = 0; i < SLOT_COUNT; i++)
				if (slotSpinning[i])
					return true;

			return super.needsUpdates();
		}

		@Override
		protected void update(float elapsedTime) {
			SlotState[] values = SlotState.values();
			for (int i = 0; i < SLOT_COUNT; i++) {
				if (slotSpinning[i]) {
					// Each update advances every spinning reel one symbol and wraps from STRIKE
					// back to CHERRY: ordinal 5 plus 1, mod 6, gives 0.
					int index = (slotState[i].ordinal() + 1) % values.length;
					setSlotState(i, values[index]);
				}
			}
			super.update(elapsedTime);
		}

		/**
		 * Stores the banner and each reel as ordinals plus a spinning flag, under keys such as
		 * slot0value and slot0spinning.
		 */
		public Dictionary getSaveDictionary() {
			Dictionary d = new Dictionary();
			d.putInt("banner", bannerState.ordinal());
			for (int i = 0; i < SLOT_COUNT; i++) {
				d.putInt("slot" + i + "value", slotState[i].ordinal());
				d.putBoolean("slot" + i + "spinning", slotSpinning[i]);
			}
			return d;
		}

		public void restoreState(Dictionary dict) {
			if (dict == null)
				return;
			// Goes through the setters so textures and the update flag follow the restored values;
			// a null dictionary leaves the machine as it is.
			setBannerState(BannerState.values()[dict.getInt("banner")]);
			for (int i = 0; i < SLOT_COUNT; i++) {
				setSlotState(i, SlotState.values()[dict.getInt("slot" + i + "value")]);
				setSlotSpinning(i, dict.getBoolean("slot" + i + "spinning"));
			}
		}

		public static enum SlotState {
			CHERRY, SPARE, PIN, SEVEN, BALL, STRIKE
		}

		public static enum BannerState {
			OFF, BUST, WIN, JACKPOT
		}

	}

}
