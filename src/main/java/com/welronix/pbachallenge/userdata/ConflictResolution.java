/*
 * Immutable outcome of a save conflict: cancel, keep local, take remote, or use a supplied record.
 * Only the NEW_DATA factory sets newData; the other three leave it null.
 */
package com.welronix.pbachallenge.userdata;

public class ConflictResolution
{
	public final ConflictResolutionType type;
	public final SaveBacking.Record newData;

	private ConflictResolution(ConflictResolutionType type, SaveBacking.Record newData)
	{
		super();
		this.type = type;
		this.newData = newData;
	}

	public static ConflictResolution getCancelResolution()
	{
		return new ConflictResolution(ConflictResolutionType.CANCEL, null);
	}

	public static ConflictResolution getLocalResolution()
	{
		return new ConflictResolution(ConflictResolutionType.LOCAL, null);
	}

	public static ConflictResolution getRemoteResolution()
	{
		return new ConflictResolution(ConflictResolutionType.REMOTE, null);
	}

	/**
	 * The record is stored as given, and a null argument is not rejected.
	 */
	public static ConflictResolution getResolutionWithValue(SaveBacking.Record data)
	{
		return new ConflictResolution(ConflictResolutionType.NEW_DATA, data);
	}
}
