package com.welronix.system;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.welronix.system.layout.Layout;
import com.welronix.system.notifications.LocalNotification;
import com.welronix.system.saving.Store;
import com.welronix.ui.Director;
import com.welronix.ui.Font;
import com.welronix.ui.Image;
import com.welronix.ui.control.DialogView;
import com.welronix.ui.objects.Model;
import com.welronix.util.Assert;
import com.welronix.util.IterableList;
import com.welronix.util.Log;
import com.welronix.util.Size;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

/** 
 * Base activity of the application. Manages lifecycle listeners, device IDs
 * and application-wide settings.
 */
public class ConcreteApplication extends AppCompatActivity {
    public static final String CORRUPT_INSTALL_MESSAGE = "Your installation appears to be corrupt. Please uninstall and reinstall or contact support@vendor.example for assistance.";

    public static final String initializationError;
    private static Context defaultContext;

    private boolean duplicateAppCreated = false;

    static {
        // A load failure is caught so the class still loads. initializationError then holds the
        // corrupt-install message; null means both libraries loaded. If the first library fails,
        // the second is not attempted.
        String error = null;
        try {
            System.loadLibrary("csjpeg");
            System.loadLibrary("csleft");
        } catch (UnsatisfiedLinkError err) {
            Log.e("Error loading libraries", err);
            error = CORRUPT_INSTALL_MESSAGE;
        }
        initializationError = error;
    }

    private DeviceUIDInfo cachedDeviceUID;
    private String cachedAndroidAdID;
    private Object deviceUIDLock = new Object();

    /** 
     * Runnables that will be fired before the application shuts down (onDestroy).
     */
    private final IterableList<Runnable> shutdownListeners = new IterableList<>(Runnable.class);
    
    /**
     * Runnables that will be fired when the application is resumed.
     */
    private final IterableList<Runnable> resumeListeners = new IterableList<>(Runnable.class);
    
    /**
     * Runnables that will be fired when the application is paused, grouped by
     * priority. The lower the priority, the earlier the listener will 
     * be fired. The variables PAUSE_PRIORITY_LOW, PAUSE_PRIORITY_DEFAULT, 
     * and PAUSE_PRIORITY_HIGH are provided.
     */
    public static final int PAUSE_PRIORITY_LOW=20;
    public static final int PAUSE_PRIORITY_DEFAULT=0;
    public static final int PAUSE_PRIORITY_HIGH=-20;

    /**
     * Keyed by priority and walked in ascending key order. iteratingPauseListeners is non-null
     * only while runPauseListeners is walking.
     */
    private final SparseArray<IterableList<Runnable>> pauseListeners = new SparseArray<>();
    private SparseArray<IterableList<Runnable>> iteratingPauseListeners = null;
    
    /**
     * Runnables that will be fired when the application goes to the background (onStop).
     */
    private final IterableList<Runnable> stopListeners = new IterableList<>(Runnable.class);

    /**
     * Runnables that will be fired when the application returns to the foreground (onStart).
     */
    private final IterableList<Runnable> startListeners = new IterableList<>(Runnable.class);

    /**
     * Runnables that will be fired when the window gains focus.
     */
    private final IterableList<Runnable> focusGainedListeners = new IterableList<>(Runnable.class);

    /**
     * Runnables that will be fired when the window loses focus.
     */
    private final IterableList<Runnable> focusLostListeners = new IterableList<>(Runnable.class);
    
    /**
     * Runnables that will be fired when a memory warning occurs.
     */
    private final IterableList<Runnable> memoryWarningListeners = new IterableList<>(Runnable.class);

    /**
     * Listeners that will be notified when an activity result occurs (onActivityResult).
     */
    private final IterableList<ActivityResultListener> activityResultListeners = new IterableList<>(ActivityResultListener.class);
    private final IterableList<SaveInstanceStateListener> saveInstanceStateListeners = new IterableList<>(SaveInstanceStateListener.class);

    /**
     * Listeners that will fire at the start of onPause, before the update-state
     * work runs.
     */
    private final IterableList<Runnable> pauseBeforeUpdateStateListeners = new IterableList<>(Runnable.class);

    /**
     * Listeners that will fire in onResume before the update-state work runs.
     */
    private final IterableList<Runnable> resumeBeforeUpdateStateListeners = new IterableList<>(Runnable.class);

    private int lastBuildNumber;
    private int firstBuildNumber;
    private StringFetcher strings;
    private int buildNumber = -1;
    
    private IterableList<BackPressedInterruptionListener> backInterruptionListeners = new IterableList<BackPressedInterruptionListener>(BackPressedInterruptionListener.class);

    /**
     * Lazily computed in {@link #canViewURLs()}.
     */
    private volatile Boolean canViewURLsCache;

    /**
     * Update-state messages and exceptions go to Crashlytics. Probe lines go only to logcat, under
     * the PBALifecycle tag.
     */
    private final UpdateStateLock.Diagnostics lifecycleDiagnostics = new UpdateStateLock.Diagnostics() {
        @Override
        public void log(String message) {
            FirebaseCrashlytics.getInstance().log(message);
        }

        @Override
        public void recordException(Throwable t) {
            FirebaseCrashlytics.getInstance().recordException(t);
        }

        @Override
        public void probe(String message) {
            android.util.Log.i("PBALifecycle", message);
        }
    };

