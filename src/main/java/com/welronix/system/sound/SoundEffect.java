/*
 * Loads named sound effects through native code on one background daemon thread, keeps them in a
 * name-keyed WeakValueHashMap, and hands out playable instances that wrap their own native
 * handles. The constructor only queues the native load; each Instance queues its own load on the
 * same thread, which blocks on the SoundEffect's monitor until `loaded` is set. Setters called
 * before an Instance's handle exists are stored in the Java fields and replayed once it exists.
 * Static state shared by all effects includes the playing-instance list, the cache, and Java
 * copies of the listener position, velocity and orientation.
 */
package com.welronix.system.sound;

import android.util.Log;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.NativeResource;
import com.welronix.util.NativeObjectDestroyer;
import com.welronix.util.NativeObjectDestructionReference;
import com.welronix.util.Point3D;
import com.welronix.util.WeakValueHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/** 
 * <p>Allows playback and manipulation of pre-loaded sound effects. Before you can play a sound effect, you must first load it into 
 * a SoundEffect object. To do this, send getSoundEffectNamed(String) an audio file name, such as "gunshot.wav".</p>
 * <p>You can change settings such as position and pitch for each individual sound effect instance. To do this,
 * send instantiate() to the SoundEffect object. This creates a SoundEffectInstance. Settings such as loop, volume and 
 * pitch modify only the sound effect instance.</p>
 */
