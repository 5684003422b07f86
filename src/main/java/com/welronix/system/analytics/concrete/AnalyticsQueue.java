/*
 * Buffers analytics actions and error messages, groups them into batch summaries, saves the
 * summary list to a compressed file and hands batches out for sending. Callers queue actions and
 * errors cheaply under maintenanceLock. A background QueueThread, started by start, repeatedly
 * calls flushQueuedActions, which swaps those queues out and, under the queue's own monitor, puts
 * actions into the current NORMAL summary and errors into ERROR summaries, then saves if dirty.
 * Sending is two-phase: getAndProcessBatchesForSending marks a prefix of the list as being sent
 * through sendIndex, and batchesSentSuccessfully or errorWhileSending resets it. Caps on total
 * actions and on summaries are kept by merging neighbouring DROPPED or ERROR summaries or by
 * dropping unsent NORMAL ones.
 */
package com.welronix.system.analytics.concrete;

import android.os.SystemClock;

import com.welronix.system.Preferences;
import com.welronix.system.analytics.concrete.action.AnalyticsAction;
import com.welronix.system.saving.Store;
import com.welronix.system.saving.Store.StoreLocationType;
import com.welronix.system.saving.ordered.OrderedStateLoader;
import com.welronix.system.saving.ordered.OrderedStateSaver;
import com.welronix.util.ExtendedDataInputStream;
import com.welronix.util.ExtendedDataOutputStream;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.ObjectUtil;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AnalyticsQueue {
    
    /**
     * Posted with a one-entry userInfo map whose key is ANALYTICS_QUEUE_BATCH_ID and whose value
     * is a summary's start batch ID, from both add and serverResponse.
     */
    public static final String ANALYTICS_QUEUE_ACTION_ADDED_NOTIFICATION = "AnalyticsQueueActionAddedNotification";
    public static final String ANALYTICS_QUEUE_BATCH_ID = "AnalyticsQueueBatchID";

    private static final String ANALYTICS_QUEUE_FILE = "analyticsQueue.gz";
    
    /**
     * Wait step in milliseconds, used both by QueueThread between flushes and by a flusher waiting
     * for another thread to finish swapping.
     */
    private static final long SLEEP_TIME = 2000;
    
    /**
     * Not final so the static setters can change the caps, which then apply to every instance of
     * the queue.
     */
    private static int MAX_TOTAL_ACTIONS = 5000;
    private static int MAX_ACTIVE_BATCHES = 100;
    
    /**
     * Legacy file names and preference keys; loadFromFile clears both on every load.
     */
    private static final String[] OBSOLETE_FILES = new String[] {"concreteAnalytics.gz", "concreteAnalyticsQueue.gz"};
    private static final String[] OBSOLETE_PREFERENCE_KEYS = new String[] {"ConcreteAnalyticsCurrentBatchID", "ConcreteAnalyticsCurrentRetries"};
    
    /**
     * Guards the queued lists, threadsSwappingLists and maintenanceThread. It is separate from
     * this object's monitor, so the public add methods never wait while a flush or send holds the
     * monitor.
     */
    private Object maintenanceLock = new Object();
    private QueueThread maintenanceThread;
    
    /**
     * Ordered list of summaries; entries 0..sendIndex are the ones handed out for sending, and
     * dropping, closing and condensing only scan from sendIndex + 1 onward so those are left
     * alone.
     */
    private List<BatchSummary> batchSummaries = new ArrayList<BatchSummary>();
    
    /**
     * Start ID for the next NORMAL summary, saved as an unsigned int. ID 0 is used for summaries
     * that record errors from sending.
     */
    private long nextBatchID = 1;
    /**
     * The NORMAL summary that new actions go into; it is replaced whenever closeBatch is called
     * with its start ID.
     */
    private BatchSummary currentSummary;
    // The index within the batchSummaries of the last summary being sent.
    // -1 indicates none are being sent.
    private int sendIndex = -1;
    
    /**
     * running is set by start and stop; dirty means the list must be saved at the next flush.
     */
    private boolean running, dirty = false;
    
    /**
     * Filled by the public add and logToSummary methods and drained only by flushQueuedActions.
     */
    private List<AnalyticsAction> queuedActions = new ArrayList<AnalyticsAction>();
    private List<AnalyticsAction> notificationActions = new ArrayList<AnalyticsAction>();
    private List<String> queuedErrors = new ArrayList<String>();
    
    /**
     * Spare lists swapped in by flushQueuedActions, so producers keep adding to fresh lists while
     * the drained ones are processed.
     */
    private List<AnalyticsAction> nextActions = new ArrayList<AnalyticsAction>();
    private List<AnalyticsAction> nextNotificationActions = new ArrayList<AnalyticsAction>();
    private List<String> nextErrors = new ArrayList<String>();
    /**
     * Number of threads inside flushQueuedActions; guarded by maintenanceLock.
     */
    private int threadsSwappingLists;
    
    public AnalyticsQueue() {
        // serverResponse is registered by method name, which is why it carries
        // @SuppressWarnings("unused").
        NotificationCenter.getDefaultCenter().addObserver(this, "serverResponse", 
                "ConcreteAnalytics_SessionControlResponse", null);
    }
    
    /**
     * Removes the legacy files, rebuilds the summary list from analyticsQueue.gz if it exists,
     * then removes the legacy preference keys.
     */
    public void loadFromFile() {
        // Delete files that still have the obsolete names.
        for (String obsoleteFileName : OBSOLETE_FILES) {
            Store.writeData(null, obsoleteFileName, StoreLocationType.APPLICATION);
        }
        
        if (!Store.dataExists(ANALYTICS_QUEUE_FILE, StoreLocationType.APPLICATION)) {
            // the new analyticsQueue.gz does not exist, we have nothing to load
        } else {
            // load the info from the analyticsQueue.gz file
            loadQueueFromFile();
        }
        
        for (String key : OBSOLETE_PREFERENCE_KEYS) {
            Preferences.getSharedPreferences().remove(key);
        }
    }
    
    /**
     * notifyAll wakes a stop() that is waiting on this monitor; a thread is created only if none
     * is alive, so a repeated start creates no second thread.
     */
    public synchronized void start() {
        if (!running) {
            running = true;
            notifyAll();
            synchronized (maintenanceLock) {
                if (maintenanceThread == null) {
                    maintenanceThread = new QueueThread();
                    maintenanceThread.start();
                }
            }
        }
    }
    
    /**
     * Asks QueueThread to finish, then waits in 3-second steps, releasing this monitor so the
     * thread can reach its final notify, until the thread clears maintenanceThread or start() sets
     * running again.
     */
    public synchronized void stop() {
        running = false;
        notifyAll();
        // Wait for up to 30 seconds for the queue to stop.  If it doesn't stop after that, just quit waiting.
        for (int tryCount = 0; tryCount < 10; ++tryCount) {
            // With no thread, setQueueDirty flushes and saves synchronously; the following flush
            // picks up anything queued in between.
            if (running || maintenanceThread == null) {
                setQueueDirty();
                flushQueuedActions();
                return;
            }
            try {
                wait(3000);
            } catch (Exception e) {
                // Errors are logged to the ERROR summary keyed by the current summary's start ID,
                // or by nextBatchID when there is none yet.
                long batchID = nextBatchID;
                if (currentSummary != null) {
                    batchID = currentSummary.getStartBatchID();
                }
                logToSummary(String.format("Exception thrown while waiting in AnalyticsQueue.stop(). %s", e.toString()), batchID);
                Log.tagE("AnalyticsQueue", "Possibly unable to log to analytics! " +
                        "Exception thrown while waiting in AnalyticsQueue.stop(). %s", e, e.toString());
                flushQueuedActions();
            }
        }
        // Reached only after all ten waits: the thread is still alive, so the failure is logged
        // and queued work is flushed here directly.
        long batchID = nextBatchID;
        if (currentSummary != null) {
            batchID = currentSummary.getStartBatchID();
        }
        logToSummary("Max attempts reached in AnalyticsQueue.stop()", batchID);
        Log.tagE("AnalyticsQueue", "Possibly unable to log to analytics! " +
                "Max attempts reached in AnalyticsQueue.stop().", new Exception("Max attempts reached in AnalyticsQueue.stop()"));
        flushQueuedActions();
    }
    
    /**
     * Reads the layout written by saveQueueNow: data version 1, an unsigned int nextBatchID, then
     * records of an int length followed by a summary and its long checksum, ended by a length of
     * 0.
     */
    private void loadQueueFromFile() {
        byte[] data = Store.readData(ANALYTICS_QUEUE_FILE, StoreLocationType.APPLICATION);
        try {
            if (data != null) {
                OrderedStateLoader loader = new OrderedStateLoader(data);
                ExtendedDataInputStream stream = loader.getStream();
                
                if (loader.getDataVersion() != 1) {
                    AnalyticsLog.e("Invalid AnalyticsQueue data version: %d", new Exception("Invalid AnalyticsQueue data version"), loader.getDataVersion());
                    return;
                }
                
                nextBatchID = stream.readUnsignedInt();
                
                int totalActions = 0;
                // Bounds the number of records read to ten times MAX_ACTIVE_BATCHES (1000 with the
                // default of 100); reaching it logs the error after the loop.
                for (int i = 0; i < MAX_ACTIVE_BATCHES * 10; ++i) {
                    BatchSummary summary;
                    boolean inSegment = false;
                    try {
                        // Read the BatchSummary from the stream
                        int length = stream.readInt();
                        // A length of 0 is the terminator that saveQueueNow writes, so this is the
                        // normal end of the load.
                        if (length <= 0) {
                            return;
                        }
                        // The segment bounds reading to this record, so an unreadable summary can
                        // be skipped by ending the segment.
                        stream.beginSegment(length);
                        inSegment = true;
                        summary = BatchSummary.prepareToRead();
                        Object checkInfo = summary.read(stream);
                        long longCheck = stream.readLong();
                        stream.endSegment();
                        inSegment = false;

                        // Verify the BatchSummary's checksum
                        long check = summary.check(checkInfo);
                        // On a mismatch the segment has already been ended, so the stream sits at
                        // the next record and this summary is skipped.
                        if (check != longCheck) {
                            AnalyticsLog.e("BatchSummary checksum failed: %s", new Exception("BatchSummary checksum failed"), summary);
                            continue;
                        }
                    } catch (Exception e) {
                        AnalyticsLog.e("Error while loading BatchSummary in AnalyticsQueue", e);
                        // An IOException stops the whole load through the outer catch; any other
                        // failure closes the open segment and moves on to the next record.
                        if (e instanceof IOException) {
                            throw e;
                        }
                        if (inSegment) {
                            stream.endSegment();
                        }
                        continue;
                    }

                    // The running total counts dropped summaries too, so once it passes the cap
                    // every later NORMAL summary is also dropped. For example, with a cap of 5000,
                    // summaries of 3000 and 2500 give 5500, so the second is dropped. Each kept
                    // NORMAL summary becomes current, so the last one kept receives new actions.
                    if (summary.getBatchType() == BatchSummary.BatchType.NORMAL) {
                        // Limit the total actions if we need to and make sure we don't exceed max batch summaries
                        totalActions += summary.getActionCount();
                        if (totalActions > MAX_TOTAL_ACTIONS || 
                                (batchSummaries.size() >= MAX_ACTIVE_BATCHES &&
                                        !tryToCondenseSummaries())) {
                            // We're over our max actions or over our max batches and couldn't condense the summaries
                            dropBatchSummary(summary);
                        } else {
                            // Add the summary to the batchSummaries
                            batchSummaries.add(summary);
                            currentSummary = summary;
                        }
                    } else {
                        // Make sure we don't exceed max batch summaries
                        boolean canAddSummary = true;
                        if (batchSummaries.size() >= MAX_ACTIVE_BATCHES && !tryToCondenseSummaries()) {
                            // We're over our max batches and couldn't condense the summaries
                            canAddSummary = false;
                        }
                        // Add the error summary to the batchSummaries if we can
                        if (canAddSummary) {
                            batchSummaries.add(summary);
                        } else {
                            AnalyticsLog.e("Unable to load summary because we have too many summaries", new Exception("Unable to load summary because we have too many summaries"));
                        }
                    }
                }
                AnalyticsLog.e("AnalyticsQueue is loading too many summaries, stopping now.", new Exception("AnalyticsQueue is loading too many summaries, stopping now."));
            }
        } catch (Exception e) {
            AnalyticsLog.e("Unable to read info from AnalyticsQueue file %s", e, e.toString());
        }
    }
    
    /**
     * With a thread running, it is woken to flush and save soon; with none, the flush happens here
     * on the caller's thread.
     */
    private void setQueueDirty() {
        dirty = true;
        synchronized (maintenanceLock) {
            if (maintenanceThread == null) {
                // queuedErrors needs to be dealt with if we don't have background threads
                flushQueuedActions();
            } else {
                maintenanceLock.notifyAll();
            }
        }
    }
    
    /**
     * Each summary is written with its checksum into a segment, and the segment's length is
     * written before its bytes so the loader can read the length first. The file is written before
     * any batch file.
     */
    protected synchronized void saveQueueNow() {
        try {
            OrderedStateSaver saver = new OrderedStateSaver(1, 32);
            ExtendedDataOutputStream stream = new ExtendedDataOutputStream(saver.getStream());
            stream.writeUnsignedInt(nextBatchID);
            // Elapsed realtime since boot is passed to every summary's write, so all of them share
            // one timestamp.
            Long currentTimestamp = SystemClock.elapsedRealtime();
            for(BatchSummary summary : batchSummaries) {
                // Write the length so we can skip ahead if there's a problem and for read validation
                stream.beginSegment();
                Object checkInfo = summary.write(stream, currentTimestamp, true);
                stream.writeLong(summary.check(checkInfo));
                stream.endSegment();
                stream.writeInt(stream.getSegmentLength());
                stream.writeSegment();
            }
            stream.writeInt(0);
            Store.writeData(saver.getData(), ANALYTICS_QUEUE_FILE, StoreLocationType.APPLICATION, true);
            
            // Only summaries whose batch is loaded in memory have batch files to write.
            for (BatchSummary summary: batchSummaries) {
                if (summary.getBatch() != null) {
                    summary.writeBatchToFileIfDirty();
                }
            }
        } catch (Exception e) {
            AnalyticsLog.e("Unable to write info to AnalyticsQueue file %s", e, e.toString());
        }
    }
    
    @SuppressWarnings("unused")
    void serverResponse(Notification note) {
        synchronized (this) {
            if (note.getUserInfo().get("AppInstanceID") != null && currentSummary != null) {
                if (!currentSummary.appInstanceIDIdentical((BigInteger)note.getUserInfo().get("AppInstanceID"))) {
                    if (currentSummary.getAppInstanceID() == null) {
                        currentSummary.setAppInstanceID((BigInteger)note.getUserInfo().get("AppInstanceID"));
                    } else {
                        long sendThroughID = currentSummary.getStartBatchID();
                        closeBatch(sendThroughID, true);
                        NotificationCenter.getDefaultCenter().postNotification(ANALYTICS_QUEUE_ACTION_ADDED_NOTIFICATION, this,
                                Collections.singletonMap(ANALYTICS_QUEUE_BATCH_ID, (Object)sendThroughID));
                    }
                }
            }
        }
    }
    
    /**
     * Goes straight to the synchronized processing path instead of the queues, and flags none of
     * the actions for notification.
     */
    public void add(List<AnalyticsAction> actions) {
        add(actions, new ArrayList<AnalyticsAction>());
    }
    
    public void add(AnalyticsAction action) {
        add(action, false);
    }
    
    /**
     * Note: notifying costs more than not notifying. If possible notify should be false.
     * @param action the action to queue
     * @param notify true if an {@link NotificationCenter} notification should be posted
     */
    public void add(AnalyticsAction action, boolean notify) {
        // Only queues the action under maintenanceLock; it reaches a summary at the next flush.
        synchronized (maintenanceLock) {
            queuedActions.add(action);
            if (notify) {
                notificationActions.add(action);
            }
        }
    }
    
    /**
     * For each action, makes sure a current summary exists and rolls it over when full or when app
     * instance values changed. It enforces the total-action cap, adds the action, and posts a
     * notification for flagged actions. An action skipped by a continue is not added anywhere.
     */
    private synchronized void add(List<AnalyticsAction> actions, List<AnalyticsAction> notificationActions) {
        for (AnalyticsAction action : actions) {
            if (currentSummary == null) {
                // No current summary exists yet, so create one
                assignNewCurrentSummary();
            }
            
            // If the appInstanceValues have changed or we have reached the max actions per batch
            // close the current batch
            if (currentSummary.getActionCount() >= Batch.MAX_ACTIONS_PER_BATCH || 
                    !ObjectUtil.isEqual(currentSummary.getAppInstanceValues(), 
                                        AppInstanceInfo.getCurrentAppInstanceInfo().getAppInstanceValues())) {
                // Closing the current summary's batch also assigns a new current summary, so the
                // action goes into the new one.
                closeBatch(currentSummary.getStartBatchID(), true);
            }

            // Drops the first unsent NORMAL summary that has actions and is not current, freeing
            // room before the add.
            if (getTotalActions() >= MAX_TOTAL_ACTIONS) {
                BatchSummary dropMe = null;
                boolean needToDrop = true;
                for (int i = sendIndex + 1; i < batchSummaries.size(); i++) {
                    BatchSummary summary = batchSummaries.get(i);
                    // We can't drop what is being sent
                    if (summary.getBatchType() == BatchSummary.BatchType.NORMAL &&
                            needToDrop &&
                            summary != currentSummary &&
                            summary.getActionCount() > 0) {
                        dropMe = summary;
                        break;
                    }
                }
                if (dropMe != null) {
                    dropBatchSummary(dropMe);
                } else {
                    AnalyticsLog.e("Couldn't find a summary to drop when we went over the max total actions", new Exception("Couldn't find a summary to drop when we went over the max total actions"));
                    continue;
                }
            }

            if (!currentSummary.addAction(action)) {
                // Dropping the current summary makes closeBatch assign a new current one, and the
                // action is tried once more on it.
                dropBatchSummary(currentSummary);
                if (currentSummary == null) {
                    AnalyticsLog.e("Couldn't find a new current summary when the previous was dropped.", new Exception("Couldn't find a new current summary when the previous was dropped."));
                    continue;
                }
                if (!currentSummary.addAction(action)) {
                    AnalyticsLog.e("Action couldn't be added to the new current summary after the last was dropped.", new Exception("Action couldn't be added to the new current summary after the last was dropped."));
                    continue;
                }
            }
            
            // notificationActions here is the parameter, not the field, so only actions queued
            // with notify set trigger a notification.
            if (notificationActions.contains(action)) {
                NotificationCenter.getDefaultCenter().postNotification(ANALYTICS_QUEUE_ACTION_ADDED_NOTIFICATION, this, 
                        Collections.singletonMap(ANALYTICS_QUEUE_BATCH_ID, (Object)currentSummary.getStartBatchID()));
            }
        }
    }
    
    /**
     * Deletes any leftover batch file for nextBatchID, then creates a NORMAL summary chained to
     * the previous current one and uses up that ID. At the summary cap it first tries a merge,
     * then drops unsent NORMAL summaries one at a time, retrying a merge after each, and stops at
     * the first success.
     */
    private void assignNewCurrentSummary() {
        boolean alreadyExists = Batch.deleteFileIfExists(nextBatchID);
        if (alreadyExists) {
            AnalyticsLog.e("A Batch file existed for a batch that we hadn't created a summary for yet %d", new Exception("A Batch file existed for a batch that we hadn't created a summary for yet"), nextBatchID);
        }
        
        currentSummary = new BatchSummary(BatchSummary.BatchType.NORMAL, nextBatchID, currentSummary);
        nextBatchID++;
        
        BatchSummary dropped = null;
        if (batchSummaries.size() >= MAX_ACTIVE_BATCHES) {
            if (!tryToCondenseSummaries()) {
                // drop summaries to make room
                
                for (int i = sendIndex + 1; i < batchSummaries.size(); i++) {
                    BatchSummary summary = batchSummaries.get(i);
                    if (summary.getBatchType() == BatchSummary.BatchType.NORMAL &&
                            summary != currentSummary) {
                        // close and drop the batch
                        dropBatchSummary(summary);
                        
                        if (tryToCondenseSummaries()) {
                            dropped = summary;
                            break;
                        }
                    }
                }
                // Here the new summary stays current but is not added to batchSummaries.
                if (dropped == null) {
                    AnalyticsLog.e("Unable to condense summaries list to allow new currentSummary", new Exception("Unable to condense summaries list to allow new currentSummary"));
                    return;
                }
            }
        }
        
        batchSummaries.add(currentSummary);
    }
    
    /**
     * When batchID is the current summary's, its batch is closed only if asked, and a new current
     * summary is always assigned. Otherwise every unsent summary with that start ID has its batch
     * closed.
     */
    private synchronized void closeBatch(long batchID, boolean doCloseCurrentSummaryBatch) {
        if (currentSummary != null && currentSummary.getStartBatchID() == batchID) {
            if (doCloseCurrentSummaryBatch) {
                currentSummary.closeBatch(true);
            }
            assignNewCurrentSummary();
            return;
        }
        
        // close the batch
        for (int i = sendIndex + 1; i < batchSummaries.size(); i++) {
            BatchSummary summary = batchSummaries.get(i);
            if (summary.getStartBatchID() == batchID) {
                summary.closeBatch(true);
            }
        }
    }
    
    /**
     * Flushes first, outside the monitor, so the flush can take it. Leading summaries up to and
     * including the first NORMAL one whose batch loads are returned as they are and counted by
     * sendIndex. Later summaries are merged into NOT_YET_SENT accumulators. For example, [ERROR,
     * ERROR, NORMAL 5, NORMAL 6, DROPPED] returns the first three with sendIndex 2, followed by
     * accumulators for the rest.
     */
    public List<BatchSummary> getAndProcessBatchesForSending() {
        flushQueuedActions();
        
        List<BatchSummary> batchesForSending = new ArrayList<BatchSummary>();
        BatchSummary normalSummaryWithBatch = null;
        BatchSummary accumulator = null;
        List<BatchSummary> summariesSnapshot;
        synchronized (this) {
            sendIndex = -1;
            
            // A copy is iterated because dropping a summary can change batchSummaries.
            summariesSnapshot = new ArrayList<BatchSummary>(batchSummaries);
            for (BatchSummary summary : summariesSnapshot) {
                if (normalSummaryWithBatch == null) {
                    batchesForSending.add(summary);
                    sendIndex += 1;
                    if (summary.getBatchType() == BatchSummary.BatchType.NORMAL) {
                        normalSummaryWithBatch = summary;
                        if (!summary.loadBatchIfNeeded()) {
                            // A NORMAL summary whose batch fails to load is dropped and the scan
                            // keeps looking for another; it still counts toward sendIndex.
                            dropBatchSummary(summary);
                            normalSummaryWithBatch = null;
                        }
                    }
                    summary.incrementSendAttempts();
                } else { // normalSummaryWithBatch != null
                    // A new accumulator starts each time the next summary cannot merge with the
                    // running one. Accumulators exist only in the returned list, never in
                    // batchSummaries.
                    if (accumulator == null || !summary.canMergeWith(accumulator)) {
                        accumulator = new BatchSummary(BatchSummary.BatchType.NOT_YET_SENT, summary.getStartBatchID(), null);
                        batchesForSending.add(accumulator);
                        accumulator.setValuesToMergeWith(summary);
                    }
                    accumulator.mergeIntoThis(summary);
                }
            }
            
            // The NORMAL summary being sent stops receiving actions through a fresh current
            // summary, and its batch is not closed here.
            if (currentSummary != null && currentSummary == normalSummaryWithBatch) {
                // close the current batch summary if it is the batch being sent
                closeBatch(currentSummary.getStartBatchID(), false);
            }
            
            setQueueDirty();
        }
        
        return batchesForSending;
    }
    
    /**
     * Removes each sent NORMAL, DROPPED and ERROR summary and closes its batch; NOT_YET_SENT
     * accumulators are ignored, then the sending prefix is cleared.
     */
    public synchronized void batchesSentSuccessfully(List<BatchSummary> sentBatches) {
        for (BatchSummary summary : sentBatches) {
            if (summary.getBatchType() == BatchSummary.BatchType.NORMAL || 
                    summary.getBatchType() == BatchSummary.BatchType.DROPPED || 
                    summary.getBatchType() == BatchSummary.BatchType.ERROR) {
                // Delete the summary from the batchSummaries
                batchSummaries.remove(summary);
                // Close the summary's batch
                summary.closeBatch(false);
            }
        }
        sendIndex = -1;
        setQueueDirty();
    }
    
    /**
     * Only summaries whose start and end IDs are both 0, the send-error summaries, are checked for
     * a similar error. If none has one, the message goes to a batch-0 ERROR summary, which is
     * inserted at the front because sendIndex is -1 again.
     */
    public synchronized void errorWhileSending(List<BatchSummary> summaries, String loggedError, String similarError) {
        sendIndex = -1;
        
        boolean similarErrorFound = false;
        
        // Try to log very similar messages to the same summary
        if (summaries != null && summaries.size() > 0) {
            for (BatchSummary summary : summaries) {
                if (summary.getStartBatchID() != summary.getEndBatchID() || summary.getStartBatchID() != 0) {
                    continue;
                }
                if (summary.hasSimilarError(similarError)) {
                    similarErrorFound = true;
                    summary.addSimilarError(similarError);
                }
            }
        }
        
        // Log the error to the appropriate summary
        if (!similarErrorFound) {
            logToSummary(loggedError, 0);
        }
        setQueueDirty();
    }
    
    public void logToSummary(String message) {
        // A caller already holding the monitor logs at once under the current summary's ID. Any
        // other caller only queues the message under maintenanceLock and never waits for the
        // monitor.
        if (Thread.holdsLock(this)) {
            long summaryBatchID = nextBatchID;
            if (currentSummary != null) {
                summaryBatchID = currentSummary.getStartBatchID();
            }
            logToSummary(message, summaryBatchID);
        } else {
            synchronized (maintenanceLock) {
                queuedErrors.add(message);
            }
        }
    }
    
    /**
     * Each message goes to the ERROR summary of the current summary's start ID, or of nextBatchID
     * when there is no current summary.
     */
    private synchronized void logToSummary(List<String> messages) {
        for (String message : messages) {
            long summaryBatchID = nextBatchID;
            if (currentSummary != null) {
                summaryBatchID = currentSummary.getStartBatchID();
            }
            logToSummary(message, summaryBatchID);
        }
    }

    
    private synchronized void logToSummary(String message, long batchID) {
        BatchSummary summary = null;
        // Find the summary ERROR summary if it exists
        for (int i = batchSummaries.size() - 1; i > sendIndex; i--) {
            BatchSummary tempSummary = batchSummaries.get(i);
            if (tempSummary.getBatchType() == BatchSummary.BatchType.ERROR && tempSummary.getStartBatchID() == batchID && batchID != 0) {
                summary = tempSummary;
                break;
            }
        }
        // If the summary does not exist create it and add it to batchSummaries
        if (summary == null) {
            summary = new BatchSummary(BatchSummary.BatchType.ERROR, batchID, null);
            boolean canAddSummary = true;
            // If the cap is reached and no merge frees room, the new summary is not listed, yet
            // the message is still added to it below.
            if (batchSummaries.size() >= MAX_ACTIVE_BATCHES && !tryToCondenseSummaries()) {
                // We're over our max batches and couldn't condense the summaries
                canAddSummary = false;
            }
            // Add the modified error summary to the batchSummaries if we can
            if (canAddSummary) {
                // If we are trying to add an error to the summary that we're sending, add it to the end of that sub-list
                if (batchID == 0) {
                    if (sendIndex < 0) {
                        // Batch-0 summaries go right after the sending prefix, which is the front
                        // of the list when sendIndex is -1; others are appended.
                        batchSummaries.add(sendIndex + 1, summary);
                    } else {
                        // This should never happen
                        AnalyticsLog.e("Send index was 0 or greater when trying to log a new error during sending.", new Exception("Send index was 0 or greater when trying to log a new error during sending."));
                        batchSummaries.add(sendIndex + 1, summary);
                    }
                } else {
                    batchSummaries.add(summary);
                }
            }
        }
        summary.addToLog(message);
    }
    
    private synchronized void dropBatchSummary(BatchSummary toDrop) {
        // Closing first means that dropping the current summary also replaces it.
        closeBatch(toDrop.getStartBatchID(), true);
        toDrop.dropBatch();
    }
    
    /**
     * Merges at most one adjacent pair of unsent DROPPED or ERROR summaries of the same type and
     * reports whether it did. For example, [NORMAL, ERROR a, ERROR b] with sendIndex -1 merges b
     * into a and shrinks the list from 3 to 2.
     */
    private boolean tryToCondenseSummaries() {
        boolean merged = false;
        // Try to merge identical subsequent summaries 
        for (int i = sendIndex + 1; i < batchSummaries.size() - 1; i++) {
            BatchSummary summary1 = batchSummaries.get(i);
            BatchSummary summary2 = batchSummaries.get(i + 1);
            
            if (summary1.getBatchType() != summary2.getBatchType()) {
                continue;
            }
            
            if (summary1.getBatchType() == BatchSummary.BatchType.DROPPED || 
                    summary1.getBatchType() == BatchSummary.BatchType.ERROR) {
                if (summary1.canMergeWith(summary2)) {
                    summary1.mergeIntoThis(summary2);
                    batchSummaries.remove(summary2);
                    merged = true;
                    break;
                }
            }
        }
        
        return merged;
    }
    
    /**
     * Counts actions in all NORMAL summaries, including those being sent.
     */
    private int getTotalActions() {
        int totalActions = 0;
        for (BatchSummary summary : batchSummaries) {
            if (summary.getBatchType() == BatchSummary.BatchType.NORMAL) {
                totalActions += summary.getActionCount();
            }
        }
        return totalActions;
    }
    
    private void flushQueuedActions() {
        List<AnalyticsAction> actionsToAdd;
        List<AnalyticsAction> notificationActionsToAdd;
        List<String> errorsToLog;
        
        // Only one thread at a time may swap and process the lists. threadsSwappingLists counts
        // threads inside this method, and it stays above zero until processing under this queue's
        // monitor ends. A second caller therefore waits in SLEEP_TIME steps until the first is
        // done, unless it holds this queue's monitor, which the first needs; it then returns
        // without flushing. Without this, a second swap would clear the lists the first caller is still adding
        // from.
        synchronized (maintenanceLock) {
            // A caller that must wait first takes itself back out of the count, so a caller
            // returning early leaves the count correct.
            threadsSwappingLists += 1;
            while (threadsSwappingLists > 1) {
                threadsSwappingLists -= 1;
                if (Thread.holdsLock(this)) {
                    return;
                }
                try {
                    maintenanceLock.wait(SLEEP_TIME);
                } catch (Exception e) {
                    AnalyticsLog.w("Exception thrown while waiting in flushQueuedActions. %s", e.toString());
                }
                threadsSwappingLists += 1;
            }
            
            // Swap and clear the next lists.
            
            actionsToAdd = queuedActions;
            notificationActionsToAdd = notificationActions;
            errorsToLog = queuedErrors;
            queuedActions = nextActions;
            notificationActions = nextNotificationActions;
            queuedErrors = nextErrors;
            queuedActions.clear();
            notificationActions.clear();
            queuedErrors.clear();
            
            nextActions = actionsToAdd;
            nextNotificationActions = notificationActionsToAdd;
            nextErrors = errorsToLog;
        }
        
        // Actions are added before errors are logged, and the save comes last so it includes both.
        synchronized (this) {
            // Add item to batches and summaries
            add(actionsToAdd, notificationActionsToAdd);
            logToSummary(errorsToLog);
            if (dirty) {
                dirty = false;
                saveQueueNow();
            }
        }
        // Lets the next flusher in and wakes any waiting in SLEEP_TIME steps.
        synchronized(maintenanceLock) {
            threadsSwappingLists -= 1;
            maintenanceLock.notifyAll();
        }
    }
    
    /**
     * While running, waits up to SLEEP_TIME or until woken, and skips the flush while another
     * thread is flushing. It exits only when stopped with both queues empty, then clears
     * maintenanceThread and wakes stop(). Exceptions are logged and the loop continues.
     */
    private class QueueThread extends Thread {
        @Override
        public void run() {
            while (true) {
                try {
                    synchronized (maintenanceLock) {
                        if (running) {
                            try {
                                maintenanceLock.wait(SLEEP_TIME);
                            } catch (Exception e) {
                                AnalyticsLog.w("Exception thrown while waiting in QueueThread. %s", e.toString());
                            }
                        }
                        // When not running there is no wait, so this retries at once until the
                        // other flush ends.
                        if (threadsSwappingLists > 0) {
                            continue;
                        }
                    }
                    flushQueuedActions();
                    
                    // if we haven't been asked to stop
                    synchronized (maintenanceLock) {
                        if (running  || queuedActions.size() > 0 || queuedErrors.size() > 0) {
                            continue;
                        }
                        // only return if there is nothing new in action or error queues
                        maintenanceThread = null;
                    }
                    // Wakes stop(), which is waiting on this queue's monitor.
                    synchronized (AnalyticsQueue.this) {
                        AnalyticsQueue.this.notifyAll();
                    }
                    return;
                } catch (Exception e) {
                    AnalyticsLog.e("Unexpected exception in QueueThread. %s", e, e.toString());
                }
            }
        }
    }
    
    /**
     * Reads the field without locking, so the answer can change right after it returns.
     */
    public boolean areBackgroundThreadsRunning() {
        return maintenanceThread != null;
    }
    
    /**
     * Also changes how many records loadQueueFromFile reads, since that limit is derived from
     * MAX_ACTIVE_BATCHES.
     */
    public static void setMaxTotalActions(int maxActions) {
        MAX_TOTAL_ACTIONS = maxActions;
    }
    
    public static void setMaxActiveBatches(int maxBatches) {
        MAX_ACTIVE_BATCHES = maxBatches;
    }

    /**
     * Returns 0 when no current summary exists yet.
     */
    public int getCurrentSummaryNumberOfActions() {
        return (currentSummary != null) ? currentSummary.getActionCount() : 0;
    }
    
    /**
     * True from setQueueDirty until the next flush saves the queue.
     */
    public boolean getDirty() {
        return dirty;
    }
    
    /**
     * The ID is used by the next new summary and is saved with the queue.
     */
    public void testingSetNextBatchID(long batchID) {
        nextBatchID = batchID;
    }

    /**
     * Returns the live summary that new actions are added to.
     */
    public BatchSummary getCurrentSummary() {
        return currentSummary;
    }
    
}