    /**
     * elapsedRealtime does not jump with wall-clock changes. Posted work goes to the main looper,
     * so deferred lifecycle work runs on the UI thread.
     */
    private final UpdateStateLock updateState = new UpdateStateLock(
            () -> SystemClock.elapsedRealtime(),
            new UpdateStateLock.UiPoster() {
                private final Handler handler = new Handler(Looper.getMainLooper());

                @Override
                public void post(Runnable r) {
                    handler.post(r);
                }

                @Override
                public void postDelayed(Runnable r, long delayMs) {
                    handler.postDelayed(r, delayMs);
                }
            },
            lifecycleDiagnostics);

    /**
     * The first instance becomes the process-wide instance and default context. A later one is
     * only flagged, and in onCreate it ends the whole process, which takes the first instance down
     * with it.
     */
    protected ConcreteApplication() {
        if (instance != null) {
            duplicateAppCreated = true;
        } else {
            instance = this;
            setDefaultContext(this);
        }
    }

    private void exitBecauseOfDuplicateApplication() {
        android.util.Log.d("Exit", "Exiting because of duplicate application");
        finish();
        System.exit(0);
    }

    /**
     * Subclasses can override this function to choose which versions of OpenGL 
     * they support. The set returned by default includes both versions.
     * @return A set of the OpenGL versions that this application supports.
     */
    public EnumSet<GLAPIVersion> getSupportedGLVersion() {
        return EnumSet.of(GLAPIVersion.OpenGLES10, GLAPIVersion.OpenGLES20);
    }
    
    /**
     * Initializes the engine's static classes, then calls initStatics().
     */
    protected void initAllStatics() {
        refreshDeviceUID();
        Font.initStatics();
        StringFetcher.initStatics();
        Image.initStatics();
        Model.initStatics();
        LocalNotification.setMainContext(this);
        InstallSourceBroadcastReceiver.initStatics();

        initStatics();
    }
    
    /**
     * For subclasses to override to init their own statics. Called at the end of initAllStatics().
     */
    protected void initStatics() {
    }

    private static ConcreteApplication instance;
    public static ConcreteApplication getConcreteApplication() {
        return instance;
    }
    
    /**
     * Generally, there is no need for this method to be called. Context will be 
     * automatically configured to be the currently running Application. However,
     * after the application has been completely shut down, it is useful to 
     * access and use the Store class to save or restore things, so a Context 
     * is needed. That's where this comes in.
     * 
     * @param c The Context to default to. If null, the ConcreteApplication 
     *          instance will be used.
     */
    public static void setDefaultContext(Context c) {
        // null falls back to the activity instance. Store and ResourceLoader always get the same
        // context as defaultContext.
        if (c == null) {
            c = instance;
        }
        
        defaultContext = c;
        Store.setContext(defaultContext);
        ResourceLoader.setContext(defaultContext);
    }
    
    public static Context getDefaultContext() {
        return defaultContext;
    }
    
    private void runListeners(final IterableList<Runnable> listeners) {
        runListeners(listeners, null);
    }

    private void runListeners(final IterableList<Runnable> listeners, String reason) {
        synchronized (listeners) {
            // Every safeEnumerate here is paired with finishIteration. The list's lock is held
            // while listeners run, so another thread registering on this list waits until they
            // finish. With a reason, each call goes through the update-state lock instead of
            // running directly.
            IterableList.FastIterator<Runnable> iterator = listeners.safeEnumerate();
            Runnable[] listenerArray = iterator.get();
            for (int i = 0; i < listenerArray.length; i++) {
                if (reason != null)
                    updateState.runListener(reason, listenerArray[i]);
                else
                    listenerArray[i].run();
            }
            iterator.finishIteration();
        }
    }
    
    private void onShutdown() {
        runListeners(shutdownListeners);
    }
    
    @Override
    protected void onStart() {
        // Start listeners go through the update-state lock rather than running directly, so they
        // are ordered after any lifecycle work it still has pending.
        updateState.runAfterPendingLifecycleWork("onStart", () -> runListeners(startListeners));
        super.onStart();
    }

    @Override
    protected void onStop() {
        updateState.runAfterPendingLifecycleWork("onStop", () -> runListeners(stopListeners));

        super.onStop();
    }

    @Override
    protected void onPause() {
        FirebaseCrashlytics.getInstance().log("begin onPause()");
        long uiStart = SystemClock.elapsedRealtime();

        // These run directly on the calling thread, before any update-state work.
        runListeners(pauseBeforeUpdateStateListeners);

        // Pause listeners run as update-state work and may be queued rather than run now. hasWork
        // records, for the timing probe, whether anything was left pending.
        updateState.runLifecycleWork("onPause", () -> {
            runPauseListeners();
        });
        boolean hasWork = updateState.hasPendingLifecycleWork();

        // Expects a pause listener to have paused Director by this point.
        Assert.isTrue(Director.isPaused(), "Director was not paused after calling onPause()!");

        super.onPause();
        lifecycleDiagnostics.probe("callback=onPause ui_ms=" + (SystemClock.elapsedRealtime() - uiStart)
                + " queued=" + hasWork);
        FirebaseCrashlytics.getInstance().log("end onPause()");
    }

