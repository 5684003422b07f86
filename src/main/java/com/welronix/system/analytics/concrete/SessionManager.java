/*
 * Tracks the app's analytics session through lifecycle callbacks and persists it. appCreated
 * closes any session left open by an earlier run and starts a new one. appResumed resumes the
 * current session, or ends it and starts another after a long gap. appPaused adds foreground time
 * and queues a background action, and appDestroyed ends the session. Each transition queues an
 * action on the shared AnalyticsQueue and writes the session to session.gz, while the lengths of
 * ended sessions are summed into a checksummed total kept in sessionTime.gz.
 */
package com.welronix.system.analytics.concrete;

import android.os.SystemClock;

import com.welronix.system.Preferences;
import com.welronix.system.analytics.concrete.action.BackgroundSessionAction;
import com.welronix.system.analytics.concrete.action.EndSessionAction;
import com.welronix.system.analytics.concrete.action.ResumeSessionAction;
import com.welronix.system.analytics.concrete.action.SetAppConfigAction;
import com.welronix.system.analytics.concrete.action.StartSessionAction;
import com.welronix.system.saving.Store;
import com.welronix.system.saving.ordered.OrderedStateLoader;
import com.welronix.system.saving.ordered.OrderedStateSaver;
import com.welronix.system.time.Timestamp;
import com.welronix.ui.Director;
import com.welronix.util.ExtendedDataInputStream;
import com.welronix.util.ExtendedDataOutputStream;

public class SessionManager {
	/**
	 * Used twice: as the delay passed when scheduling a deferred save, and as the minimum gap in
	 * milliseconds (15 × 1000 = 15000) since the last save before that deferred save writes.
	 */
	private static final int SAVE_TIME_DELAY_SECONDS = 15;
	/**
	 * A resume whose gap since the session's latest time exceeds 30 × 1000 = 30000 ms ends the old
	 * session and starts a new one.
	 */
	private static final int NEW_SESSION_DELAY_SECONDS = 30;
	/**
	 * Legacy preferences name, read only when sessionTime.gz is absent.
	 */
	private static final String OLD_TOTAL_SESSION_TIME_STORE = "AppInstanceInfo";
	private static final String TOTAL_SESSION_TIME_STORE = "sessionTime.gz";
	private static final String SESSION_STORE = "session.gz";

	private AnalyticsQueue queue;
	private Session currentSession;
	/**
	 * Elapsed-realtime millis of the last successful session save; the deferred save reads it to
	 * decide whether to skip writing.
	 */
	private long lastSave;
	/**
	 * Guarded by this object's monitor; true while a deferred save is pending, so at most one is
	 * queued at a time.
	 */
	private boolean saveScheduled;

	/**
	 * Sum of the lengths of ended sessions, loaded at construction and rewritten to sessionTime.gz
	 * each time a session ends.
	 */
	private long totalSessionMillis;

	public SessionManager(AnalyticsQueue queue) {
		this.queue = queue;
		// Restores the session saved by an earlier run, or null if none was stored or it was
		// unreadable; appCreated then decides whether it must be ended.
		currentSession = loadCurrentSession();

		loadTotalSessionTime();
	}

	public Session getCurrentSession() {
		return currentSession;
	}

	public void appCreated() {
		// End any previous session that was left open, then start a fresh one
		Session newSession = currentSession;
		currentSession = null;
		// A session with no end time was not closed by endSession; it is ended at its own latest
		// time, and since that equals the end time, endSession adds no further length.
		if (newSession != null && newSession.getEndTime() == null) {
			if (newSession.getLatestTime() != null) {
				endSession(newSession, newSession.getLatestTime());
			} else {
				AnalyticsLog.e("Previous session not backgrounded: %s", new Exception("Previous session not backgrounded"),
						newSession);
			}
		}
		newSession(new Timestamp(SystemClock.elapsedRealtime(), Timestamp.TimestampType.ELAPSED_REALTIME));
	}

