/*
 * Schedules delivery of queued analytics batches using two background threads that share this
 * timer's monitor. The send thread promotes nextRequest to currentRequest once its start time
 * arrives, pulls batches from the queue, posts them through the client, and chooses the next start
 * time from the result. The cancel thread sleeps until the deadline of the current or next request
 * and disconnects the client if that request is still running past its maxDuration. All request
 * fields are changed under the timer's lock, followed by notifyAll so both threads re-evaluate.
 * start must run before anything is sent; stop flushes pending work quickly and waits for both
 * threads to exit.
 */
package com.welronix.system.analytics.concrete;

import android.os.SystemClock;

import com.welronix.system.Preferences;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.util.List;
import java.util.Map;

public class AnalyticsTimer {
	
	/**
	 * Regulates when queued batches are sent to the server. A send thread runs the requests and a
	 * cancel thread disconnects a request that runs past its maximum duration.
	 * 
	 *  1) whenever important actions are queued, a send is scheduled as soon as the minimum delay allows.
	 *  2) after a successful send, the next request waits NORMAL_DELAY_MILLIS, or MIN_DELAY_MILLIS if more is pending.
	 *  3) server errors and missing connections back off in steps of NORMAL_DELAY_MILLIS.
	 */
	private static int NORMAL_DELAY_MILLIS = 300000;
	/**
	 * Used as maxDuration while stopping, so the cancel thread gives up on a shutdown send after 5
	 * seconds instead of 30.
	 */
	private static final int FAST_DURATION = 5000;
	private static final int NORMAL_DURATION = 30000;
	private static final int MIN_DELAY_MILLIS = 2000;
	private static final String OLD_RESUME_SUBMIT_ACTIONS_PREFERENCES_KEY = "ConcreteAnalyticsResumeSubmitActionsMillis";
	
	/**
	 * Highest batch ID an important action asked to have delivered; 0 means nothing is
	 * outstanding.
	 */
	private long batchIDToSendThrough;
	private AnalyticsClient client;
	private AnalyticsQueue queue;
	private SendThread sendThread;
	private CancelThread cancelThread;
	/**
	 * currentRequest is the request being sent or awaiting retry, nextRequest is the scheduled
	 * one, and lastRequest is the last successful one, which spaces out the following request.
	 */
	private RequestInfo currentRequest;
	private RequestInfo nextRequest;
	private RequestInfo lastRequest;
	private boolean running;
	private boolean pausedForTesting = false;
	/**
	 * Delay applied after a send finishes before the next request may start; it is set from the
	 * send result.
	 */
	private long waitTime;
	
	public AnalyticsTimer(AnalyticsClient client, AnalyticsQueue queue) {
		this.client = client;
		this.queue = queue;
		// Important actions added to this queue trigger importantActionAdded, which requests an
		// early send.
		NotificationCenter.getDefaultCenter().addObserver(this, "importantActionAdded", "AnalyticsQueueActionAddedNotification", queue);
	}
	
	public void start() {
		synchronized (this) {
			if (!running) {
				running = true;
				nextRequest = null;
				currentRequest = null;
				// A thread clears its own field when it exits, so a start after stop has finished
				// creates new threads, while a start during stop reuses threads that are still
				// looping.
				if (sendThread == null) {
					sendThread = new SendThread();
					sendThread.start();
				}
				if (cancelThread == null) {
					cancelThread = new CancelThread();
					cancelThread.start();
				}
			}
			// Runs even when already running, so every start schedules a request at the earliest
			// allowed time.
			send();
		}
		Preferences.getSharedPreferences().remove(OLD_RESUME_SUBMIT_ACTIONS_PREFERENCES_KEY);
	}
	