    private void runPauseListeners() {
        synchronized (pauseListeners) {
            SparseArray<IterableList<Runnable>> list = pauseListeners;
            int length = list.size();
            iteratingPauseListeners = list;
            // SparseArray keeps its keys in ascending order, so pause listeners run from the most
            // negative priority up: PAUSE_PRIORITY_HIGH (-20), then DEFAULT (0), then LOW (20),
            // and the preferences flush at Integer.MAX_VALUE runs last. The loop reads through
            // iteratingPauseListeners because runBeforePause may swap in a copy mid-loop. Since
            // length was taken before the loop, a priority added by a listener is not run in this
            // pass.
            for (int i = 0; i < length; i++) {
                IterableList<Runnable> subList = iteratingPauseListeners.valueAt(i);
                runListeners(subList, "onPause");
            }
            iteratingPauseListeners = null;
        }
    }

    /**
     * Static, so it outlives activity recreation within the process. Only the very first onResume
     * may run without Director having been paused.
     */
    private static boolean previouslyResumed;
    
    @Override
    protected void onResume() {
        FirebaseCrashlytics.getInstance().log("begin onResume()");
        Assert.isTrue(Director.isPaused() || !previouslyResumed, "Calling onResume() while Director is not stopped!");
        previouslyResumed = true;

        Assert.newSession();
        // Clears the cached UID, so the next getDeviceUID call waits for a fresh lookup.
        refreshDeviceUID();
        long uiStart = SystemClock.elapsedRealtime();

        runListeners(resumeBeforeUpdateStateListeners);

        updateState.runLifecycleWork("onResume", () -> {
            runListeners(resumeListeners, "onResume");
        });
        boolean hasWork = updateState.hasPendingLifecycleWork();

        super.onResume();
        lifecycleDiagnostics.probe("callback=onResume ui_ms=" + (SystemClock.elapsedRealtime() - uiStart)
                + " queued=" + hasWork);
        FirebaseCrashlytics.getInstance().log("end onResume()");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every listener receives every result and has to check requestCode itself.
        updateState.runLifecycleWork("onActivityResult", () -> {
            IterableList.FastIterator<ActivityResultListener> iterator = activityResultListeners.safeEnumerate();
            ActivityResultListener[] list = iterator.get();
            for (ActivityResultListener listener : list) {
                listener.receivedActivityResult(requestCode, resultCode, data);
            }
            iterator.finishIteration();
        });
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onWindowFocusChanged (boolean hasFocus) {
        runListeners(hasFocus?focusGainedListeners:focusLostListeners);
    }
    
    @Override
    public void onLowMemory() {
        runListeners(memoryWarningListeners);
        
        super.onLowMemory();
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
    	// Exits before super.onCreate, so a duplicate never sets up activity state or rewrites the
    	// build-number preferences.
    	if (duplicateAppCreated) {
    	    exitBecauseOfDuplicateApplication();
    	    return;
    	}
    	super.onCreate(savedInstanceState);
        Store.setContext(defaultContext);
        ResourceLoader.setContext(defaultContext);
        Layout.setLayoutName(getLayoutName());
        Preferences prefs = Preferences.getSharedPreferences();
        // Read before it is overwritten, so lastBuildNumber holds the previous launch's build, or
        // 0 when there was none. Example: the first run of build 120 stores first = 120. After an
        // upgrade to 130, last = 120 and first stays 120.
        lastBuildNumber = prefs.getInt("CSApplicationLastBuildNumber");
        prefs.set("CSApplicationLastBuildNumber", getBuildNumberInt());

        if (lastBuildNumber == 0) {
            firstBuildNumber = getBuildNumberInt();
            prefs.set("CSApplicationFirstBuildNumber", firstBuildNumber);
        } else {
            firstBuildNumber = prefs.getInt("CSApplicationFirstBuildNumber");
        }
        
        // Integer.MAX_VALUE sorts after every other pause priority, so preferences are written
        // after all other pause listeners have run.
        runBeforePause(new Runnable() {
            @Override
            public void run() {
                Preferences.getSharedPreferences().appGoingToBackground();
            }
        }, Integer.MAX_VALUE);
    }

    @Override
    protected final void onDestroy() {
        android.util.Log.d("Exit", "Exiting from onDestroy");
        // Shutdown listeners run before super.onDestroy. System.exit then ends the process, so
        // static state such as instance and previouslyResumed starts fresh on the next launch. The
        // method is final so subclasses cannot skip this.
        onShutdown();
        super.onDestroy();
        System.exit(0);
    }

    @Override
    protected void onSaveInstanceState(Bundle instanceState) {
        super.onSaveInstanceState(instanceState);
        synchronized (saveInstanceStateListeners) {
            IterableList.FastIterator<SaveInstanceStateListener> iterator = saveInstanceStateListeners.safeEnumerate();
            SaveInstanceStateListener[] list = iterator.get();
            for (SaveInstanceStateListener listener : list) {
                listener.onSaveInstanceState(instanceState);
            }
            iterator.finishIteration();
        }
    }

    public interface SaveInstanceStateListener {
        void onSaveInstanceState(Bundle instanceState);
    }

    public void runBeforeShutdown(Runnable runnable) {
        if (runnable == null)
            throw new NullPointerException();
        
        synchronized (shutdownListeners) {
            shutdownListeners.add(runnable);
        }
    }
    
    public void runBeforeStart(Runnable runnable) {
        if (runnable == null)
            throw new NullPointerException();

        synchronized (startListeners) {
            startListeners.add(runnable);
        }
    }
    
    public void runBeforeStop(Runnable runnable) {
        if (runnable == null)
            throw new NullPointerException();

        synchronized (stopListeners) {
            stopListeners.add(runnable);
        }
    }
    
    public void runBeforePause(Runnable runnable) {
        runBeforePause(runnable, PAUSE_PRIORITY_DEFAULT);
    }
    
    public void runBeforePause(Runnable runnable, int priority) {
        if (runnable == null)
            throw new NullPointerException();
        
        synchronized (pauseListeners) {
            IterableList<Runnable> list = pauseListeners.get(priority);
            if (list == null) {
                // Since we're about to add a new IterableList, make a copy of the SparseArray to use while we're running.
                if (iteratingPauseListeners == pauseListeners) {
                    // SparseArray.put with a new key shifts later indices, and runPauseListeners
                    // walks by index, so the running pass is given a copy with the old layout.
                    // Both methods hold the pauseListeners lock, so this only happens when a pause
                    // listener registers another one on the same thread.
                    int maxLength = pauseListeners.size();
                    iteratingPauseListeners = new SparseArray<>(maxLength);
                    for (int i = 0; i < maxLength; i++) {
                        iteratingPauseListeners.put(pauseListeners.keyAt(i), pauseListeners.valueAt(i));
                    }
                }

                list = new IterableList<>(Runnable.class);
                pauseListeners.put(priority, list);
            }
            list.add(runnable);
        }
    }
    
    public void runBeforeResume(Runnable runnable) {
        if (runnable == null)
            throw new NullPointerException();

        synchronized (resumeListeners) {
            resumeListeners.add(runnable);
        }
    }

    public void runBeforeFocusGained(Runnable runnable) {
        if (runnable == null)
            throw new NullPointerException();

        synchronized (focusGainedListeners) {
            focusGainedListeners.add(runnable);
        }
    }
    
    public void runBeforeFocusLost(Runnable runnable) {
        if (runnable == null)
            throw new NullPointerException();

        synchronized (focusLostListeners) {
            focusLostListeners.add(runnable);
        }
    }

    /**
     * Register {@code runnable} to run on the UI thread at the start of
     * {@link #onPause()}, before the pause listeners run as update-state work.
     */
    public void runOnPauseBeforeUpdateState(Runnable runnable) {
        if (runnable == null)
            throw new NullPointerException();

        synchronized (pauseBeforeUpdateStateListeners) {
            pauseBeforeUpdateStateListeners.add(runnable);
        }
    }

    /**
     * Register {@code runnable} to run on the UI thread in
     * {@link #onResume()}, before the resume listeners run as update-state work.
     */
    public void runOnResumeBeforeUpdateState(Runnable runnable) {
        if (runnable == null)
            throw new NullPointerException();

        synchronized (resumeBeforeUpdateStateListeners) {
            resumeBeforeUpdateStateListeners.add(runnable);
        }
    }

    public void runOnActivityResult(ActivityResultListener listener) {
        if (listener == null)
            throw new NullPointerException();

        synchronized (activityResultListeners) {
            activityResultListeners.add(listener);
        }
    }

    public void runOnSaveInstanceState(SaveInstanceStateListener listener) {
        if (listener == null)
            throw new NullPointerException();

        synchronized (saveInstanceStateListeners) {
            saveInstanceStateListeners.add(listener);
        }
    }
    
    public void runOnMemoryWarning(Runnable runnable) {
        if (runnable == null)
            throw new NullPointerException();
        
        synchronized (memoryWarningListeners) {
            memoryWarningListeners.add(runnable);
        }
    }
    
    /**
     * Terminates the application by finishing the activity.
     */
    public void terminate() {
        finish();
    }
    
    /**
     * Removes a specific Runnable instance from all possible listener-lists. 
     * If it is found on a list, it is removed. Otherwise, nothing happens.
     * @param listener The listener to remove.
     */
    public void removeRunnableListener(Runnable listener) {
    	// Removes from every Runnable list, including all pause priorities and both
    	// before-update-state lists. Activity-result and save-state listeners are removed only
    	// through removeListener.
    	synchronized(shutdownListeners) {
    		shutdownListeners.remove(listener);
    	}
    	synchronized(startListeners) {
    		startListeners.remove(listener);
    	}
    	synchronized(stopListeners) {
    		stopListeners.remove(listener);
    	}
    	removeRunnableResumeListener(listener);
        synchronized(focusGainedListeners) {
            focusGainedListeners.remove(listener);
        }
        synchronized(focusLostListeners) {
            focusLostListeners.remove(listener);
        }
        synchronized(memoryWarningListeners) {
            memoryWarningListeners.remove(listener);
        }
        removeRunnablePauseListener(listener);

    }
    
    public void removeRunnablePauseListener(Runnable listener) {
        synchronized (pauseListeners) {
            int maxLength = pauseListeners.size();
            for (int i = 0; i < maxLength; i++) {
                // Emptied priority lists stay in pauseListeners.
                pauseListeners.valueAt(i).remove(listener);
            }
        }

        synchronized (pauseBeforeUpdateStateListeners) {
            pauseBeforeUpdateStateListeners.remove(listener);
        }
    }
    
    public void removeRunnableResumeListener(Runnable listener) {
        synchronized(resumeListeners) {
            resumeListeners.remove(listener);
        }

        synchronized (resumeBeforeUpdateStateListeners) {
            resumeBeforeUpdateStateListeners.remove(listener);
        }
    }

    public void removeListener(Object listener) {
        // The checks are independent, so an object implementing several listener types is removed
        // from every matching list.
        if (listener instanceof Runnable) {
            removeRunnableListener((Runnable) listener);
        }
        if (listener instanceof ActivityResultListener) {
            synchronized (activityResultListeners) {
                activityResultListeners.remove(listener);
            }
        }
        if (listener instanceof SaveInstanceStateListener) {
            synchronized (saveInstanceStateListeners) {
                saveInstanceStateListeners.remove(listener);
            }
        }
    }

    /**
     * Starts updating application state through the update-state lock.
     */
    public void beginUpdatingState(String description) {
        updateState.begin(description);
    }

    /**
     * This ends the calls to {@link #beginUpdatingState(String)}.
     */
    public void endUpdatingState() {
        updateState.end();
    }

    public void addToUpdateStateDescription(String string) {
    }


    /**
     * Gets the package of this application class.
     */
    public String getPackage() {
        return this.getClass().getPackage().getName();
    }    
    
    /**
     * Clears the cached device ID and looks it up again on a separate thread.
     */
    private void refreshDeviceUID() {
        synchronized (deviceUIDLock) {
            // Clearing before the thread starts makes getDeviceUID wait for a lookup that finishes
            // after this point, so callers do not get the previous result after a refresh.
            cachedDeviceUID = null;
            new Thread() {
                public void run() {
                    doRefreshDeviceUID();
                }
            }.start();
        }
    }

    private void doRefreshDeviceUID() {
        AdvertisingIdClient.Info info = null;
        try {
            // getAdvertisingIdInfo throws IllegalStateException when called on the main thread,
            // which is why refreshDeviceUID runs this on its own thread. Other failures are
            // ignored and leave info null.
            info = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
        } catch (IllegalStateException ex) {
            Log.e("Probably wrong thread while trying to get UserID.", ex);
        } catch (Exception e) {
        }
        String advId = null;
        boolean adIdValid = false;
        boolean limitAdTracking = false;
        if (info != null) {
            advId = info.getId();
            limitAdTracking = info.isLimitAdTrackingEnabled();
            
            // An empty or all-zero ID is rejected like a missing one and replaced by the
            // persistent ID. When the lookup itself fails, info is null and the persistent ID
            // is used as well.
            adIdValid = (advId != null && advId.length() > 0) && !advId.equals("00000000-0000-0000-0000-000000000000");
        }
        if (!adIdValid) {
            advId = getPersistentID();
        }
        
        synchronized (deviceUIDLock) {
            // Only the first lookup to finish after a clear fills the cache, whichever refresh
            // started it. Later finishers change nothing, but notifyAll still runs so waiters
            // recheck.
            if (cachedDeviceUID == null) {
                if (adIdValid) {
                    // This is the only write, and it happens only for a valid ID. refreshDeviceUID
                    // does not clear it, so it keeps the last valid ID across later lookups.
                    cachedAndroidAdID = advId;
                }

                // With limit-ad-tracking on, the UID is marked as advertising-based and opted out,
                // and advId is stored without a prefix.
                if (limitAdTracking) {
                    cachedDeviceUID = new DeviceUIDInfo(true , true, advId);
                } else {
                    cachedDeviceUID = new DeviceUIDInfo(adIdValid, false, adIdValid ? "androidAdID:" + advId : advId);
                }
            }

            deviceUIDLock.notifyAll();
        }
    }

    /** 
     * Returns an object containing information about this device's unique ID,
     * which can be used for analytics. This method will block until the ID has
     * been found. The ID is looked up on a separate thread by refreshDeviceUID().
     */
    public DeviceUIDInfo getDeviceUID() {
        synchronized (deviceUIDLock) {
            // Loops until a value is stored. An interruption is logged and waiting resumes, so
            // this never returns null. It blocks the calling thread, including the UI thread, for
            // as long as the lookup takes.
            while (cachedDeviceUID == null) {
                try {
                    deviceUIDLock.wait();
                } catch (InterruptedException e) {
                    Log.e("Interrupted while getting Device Advertising ID", e);
                }
            }
            return cachedDeviceUID;
        }
    }

    /**
     * Returns the user's Google Advertising ID. This blocks until the device
     * ID lookup has finished.
     *
     * <p>Returns null if no valid advertising ID was found.
     */
    public String getAndroidAdID() {
        getDeviceUID();

        return cachedAndroidAdID;
    }
    
    /**
     * Gets the id of the device that will persist beyond Ad Identifier resets. 
     * 
     * <p>The persistent id is either the android id, or the alternate id from getAlternateID().
     */
    public String getPersistentID() {
        String androidId= Settings.Secure.getString(getConcreteApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // ANDROID_ID can be null; the alternate ID is used then. Both get the androidID: prefix.
        return "androidID:" + (androidId == null ? getAlternateID() : androidId);
    }
    
    /**
     * When ANDROID_ID is not available, you can use this to find a unique
     * device ID. The ID is taken from the TelephonyManager, the WifiInfo,
     * or a random UUID.
     * 
     * <p>The ID is stored in the shared preferences and reused afterwards.
     */
    public String getAlternateID() {
        // Sources in order: stored ID, telephony device ID, Wi-Fi MAC address, random UUID.
        // Failures from the first two are ignored.
        String id = null;

        /*
         * Check for stored DeviceID
         */
        SharedPreferences preferences = null;

        try

        {
            preferences = getSharedPreferences("devid", MODE_PRIVATE);
            id = preferences.getString("devid", null);
        } catch(
        Exception e)

        {
            Log.e("Error checking cached id for buggy device.", e);
        }

        /*
         * Try and retrieve alternate DeviceID
         */
        if(id ==null)
        {
            try
            {
                TelephonyManager tManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

                id = tManager.getDeviceId();
            } catch(Exception e)
            {
            }  //Do nothing


            if(id ==null)
            {
                try
                {
                    WifiManager wifiMan = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    id = wifiMan.getConnectionInfo().getMacAddress();
                } catch(Exception e)
                {
                }//Do nothing
            }

            if(id ==null)
            {
                //Fall back to a random UUID.
                id = UUID.randomUUID().toString();
            }

            //Cache the ID
            if(preferences !=null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("devid", id);
                editor.commit();
            }
        }
        return id;
    }

    private boolean eeaUser;
    
    /**
     * @return true if user is in EEA (European Economic Area).
     */
    public boolean isEeaUser() {
        return eeaUser;
    }
    
    /**
     * Sets if this user is in EEA (European Economic Area).
     * @param isEeaUser true if is in EEA.
     */
    public void setEeaUser(boolean isEeaUser) {
        eeaUser = isEeaUser;
    }

    public boolean canViewURLs() {
        // Cached for the activity's lifetime, so apps installed later do not change the answer.
        // Racing first calls may both query the package manager; either result is stored.
        Boolean canViewURLs = this.canViewURLsCache;
        if (canViewURLs != null) {
            return canViewURLs.booleanValue();
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/"));
        PackageManager pm = getPackageManager();
        List<ResolveInfo> availableActivities = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        canViewURLs = Boolean.TRUE;
        if (availableActivities.isEmpty()) {
            canViewURLs = Boolean.FALSE;
        } else {
            // Only the first matching activity is checked. The Android TV framework stubs package
            // resolves the intent but cannot show web content.
            if (availableActivities.get(0).activityInfo.packageName.equals("com.google.android.tv.frameworkpackagestubs")) {
                canViewURLs = Boolean.FALSE;
            }
        }

        this.canViewURLsCache = canViewURLs;
        return canViewURLs.booleanValue();
    }

    public void gotoURL(final String urlString) {
        // The "cannot be viewed" dialog is built on the UI thread through Director.
        if(!doGotoURL(urlString))
        	Director.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					new AlertDialog.Builder(ConcreteApplication.this)
					.setTitle("Sorry, web content cannot be viewed.")
					.setPositiveButton("OK", null)
					.show();
				}
			}, 0.0F);
    }

