/*
 * Adapts Google Play AppStateManager requests to the game's OnStateLoadedListener interface. Each
 * of the update, load and resolve methods issues its request on the shared API client from
 * GoogleGameServicesInterface. Each attaches a callback from wrapStateLoadedListener, which
 * forwards a conflict or a loaded result to the listener along with the slot key used for the
 * request.
 */
package com.welronix.pbachallenge.gameservices.google;

import com.welronix.system.crashreport.Asserts;
import com.google.android.gms.appstate.AppStateManager;
import com.google.android.gms.common.api.ResultCallback;

public class AppStateClientWrapper extends com.welronix.pbachallenge.gameservices.AppStateClientWrapper {

	public AppStateClientWrapper() {}
	
	/**
	 * The slot is captured here rather than read from the result, so every listener call reports
	 * the key the caller asked for.
	 */
	private ResultCallback<AppStateManager.StateResult> wrapStateLoadedListener(
			final OnStateLoadedListener listener,
			final int cloudSlot) {
		return new ResultCallback<AppStateManager.StateResult>() {
			@Override
			public void onResult(AppStateManager.StateResult result) {
				AppStateManager.StateConflictResult conflict = result.getConflictResult();
				AppStateManager.StateLoadedResult success = result.getLoadedResult();
				// Together with the next assert, this expects exactly one of the two results to be
				// present per callback.
				Asserts.CSAssert(conflict == null || success == null, "Google's documentation is full of lies: both a conflict and a successful result returned.");
				Asserts.CSAssert(conflict != null || success != null, "No result returned.");
				if (conflict != null) {
					// The resolved version given here is what a caller passes back to
					// resolveState, together with its merged data, to settle the conflict.
					listener.onStateConflict(cloudSlot, 
							conflict.getResolvedVersion(), 
							conflict.getLocalData(), 
							conflict.getServerData());
				}
				if (success != null) {
					// The status code goes first, so the listener can tell a failed load from a
					// real one before using the data.
					listener.onStateLoaded(
							success.getStatus().getStatusCode(), 
							cloudSlot, 
							success.getLocalData());
				}
			}
		};
	}
	
	@Override
	public void updateStateImmediate(OnStateLoadedListener listener,
			int stateKey, byte[] newData) {
		AppStateManager.updateImmediate(GoogleGameServicesInterface.getApiClient(), stateKey, newData).setResultCallback(wrapStateLoadedListener(listener, stateKey));
	}

	@Override
	public void loadState(OnStateLoadedListener listener, int stateKey) {
		AppStateManager.load(GoogleGameServicesInterface.getApiClient(), stateKey).setResultCallback(wrapStateLoadedListener(listener, stateKey));
	}

	@Override
	public void resolveState(OnStateLoadedListener listener, int stateKey,
			String resolvedVersion, byte[] resolvedData) {
		AppStateManager.resolve(GoogleGameServicesInterface.getApiClient(), stateKey, resolvedVersion, resolvedData).setResultCallback(wrapStateLoadedListener(listener, stateKey));
	}

}