	public synchronized void stop() {
		// A timer paused for testing ignores stop.
		if (running && !pausedForTesting) {
			if (currentRequest != null) {
				// Use these values to speed up the timing.
				currentRequest.maxDuration = FAST_DURATION;
				long now = SystemClock.elapsedRealtime();
				if (currentRequest.startTimestamp > now) {
					currentRequest.startTimestamp = now;
				}
			} else {
				// With nothing in flight, one final fast request is scheduled so queued actions
				// are flushed before the threads exit.
				nextRequest = new RequestInfo(getMinimumDelayForNextRequest(), FAST_DURATION);
			}
			running = false;
			notifyAll();
			// Waits up to 10 times 3 seconds, returning early if start was called again or both
			// requests and both threads are gone.
			for (int attempt = 0; attempt < 10; attempt++) {
				try {
					wait(3000);
				} catch (Exception e) {
					AnalyticsLog.w("Exception thrown while waiting in AnalyticsTimer.stop(). %s", e.toString());
				}
				if (running || (currentRequest == null && nextRequest == null && cancelThread == null && sendThread == null)) {
					return;
				}
			}
			AnalyticsLog.e("Max attempts reached in AnalyticsTimer.stop()", 
					new Exception("Max attempts reached in AnalyticsTimer.stop()"));
		}
	}
	
	// Callers must hold the lock to prevent race conditions on the request objects.
	private long getMinimumDelayForNextRequest() {
		long now = SystemClock.elapsedRealtime();
		long nextRequestMinimumStart = now; 
		if (currentRequest != null) {
			nextRequestMinimumStart = now + MIN_DELAY_MILLIS;
		} else if (lastRequest != null) {
			nextRequestMinimumStart = Math.max(now, (lastRequest.startTimestamp + lastRequest.duration + MIN_DELAY_MILLIS));
		}
		return nextRequestMinimumStart;
	}

	public synchronized void send() {
		// Replaces any scheduled request but keeps its maxDuration, so a FAST_DURATION set by stop
		// survives another send call.
		nextRequest = new RequestInfo(getMinimumDelayForNextRequest(), 
				(nextRequest == null ? NORMAL_DURATION : nextRequest.maxDuration));
		notifyAll();
	}
	
	private synchronized void sendThrough(long batchID) {
		// Keeps the furthest batch requested so far, so an earlier, smaller ID never lowers the
		// target.
		batchIDToSendThrough = Math.max(batchID, batchIDToSendThrough);
		send();
	}
	
	public void importantActionAdded(Notification note) {
		// The queue's notification carries the batch ID as a Long under this key.
		long batchID = ((Long)note.getUserInfo().get("AnalyticsQueueBatchID")).longValue();
		sendThrough(batchID);
	}
	
	public boolean areBackgroundThreadsRunning() {
		// True while either thread is still alive; the fields are read without the lock.
		return (cancelThread != null || sendThread != null);
	}
	
	public long getCurrentRequestStartTime() {
		// 0 stands for no request; the other values are elapsedRealtime timestamps.
		return (currentRequest == null ? 0 : currentRequest.startTimestamp);
	}
	
	public long getNextRequestStartTime() {
		return (nextRequest == null ? 0 : nextRequest.startTimestamp);
	}
	
	public long getLastRequestStartTime() {
		return (lastRequest == null ? 0 : lastRequest.startTimestamp);
	}
	
	public void pauseForTesting() {
		// While paused, the send thread starts no requests and stop does nothing.
		pausedForTesting = true;
	}
	
	public void resumeForTesting() {
		pausedForTesting = false;
		send();
	}
	
	public void testingSetNormalDelayAsSeconds(int delaySeconds) {
		// Changes the static delay shared by every instance and pushes a scheduled request to now
		// plus the new delay.
		NORMAL_DELAY_MILLIS = delaySeconds * 1000;
		synchronized (this) {
			waitTime = NORMAL_DELAY_MILLIS;
			if (nextRequest != null) {
				nextRequest.startTimestamp = SystemClock.elapsedRealtime() + waitTime;
			}
			notifyAll();
		}
	}
	
