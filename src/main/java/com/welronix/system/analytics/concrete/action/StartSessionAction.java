/*
 * An analytics action that marks the start of a session by its ID. The ID is serialized with
 * writeUnsignedInt and restored with readUnsignedInt.
 */
package com.welronix.system.analytics.concrete.action;

import com.welronix.util.ExtendedDataInputStream;
import com.welronix.util.ExtendedDataOutputStream;

import java.io.IOException;

public class StartSessionAction extends AnalyticsAction
{
	private long sessionID;
	
	public StartSessionAction()
	{
		super(ACTION_START_SESSION);
	}
	
	public StartSessionAction(long sessionID)
	{
		this();
		this.sessionID = sessionID;
	}
	
	@Override
	protected Object readContent(ExtendedDataInputStream in) throws IOException
	{
		sessionID = in.readUnsignedInt();
		return null;
	}

	@Override
	protected Object writeContent(ExtendedDataOutputStream out, Long timestamp) throws IOException
	{
		out.writeUnsignedInt(sessionID);
		return null;
	}

	@Override
	public String toString()
	{
		return "StartSession: " + sessionID;
	}

	@Override
	protected long checkContent(Object info)
	{
		// The ID is taken modulo 611; for example, session 1222 gives 0 and session 1223 gives 1.
		return sessionID%611;
	}
}