	public void appResumed() {
		Timestamp now = new Timestamp(SystemClock.elapsedRealtime(), Timestamp.TimestampType.ELAPSED_REALTIME);
		if (currentSession == null) {
			AnalyticsLog.e("No current session on app resume", new Exception("No current session on app resume"));
			newSession(now);
		} else {

			// Example: latest time 100000 and now 140000 give a 40000 ms gap, over 30000, so the
			// old session ends at 100000 and a new one starts; a 20000 ms gap resumes instead. A
			// zero latest timestamp never triggers a new session.
			if (currentSession.getLatestTime() != null && currentSession.getLatestTime().getElapsedRealtimeTimestamp() != 0
					&& now.getElapsedRealtimeTimestamp() - currentSession.getLatestTime().getElapsedRealtimeTimestamp() > NEW_SESSION_DELAY_SECONDS
							* 1000) {
				endSession(currentSession, currentSession.getLatestTime());
				newSession(now);
			} else {
				// Marks the start of this foreground stretch; appPaused measures from it.
				currentSession.setResumedTimestamp(now.getElapsedRealtimeTimestamp());
				currentSession.setLatestTime(now);
				ResumeSessionAction action = new ResumeSessionAction();
				action.setTimestamp(now);
				queue.add(action);
			}
		}
	}

	public void updateLatestTime(Timestamp latestTime) {
		if (currentSession != null) {
			// Set outside the lock; only the save scheduling below is synchronized.
			currentSession.setLatestTime(latestTime);
			synchronized (this) {
				if (!saveScheduled) {
					saveScheduled = true;
					Director.runOnUiThread(new Runnable() {
						public void run() {
							synchronized (SessionManager.this) {
								saveScheduled = false;
								// Skips the write if any save happened within the last 15000 ms;
								// the flag is cleared first so a later update can schedule again.
								if (SystemClock.elapsedRealtime() - lastSave < SAVE_TIME_DELAY_SECONDS * 1000) {
									return;
								}
							}
							// Reads currentSession when the task runs, so it saves whichever
							// session is current at that moment, outside the lock.
							saveCurrentSession(currentSession);
						}
					}, SAVE_TIME_DELAY_SECONDS);
				}
			}
		}
	}

	public void appPaused() {
		Timestamp now = new Timestamp(SystemClock.elapsedRealtime(), Timestamp.TimestampType.ELAPSED_REALTIME);
		// Recovers by starting a session at now; its resumed timestamp then equals now, so the
		// check below fails and only logs.
		if (currentSession == null) {
			AnalyticsLog.e("No current session on app pause", new Exception("No current session on app pause"));
			newSession(now);
		}
		currentSession.setLatestTime(now);

		// Example: resumed at 5000 and paused at 65000 adds 60000 ms. A zero resumed timestamp
		// means the session is already backgrounded, so time is not added twice.
		if (currentSession.getResumedTimestamp() > 0 && currentSession.getResumedTimestamp() < now.getElapsedRealtimeTimestamp()) {
			currentSession.incrementLengthInMillis((int) (now.getElapsedRealtimeTimestamp() - currentSession.getResumedTimestamp()));
		} else {
			AnalyticsLog.e("Invalid resumedTimestamp on appPaused: %d", new Exception("Invalid resumedTimestamp on appPaused"),
					currentSession.getResumedTimestamp());
		}

		// Zero marks the session as backgrounded; endSession and the next appPaused test for it.
		currentSession.setResumedTimestamp(0);

		saveCurrentSession(currentSession);

		// Reports whole seconds of total length, truncating: 60999 ms gives 60.
		BackgroundSessionAction action = new BackgroundSessionAction(currentSession.getLengthInMillis() / 1000);
		action.setTimestamp(now);
		queue.add(action);

	}

	public void appDestroyed() {
		if (currentSession == null) {
			AnalyticsLog.e("No current session on app destroy", new Exception("No current session on app destroy"));
		} else {
			// The latest time, normally set by appPaused, is used as the end so that background
			// time is excluded.
			Timestamp backgroundedTime = currentSession.getLatestTime();
			if (backgroundedTime == null) {
				backgroundedTime = new Timestamp(SystemClock.elapsedRealtime(), Timestamp.TimestampType.ELAPSED_REALTIME);
				AnalyticsLog.e("No backgroundedTime on app destroy", new Exception("No backgroundedTime on app destroy"));
			}
			endSession(currentSession, backgroundedTime);
		}
	}