	private class CancelThread extends Thread {
		@Override
		public void run() {
			while (true) {
				long millisToWait = 0;
				try {
					// Disconnect a request that has run past its maximum duration.
					synchronized (AnalyticsTimer.this) {
						// Exits when it is no longer the registered thread or when stopped with
						// nothing pending, notifying so stop's wait sees the change.
						if (cancelThread != Thread.currentThread() || (!running && nextRequest == null && currentRequest == null)) {
							if (cancelThread == Thread.currentThread()) {
								cancelThread = null;
							}
							AnalyticsTimer.this.notifyAll();
							return;
						}
						long currentTime = SystemClock.elapsedRealtime();
						if (currentRequest != null) {
							// Example: start 1000 and maxDuration 30000 cause a disconnect once
							// the clock passes 31000, then a recheck 2 seconds later.
							if (!currentRequest.completed && currentTime > currentRequest.startTimestamp + currentRequest.maxDuration) {
								client.disconnect();
								millisToWait = MIN_DELAY_MILLIS;
							} else {
								// Otherwise sleeps until the request's deadline, which for a retry
								// not yet started lies maxDuration past its start.
								long timeTillStart = currentRequest.startTimestamp - currentTime;
								millisToWait = timeTillStart + currentRequest.maxDuration;
							}
						} else if (nextRequest != null) {
							long timeTillStart = nextRequest.startTimestamp - currentTime;
							millisToWait = timeTillStart + nextRequest.maxDuration;
						} else if (running) {
							millisToWait = MIN_DELAY_MILLIS;
						}
					}
				} catch (Exception e) {
					AnalyticsLog.e("Unexpected exception in CancelThread. %s", e, e.toString());
				}
				try {
					synchronized (AnalyticsTimer.this) {
						// A past deadline or an idle stopped timer gives zero or less; wait(0)
						// would block until notified, so 2 seconds is used instead.
						if (millisToWait <= 0) {
							millisToWait = MIN_DELAY_MILLIS;
						}
						AnalyticsTimer.this.wait(millisToWait);
					}
				} catch (Exception e) {
					AnalyticsLog.w("Exception thrown while waiting in CancelThread. %s", e.toString());
				}
			}
		}
	}
	
	private class SendThread extends Thread {
		