    public boolean doGotoURL(String urlString) {
        // A null URL or URI counts as handled and returns true, so gotoURL shows no dialog. false
        // means nothing was opened.
        if (urlString == null)
            return true;

        try {
            Uri uri = Uri.parse(urlString);
            if (uri == null)
                return true;
            
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            
            // The framework stubs package (Android TV) can't show web content, so don't start the activity.
            if (intent.resolveActivity(getPackageManager()).getClassName().startsWith("com.google.android.tv.frameworkpackagestubs")) {
                return false;
            }
            
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException exception) {
            Log.e("gotoURL(%s) failed due to no activity being found to respond to ACTION_VIEW", exception, urlString);
        } catch (SecurityException exception) {
            Log.e("gotoURL(%s) failed due to the provided uri not being supported by the activity responding to ACTION_VIEW", exception, urlString);
        } catch (Exception exception) {
            Log.e("gotoURL(%s) failed", exception, urlString);
        }
        return false;
    }
    
    /**
	 * Determines which size this application should run at, and stores it in
	 * minSize and maxSize.
	 * 
	 * 
	 * @param screenSize
	 *            The actual size of the screen
	 * @param minSize
	 *            A Size object in which to put the minimum size that this app
	 *            should use.
	 * @param maxSize
	 *            A Size object in which to put the maximum size that this app
	 *            can use.
	 * @return Whether a layout is available.
	 */
	public boolean getLayoutSize(Size screenSize, Size minSize, Size maxSize) {
		return Layout.getDefaultLayout().selectLayoutForScreenSize(screenSize, minSize, maxSize);
	}
	
