/*
 * Abstract sign-in and connection contract with one process-wide instance, which must be installed
 * through setInstance before getInstance returns anything but null. Subclasses implement sign-in
 * state, prompts and connection locking keyed by a lock object. They may also override
 * createSaveBacking to choose where user data is stored.
 */
package com.welronix.pbachallenge.gameservices;

import com.welronix.pbachallenge.userdata.FileSystemSaveBacking;
import com.welronix.pbachallenge.userdata.SaveBacking;

public abstract class ServicesManager {

	public static final String AUTHENTICATION_ATTEMPT_FINISHED_NOTIFICATION = "CSServicesManagerAuthenticationFinished";
	public static final String AUTHENTICATION_CHANGED_NOTIFICATION = "CSServicesManagerAuthenticationChanged";
	private static ServicesManager instance;

	public static ServicesManager getInstance() {
		return instance;
	}

	public static void setInstance(ServicesManager instance) {
		ServicesManager.instance = instance;
	}

	private SaveBacking saveBacking;

	public SaveBacking getSaveBacking() {
		// The backing is built on first call and reused afterwards, so for calls from one thread
		// createSaveBacking runs at most once per manager.
		if (saveBacking == null) {
			saveBacking = createSaveBacking();
		}
		return saveBacking;
	}

	protected SaveBacking createSaveBacking() {
		return new FileSystemSaveBacking();
	}

	public abstract void signIn();

	public abstract void signOut();

	public abstract boolean getSignedIn();

	public abstract boolean getSignsInAutomatically();

	public abstract boolean getSigningIn();

	public abstract boolean isSigningUserBackIn();

	public abstract void promptSignIn(Runnable callback);

	public abstract void uiAvailable();

	public abstract void lockConnection(Object lockObject);

	public abstract void unlockConnection(Object lockObject);
}