public class SoundEffect {
	/**
	 * Only records the last value passed to setDefaultReferenceDistance; it reads 0 until that is
	 * called.
	 */
	private static float defaultReferenceDistance;
	/**
	 * One thread runs tasks in submission order. A SoundEffect's createSoundEffectAsync is queued
	 * in its constructor, so it runs before any Instance load queued afterwards for that effect.
	 * The daemon flag keeps this thread from holding the process open.
	 */
	private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = Executors.defaultThreadFactory().newThread(runnable);
			thread.setName("SoundEffectLoaderThread");
			thread.setDaemon(true);
			thread.setUncaughtExceptionHandler((t, e) -> {
				Log.e("SoundEffect","Uncaught exception in "+t.getName(), e);
			});
			return thread;
		}
	});

	/**
	 * Guarded by its own monitor. Instances are added by setShouldBeInPlayingList when play
	 * reaches native code, and are removed by cleanup once they report not playing.
	 */
	static final Collection<SoundEffectInstance> playingInstances = new ArrayList<SoundEffectInstance>(); 

	static {
		// Lifecycle hooks: native resources no longer in use are released before pause. A memory
		// warning prunes finished instances from both lists. Shutdown interrupts the loader
		// thread.
		initEngine();
		ConcreteApplication.getConcreteApplication().runBeforePause(SoundEffect::releaseUnusedResources);
		ConcreteApplication.getConcreteApplication().runOnMemoryWarning(() -> {
            cleanup();
            flushCache();
        });
		ConcreteApplication.getConcreteApplication().runBeforeShutdown(EXECUTOR::shutdownNow);
	}

	/**
	 * Enabling needs no work. Disabling stops every listed instance, then cleanup drops any that
	 * now report not playing.
	 */
	static void soundsEnabledToggled(boolean enabled) {
		if (enabled) {
			// nothing to do
		} else {
			synchronized (playingInstances) {
				for (SoundEffectInstance sei : playingInstances) {
					sei.stop();
				}
			}
			cleanup();
		}
	}

	/**
	 * Prunes first, then returns a snapshot so callers can iterate without holding the lock.
	 */
	public static Collection<SoundEffectInstance> getPlayingInstances() {
		cleanup();

		synchronized (playingInstances) {
			return new ArrayList<SoundEffectInstance>(playingInstances);
		}
	}

	/**
	 * Finished entries are gathered into a separate list and removed after the loop, because
	 * removing while iterating would break the iterator. Clearing the flag lets a later play add
	 * the instance back.
	 */
	public static void cleanup() {
		synchronized (playingInstances) {
			Collection<SoundEffectInstance> copy = null;
			for (SoundEffectInstance sei : playingInstances) {
				if (!sei.getPlaying()) {
					sei.setAddedToPlayingList(false);
					if (copy == null)
						copy = new ArrayList<SoundEffectInstance>();
					copy.add(sei);
				}
			}

			if (copy != null) {
				playingInstances.removeAll(copy);
			}
		}
	}

	private static final WeakValueHashMap<String, SoundEffect> cache = new WeakValueHashMap<String, SoundEffect>();

	/**
	 * Holding the cache lock makes concurrent lookups of one name share one object. A constructor
	 * exception is logged and null is returned uncached, so the next call tries again. A native
	 * load failure only shows up later, in checkLoaded.
	 */
	public static SoundEffect getSoundEffectNamed(String name) {
		synchronized (cache) {
			SoundEffect soundEffect = cache.get(name);

			if (soundEffect == null) {
				try {
					soundEffect = new SoundEffect(name);
				} catch (Exception ex) {
					Log.e(TAG, "Error instantiating new SoundEffect for " + name, ex);
				}
				if (soundEffect != null) {
					cache.put(name, soundEffect);
				}
			}
			return soundEffect;
		}
	}

	/**
	 * Drops idle shared instances from each cached effect. This is the same lock that play holds
	 * while it reuses them.
	 */
	public static void flushCache() {
		synchronized (cache) {
			for (SoundEffect soundEffect : cache) {
				soundEffect.removeUnusedSharedInstances();
			}
		}
	}

	/**
	 * The Java copy is updated first so that getListenerPosition can answer without a native
	 * query.
	 */
	public static void setListenerPosition(Point3D pos) {
		listenerPosition.set(pos);
		doSetListenerPosition(pos.x, pos.y, pos.z);
	}

	/**
	 * Fills the caller's object instead of allocating a new one.
	 */
	public static Point3D getListenerPosition(Point3D pos) {
		pos.set(listenerPosition);
		return pos;
	}

	private static final Point3D listenerPosition = new Point3D();

	public static void setListenerVelocity(Point3D velocity) {
		listenerVelocity.set(velocity);
		doSetListenerVelocity(velocity.x, velocity.y, velocity.z);
	}

	public static Point3D getListenerVelocity(Point3D velocity) {
		velocity.set(listenerVelocity);
		return velocity;
	}

	private static final Point3D listenerVelocity = new Point3D();


	/**
	 * The native listener receives these defaults, forward along -Z and up along +Y, until a
	 * setter replaces them.
	 */
	private static final Point3D listenerOrientation = new Point3D(0f, 0f, -1f);
	private static final Point3D listenerUp = new Point3D(0f, 1f, 0f);

	public static void setListenerOrientation(Point3D direction, Point3D up) {
		listenerOrientation.set(direction);
		listenerUp.set(up);
		doSetListenerOrientation(listenerOrientation.x, listenerOrientation.y, listenerOrientation.z,
				listenerUp.x, listenerUp.y, listenerUp.z);
	}

	/**
	 * Replaces only the forward vector; the current up vector is resent unchanged.
	 */
	public static void setListenerOrientation(Point3D angles) {
		listenerOrientation.set(angles);
		doSetListenerOrientation(listenerOrientation.x, listenerOrientation.y, listenerOrientation.z,
				listenerUp.x, listenerUp.y, listenerUp.z);
	}

	public static Point3D getListenerOrientation(Point3D forward) {
		forward.set(listenerOrientation);
		return forward;
	}

	/**
	 * Specify the up vector for the listener.
	 */
	public static void setListenerUp(Point3D up) {
		listenerUp.set(up);
		doSetListenerOrientation(listenerOrientation.x, listenerOrientation.y, listenerOrientation.z,
				listenerUp.x, listenerUp.y, listenerUp.z);
	}

	public static Point3D getListenerUp(Point3D up) {
		up.set(listenerUp);
		return up;
	}

	static {
		// Static blocks run in textual order, so the engine is initialised and the hooks are
		// registered before these fields are set. Each destroyer forwards a native handle to the
		// matching native destroy function.
		defaultConfig = new SoundEffectInstanceConfiguration();
		INSTANCE_DESTROYER = new NativeObjectDestroyer() {
            @Override
            public void destroy(long ref) {
                destroyInstance(ref);
            }
        };
		SOUND_EFFECT_DESTROYER = new NativeObjectDestroyer() {
            @Override
            public void destroy(long ref) {
                destroySoundEffect(ref);
            }
        };
	}

	protected static final NativeObjectDestroyer SOUND_EFFECT_DESTROYER;

	private boolean loaded;

	/**
	 * Native handle. It is 0 until the loader thread finishes, and stays 0 if the load failed.
	 */
	protected long soundEffect;
	private float duration;
	/**
	 * SoundEffectInstances for this SoundEffect which are shared. That is, another SoundEffectInstance
	 * will only be created when this one is already playing.
	 */
	private Collection<SoundEffectInstance> sharedInstances = null;
	private final String name;

	/**
	 * Returns at once. `soundEffect` and `duration` are written later on the loader thread.
	 */
	SoundEffect(String name, boolean polyphonic) {
		this.name = name;
		EXECUTOR.execute(() -> createSoundEffectAsync(polyphonic));
	}

	/**
	 * Same two-step prune as cleanup, but applied to this effect's reuse pool and without touching
	 * the playing-list flag.
	 */
	private void removeUnusedSharedInstances() {
		if (sharedInstances != null) {
			Collection<SoundEffectInstance> copy = null;
			for (SoundEffectInstance sei : sharedInstances) {
				if (!sei.getPlaying()) {
					if (copy == null)
						copy = new ArrayList<SoundEffectInstance>();
					copy.add(sei);
				}
			}
			if (copy != null) {
				sharedInstances.removeAll(copy);
			}
		}
	}

	SoundEffect(String name) {
		this(name, false);
	}

	/**
	 * Runs on the loader thread. On success it ties the native handle's destruction to this object
	 * and reads the duration. `loaded` is set on both success and failure, and notifyAll wakes
	 * getDuration and any Instance waiting on this monitor.
	 */
	private void createSoundEffectAsync(boolean polyphonic) {
		try {
			NativeResource resource = new NativeResource(name);
			soundEffect = createSoundEffect(resource, name, polyphonic);

			if (soundEffect != 0) {
				new NativeObjectDestructionReference(this, soundEffect, SOUND_EFFECT_DESTROYER);
				duration = getDuration(soundEffect);
			}
		} catch (Exception e) {
			Log.e(TAG, "Error creating sound effect instance for " + name, e);
		}

		synchronized (this) {
			loaded = true;

			notifyAll();
		}
	}

	private static native long createSoundEffect(NativeResource soundFile, String name, boolean polyphonic);

	private static final String TAG = "SoundEffect";

	/**
	 * Throws only after a finished load that failed. While loading is still under way it passes,
	 * so instances may be created early.
	 */
	private synchronized void checkLoaded() {
		if (loaded && soundEffect == 0)
			throw new RuntimeException("Native Initialization Failed");
	}

	public String getName() {
		return name;
	}

	/**
	 * Retrieve the duration of the SoundEffect, waiting briefly for it to load if necessary.
	 * @return the duration of the sound file
	 */
	public float getDuration() {
		// The fast path skips the lock. Otherwise it waits at most 1000 ms; if loading is still
		// unfinished after that, the unset duration 0f is returned. An interrupt restores the
		// thread's flag and returns 0f.
		if (!loaded || soundEffect == 0) {
			synchronized (this) {
				if (!loaded) {
					try {
						wait(1000);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						return 0f;
					}
				}
			}
		}
		return duration;
	}

	/**
	 * Plays the sound effect using the default settings.
	 */
	public void play() {
		play(defaultConfig);
	}

	private static final SoundEffectInstanceConfiguration defaultConfig;

	/**
	 * Plays the sound effect using the provided configuration settings.
	 * @param configuration the settings to play the sound with
	 */
	public void play(SoundEffectInstanceConfiguration configuration) {
		// Locks the static cache rather than this object, because flushCache prunes
		// sharedInstances under that same lock. Example: with three shared instances where the
		// first two are playing, the third is reused. If all three are playing, a fourth is
		// created and kept in the pool.
		if (!Sound.getMasterAudioEnabled())
			return;

		// Iterate over SoundEffectInstances for this SoundEffect and find one that is not playing. If all are
		// playing, create a new instance and play it.
		synchronized (cache) {
			if (sharedInstances == null)
				sharedInstances = new ArrayList<SoundEffectInstance>();

			SoundEffectInstance instToUse = null;
			if (!sharedInstances.isEmpty()) {
				for (SoundEffectInstance sei : sharedInstances) {
					if (!sei.getPlaying()) {
						instToUse = sei;
						break;
					}
				}
			}

			if (instToUse == null) {
				instToUse = instantiate();
				sharedInstances.add(instToUse);
			}

			instToUse.setConfiguration(configuration);
			instToUse.play();
		}
	}

	/**
	 * Creates a SoundEffectInstance to represent the sound effect. Instances provide methods for playback and manipulation of playing sound, 
	 * whereas a SoundEffect object is merely a reference to the file containing a sound. See SoundEffectInstance for more information.
	 * @return The sound effect instance that has been created.
	 */
	public SoundEffectInstance instantiate() {
		// Works even while loading is still under way; the new Instance buffers everything until
		// its own handle exists.
		checkLoaded();
		return new Instance();
	}

	/**
	 * Every setter first stores its value in the inherited fields and calls native code only after
	 * the handle exists, so settings made earlier are not lost.
	 */
	private class Instance extends SoundEffectInstance {
		private long instance;

		/**
		 * Volatile so that caller threads see the loader thread's completion without locking.
		 */
		private volatile boolean loaded;

		private int loopFrame;
		private int introFrame;
		private int loopEndFrame;
		/**
		 * Records a play request made before the handle existed. getPlaying reports it, so
		 * SoundEffect.play does not reuse a pending instance.
		 */
		private boolean startedWhileLoading;

		public Instance() {
			EXECUTOR.execute(this::loadInstanceAsync);
		}

		private void loadInstanceAsync() {
			// Waits only while the parent is unloaded. If the parent's handle is still 0
			// afterwards, `loaded` is set with `instance` left at 0, so later checkLoaded calls
			// throw.
			if (soundEffect == 0) {
				synchronized (SoundEffect.this) {
					if (!SoundEffect.this.loaded) {
						try {
							SoundEffect.this.wait();
						} catch (InterruptedException e) {
							// Leaves `loaded` false, so this instance keeps buffering settings and
							// play requests.
							return;
						}
					}

					if (soundEffect == 0) {
						// something went wrong trying to create it.
						this.loaded = true;

						return;
					}
				}
			}

			instance = SoundEffect.createInstance(soundEffect);

			// Set even when `instance` is 0, which turns later checkLoaded calls into exceptions.
			loaded = true;

			if (instance != 0) {
				new NativeObjectDestructionReference(this, instance, INSTANCE_DESTROYER);

				// Now that the instance exists, apply the settings made while it was loading
				SoundEffect.setConfiguration(instance, volume, pitch,
						loop, priority, position.x, position.y, position.z,
						velocity.x, velocity.y, velocity.z);

				// All-zero loop times match the untouched defaults, so they are sent only if a
				// caller set any of them.
				if ((introFrame != 0) || (loopFrame != 0) || (loopEndFrame != 0))
					SoundEffect.setLoopTimes(instance, introFrame, loopFrame, loopEndFrame);

				// Shares play()'s lock, so a play request cannot land between this check and the
				// reset. The play() call here now takes the native path and joins the playing
				// list.
				synchronized (this) {
					if (startedWhileLoading) {
						startedWhileLoading = false;

						play();
					}
				}
			}
		}

		/**
		 * Returns false while loading, true once a handle exists, and throws if loading ended
		 * without one.
		 */
		private boolean checkLoaded() {
			if (!loaded)
				return false;

			if (instance == 0)
				throw new RuntimeException("Native Initialization Failed");

			return true;
		}

		@Override
		public SoundEffect getSoundEffect() {
			return SoundEffect.this;
		}

		@Override
		public boolean getPlaying() {
			if (checkLoaded()) {
				return SoundEffect.getPlaying(instance);
			} else {
				// While loading, a pending start counts as playing.
				return startedWhileLoading;
			}
		}

		@Override
		public synchronized void play() {
			if (!Sound.getMasterAudioEnabled())
				return;

			if (checkLoaded()) {
				SoundEffect.play(instance);

				// Adds this instance to SoundEffect.playingInstances only if it is not already
				// flagged. Removal happens in cleanup.
				setShouldBeInPlayingList(true);
			} else {
				startedWhileLoading = true;
			}
		}	

		@Override
		public void pause() {
			if (checkLoaded()) {
				SoundEffect.pause(instance);
			} else {
				// Cancels a start that is pending while loading.
				startedWhileLoading = false;
			}
		}

		@Override
		public void stop() {
			if (checkLoaded()) {
				SoundEffect.stop(instance);
			} else {
				startedWhileLoading = false;
			}
		}

		@Override
		public void setVolume(float volume) {
			// Sets the field directly instead of through super; loadInstanceAsync replays it all
			// the same.
			this.volume = volume;
			if (checkLoaded()) {
				SoundEffect.setVolume(instance, volume);
			}
		}

		@Override
		public float getCurrentTime() {
			if (checkLoaded()) {
				return SoundEffect.getCurrentTime(instance);
			} else {
				// Reads 0 while loading, and setCurrentTime is ignored until then; neither offset
				// is replayed.
				return 0f;
			}
		}

		@Override
		public void setCurrentTime(float secOffset) {
			if (checkLoaded()) {
				SoundEffect.setCurrentTime(instance, secOffset);
			}
		}

		@Override
		public void setVelocity(Point3D velocity) {
			super.setVelocity(velocity);

			if (checkLoaded()) {
				SoundEffect.setVelocity(instance, this.velocity.x, this.velocity.y, this.velocity.z);
			}
		}

		@Override
		public void setPosition(Point3D position) {
			super.setPosition(position);

			if (checkLoaded()) {
				SoundEffect.setPosition(instance, this.position.x, this.position.y, this.position.z);
			}
		}

		@Override
		public void setPitch(float pitch) {
			super.setPitch(pitch);

			if (checkLoaded()) {
				SoundEffect.setPitch(instance, pitch);
			}
		}

		@Override
		public void setPriority(int priority) {
			super.setPriority(priority);

			if (checkLoaded()) {
				SoundEffect.setPriority(instance, priority);
			}
		}

		@Override
		public void setLoop(boolean loop) {
			super.setLoop(loop);

			if (checkLoaded()) {
				SoundEffect.setLoop(instance, loop);
			}
		}

		@Override
		void setLoopTimes(int introFrames, int loopFrames, int pauseFrames) {
			// Stored so that loadInstanceAsync can apply them once the handle exists.
			this.introFrame = introFrames;
			this.loopFrame = loopFrames;
			this.loopEndFrame = pauseFrames;

			if (checkLoaded()) {
				SoundEffect.setLoopTimes(instance, introFrames, loopFrames, pauseFrames);
			}
		}

		@Override
		public void setConfiguration(SoundEffectInstanceConfiguration configuration) {
			// Writes the fields directly instead of calling each setter, so a loaded instance gets
			// one native call instead of six.
			loop = configuration.loop;
			volume = configuration.volume;
			pitch = configuration.pitch;
			priority = configuration.priority;
			position.set(configuration.position.x, configuration.position.y, configuration.position.z);
			velocity.set(configuration.velocity.x, configuration.velocity.y, configuration.velocity.z);

			if (checkLoaded()) {
				SoundEffect.setConfiguration(instance, volume, pitch, loop, priority, position.x, position.y, position.z, 
						velocity.x, velocity.y, velocity.z);
			}
		}
	}

	protected final static NativeObjectDestroyer INSTANCE_DESTROYER;

	private static native long createInstance(long soundEffect);
	private static native void setVolume(long instance, float volume);
	private static native void setPriority(long instance, int priority);
	private static native void setLoop(long instance, boolean loop);
	private static native void setLoopTimes(long instance, int introFrames, int loopFrames, int pauseFrames);
	private static native void play(long instance);
	private static native void pause(long instance);
	private static native void stop(long instance);
	private static native float getCurrentTime(long instance);
	private static native void setCurrentTime(long instance, float secOffset);
	private static native void setVelocity(long instance, float x, float y, float z);
	private static native void setPosition(long instance, float x, float y, float z);
	private static native void setPitch(long instance, float pitch);
	private static native void setConfiguration(long instance, float volume, float pitch, boolean loop, int priority, float positionX, float positionY, float positionZ, float velocityX, float velocityY, float velocityZ);
	private static native float getDuration(long soundEffect);
	private static native void initEngine();
	static native void destroySoundEffect(long soundEffect);
	static native void destroyInstance(long instance);
	private static native void doSetDefaultReferenceDistance(float distanceInNativeUnits);
	private static native void doSetListenerPosition(float x, float y, float z);
	private static native void doSetListenerVelocity(float x, float y, float z);
	private static native void doSetListenerOrientation(float forwardX, float forwardY, float forwardZ,
			float upX, float upY, float upZ);
	private static native void releaseUnusedResources();
	private static native boolean getPlaying(long instance);

	/**
	 * Specify the default reference distance used for distance attenuation of all SoundEffects.
	 *
	 * @param distance the default reference distance
	 */
	public static void setDefaultReferenceDistance(float distance) {
		// The native side is updated before the Java copy that the getter returns.
		doSetDefaultReferenceDistance(distance);
		defaultReferenceDistance = distance;
	}

	public static float getDefaultReferenceDistance() {
		return defaultReferenceDistance;
	}
}
