package com.welronix.system.analytics.concrete.action;

import android.os.SystemClock;

import com.welronix.system.time.TimeManager;
import com.welronix.system.time.Timestamp;
import com.welronix.util.ExtendedDataInputStream;
import com.welronix.util.ExtendedDataOutputStream;

import java.io.IOException;

/**
 * Base of queued analytics actions. Each one is stored as a type byte, a timestamp, an unsigned
 * 16-bit content length, then its content. Type byte 0 ends a stream.
 */
public abstract class AnalyticsAction {
	public static final byte ACTION_BATCH_SUMMARY = 1;
	public static final byte ACTION_START_SESSION = 2;
	public static final byte ACTION_RESUME_SESSION = 3;
	public static final byte ACTION_BACKGROUND_SESSION = 4;
	public static final byte ACTION_END_SESSION = 5;
	public static final byte ACTION_SET_APP_CONFIG = 6;
	public static final byte ACTION_SET_USER_APP_INSTANCE_VALUE = 7;
	public static final byte ACTION_EVENT = 8;
	public static final byte ACTION_SET_VARIABLE = 9;
	public static final byte ACTION_CHANGE_VARIABLE = 10;

	private byte actionTypeID;

	private Timestamp timestamp;
	private Exception readError;
	private Object checkObject;

	/**
	 * Creates a an analytics action with the given actionTypeID
	 * 
	 * @param actionTypeID
	 */
	protected AnalyticsAction(byte actionTypeID) {
		this.actionTypeID = actionTypeID;
		// Defaults to now in elapsed-realtime form. Callers may replace it with setTimestamp.
		timestamp = new Timestamp(SystemClock.elapsedRealtime(), Timestamp.TimestampType.ELAPSED_REALTIME);
	}

	/**
	 * Gets the type ID for this action.
	 * 
	 * @return the action type ID
	 */
	public byte getActionTypeID() {
		return actionTypeID;
	}

	/**
	 * Gets the timestamp for this action.
	 *
	 * @return the action timestamp (in elapsedRealtime format)
	 */
	public Timestamp getTimestamp() {
		return timestamp;
	}

	/**
	 * Sets the timestamp for this action.
	 * 
	 * @param timestamp the timestamp, assumed to be in elapsedRealtime format
	 */
	public void setTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Gets any error that occurred during read
	 * 
	 * @return the read error
	 */
	public Exception getReadError() {
		return readError;
	}

	/**
	 * Gets the check info from the read action
	 * 
	 * @return the check info
	 * 
	 * @see #check(Object)
	 */
	public Object getReadCheckInfo() {
		return checkObject;
	}

	/**
	 * Reads the analytics action from a stream.
	 * 
	 * @param stream the input stream
	 * @return a check object for this action. This will be passed into
	 *         {@link #check(Object)} to perform a checksum of the action.
	 * 
	 * @throws IOException if there's an error reading the stream
	 */
	public final Object read(ExtendedDataInputStream stream) throws IOException {
		// readAction has already consumed the type byte. The segment limits readContent to
		// actionLength bytes.
		timestamp = stream.readTimestamp();

		int actionLength = stream.readUnsignedShort();
		stream.beginSegment(actionLength);
		Object contentCheckInfo;
		try {
			contentCheckInfo = readContent(stream);
		} finally {
			stream.endSegment();
		}

		// Same two-element shape as write returns, which check relies on.
		return new Object[] { timestamp, contentCheckInfo };
	}

	/**
	 * Writes the analytics action to a stream.
	 * 
	 * @param stream the output stream
	 * @return a check object for this action. This will be passed into
	 *         {@link #check(Object)} to perform a checksum of the action.
	 * 
	 * @throws IOException if there's an error writing the stream
	 */
	public final Object write(ExtendedDataOutputStream stream, Long baseTimestamp) throws IOException {
		// Content is buffered in a segment first, so its length is known before the header is
		// written.
		stream.beginSegment();
		Object contentCheckInfo;
		try {
			contentCheckInfo = writeContent(stream, baseTimestamp);
		} finally {
			stream.endSegment();
		}

		stream.writeByte(actionTypeID);
		// The converted timestamp is both written and fed to the checksum, so a reader computes
		// the same check.
		Timestamp theTimestamp = TimeManager.getInstance().convertAnyTimestamp(timestamp, baseTimestamp, "analytics");
		stream.writeTimestamp(theTimestamp);
		// The reader treats this as unsigned, so content must stay under 65536 bytes.
		stream.writeShort(stream.getSegmentLength());
		stream.writeSegment();

		return new Object[] { theTimestamp, contentCheckInfo };
	}

