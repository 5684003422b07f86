/*
 * Holds an action whose type ID has no dedicated class. Its payload is kept as raw bytes, so it
 * can be written back out exactly as it was read.
 */
package com.welronix.system.analytics.concrete.action;

import com.welronix.util.ExtendedDataInputStream;
import com.welronix.util.ExtendedDataOutputStream;

import java.io.IOException;
import java.util.Arrays;

public class UnknownAction extends AnalyticsAction
{
	private byte[]content;
	
	public UnknownAction(byte actionTypeID)
	{
		super(actionTypeID);
	}

	@Override
	protected Object readContent(ExtendedDataInputStream in) throws IOException
	{
		// Whatever remains in the current segment is taken as the payload, so its length never has
		// to be known in advance.
		int size = in.getSegmentLengthRemaining();
		if(size > 0)
		{
			content = new byte[size];
			in.readFully(content, 0, size);
		}
		return null;
	}

	@Override
	protected Object writeContent(ExtendedDataOutputStream out, Long timestamp) throws IOException
	{
		// When nothing was read, the content is null and nothing is written.
		if(content != null && content.length > 0)
		{
			out.write(content);
		}
		return null;
	}

	@Override
	public String toString()
	{
		return "UnknownAction: " + getActionTypeID();
	}

	@Override
	protected long checkContent(Object info)
	{
		// With no payload the result is the fixed value 986; otherwise it is the array hash
		// integer-divided by 4.
		return (content != null ? Arrays.hashCode(content)/4 : 986);
	}
}