	private void newSession(Timestamp sessionTime) {
		Session newSession = new Session();
		newSession.setAppSessionID(Session.newAppSessionID());
		newSession.setStartTime(sessionTime);
		// The session starts in the foreground, and appPaused will count time from here.
		newSession.setResumedTimestamp(sessionTime.getElapsedRealtimeTimestamp());
		newSession.setLatestTime(sessionTime);

		StartSessionAction action = new StartSessionAction(newSession.getAppSessionID());
		// The session becomes current and is saved before its start action is queued.
		currentSession = newSession;
		saveCurrentSession(currentSession);
		queue.add(action);

		// A set-config action follows the start action only when an app config ID is known.
		if (AppInstanceInfo.getCurrentAppInstanceInfo() != null
				&& AppInstanceInfo.getCurrentAppInstanceInfo().getAppConfigID() != null) {
			queue.add(new SetAppConfigAction(AppInstanceInfo.getCurrentAppInstanceInfo().getAppConfigID().longValue()));
		}
	}

	private void endSession(Session session, Timestamp endTime) {
		// This assumes that the session was already ended as of session.getLatestTime()
		session.setEndTime(endTime);

		// Adds time only if the session was still in the foreground and the end differs from its
		// latest time and comes after the resume point. Example: resumed at 10000 and ended at
		// 25000 adds 15000 ms.
		if (session.getResumedTimestamp() > 0 && !endTime.equals(session.getLatestTime())
				&& endTime.getElapsedRealtimeTimestamp() > session.getResumedTimestamp()) {
			session.incrementLengthInMillis((int) (endTime.getElapsedRealtimeTimestamp() - session.getResumedTimestamp()));
		}
		session.setResumedTimestamp(0);

		// Folds the full session length into the persisted total before reporting it.
		incrementTotalSessionMillis(session.getLengthInMillis());
		// Length is reported in whole seconds, e.g. 15000 ms gives 15.
		EndSessionAction action = new EndSessionAction(session.getLengthInMillis() / 1000);
		action.setTimestamp(endTime);
		queue.add(action);

		// Saved with its end time so that a later appCreated sees it as closed.
		saveCurrentSession(session);
	}

	private static Session loadCurrentSession() {
		byte[] savedData = Store.readData(SESSION_STORE, Store.StoreLocationType.APPLICATION);
		Session currentSession = null;
		if (savedData != null) {
			try {
				OrderedStateLoader loader = new OrderedStateLoader(savedData);
				ExtendedDataInputStream stream = loader.getStream();
				int version = loader.getDataVersion();
				// Only data version 1, the version saveCurrentSession writes, is accepted; any
				// other version yields no session.
				if (version != 1) {
					AnalyticsLog.e("Invalid session data version: %d", new Exception("Invalid session data version"), version);
				} else {
					long sessionAppID = stream.readUnsignedInt();
					// A zero ID, which saveCurrentSession writes for a null session, means no
					// session was stored.
					if (sessionAppID > 0) {
						currentSession = new Session();
						Object checkInfo = currentSession.read(sessionAppID, stream, true, false);
						// The checksum stored after the body must equal the one recomputed from
						// the read check info; otherwise the data is discarded.
						if (currentSession.check(checkInfo) != stream.readLong()) {
							AnalyticsLog.e("session checksum failed: %s", new Exception("session checksum failed"), currentSession);
							currentSession = null;
						}
					}
				}
			} catch (Exception e) {
				// Any exception while parsing yields null rather than failing construction.
				AnalyticsLog.e("Unable to read info from session file", e);
				currentSession = null;
			}
		}
		return currentSession;
	}