	/**
	 * Reads an analytics action from a stream. This will return the correct subclass based on the ID that's saved in
	 * the stream.
	 * 
	 * @param stream the input stream
	 * 
	 * @return the analytics action, or null if it was the end of the stream
	 * 
	 * @throws IOException if there's an error reading the stream. Note: this is is thrown only for problems with the
	 *             underlying stream, all relevant errors should be stored in {@link #getReadError()}
	 */
	public static AnalyticsAction readAction(ExtendedDataInputStream stream) throws IOException {
		byte actionTypeID = stream.readByte();

		if (actionTypeID == 0) {
			return null;
		}

		AnalyticsAction currentAction = createAnalyticsAction(actionTypeID);
		// IOExceptions propagate. Any other failure is kept as readError on the action instead of
		// being thrown.
		try {
			currentAction.checkObject = currentAction.read(stream);
		} catch (Exception e) {
			if (e instanceof IOException) {
				throw (IOException) e;
			} else {
				currentAction.readError = e;
			}
		}

		return currentAction;
	}

	/**
	 * Creates an analytics action that matches the action type ID.
	 * 
	 * @param actionTypeID the action type ID
	 * 
	 * @return the analytics action, or an {@link UnknownAction} carrying a read error if it's an unknown action type
	 */
	private static AnalyticsAction createAnalyticsAction(byte actionTypeID) {
		AnalyticsAction action;
		switch (actionTypeID) {
		case ACTION_BATCH_SUMMARY:
			action = new BatchSummaryAction();
			break;

		case ACTION_START_SESSION:
			action = new StartSessionAction();
			break;

		case ACTION_RESUME_SESSION:
			action = new ResumeSessionAction();
			break;

		case ACTION_BACKGROUND_SESSION:
			action = new BackgroundSessionAction();
			break;

		case ACTION_END_SESSION:
			action = new EndSessionAction();
			break;

		case ACTION_SET_APP_CONFIG:
			action = new SetAppConfigAction();
			break;

		case ACTION_SET_USER_APP_INSTANCE_VALUE:
			action = new SetUserAppInstanceValueAction();
			break;

		case ACTION_EVENT:
			action = new EventAction();
			break;

		case ACTION_SET_VARIABLE:
			action = new SetVariableAction();
			break;

		case ACTION_CHANGE_VARIABLE:
			action = new ChangeVariableAction();
			break;

		default:
			action = new UnknownAction(actionTypeID);
			// readError is set here, and the action's content is still read afterwards.
			action.readError = new Exception("Unknown action " + actionTypeID);
			break;
		}
		return action;
	}

	/**
	 * Get the checksum for this action.
	 * 
	 * @param checkInfo the check info returned when this action was read or written
	 * 
	 * @return the checksum for this action
	 * 
	 * @see #read(ExtendedDataInputStream)
	 * @see #write(ExtendedDataOutputStream, Long)
	 */
	public final long check(Object checkInfo) {
		// checkInfo must be the Object[] {timestamp, content info} from read or write. A null
		// timestamp contributes 314.
		Object[] checkInfoArray = (Object[]) checkInfo;
		long check = actionTypeID;
		Timestamp theTimestamp = (Timestamp) checkInfoArray[0];
		check += (theTimestamp != null ? theTimestamp.check() : 314);
		check += checkContent(checkInfoArray[1]);
		return check;
	}

	// Subclasses to override from here down //

	/**
	 * Read the content of the action from a stream. This will have a segment passed in to prevent reading from beyond
	 * the action.
	 * 
	 * @param stream the input stream
	 * 
	 * @return a check object for this action. This will be passed into {@link #checkContent(Object)} (along with the
	 *         return value from this function) to perform a checksum of the action.
	 * 
	 * @throws IOException if there's an error reading the stream
	 */
	protected abstract Object readContent(ExtendedDataInputStream stream) throws IOException;

	/**
	 * Write the action's content to the stream. This will have a segment passed in, to prevent writing from beyond the
	 * action.
	 * 
	 * @param stream the output stream
	 * 
	 * @return a check object for this action. This will be passed into {@link #checkContent(Object)} (along with the
	 *         return value from this function) to perform a checksum of the action.
	 * 
	 * @throws IOException if there's an error writing the stream
	 */
	protected abstract Object writeContent(ExtendedDataOutputStream stream, Long baseTimestamp) throws IOException;

	/**
	 * Get the checksum for the action's content.
	 * 
	 * @param checkInfo the check info returned when this action was read or written
	 * 
	 * @return the checksum for the action's content
	 * 
	 * @see #readContent(ExtendedDataInputStream)
	 * @see #writeContent(ExtendedDataOutputStream, Long)
	 */
	protected abstract long checkContent(Object checkInfo);
}
