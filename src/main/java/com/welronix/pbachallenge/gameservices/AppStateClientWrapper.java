package com.welronix.pbachallenge.gameservices;

// A platform-independent interface to a service which can load and merge state-data for a particular user
// The service has functionality for dealing with conflicts in the state between client and server
public abstract class AppStateClientWrapper {
	/**
	 * Status codes passed to onStateLoaded. Zero means success.
	 */
	public static final int STATUS_OK = 0;
    public static final int STATUS_WRITE_SIZE_EXCEEDED = 2001;
    public static final int STATUS_STATE_KEY_NOT_FOUND = 2002;

	public static interface OnStateLoadedListener {
		public void onStateLoaded(int statusCode, int stateKey, byte[] data);
		
		/**
		 * Gives both the local and the server copy of the data. resolvedVersion is what
		 * resolveState takes back with the chosen data.
		 */
		public void onStateConflict(int stateKey, String resolvedVersion, byte[] localContents, byte[] serverContents);
	}

	// *** Static information
	private static AppStateClientWrapper instance;
	
	public static void setAppStateClientWrapper( AppStateClientWrapper instance ) {
		AppStateClientWrapper.instance = instance;
	}
	
	/**
	 * Returns null until setAppStateClientWrapper has been called.
	 */
	public static AppStateClientWrapper getInstance() {
		return instance;
	}

	// *** load, update and resolveState
	public abstract void loadState( OnStateLoadedListener listener, int stateKey );

	public abstract void updateStateImmediate( OnStateLoadedListener listener, int stateKey, byte[] data );

	public abstract void resolveState( OnStateLoadedListener listener, int stateKey, String resolvedVersion, byte[] data );
}