	private void saveCurrentSession(Session session) {
		try {
			OrderedStateSaver saver = new OrderedStateSaver(1, 32);
			ExtendedDataOutputStream stream = saver.getStream();
			if (session != null) {
				Long now = SystemClock.elapsedRealtime();
				// The check info returned by the write feeds the checksum that follows the body.
				Object checkInfo = session.write(stream, now, true, false);
				stream.writeLong(session.check(checkInfo));
			} else {
				stream.writeUnsignedInt(0);
			}
			Store.writeData(saver.getData(), SESSION_STORE, Store.StoreLocationType.APPLICATION, true);
			// Updated only after a successful write; a failure leaves it unchanged, so the next
			// deferred save is not skipped.
			lastSave = SystemClock.elapsedRealtime();
		} catch (Exception e) {
			AnalyticsLog.e("Unable to save session file", e);
		}
	}

	private void loadTotalSessionTime() {
		boolean deleteOld = false;
		// The current store is preferred, and the legacy preferences are consulted only when it
		// does not exist.
		if (Store.dataExists(TOTAL_SESSION_TIME_STORE, Store.StoreLocationType.APPLICATION)) {
			byte[] savedData = Store.readData(TOTAL_SESSION_TIME_STORE, Store.StoreLocationType.APPLICATION);
			if (savedData != null) {
				try {
					OrderedStateLoader loader = new OrderedStateLoader(savedData);
					if (loader.getDataVersion() == 1) {
						totalSessionMillis = loader.readLong();
						long totalSessionCheck = loader.readLong();
						// A mismatch is only logged, and the loaded total is kept.
						if (totalSessionCheck != checkTotalSessionMillis()) {
							AnalyticsLog.e("sessionTime checksum failed: %d",
									new Exception("sessionTime checksum failed"), totalSessionMillis);
						}
						// Set whenever version-1 data was read, so the legacy store is cleared
						// below.
						deleteOld = true;
					} else {
						AnalyticsLog.e("Invalid sessionTime data version: %d",
								new Exception("Invalid sessionTime data version"), loader.getDataVersion());
						totalSessionMillis = 0;
					}
				} catch (Exception e) {
					AnalyticsLog.e("Unable to read info from sessionTime file", e);
					totalSessionMillis = 0;
				}
			}
		} else if (Store.dataExists(OLD_TOTAL_SESSION_TIME_STORE, Store.StoreLocationType.APPLICATION)) {
			try {
				totalSessionMillis = Preferences.getPreferences(OLD_TOTAL_SESSION_TIME_STORE).getLong("TotalSessionTime");
				deleteOld = true;
			} catch (Exception e) {
				AnalyticsLog.e("Unable to read from old session time file", e);
				totalSessionMillis = 0;
			}
		}

		try {
			if (deleteOld && Store.dataExists(OLD_TOTAL_SESSION_TIME_STORE, Store.StoreLocationType.APPLICATION)) {
				Store.writeData(null, OLD_TOTAL_SESSION_TIME_STORE, Store.StoreLocationType.APPLICATION);
			}
		} catch (Exception e) {
			AnalyticsLog.e("Unable to delete old session time file", e);
		}
	}

	private void incrementTotalSessionMillis(int millisIncrement) {
		// Memory is updated first, so if the write fails the in-memory total stays increased.
		totalSessionMillis += millisIncrement;
		try {
			// Version 1 with the total followed by its checksum, the layout loadTotalSessionTime
			// reads.
			OrderedStateSaver saver = new OrderedStateSaver(1, 16);
			saver.write(totalSessionMillis);
			saver.write(checkTotalSessionMillis());
			Store.writeData(saver.getData(), TOTAL_SESSION_TIME_STORE, Store.StoreLocationType.APPLICATION, true);
		} catch (Exception e) {
			AnalyticsLog.e("Unable to save session time file", e);
		}
	}

	private long checkTotalSessionMillis() {
		// Example: 100 gives 50 + 14 + 1 = 65.
		return (totalSessionMillis / 2) + (totalSessionMillis / 7) + (totalSessionMillis % 11);
	}

	public long getTotalSessionMillis() {
		// Adds the current session's own figure to the ended-session total, or zero when there is
		// no current session.
		return totalSessionMillis + (currentSession != null ? currentSession.getTotalSessionMillis() : 0);
	}
}
