/*
 * Summarises one batch, or a merged range of adjacent batches, for one app instance. It keeps
 * action, session, send-attempt and client-error counters, the most recent sessions and error
 * messages, and a session carried over as still open from the previous summary. For NORMAL
 * summaries it lazily loads a Batch file, appends actions to it, follows session start, end and
 * config changes, and writes the file back only when it has changed. Summaries are serialised by
 * read and write in one fixed field order, and check folds the fields plus the per-session info
 * those calls return into a checksum.
 */
package com.welronix.system.analytics.concrete;

import com.welronix.system.analytics.concrete.action.AnalyticsAction;
import com.welronix.system.analytics.concrete.action.EndSessionAction;
import com.welronix.system.analytics.concrete.action.SetAppConfigAction;
import com.welronix.system.analytics.concrete.action.StartSessionAction;
import com.welronix.util.ExtendedDataInputStream;
import com.welronix.util.ExtendedDataOutputStream;
import com.welronix.util.ObjectUtil;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class BatchSummary
{
	/**
	 * Caps on lastSessions and lastErrors; once full, adding a new entry removes the entry at
	 * index 0, so the lists keep the newest entries at the end.
	 */
	private static final int MAX_LAST_SESSIONS = 3;
	private static final int MAX_LAST_ERRORS = 3;

	public static enum BatchType
	{
		NORMAL(1, "normal"),
		DROPPED(2, "dropped"),
		ERROR(3, "error"),
		NOT_YET_SENT(4, "not_yet_sent"),
		UNKNOWN(5, "unknown");

		private int id;
		private String name;

		private BatchType(int id, String name)
		{
			this.id = id;
			this.name = name;
		}

		public int getID()
		{
			return id;
		}

		public String getName()
		{
			return name;
		}

		/**
		 * Any ID with no matching constant, such as a corrupted byte read in internalRead, maps to
		 * UNKNOWN rather than failing.
		 */
		public static BatchType getByID(int id)
		{
			for (BatchType type : values())
				if (type.id == id)
					return type;
			return UNKNOWN;
		}

		public static BatchType getByName(String name)
		{
			for (BatchType type : values())
				if (type.name.equals(name))
					return type;
			return UNKNOWN;
		}

	}

	private Batch batch;
	/**
	 * Set when addAction appends to the loaded batch; cleared when the batch is loaded or written,
	 * so writeBatchToFileIfDirty skips unchanged files.
	 */
	private boolean batchDirty;

	private BatchType batchType;
	/**
	 * startBatchID and endBatchID form an inclusive range; both equal the single batch ID at
	 * construction, and mergeIntoThis widens them.
	 */
	private long startBatchID;
	private long endBatchID;
	private BigInteger appInstanceID;
	private AppInstanceValues appInstanceValues;

	private int actions;
	private int sessionsStarted;
	// Stores three most recent sessions
	private List<Session> lastSessions;

	/**
	 * Copy of the session that was still open at the end of the previous summary, so a session
	 * spanning batches is tracked here too.
	 */
	private Session continuedSession;

	private List<String> lastErrors;
	private int clientErrors;
	private int sendAttempts;

	/**
	 * Leaves every non-list field at its default; only prepareToRead uses it, and read must run
	 * before the object is otherwise used.
	 */
	private BatchSummary()
	{
		lastSessions = new ArrayList<Session>();
		lastErrors = new ArrayList<String>();
	}

	public BatchSummary(BatchType batchType, long batchID, BatchSummary previousSummary)
	{
		this();
		this.batchType = batchType;
		this.startBatchID = batchID;
		this.endBatchID = batchID;
		appInstanceID = AppInstanceInfo.getCurrentAppInstanceInfo().getAppInstanceID();
		appInstanceValues = AppInstanceInfo.getCurrentAppInstanceInfo().getAppInstanceValues();
		// If the previous summary still has an open session, this summary continues that session
		if (previousSummary != null)
		{
			Session openSession = previousSummary.getCurrentOpenSession();
			if (openSession != null)
			{
				// Only ID, config ID and start time are copied; the end time stays null, so
				// getCurrentOpenSession treats this copy as open.
				continuedSession = new Session();
				continuedSession.setAppSessionID(openSession.getAppSessionID());
				continuedSession.setAppConfigID(openSession.getAppConfigID());
				continuedSession.setStartTime(openSession.getStartTime());
			}
		}
	}

	public Batch getBatch()
	{
		return batch;
	}

	public long getStartBatchID()
	{
		return startBatchID;
	}

	public long getEndBatchID()
	{
		return endBatchID;
	}

	public BatchType getBatchType()
	{
		return batchType;
	}

	public int getActionCount()
	{
		return actions;
	}

	public void incrementSendAttempts()
	{
		sendAttempts++;
	}

	public AppInstanceValues getAppInstanceValues()
	{
		return appInstanceValues;
	}

	public BigInteger getAppInstanceID()
	{
		return appInstanceID;
	}

	public void setAppInstanceID(BigInteger newID)
	{
		appInstanceID = newID;
	}

	/**
	 * Prefers the continued session if it has not ended, otherwise the newest entry of
	 * lastSessions if it has no end time, otherwise null.
	 */
	private Session getCurrentOpenSession()
	{
		return (continuedSession != null && continuedSession.getEndTime() == null) ? continuedSession : (lastSessions.size() > 0
					&& lastSessions.get(lastSessions.size() - 1).getEndTime() == null ? lastSessions.get(lastSessions.size() - 1) : null);
	}

	// Returns whether the App Instance ID of this batch is equal to the ID supplied
	public boolean appInstanceIDIdentical(BigInteger newID)
	{
		return ObjectUtil.isEqual(appInstanceID, newID);
	}

	/**
	 * Requires the same app instance and batch ranges that touch or overlap, else throws
	 * RuntimeException; for example 5-7 accepts 8-9 because 8 <= 7 + 1. Which side is newer is
	 * decided by comparing end IDs.
	 */
	public void mergeIntoThis(BatchSummary other)
	{
		if (!ObjectUtil.isEqual(appInstanceID, other.appInstanceID) || !ObjectUtil.isEqual(appInstanceValues, other.appInstanceValues))
			throw new RuntimeException("App Instances not the same: " + this + ", " + other);
		if (other.startBatchID > endBatchID + 1 || other.endBatchID < startBatchID - 1)
			throw new RuntimeException("Batches are not adjacent: " + this + ", " + other);
		Session otherContinued = other.continuedSession;
		// When the other summary ends later, its continued session is a later view of our open
		// continued session with the same ID, so the two are merged into ours.
		if (other.endBatchID > endBatchID)
		{
			// This may be writing over information of the continued session
			// If so, we should merge the other's current session into ours
			if (otherContinued != null && continuedSession != null && continuedSession.getEndTime() == null
					&& otherContinued.getAppSessionID() == continuedSession.getAppSessionID())
			{
				continuedSession = continuedSession.copyAndMergeAfterSessionStarted(otherContinued);
			}
		}
		else
		{
			// Otherwise we are the later side, so our continued session is merged into the other's
			// open continued session of the same ID.
			if (continuedSession != null && otherContinued != null && otherContinued.getEndTime() == null
						&& continuedSession.getAppSessionID() == otherContinued.getAppSessionID())
			{
				otherContinued = otherContinued.copyAndMergeAfterSessionStarted(continuedSession);
			}
		}
		// The summary that starts earlier owns the continued session of the merged range.
		if (other.startBatchID <= startBatchID)
		{
			continuedSession = otherContinued;
		}
		sessionsStarted += other.sessionsStarted;
		// For a later other summary, our open last session is first merged with the other's
		// continued part of it, then the other's sessions are appended with trimming; for example
		// 2 ours plus 2 theirs leaves our newer one and both of theirs.
		if (other.endBatchID > endBatchID)
		{
			// We have to merge our current session if possible
			if (lastSessions.size() != 0)
			{
				Session openSession = lastSessions.get(lastSessions.size() - 1);
				if (otherContinued != null && openSession.getEndTime() == null && otherContinued.getAppSessionID() == openSession.getAppSessionID())
				{
					lastSessions.remove(lastSessions.size() - 1);
					openSession = openSession.copyAndMergeAfterSessionStarted(otherContinued);
					lastSessions.add(openSession);
				}
			}
			for (int j = 0; j < other.lastSessions.size(); j++)
			{
				if (lastSessions.size() >= MAX_LAST_SESSIONS)
					lastSessions.remove(0);
				lastSessions.add(other.lastSessions.get(j));
			}
		}
		else
		{
			// For an earlier other summary, its sessions are prepended newest first until the cap
			// is hit; with 2 of ours and 3 of theirs only their newest one is added.
			for (int j = other.lastSessions.size() - 1; j >= 0 && lastSessions.size() < MAX_LAST_SESSIONS; j--)
			{
				Session session = other.lastSessions.get(j);
				// Only the other's newest session can be the one our continued session carries on,
				// and only if it has no end time.
				if (j == other.lastSessions.size() - 1 && session.getEndTime() == null && continuedSession != null
						&& continuedSession.getAppSessionID() == session.getAppSessionID())
				{
					session = session.copyAndMergeAfterSessionStarted(continuedSession);
				}
				lastSessions.add(0, session);
			}
		}
		// Counters are plain sums; lastErrors below follows the same newer-appends and
		// older-prepends rule as sessions.
		actions += other.actions;
		sendAttempts += other.sendAttempts;
		clientErrors += other.clientErrors;
		if (other.endBatchID > endBatchID)
		{
			for (int j = 0; j < other.lastErrors.size(); j++)
			{
				if (lastErrors.size() >= MAX_LAST_ERRORS)
					lastErrors.remove(0);
				lastErrors.add(other.lastErrors.get(j));
			}
		}
		else
		{
			for (int j = other.lastErrors.size() - 1; j >= 0 && lastErrors.size() < MAX_LAST_ERRORS; j--)
				lastErrors.add(0, other.lastErrors.get(j));
		}
		// The merged range is the union, e.g. 5-7 and 8-9 become 5-9.
		startBatchID = Math.min(startBatchID, other.startBatchID);
		endBatchID = Math.max(endBatchID, other.endBatchID);
	}

	// If another batch can be merged with this one (it is either adjacent or overlapping the range of batches this covers)
	public boolean canMergeWith(BatchSummary other)
	{
		return ObjectUtil.isEqual(appInstanceID, other.appInstanceID) && ObjectUtil.isEqual(appInstanceValues, other.appInstanceValues)
					&& other.startBatchID <= endBatchID + 1 && other.endBatchID >= startBatchID - 1;
	}

	/**
	 * Copies only range and app instance identity; counters, sessions and errors stay as they are.
	 */
	public void setValuesToMergeWith(BatchSummary other)
	{
		startBatchID = other.startBatchID;
		endBatchID = other.endBatchID;
		appInstanceID = other.appInstanceID;
		appInstanceValues = other.appInstanceValues;
	}

	public static BatchSummary prepareToRead()
	{
		return new BatchSummary();
	}

	public Object read(ExtendedDataInputStream input) throws IOException
	{
		return internalRead(input);
	}

	/**
	 * Field order must match write; a stored app instance ID of zero becomes null.
	 */
	private Object internalRead(ExtendedDataInputStream input) throws IOException
	{
		batchType = BatchType.getByID(input.readByte());
		List<Object> checkInfos = new ArrayList<Object>();
		appInstanceID = input.readUnsignedLong();
		if (appInstanceID.compareTo(BigInteger.ZERO) == 0)
			appInstanceID = null;
		appInstanceValues = new AppInstanceValues();
		appInstanceValues.read(input);
		startBatchID = input.readUnsignedInt();
		endBatchID = input.readUnsignedInt();
		// A continued session ID of 0 means none; otherwise the ID is handed to Session.read,
		// which reads the rest.
		long continuedAppSessionID = input.readUnsignedInt();
		if (continuedAppSessionID != 0)
		{
			continuedSession = new Session();
			checkInfos.add(continuedSession.read(continuedAppSessionID, input, false, true));
		}
		sessionsStarted = (int) input.readUnsignedInt();
		// Sessions are read until a zero ID or MAX_LAST_SESSIONS entries; an open session followed
		// by more sessions is only logged, not rejected.
		long appSessionID = input.readUnsignedInt();
		for (int i = 0; i < MAX_LAST_SESSIONS && appSessionID != 0; i++)
		{
			Session session = new Session();
			checkInfos.add(session.read(appSessionID, input, false, false));
			lastSessions.add(session);
			if (session.getStartTime() == null)
				AnalyticsLog.e("Null startTime for %dth last session of batch with ID: %d", new Exception(""), i, startBatchID);
			appSessionID = input.readUnsignedInt();
			if (session.getEndTime() == null && appSessionID != 0)
			{
				AnalyticsLog.e("Null endTime for %dth last session, but we have more last sessions to load for batch with ID: %d", new Exception(""), i,
							startBatchID);
			}
		}
		actions = (int) input.readUnsignedInt();
		sendAttempts = (int) input.readUnsignedInt();
		clientErrors = (int) input.readUnsignedInt();
		// Only min(MAX_LAST_ERRORS, clientErrors) messages are read, since clientErrors counts
		// every error but at most three are kept.
		for (int i = 0; i < Math.min(MAX_LAST_ERRORS, clientErrors); i++)
			lastErrors.add(input.readUTF());
		return checkInfos;
	}

	/**
	 * Returns check infos in order, continued session first if present, then each last session;
	 * check depends on that order.
	 */
	public Object write(ExtendedDataOutputStream output, Long currentTimestamp, boolean alwaysWriteAppInstanceValues) throws IOException
	{
		List<Object> checkInfos = new ArrayList<Object>();
		output.writeByte(batchType.getID());
		// A null app instance ID is written as zero, which internalRead turns back into null.
		output.writeUnsignedLong(appInstanceID != null ? appInstanceID : BigInteger.ZERO);
		// App instance values are only written when there is no app instance ID, unless forced
		if (appInstanceID == null || appInstanceID.compareTo(BigInteger.ZERO) == 0 || alwaysWriteAppInstanceValues)
			appInstanceValues.write(output);
		output.writeUnsignedInt(startBatchID);
		output.writeUnsignedInt(endBatchID);
		if (continuedSession != null)
		{
			checkInfos.add(continuedSession.write(output, currentTimestamp, false, true));
		}
		else
		{
			output.writeUnsignedInt(0);
		}
		output.writeUnsignedInt(sessionsStarted);
		for (Session session : lastSessions)
		{
			checkInfos.add(session.write(output, currentTimestamp, false, false));
		}
		// Zero terminates the session list for internalRead.
		output.writeUnsignedInt(0);
		output.writeUnsignedInt(actions);
		output.writeUnsignedInt(sendAttempts);
		output.writeUnsignedInt(clientErrors);
		for (String error : lastErrors)
			output.writeUTF(error);
		return checkInfos;
	}

	public String toString()
	{
		return "Batch " + startBatchID + "-" + endBatchID + " (" + appInstanceID + ")";
	}

	/**
	 * checkInfo must be the list returned by read or write for this same state; removing the
	 * continued session's entry aligns the rest with lastSessions and changes the caller's list.
	 */
	public long check(Object checkInfo)
	{
		List<Object> checkInfos = (List<Object>) checkInfo;
		long sum;
		Object continuedCheckInfo = null;
		if (continuedSession != null)
		{
			continuedCheckInfo = checkInfos.get(0);
			checkInfos.remove(0);
		}
		// For example a null app instance ID, NORMAL type (1) and start ID 20 give 317 + 1 + 20 %
		// 17 = 321.
		sum = (appInstanceID != null ? appInstanceID.hashCode() / 7 : 317) + batchType.getID() + startBatchID % 17;
		sum += endBatchID % 15;
		sum += (continuedSession != null ? continuedSession.check(continuedCheckInfo) / 3 : 105);
		sum += sessionsStarted / 19;
		sum += lastSessionsCheck(checkInfos);
		sum += (actions % 18) + (sendAttempts % 23) + (clientErrors % 8);
		sum += lastErrorsCheck();
		return sum;
	}

	private long lastSessionsCheck(List<Object> checkInfos)
	{
		// Each session adds its index times 13 plus a sixth of its own check value; the loop never
		// goes past MAX_LAST_SESSIONS.
		long sum = 831;
		if (lastSessions != null)
		{
			for (int i = 0; i < Math.min(MAX_LAST_SESSIONS, lastSessions.size()); i++)
			{
				sum += i * 13 + lastSessions.get(i).check(checkInfos.get(i)) / 6;
			}
		}
		return sum;
	}

	private long lastErrorsCheck()
	{
		long sum = 29;
		if (lastErrors != null)
		{
			for (int i = 0; i < Math.min(MAX_LAST_ERRORS, lastErrors.size()); i++)
			{
				sum += lastErrors.get(i).hashCode() / 14 + (i * 17);
			}
		}
		return sum;
	}

	/**
	 * Only NORMAL summaries accept actions; returns false when the batch file could not be loaded,
	 * and any other type is logged but returns true.
	 */
	public boolean addAction(AnalyticsAction action)
	{
		boolean loadBatchWorked = true;
		if (batchType == BatchType.NORMAL)
		{
			loadBatchWorked = loadBatchIfNeeded();
			if (loadBatchWorked)
			{
				batch.addAction(action);
				batchDirty = true;
				actions++;
				// The loaded batch's action list is authoritative, so a drifted counter is reset
				// to its size.
				if (actions != batch.getActions().size())
				{
					AnalyticsLog.w("Summary %s had incorrect action count. Should have been %d but was %d", this, batch.getActions().size(), actions);
					actions = batch.getActions().size();
				}

				// Check if we started/ended a session
				if (action instanceof StartSessionAction)
				{
					// A new session copies the ID, config and start time of ConcreteAnalytics'
					// current session, dropping the oldest kept session when three are stored.
					sessionsStarted++;
					if (lastSessions.size() >= MAX_LAST_SESSIONS)
						lastSessions.remove(0);
					Session session = new Session();
					Session newSession = ConcreteAnalytics.getCurrentSession();
					session.setAppSessionID(newSession.getAppSessionID());
					session.setAppConfigID(newSession.getAppConfigID());
					session.setStartTime(newSession.getStartTime());
					lastSessions.add(session);
				}
				else if (action instanceof EndSessionAction)
				{
					// Ending and config changes apply to whichever session getCurrentOpenSession
					// picks, continued or newest.
					if (getCurrentOpenSession() != null)
					{
						getCurrentOpenSession().setEndTime(action.getTimestamp());
					}
				}
				else if (action instanceof SetAppConfigAction)
				{
					if (getCurrentOpenSession() != null)
					{
						getCurrentOpenSession().setAppConfigID(((SetAppConfigAction) action).getAppConfigID());
					}
				}
			}
		}
		else
		{
			AnalyticsLog
						.e("Trying to add analytics actions to a summary that does not have a batch. This summary is a %s",
									new Exception("Trying to add analytics actions to a summary that does not have a batch."), batchType.getName());
		}
		return loadBatchWorked;
	}

	/**
	 * clientErrors counts every message, while lastErrors keeps only the three newest.
	 */
	public void addToLog(String message)
	{
		clientErrors++;
		if (lastErrors.size() >= MAX_LAST_ERRORS)
			lastErrors.remove(0);
		lastErrors.add(message);
	}

	/**
	 * Returns true at once if the batch is already in memory; the batch file is keyed by
	 * startBatchID only.
	 */
	public boolean loadBatchIfNeeded()
	{
		boolean loadBatchWorked = true;
		if (batchType == BatchType.NORMAL)
		{
			if (batch != null)
				return loadBatchWorked;
			batch = new Batch(startBatchID);
			loadBatchWorked = batch.loadFromFile();
			batchDirty = false;
		}
		else
		{
			AnalyticsLog.e("Trying to load a batch in a BatchSummary that doesn't have a batch. This summary is a %s",
						new Exception("Trying to load a batch in a BatchSummary that doesn't have a batch."), batchType.getName());
		}
		return loadBatchWorked;
	}

	public void writeBatchToFileIfDirty()
	{
		if (batchType == BatchType.NORMAL)
		{
			if (batch != null && batchDirty)
			{
				batch.writeToFile();
				batchDirty = false;
			}
		}
		else
			AnalyticsLog.e("Trying to save a batch in a BatchSummary that doesn't have a batch. This summary is a %s",
						new Exception("Trying to save a batch in a BatchSummary that doesn't have a batch."), batchType.getName());
	}

	/**
	 * With saveFile true the batch is written if dirty; with false a NORMAL summary's file is
	 * deleted even if it was never loaded; the in-memory batch is released in every case.
	 */
	public void closeBatch(boolean saveFile)
	{
		if (batch != null && saveFile)
			writeBatchToFileIfDirty();
		else if (!saveFile && batchType == BatchType.NORMAL)
			Batch.deleteFileIfExists(startBatchID);
		batch = null;
	}

	// Check if this summary has an error starting with the given message
	public boolean hasSimilarError(String unformattedError)
	{
		for (String existingError : lastErrors)
		{
			if (existingError.startsWith(unformattedError))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Only the first error starting with the prefix is updated; e.g. prefix "Timeout" turns
	 * "Timeout(2) at x" into "Timeout(3) at x", and "Timeout at x" into "Timeout(2) at x".
	 * clientErrors is not changed.
	 */
	public void addSimilarError(String unformattedError)
	{
		for (int i = 0; i < lastErrors.size(); i++)
		{
			String existingError = lastErrors.get(i);
			if (existingError.startsWith(unformattedError))
			{
				// Replace the error with the new one
				// New one has the occurrence count in parentheses after the unformatted error string
				int currentCount = 1;
				int existingSuffixIndex = unformattedError.length();
				String countString = existingError.substring(existingSuffixIndex);
				int endParensIndex = countString.indexOf(")");
				// A non-numeric count inside the parentheses still has those parentheses replaced,
				// with the count restarting from 1.
				if (countString.indexOf("(") == 0 && endParensIndex != -1)
				{
					existingSuffixIndex += endParensIndex + 1;
					String s = countString.substring(1, endParensIndex);
					try
					{
						currentCount = Integer.parseInt(s);
					}
					catch (NumberFormatException ex)
					{
					}
				}
				existingError = unformattedError + "(" + (currentCount + 1) + ")" + existingError.substring(existingSuffixIndex);
				lastErrors.remove(i);
				lastErrors.add(i, existingError);
				return;
			}
		}
	}

	public void dropBatch()
	{
		// closeBatch runs while the type is still NORMAL, which is what makes it delete the file
		// before the type becomes DROPPED.
		closeBatch(false);
		batchType = BatchType.DROPPED;
	}

	public int getErrorCount()
	{
		return clientErrors;
	}

	public List<String> getLastErrors()
	{
		return lastErrors;
	}

	public int getLastSessionsCount()
	{
		return lastSessions == null ? 0 : lastSessions.size();
	}

	/**
	 * Index 0 is the oldest session still kept, not necessarily the first one ever started.
	 */
	public Object getFirstSessionEndTime()
	{
		return lastSessions != null && lastSessions.size() > 0 ? lastSessions.get(0).getEndTime() : null;
	}

	public long getFirstSessionAppConfigID()
	{
		return lastSessions != null && lastSessions.size() > 0 ? lastSessions.get(0).getAppConfigID() : 0;
	}

	public long getFirstSessionLengthInMillis()
	{
		return lastSessions != null && lastSessions.size() > 0 ? lastSessions.get(0).getLengthInMillis() : 0;
	}

	public void setContinuedSessionLengthInMillisTo100()
	{
		if (continuedSession != null)
			continuedSession.setLengthInMillis(100);
	}

	public Object getContinuedSessionEndTime()
	{
		return continuedSession != null ? continuedSession.getEndTime() : null;
	}

	public long getContinuedSessionAppConfigID()
	{
		return continuedSession != null ? continuedSession.getAppConfigID() : 0;
	}

	public long getContinuedSessionLengthInMillis()
	{
		return continuedSession != null ? continuedSession.getLengthInMillis() : 0;
	}

	/**
	 * Discards the in-memory batch without writing it, even if it is dirty.
	 */
	public void setBatchToNullForTest()
	{
		batch = null;
	}
}