		@Override
		public void run() {
			while (true) {
				Map<String, Object> postFailedResult = null;
				RequestInfo requestToRun = null;
				try {
					synchronized (AnalyticsTimer.this) {
						if (sendThread != Thread.currentThread() || (!running && nextRequest == null && currentRequest == null)) {
							if (sendThread == Thread.currentThread()) {
								sendThread = null;
							}
							AnalyticsTimer.this.notifyAll();
							return;
						}
					
						long currentTime = SystemClock.elapsedRealtime();
						
						// A current request is one whose send failed; it is rerun once its
						// rescheduled start arrives.
						if (currentRequest != null && currentTime >= currentRequest.startTimestamp && !pausedForTesting) {
							requestToRun = currentRequest;
						} else if (currentRequest == null && nextRequest != null && currentTime >= nextRequest.startTimestamp && !pausedForTesting) {
							requestToRun = currentRequest = nextRequest;
							nextRequest = null;
						} else {
							try {
								long waitMillis;
								if (currentRequest != null) {
									waitMillis = currentRequest.startTimestamp - currentTime;
								} else if (nextRequest != null) {
									waitMillis = nextRequest.startTimestamp - currentTime;
								} else {
									// Nothing is scheduled, so it wakes every 30 seconds to look
									// again.
									waitMillis = NORMAL_DURATION;
								}
								// Wait a long time if paused for testing. Resuming will notify when done.
								if (pausedForTesting) {
									waitMillis = NORMAL_DURATION;
								}
								AnalyticsTimer.this.wait(waitMillis);
							} catch (Exception e) {
								AnalyticsLog.w("Exception thrown while waiting in SendThread. %s", e.toString());
							}
							continue;
						}
						// Records the real start so the cancel thread measures maxDuration from
						// here, and wakes it to recompute its deadline.
						requestToRun.completed = false;
						requestToRun.startTimestamp = currentTime;
						AnalyticsTimer.this.notifyAll();
					}
				
					// Network work happens outside the lock so send, stop and the cancel thread's
					// disconnect can proceed meanwhile.
					List<BatchSummary> summaries = queue.getAndProcessBatchesForSending();
					postFailedResult = client.send(summaries);
					
					long currentTime = SystemClock.elapsedRealtime();
					requestToRun.duration = (int) (currentTime - requestToRun.startTimestamp);
					
					Integer unavailable = (Integer)postFailedResult.get("AnalyticsUnavailable");
					if (unavailable != null) {
						// The server's value is in seconds, e.g. 60 gives 60000 ms; zero or less
						// gives twice the normal delay.
						waitTime = unavailable.intValue() > 0 ? (unavailable.intValue() * 1000) : (NORMAL_DELAY_MILLIS * 2);
					} else if (postFailedResult.get("Error") != null) {
						String errorResponse = (String)postFailedResult.get("Error");
						// In each error case currentRequest stays set, so the same request is
						// retried after waitTime.
						if (errorResponse.startsWith("Bad response code: 5") || errorResponse.contains("No Connection")) {
							incrementWaitTime();
						} else if (errorResponse.startsWith("Client Error: ")) {
							waitTime = NORMAL_DELAY_MILLIS;
						} else {
							waitTime = MIN_DELAY_MILLIS;
						}
					} else {
						queue.batchesSentSuccessfully(summaries);
						synchronized (AnalyticsTimer.this) {
							lastRequest = requestToRun;
							currentRequest = null;
							// Success waits the normal delay unless another send was requested
							// while this one was in flight.
							waitTime = (running && nextRequest == null ? NORMAL_DELAY_MILLIS : MIN_DELAY_MILLIS);
							if (batchIDToSendThrough > 0) {
								boolean foundBatchID = false;
								// The requested batch counts as delivered once a NORMAL or DROPPED
								// summary ends at or after it; otherwise more remains and the next
								// send comes after the minimum delay.
								for (BatchSummary summary : summaries) {
									if ((summary.getBatchType() == BatchSummary.BatchType.NORMAL || summary.getBatchType() == BatchSummary.BatchType.DROPPED)
											&& summary.getEndBatchID() >= batchIDToSendThrough) {
										foundBatchID = true;
										batchIDToSendThrough = 0;
										break;
									}
								}
								if (!foundBatchID) {
									waitTime = MIN_DELAY_MILLIS;
								}
							}
						}
					}
				} catch (Exception e) {
					AnalyticsLog.e("Unexpected exception in SendThread. %s", e, e.toString());
				}
				
				try {
					synchronized (AnalyticsTimer.this) {
						// Lets the cancel thread see the request is finished and skip the
						// disconnect.
						requestToRun.completed = true;
						// A failed request is rescheduled, a successful one creates or delays the
						// next request, and nothing new is created once stopped.
						if (currentRequest != null) {
							currentRequest.startTimestamp = SystemClock.elapsedRealtime() + waitTime;
						} else if (nextRequest == null) {
							if (running) {
								nextRequest = new RequestInfo(SystemClock.elapsedRealtime() + waitTime, NORMAL_DURATION);
							}
						} else {
							nextRequest.startTimestamp = SystemClock.elapsedRealtime() + waitTime;
						}
						// After stop a failed request is dropped rather than retried, letting both
						// threads exit.
						if (!running && currentRequest != null) {
							currentRequest = null;
						}
					}
				} catch (Exception e) {
					AnalyticsLog.e("Unexpected exception while setting up current/next request in SendThread. %s", e, e.toString());
				}
			}
		}
		
		/**
		 * Backoff with the default delay: below 300000 jumps to 300000, then grows by 300000 per
		 * failure until 1800000, where it stays.
		 */
		private void incrementWaitTime() {
			if (waitTime < NORMAL_DELAY_MILLIS) {
				waitTime = NORMAL_DELAY_MILLIS;
			} else if (waitTime < (NORMAL_DELAY_MILLIS * 6)) {
				waitTime += NORMAL_DELAY_MILLIS;
			}
		}
	}
	
	/**
	 * Times are elapsedRealtime milliseconds; duration is filled in after client.send returns.
	 */
	private static class RequestInfo {
		private long startTimestamp;
		private boolean completed;
		private int maxDuration;
		private int duration;
		
		public RequestInfo(long startTimestamp, int maxDuration) {
			this.startTimestamp = startTimestamp;
			this.maxDuration = maxDuration;
		}
		
		public String toString() {
			return "RequestInfo: " + startTimestamp + " - " + maxDuration;
		}
	}
}