	public String getLayoutName() {
		return "layout";
	}
	

    public String getVersionName() {
        String result = null;
        try {
            ComponentName comp = new ComponentName(getApplicationContext(), this.getClass());
            // Returns null when the package cannot be found.
            PackageInfo pinfo = getApplicationContext().getPackageManager().getPackageInfo(comp.getPackageName(), 0);
            result = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return result;
    }
    
    	public int getBuildNumberInt() {
    		if (buildNumber < 0) {
            // -1 marks "not parsed yet". A missing or unparsable buildversion yields 0. onCreate
            // then stores 0 as the last build, so the next launch also reads lastBuildNumber 0 and
            // takes the first-run branch.
            String value = Layout.getBuild().getString("buildversion", "0");
            try {
                buildNumber = Integer.parseInt(value);
            } catch (Exception e) {
                buildNumber = 0;
            }
    		}
    		return buildNumber;
    	}

    /**
     * Lets you know the last build number run. The current buildNumber is not returned.
     * 
     * <p>0 means it was a first run.*/
    public int getLastBuildNumber() {
        return lastBuildNumber;
    }

    public int getFirstBuildNumber() {
        return firstBuildNumber;
    }

	public StringFetcher getStrings() {
		return strings;
	}

	/** 
	 * Sets the StringFetcher used for the application's strings.
	 */
    public void setStrings(StringFetcher strings) {
    	this.strings = strings;
    }
    
    public enum ResetLevel {
        /** Cached data will be reset. */
        CACHES,
        
        /** Cached data, along with user settings, will be reset. */
        CACHES_AND_SETTINGS,
        
        /** All data, including documents folder, will be reset. */
        ALL_DATA
    };
    
    /** 
     * Erases all downloaded files and optionally actual application data, 
     * depending on the specified ResetLevel. Generally, you'll call this if it's
     * discovered that the downloaded files are corrupt, in which case the 
     * ResetLevel.CACHES value should be passed or application
     * settings are corrupt (ResetLevel.CACHES_AND_SETTINGS). The final option,
     * ResetLevel.ALL_DATA, should be used with care as it will clobber all app
     * data, including user data.
     */
    public static void resetApplicationData(ResetLevel level) {
        Log.i("Resetting application data. Level:%s", level.toString());
        
        switch (level) {
        case CACHES:
            Store.deleteAll(EnumSet.of(Store.StoreLocationType.CACHE));
            break;
        case CACHES_AND_SETTINGS:
            Log.i("Resetting settings to defaults");
            Preferences.deleteSharedPreferences();
            Store.deleteAll(EnumSet.of(Store.StoreLocationType.CACHE));
            break;
        // Like CACHES_AND_SETTINGS, this level also calls
        // Preferences.deleteSharedPreferences().
        case ALL_DATA:
            Log.i("Resetting settings to defaults");
            Preferences.deleteSharedPreferences();
            // Delete the custom application, documents and cache directories.
            Log.i("Deleting documents directory");
            Store.deleteAll(EnumSet.of(Store.StoreLocationType.APPLICATION, Store.StoreLocationType.DOCUMENTS, Store.StoreLocationType.CACHE));
            break;
        }
    }

    public interface BackPressedInterruptionListener {
        boolean shouldInterruptOnBackPressed();
    }
    
    @FunctionalInterface
    public interface Consumer<T> {
    	public void accept(T t);
    }
    
    /**
     * This adds a backInterrupter to the list of backInterrupters. Now when
     * the 'back' button is pressed, the backInterrupters are each asked if
     * the back action should be interrupted, and if any of them do, the 
     * rest of the normal back action is not executed.
     * 
     * @param interrupter Something that wants to interrupt 'back' actions.
     */
    public void addBackInterrupter(BackPressedInterruptionListener interrupter) {
        backInterruptionListeners.add(interrupter);
    }
    
    /**
     * This removes an backInterrupter from the list of backInterrupters.
     * @see #addBackInterrupter
     * @param interrupter
     */
    public void removeBackInterrupter(BackPressedInterruptionListener interrupter) {
        backInterruptionListeners.remove(interrupter);
    }
    
    /**
     * Called when the 'back' button is pressed. Will ask each 
     * BackPressedInterruptionListener whether it wants to interrupt. If no one wants to, 
     * then the default 'back' action will be performed. If any does, 'back' will be interrupted.
     * @see #addBackInterrupter
     * @see #removeBackInterrupter
     */
    @Override
    public void onBackPressed() {
        boolean interrupt = false;

        IterableList.FastIterator<BackPressedInterruptionListener> iterator = backInterruptionListeners.safeEnumerate();
        BackPressedInterruptionListener[] interuptListeners = iterator.get();
        for (BackPressedInterruptionListener listener : interuptListeners) {
            // Because || short-circuits, once one listener interrupts, the remaining listeners are
            // not asked.
            interrupt = interrupt || listener.shouldInterruptOnBackPressed();
        }
        iterator.finishIteration();
        if (!interrupt) {
            super.onBackPressed();
        }
    }

    private Runnable checkStorageSpaceRunnable;

    /**
     * Checks for 512KB of free storage
     * A dialog will pop up if there is not enough room, and will dismiss automatically
     * if enough room becomes available.
     * @return true if there is NOT enough space
     */
    public boolean checkStorageSpace() {
        return checkStorageSpace(512);
    }

    /**
     * Checks for free storage
     * A dialog will pop up if there is not enough room, and will dismiss automatically
     * if enough room becomes available.
     * @return whether the amount of free storage space is UNDER the requested amount
     */
    public boolean checkStorageSpace(final int kilobytesRequested) {
        return checkStorageSpace(kilobytesRequested,
            new Runnable() {
                public void run() {
                    if (warningAboutLowStorage == null) {
                        // Dereferences strings, so setStrings must have been called before this
                        // runs.
                        warningAboutLowStorage = DialogView.createDialog(DialogView.DialogType.OK, strings.getString("CSApplicationWarnLowSpace"));
                        warningAboutLowStorage.showModal();
                        warningAboutLowStorage = null;
                    }
                }
            },
            new Runnable() {
                public void run() {
                    if (warningAboutLowStorage != null) {
                        warningAboutLowStorage.dismiss();
                    }
                }
            });
    }

    /**
     * Checks for free storage
     * A dialog will pop up if there is not enough room, and will dismiss if enough room becomes available.
     * @return whether the amount of free storage space is UNDER the requested amount
     */
    public boolean checkStorageSpace(final int kilobytesRequested, final Runnable runOnInsufficientSpace, final Runnable runOnSufficientSpace) {
    	if(checkStorageSpaceRunnable == null) {
            // Registered only once, so the resume re-check keeps the arguments of the first call.
            // Later calls with other amounts or runnables do not change it. The check then repeats
            // on every resume.
            runBeforeResume(checkStorageSpaceRunnable = new Runnable() {
                public void run() {
                    checkStorageSpace(kilobytesRequested, runOnInsufficientSpace, runOnSufficientSpace);
                }
            });
        }

        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        // With 4096-byte blocks and 100 available, freeBytes is 409600. That is below the default
        // 512 × 1024 = 524288, so the method reports insufficient space and returns true.
        long freeBytes = blockSize * availableBlocks;

        if(freeBytes < kilobytesRequested * 1024) {
            if(runOnInsufficientSpace != null)
            	Director.runOnMainThread("insufficientSpace1", runOnInsufficientSpace);
            return true;
        } else if(warningAboutLowStorage != null && runOnSufficientSpace != null) {
            Director.runOnMainThread("insufficientSpace2", runOnSufficientSpace);
        }
        return false;
    }

    private DialogView warningAboutLowStorage;

    public String getComponentPackageName() {
        ComponentName comp = new ComponentName(getApplicationContext(), this.getClass());
        return comp.getPackageName();
    }
    
    public Size getScaledDisplaySize() {
        Size size = new Size();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        size.width = metrics.widthPixels;
        size.height = metrics.heightPixels;
        return size;
    }

    public boolean hasRatedThisVersion() {
        return false;
    }

    public void setSystemUI() {
        if (Director.getDirector() != null) {
            // Skipped while no Director exists. The flags request sticky immersive full screen:
            // status and navigation bars are hidden and content is laid out behind them.
            Director.runOnUiThread(() -> {
                    int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                    getWindow().getDecorView().setSystemUiVisibility(uiOptions);
            }, 0.1f);
        }
    }

    /**
     * Returns the login ID of the current user. Default will return null.
     */
    public String getLoginID() {
        return null;
    }

    public static enum GLAPIVersion {
        /**
         * Indicates support for OpenGL ES 1.0 (fixed function graphics).
         */
        OpenGLES10,
        
        /**
         * Indicates support for OpenGL ES 2.0 (programmable shaders).
         */
        OpenGLES20
    };

    /**
     * An inner, non-static class, so each instance refers to the activity. usingAdvertisingID is
     * true for a valid advertising ID or when limit-ad-tracking is on; optedOut mirrors
     * limit-ad-tracking.
     */
    public class DeviceUIDInfo {
        public boolean usingAdvertisingID;
        public boolean optedOut;
        public String deviceUID;

        public DeviceUIDInfo(boolean usingAdvertisingID, boolean optedOut, String uid) {
            this.usingAdvertisingID = usingAdvertisingID;
            this.optedOut = optedOut;
            this.deviceUID = uid;
        }
    }
}
