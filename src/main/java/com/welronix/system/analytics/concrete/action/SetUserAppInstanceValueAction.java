/*
 * An analytics action that carries a name/value string pair. writeContent writes the name and then
 * the value as UTF strings, and readContent reads them back in the same order.
 */
package com.welronix.system.analytics.concrete.action;

import com.welronix.util.ExtendedDataInputStream;
import com.welronix.util.ExtendedDataOutputStream;

import java.io.IOException;

public class SetUserAppInstanceValueAction extends AnalyticsAction
{
	private String name, value;
	
	public SetUserAppInstanceValueAction()
	{
		super(ACTION_SET_USER_APP_INSTANCE_VALUE);
	}
	
	public SetUserAppInstanceValueAction(String name, String value)
	{
		this();
		this.name = name;
		this.value = value;
	}
	
	@Override
	protected Object readContent(ExtendedDataInputStream in) throws IOException
	{
		// The read order must match the write order in writeContent, or the name and value would
		// be swapped.
		name = in.readUTF();
		value = in.readUTF();
		return null;
	}

	@Override
	protected Object writeContent(ExtendedDataOutputStream out, Long timestamp) throws IOException
	{
		out.writeUTF(name);
		out.writeUTF(value);
		return null;
	}

	@Override
	public String toString()
	{
		return "SetUserAppInstanceValue: " + name + " to " + value;
	}
	@Override
	protected long checkContent(Object info)
	{
		// Each part is an integer division of a hashCode, or a fixed fallback when the string is
		// null; for example, a null name and a null value give 298 + 876 = 1174.
		return (name != null ? name.hashCode()/101 : 298) + (value != null ? value.hashCode()/87 : 876);
	}
}
