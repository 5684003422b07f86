/*
 * Puts in a cloud client that only records load requests, seeds both the unsubmitted and the
 * pending file in the Store, and has the tracker check for new data. The recorded listener is then
 * answered with server bytes unlike the pending copy. The unsubmitted file must survive, the
 * pending one must be gone, and the tracker must report no upload in flight.
 */
package com.welronix.pbachallenge.gameservices;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.welronix.system.saving.Store;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A server copy that differs from the copy being sent, while a newer unsubmitted copy waits: the
 * copy being sent is dropped, on disk and in the tracker alike.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSaveFileTrackerTest {
	@Test
	public void pendingCopyIsDroppedWhenTheServerDiffersAndANewerCopyWaits() throws Exception {
		Store.setContext(RuntimeEnvironment.getApplication());
		Store.writeData("newer".getBytes(StandardCharsets.UTF_8), "cloud_games_unsubmitted");
		Store.writeData("sent".getBytes(StandardCharsets.UTF_8), "cloud_games_pending");
		LinkedBlockingQueue<AppStateClientWrapper.OnStateLoadedListener> loads = new LinkedBlockingQueue<>();
		// Load requests are queued so the test can answer them itself; writes and resolves do
		// nothing.
		AppStateClientWrapper.setAppStateClientWrapper(new AppStateClientWrapper() {
			@Override public void loadState(OnStateLoadedListener listener, int stateKey) {
				loads.offer(listener);
			}
			@Override public void updateStateImmediate(OnStateLoadedListener listener, int stateKey, byte[] data) {
			}
			@Override public void resolveState(OnStateLoadedListener listener, int stateKey, String resolvedVersion, byte[] data) {
			}
		});
		try {
			CloudSaveFileTracker tracker = new CloudSaveFileTracker("games", 1, (saveData, userData) -> {});
			tracker.checkForNewData();
			// poll waits up to ten seconds for the tracker's load request; if none comes, it
			// returns null and the call fails with a NullPointerException.
			loads.poll(10, TimeUnit.SECONDS).onStateLoaded(AppStateClientWrapper.STATUS_OK, 1, "other".getBytes(StandardCharsets.UTF_8));

			assertNotNull(Store.readData("cloud_games_unsubmitted"));
			assertFalse(Store.dataExists("cloud_games_pending"));
			assertFalse(tracker.checkIfCurrentFileIsUploading());
		} finally {
			// Unsets the client so later tests do not reach this one.
			AppStateClientWrapper.setAppStateClientWrapper(null);
		}
	}
}
